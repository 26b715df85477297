// Stand-in for the host: an entity's body pose.
package net.minecraft.world.entity;

/**
 * The game has more poses than these three.
 */
public enum Pose {
    STANDING, CROUCHING, DYING
}
