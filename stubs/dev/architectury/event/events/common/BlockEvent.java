/* Stand-in for Architectury's BlockEvent: break and place. */
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockEvent {
    Event<Break> BREAK = new Event<>();
    Event<Place> PLACE = new Event<>();

    interface Break {
        /**
         * Architectury's breakBlock also takes a nullable experience value, absent here.
         */
        EventResult breakBlock(Level level, BlockPos pos, BlockState state, ServerPlayer player);
    }

    interface Place {
        EventResult placeBlock(Level level, BlockPos pos, BlockState state, Entity placer);
    }
}
