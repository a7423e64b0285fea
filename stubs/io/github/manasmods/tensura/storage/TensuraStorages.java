/* Stand-in for Tensura's storages: one existence storage per entity. */
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;

public final class TensuraStorages {
    private static final Map<Entity, IExistence> EXISTENCES = new WeakHashMap<>();

    private TensuraStorages() {
    }

    public static IExistence getExistenceFrom(Entity entity) {
        return EXISTENCES.computeIfAbsent(entity, key -> new Existence());
    }

    private static final class Existence implements IExistence {
        private double ep;
        private double magicule;

        @Override
        public double getEP() {
            return ep;
        }

        @Override
        public void setEP(double ep) {
            this.ep = ep;
        }

        @Override
        public double getMagicule() {
            return magicule;
        }

        @Override
        public void setMagicule(double magicule) {
            this.magicule = magicule;
        }

        /** Spiritual health is not modelled here. */
        @Override
        public void setSpiritualHealth(double spiritualHealth) {
        }

        /** Nothing drops EP here. */
        @Override
        public void setSkippingEPDrop(boolean skipping) {
        }

        /** Syncs to clients; there are none here. */
        @Override
        public void markDirty() {
        }
    }
}
