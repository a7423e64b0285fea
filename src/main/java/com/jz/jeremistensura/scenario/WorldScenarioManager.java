/*
 * Holds the resource key of the scenario arena dimension and the stat table that
 * NpcIncarnationManager.spawn applies to incarnations by grade.
 */
package com.jz.jeremistensura.scenario;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * The World Scenario dimension and the grades of its NPC incarnations.
 */
public final class WorldScenarioManager {
    /**
     * The namespace is written out as a literal and matches JeremisTensura.MOD_ID.
     */
    public static final ResourceKey<Level> WORLD_SCENARIO_ARENA = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "world_scenario_arena"));

    private WorldScenarioManager() {
    }

    /** What an NPC incarnation of each grade gets. */
    public enum Grade {
        /**
         * Grade C: 40 max health and 6 attack damage.
         */
        C(40.0D, 6.0D),
        /**
         * Grade A: 200 max health and 30 attack damage, five times grade C on both stats.
         */
        A(200.0D, 30.0D);

        private final double maxHealth;
        private final double attackDamage;

        Grade(double maxHealth, double attackDamage) {
            this.maxHealth = maxHealth;
            this.attackDamage = attackDamage;
        }

        public double maxHealth() {
            return maxHealth;
        }

        public double attackDamage() {
            return attackDamage;
        }
    }
}
