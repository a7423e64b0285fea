/* Stand-in for Minecraft's Attributes: the vanilla attributes the project sets. */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0D);
    public static final Holder<Attribute> ARMOR = register("armor", 0.0D);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", 0.0D);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7D);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32.0D);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0D);

    private Attributes() {
    }

    public static Holder<Attribute> register(String id, double defaultValue) {
        // Nothing is registered and the holder's key is null here, unlike Minecraft, which
        // registers each attribute.
        return new Holder<>(null, new Attribute(id, defaultValue));
    }
}
