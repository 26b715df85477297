// Stand-in for the host: net.minecraft.client.renderer.texture.MipmapGenerator.
package net.minecraft.client.renderer.texture;

public class MipmapGenerator {
}
