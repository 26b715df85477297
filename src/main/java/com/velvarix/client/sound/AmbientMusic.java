package com.velvarix.client.sound;

import com.velvarix.VelvaRixSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The default music stream: a quiet, steady bed that runs whenever you are in
 * a world and {@link OceanMusic} isn't playing a track of its own. Tracks are
 * drawn from the same pools as {@link OceanMusic}, fade in softly, and are
 * separated by long gaps.
 */
@OnlyIn(Dist.CLIENT)
public final class AmbientMusic {

    /** The quiet volume it sits at whenever it's on. */
    private static final float VOLUME = 0.20f;
    /** The gap between streams while music is on: ~20-90 seconds. */
    private static final int GAP_MIN = 400;   // ~20 seconds
    private static final int GAP_SPAN = 1400; // up to ~90 seconds
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** The bed currently playing, or null between streams. */
    private static SoundInstance current;
    /** Ticks until the next stream starts. */
    private static int gapTimer = 200;
    /** The level the current bed was started in; if it ends in a different
     *  level, the gap to the next stream is shortened. */
    private static Object startedIn;

    private AmbientMusic() {}

    /** True if {@code instance} is the bed this class is streaming. */
    public static boolean isOurs(SoundInstance instance) {
        return instance != null && instance == current;
    }

    public static void tick() {
        VelvaRixSettings.ensureLoaded();
        Minecraft mc = Minecraft.m_91087_();

        // Music is off in the settings, there's no world, or OceanMusic is
        // playing its own track -- stay silent.
        if ("off".equals(VelvaRixSettings.music) || mc.f_91073_ == null || OceanMusic.playing()) {
            // Stopping here also keeps this bed from playing over an OceanMusic track.
            stop();
            return;
        }

        // Our bed is still playing -- keep it going.
        if (current != null && mc.m_91106_().m_120403_(current)) {
            return;
        }
        // The last bed was started in another level: bring the next one in soon.
        if (current != null && startedIn != mc.f_91073_) {
            // Caps only downward: a gap already under 40 ticks is left alone, so a change of level
            // never delays the next bed.
            gapTimer = Math.min(gapTimer, 40);
        }
        current = null;
        if (--gapTimer > 0) {
            return;
        }
        // The next gap is drawn before picking, so a stream started on this tick is followed by
        // 400-1799 ticks of quiet once it ends.
        gapTimer = GAP_MIN + RANDOM.m_188503_(GAP_SPAN);

        // Which bed? A blank setting falls back to "random"; any other choice
        // uses that pool.
        String music = VelvaRixSettings.music;
        // A null setting cannot reach pick(), whose switch on a null string would throw.
        if (music == null || music.isBlank()) music = OceanMusic.RANDOM_ID;
        SoundEvent bed = OceanMusic.pick(music, RANDOM);
        if (bed == null) {
            // A null pick means the pool lookup declined; retrying after 100 ticks instead of the
            // full gap keeps the bed responsive once the setting changes.
            gapTimer = 100; // off -- just poll again shortly
            return;
        }
        current = new Bed(bed);
        startedIn = mc.f_91073_;
        mc.m_91106_().m_120367_(current);
    }

    /**
     * The music readout for the settings debug panel: whether the bed is up or
     * counting down to the next one.
     */
    public static String debug() {
        boolean up = current != null && Minecraft.m_91087_().m_91106_().m_120403_(current);
        // Whole seconds at 20 ticks each, rounded down; for example 399 ticks shows as "gap 19s".
        return up ? "playing" : "gap " + (gapTimer / 20) + "s";
    }

    /** Stop and forget the current bed immediately. */
    public static void stop() {
        if (current != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(current);
            current = null;
        }
    }

    /** Stop the bed and reset the gap timer. */
    public static void reset() {
        stop();
        // Matches the initial value, so a reset behaves like a fresh start: about 10 seconds
        // before the first bed.
        gapTimer = 200;
    }

    /**
     * One stream of the bed, started with a gentle fade-in so a fresh stream
     * comes in smooth rather than starting at full volume.
     */
    private static final class Bed extends AbstractTickableSoundInstance {
        private Bed(SoundEvent bed) {
            super(bed, SoundSource.MUSIC, RandomSource.m_216327_());
            this.f_119573_ = 0.01f;
            this.f_119574_ = 1.0f;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            // Not looping, so each bed ends on its own and tick() then counts down the next gap.
            this.f_119578_ = false;
            this.f_119579_ = 0;
        }

        @Override
        public void m_7788_() {
            // ~3s fade up from a sliver to full volume; no fade out.
            if (this.f_119573_ < VOLUME) {
                // VOLUME / 60 per tick reaches VOLUME in 60 ticks, about 3 seconds; for example
                // 0.01 + 0.2/60*57 is about 0.2.
                this.f_119573_ = Math.min(VOLUME, this.f_119573_ + VOLUME / 60.0f);
            }
        }

        @Override
        public boolean m_7784_() {
            return true;
        }
    }
}
