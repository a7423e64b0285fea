/* Stand-in for Minecraft's Explosion: its source and the blocks it is about to break. */
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public final class Explosion {
    private final Entity source;
    private final List<BlockPos> toBlow;

    public Explosion(Entity source, List<BlockPos> toBlow) {
        this.source = source;
        this.toBlow = toBlow;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }
}
