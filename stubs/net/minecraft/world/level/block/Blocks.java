/* Stand-in for Minecraft's Blocks: the vanilla blocks the project and its templates use. */
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers only air, stone and the emerald block, unlike Minecraft's full vanilla block set.
 */
public final class Blocks {
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().noCollission());
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of());
    public static final Block EMERALD_BLOCK = register("emerald_block", BlockBehaviour.Properties.of());

    private Blocks() {
    }

    private static Block register(String id, BlockBehaviour.Properties properties) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), new Block(properties));
    }
}
