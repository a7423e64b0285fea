/*
 * Keeps coin balances as a long in a nested compound of the player's persistent data and tells the
 * player each change in gold text.
 */
package com.jz.jeremistensura.nebula;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Players' coin balances, kept in the data that survives death.
 */
public final class CoinManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String COINS = "JeremisCoins";

    private CoinManager() {
    }

    public static void add(ServerPlayer player, long amount) {
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        long balance = persisted.getLong(COINS) + amount;
        persisted.putLong(COINS, balance);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
        // For example, a balance of 100 plus 25 prints "+25 Coins (balance: 125)"; a negative
        // amount lowers the balance.
        player.sendSystemMessage(Component.literal(String.format(Locale.ROOT, "+%,d Coins (balance: %,d)", amount, balance))
                .withStyle(ChatFormatting.GOLD));
    }
}
