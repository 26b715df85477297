package com.velvarix.client.sound;

import com.velvarix.VelvaRixSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class OceanMusic {

    /** Calm, settled moods. */
    private static final SoundEvent[] CALM = {
        SoundEvents.f_12159_.m_203334_(),
        SoundEvents.f_12152_.m_203334_(),
        SoundEvents.f_12082_.m_203334_(),
        SoundEvents.f_12142_,
        SoundEvents.f_12144_,
    };

    /** More lively, energetic tracks. */
    private static final SoundEvent[] UPBEAT = {
        SoundEvents.f_12140_,
        SoundEvents.f_12143_,
        SoundEvents.f_12086_,
        SoundEvents.f_12147_,
        SoundEvents.f_12141_,
        SoundEvents.f_12148_,
        SoundEvents.f_184218_,
    };

    /** Values of the music setting. */
    public static final String OFF = "off";
    public static final String CALM_ID = "calm";
    public static final String UPBEAT_ID = "upbeat";
    public static final String RANDOM_ID = "random";

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** The track currently playing, or null between songs. */
    private static SoundInstance current;
    /** Ticks until the next play attempt. */
    private static int gapTimer = 60;

    private OceanMusic() {}

    /** True while the track this class started is still playing. */
    public static boolean playing() {
        return current != null && Minecraft.m_91087_().m_91106_().m_120403_(current);
    }

    /** The track {@code mode} plays next, drawn from {@code random} -- or null
     *  when the mode is {@link #OFF}. {@link AmbientMusic} draws from the same
     *  pools through this. */
    public static SoundEvent pick(String mode, RandomSource random) {
        if (OFF.equals(mode)) return null;
        SoundEvent[] pool;
        // Switching on a null mode throws, so callers must not pass null; AmbientMusic maps blank
        // and null to RANDOM_ID first.
        switch (mode) {
            case CALM_ID:
                pool = CALM;
                break;
            case UPBEAT_ID:
                pool = UPBEAT;
                break;
            default:
                // random, and anything unrecognised, picks a mood per song
                pool = random.m_188499_() ? CALM : UPBEAT;
                break;
        }
        // The track is drawn uniformly from the chosen pool; pools must be non-empty or this
        // throws.
        return pool[random.m_188503_(pool.length)];
    }

    /** True if {@code instance} is the track we're playing. */
    public static boolean isOurs(SoundInstance instance) {
        return instance != null && instance == current;
    }

    public static void tick() {
        com.velvarix.VelvaRixSettings.ensureLoaded();
        Minecraft mc = Minecraft.m_91087_();
        String mode = com.velvarix.VelvaRixSettings.music;

        // Music is off in the settings: stay silent (no gap countdown).
        if (OFF.equals(mode)) {
            stop();
            return;
        }

        // Keep playing while our song is active.
        if (current != null && mc.m_91106_().m_120403_(current)) return;
        current = null;
        if (--gapTimer > 0) return;
        // 200-599 ticks, drawn before the song starts, so it measures the quiet after this song
        // ends.
        gapTimer = 200 + RANDOM.m_188503_(400); // 10-30 s of quiet between songs

        SoundEvent track = pick(mode, RANDOM);
        // Only reached for OFF, which the check above already returns on.
        if (track == null) return;
        current = SimpleSoundInstance.m_119745_(track);
        mc.m_91106_().m_120367_(current);
    }

    /** Stop the current track immediately. */
    public static void stop() {
        if (current != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(current);
            current = null;
        }
        // Every stop leaves a 100-tick wait, about 5 seconds, before the next song, even when
        // nothing was playing.
        gapTimer = 100;
    }

    public static SoundSource source() {
        return SoundSource.MUSIC;
    }
}
