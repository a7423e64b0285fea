/* Stand-in for Tensura's attributes: spiritual health and defence, maximum magicule and base maximum EP. */
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class TensuraAttributes {
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = Attributes.register("tensura:max_spiritual_health", 100.0D);
    public static final Holder<Attribute> SPIRITUAL_DEFENSE = Attributes.register("tensura:spiritual_defense", 0.0D);
    public static final Holder<Attribute> MAX_MAGICULE = Attributes.register("tensura:max_magicule", 100.0D);
    public static final Holder<Attribute> BASE_MAX_EP = Attributes.register("tensura:base_max_ep", 100.0D);

    private TensuraAttributes() {
    }
}
