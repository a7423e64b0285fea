/* Stand-in for Minecraft's Item: a registered item kind. */
package net.minecraft.world.item;

public class Item {
}
