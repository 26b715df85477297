package com.velvarix.client.cinema;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A non-positional cinema sound whose volume glides toward a target set by
 * {@link #aim}, and which fades out and stops after {@link #release}.
 */
@OnlyIn(Dist.CLIENT)
public final class CinemaMusic extends AbstractTickableSoundInstance {

    /** Fraction of the remaining gap to the target volume closed per tick. */
    private static final float EASE = 0.08f;
    /** Volume lost per tick after {@link #release}. */
    private static final float RELEASE = 0.035f;

    /**
     * The volume the sound glides toward, always kept in 0..1 by aim().
     */
    private float target;
    private boolean releasing;

    public CinemaMusic(ResourceLocation id) {
        this(id, SoundSource.RECORDS, false, 1.0f);
    }

    /**
     * {@code source} is the sound category, {@code pitch} the playback pitch.
     * The sound starts silent and without attenuation.
     */
    public CinemaMusic(ResourceLocation id, SoundSource source, boolean looping, float pitch) {
        // The sound starts at volume 0 and only becomes audible once aim() raises the target.
        super(SoundEvent.m_262824_(id), source, RandomSource.m_216327_());
        this.f_119578_ = looping;
        this.f_119579_ = 0;
        this.f_119582_ = true;
        // No attenuation and a relative position of (0,0,0) keep the sound at the listener.
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119573_ = 0.0f;
        this.f_119574_ = pitch;
        this.f_119575_ = 0.0;
        this.f_119576_ = 0.0;
        this.f_119577_ = 0.0;
    }

    /** Sets the volume target, clamped to 0..1. */
    public void aim(float gain) {
        this.target = Math.max(0.0f, Math.min(1.0f, gain));
    }

    /** Fades out, then stops the sound. */
    public void release() {
        this.releasing = true;
    }

    @Override
    public boolean m_7784_() {
        // Returning true keeps the sound playing even while its volume is 0.
        return true;
    }

    public void m_7788_() {
        if (this.releasing) {
            // Example: from volume 1 the fade takes about 29 ticks (1 / 0.035).
            this.f_119573_ = Math.max(0.0f, this.f_119573_ - RELEASE);
            if (this.f_119573_ <= 0.0f) {
                m_119609_();   // fade finished, stop the sound
            }
            // Once releasing, aim() no longer changes the volume.
            return;
        }
        // The volume closes 8% of the gap each tick; from 0 toward 1 it reaches about 0.5 after 8
        // ticks and gets close without ever landing exactly on the target.
        this.f_119573_ += (this.target - this.f_119573_) * EASE;
    }
}
