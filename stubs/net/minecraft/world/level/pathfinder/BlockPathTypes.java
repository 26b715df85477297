// Stand-in for the host: net.minecraft.world.level.pathfinder.BlockPathTypes, what a mob's path finder makes of a block.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    LAVA(-1.0F), WATER(8.0F), WATER_BORDER(8.0F), DANGER_FIRE(8.0F), DAMAGE_FIRE(16.0F);

    /**
     * There is no getter here, while vanilla exposes the malus and has many more types.
     */
    private final float malus;

    BlockPathTypes(float malus) { this.malus = malus; }
}
