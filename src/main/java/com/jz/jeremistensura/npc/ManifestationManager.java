package com.jz.jeremistensura.npc;

/**
 * Readies constellation manifestations.
 */
public final class ManifestationManager {
    private ManifestationManager() {
    }

    /** A manifestation that no player sponsors: it holds its constellation and manifests on its own. */
    public static void prepareExternalConstellation(ConstellationManifestationEntity entity, NpcConstellation constellation) {
        entity.setConstellationId(constellation.id());
        entity.getPersistentData().putBoolean("JeremisExternalManifestation", true);
    }
}
