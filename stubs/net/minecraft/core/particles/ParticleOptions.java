// Stand-in for the host: net.minecraft.core.particles.ParticleOptions, what a particle is spawned with.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_();
}
