// Stand-in for the host: net.minecraft.client.renderer.PanoramaRenderer, the slowly turning title panorama; keeps its spin, draws nothing.
package net.minecraft.client.renderer;

public class PanoramaRenderer {
    private final CubeMap cubeMap;
    private float spin;

    public PanoramaRenderer(CubeMap cubeMap) {
        this.cubeMap = cubeMap;
    }

    public void m_110003_(float delta, float alpha) {
        spin += delta * 0.1F;
        if (spin > 360.0F) spin -= 360.0F;
    }
}
