/* Stand-in for Minecraft's StructureTemplate: the blocks of a structure file, placed by their palette names. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;

public final class StructureTemplate {
    private final CompoundBinaryTag tag;

    public StructureTemplate(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    /** Puts each block whose palette name is registered at its offset from pos; false when none was placed. */
    public boolean placeInWorld(ServerLevel level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        ListBinaryTag palette = tag.getList("palette");
        ListBinaryTag blocks = tag.getList("blocks");
        boolean placed = false;
        for (int i = 0; i < blocks.size(); i++) {
            CompoundBinaryTag entry = blocks.getCompound(i);
            ListBinaryTag offset = entry.getList("pos");
            Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.tryParse(
                    palette.getCompound(entry.getInt("state")).getString("Name"))).orElse(null);
            if (block == null) continue;
            level.setBlock(pos.offset(offset.getInt(0), offset.getInt(1), offset.getInt(2)), block.defaultBlockState(), flags);
            placed = true;
        }
        return placed;
    }

}
