/* Stand-in for Architectury's InteractionEvent: using an entity and right-clicking a block. */
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public interface InteractionEvent {
    Event<InteractEntity> INTERACT_ENTITY = new Event<>();
    Event<RightClickBlock> RIGHT_CLICK_BLOCK = new Event<>();

    interface InteractEntity {
        EventResult interact(Player player, Entity entity, InteractionHand hand);
    }

    interface RightClickBlock {
        EventResult click(Player player, InteractionHand hand, BlockPos pos, Direction face);
    }
}
