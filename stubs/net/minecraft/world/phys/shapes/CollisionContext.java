// Stand-in for the host: net.minecraft.world.phys.shapes.CollisionContext, who a collision shape is asked for.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import java.util.Optional;

public interface CollisionContext {
    CollisionContext EMPTY = Optional::empty;

    /** The entity asking, if any. */
    Optional<Entity> entity();

    static CollisionContext m_82749_() { return EMPTY; }

    static CollisionContext m_82750_(Entity entity) {
        Optional<Entity> who = Optional.ofNullable(entity);
        return () -> who;
    }
}
