/* Stand-in for Minecraft's EquipmentSlot: where a living entity holds items. */
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND
}
