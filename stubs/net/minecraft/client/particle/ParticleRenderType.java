// Stand-in for the host: net.minecraft.client.particle.ParticleRenderType, how a group of particles is drawn (a no-op).
package net.minecraft.client.particle;

/**
 * Lacks the game's begin and end drawing hooks.
 */
public interface ParticleRenderType {
    ParticleRenderType f_107429_ = new Named("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType f_107431_ = new Named("PARTICLE_SHEET_TRANSLUCENT");

    record Named(String name) implements ParticleRenderType {
        @Override
        public String toString() {
            return name;
        }
    }
}
