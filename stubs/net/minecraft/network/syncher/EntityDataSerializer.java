// Stand-in for the host: a synced data value type (copies values as they are stored).
package net.minecraft.network.syncher;

/**
 * This stub has no write, read or copy, which every serializer in the game has.
 */
public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> m_135021_(int id) { return new EntityDataAccessor<>(id, this); }
}
