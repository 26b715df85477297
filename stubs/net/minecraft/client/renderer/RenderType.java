// Stand-in for the host: net.minecraft.client.renderer.RenderType.
package net.minecraft.client.renderer;

public class RenderType {
}
