/* Stand-in for Minecraft's Block: one default state, and what happens to an entity inside it. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One state per block here, whereas a Minecraft block may have many states, one per combination of
 * its properties.
 */
public class Block extends BlockBehaviour {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    private final BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        defaultState = new BlockState(this, hasCollision);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }
}
