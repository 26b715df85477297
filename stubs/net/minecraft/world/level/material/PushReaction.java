// Stand-in for the host: net.minecraft.world.level.material.PushReaction, how pistons treat a block.
package net.minecraft.world.level.material;

public enum PushReaction {
    /**
     * Only NORMAL and BLOCK exist here; vanilla also has DESTROY, IGNORE and PUSH_ONLY.
     */
    NORMAL, BLOCK
}
