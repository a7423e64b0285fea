/*
 * Marks a manifested constellation by storing its constellation id in the entity's persistent
 * data.
 */
package com.jz.jeremistensura.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * A constellation manifested in the world.
 */
public class ConstellationManifestationEntity extends PathfinderMob {
    private static final String CONSTELLATION = "JeremisConstellation";

    public ConstellationManifestationEntity(EntityType<? extends ConstellationManifestationEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Stores the id, for example "goryeos_first_sword", under the key JeremisConstellation.
     */
    public void setConstellationId(String id) {
        getPersistentData().putString(CONSTELLATION, id);
    }
}
