/* Stand-in for Minecraft's SavedData: world data that can be written to NBT; this stand-in never writes it. */
package net.minecraft.world.level.saveddata;

import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    public abstract CompoundTag save(CompoundTag tag);

    public void setDirty() {
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor, Function<CompoundTag, T> deserializer) {
    }
}
