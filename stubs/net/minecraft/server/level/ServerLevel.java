/* Stand-in for Minecraft's ServerLevel: a level with its seed, players, structure templates and saved data. */
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7);
    private final long seed;
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, ResourceLocation biome) {
        super(server, dimension, seed, biome);
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public List<ServerPlayer> players() {
        // An entity query over a fixed box finds the players here, so one outside it is missed;
        // Minecraft keeps a direct list of the level's players.
        return getEntitiesOfClass(ServerPlayer.class, EVERYWHERE, player -> true);
    }
}
