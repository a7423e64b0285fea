/*
 * Runs a timed, multi-phase event inside a fixed structure placed in the arena dimension. Players
 * reach it through entrance structures placed near them in overworld jungle or desert chunks, are
 * assigned one of six stations, and move through the gathering, election, struggle and final
 * phases recorded in SubwayScenarioData. The server tick calls tick, which keeps participants
 * confined, advances the phase every 20 ticks, respawns marker groups and steers station NPCs.
 * Event hooks (usePortal, interact, rightClickBlock, onIncomingDamage, onDeath, handlePopup,
 * onLoginOrRespawn) feed player actions into that same run state. Per-player values live in a
 * copied sub-compound of the player's persistent data that must be written back with
 * savePlayerData. A King title earned through the hidden King's Road objective outlives the run
 * through karma, resurrection and a magicule floor.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiManager;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;
import com.mojang.logging.LogUtils;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Runs Main Scenario #4: the subway arena, its surface entrances and the
 * gathering, election, struggle and final phases.
 */
public final class SubwayScenarioManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The subway shares its level with the World Scenario arena. The subway sits near x = z =
     * 8192, while the final phase and removeFinalBoss work around the level origin, so the two
     * areas do not overlap.
     */
    public static final ResourceKey<Level> DIMENSION = WorldScenarioManager.WORLD_SCENARIO_ARENA;
    private static final ResourceLocation ENTRANCE_TEMPLATE = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "subway_entrance");
    private static final ResourceLocation SUBWAY_TEMPLATE = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "subway_main");
    /**
     * Every station, spawn and marker list below holds offsets from this corner, and world() adds
     * them to it. The structure template is also placed with this block as its origin.
     */
    public static final BlockPos SUBWAY_ORIGIN = new BlockPos(8192, 32, 8192);
    private static final int SIZE_X = 572;
    private static final int SIZE_Y = 71;
    private static final int SIZE_Z = 841;
    /**
     * The box pads the template size by two blocks on each side. Worked through, it spans x 8190
     * to 8766, y 30 to 105 and z 8190 to 9035. It decides who counts as inside the subway, which
     * blocks are protected and where station NPCs are searched for.
     */
    private static final AABB SUBWAY_BOUNDS = new AABB(
            SUBWAY_ORIGIN.getX() - 2, SUBWAY_ORIGIN.getY() - 2, SUBWAY_ORIGIN.getZ() - 2,
            SUBWAY_ORIGIN.getX() + SIZE_X + 2, SUBWAY_ORIGIN.getY() + SIZE_Y + 2, SUBWAY_ORIGIN.getZ() + SIZE_Z + 2);

    /**
     * All durations are in game ticks at 20 per second. Gathering and election each last 6000
     * ticks (5 minutes) and a flag must be held for 600 ticks (30 s). The struggle lasts 144000
     * ticks (2 hours), a King's Road capture is due every 36000 ticks (30 minutes), the final
     * lasts 24000 ticks (20 minutes) and a cleared marker group comes back after 4800 ticks (4
     * minutes).
     */
    private static final long GATHER_TIME = 20L * 5L * 60L;
    private static final long ELECTION_TIME = 20L * 5L * 60L;
    private static final long FLAG_HOLD_TIME = 20L * 30L;
    private static final long STRUGGLE_TIME = 20L * 60L * 60L * 2L;
    private static final long KING_CHECKPOINT = 20L * 60L * 30L;
    private static final long FINAL_TIME = 20L * 60L * 20L;
    private static final long MARKER_RESPAWN = 20L * 60L * 4L;

    /**
     * These are keys in entity persistent data. Station NPCs carry the NPC, station and behavior
     * keys, marker spawns carry the enemy and marker keys, flag armor stands carry the flag and
     * station keys, and the final opponent carries the boss key. Followers handed to the winner
     * carry the obedient-owner UUID.
     */
    public static final String TAG_SUBWAY_NPC = "JeremisSubwayNpc";
    public static final String TAG_SUBWAY_ENEMY = "JeremisSubwayEnemy";
    public static final String TAG_SUBWAY_MARKER = "JeremisSubwayMarker";
    public static final String TAG_STATION = "JeremisSubwayStation";
    public static final String TAG_BEHAVIOR = "JeremisSubwayBehavior";
    public static final String TAG_FLAG = "JeremisSubwayFlag";
    public static final String TAG_FINAL_BOSS = "JeremisSubwayFinalBoss";
    public static final String TAG_OBEDIENT_OWNER = "JeremisSubwayObedientOwner";

    /**
     * Player values are nested as PlayerPersisted → JeremisSubway in the player's persistent data,
     * and only playerData and savePlayerData touch that path. The HOLDING_* keys are also written
     * straight into an NPC's root persistent data when an NPC holds a flag.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String PLAYER_DATA = "JeremisSubway";
    private static final String ACTIVE = "Active";
    private static final String RETURN_DIMENSION = "ReturnDimension";
    private static final String PORTAL_COOLDOWN = "PortalCooldown";
    private static final String HOLDING_STATION = "HoldingStation";
    private static final String HOLDING_SINCE = "HoldingSince";
    private static final String HOLDING_DAMAGE = "HoldingDamage";
    private static final String HAD_MAYFLY = "HadMayfly";

    /**
     * Index i belongs to station i + 1. The center block and the block above it form that
     * station's flagpole in stationAtFlagpole. Each center also anchors the station's NPC ring,
     * its flag stand and the search boxes used for its NPCs.
     */
    private static final List<BlockPos> STATION_CENTERS = List.of(
            new BlockPos(259, 47, 246), new BlockPos(51, 47, 463), new BlockPos(264, 47, 540),
            new BlockPos(459, 47, 788), new BlockPos(559, 47, 532), new BlockPos(433, 47, 344));

    /**
     * The teleport points used on entry and when a participant strays out of bounds, indexed the
     * same way as STATION_CENTERS.
     */
    private static final List<BlockPos> STATION_SPAWNS = List.of(
            new BlockPos(289, 48, 246), new BlockPos(18, 48, 462), new BlockPos(264, 48, 552),
            new BlockPos(458, 48, 755), new BlockPos(560, 48, 562), new BlockPos(433, 48, 344));

    /**
     * Each marker position gets its own respawn timer, keyed as kind plus list index (for example
     * "copper:3"). Reordering any of these lists therefore moves the existing timers to different
     * positions.
     */
    private static final List<BlockPos> GOLD_MARKERS = List.of(new BlockPos(451, 1, 11));
    private static final List<BlockPos> REDSTONE_MARKERS = List.of(
            new BlockPos(56, 43, 433), new BlockPos(158, 43, 269), new BlockPos(158, 43, 433),
            new BlockPos(163, 43, 614), new BlockPos(243, 43, 614), new BlockPos(244, 43, 424),
            new BlockPos(431, 43, 619), new BlockPos(435, 43, 817), new BlockPos(452, 43, 418),
            new BlockPos(454, 43, 88), new BlockPos(454, 43, 129), new BlockPos(454, 43, 160),
            new BlockPos(454, 43, 185), new BlockPos(454, 43, 224), new BlockPos(454, 43, 271),
            new BlockPos(535, 43, 268), new BlockPos(538, 43, 562));
    private static final List<BlockPos> COPPER_MARKERS = List.of(
            new BlockPos(105, 43, 433), new BlockPos(158, 43, 320), new BlockPos(158, 43, 352),
            new BlockPos(158, 43, 393), new BlockPos(158, 43, 459), new BlockPos(158, 43, 493),
            new BlockPos(158, 43, 534), new BlockPos(158, 43, 575), new BlockPos(184, 43, 267),
            new BlockPos(200, 43, 267), new BlockPos(240, 43, 267), new BlockPos(241, 43, 469),
            new BlockPos(242, 43, 559), new BlockPos(272, 43, 267), new BlockPos(284, 43, 421),
            new BlockPos(292, 43, 617), new BlockPos(298, 43, 267), new BlockPos(321, 43, 420),
            new BlockPos(334, 43, 617), new BlockPos(337, 43, 267), new BlockPos(358, 43, 617),
            new BlockPos(363, 43, 421), new BlockPos(364, 43, 267), new BlockPos(389, 43, 267),
            new BlockPos(391, 43, 617), new BlockPos(404, 43, 421), new BlockPos(413, 43, 267),
            new BlockPos(435, 43, 676), new BlockPos(435, 43, 726), new BlockPos(435, 43, 777),
            new BlockPos(454, 43, 305), new BlockPos(454, 43, 363), new BlockPos(505, 43, 267),
            new BlockPos(538, 43, 303), new BlockPos(538, 43, 344), new BlockPos(538, 43, 399),
            new BlockPos(538, 43, 469), new BlockPos(538, 43, 521));
    private static final List<BlockPos> COAL_MARKERS = List.of(
            new BlockPos(449, 3, 81), new BlockPos(451, 4, 112), new BlockPos(450, 5, 96),
            new BlockPos(459, 5, 89), new BlockPos(465, 5, 75), new BlockPos(467, 5, 106),
            new BlockPos(470, 5, 86), new BlockPos(437, 6, 61), new BlockPos(443, 6, 73),
            new BlockPos(437, 7, 30), new BlockPos(438, 7, 45), new BlockPos(462, 7, 67),
            new BlockPos(461, 8, 53), new BlockPos(462, 8, 34), new BlockPos(469, 8, 100));

    /**
     * Each title can be claimed by only one player through data.claimKingTitle. Menus refer to a
     * title by its lowercase, underscore-joined form, so two titles must never collapse to the
     * same token.
     */
    private static final List<String> KING_TITLES = List.of(
            "King of No Killing", "King of Solitude", "King of Vengeance",
            "King of Sacrifice", "King of Hypocrisy");

    /**
     * Holds, per player UUID, the overworld game time of that player's next entrance scan. This
     * limits each player to one scan every 100 ticks.
     */
    private static final Map<UUID, Long> NEXT_ENTRANCE_SCAN = new HashMap<>();
    /**
     * Guards init so a repeated call does not register the skill listeners twice.
     */
    private static boolean initialized;
    /**
     * Set only while generateSubway is placing the template. It makes a nested call on the same
     * thread return false instead of placing the structure a second time.
     */
    private static boolean generating;

    private SubwayScenarioManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // Active participants of Main Scenario #4 cannot use Ultimate Skills.
        SkillEvents.ACTIVATE_SKILL.register(SubwayScenarioManager::blockUltimateActivation);
        SkillEvents.TOGGLE_SKILL.register(SubwayScenarioManager::blockUltimateToggle);
    }

    private static EventResult blockUltimateActivation(Changeable<ManasSkillInstance> selected, LivingEntity actor, int heldTicks, int mode) {
        return denyUltimate(selected, actor);
    }

    private static EventResult blockUltimateToggle(Changeable<ManasSkillInstance> selected, LivingEntity actor) {
        return denyUltimate(selected, actor);
    }

    /**
     * Only online players who are active participants are affected. Every other actor, and an
     * empty selection, passes through unchanged. For an Ultimate-type skill the player sees a red
     * action-bar message, and interruptFalse stops the activation or toggle.
     */
    private static EventResult denyUltimate(Changeable<ManasSkillInstance> selected, LivingEntity actor) {
        if (!(actor instanceof ServerPlayer player) || !isActiveParticipant(player)
                || selected == null || selected.isEmpty()) return EventResult.pass();
        ManasSkillInstance instance = selected.get();
        if (instance.getSkill() instanceof Skill skill
                && skill.getType() == Skill.SkillType.ULTIMATE) {
            player.displayClientMessage(Component.literal("Ultimate Skills are sealed inside Main Scenario #4.").withStyle(ChatFormatting.RED), true);
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    public static boolean isSubwayLevel(Level level) {
        return level != null && level.dimension().equals(DIMENSION);
    }

    /**
     * True while a run is in progress, i.e. the phase is neither idle nor complete.
     */
    public static boolean hasActive(MinecraftServer server) {
        if (server == null) return false;
        String phase = SubwayScenarioData.get(server).phase();
        return !"idle".equals(phase) && !"complete".equals(phase);
    }

    /**
     * Re-opens the current Main Scenario #4 screen for the player's present
     * phase/station without consuming any scenario state. Returns 0 when
     * Main Scenario #4 is not currently active.
     */
    public static int status(ServerPlayer player) {
        // Returns 1 when a card was queued or the non-participant notice was sent, and 0
        // otherwise. It reads the player's stored station and the station's current target without
        // changing either.
        if (player == null || player.getServer() == null || !hasActive(player.getServer())) {
            return 0;
        }
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.PlayerState state = data.players().get(player.getUUID());
        if (state == null) {
            player.sendSystemMessage(Component.literal("Main Scenario #4 is active, but you are not a participant.").withStyle(ChatFormatting.GRAY));
            return 1;
        }
        switch (data.phase()) {
            case "gathering", "election" -> openElectionCard(player, state.station);
            case "struggle" -> openStruggleCard(player, state.station,
                    data.station(state.station).targetStation);
            case "final" -> openFinalCard(player, player.getServer().isSingleplayer());
            default -> {
                return 0;
            }
        }
        return 1;
    }

    public static boolean isInsideSubway(Entity entity) {
        return entity != null && isSubwayLevel(entity.level()) && SUBWAY_BOUNDS.contains(entity.position());
    }

    /**
     * A player counts only while both records agree: the ACTIVE flag in their own data and their
     * entry in the run's players map. returnToEntrance clears the flag, and a run reset leaves it
     * set, so both checks are needed.
     */
    public static boolean isActiveParticipant(ServerPlayer player) {
        if (player == null || !ScenarioRules.enabled(player)) return false;
        CompoundTag data = playerData(player);
        return data.getBoolean(ACTIVE)
                && SubwayScenarioData.get(player.getServer()).players().containsKey(player.getUUID());
    }

    /**
     * True in the subway dimension once the subway exists and a run is in progress.
     */
    public static boolean permitsSubwayNpc(ServerLevel level) {
        if (level == null || !isSubwayLevel(level)) return false;
        SubwayScenarioData data = SubwayScenarioData.get(level.getServer());
        return data.subwayGenerated() && !"idle".equals(data.phase())
                && !"complete".equals(data.phase());
    }

    /**
     * During an active run, allows entities inside the subway bounds and the
     * tagged final boss.
     */
    public static boolean allowScenarioArenaEntity(Entity entity) {
        return entity != null
                && entity.level() instanceof ServerLevel level
                && permitsSubwayNpc(level)
                && (isInsideSubway(entity)
                || entity.getPersistentData().getBoolean(TAG_FINAL_BOSS));
    }

    /**
     * Teleports in either direction depending on where the player stands. Inside the subway it
     * leaves, and from an overworld portal it enters.
     */
    public static void usePortal(ServerPlayer player, BlockPos portalPos) {
        if (player == null || portalPos == null || player.getServer() == null) return;
        CompoundTag personal = playerData(player);
        long now = player.getServer().overworld().getGameTime();
        // The cooldown is stamped before any later check. A refused attempt therefore still blocks
        // the portal for 60 ticks, which stops a player standing in the portal from retrying every
        // tick.
        if (personal.getLong(PORTAL_COOLDOWN) > now) return;
        personal.putLong(PORTAL_COOLDOWN, now + 60L);
        savePlayerData(player, personal);

        if (isInsideSubway(player)) {
            SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
            String phase = data.phase();
            // Leaving is only possible before the election starts or after the run.
            if ("idle".equals(phase) || "gathering".equals(phase) || "complete".equals(phase)) {
                returnToEntrance(player);
            } else {
                player.displayClientMessage(Component.literal("The Main Scenario prevents you from leaving the subway.").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Entry only works from overworld portals, because entrances are only ever placed in the
        // overworld.
        if (!player.level().dimension().equals(Level.OVERWORLD)) {
            player.displayClientMessage(Component.literal("This subway entrance is disconnected from the surface line.").withStyle(ChatFormatting.RED), true);
            return;
        }
        enter(player, portalPos);
    }

    /**
     * Order matters here. The structure must exist before the teleport, and the return point is
     * saved before ACTIVE is set. A fresh run starts only after the first player has a station, so
     * the players map is never empty when gathering begins.
     */
    private static void enter(ServerPlayer player, BlockPos portalPos) {
        if (!ScenarioRules.requireEnabled(player)) return;
        ServerLevel subway = player.getServer().getLevel(DIMENSION);
        if (subway == null) {
            player.sendSystemMessage(Component.literal("The World Scenario dimension is unavailable.").withStyle(ChatFormatting.RED));
            return;
        }
        if (!generateSubway(subway)) {
            player.sendSystemMessage(Component.literal("The subway structure could not be generated.").withStyle(ChatFormatting.RED));
            return;
        }
        CompoundTag personal = playerData(player);
        // The return point is written only on the first entry. Entering again while still active
        // keeps the original surface location and the original flight ability.
        if (!personal.getBoolean(ACTIVE)) {
            // Remember the return point just in front of the portal.
            personal.putString(RETURN_DIMENSION, player.level().dimension().location().toString());
            personal.putDouble("ReturnX", portalPos.getX() + 2.5);
            personal.putDouble("ReturnY", portalPos.getY());
            personal.putDouble("ReturnZ", portalPos.getZ() + 0.5);
            personal.putFloat("ReturnYaw", player.getYRot());
            personal.putFloat("ReturnPitch", player.getXRot());
            personal.putBoolean(HAD_MAYFLY, player.getAbilities().mayfly);
        }
        personal.putBoolean(ACTIVE, true);
        savePlayerData(player, personal);

        SubwayScenarioData state = SubwayScenarioData.get(player.getServer());
        // A random station from 1 to 6 is only a proposal. If the player already has a state in
        // this run, state.player keeps the earlier station, so the spawn is taken from the
        // returned state.
        int station = 1 + subway.getRandom().nextInt(STATION_CENTERS.size());
        SubwayScenarioData.PlayerState playerState = state.player(player.getUUID(), station);
        station = playerState.station;
        BlockPos spawn = world(STATION_SPAWNS.get(station - 1));
        player.teleportTo(subway, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, Set.of(),
                player.getYRot(), 0.0F);
        long now = player.getServer().overworld().getGameTime();
        // Entering while idle or complete resets the run and registers this player again under the
        // same station. In singleplayer the gathering phase ends one tick later, and tick moves
        // into the election at the next 20-tick boundary.
        if ("idle".equals(state.phase()) || "complete".equals(state.phase())) {
            state.resetRun();
            state.player(player.getUUID(), station);
            state.begin("gathering", now + (player.getServer().isSingleplayer() ? 1L : GATHER_TIME));
        }
        player.sendSystemMessage(Component.literal("You entered Station " + station
                + (player.getServer().isSingleplayer()
                ? ". The scenario is beginning."
                : ". Main Scenario #4 begins after the five-minute gathering period."))
                .withStyle(ChatFormatting.AQUA));

        // Call the player's channel Dokkaebi, or bind a new NPC Dokkaebi to stream the run.
        bringDokkaebi(player);
    }

    /**
     * Returns true at once if the structure was generated in an earlier call. A template that is
     * missing or fails to place returns false and leaves the generated flag unset, so the next
     * entry tries again. synchronized serialises threads, and the generating flag handles re-entry
     * on the same thread.
     */
    private static synchronized boolean generateSubway(ServerLevel level) {
        SubwayScenarioData data = SubwayScenarioData.get(level.getServer());
        if (data.subwayGenerated()) return true;
        if (generating) return false;
        generating = true;
        try {
            StructureTemplate template = level.getStructureManager().get(SUBWAY_TEMPLATE).orElse(null);
            if (template == null) {
                LOGGER.error("Missing subway structure template {}", SUBWAY_TEMPLATE);
                return false;
            }
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setMirror(Mirror.NONE)
                    .setRotation(Rotation.NONE)
                    .setIgnoreEntities(false);
            boolean placed = template.placeInWorld(level, SUBWAY_ORIGIN, SUBWAY_ORIGIN,
                    settings, level.getRandom(), Block.UPDATE_CLIENTS);
            if (!placed) return false;
            // After placement an emerald block goes on the center of station 3 (list index 2),
            // overwriting whatever block the template put there.
            level.setBlock(world(STATION_CENTERS.get(2)), Blocks.EMERALD_BLOCK.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
            data.setSubwayGenerated(true);
            LOGGER.info("Generated Main Scenario #4 subway at {} on first entry", SUBWAY_ORIGIN);
            return true;
        } finally {
            generating = false;
        }
    }

    /**
     * A player who already has a channel owner calls that Dokkaebi and nothing else happens.
     * Otherwise a new NPC Dokkaebi is spawned, and if spawning fails the player simply enters
     * without a stream.
     */
    private static void bringDokkaebi(ServerPlayer player) {
        UUID owner = StarStreamManager.channelOwner(player);
        if (owner != null) {
            NpcDokkaebiManager.callDokkaebi(player);
            return;
        }
        NpcDokkaebiEntity dokkaebi = NpcDokkaebiManager.spawnNear(player);
        if (dokkaebi == null) return;
        StarStreamManager.joinNpcDokkaebiChannel(player, dokkaebi,
                new StarStreamManager.ContractTerms(false, 50, true, true, false));
        player.sendSystemMessage(Component.literal(dokkaebi.dokkaebiName()
                + " opened a channel to stream your subway scenario.").withStyle(ChatFormatting.AQUA));
    }

    /**
     * Turns a template-relative offset into a world position. For example station 1's center (259,
     * 47, 246) becomes (8451, 79, 8438).
     */
    private static BlockPos world(BlockPos relative) {
        return SUBWAY_ORIGIN.offset(relative);
    }

    /**
     * Entrance scans, follower steering and the King magicule floor run in every phase, even with
     * no run going. Confinement runs every tick during a run, while phase logic, marker spawns and
     * NPC AI run only on ticks divisible by 20.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        long now = server.overworld().getGameTime();
        if (!ScenarioRules.enabled(server)) {
            evacuateDisabled(server);
            return;
        }
        scanForEntrances(server, now);
        tickObedientFollowers(server);
        // Once per second, so a lowered maximum magicule is corrected within 20 ticks.
        if (now % 20L == 0L) enforceKingBonuses(server);

        SubwayScenarioData data = SubwayScenarioData.get(server);
        // Without an active run, a loaded dimension and a generated structure, there is nothing to
        // confine or advance.
        if ("idle".equals(data.phase()) || "complete".equals(data.phase())) return;
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null || !data.subwayGenerated()) return;

        // Keep participants inside the subway and grounded every tick.
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            // A participant who left or was sent home is no longer held in the subway.
            if (player == null || !isActiveParticipant(player)) continue;
            enforceParticipantRestrictions(player, participant);
        }
        // From here on, work runs once per second on overworld time. This is why phase deadlines
        // can be passed by up to 19 ticks before they are acted on.
        if (now % 20L != 0L) return;

        switch (data.phase()) {
            case "gathering" -> {
                showGatheringStatus(server, data, now);
                if (now >= data.phaseEnds()) beginElection(server, level, data, now);
            }
            case "election" -> tickElection(server, level, data, now);
            case "struggle" -> tickStruggle(server, level, data, now);
            case "final" -> tickFinal(server, level, data, now);
            default -> { }
        }
        // Checked after the switch, so a phase change made in this same tick already decides
        // whether markers and NPC AI run.
        if ("election".equals(data.phase()) || "struggle".equals(data.phase())) {
            tickMarkerSpawns(server, level, data, now);
            tickStationNpcAi(server, level, data);
        }
    }

    /**
     * Only players in the overworld are scanned, each at most once per 100 ticks. A scan covers at
     * most a 9×9 chunk square around the player and stops after the first entrance it places.
     */
    private static void scanForEntrances(MinecraftServer server, long now) {
        ServerLevel level = server.overworld();
        for (ServerPlayer player : level.players()) {
            long next = NEXT_ENTRANCE_SCAN.getOrDefault(player.getUUID(), 0L);
            if (now < next) continue;
            NEXT_ENTRANCE_SCAN.put(player.getUUID(), now + 100L);
            int centerChunkX = player.blockPosition().getX() >> 4;
            int centerChunkZ = player.blockPosition().getZ() >> 4;
            boolean placed = false;
            // Scan chunk rings up to radius 4 around the player, nearest first,
            // and place at most one entrance per scan.
            for (int radius = 0; radius <= 4 && !placed; radius++) {
                for (int dx = -radius; dx <= radius && !placed; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // For radius r, only the ring's border cells are visited, where |dx| or
                        // |dz| equals r. At radius 1 this gives the 8 chunks around the player's
                        // own chunk, which was checked at radius 0.
                        if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                        int chunkX = centerChunkX + dx;
                        int chunkZ = centerChunkZ + dz;
                        if (!entranceCandidate(level, chunkX, chunkZ)) continue;
                        // The biome is sampled at the chunk's center column at the player's
                        // height. Chunks that are not loaded are skipped rather than loaded for
                        // the check.
                        BlockPos probe = new BlockPos((chunkX << 4) + 8, player.blockPosition().getY(), (chunkZ << 4) + 8);
                        if (!level.hasChunkAt(probe)) continue;
                        String biome = level.getBiome(probe).unwrapKey()
                                .map(key -> key.location().getPath().toLowerCase(Locale.ROOT))
                                .orElse("");
                        if (!biome.contains("jungle") && !biome.contains("desert")) continue;
                        placed = placeEntrance(level, chunkX, chunkZ);
                        if (placed) break;
                    }
                }
            }
        }
    }

    /**
     * Mixes the world seed with both chunk coordinates, so the same chunks qualify on every scan
     * and after restarts. Keeping only hashes whose floorMod 32 is 0 selects roughly one chunk in
     * 32.
     */
    private static boolean entranceCandidate(ServerLevel level, int chunkX, int chunkZ) {
        long hash = level.getSeed() ^ ((long) chunkX * 341873128712L) ^ ((long) chunkZ * 132897987541L);
        hash ^= hash >>> 33;
        hash *= 0xff51afd7ed558ccdL;
        hash ^= hash >>> 33;
        return Math.floorMod(hash, 32L) == 0L;
    }

    /**
     * Returns false without placing anything when no dry solid floor is found, when the site was
     * used before, when the template is missing, or when placement fails. Only a successful
     * placement is recorded in the run data.
     */
    private static boolean placeEntrance(ServerLevel level, int chunkX, int chunkZ) {
        int centerX = (chunkX << 4) + 8;
        int centerZ = (chunkZ << 4) + 8;
        // Walk down from the surface to the first solid block without fluid.
        BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(centerX, 0, centerZ));
        BlockPos floor = surface.below();
        while (floor.getY() > level.getMinBuildHeight() + 2
                && (!level.getBlockState(floor).blocksMotion()
                || !level.getFluidState(floor).isEmpty())) {
            floor = floor.below();
        }
        if (!level.getBlockState(floor).blocksMotion() || !level.getFluidState(floor).isEmpty()) return false;
        // The origin is the chunk's minimum X and one block past its minimum Z, one block above
        // the floor. For chunk (3, -2) the center is (56, -24), so the origin is (48, floor+1,
        // -31).
        BlockPos origin = new BlockPos(centerX - 8, floor.getY() + 1, centerZ - 7);
        SubwayScenarioData data = SubwayScenarioData.get(level.getServer());
        // The same site is never placed twice, even though the placed entrance raises its floor.
        if (data.entranceOrigins().stream().map(BlockPos::of)
                .anyMatch(placed -> placed.getX() == origin.getX() && placed.getZ() == origin.getZ())) return false;

        StructureTemplate template = level.getStructureManager().get(ENTRANCE_TEMPLATE).orElse(null);
        if (template == null) {
            LOGGER.error("Missing subway entrance structure template {}", ENTRANCE_TEMPLATE);
            return false;
        }
        // Loads the chunk at the origin and the chunk 16 blocks east and 14 south of it, so both
        // exist before the template is written into them.
        level.getChunk(origin.getX() >> 4, origin.getZ() >> 4);
        level.getChunk((origin.getX() + 16) >> 4, (origin.getZ() + 14) >> 4);
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setMirror(Mirror.NONE).setRotation(Rotation.NONE).setIgnoreEntities(false);
        if (!template.placeInWorld(level, origin, origin, settings, level.getRandom(), Block.UPDATE_CLIENTS)) return false;
        data.addEntrance(origin.asLong());
        return true;
    }

    /**
     * Outside the final, a participant who is in another dimension or outside SUBWAY_BOUNDS is
     * pulled back to their station spawn. During the final they may stand in the arena outside the
     * subway.
     */
    private static void enforceParticipantRestrictions(ServerPlayer player, SubwayScenarioData.PlayerState state) {
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        if (!"final".equals(data.phase())
                && (!player.level().dimension().equals(DIMENSION) || !SUBWAY_BOUNDS.contains(player.position()))) {
            // The stored station is clamped to 1–6 so the list lookup cannot go out of range.
            BlockPos spawn = world(STATION_SPAWNS.get(Math.max(1, Math.min(6, state.station)) - 1));
            player.teleportTo(player.getServer().getLevel(DIMENSION), spawn.getX() + 0.5,
                    spawn.getY(), spawn.getZ() + 0.5, Set.of(), player.getYRot(), 0.0F);
        }
        if (!player.isCreative() && !player.isSpectator()) {
            // Flight is removed from survival and adventure players on every tick. Abilities are
            // re-synced only when something actually changed, not on every tick.
            boolean changed = player.getAbilities().flying || player.getAbilities().mayfly;
            player.getAbilities().flying = false;
            player.getAbilities().mayfly = false;
            if (changed) player.onUpdateAbilities();
        }
    }

    /**
     * The tick count is rounded up to whole seconds. For example, 21 ticks left gives (21 + 19) /
     * 20 = 2 seconds, so the display shows 0:00 only when the deadline has been reached.
     */
    private static void showGatheringStatus(MinecraftServer server, SubwayScenarioData data, long now) {
        long seconds = Math.max(0L, (data.phaseEnds() - now + 19L) / 20L);
        Component line = Component.literal("Main Scenario #4 • Gathering participants • "
                + formatTime(seconds)).withStyle(ChatFormatting.AQUA);
        for (UUID id : data.players().keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                player.displayClientMessage(line, true);
            }
        }
    }

    /**
     * Formats minutes and zero-padded seconds, for example 125 seconds becomes "2:05". Minutes are
     * not capped, so 7200 seconds shows as "120:00".
     */
    private static String formatTime(long seconds) {
        return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    /**
     * Runs on each tick while the scenario rules are disabled. Online participants are sent to
     * their return points and the run is reset, while offline participants are handled by
     * onLoginOrRespawn when they next join.
     */
    private static void evacuateDisabled(MinecraftServer server) {
        SubwayScenarioData data = SubwayScenarioData.get(server);
        if ("idle".equals(data.phase()) || "complete".equals(data.phase())) return;
        for (UUID id : new ArrayList<>(data.players().keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) returnToEntrance(player);
        }
        data.resetRun();
    }

    /**
     * Every station starts the election owning itself with no representative. Its NPCs and flag
     * are created before the election cards open, so the flag named on the card is already
     * standing.
     */
    private static void beginElection(MinecraftServer server, ServerLevel level, SubwayScenarioData data, long now) {
        data.begin("election", now + ELECTION_TIME);
        for (int station = 1; station <= 6; station++) {
            SubwayScenarioData.StationState state = data.station(station);
            state.ownerStation = station;
            state.representative = null;
            state.representativeNpc = false;
            ensureStationContent(level, data, station);
        }
        data.changed();
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null) openElectionCard(player, participant.station);
        }
    }

    /**
     * Keeps five live station NPCs within 10 blocks horizontally and 5 vertically of the center,
     * spawning only the missing ones. A flag is placed afterwards only when nothing holds it,
     * which keeps a held flag from being duplicated.
     */
    private static void ensureStationContent(ServerLevel level, SubwayScenarioData data, int station) {
        BlockPos center = world(STATION_CENTERS.get(station - 1));
        AABB area = new AABB(center).inflate(10, 5, 10);
        List<NpcIncarnationEntity> existing = level.getEntitiesOfClass(
                NpcIncarnationEntity.class, area,
                npc -> npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                        && npc.getPersistentData().getInt(TAG_STATION) == station
                        && npc.isAlive());
        int missing = Math.max(0, 5 - existing.size());
        for (int i = 0; i < missing; i++) {
            // New NPCs take the free slots on a 4-block circle with 72° spacing. With two already
            // alive, the three new ones use slots 2, 3 and 4. Slot 2 is at 144°, which rounds to
            // the offset (-3, 1, 2).
            double angle = Math.PI * 2.0D * (existing.size() + i) / 5.0D;
            BlockPos spawn = center.offset((int) Math.round(Math.cos(angle) * 4.0D), 1,
                    (int) Math.round(Math.sin(angle) * 4.0D));
            // Station NPCs are grade C and scoped to this run.
            NpcIncarnationEntity npc = NpcIncarnationManager.spawn(level, spawn, WorldScenarioManager.Grade.C,
                    NpcIncarnationData.ScenarioScope.PERSONAL, data.runId());
            if (npc != null) {
                npc.getPersistentData().putBoolean(TAG_SUBWAY_NPC, true);
                npc.getPersistentData().putInt(TAG_STATION, station);
                npc.getPersistentData().putString(TAG_BEHAVIOR, "defend");
                // About half of the NPCs will try for the flag. Their earliest claim time is 100
                // to 1599 ticks (about 5 to 80 seconds) after spawning, which tickElection
                // compares against the current time.
                npc.getPersistentData().putBoolean("JeremisSubwayWillClaim", level.getRandom().nextBoolean());
                npc.getPersistentData().putLong("JeremisSubwayClaimAt",
                        level.getGameTime() + 100L + level.getRandom().nextInt(1_500));
                npc.setPersistenceRequired();
                enrollStationNpcInChannel(level.getServer(), data, station, npc);
            }
        }
        // The flag is only restored while the station has no representative and none of its NPCs
        // or online participants holds it.
        boolean held = existing.stream().anyMatch(npc -> npc.getPersistentData().getInt(HOLDING_STATION) == station)
                || data.players().values().stream().filter(participant -> participant.station == station)
                        .map(participant -> level.getServer().getPlayerList().getPlayer(participant.player))
                        .anyMatch(player -> player != null && playerData(player).getInt(HOLDING_STATION) == station);
        // Only stations without a representative get a flag back. Once a station has elected
        // someone its flag is gone for good, and the representative's banner stands in for it.
        if (data.station(station).representative == null && !held) ensureFlag(level, station);
    }

    /**
     * Adds the NPC to the stream channel of every online participant from the same station who has
     * a channel Dokkaebi. If several do, the NPC's stored Dokkaebi UUID is the last one processed.
     */
    private static void enrollStationNpcInChannel(MinecraftServer server, SubwayScenarioData data,
                                                  int station, NpcIncarnationEntity npc) {
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            if (participant.station != station) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            UUID ownerId = player == null ? null : StarStreamManager.channelOwner(player);
            NpcDokkaebiEntity dokkaebi = ownerId == null ? null : NpcDokkaebiManager.find(server, ownerId);
            if (dokkaebi != null) {
                dokkaebi.addMember(npc.getUUID());
                npc.getPersistentData().putUUID("JeremisSubwayChannelDokkaebi", dokkaebi.getUUID());
            }
        }
    }

    /**
     * Does nothing if a flag stand for this station already exists within 2 blocks horizontally
     * and 4 vertically of the center. A new stand floats, cannot be damaged and holds a white
     * banner one block above the center.
     */
    private static void ensureFlag(ServerLevel level, int station) {
        BlockPos center = world(STATION_CENTERS.get(station - 1));
        AABB area = new AABB(center).inflate(2, 4, 2);
        boolean exists = !level.getEntitiesOfClass(ArmorStand.class, area,
                candidate -> candidate.getPersistentData().getBoolean(TAG_FLAG)
                        && candidate.getPersistentData().getInt(TAG_STATION) == station).isEmpty();
        if (exists) return;
        ArmorStand stand = EntityType.ARMOR_STAND.create(level);
        if (stand == null) return;
        stand.moveTo(center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5, 0.0F, 0.0F);
        stand.setNoGravity(true);
        stand.setInvulnerable(true);
        stand.setShowArms(true);
        stand.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WHITE_BANNER));
        stand.setCustomName(Component.literal("Station " + station + " White Flag")
                .withStyle(ChatFormatting.WHITE));
        stand.setCustomNameVisible(true);
        stand.getPersistentData().putBoolean(TAG_FLAG, true);
        stand.getPersistentData().putInt(TAG_STATION, station);
        level.addFreshEntity(stand);
    }

    /**
     * Opened at once as a popup rather than through ScenarioTensuraMenus.queueOpen as the later
     * cards are.
     */
    private static void openElectionCard(ServerPlayer player, int station) {
        List<TensuraListMenu.Entry> entries = List.of(
                info("CATEGORY", "Sub"),
                info("DIFFICULTY", "C"),
                info("CLEAR CONDITIONS", "Take the white flag installed in the centre of Station "
                        + station + " and hold it for 30 seconds."),
                info("TIME LIMIT", "5 minutes"),
                info("REWARD", "10,000 Coins • Station " + station + " Representative"),
                info("FAILURE", "—"),
                info("AUTHORITY", "The representative can exercise strong control over station members."));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP,
                "SUB SCENARIO — ELECT A REPRESENTATIVE", "", "subway_election", entries);
    }

    /**
     * Builds a read-only row: the "noop" action makes clicking it do nothing.
     */
    private static TensuraListMenu.Entry info(String label, String detail) {
        return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:paper");
    }

    /**
     * Handles taking a station flag during the election. Sneak-right-click on a
     * station NPC changes its behavior when its station representative issues
     * the command.
     */
    public static boolean interact(ServerPlayer player, Entity target, boolean sneaking) {
        // A true result means this code took the interaction. Flag stands are always taken, even
        // outside the election when nothing happens. Sneak-clicks on station NPCs are taken only
        // when the clicker is that station's current representative.
        if (player == null || target == null || !isActiveParticipant(player)) return false;
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        if (target instanceof ArmorStand stand && stand.getPersistentData().getBoolean(TAG_FLAG)) {
            if (!"election".equals(data.phase())) return true;
            int station = stand.getPersistentData().getInt(TAG_STATION);
            SubwayScenarioData.PlayerState participant = data.players().get(player.getUUID());
            if (participant == null || participant.station != station) {
                player.displayClientMessage(Component.literal("Only Station " + station
                        + " members may contest this flag.").withStyle(ChatFormatting.RED), true);
                return true;
            }
            beginHoldingFlag(player, station, stand);
            return true;
        }
        if (!sneaking || !(target instanceof NpcIncarnationEntity npc)
                || !npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)) return false;
        int station = npc.getPersistentData().getInt(TAG_STATION);
        SubwayScenarioData.StationState stationState = data.stations().get(station);
        if (stationState == null || !player.getUUID().equals(stationState.representative)) {
            return false;
        }
        String current = npc.getPersistentData().getString(TAG_BEHAVIOR);
        // Cycles stay → defend → attack → stay. Any other stored value, including a missing one,
        // goes to stay. The target is cleared so the new behavior takes effect at the next AI pass
        // instead of finishing the current fight.
        String next = "stay".equals(current) ? "defend" : "defend".equals(current) ? "attack" : "stay";
        npc.getPersistentData().putString(TAG_BEHAVIOR, next);
        npc.setTarget(null);
        player.displayClientMessage(Component.literal(npc.getName().getString() + " behavior: "
                + next.toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    /**
     * A player already holding any station's flag cannot take a second one. Whatever was in the
     * main hand goes to the inventory, or is dropped if the inventory is full, so that the banner
     * can be checked as the held item.
     */
    private static void beginHoldingFlag(ServerPlayer player, int station, ArmorStand flag) {
        CompoundTag personal = playerData(player);
        if (personal.getInt(HOLDING_STATION) > 0) return;
        ItemStack held = player.getMainHandItem();
        if (!held.isEmpty()) {
            ItemStack moved = held.copy();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            if (!player.getInventory().add(moved)) player.drop(moved, false);
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHITE_BANNER));
        personal.putInt(HOLDING_STATION, station);
        personal.putLong(HOLDING_SINCE, player.getServer().overworld().getGameTime());
        personal.putDouble(HOLDING_DAMAGE, 0.0D);
        savePlayerData(player, personal);
        flag.discard();
        player.sendSystemMessage(Component.literal("Hold the flag for 30 seconds. Taking more than 10% of your maximum health in damage drops it.")
                .withStyle(ChatFormatting.WHITE));
    }

    /**
     * For each station still without a representative, player holders are checked first, then an
     * NPC holder, then a due NPC claimant. A new NPC claim starts only when no player or NPC of
     * that station is already holding.
     */
    private static void tickElection(MinecraftServer server, ServerLevel level,
                                     SubwayScenarioData data, long now) {
        for (int station = 1; station <= 6; station++) {
            int stationNumber = station;
            SubwayScenarioData.StationState stationState = data.station(stationNumber);
            if (stationState.representative != null) continue;
            ensureStationContent(level, data, stationNumber);
            boolean holding = false;
            for (SubwayScenarioData.PlayerState participant : data.players().values()) {
                if (participant.station != stationNumber) continue;
                ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
                if (player == null) continue;
                CompoundTag personal = playerData(player);
                if (personal.getInt(HOLDING_STATION) != stationNumber) continue;
                holding = true;
                // Progress is measured from HOLDING_SINCE on overworld time, and the shown seconds
                // are capped at 30. The claim succeeds on the first once-per-second check at or
                // after 600 ticks.
                long elapsed = now - personal.getLong(HOLDING_SINCE);
                player.displayClientMessage(Component.literal("Claiming Station " + stationNumber
                        + " • " + Math.min(30L, elapsed / 20L) + "/30s")
                        .withStyle(ChatFormatting.WHITE), true);
                if (elapsed >= FLAG_HOLD_TIME) electRepresentative(server, level, data, stationNumber, player, false);
            }
            // A player may have just won the station above, so the NPC checks are skipped for it.
            if (stationState.representative != null) continue;
            BlockPos center = world(STATION_CENTERS.get(stationNumber - 1));
            List<NpcIncarnationEntity> npcs = level.getEntitiesOfClass(NpcIncarnationEntity.class,
                    new AABB(center).inflate(10, 5, 10),
                    npc -> npc.isAlive() && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                            && npc.getPersistentData().getInt(TAG_STATION) == stationNumber);
            NpcIncarnationEntity npcHolder = npcs.stream()
                    .filter(npc -> npc.getPersistentData().getInt(HOLDING_STATION) == stationNumber)
                    .findFirst().orElse(null);
            if (npcHolder != null) {
                holding = true;
                if (now - npcHolder.getPersistentData().getLong(HOLDING_SINCE) >= FLAG_HOLD_TIME) {
                    electRepresentative(server, level, data, stationNumber, npcHolder, true);
                }
            } else if (!holding) {
                // Only NPCs that rolled a claim at spawn and whose claim time has passed qualify,
                // and the first one found starts holding. failNpcFlagHold turns the claim flag
                // off, so an NPC that was knocked off the flag never tries again.
                NpcIncarnationEntity claimant = npcs.stream()
                        .filter(npc -> npc.getPersistentData().getBoolean("JeremisSubwayWillClaim"))
                        .filter(npc -> now >= npc.getPersistentData().getLong("JeremisSubwayClaimAt"))
                        .findFirst().orElse(null);
                if (claimant != null) beginNpcHolding(level, claimant, stationNumber);
            }
        }
        // The election ends early only when all six stations exist in the map and every one has a
        // representative.
        boolean complete = data.stations().size() == 6 && data.stations().values().stream()
                .allMatch(value -> value.representative != null);
        if (complete) {
            startStruggle(server, level, data, now);
            return;
        }
        // When time runs out, each station still without a representative gets a random member,
        // with players preferred over NPCs. If a station has no members at all it enters the
        // struggle with no representative.
        if (now >= data.phaseEnds()) {
            for (int station = 1; station <= 6; station++) {
                if (data.station(station).representative != null) continue;
                LivingEntity fallback = randomStationMember(server, level, data, station);
                if (fallback != null) {
                    electRepresentative(server, level, data, station, fallback,
                            fallback instanceof NpcIncarnationEntity);
                }
            }
            startStruggle(server, level, data, now);
            return;
        }
        // Unlike the gathering display, the remaining seconds here are rounded down.
        Component status = Component.literal("Elect a Representative • "
                + formatTime(Math.max(0L, (data.phaseEnds() - now) / 20L))).withStyle(ChatFormatting.AQUA);
        data.players().keySet().forEach(id -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // A flag holder keeps seeing the claim progress instead.
            if (player != null && playerData(player).getInt(HOLDING_STATION) == 0) player.displayClientMessage(status, true);
        });
    }

    /**
     * The NPC takes the banner and every flag stand within 2 blocks horizontally and 4 vertically
     * of this center is removed. The removal checks only the flag tag, not the station number.
     */
    private static void beginNpcHolding(ServerLevel level, NpcIncarnationEntity npc, int station) {
        npc.getPersistentData().putInt(HOLDING_STATION, station);
        npc.getPersistentData().putLong(HOLDING_SINCE, level.getGameTime());
        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WHITE_BANNER));
        BlockPos center = world(STATION_CENTERS.get(station - 1));
        level.getEntitiesOfClass(ArmorStand.class, new AABB(center).inflate(2, 4, 2),
                stand -> stand.getPersistentData().getBoolean(TAG_FLAG)).forEach(Entity::discard);
    }

    /**
     * Does nothing if the station already has a representative, so two holders finishing in the
     * same pass cannot replace each other. Only player winners receive coins and a result card.
     * Every winner ends up holding a white banner.
     */
    private static void electRepresentative(MinecraftServer server, ServerLevel level,
                                            SubwayScenarioData data, int station,
                                            LivingEntity winner, boolean npc) {
        SubwayScenarioData.StationState state = data.station(station);
        if (state.representative != null || winner == null) return;
        state.representative = winner.getUUID();
        state.representativeNpc = npc;
        // These root-level removals clear an NPC's hold state. A player's hold state lives in the
        // nested sub-compound and is cleared just below.
        winner.getPersistentData().remove(HOLDING_STATION);
        winner.getPersistentData().remove(HOLDING_SINCE);
        if (winner instanceof ServerPlayer player) {
            CompoundTag personal = playerData(player);
            personal.remove(HOLDING_STATION);
            personal.remove(HOLDING_SINCE);
            personal.remove(HOLDING_DAMAGE);
            savePlayerData(player, personal);
            CoinManager.add(player, 10_000L);
            ScenarioTensuraMenus.queueResult(player, true, "Elect a Representative", "C",
                    "Hold Station " + station + "'s white flag", "Representative elected",
                    "10,000 Coins • Station " + station + " Representative", "—");
        }
        winner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WHITE_BANNER));
        data.changed();
    }

    /**
     * Candidates come from the station a player was assigned, not from which group currently owns
     * it. NPCs are searched in a box 12 blocks horizontally and 6 vertically around the center,
     * slightly larger than the box used when they spawn.
     */
    private static LivingEntity randomStationMember(MinecraftServer server, ServerLevel level,
                                                    SubwayScenarioData data, int station) {
        List<LivingEntity> players = new ArrayList<>();
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            if (participant.station != station) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null && player.isAlive()) players.add(player);
        }
        if (!players.isEmpty()) return players.get(level.getRandom().nextInt(players.size()));
        BlockPos center = world(STATION_CENTERS.get(station - 1));
        List<LivingEntity> candidates = new ArrayList<>(level.getEntitiesOfClass(
                NpcIncarnationEntity.class, new AABB(center).inflate(12, 6, 12),
                npc -> npc.isAlive() && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                        && npc.getPersistentData().getInt(TAG_STATION) == station));
        return candidates.isEmpty() ? null : candidates.get(level.getRandom().nextInt(candidates.size()));
    }

    private static void startStruggle(MinecraftServer server, ServerLevel level,
                                      SubwayScenarioData data, long now) {
        // The phase guard makes this run once, even though both the early-completion path and the
        // timeout path can reach it.
        if (!"election".equals(data.phase())) return;
        List<Integer> order = new ArrayList<>(List.of(1, 2, 3, 4, 5, 6));
        RandomSource random = level.getRandom();
        // A Fisher–Yates shuffle of the six station numbers using the level's random source.
        for (int i = order.size() - 1; i > 0; i--) {
            int other = random.nextInt(i + 1);
            int value = order.get(i);
            order.set(i, order.get(other));
            order.set(other, value);
        }
        // Each station targets the next station in the shuffled order, and the last wraps to the
        // first, which forms a single loop. For example [3,1,5,2,6,4] gives 3→1, 1→5, 5→2, 2→6,
        // 6→4, 4→3.
        for (int i = 0; i < order.size(); i++) {
            int station = order.get(i);
            int target = order.get((i + 1) % order.size());
            data.station(station).targetStation = target;
            assignInitialNpcBehaviors(level, station);
        }
        data.begin("struggle", now + STRUGGLE_TIME);
        data.changed();
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null) openStruggleCard(player, participant.station, data.station(participant.station).targetStation);
        }
    }

    /**
     * The NPC representative always attacks. Of the rest, the first half of the found list attacks
     * and the others defend: with five NPCs, indices 0 and 1 attack, whatever the representative's
     * own position.
     */
    private static void assignInitialNpcBehaviors(ServerLevel level, int station) {
        BlockPos center = world(STATION_CENTERS.get(station - 1));
        UUID representative = SubwayScenarioData.get(level.getServer()).station(station).representative;
        List<NpcIncarnationEntity> npcs = level.getEntitiesOfClass(NpcIncarnationEntity.class,
                new AABB(center).inflate(12, 6, 12),
                npc -> npc.isAlive() && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                        && npc.getPersistentData().getInt(TAG_STATION) == station);
        for (int i = 0; i < npcs.size(); i++) {
            NpcIncarnationEntity npc = npcs.get(i);
            boolean leadsAttack = representative != null && representative.equals(npc.getUUID());
            npc.getPersistentData().putString(TAG_BEHAVIOR,
                    leadsAttack || i < npcs.size() / 2 ? "attack" : "defend");
        }
    }

    /**
     * The card is queued through ScenarioTensuraMenus.queueOpen, which receives the player to open
     * it for, rather than opened directly.
     */
    private static void openStruggleCard(ServerPlayer player, int station, int target) {
        List<TensuraListMenu.Entry> entries = List.of(
                info("CATEGORY", "Main"),
                info("DIFFICULTY", "C"),
                info("CLEAR CONDITIONS", "Protect your flag. Only representatives may carry flags. Occupy another station by placing your flag on its emerald flagpole."),
                info("TARGET STATION", "Station " + target),
                info("TIME LIMIT", "2 hours"),
                info("REWARD", "100,000 Coins"),
                info("FAILURE", "???"),
                info("COMMAND", "As Station " + station + "'s representative, sneak-right-click station NPCs to cycle Stay, Defend and Attack."));
        ScenarioTensuraMenus.queueOpen(player, current -> TensuraListMenu.open(
                current, TensuraListMenu.Kind.SCENARIO_POPUP,
                "MAIN SCENARIO #4 — STRUGGLE FOR THE FLAG", "", "subway_struggle", entries));
    }

    /**
     * Returns false, so normal block use goes ahead, unless this is a flagpole clicked by a
     * participant during the struggle. In that case the click is always taken, and only the
     * station representative holding a white banner at its assigned target goes on to
     * captureStation.
     */
    public static boolean rightClickBlock(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !isActiveParticipant(player)) return false;
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        if (!"struggle".equals(data.phase())) return false;
        int targetStation = stationAtFlagpole(pos);
        if (targetStation == 0) return false;
        SubwayScenarioData.PlayerState participant = data.players().get(player.getUUID());
        if (participant == null) return false;
        SubwayScenarioData.StationState home = data.stations().get(participant.station);
        if (home == null || !player.getUUID().equals(home.representative)) {
            player.displayClientMessage(Component.literal("Only your station's representative has authority over its flag.")
                    .withStyle(ChatFormatting.RED), true);
            return true;
        }
        if (!player.getMainHandItem().is(Items.WHITE_BANNER)) {
            player.displayClientMessage(Component.literal("Carry your station's white flag to occupy a flagpole.")
                    .withStyle(ChatFormatting.RED), true);
            return true;
        }
        if (targetStation != home.targetStation) {
            player.displayClientMessage(Component.literal("Your assigned target is Station " + home.targetStation + ".")
                    .withStyle(ChatFormatting.RED), true);
            return true;
        }
        captureStation(player, targetStation);
        return true;
    }

    /**
     * Matches the center block or the block above it for each station in list order, returning
     * 1–6. Any other position gives 0.
     */
    private static int stationAtFlagpole(BlockPos pos) {
        for (int i = 0; i < STATION_CENTERS.size(); i++) {
            BlockPos center = world(STATION_CENTERS.get(i));
            if (pos.equals(center) || pos.equals(center.above())) return i + 1;
        }
        return 0;
    }

    private static void captureStation(ServerPlayer representative, int targetStation) {
        MinecraftServer server = representative.getServer();
        SubwayScenarioData data = SubwayScenarioData.get(server);
        SubwayScenarioData.PlayerState winner = data.players().get(representative.getUUID());
        if (winner == null) return;
        SubwayScenarioData.StationState attacking = data.station(winner.station);
        SubwayScenarioData.StationState target = data.station(targetStation);
        int winningOwner = attacking.ownerStation;
        int losingOwner = target.ownerStation;
        // If the target already belongs to the attacker's group, the target just moves on to the
        // next enemy station. No one is executed, nothing is rewarded and no capture is counted.
        if (winningOwner == losingOwner) {
            attacking.targetStation = nextEnemyStation(data, winningOwner, targetStation);
            data.changed();
            return;
        }

        // Every member of the group owning the occupied station is executed.
        eliminateStationGroup(server, losingOwner, representative.getUUID());
        // Ownership moves to the attacker's group, not to the attacking station alone. A station
        // captured earlier therefore stays with that group, and nextEnemyStation skips it.
        target.ownerStation = winningOwner;
        // The capture count and its time feed King's Road: three captures are needed to clear it,
        // and tickStruggle checks this time for the 30-minute deadline.
        winner.captures++;
        winner.lastCaptureTick = server.overworld().getGameTime();
        attacking.targetStation = nextEnemyStation(data, winningOwner, targetStation);
        representative.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHITE_BANNER));
        data.changed();

        CoinManager.add(representative, 100_000L);
        ScenarioTensuraMenus.queueResult(representative, true, "Struggle for the Flag", "C",
                "Occupy Station " + targetStation, "Station captured", "100,000 Coins", "???");
        // The hidden King's Road card appears only on a player's first capture. checkKingsRoad
        // still runs on every capture because the kill count may already be met.
        if (winner.captures == 1) openKingsRoad(representative);
        checkKingsRoad(representative, data);
        server.getPlayerList().broadcastSystemMessage(Component.literal("Station "
                + targetStation + " was occupied by Station " + winner.station + "!")
                .withStyle(ChatFormatting.GOLD), false);
        checkFinalTrigger(server, data);
    }

    /**
     * Walks the stations after afterStation in cyclic order and returns the first one owned by a
     * different group. For example, with afterStation 6 the first candidate is floorMod(5 + 1, 6)
     * + 1 = 1. Returns 0 once the group owns all six.
     */
    private static int nextEnemyStation(SubwayScenarioData data, int owner, int afterStation) {
        for (int offset = 1; offset <= 6; offset++) {
            int candidate = Math.floorMod(afterStation - 1 + offset, 6) + 1;
            SubwayScenarioData.StationState state = data.stations().get(candidate);
            if (state != null && state.ownerStation != owner) return candidate;
        }
        return 0;
    }

    /**
     * The NPC version of captureStation. It re-checks that the NPC is still the representative and
     * that the target is unchanged. It grants no coins and counts no capture, so NPC captures
     * never advance King's Road.
     */
    private static void captureStationNpc(MinecraftServer server, SubwayScenarioData data,
                                          NpcIncarnationEntity representative, int stationNumber,
                                          int targetStation) {
        SubwayScenarioData.StationState attacking = data.stations().get(stationNumber);
        SubwayScenarioData.StationState target = data.stations().get(targetStation);
        if (attacking == null || target == null || attacking.targetStation != targetStation
                || !representative.getUUID().equals(attacking.representative)) return;
        int winningOwner = attacking.ownerStation;
        int losingOwner = target.ownerStation;
        if (winningOwner == losingOwner) {
            attacking.targetStation = nextEnemyStation(data, winningOwner, targetStation);
            data.changed();
            return;
        }
        eliminateStationGroup(server, losingOwner, representative.getUUID());
        target.ownerStation = winningOwner;
        attacking.targetStation = nextEnemyStation(data, winningOwner, targetStation);
        representative.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WHITE_BANNER));
        data.changed();
        server.getPlayerList().broadcastSystemMessage(Component.literal("Station "
                + targetStation + " was occupied by Station " + stationNumber + "!")
                .withStyle(ChatFormatting.GOLD), false);
        checkFinalTrigger(server, data);
    }

    /**
     * Kills every online participant whose assigned station is currently owned by ownerStation,
     * except the exempt UUID, which is null for a King's Road failure. It then kills all live
     * station NPCs of that group found within the subway box padded by two more blocks.
     */
    private static void eliminateStationGroup(MinecraftServer server, int ownerStation, UUID exempt) {
        SubwayScenarioData data = SubwayScenarioData.get(server);
        for (SubwayScenarioData.PlayerState member : data.players().values()) {
            SubwayScenarioData.StationState station = data.stations().get(member.station);
            if (station == null || station.ownerStation != ownerStation || member.player.equals(exempt)) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(member.player);
            if (player != null && player.isAlive()) {
                // The executed mark tells onDeath not to hand the representative role on.
                // onLoginOrRespawn also uses it to send the player home and then clears it.
                player.getPersistentData().putBoolean("JeremisSubwayExecuted", true);
                player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
            }
        }
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) return;
        AABB bounds = SUBWAY_BOUNDS.inflate(2.0D);
        for (NpcIncarnationEntity npc : level.getEntitiesOfClass(NpcIncarnationEntity.class,
                bounds, value -> value.getPersistentData().getBoolean(TAG_SUBWAY_NPC) && value.isAlive())) {
            int stationNumber = npc.getPersistentData().getInt(TAG_STATION);
            SubwayScenarioData.StationState station = data.stations().get(stationNumber);
            if (station != null && station.ownerStation == ownerStation) {
                npc.getPersistentData().putBoolean("JeremisSubwayExecuted", true);
                npc.hurt(npc.damageSources().genericKill(), Float.MAX_VALUE);
            }
        }
    }

    private static void openKingsRoad(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = List.of(
                info("CATEGORY", "Hidden"),
                info("DIFFICULTY", "A"),
                info("CLEAR CONDITIONS", "Take over at least 3 stations and defeat 25 entities inside the subway."),
                info("TIME LIMIT", "2 hours"),
                info("REWARD", "The attribute of a King"),
                info("FAILURE", "If you fail to take over one station per 30 minutes, you and your group die."));
        ScenarioTensuraMenus.queueOpen(player, current -> TensuraListMenu.open(
                current, TensuraListMenu.Kind.SCENARIO_POPUP,
                "HIDDEN SCENARIO — KING'S ROAD", "", "subway_kings_road", entries));
    }

    /**
     * King's Road clears once per player, the first time 3 captures and 25 subway kills are both
     * reached. This can happen from a capture, from a kill, or from the struggle status pass.
     */
    private static void checkKingsRoad(ServerPlayer player, SubwayScenarioData data) {
        SubwayScenarioData.PlayerState state = data.players().get(player.getUUID());
        if (state == null || state.kingsRoadComplete
                || state.captures < 3 || state.kills < 25) return;
        state.kingsRoadComplete = true;
        data.changed();
        openKingTitleChoice(player, data);
    }

    /**
     * Only titles not yet claimed are listed. When all are taken, a single read-only row is shown,
     * so the menu is never empty.
     */
    private static void openKingTitleChoice(ServerPlayer player, SubwayScenarioData data) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String title : KING_TITLES) {
            if (data.claimedKingTitles().contains(title)) continue;
            entries.add(new TensuraListMenu.Entry(title,
                    "Choose this globally unique King attribute.",
                    "subway_title|" + title.toLowerCase(Locale.ROOT).replace(' ', '_'),
                    "minecraft:golden_helmet"));
        }
        if (entries.isEmpty()) {
            entries.add(info("NO TITLES REMAIN", "Every King attribute has already been claimed."));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP,
                "KING'S ROAD CLEARED — CHOOSE YOUR ATTRIBUTE", "", "subway_title", entries);
    }

    /**
     * Accepts only actions that map back to a known title. The player must have cleared King's
     * Road and hold no title yet. If someone claims the title first, the menu reopens listing what
     * remains.
     */
    public static boolean handlePopup(ServerPlayer player, String action) {
        if (player == null || action == null || !action.startsWith("subway_title|")) return false;
        String token = action.substring("subway_title|".length());
        String selected = KING_TITLES.stream()
                .filter(title -> title.toLowerCase(Locale.ROOT).replace(' ', '_').equals(token))
                .findFirst().orElse(null);
        if (selected == null) return false;
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.PlayerState state = data.players().get(player.getUUID());
        if (state == null || !state.kingsRoadComplete
                || (state.kingTitle != null && !state.kingTitle.isBlank())) return false;
        if (!data.claimKingTitle(selected)) {
            player.sendSystemMessage(Component.literal("That King attribute was claimed first by someone else.")
                    .withStyle(ChatFormatting.RED));
            openKingTitleChoice(player, data);
            return true;
        }
        state.kingTitle = selected;
        data.changed();
        CompoundTag personal = playerData(player);
        personal.putString("KingTitle", selected);
        // King of No Killing starts with 100 karma. That is exactly the amount tryKingResurrection
        // requires, so the first net loss of karma switches off resurrection until it is earned
        // back.
        if ("King of No Killing".equals(selected)) personal.putInt("KingKarma", 100);
        savePlayerData(player, personal);
        player.sendSystemMessage(Component.literal("You received the attribute: " + selected)
                .withStyle(ChatFormatting.GOLD));
        checkFinalTrigger(player.getServer(), data);
        return true;
    }

    /**
     * When time expires every online, living participant is killed and shown a failure card.
     * Offline participants are left to onLoginOrRespawn, and the run is then reset.
     */
    private static void tickStruggle(MinecraftServer server, ServerLevel level,
                                     SubwayScenarioData data, long now) {
        if (now >= data.phaseEnds()) {
            for (SubwayScenarioData.PlayerState participant : data.players().values()) {
                ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
                if (player != null && player.isAlive()) {
                    player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
                    // A player can survive the kill, for example through tryKingResurrection. Such
                    // a player is sent home directly instead.
                    if (player.isAlive()) {
                        returnToEntrance(player);
                    }
                    ScenarioTensuraMenus.queueResult(player, false, "Struggle for the Flag", "C",
                            "Occupy the assigned station", "Time expired", "—", "Death");
                }
            }
            data.resetRun();
            return;
        }
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player == null) continue;
            // Only players who have captured at least once and not yet cleared King's Road are on
            // the 30-minute clock. Missing it executes their whole current group, including
            // themselves, and restarts the clock for them.
            if (participant.captures > 0 && !participant.kingsRoadComplete
                    && now - participant.lastCaptureTick > KING_CHECKPOINT) {
                eliminateStationGroup(server, data.station(participant.station).ownerStation, null);
                participant.lastCaptureTick = now;
                data.changed();
                continue;
            }
            checkKingsRoad(player, data);
            long seconds = Math.max(0L, (data.phaseEnds() - now) / 20L);
            player.displayClientMessage(Component.literal("Struggle for the Flag • Station "
                    + participant.station + " → " + data.station(participant.station).targetStation
                    + " • " + participant.captures + " captures • "
                    + participant.kills + "/25 subway defeats • " + formatTime(seconds))
                    .withStyle(ChatFormatting.GOLD), true);
        }
        checkFinalTrigger(server, data);
    }

    private static void tickMarkerSpawns(MinecraftServer server, ServerLevel level,
                                         SubwayScenarioData data, long now) {
        tickMarkers(level, data, now, "gold", GOLD_MARKERS);
        tickMarkers(level, data, now, "redstone", REDSTONE_MARKERS);
        tickMarkers(level, data, now, "copper", COPPER_MARKERS);
        tickMarkers(level, data, now, "coal", COAL_MARKERS);
    }

    /**
     * A marker is handled only while an active participant is within 28 blocks of it (squared
     * distance 784). Long.MAX_VALUE stored as the respawn time means a group was seen alive or has
     * just been spawned.
     */
    private static void tickMarkers(ServerLevel level, SubwayScenarioData data, long now,
                                    String kind, List<BlockPos> markers) {
        for (int i = 0; i < markers.size(); i++) {
            BlockPos marker = world(markers.get(i));
            boolean playerNear = level.players().stream().anyMatch(player ->
                    isActiveParticipant(player)
                            && player.distanceToSqr(Vec3.atCenterOf(marker)) <= 28 * 28);
            if (!playerNear) continue;
            String key = kind + ":" + i;
            AABB area = new AABB(marker).inflate(18, 12, 18);
            // The group counts as alive while any living entity carrying this marker's key is
            // within 18 blocks horizontally and 12 vertically, even if it has wandered from where
            // it spawned.
            boolean alive = !level.getEntities((Entity) null, area, entity -> entity.isAlive()
                    && key.equals(entity.getPersistentData().getString(TAG_SUBWAY_MARKER))).isEmpty();
            long respawn = data.markerRespawn(key);
            if (alive) {
                if (respawn != Long.MAX_VALUE) data.markerRespawn(key, Long.MAX_VALUE);
                continue;
            }
            // The first check that finds the group gone starts the 4-minute timer, and a later
            // check spawns a new group once the timer is due. A stored time that has already
            // passed spawns at once.
            if (respawn == Long.MAX_VALUE) {
                data.markerRespawn(key, now + MARKER_RESPAWN);
            } else if (respawn <= now) {
                BlockPos spawn = marker.above(2);
                spawnMarkerGroup(level, data, kind, key, spawn);
                data.markerRespawn(key, Long.MAX_VALUE);
            }
        }
    }

    private static void spawnMarkerGroup(ServerLevel level, SubwayScenarioData data,
                                         String kind, String key, BlockPos spawn) {
        switch (kind) {
            case "gold" -> {
                spawnHistoricalConstellation(level, key, spawn);
            }
            case "redstone" -> {
                for (int i = 0; i < 5; i++) spawnStrongNeutralIncarnation(level, data, key, spawn, i);
            }
            case "copper" -> {
                spawnPackMob(level, key, spawn, "tensura:army_wasp", EntityType.BEE, 0);
                spawnPackMob(level, key, spawn, "tensura:army_wasp", EntityType.BEE, 1);
                spawnPackMob(level, key, spawn, "tensura:armoursaurus", EntityType.RAVAGER, 2);
                // Copper groups have seven mobs at indices 0–6, spaced by a seventh of a turn in
                // spawnPackMob. Coal groups use indices 0–4 on the same spacing, so their five
                // wolves take five of the seven slots.
                for (int i = 0; i < 3; i++) spawnPackMob(level, key, spawn, "tensura:tempest_serpent", EntityType.CAVE_SPIDER, 3 + i);
                spawnPackMob(level, key, spawn, "tensura:megalodon", EntityType.GUARDIAN, 6);
            }
            case "coal" -> {
                for (int i = 0; i < 5; i++) spawnPackMob(level, key, spawn, "tensura:direwolf", EntityType.WOLF, i);
            }
            default -> { }
        }
    }

    /**
     * The constellation's body is an iron golem, given a constellation name and boosted
     * attributes. Attributes are set before the entity is added, and the energy pools after.
     */
    private static void spawnHistoricalConstellation(ServerLevel level, String key, BlockPos spawn) {
        IronGolem entity = EntityType.IRON_GOLEM.create(level);
        if (entity == null) return;
        NpcConstellation constellation = NpcConstellation.GORYEOS_FIRST_SWORD;
        entity.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                level.getRandom().nextFloat() * 360.0F, 0.0F);
        entity.setCustomName(Component.literal("Historical Constellation: "
                + constellation.displayName()).withStyle(ChatFormatting.GOLD));
        entity.setCustomNameVisible(true);
        tagMarkerEntity(entity, key);
        setAttribute(entity, Attributes.MAX_HEALTH, 2_000.0D);
        setAttribute(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, 5_000.0D);
        setAttribute(entity, Attributes.ARMOR, 26.0D);
        setAttribute(entity, Attributes.ARMOR_TOUGHNESS, 16.0D);
        setAttribute(entity, Attributes.MOVEMENT_SPEED, 0.38D);
        setAttribute(entity, Attributes.FOLLOW_RANGE, 96.0D);
        if (!level.addFreshEntity(entity)) return;

        // Energy pools are set only once the entity is actually in the world.
        EnergyHelper.setBaseMaxEP(entity, 10_000_000.0D);
        EnergyHelper.setMaxMagicule(entity, 20_000_000.0D);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setEP(10_000_000.0D);
        existence.setMagicule(20_000_000.0D);
        existence.setSpiritualHealth(5_000.0D);
        // Historical constellations must never collapse into EP drops.
        existence.setSkippingEPDrop(true);
        existence.markDirty();
        // Raising the max-health base does not raise current health, so health is set to the new
        // maximum last.
        entity.setHealth(entity.getMaxHealth());
    }

    /**
     * Five of these are placed on a 2-block circle with 72° spacing. Each has at least 500 maximum
     * health, however much it spawned with, plus fixed attack damage and armor.
     */
    private static void spawnStrongNeutralIncarnation(ServerLevel level, SubwayScenarioData data,
                                                      String key, BlockPos spawn, int index) {
        double angle = Math.PI * 2.0D * index / 5.0D;
        BlockPos at = spawn.offset((int) Math.round(Math.cos(angle) * 2.0D), 0,
                (int) Math.round(Math.sin(angle) * 2.0D));
        NpcIncarnationEntity npc = NpcIncarnationManager.spawn(level, at,
                WorldScenarioManager.Grade.A, NpcIncarnationData.ScenarioScope.PERSONAL, data.runId());
        if (npc == null) return;
        tagMarkerEntity(npc, key);
        npc.getPersistentData().putBoolean("JeremisSubwayNeutral", true);
        setAttribute(npc, Attributes.MAX_HEALTH, Math.max(500.0D, npc.getMaxHealth()));
        setAttribute(npc, Attributes.ATTACK_DAMAGE, 75.0D);
        setAttribute(npc, Attributes.ARMOR, 24.0D);
        npc.setHealth(npc.getMaxHealth());
    }

    /**
     * Uses the requested entity type when its id parses and is registered, otherwise the vanilla
     * fallback. A created entity that is not a Mob is silently skipped.
     */
    private static void spawnPackMob(ServerLevel level, String key, BlockPos spawn,
                                     String requestedId, EntityType<?> fallback, int index) {
        ResourceLocation id = ResourceLocation.tryParse(requestedId);
        EntityType<?> type = id == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        Entity created = (type == null ? fallback : type).create(level);
        if (!(created instanceof Mob mob)) return;
        double angle = Math.PI * 2.0D * index / 7.0D;
        mob.moveTo(spawn.getX() + 0.5 + Math.cos(angle) * 2.0D, spawn.getY(),
                spawn.getZ() + 0.5 + Math.sin(angle) * 2.0D,
                level.getRandom().nextFloat() * 360.0F, 0.0F);
        tagMarkerEntity(mob, key);
        mob.setPersistenceRequired();
        level.addFreshEntity(mob);
    }

    /**
     * The enemy tag makes the entity count as a subway enemy for targeting, kill counts and
     * friendly-fire checks. The marker key lets tickMarkers find the group again.
     */
    private static void tagMarkerEntity(Entity entity, String key) {
        entity.getPersistentData().putBoolean(TAG_SUBWAY_ENEMY, true);
        entity.getPersistentData().putString(TAG_SUBWAY_MARKER, key);
        if (entity instanceof Mob mob) mob.setPersistenceRequired();
    }

    /**
     * Runs once per second during the election and the struggle, for every live station NPC within
     * the subway bounds. Afterwards every tagged subway enemy there is pointed at the nearest
     * participant or station NPC within 24 blocks.
     */
    private static void tickStationNpcAi(MinecraftServer server, ServerLevel level,
                                         SubwayScenarioData data) {
        for (NpcIncarnationEntity npc : level.getEntitiesOfClass(NpcIncarnationEntity.class,
                SUBWAY_BOUNDS, value -> value.isAlive()
                        && value.getPersistentData().getBoolean(TAG_SUBWAY_NPC))) {
            int stationNumber = npc.getPersistentData().getInt(TAG_STATION);
            SubwayScenarioData.StationState station = data.stations().get(stationNumber);
            if (station == null) continue;
            String behavior = npc.getPersistentData().getString(TAG_BEHAVIOR);
            boolean npcRepresentative = station.representative != null
                    && station.representative.equals(npc.getUUID());
            // During the struggle an NPC representative whose target is enemy-owned is forced to
            // attack and re-armed with a banner. Within 3 blocks (squared distance 9) of the
            // target's flagpole block it captures the station and skips the rest of this pass.
            if ("struggle".equals(data.phase()) && npcRepresentative
                    && station.targetStation >= 1 && station.targetStation <= 6) {
                SubwayScenarioData.StationState targetState = data.stations().get(station.targetStation);
                if (targetState != null && targetState.ownerStation != station.ownerStation) {
                    behavior = "attack";
                    npc.getPersistentData().putString(TAG_BEHAVIOR, behavior);
                    if (!npc.getMainHandItem().is(Items.WHITE_BANNER)) {
                        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WHITE_BANNER));
                    }
                    BlockPos flagpole = world(STATION_CENTERS.get(station.targetStation - 1)).above();
                    if (npc.distanceToSqr(Vec3.atCenterOf(flagpole)) <= 9.0D) {
                        captureStationNpc(server, data, npc, stationNumber, station.targetStation);
                        continue;
                    }
                }
            }
            // Stay stops the NPC in place and clears its target, so even nearby enemies are
            // ignored.
            if ("stay".equals(behavior)) {
                npc.getNavigation().stop();
                npc.setTarget(null);
                continue;
            }
            // Defenders react to enemies within 14 blocks and attackers within 36. An NPC with no
            // enemy in range keeps its current movement while defending, but walks to the target
            // flagpole at speed 1.15 while attacking.
            LivingEntity enemy = nearestStationEnemy(server, level, data, npc,
                    station.ownerStation, "defend".equals(behavior) ? 14.0D : 36.0D);
            if (enemy != null) {
                npc.setTarget(enemy);
                continue;
            }
            if ("attack".equals(behavior)) {
                int targetNumber = station.targetStation;
                if (targetNumber >= 1 && targetNumber <= 6) {
                    BlockPos target = world(STATION_CENTERS.get(targetNumber - 1)).above();
                    npc.getNavigation().moveTo(target.getX() + 0.5, target.getY(),
                            target.getZ() + 0.5, 1.15D);
                }
            }
        }
        for (Mob mob : level.getEntitiesOfClass(Mob.class,
                SUBWAY_BOUNDS, value -> value.isAlive()
                        && value.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY))) {
            LivingEntity target = nearestScenarioParticipant(server, level, data, mob);
            if (target != null) mob.setTarget(target);
        }
    }

    /**
     * Enemies are participants and station NPCs whose station belongs to a different group than
     * ownerStation. Players are filtered by true distance and NPCs by a cube of the same
     * half-size, and the closest candidate by squared distance wins.
     */
    private static LivingEntity nearestStationEnemy(MinecraftServer server, ServerLevel level,
                                                    SubwayScenarioData data, LivingEntity origin,
                                                    int ownerStation, double range) {
        List<LivingEntity> candidates = new ArrayList<>();
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            SubwayScenarioData.StationState theirStation = data.stations().get(participant.station);
            if (theirStation == null || theirStation.ownerStation == ownerStation) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null && player.level() == level && player.isAlive()
                    && player.distanceToSqr(origin) <= range * range) {
                candidates.add(player);
            }
        }
        // Using the NPC's group rather than its own station number means NPCs of captured stations
        // count as allies of their new owner.
        candidates.addAll(level.getEntitiesOfClass(NpcIncarnationEntity.class,
                origin.getBoundingBox().inflate(range), npc -> npc.isAlive()
                        && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                        && stationOwner(data, npc.getPersistentData().getInt(TAG_STATION)) != ownerStation));
        return candidates.stream().min(Comparator.comparingDouble(origin::distanceToSqr)).orElse(null);
    }

    /**
     * Scenario enemies go after any participant or station NPC within 24 blocks, whatever their
     * group, preferring the closest.
     */
    private static LivingEntity nearestScenarioParticipant(MinecraftServer server, ServerLevel level,
                                                           SubwayScenarioData data, LivingEntity origin) {
        List<LivingEntity> candidates = new ArrayList<>();
        for (UUID id : data.players().keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && player.level() == level && player.isAlive()
                    && player.distanceToSqr(origin) <= 24 * 24) candidates.add(player);
        }
        candidates.addAll(level.getEntitiesOfClass(NpcIncarnationEntity.class,
                origin.getBoundingBox().inflate(24), npc -> npc.isAlive()
                        && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)));
        return candidates.stream().min(Comparator.comparingDouble(origin::distanceToSqr)).orElse(null);
    }

    /**
     * A station number missing from the map falls back to itself, so an NPC of an unknown station
     * is treated as its own group.
     */
    private static int stationOwner(SubwayScenarioData data, int station) {
        SubwayScenarioData.StationState state = data.stations().get(station);
        return state == null ? station : state.ownerStation;
    }

    /**
     * Entities without the attribute are left unchanged instead of failing.
     */
    private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * Only acts during the struggle and is safe to call repeatedly. startFinal re-checks the phase
     * and then moves it on, so the final starts at most once per run.
     */
    private static void checkFinalTrigger(MinecraftServer server, SubwayScenarioData data) {
        if (!"struggle".equals(data.phase())) return;
        List<SubwayScenarioData.PlayerState> kings = data.players().values().stream()
                .filter(value -> value.kingsRoadComplete
                        && value.kingTitle != null && !value.kingTitle.isBlank())
                .filter(value -> server.getPlayerList().getPlayer(value.player) != null)
                .toList();
        // In singleplayer the final starts once one group owns all six stations;
        // otherwise it needs at least two online Kings.
        if (server.isSingleplayer()) {
            if (data.stations().size() < 6) return;
            Set<Integer> owners = new HashSet<>();
            data.stations().values().forEach(value -> owners.add(value.ownerStation));
            if (owners.size() != 1) return;
            // In singleplayer the single owning group is identified by its station number. The
            // finalist is the first participant assigned to that station, and if none is, the
            // final does not start.
            int owner = owners.iterator().next();
            SubwayScenarioData.PlayerState solo = data.players().values().stream()
                    .filter(value -> value.station == owner).findFirst().orElse(null);
            if (solo != null) startFinal(server, data, List.of(solo));
            return;
        }
        if (kings.size() >= 2) startFinal(server, data, kings);
    }

    /**
     * Every online participant gets the Finalist flag set to true or false. Non-finalists are sent
     * home, and finalists are teleported into the arena and shown the final card.
     */
    private static void startFinal(MinecraftServer server, SubwayScenarioData data,
                                   List<SubwayScenarioData.PlayerState> kings) {
        if (!"struggle".equals(data.phase()) || kings.isEmpty()) return;
        ServerLevel arena = server.getLevel(DIMENSION);
        if (arena == null) return;
        long now = server.overworld().getGameTime();
        Set<UUID> finalistIds = new LinkedHashSet<>();
        for (SubwayScenarioData.PlayerState king : kings) finalistIds.add(king.player);
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player == null) continue;
            CompoundTag personal = playerData(player);
            personal.putBoolean("Finalist", finalistIds.contains(player.getUUID()));
            savePlayerData(player, personal);
            if (!finalistIds.contains(player.getUUID())) returnToEntrance(player);
        }
        int index = 0;
        for (UUID id : finalistIds) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) continue;
            // Finalists are spread evenly on a 12-block circle around the arena origin at y 8. Two
            // finalists stand at angles 0 and π, that is (12.5, 8, 0.5) and (-11.5, 8, 0.5).
            double angle = Math.PI * 2.0D * index++ / Math.max(1, finalistIds.size());
            player.teleportTo(arena, Math.cos(angle) * 12.0D + 0.5, 8.0D, Math.sin(angle) * 12.0D + 0.5,
                    Set.of(), 0.0F, 0.0F);
            openFinalCard(player, server.isSingleplayer());
        }
        // The singleplayer opponent targets the one finalist. In multiplayer the Kings fight each
        // other and no opponent is spawned.
        if (server.isSingleplayer()) {
            spawnNarrativeFinalOpponent(arena, finalistIds.iterator().next());
        }
        data.begin("final", now + FINAL_TIME);
    }

    /**
     * The clear condition on the card changes with the singleplayer flag, while every other row is
     * the same in both modes.
     */
    private static void openFinalCard(ServerPlayer player, boolean singleplayer) {
        List<TensuraListMenu.Entry> entries = List.of(
                info("CATEGORY", "Main"),
                info("DIFFICULTY", "A"),
                info("CLEAR CONDITIONS", singleplayer
                        ? "Bring the Narrative-grade Constellation to 5% health."
                        : "Bring every other King to 5% health."),
                info("TIME LIMIT", "20 minutes"),
                info("REWARD", "100,000 Coins • Ultimate King"),
                info("FAILURE", "—"),
                info("ENTRY", "Only challengers who completed King's Road may participate."));
        ScenarioTensuraMenus.queueOpen(player, current -> TensuraListMenu.open(
                current, TensuraListMenu.Kind.SCENARIO_POPUP,
                "MAIN SCENARIO #4 — THE KING'S QUALIFICATIONS", "", "subway_final", entries));
    }

    /**
     * The opponent is placed 10 blocks east of the arena origin, facing yaw 180, inside the box
     * removeFinalBoss searches. Its energy pools and spiritual defense are applied only after the
     * entity has been added to the level.
     */
    private static void spawnNarrativeFinalOpponent(ServerLevel level, UUID targetId) {
        ConstellationManifestationEntity entity = ModEntities.CONSTELLATION_MANIFESTATION.get().create(level);
        if (entity == null) return;
        NpcConstellation constellation = NpcConstellation.QUEEN_OF_THE_DARKEST_SPRING;
        entity.setConstellationId(constellation.id());
        entity.moveTo(10.5, 8.0, 0.5, 180.0F, 0.0F);
        entity.setCustomName(Component.literal("Narrative Constellation: "
                + constellation.displayName()).withStyle(ChatFormatting.DARK_PURPLE));
        entity.setCustomNameVisible(true);
        entity.getPersistentData().putBoolean(TAG_FINAL_BOSS, true);
        entity.getPersistentData().putUUID("JeremisSubwayFinalTarget", targetId);
        entity.setPersistenceRequired();
        setAttribute(entity, Attributes.MAX_HEALTH, 4_000.0D);
        setAttribute(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, 7_500.0D);
        setAttribute(entity, Attributes.ARMOR, 26.0D);
        setAttribute(entity, Attributes.ARMOR_TOUGHNESS, 14.0D);
        setAttribute(entity, Attributes.MOVEMENT_SPEED, 0.42D);
        setAttribute(entity, Attributes.FOLLOW_RANGE, 128.0D);
        if (!level.addFreshEntity(entity)) return;
        ManifestationManager.prepareExternalConstellation(entity, constellation);
        ConstellationDefenseHelper.applyGradeSpiritualDefense(entity, NpcConstellation.Grade.NARRATIVE);
        EnergyHelper.setBaseMaxEP(entity, 50_000_000.0D);
        EnergyHelper.setMaxMagicule(entity, 100_000_000.0D);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setEP(50_000_000.0D);
        existence.setMagicule(100_000_000.0D);
        existence.setSpiritualHealth(7_500.0D);
        existence.setSkippingEPDrop(true);
        existence.markDirty();
        entity.setHealth(entity.getMaxHealth());
        ServerPlayer target = level.getServer().getPlayerList().getPlayer(targetId);
        if (target != null) entity.setTarget(target);
    }

    /**
     * When time runs out, online finalists are sent home, the opponent is removed and the run
     * resets with no winner. Until then, only finalists see the countdown.
     */
    private static void tickFinal(MinecraftServer server, ServerLevel level,
                                  SubwayScenarioData data, long now) {
        if (now >= data.phaseEnds()) {
            for (SubwayScenarioData.PlayerState participant : data.players().values()) {
                ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
                if (player != null && playerData(player).getBoolean("Finalist")) returnToEntrance(player);
            }
            removeFinalBoss(server);
            data.resetRun();
            return;
        }
        long seconds = Math.max(0L, (data.phaseEnds() - now) / 20L);
        for (SubwayScenarioData.PlayerState participant : data.players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null && playerData(player).getBoolean("Finalist")) {
                player.displayClientMessage(Component.literal("The King's Qualifications • "
                        + formatTime(seconds)).withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    /**
     * Returns true for hits between allies and for the blow that decides the final. Every other
     * case returns false, after the flag-hold damage has been tracked.
     */
    public static boolean onIncomingDamage(LivingEntity target, Entity attacker, float amount) {
        if (target == null || target.level().isClientSide()) return false;
        if (friendlySubwayDamage(target, attacker)) return true;
        long now = target.level().getServer().overworld().getGameTime();
        if (target instanceof ServerPlayer player && isActiveParticipant(player)) {
            CompoundTag personal = playerData(player);
            int station = personal.getInt(HOLDING_STATION);
            if (station > 0) {
                // Hits add up over the hold. With 20 maximum health the limit is 2.0, so hits of
                // 1.5 and then 1.0 (total 2.5) make the player drop the flag.
                double damage = personal.getDouble(HOLDING_DAMAGE) + Math.max(0.0F, amount);
                personal.putDouble(HOLDING_DAMAGE, damage);
                savePlayerData(player, personal);
                if (damage > player.getMaxHealth() * 0.10D) failFlagHold(player, station);
            }
        } else if (target instanceof NpcIncarnationEntity npc
                && npc.getPersistentData().getInt(HOLDING_STATION) > 0 && amount > 0.0F) {
            // An NPC holder drops the flag on any hit with positive damage, with no damage
            // allowance.
            int station = npc.getPersistentData().getInt(HOLDING_STATION);
            failNpcFlagHold(npc, station, attacker);
        }
        SubwayScenarioData data = SubwayScenarioData.get(target.level().getServer());
        // Only finalist players can decide the final. The hit wins as soon as it would leave a
        // finalist player, or the opponent, at 5% of maximum health or less. For the opponent's
        // 4000 health the threshold is 200, so a 50-damage hit at 240 health wins.
        if (!"final".equals(data.phase()) || amount <= 0.0F) return false;
        ServerPlayer winner = attacker instanceof ServerPlayer attackerPlayer
                && playerData(attackerPlayer).getBoolean("Finalist") ? attackerPlayer : null;
        if (winner == null) return false;
        boolean finalistTarget = (target instanceof ServerPlayer targetPlayer
                && playerData(targetPlayer).getBoolean("Finalist"))
                || target.getPersistentData().getBoolean(TAG_FINAL_BOSS);
        if (finalistTarget && target.getHealth() - amount <= target.getMaxHealth() * 0.05F) {
            completeFinal(winner);
            return true;
        }
        return false;
    }

    /**
     * Marker enemies never hurt each other. Station NPCs are friendly when both stations belong to
     * the same group, so ownership changes during the struggle also change who can hurt whom.
     */
    private static boolean friendlySubwayDamage(LivingEntity target, Entity attacker) {
        if (!(attacker instanceof LivingEntity source)) return false;
        if (target.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY)
                && source.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY)) return true;
        if (target.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                && source.getPersistentData().getBoolean(TAG_SUBWAY_NPC)) {
            MinecraftServer server = target.level().getServer();
            SubwayScenarioData data = SubwayScenarioData.get(server);
            int left = stationOwner(data, target.getPersistentData().getInt(TAG_STATION));
            int right = stationOwner(data, source.getPersistentData().getInt(TAG_STATION));
            return left == right;
        }
        return false;
    }

    /**
     * The player's hold state is wiped and a banner in the main hand is removed. The flag stand is
     * restored at the station center, ready to be contested again.
     */
    private static void failFlagHold(ServerPlayer player, int station) {
        CompoundTag personal = playerData(player);
        personal.remove(HOLDING_STATION);
        personal.remove(HOLDING_SINCE);
        personal.remove(HOLDING_DAMAGE);
        savePlayerData(player, personal);
        if (player.getMainHandItem().is(Items.WHITE_BANNER)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        ensureFlag(player.serverLevel(), station);
        player.sendSystemMessage(Component.literal("You took too much damage and dropped Station "
                + station + "'s flag.").withStyle(ChatFormatting.RED));
    }

    /**
     * The NPC gives up its claim for good and the flag is restored. Half the time it then turns on
     * the attacker.
     */
    private static void failNpcFlagHold(NpcIncarnationEntity npc, int station, Entity attacker) {
        npc.getPersistentData().remove(HOLDING_STATION);
        npc.getPersistentData().remove(HOLDING_SINCE);
        npc.getPersistentData().putBoolean("JeremisSubwayWillClaim", false);
        npc.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        ensureFlag((ServerLevel) npc.level(), station);
        if (attacker instanceof LivingEntity living && npc.getRandom().nextBoolean()) npc.setTarget(living);
    }

    /**
     * Defeating the final opponent wins for the killer if it was a player, otherwise for the
     * player it was targeting. Kill counts, representative hand-over and King karma are handled
     * for every other death.
     */
    public static void onDeath(LivingEntity victim, Entity attacker) {
        if (victim == null || victim.level().isClientSide()
                || victim.getServer() == null) return;
        MinecraftServer server = victim.getServer();
        SubwayScenarioData data = SubwayScenarioData.get(server);
        if (victim.getPersistentData().getBoolean(TAG_FINAL_BOSS)) {
            ServerPlayer winner = attacker instanceof ServerPlayer player ? player
                    : server.getPlayerList().getPlayer(victim.getPersistentData()
                    .getUUID("JeremisSubwayFinalTarget"));
            if (winner != null) completeFinal(winner);
            return;
        }
        // A participant's kill counts when the victim died inside the subway bounds or carried a
        // subway NPC or enemy tag.
        if (attacker instanceof ServerPlayer killer && data.players().containsKey(killer.getUUID())
                && (isInsideSubway(victim)
                || victim.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                || victim.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY))) {
            SubwayScenarioData.PlayerState participant = data.players().get(killer.getUUID());
            participant.kills++;
            data.changed();
            checkKingsRoad(killer, data);
        }
        // Executions are skipped here, because the whole group died at once and no member is left
        // to take over.
        if (victim instanceof NpcIncarnationEntity npc
                && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                && !npc.getPersistentData().getBoolean("JeremisSubwayExecuted")) {
            transferRepresentativeAfterDeath(server, data, npc,
                    npc.getPersistentData().getInt(TAG_STATION));
        } else if (victim instanceof ServerPlayer defeated
                && data.players().containsKey(defeated.getUUID())
                && !defeated.getPersistentData().getBoolean("JeremisSubwayExecuted")) {
            SubwayScenarioData.PlayerState participant = data.players().get(defeated.getUUID());
            transferRepresentativeAfterDeath(server, data, defeated, participant.station);
        }
        // Runs for every death, in or out of the subway, so a King of No Killing's karma reacts to
        // kills anywhere.
        updateKingKarmaOnKill(attacker, victim);
    }

    /**
     * Only acts if the dead entity was the representative. A random station member takes over,
     * with players preferred, and gets a banner. With no member found the station is left with no
     * representative.
     */
    private static void transferRepresentativeAfterDeath(MinecraftServer server,
                                                         SubwayScenarioData data,
                                                         LivingEntity dead, int stationNumber) {
        SubwayScenarioData.StationState station = data.stations().get(stationNumber);
        if (station == null || !dead.getUUID().equals(station.representative)) return;
        ServerLevel level = server.getLevel(DIMENSION);
        LivingEntity replacement = level == null ? null : randomStationMember(server, level, data, stationNumber);
        station.representative = replacement == null ? null : replacement.getUUID();
        station.representativeNpc = replacement instanceof NpcIncarnationEntity;
        if (replacement != null) {
            replacement.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WHITE_BANNER));
        }
        data.changed();
    }

    private static void completeFinal(ServerPlayer winner) {
        if (winner == null || winner.getServer() == null) return;
        MinecraftServer server = winner.getServer();
        SubwayScenarioData data = SubwayScenarioData.get(server);
        // The phase check makes a second trigger after the first do nothing, since the run is
        // reset at the end.
        if (!"final".equals(data.phase())) return;
        CoinManager.add(winner, 100_000L);
        // Followers are moved before the run is reset, because the group that owns each station is
        // read from the run data.
        transferFollowers(winner, data);
        for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player == null) continue;
            boolean won = player.getUUID().equals(winner.getUUID());
            // Non-finalists were already sent home when the final began.
            if (!won && !playerData(player).getBoolean("Finalist")) continue;
            returnToEntrance(player);
            ScenarioTensuraMenus.queueResult(player, won, "The King's Qualifications", "A",
                    "Bring every other King to 5% health", won ? "Ultimate King" : "Defeated",
                    won ? "100,000 Coins • obedient station Incarnations" : "—", "—");
        }
        removeFinalBoss(server);
        data.resetRun();
    }

    /**
     * The search is limited to a box of 64 blocks each way around the arena origin, from y 0 to
     * 128, which covers where the opponent was spawned.
     */
    private static void removeFinalBoss(MinecraftServer server) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level != null) {
            level.getEntitiesOfClass(ConstellationManifestationEntity.class,
                    new AABB(-64, 0, -64, 64, 128, 64),
                    entity -> entity.getPersistentData().getBoolean(TAG_FINAL_BOSS))
                    .forEach(Entity::discard);
        }
    }

    /**
     * Every live station NPC owned by the winner's group is tagged obedient to the winner and
     * teleported to the winner's return point. They are laid out three per row starting 2 blocks
     * off, so index 4 lands at x + 3, z + 3.
     */
    private static void transferFollowers(ServerPlayer winner, SubwayScenarioData data) {
        ServerLevel subway = winner.getServer().getLevel(DIMENSION);
        CompoundTag personal = playerData(winner);
        ResourceLocation returnId = ResourceLocation.tryParse(personal.getString(RETURN_DIMENSION));
        ServerLevel destination = returnId == null ? winner.getServer().overworld()
                : winner.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, returnId));
        if (subway == null || destination == null) return;
        SubwayScenarioData.PlayerState playerState = data.players().get(winner.getUUID());
        if (playerState == null) return;
        int owner = stationOwner(data, playerState.station);
        int index = 0;
        for (NpcIncarnationEntity npc : subway.getEntitiesOfClass(NpcIncarnationEntity.class,
                SUBWAY_BOUNDS, value -> value.isAlive()
                        && value.getPersistentData().getBoolean(TAG_SUBWAY_NPC))) {
            if (stationOwner(data, npc.getPersistentData().getInt(TAG_STATION)) != owner) continue;
            npc.getPersistentData().putUUID(TAG_OBEDIENT_OWNER, winner.getUUID());
            double x = personal.getDouble("ReturnX") + 2.0D + (index % 3);
            double z = personal.getDouble("ReturnZ") + 2.0D + (index / 3);
            npc.teleportTo(destination, x, personal.getDouble("ReturnY"), z, Set.of(),
                    winner.getYRot(), 0.0F);
            index++;
        }
    }

    /**
     * Once per second, each online player's obedient NPCs within 96 blocks attack whatever the
     * player last hit, falling back to whatever last hit the player. With neither, they walk
     * toward the owner when more than 8 blocks away.
     */
    private static void tickObedientFollowers(MinecraftServer server) {
        if (server.overworld().getGameTime() % 20L != 0L) return;
        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            for (NpcIncarnationEntity npc : owner.serverLevel().getEntitiesOfClass(
                    NpcIncarnationEntity.class, owner.getBoundingBox().inflate(96),
                    value -> value.isAlive() && value.getPersistentData().hasUUID(TAG_OBEDIENT_OWNER)
                            && owner.getUUID().equals(value.getPersistentData().getUUID(TAG_OBEDIENT_OWNER)))) {
                LivingEntity target = owner.getLastHurtMob();
                if (target == null || !target.isAlive()) target = owner.getLastHurtByMob();
                if (target != null && target != npc) npc.setTarget(target);
                else if (npc.distanceToSqr(owner) > 8 * 8) npc.getNavigation().moveTo(owner, 1.15D);
                // Teleporting only past 64 blocks means followers between 64 and 96 blocks away
                // catch up instantly, while farther ones are outside the search and left in place.
                if (npc.distanceToSqr(owner) > 64 * 64) {
                    npc.teleportTo(owner.getX() + 2.0D, owner.getY(), owner.getZ() + 2.0D);
                }
            }
        }
    }

    /**
     * Returns false unless the player holds King of No Killing with at least 100 karma. Karma is
     * not spent, so resurrection can repeat as long as karma stays at 100 or above.
     */
    public static boolean tryKingResurrection(ServerPlayer player) {
        if (player == null) return false;
        CompoundTag data = playerData(player);
        if (!"King of No Killing".equals(data.getString("KingTitle"))
                || data.getInt("KingKarma") < 100) return false;
        player.setHealth(player.getMaxHealth());
        // The new maximum is 5% above the current one and at least 1. For example 1000 becomes
        // 1050, the pool is filled to it, and the stored floor only ever rises.
        double maximum = Math.max(1.0D, EnergyHelper.getMaxMagicule(player) * 1.05D);
        EnergyHelper.setMaxMagicule(player, maximum);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(maximum);
        existence.markDirty();
        data.putDouble("KingNoKillMinimumMp", Math.max(maximum, data.getDouble("KingNoKillMinimumMp")));
        savePlayerData(player, data);
        player.sendSystemMessage(Component.literal("King of No Killing resurrected you and permanently increased maximum Magicules by 5%.")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    private static void enforceKingBonuses(MinecraftServer server) {
        // Raise maximum Magicule back to the stored King of No Killing minimum
        // whenever it has dropped below it.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag data = playerData(player);
            double minimum = data.getDouble("KingNoKillMinimumMp");
            if (minimum > 0.0D && EnergyHelper.getMaxMagicule(player) < minimum) {
                EnergyHelper.setMaxMagicule(player, minimum);
            }
        }
    }

    /**
     * Marks a hostile attacker that hit a non-hostile victim; killing such a
     * mob later raises King of No Killing karma.
     */
    public static void recordPassiveAttacked(LivingEntity victim, Entity attacker) {
        if (victim == null || attacker == null || victim instanceof Enemy
                || !(attacker instanceof Enemy)) return;
        attacker.getPersistentData().putBoolean("JeremisSubwayAttackedPassive", true);
    }

    /**
     * Killing a victim of the same race removes the title at once. Otherwise karma rises by one if
     * the victim had attacked a non-hostile entity and falls by one if the victim is not hostile.
     * A hostile that did both cancels out to zero.
     */
    private static void updateKingKarmaOnKill(Entity attacker, LivingEntity victim) {
        if (!(attacker instanceof ServerPlayer player)) return;
        CompoundTag data = playerData(player);
        if (!"King of No Killing".equals(data.getString("KingTitle"))) return;
        if (sameRace(player, victim)) {
            loseKingTitle(player, data, "You killed one of your own species.");
            return;
        }
        // Starting from 100, killing a non-hostile victim drops karma to 99, which already blocks
        // resurrection. Only a value below zero removes the title.
        int karma = data.getInt("KingKarma");
        if (victim.getPersistentData().getBoolean("JeremisSubwayAttackedPassive")) karma++;
        if (!(victim instanceof Enemy)) karma--;
        data.putInt("KingKarma", karma);
        if (karma < 0) loseKingTitle(player, data, "Your karma fell below zero.");
        else savePlayerData(player, data);
    }

    /**
     * Two entities share a race only when both have one and the ids match. Any runtime failure
     * while reading a race counts as not the same race.
     */
    private static boolean sameRace(LivingEntity left, LivingEntity right) {
        try {
            ResourceLocation a = RaceAPI.getRaceFrom(left).getRace().map(value -> value.getRaceId()).orElse(null);
            ResourceLocation b = RaceAPI.getRaceFrom(right).getRace().map(value -> value.getRaceId()).orElse(null);
            return a != null && a.equals(b);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Only the title and karma are removed. KingNoKillMinimumMp stays stored, so
     * enforceKingBonuses keeps restoring that magicule floor.
     */
    private static void loseKingTitle(ServerPlayer player, CompoundTag data, String reason) {
        data.remove("KingTitle");
        data.remove("KingKarma");
        savePlayerData(player, data);
        player.sendSystemMessage(Component.literal("You lost King of No Killing. " + reason)
                .withStyle(ChatFormatting.RED));
    }

    /** True for block positions inside the subway structure bounds. */
    public static boolean protectsBlock(Level level, BlockPos pos) {
        return level != null && pos != null && isSubwayLevel(level)
                && SUBWAY_BOUNDS.contains(Vec3.atCenterOf(pos));
    }

    /**
     * Players are never blocked. Every other entity is blocked from changing blocks inside the
     * subway bounds.
     */
    public static boolean blocksEntityGriefing(Entity entity, Level level, BlockPos pos) {
        return entity != null && !(entity instanceof ServerPlayer)
                && protectsBlock(level, pos);
    }

    /**
     * Runs only for players whose data still says ACTIVE. A player who logs out and back in, or
     * respawns, mid-run without being sent home is left in place.
     */
    public static void onLoginOrRespawn(ServerPlayer player) {
        if (player == null) return;
        CompoundTag personal = playerData(player);
        if (!personal.getBoolean(ACTIVE)) return;
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        // Send the player home when the run is over, they are no longer a
        // participant, they were executed, or they are outside the subway
        // outside of the final.
        if ("idle".equals(data.phase()) || "complete".equals(data.phase())
                || !data.players().containsKey(player.getUUID())
                || player.getPersistentData().getBoolean("JeremisSubwayExecuted")
                || !"final".equals(data.phase()) && !isInsideSubway(player)) {
            // The last condition groups as (not final and not inside), so during the final a
            // finalist outside the subway is not sent home.
            player.getPersistentData().remove("JeremisSubwayExecuted");
            returnToEntrance(player);
        }
    }

    /**
     * Falls back to the overworld and its shared spawn when the saved dimension or coordinates are
     * missing. It clears the player's hold and finalist state but leaves the run's players map
     * unchanged.
     */
    public static void returnToEntrance(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        CompoundTag personal = playerData(player);
        ResourceLocation id = ResourceLocation.tryParse(personal.getString(RETURN_DIMENSION));
        ServerLevel destination = id == null ? player.getServer().overworld()
                : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (destination == null) destination = player.getServer().overworld();
        double x = personal.contains("ReturnX", Tag.TAG_DOUBLE) ? personal.getDouble("ReturnX")
                : destination.getSharedSpawnPos().getX() + 0.5;
        double y = personal.contains("ReturnY", Tag.TAG_DOUBLE) ? personal.getDouble("ReturnY")
                : destination.getSharedSpawnPos().getY();
        double z = personal.contains("ReturnZ", Tag.TAG_DOUBLE) ? personal.getDouble("ReturnZ")
                : destination.getSharedSpawnPos().getZ() + 0.5;
        float yaw = personal.getFloat("ReturnYaw");
        float pitch = personal.getFloat("ReturnPitch");
        boolean restoreMayfly = personal.getBoolean(HAD_MAYFLY);

        personal.remove(ACTIVE);
        personal.remove("Finalist");
        personal.remove(HOLDING_STATION);
        personal.remove(HOLDING_SINCE);
        personal.remove(HOLDING_DAMAGE);
        // The 80-tick cooldown stops the player from using the portal they land beside straight
        // away.
        personal.putLong(PORTAL_COOLDOWN, player.getServer().overworld().getGameTime() + 80L);
        savePlayerData(player, personal);
        if (player.getMainHandItem().is(Items.WHITE_BANNER)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        player.teleportTo(destination, x, y, z, Set.of(), yaw, pitch);
        // Flight is restored only for players who had it on entry. Creative players are skipped
        // because they keep flight anyway.
        if (!player.isCreative() && restoreMayfly) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        }
    }

    /**
     * Returns a detached copy, or an empty tag when nothing is stored. Changes take effect only
     * when passed to savePlayerData, so a caller that forgets to save loses them.
     */
    private static CompoundTag playerData(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED)
                : new CompoundTag();
        return persisted.contains(PLAYER_DATA, Tag.TAG_COMPOUND)
                ? persisted.getCompound(PLAYER_DATA).copy()
                : new CompoundTag();
    }

    /**
     * Replaces the whole JeremisSubway sub-compound with the given tag. Keys missing from it are
     * dropped, so callers pass the full tag they got from playerData.
     */
    private static void savePlayerData(ServerPlayer player, CompoundTag data) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED).copy()
                : new CompoundTag();
        persisted.put(PLAYER_DATA, data);
        root.put(PLAYER_PERSISTED, persisted);
    }
}
