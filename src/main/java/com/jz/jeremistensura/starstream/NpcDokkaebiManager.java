package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.registry.ModEntities;

import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Spawns, finds and calls NPC Dokkaebi.
 */
public final class NpcDokkaebiManager {
    private NpcDokkaebiManager() {
    }

    /** A named Dokkaebi beside the player, in the player's level; null when it is not added. */
    public static NpcDokkaebiEntity spawnNear(ServerPlayer player) {
        NpcDokkaebiEntity dokkaebi = ModEntities.NPC_DOKKAEBI.get().create(player.level());
        if (dokkaebi == null) return null;
        dokkaebi.setDokkaebiName("Dokkaebi " + (1000 + player.getRandom().nextInt(9000)));
        dokkaebi.moveTo(player.getX() + 1.5D, player.getY(), player.getZ(), player.getYRot(), 0.0F);
        dokkaebi.setPersistenceRequired();
        return player.level().addFreshEntity(dokkaebi) ? dokkaebi : null;
    }

    /** That Dokkaebi, alive, in any level; else null. */
    public static NpcDokkaebiEntity find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(id) instanceof NpcDokkaebiEntity dokkaebi && dokkaebi.isAlive()) return dokkaebi;
        }
        return null;
    }

    /** Brings the player's channel Dokkaebi next to the player. */
    public static void callDokkaebi(ServerPlayer player) {
        UUID owner = StarStreamManager.channelOwner(player);
        NpcDokkaebiEntity dokkaebi = owner == null ? null : find(player.getServer(), owner);
        if (dokkaebi == null) {
            player.sendSystemMessage(Component.literal("Your channel's Dokkaebi cannot be found.").withStyle(ChatFormatting.RED));
            return;
        }
        dokkaebi.teleportTo(player.serverLevel(), player.getX() + 1.5D, player.getY(), player.getZ(), Set.of(),
                player.getYRot(), 0.0F);
    }
}
