/* Stand-in for Minecraft's DamageSources: the damage sources the project and the console use. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public final class DamageSources {
    public DamageSource genericKill() {
        return new DamageSource(null);
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource(attacker);
    }
}
