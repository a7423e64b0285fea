/* Stand-in for Minecraft's ItemEntity: a dropped item stack. */
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        // The item starts at rest here, unlike Minecraft, which gives it a small random velocity.
        moveTo(x, y, z, 0.0F, 0.0F);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public Component getName() {
        return item.getHoverName();
    }
}
