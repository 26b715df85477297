// Stand-in for the host: net.minecraft.client.particle.Particle.
package net.minecraft.client.particle;

public class Particle {
}
