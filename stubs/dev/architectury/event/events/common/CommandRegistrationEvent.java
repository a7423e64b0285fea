/* Stand-in for Architectury's CommandRegistrationEvent. */
package dev.architectury.event.events.common;

import com.mojang.brigadier.CommandDispatcher;
import dev.architectury.event.Event;
import net.minecraft.commands.CommandSourceStack;

public interface CommandRegistrationEvent {
    Event<CommandRegistrationEvent> EVENT = new Event<>();

    /**
     * Architectury also passes a build context and selection.
     */
    void register(CommandDispatcher<CommandSourceStack> dispatcher);
}
