/* Stand-in for ManasCore's ManasSkillInstance: an entity's copy of a skill, activated or toggled through the skill events. */
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.entity.LivingEntity;

public class ManasSkillInstance {
    private final ManasSkill skill;

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    /** False when a listener stopped the activation. */
    public boolean activate(LivingEntity owner, int heldTicks, int mode) {
        return !SkillEvents.ACTIVATE_SKILL.fire(listener -> listener.activateSkill(Changeable.of(this), owner, heldTicks, mode)).isFalse();
    }

    /** False when a listener stopped the toggle. */
    public boolean toggle(LivingEntity owner) {
        return !SkillEvents.TOGGLE_SKILL.fire(listener -> listener.toggleSkill(Changeable.of(this), owner)).isFalse();
    }
}
