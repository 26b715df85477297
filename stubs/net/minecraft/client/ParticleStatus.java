// Stand-in for the host: net.minecraft.client.ParticleStatus.
package net.minecraft.client;

public class ParticleStatus {
}
