/* Stand-in for Minecraft's AbstractContainerMenu: an open container that takes clicks and is told when it closes. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    public abstract void clicked(int slotId, int button, ClickType clickType, Player player);

    public void removed(Player player) {
    }
}
