/* Stand-in for Minecraft's SimpleContainer: a fixed number of item slots. */
package net.minecraft.world;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public final class SimpleContainer {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        // Nothing is marked changed here, unlike Minecraft, whose setItem calls setChanged.
        items[slot] = stack;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items[slot];
        items[slot] = ItemStack.EMPTY;
        return stack;
    }
}
