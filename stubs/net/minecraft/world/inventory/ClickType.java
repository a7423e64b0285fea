/* Stand-in for Minecraft's ClickType: how a container slot was clicked. */
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW
}
