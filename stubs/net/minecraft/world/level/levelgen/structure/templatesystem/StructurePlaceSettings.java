/* Stand-in for Minecraft's StructurePlaceSettings: only the untransformed placement is modelled. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public final class StructurePlaceSettings {
    /**
     * Each setter ignores its argument here, unlike Minecraft, which applies it.
     */
    public StructurePlaceSettings setMirror(Mirror mirror) {
        return this;
    }

    public StructurePlaceSettings setRotation(Rotation rotation) {
        return this;
    }

    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) {
        return this;
    }
}
