/* Stand-in for Minecraft's PathNavigation: records the goal it is given; no pathfinding. */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public final class PathNavigation {
    private BlockPos targetPos;

    public boolean moveTo(double x, double y, double z, double speed) {
        targetPos = BlockPos.containing(x, y, z);
        // Always true here, unlike Minecraft, which returns false when no path is found.
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public void stop() {
        targetPos = null;
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }
}
