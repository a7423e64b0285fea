/* Stand-in for Minecraft's Items: the vanilla items the project and the console use. */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item PAPER = register("paper");
    public static final Item WHITE_BANNER = register("white_banner");
    public static final Item GOLDEN_HELMET = register("golden_helmet");
    public static final Item IRON_SWORD = register("iron_sword");

    private Items() {
    }

    private static Item register(String id) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(id), new Item());
    }
}
