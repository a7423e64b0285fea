/* Stand-in for Minecraft's Level: sparse blocks over flat stone ground (overworld) or air, and an entity list. */
package net.minecraft.world.level;

import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.ExplosionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /** The overworld's ground is stone up to and including this height. */
    private static final int GROUND_TOP = 63;
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final RandomSource random;
    private final Holder<Biome> biome;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    protected Level(MinecraftServer server, ResourceKey<Level> dimension, long seed, ResourceLocation biome) {
        this.server = server;
        this.dimension = dimension;
        this.random = RandomSource.create(seed ^ dimension.hashCode());
        this.biome = new Holder<>(ResourceKey.create(Registries.BIOME, biome), new Biome());
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return false;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public long getGameTime() {
        return server.getTickCount();
    }

    public RandomSource getRandom() {
        return random;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) return state;
        return dimension.equals(OVERWORLD) && pos.getY() <= GROUND_TOP && pos.getY() >= MIN_Y
                ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored and no bounds are checked, so this always stores and returns true,
        // while Minecraft returns false for an unchanged state or a position outside the build
        // height.
        blocks.put(pos, state);
        return true;
    }

    /** Where the block has been set, for the console's block search. */
    public List<BlockPos> placedBlocks(Block block) {
        return blocks.entrySet().stream().filter(entry -> entry.getValue().is(block)).map(Map.Entry::getKey).toList();
    }

    /** This world holds no fluids. */
    public FluidState getFluidState(BlockPos pos) {
        return FluidState.EMPTY;
    }

    /** The position above the column's top solid block. */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        // The heightmap type is ignored; every type stops at the first block that blocks motion.
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) {
            if (getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).blocksMotion()) return new BlockPos(pos.getX(), y + 1, pos.getZ());
        }
        return new BlockPos(pos.getX(), MIN_Y, pos.getZ());
    }

    public int getMinBuildHeight() {
        return MIN_Y;
    }

    /** Every chunk is loaded. */
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    /** Every chunk is loaded, so there is nothing to load. */
    public void getChunk(int chunkX, int chunkZ) {
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position has the same biome here.
        return biome;
    }

    public BlockPos getSharedSpawnPos() {
        return getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(0, 0, 0));
    }

    /** Adds the entity unless an entity-add listener refuses it. */
    public boolean addFreshEntity(Entity entity) {
        if (EntityEvent.ADD.fire(listener -> listener.add(entity, this)).isFalse()) return false;
        entities.add(entity);
        return true;
    }

    /** An arriving entity fires the add event as a fresh one does. */
    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public Entity getEntity(UUID id) {
        return entities.stream().filter(entity -> entity.getUUID().equals(id)).findFirst().orElse(null);
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, area, entity -> entity != except && filter.test(entity));
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    /** Fires the detonate event with every non-air block in the radius, then breaks the blocks still listed. */
    public Explosion explode(Entity source, double x, double y, double z, float radius) {
        List<BlockPos> toBlow = new ArrayList<>();
        BlockPos center = BlockPos.containing(x, y, z);
        int reach = (int) Math.ceil(radius);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    // Blast resistance is not considered: every non-air block within the sphere is
                    // listed, unlike Minecraft's ray-traced selection.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !getBlockState(pos).is(Blocks.AIR)) toBlow.add(pos);
                }
            }
        }
        Explosion explosion = new Explosion(source, toBlow);
        List<Entity> affected = getEntities(null, new AABB(x, y, z, x, y, z).inflate(radius * 2.0D),
                entity -> entity.distanceToSqr(new Vec3(x, y, z)) <= radius * radius * 4.0D);
        ExplosionEvent.DETONATE.listeners().forEach(listener -> listener.explode(this, explosion, affected));
        // Broken blocks drop nothing and affected entities take no damage or knockback here,
        // unlike Minecraft.
        for (BlockPos pos : explosion.getToBlow()) setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        return explosion;
    }
}
