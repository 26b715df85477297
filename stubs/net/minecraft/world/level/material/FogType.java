// Stand-in for the host: net.minecraft.world.level.material.FogType, what the camera is in.
package net.minecraft.world.level.material;

public enum FogType {
    /**
     * There is no POWDER_SNOW constant here, unlike vanilla.
     */
    LAVA, WATER, NONE
}
