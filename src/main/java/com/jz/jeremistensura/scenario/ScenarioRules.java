package com.jz.jeremistensura.scenario;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

/**
 * The server's switch for the Scenarios: a game rule, on by default.
 */
public final class ScenarioRules {
    private static GameRules.Key enabledRule;

    private ScenarioRules() {
    }

    public static void register() {
        enabledRule = GameRules.register("jeremisScenarios", true);
    }

    public static boolean enabled(MinecraftServer server) {
        return server != null && server.getGameRules().getBoolean(enabledRule);
    }

    public static boolean enabled(ServerPlayer player) {
        return enabled(player.getServer());
    }

    /** Tells the player in red when the Scenarios are disabled. */
    public static boolean requireEnabled(ServerPlayer player) {
        boolean enabled = enabled(player);
        if (!enabled) {
            player.sendSystemMessage(Component.literal("The Scenarios are disabled on this server.").withStyle(ChatFormatting.RED));
        }
        return enabled;
    }
}
