/* Stand-in for Minecraft's BlockState: a block with no further properties. */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/**
 * Carries no block properties, unlike Minecraft's block states.
 */
public final class BlockState {
    private final Block block;
    private final boolean blocksMotion;

    public BlockState(Block block, boolean blocksMotion) {
        this.block = block;
        this.blocksMotion = blocksMotion;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean blocksMotion() {
        return blocksMotion;
    }
}
