// Stand-in for the host: net.minecraft.core.particles.DustParticleOptions, coloured dust of a size.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    /**
     * This type is a private instance that is never put in the particle registry, unlike the
     * game's dust options, which return the registered dust particle type.
     */
    private static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false);

    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = Math.max(0.01f, Math.min(4f, scale));
    }

    @Override public ParticleType<DustParticleOptions> m_6012_() { return DUST; }
}
