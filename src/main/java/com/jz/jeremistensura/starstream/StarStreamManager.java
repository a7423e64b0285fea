/*
 * Reads and writes a player's Dokkaebi channel in the player's persistent data, as a
 * "JeremisStarStreamChannel" compound nested under "PlayerPersisted". joinNpcDokkaebiChannel
 * builds a new compound from the Dokkaebi's UUID and the contract terms, replaces any earlier
 * channel, then adds the player to that Dokkaebi's members. channelOwner reads back only the
 * stored UUID, so the other terms are written here but not read here.
 */
package com.jz.jeremistensura.starstream;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Players' Dokkaebi channels, kept in the data that survives death.
 */
public final class StarStreamManager {
    /**
     * The outer key is shared with other player data: the test harness reads "JeremisSubway" and
     * "JeremisCoins" under the same compound.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String CHANNEL = "JeremisStarStreamChannel";

    private StarStreamManager() {
    }

    /** The Dokkaebi whose channel the player is in, or null. */
    public static UUID channelOwner(ServerPlayer player) {
        // Minecraft's getCompound gives an empty compound for a missing key, so a player who never
        // joined falls through to null without any null checks.
        CompoundTag channel = player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(CHANNEL);
        return channel.hasUUID("Dokkaebi") ? channel.getUUID("Dokkaebi") : null;
    }

    /**
     * Joining a second channel overwrites the first channel's compound. Nothing here removes the
     * player from the earlier Dokkaebi's members.
     */
    public static void joinNpcDokkaebiChannel(ServerPlayer player, NpcDokkaebiEntity dokkaebi, ContractTerms terms) {
        CompoundTag channel = new CompoundTag();
        channel.putUUID("Dokkaebi", dokkaebi.getUUID());
        channel.putBoolean("Exclusive", terms.exclusive());
        channel.putInt("CoinSharePercent", terms.coinSharePercent());
        channel.putBoolean("AllowSponsors", terms.allowSponsors());
        channel.putBoolean("BroadcastScenarios", terms.broadcastScenarios());
        channel.putBoolean("Permanent", terms.permanent());
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        persisted.put(CHANNEL, channel);
        // The outer compound is put back because getCompound returns a new, unattached compound
        // when the key is absent, and writes to that compound would otherwise be lost.
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
        dokkaebi.addMember(player.getUUID());
    }

    /** A channel contract: exclusivity, the Dokkaebi's share of coins, sponsors, scenario broadcasts, permanence. */
    public record ContractTerms(boolean exclusive, int coinSharePercent, boolean allowSponsors,
                                boolean broadcastScenarios, boolean permanent) {
    }
}
