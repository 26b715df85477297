// Stand-in for the host: com.mojang.blaze3d.shaders.FogShape, the shape of the fog volume.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    /**
     * Only SPHERE here; the real enum also has CYLINDER.
     */
    SPHERE
}
