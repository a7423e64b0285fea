/* Stand-in for Minecraft's BuiltInRegistries: the entity type, block and item registries. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        // Bootstrap: the vanilla entries register themselves when their classes load.
        EntityType.PLAYER.getClass();
        Blocks.AIR.getClass();
        Items.PAPER.getClass();
    }

    private BuiltInRegistries() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<Registry<T>> key) {
        Object id = key;
        // Any key but the entity type and block keys, DIMENSION and BIOME included, gets the item
        // registry here.
        return (Registry<T>) (id == Registries.ENTITY_TYPE ? ENTITY_TYPE : id == Registries.BLOCK ? BLOCK : ITEM);
    }
}
