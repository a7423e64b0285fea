/*
 * Sets a living entity's spiritual-defence attribute base value from its constellation grade.
 * Modifiers already on the attribute still stack on top of the new base.
 */
package com.jz.jeremistensura.util;

import com.jz.jeremistensura.npc.NpcConstellation;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.world.entity.LivingEntity;

/**
 * Gives constellations the spiritual defence of their grade.
 */
public final class ConstellationDefenseHelper {
    private ConstellationDefenseHelper() {
    }

    public static void applyGradeSpiritualDefense(LivingEntity entity, NpcConstellation.Grade grade) {
        entity.getAttribute(TensuraAttributes.SPIRITUAL_DEFENSE).setBaseValue(grade.spiritualDefense());
    }
}
