/*
 * Provides one particle class and two providers that build it: GlowProvider passes glowing=true
 * and RippleProvider passes false. In the constructor, that flag chooses lifetime, size, alpha,
 * drift and lighting. Each tick, it also decides whether size shrinks or grows. The tick method
 * recomputes alpha and size from the stored start values and the age-to-lifetime ratio, so start
 * values set in the constructor carry through the whole life.
 */
package com.velvarix.client.render;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Particles for the water-glow effect. Two kinds share one class: slowly
 * rising glints drawn at full brightness, and short ripples that grow
 * outward as they fade. The colour comes from the spawn's velocity
 * arguments, clamped to 0..1.
 */
@OnlyIn(Dist.CLIENT)
public class WaterGlowParticle extends TextureSheetParticle {

    private final boolean glowing;
    /**
     * Kept so each tick scales from the start value rather than from last tick's result, which
     * would compound.
     */
    private final float startAlpha;
    private final float startSize;

    protected WaterGlowParticle(ClientLevel level, double x, double y, double z,
                                float r, float g, float b, boolean glowing,
                                SpriteSet sprites) {
        super(level, x, y, z);
        this.glowing = glowing;
        // Glints rise slowly; ripples stay still.
        this.f_107215_ = 0;
        this.f_107216_ = glowing ? 0.004 : 0.0;
        this.f_107217_ = 0;
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        this.f_172258_ = 1.0F;
        // Glints live 16 to 23 ticks (the bound 8 is exclusive) and ripples exactly 7; this is the
        // denominator of t in the tick method.
        this.f_107225_ = glowing ? 16 + f_107223_.m_188503_(8) : 7;
        // Glint size falls between 0.07 and 0.11; ripples all start at 0.055.
        this.startSize = glowing
                ? 0.07F + f_107223_.m_188501_() * 0.04F
                : 0.055F;
        this.f_107663_ = startSize;
        this.startAlpha = glowing ? 0.95F : 0.75F;
        this.f_107230_ = startAlpha;
        m_107253_(r, g, b);
        m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // t runs from 0 at spawn toward 1 at the end of life.
        float t = (float) f_107224_ / f_107225_;
        // Glints shrink as they fade; ripples spread wider as they thin away.
        this.f_107230_ = startAlpha * (1.0F - t * t);
        // At t = 1 a glint is at 60% of its start size and a ripple at 130%.
        this.f_107663_ = startSize * (glowing ? 1.0F - t * 0.4F : 1.0F + t * 0.3F);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    protected int m_6355_(float partialTicks) {
        // Glints are drawn at full brightness.
        return glowing ? 0xF000F0 : super.m_6355_(partialTicks);
    }

    /** Rising glints. */
    public static final class GlowProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public GlowProvider(SpriteSet sprites) { this.sprites = sprites; }
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double r, double g, double b) {
            // The spawn's velocity arguments are read as red, green and blue, not as motion; the
            // constructor sets its own velocity.
            return new WaterGlowParticle(level, x, y, z,
                    clamp(r), clamp(g), clamp(b), true, sprites);
        }
    }

    /** Growing ripples. */
    public static final class RippleProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public RippleProvider(SpriteSet sprites) { this.sprites = sprites; }
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double r, double g, double b) {
            return new WaterGlowParticle(level, x, y, z,
                    clamp(r), clamp(g), clamp(b), false, sprites);
        }
    }

    private static float clamp(double channel) {
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        return Mth.m_14036_((float) channel, 0.0F, 1.0F);
    }
}
