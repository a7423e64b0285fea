/* Stand-in for Minecraft's server: the overworld and one level per declared dimension, players, game rules, commands and the tick. */
package net.minecraft.server;

import dev.architectury.event.events.common.TickEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final boolean singleplayer;
    private final Commands commands;
    private long tickCount;

    public MinecraftServer(long seed, boolean singleplayer, ResourceLocation overworldBiome) {
        this.singleplayer = singleplayer;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, seed, overworldBiome));
        // Only the overworld and the dimensions declared in JSON exist here; Minecraft also
        // creates the nether and the end.
        for (ResourceLocation id : declaredDimensions()) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            levels.put(key, new ServerLevel(this, key, seed, ResourceLocation.withDefaultNamespace("the_void")));
        }
        commands = new Commands();
    }

    /** The dimensions that data/<namespace>/dimension/*.json on the classpath's folders declare. */
    private static List<ResourceLocation> declaredDimensions() {
        List<ResourceLocation> ids = new ArrayList<>();
        try {
            for (URL url : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                // Data inside jars is skipped here, unlike Minecraft's data pack loading, which
                // also reads data from jars.
                if (!"file".equals(url.getProtocol())) continue;
                try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(url.toURI()))) {
                    for (Path namespace : namespaces) {
                        Path folder = namespace.resolve("dimension");
                        if (!Files.isDirectory(folder)) continue;
                        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.json")) {
                            for (Path file : files) {
                                String name = file.getFileName().toString();
                                ids.add(ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(), name.substring(0, name.length() - 5)));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isSingleplayer() {
        return singleplayer;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Commands getCommands() {
        return commands;
    }

    public long getTickCount() {
        return tickCount;
    }

    /** One tick: the game time advances by one, then the server-tick listeners run. */
    public void tickServer() {
        // No level or entity is ticked here, unlike Minecraft, where every tick also runs each
        // level.
        tickCount++;
        TickEvent.SERVER_POST.listeners().forEach(listener -> listener.tick(this));
    }
}
