// Stand-in for the host: net.minecraft.client.renderer.RenderStateShard.
package net.minecraft.client.renderer;

public class RenderStateShard {
}
