package com.jz.jeremistensura.incarnation;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * A human NPC incarnation: station NPCs, strong neutral incarnations and obedient followers.
 */
public class NpcIncarnationEntity extends PathfinderMob {
    public NpcIncarnationEntity(EntityType<? extends NpcIncarnationEntity> type, Level level) {
        super(type, level);
    }
}
