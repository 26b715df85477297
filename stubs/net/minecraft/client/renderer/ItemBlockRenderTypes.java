// Stand-in for the host: net.minecraft.client.renderer.ItemBlockRenderTypes.
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
}
