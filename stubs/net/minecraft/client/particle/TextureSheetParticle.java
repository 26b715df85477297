// Stand-in for the host: net.minecraft.client.particle.TextureSheetParticle.
package net.minecraft.client.particle;

public class TextureSheetParticle {
}
