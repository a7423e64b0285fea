/* Stand-in for Tensura's EnergyHelper: maximum magicule and base maximum EP, kept on Tensura's attributes. */
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.world.entity.LivingEntity;

public final class EnergyHelper {
    private EnergyHelper() {
    }

    public static double getMaxMagicule(LivingEntity entity) {
        return entity.getAttribute(TensuraAttributes.MAX_MAGICULE).getValue();
    }

    public static void setMaxMagicule(LivingEntity entity, double value) {
        entity.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(value);
    }

    public static void setBaseMaxEP(LivingEntity entity, double value) {
        entity.getAttribute(TensuraAttributes.BASE_MAX_EP).setBaseValue(value);
    }
}
