/* Stand-in for Minecraft's Abilities: a player's flight and building flags. */
package net.minecraft.world.entity.player;

public final class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
}
