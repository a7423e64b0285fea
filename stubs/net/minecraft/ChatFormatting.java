/* Stand-in for Minecraft's ChatFormatting: the text colours the project uses. */
package net.minecraft;

public enum ChatFormatting {
    RED, AQUA, GOLD, WHITE, GRAY, GREEN, DARK_PURPLE
}
