// Stand-in for the host: what moved an entity.
package net.minecraft.world.entity;

/**
 * The game has more mover types than SELF.
 */
public enum MoverType {
    SELF
}
