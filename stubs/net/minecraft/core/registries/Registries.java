/* Stand-in for Minecraft's Registries: the registry keys the project names. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

public final class Registries {
    public static final ResourceKey<Registry<Level>> DIMENSION = key("dimension");
    public static final ResourceKey<Registry<Biome>> BIOME = key("worldgen/biome");
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = key("entity_type");
    public static final ResourceKey<Registry<Block>> BLOCK = key("block");
    public static final ResourceKey<Registry<Item>> ITEM = key("item");

    private Registries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String path) {
        // Minecraft makes these with ResourceKey.createRegistryKey under the root registry; here
        // the parent registry is null.
        return ResourceKey.create(null, ResourceLocation.withDefaultNamespace(path));
    }
}
