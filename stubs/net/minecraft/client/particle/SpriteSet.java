// Stand-in for the host: net.minecraft.client.particle.SpriteSet.
package net.minecraft.client.particle;

public class SpriteSet {
}
