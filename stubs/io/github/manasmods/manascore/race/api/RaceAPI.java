/* Stand-in for ManasCore's RaceAPI: one race storage per entity. */
package io.github.manasmods.manascore.race.api;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    private static final Map<LivingEntity, RaceStorage> STORAGES = new WeakHashMap<>();

    private RaceAPI() {
    }

    public static RaceStorage getRaceFrom(LivingEntity entity) {
        return STORAGES.computeIfAbsent(entity, key -> new RaceStorage());
    }
}
