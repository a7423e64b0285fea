/* Stand-in for ManasCore's race instance: which race an entity is. */
package io.github.manasmods.manascore.race.api;

import net.minecraft.resources.ResourceLocation;

public final class ManasRaceInstance {
    private final ResourceLocation raceId;

    public ManasRaceInstance(ResourceLocation raceId) {
        this.raceId = raceId;
    }

    public ResourceLocation getRaceId() {
        return raceId;
    }
}
