// Stand-in for the host: net.minecraft.client.renderer.FogRenderer; only the fog modes are used.
package net.minecraft.client.renderer;

public class FogRenderer {
    /**
     * The game also has FOG_TERRAIN.
     */
    public enum FogMode {
        FOG_SKY
    }
}
