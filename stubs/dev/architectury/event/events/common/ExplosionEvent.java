/* Stand-in for Architectury's ExplosionEvent: detonate, with the blocks still to break. */
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public interface ExplosionEvent {
    Event<Detonate> DETONATE = new Event<>();

    interface Detonate {
        void explode(Level world, Explosion explosion, List<Entity> affectedEntities);
    }
}
