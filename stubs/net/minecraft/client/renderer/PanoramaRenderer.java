// Stand-in for the host: net.minecraft.client.renderer.PanoramaRenderer.
package net.minecraft.client.renderer;

public class PanoramaRenderer {
}
