// Stand-in for the host: net.minecraft.client.renderer.texture.HttpTexture.
package net.minecraft.client.renderer.texture;

public class HttpTexture {
}
