/* Stand-in for Architectury's EntityEvent: living hurt, living death and entity add. */
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public interface EntityEvent {
    Event<LivingHurt> LIVING_HURT = new Event<>();
    Event<LivingDeath> LIVING_DEATH = new Event<>();
    Event<Add> ADD = new Event<>();

    interface LivingHurt {
        EventResult hurt(LivingEntity entity, DamageSource source, float amount);
    }

    interface LivingDeath {
        EventResult die(LivingEntity entity, DamageSource source);
    }

    interface Add {
        EventResult add(Entity entity, Level world);
    }
}
