package com.velvarix.client.sound;

import com.velvarix.client.screen.OceanBackground;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * A looping, attenuation-free ambience instance whose volume follows
 * {@link OceanBackground#ambienceVolume()} and which stops as soon as
 * {@link OceanBackground#wantsAmbience()} turns false.
 */
public class OceanAmbienceSound extends AbstractTickableSoundInstance {

    public OceanAmbienceSound(SoundEvent sound, float volume, float pitch) {
        super(sound, SoundSource.AMBIENT, RandomSource.m_216327_());
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119582_ = true; // fixed 2D volume, not positional in the world
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119575_ = 0.0;
        this.f_119576_ = 0.0;
        this.f_119577_ = 0.0;
    }

    @Override
    public void m_7788_() {
        if (!OceanBackground.wantsAmbience()) {
            // Stops at once with no fade; wantsAmbience() is checked before the volume update, so
            // a stopping instance is never retuned.
            this.m_119609_(); // hard stop
            return;
        }
        // Volume is recomputed every tick, so whatever level the constructor set lasts only until
        // the first tick.
        this.f_119573_ = OceanBackground.ambienceVolume() * baseVolume;
    }

    /** The base level this instance's volume is scaled by. */
    private float baseVolume = 1f;

    /** Sets the base level; {@code 1f} plays at the full ambience volume. */
    public OceanAmbienceSound withBaseVolume(float layerVolume) {
        // No range check; the value multiplies ambienceVolume() as is.
        this.baseVolume = layerVolume;
        return this;
    }
}
