/* Stand-in for Minecraft's Biome: only its key, on the level's holder, is read. */
package net.minecraft.world.level.biome;

public final class Biome {
}
