// Stand-in for the host: net.minecraft.client.renderer.texture.AbstractTexture.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
}
