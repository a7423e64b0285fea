/*
 * Creates NPC incarnations: each one is placed, given its grade's stats and tagged with its grade,
 * scope and run, and only then added to the level.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Spawns NPC incarnations.
 */
public final class NpcIncarnationManager {
    private NpcIncarnationManager() {
    }

    /** An incarnation of the grade at the block's centre, at full health; null when it cannot be created or added. */
    public static NpcIncarnationEntity spawn(ServerLevel level, BlockPos pos, WorldScenarioManager.Grade grade,
                                             NpcIncarnationData.ScenarioScope scope, UUID runId) {
        NpcIncarnationEntity npc = ModEntities.NPC_INCARNATION.get().create(level);
        if (npc == null) return null;
        // Centres the NPC on the block horizontally and gives it a random facing from 0 to 360
        // degrees.
        npc.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
        npc.getAttribute(Attributes.MAX_HEALTH).setBaseValue(grade.maxHealth());
        npc.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(grade.attackDamage());
        // Runs after the base stats are set, so health fills the new maximum; for example, grade A
        // starts at 200.
        npc.setHealth(npc.getMaxHealth());
        // The data is written before the entity is added, so it is already present when the entity
        // enters the level.
        new NpcIncarnationData(grade, scope, runId).writeTo(npc);
        return level.addFreshEntity(npc) ? npc : null;
    }
}
