// Test harness: a fresh stand-in server per test, after the mod's start, driven as the console host drives it.
package com.jz.jeremistensura;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.scenario.SubwayScenarioData;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

public abstract class ScenarioHarness {
    protected static final BlockPos PORTAL = new BlockPos(40, 64, 40);
    private static final AABB ALL = new AABB(-1.0E6, -512, -1.0E6, 1.0E6, 512, 1.0E6);
    private static int players;
    protected MinecraftServer server;

    static {
        JeremisTensura.init();
    }

    protected MinecraftServer start(boolean singleplayer, String biome) {
        return server = new MinecraftServer(0L, singleplayer, ResourceLocation.withDefaultNamespace(biome));
    }

    /** Joins a player under a name no other test uses. */
    protected ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server.overworld(), name + ++players);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** A player joins and walks into an entrance portal. */
    protected ServerPlayer enter(String name) {
        return walkIn(join(name));
    }

    protected ServerPlayer walkIn(ServerPlayer player) {
        server.overworld().setBlock(PORTAL, JeremisTensura.SUBWAY_PORTAL.get().defaultBlockState(), 3);
        walk(player, server.overworld(), PORTAL.getX() + 0.5, PORTAL.getY(), PORTAL.getZ() + 0.5);
        return player;
    }

    /** A singleplayer run in the struggle: the player represents its station with the banner, an NPC each other one. */
    protected ServerPlayer struggle(String name) {
        start(true, "plains");
        ServerPlayer player = enter(name);
        tickUntil("election", 40);
        for (int station = 1; station <= 6; station++) {
            data().station(station).representative = station == station(player) ? player.getUUID()
                    : atStation(NpcIncarnationEntity.class, station).get(0).getUUID();
        }
        tickUntil("struggle", 40);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHITE_BANNER));
        return player;
    }

    /** Closes the open popup and lets the next queued one open; its title. */
    protected String next(ServerPlayer player) {
        player.closeContainer();
        tick(1);
        return player.hasContainerOpen() ? player.menuTitle.getString() : "";
    }

    protected static void walk(Entity entity, ServerLevel level, double x, double y, double z) {
        entity.teleportTo(level, x, y, z, Set.of(), 0.0F, 0.0F);
        entity.checkInsideBlocks();
    }

    protected void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** Ticks until the phase is reached, at most the given number of ticks. */
    protected void tickUntil(String phase, int limit) {
        for (int i = 0; i < limit && !phase.equals(data().phase()); i++) server.tickServer();
    }

    protected SubwayScenarioData data() {
        return SubwayScenarioData.get(server);
    }

    protected ServerLevel arena() {
        return server.getLevel(SubwayScenarioManager.DIMENSION);
    }

    protected <T extends Entity> List<T> all(ServerLevel level, Class<T> type, Predicate<T> filter) {
        return level.getEntitiesOfClass(type, ALL, filter);
    }

    protected <T extends Entity> List<T> atStation(Class<T> type, int station) {
        return all(arena(), type, entity -> entity.isAlive()
                && entity.getPersistentData().getInt(SubwayScenarioManager.TAG_STATION) == station);
    }

    /** The station's centre block, under its flag. */
    protected BlockPos centre(int station) {
        return atStation(ArmorStand.class, station).get(0).blockPosition().below();
    }

    protected int station(ServerPlayer player) {
        return data().players().get(player.getUUID()).station;
    }

    /** The scenario's own compound of the player's data. */
    protected static CompoundTag personal(ServerPlayer player) {
        return player.getPersistentData().getCompound("PlayerPersisted").getCompound("JeremisSubway");
    }

    protected static String said(ServerPlayer player) {
        return player.messages.stream().map(Component::getString).collect(Collectors.joining("\n"));
    }
}
