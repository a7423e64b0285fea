/*
 * Lists the constellations that act without a player, each with a lowercase id for storage and a
 * display name for text. The nested Grade gives each constellation grade its spiritual defence
 * value.
 */
package com.jz.jeremistensura.npc;

/**
 * Constellations that act without a player behind them.
 */
public enum NpcConstellation {
    /**
     * The id is the value written to entity data by ManifestationManager; displayName is for
     * players.
     */
    GORYEOS_FIRST_SWORD("goryeos_first_sword", "Goryeo's First Sword"),
    QUEEN_OF_THE_DARKEST_SPRING("queen_of_the_darkest_spring", "Queen of the Darkest Spring");

    private final String id;
    private final String displayName;

    NpcConstellation(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /** A constellation's grade and the spiritual defence it gives. */
    public enum Grade {
        /**
         * The only grade, with a spiritual defence of 60.
         */
        NARRATIVE(60.0D);

        private final double spiritualDefense;

        Grade(double spiritualDefense) {
            this.spiritualDefense = spiritualDefense;
        }

        public double spiritualDefense() {
            return spiritualDefense;
        }
    }
}
