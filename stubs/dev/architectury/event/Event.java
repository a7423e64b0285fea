/* Stand-in for Architectury's Event: its listeners, in registration order. */
package dev.architectury.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public List<T> listeners() {
        return List.copyOf(listeners);
    }

    /** Calls the listeners until one interrupts; that result, or pass. */
    public EventResult fire(Function<T, EventResult> call) {
        for (T listener : listeners()) {
            EventResult result = call.apply(listener);
            if (result.interruptsFurtherEvaluation()) return result;
        }
        return EventResult.pass();
    }
}
