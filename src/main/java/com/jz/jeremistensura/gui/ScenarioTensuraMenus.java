/*
 * Holds a queue of popup openers for each player and opens them one at a time, in the order they
 * were queued. tick opens the next one only while the player is online, alive and has no container
 * open, so each popup has to be closed before the next appears. queueResult builds the scenario
 * result popup on top of queueOpen.
 */
package com.jz.jeremistensura.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Scenario popups waiting per player, opened one at a time, in order, whenever none of theirs is open.
 */
public final class ScenarioTensuraMenus {
    /**
     * Keyed by UUID rather than by player object, so a queue outlives relogs and respawns; it is
     * held only in memory and is not saved.
     */
    private static final Map<UUID, Deque<Consumer<ServerPlayer>>> QUEUED = new HashMap<>();

    private ScenarioTensuraMenus() {
    }

    public static void queueOpen(ServerPlayer player, Consumer<ServerPlayer> opener) {
        QUEUED.computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>()).add(opener);
    }

    /**
     * Builds five inert entries (action "noop"), so clicking them does nothing. For example,
     * cleared=true and scenario "Subway" gives the title "SCENARIO CLEARED — SUBWAY".
     */
    public static void queueResult(ServerPlayer player, boolean cleared, String scenario, String difficulty,
                                   String condition, String result, String reward, String failure) {
        List<TensuraListMenu.Entry> entries = List.of(
                new TensuraListMenu.Entry("DIFFICULTY", difficulty, "noop", "minecraft:paper"),
                new TensuraListMenu.Entry("CLEAR CONDITIONS", condition, "noop", "minecraft:paper"),
                new TensuraListMenu.Entry("RESULT", result, "noop", "minecraft:paper"),
                new TensuraListMenu.Entry("REWARD", reward, "noop", "minecraft:paper"),
                new TensuraListMenu.Entry("FAILURE", failure, "noop", "minecraft:paper"));
        queueOpen(player, current -> TensuraListMenu.open(current, TensuraListMenu.Kind.SCENARIO_POPUP,
                (cleared ? "SCENARIO CLEARED — " : "SCENARIO FAILED — ") + scenario.toUpperCase(Locale.ROOT),
                "", "scenario_result", entries));
    }

    /** Runs each server tick: opens the next popup of each online, living player with none open. */
    public static void tick(MinecraftServer server) {
        // Opens at most one popup per player per tick; a queue is dropped as soon as it empties,
        // and offline players keep their queue until they return.
        QUEUED.entrySet().removeIf(queued -> {
            ServerPlayer player = server.getPlayerList().getPlayer(queued.getKey());
            if (player != null && player.isAlive() && !player.hasContainerOpen()) queued.getValue().poll().accept(player);
            return queued.getValue().isEmpty();
        });
    }
}
