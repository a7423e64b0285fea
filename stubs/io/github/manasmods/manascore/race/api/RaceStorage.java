/* Stand-in for ManasCore's race storage: an entity's race, if it has one. */
package io.github.manasmods.manascore.race.api;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public final class RaceStorage {
    private ManasRaceInstance race;

    public Optional<ManasRaceInstance> getRace() {
        return Optional.ofNullable(race);
    }

    public void setRace(ResourceLocation raceId) {
        race = new ManasRaceInstance(raceId);
    }
}
