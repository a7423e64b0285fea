/* Stand-in for Minecraft's LivingEntity: attributes, health, equipment, hurt and death with their events. */
package net.minecraft.world.entity;

import dev.architectury.event.events.common.EntityEvent;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private LivingEntity lastHurtMob;
    private LivingEntity lastHurtByMob;
    private long lastHurtByMobTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    /** Every living entity has every attribute, at its default until set. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Every attribute exists on demand here; in Minecraft this gives null for an attribute the
        // entity type was not given.
        return attributes.computeIfAbsent(attribute.value(), AttributeInstance::new);
    }

    public Map<Attribute, AttributeInstance> getAttributes() {
        return attributes;
    }

    public float getMaxHealth() {
        return (float) getAttribute(Attributes.MAX_HEALTH).getValue();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    /** Fires living hurt (which may cancel), lowers health, and at zero fires living death (which may cancel). */
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive() || EntityEvent.LIVING_HURT.fire(listener -> listener.hurt(this, source, amount)).isFalse()) return false;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTime = level().getGameTime();
            attacker.lastHurtMob = this;
        }
        // The full amount comes off health here, with none of Minecraft's armor, invulnerability
        // time or other reduction.
        setHealth(health - amount);
        if (health <= 0.0F && !EntityEvent.LIVING_DEATH.fire(listener -> listener.die(this, source)).isFalse()) die(source);
        return true;
    }

    /** A dead non-player leaves the level. */
    protected void die(DamageSource source) {
        // Removed at once here; Minecraft plays the death animation and removes the entity about a
        // second later.
        discard();
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    /** Forgotten once the attacker is dead, or 100 ticks after the hit. */
    public LivingEntity getLastHurtByMob() {
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || level().getGameTime() - lastHurtByMobTime > 100L)) lastHurtByMob = null;
        return lastHurtByMob;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
}
