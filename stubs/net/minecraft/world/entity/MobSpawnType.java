// Stand-in for the host: why a mob was spawned.
package net.minecraft.world.entity;

/**
 * The game has more spawn reasons than these.
 */
public enum MobSpawnType {
    NATURAL, CHUNK_GENERATION, SPAWNER, STRUCTURE, EVENT, REINFORCEMENT, SPAWN_EGG, PATROL
}
