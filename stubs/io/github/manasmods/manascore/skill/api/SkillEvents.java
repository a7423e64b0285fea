/* Stand-in for ManasCore's SkillEvents: skill activation and toggle. */
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.entity.LivingEntity;

public interface SkillEvents {
    Event<ActivateSkill> ACTIVATE_SKILL = new Event<>();
    Event<ToggleSkill> TOGGLE_SKILL = new Event<>();

    interface ActivateSkill {
        EventResult activateSkill(Changeable<ManasSkillInstance> skill, LivingEntity owner, int heldTicks, int mode);
    }

    interface ToggleSkill {
        EventResult toggleSkill(Changeable<ManasSkillInstance> skill, LivingEntity owner);
    }
}
