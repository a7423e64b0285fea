/* Stand-in for Minecraft's ChestMenu: rows of nine slots over a container; a click takes the slot's item. */
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final SimpleContainer container;

    public ChestMenu(int containerId, Inventory inventory, SimpleContainer container, int rows) {
        super(containerId);
        this.container = container;
    }

    public SimpleContainer getContainer() {
        return container;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Button and click type are ignored and the item goes straight to the inventory, unlike
        // Minecraft's cursor pickup.
        if (slotId < 0 || slotId >= container.getContainerSize()) return;
        ItemStack taken = container.removeItemNoUpdate(slotId);
        if (!taken.isEmpty() && !player.getInventory().add(taken)) player.drop(taken, false);
    }
}
