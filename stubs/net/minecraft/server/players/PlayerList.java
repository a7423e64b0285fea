/* Stand-in for Minecraft's PlayerList: the online players, joining, leaving, respawning and broadcasts. */
package net.minecraft.server.players;

import dev.architectury.event.events.common.PlayerEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** Players who left, kept as the game saves them: data, inventory, level and position. */
    private final Map<String, ServerPlayer> saved = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.getName().getString().equals(name)).findFirst().orElse(null);
    }

    /** The player as saved when they left under this name, or a new player. */
    public ServerPlayer load(String name) {
        ServerPlayer player = saved.get(name);
        return player != null ? player : new ServerPlayer(server.overworld(), name);
    }

    /** A new player enters at the overworld's spawn, a returning one where they left; the join event fires. */
    public void placeNewPlayer(ServerPlayer player) {
        if (saved.remove(player.getName().getString()) != player) {
            BlockPos spawn = server.overworld().getSharedSpawnPos();
            player.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 0.0F, 0.0F);
        }
        players.add(player);
        player.level().addFreshEntity(player);
        PlayerEvent.PLAYER_JOIN.listeners().forEach(listener -> listener.join(player));
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.level().removeEntity(player);
        saved.put(player.getName().getString(), player);
    }

    /** The same player, healed and put at the overworld's spawn; the respawn event fires. */
    public ServerPlayer respawn(ServerPlayer player) {
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        player.setHealth(player.getMaxHealth());
        player.teleportTo(server.overworld(), spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, Set.of(), 0.0F, 0.0F);
        PlayerEvent.PLAYER_RESPAWN.listeners().forEach(listener -> listener.respawn(player, false));
        return player;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        players.forEach(player -> player.displayClientMessage(message, overlay));
    }
}
