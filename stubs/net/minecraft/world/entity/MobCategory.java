// Stand-in for the host: the spawn category of an entity type.
package net.minecraft.world.entity;

/**
 * Only three of the game's categories here, and no getters.
 */
public enum MobCategory {
    MONSTER("monster", 70, false, false, 128),
    CREATURE("creature", 10, true, true, 128),
    MISC("misc", -1, true, true, 128);

    private final String name;
    private final int max;
    private final boolean isFriendly;
    private final boolean isPersistent;
    private final int despawnDistance;

    MobCategory(String name, int max, boolean friendly, boolean persistent, int despawnDistance) {
        this.name = name;
        this.max = max;
        this.isFriendly = friendly;
        this.isPersistent = persistent;
        this.despawnDistance = despawnDistance;
    }
}
