/*
 * Starts the mod: it registers entity types, the portal block and the game rule, starts the subway
 * scenario, and routes the host's server events into SubwayScenarioManager. Each handler turns the
 * manager's boolean answer into an EventResult: interruptTrue for a handled click, and
 * interruptFalse to cancel damage, death, block changes or entity spawns. ScenarioTensuraMenus is
 * ticked after the manager on each server tick. init must run once, before the registries are
 * filled.
 */
package com.jz.jeremistensura;

import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.scenario.ScenarioRules;
import com.jz.jeremistensura.scenario.SubwayPortalBlock;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.ExplosionEvent;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The mod's start: registers its content and hands the host's events to the scenario.
 */
public final class JeremisTensura {
    /**
     * Namespace for the block and entity registers and for the portal's registry name.
     */
    public static final String MOD_ID = "jeremis_tensura";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(MOD_ID, Registries.BLOCK);
    /**
     * Queued on BLOCKS when the class loads; it exists in the registry only after
     * BLOCKS.register() runs in init.
     */
    public static final RegistrySupplier<Block> SUBWAY_PORTAL = BLOCKS.register("subway_portal", SubwayPortalBlock::new);

    private JeremisTensura() {
    }

    /**
     * ScenarioRules.register sets the game rule key before anything can call
     * ScenarioRules.enabled.
     */
    public static void init() {
        ModEntities.register();
        BLOCKS.register();
        ScenarioRules.register();
        SubwayScenarioManager.init();

        // Popups queued during the manager's tick are seen by the menu tick that follows, so they
        // can open in the same server tick.
        TickEvent.SERVER_POST.register(server -> {
            SubwayScenarioManager.tick(server);
            ScenarioTensuraMenus.tick(server);
        });
        // Only the main-hand call is acted on, so the off-hand interaction fired for the same
        // click cannot trigger the manager twice.
        InteractionEvent.INTERACT_ENTITY.register((player, target, hand) ->
                hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer
                        && SubwayScenarioManager.interact(serverPlayer, target, player.isShiftKeyDown())
                        ? EventResult.interruptTrue() : EventResult.pass());
        // No hand filter here: each hand's block click is passed to the manager.
        InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) ->
                player instanceof ServerPlayer serverPlayer && SubwayScenarioManager.rightClickBlock(serverPlayer, pos)
                        ? EventResult.interruptTrue() : EventResult.pass());
        // True from onIncomingDamage cancels the damage.
        EntityEvent.LIVING_HURT.register((victim, source, amount) -> {
            // Runs before onIncomingDamage, so an attack is recorded even when its damage is then
            // cancelled; source.getEntity() is null for damage with no attacker.
            SubwayScenarioManager.recordPassiveAttacked(victim, source.getEntity());
            return SubwayScenarioManager.onIncomingDamage(victim, source.getEntity(), amount)
                    ? EventResult.interruptFalse() : EventResult.pass();
        });
        EntityEvent.LIVING_DEATH.register((victim, source) -> {
            // A successful King resurrection cancels the death, so onDeath is not called for that
            // player.
            if (victim instanceof ServerPlayer player && SubwayScenarioManager.tryKingResurrection(player)) {
                return EventResult.interruptFalse();
            }
            SubwayScenarioManager.onDeath(victim, source.getEntity());
            return EventResult.pass();
        });
        PlayerEvent.PLAYER_JOIN.register(SubwayScenarioManager::onLoginOrRespawn);
        // The conqueredEnd flag is dropped, so a respawn is treated the same as a login.
        PlayerEvent.PLAYER_RESPAWN.register((player, conqueredEnd) -> SubwayScenarioManager.onLoginOrRespawn(player));
        BlockEvent.BREAK.register((level, pos, state, player) -> protect(level, pos));
        // Only placements by server players are checked; other placers always pass.
        BlockEvent.PLACE.register((level, pos, state, placer) ->
                placer instanceof ServerPlayer ? protect(level, pos) : EventResult.pass());
        // The explosion still goes off, but positions the manager protects are removed from its
        // block list, so those blocks survive.
        ExplosionEvent.DETONATE.register((level, explosion, affected) -> explosion.getToBlow().removeIf(pos ->
                SubwayScenarioManager.blocksEntityGriefing(explosion.getDirectSourceEntity(), level, pos)));
        // During a run, only players, entities inside the subway and the final boss may enter the scenario dimension.
        EntityEvent.ADD.register((entity, level) ->
                level instanceof ServerLevel serverLevel && SubwayScenarioManager.permitsSubwayNpc(serverLevel)
                        && !(entity instanceof Player) && !SubwayScenarioManager.allowScenarioArenaEntity(entity)
                        ? EventResult.interruptFalse() : EventResult.pass());
        // Registers /subway status, which reports for the command's player; getPlayer() gives null
        // when the source is not a player.
        CommandRegistrationEvent.EVENT.register(dispatcher -> dispatcher.register(Commands.literal("subway")
                .then(Commands.literal("status")
                        .executes(context -> SubwayScenarioManager.status(context.getSource().getPlayer())))));
    }

    /**
     * Shared by block break and place: interruptFalse cancels the change when the manager protects
     * that position.
     */
    private static EventResult protect(Level level, BlockPos pos) {
        return SubwayScenarioManager.protectsBlock(level, pos) ? EventResult.interruptFalse() : EventResult.pass();
    }
}
