package com.velvarix.client;

import com.velvarix.client.render.RodAnimation;
import com.velvarix.client.sound.UiSound;
import com.velvarix.fish.Rarity;
import com.velvarix.fishing.FishingSession;
import com.velvarix.fishing.minigame.MinigameType;
import com.velvarix.net.s2c.S2CFishingState;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side mirror of the active fishing session, refreshed by
 * {@link S2CFishingState} packets and read every frame by the HUD/minigame
 * overlays.
 *
 * While a fight is live the displayed values follow the latest snapshot frame
 * by frame; otherwise they are blended between {@link #prevProgress} and
 * {@link #progress}, so the bars sweep rather than advance in visible steps.
 */
public final class FishingHudState {

    private static boolean active = false;
    private static FishingSession.Phase phase = FishingSession.Phase.FINISHED;
    private static MinigameType type = MinigameType.CIRCLES;
    private static float progress = 0f;
    private static float tension = 0f;
    private static final float[] CHANNELS = new float[24];
    private static float prevProgress = 0f;
    private static float prevTension = 0f;
    private static final float[] PREV_CHANNELS = new float[24];
    private static Rarity rarity = Rarity.COMMON;
    private static ResourceLocation species;
    private static float weight;
    /** Line load 0..1 (see {@link S2CFishingState}). */
    private static float lineLoad;
    private static float prevLineLoad;
    /** Closing-in 0..1; 1 = bite (see {@link S2CFishingState}). */
    private static float approach;
    /** Countdown after a catch/escape: the rod bows back and the HUD fades out. */
    private static int flashTicks = 0;
    private static boolean flashSuccess = false;
    /** Ticks since the last state packet - so if the action vanishes without a final packet (a quit or a crash mid fight), the HUD clears itself, never getting stuck. */
    private static int staleTicks = 0;
    /** Displayed progress and tension, chased frame by frame. */
    private static float shownProgress;
    private static float shownTension;

    private FishingHudState() {}

    public static void accept(S2CFishingState packet) {
        if (packet.active) {
            // The first packet of a session seeds the previous values with the packet itself, so
            // the blend does not start from the last fight's values.
            boolean fresh = !active;
            // Wind-up strike: the rod winds back, then lunges forward ONCE the fish is on (entering REELING = bite + hook),
            // not on the mere cast. Fires only on the transition into REELING so frames don't retrigger, and only while active.
            if (packet.phase == FishingSession.Phase.REELING
                    && phase != FishingSession.Phase.REELING) {
                RodAnimation.strike();
            }
            active = true;
            staleTicks = 0;
            phase = packet.phase;
            type = packet.type;
            prevProgress = fresh ? packet.progress : progress;
            prevTension = fresh ? packet.tension : tension;
            // Only as many channels as both arrays hold are copied; any channels beyond that keep
            // their old values.
            System.arraycopy(fresh ? packet.channels : CHANNELS, 0,
                PREV_CHANNELS, 0, Math.min(packet.channels.length, PREV_CHANNELS.length));
            progress = packet.progress;
            tension = packet.tension;
            System.arraycopy(packet.channels, 0, CHANNELS, 0, Math.min(packet.channels.length, CHANNELS.length));
            rarity = packet.rarity;
            species = packet.species;
            weight = packet.weight;
            prevLineLoad = fresh ? packet.lineLoad : lineLoad;
            lineLoad = packet.lineLoad;
            approach = packet.approach;
        } else {
            // Finished: play the landing or escape cue, clear the load and start
            // the outcome flash.
            if (active && packet.success) RodAnimation.land();
            // The escape sound plays only if the fish was hooked; a session that ends before the
            // hook stays silent.
            if (active && !packet.success && phase == FishingSession.Phase.REELING) {
                UiSound.play(UiSound.ESCAPE);
            }
            active = false;
            lineLoad = 0f;
            prevLineLoad = 0f;
            approach = 0f;
            flashTicks = 30;
            flashSuccess = packet.success;
            // The next fish is otherwise a fresh encounter and must get its opener again.
            MinigameTutorial.endFight();
        }
    }

    /** Called once per client tick to fade the finish flash and drop a stalled session (no packet for ~1s = it vanished). */
    public static void tick() {
        // After 20 ticks without a packet the HUD deactivates; flash is not started in this case.
        if (active && ++staleTicks > 20) active = false;
        if (flashTicks > 0) flashTicks--;
    }

    /** Clears the session, the flash and the line load. */
    public static void reset() { active = false; flashTicks = 0; lineLoad = 0f; prevLineLoad = 0f; approach = 0f; }
    public static boolean isActive() { return active; }
    public static FishingSession.Phase phase() { return phase; }

    public static MinigameType type() { return type; }
    public static float progress() { return progress; }
    public static float tension() { return tension; }
    public static float channel(int i) { return (i >= 0 && i < CHANNELS.length) ? CHANNELS[i] : 0f; }

    /**
     * The DISPLAYED values: chasing the server's transitions frame by frame instead of showing the staircase.
     * Advanced once per rendered frame by a fraction of the remaining gap scaled to the frame time, so it is
     * framerate independent and lags the target slightly. Large jumps are snapped so a fresh reading never
     * visibly fills from zero.
     */
    private static final float[] SHOWN_CHANNELS = new float[24];
    private static long lastFrame;
    private static final float FOLLOW = 0.30f;
    private static final float SNAP = 0.55f;

    /**
     * Advances the displayed values toward their targets. Call ONCE a render frame.
     */
    public static void frame() {
        // Frame-rate independent: work out how many 60 Hz-equivalent steps this
        // frame represents instead of assuming the frame rate.
        long now = Util.m_137550_();
        // Elapsed milliseconds become 60 Hz steps, capped at 8 so a long stall does not jump. For
        // example, 33 ms gives about 2 steps.
        float steps = Math.min(8f, Math.max(0L, now - lastFrame) / 16.6f);
        lastFrame = now;
        // While no fight is live the displayed values rest on the targets, so
        // the next fight glides in from here instead of jumping.
        if (!active) {
            shownProgress = progress;
            shownTension = tension;
            shownLineLoad = lineLoad;
            System.arraycopy(CHANNELS, 0, SHOWN_CHANNELS, 0, CHANNELS.length);
            return;
        }
        // Apply the per-60Hz factor as one blend of (1 - FOLLOW)^steps.
        float blend = 1f - (float) Math.pow(1f - FOLLOW, steps);
        shownProgress = follow(shownProgress, progress, blend);
        shownTension = follow(shownTension, tension, blend);
        shownLineLoad = follow(shownLineLoad, lineLoad, blend);
        for (int i = 0; i < SHOWN_CHANNELS.length; i++) {
            SHOWN_CHANNELS[i] = follow(SHOWN_CHANNELS[i], CHANNELS[i], blend);
        }
    }

    private static float follow(float shown, float target, float blend) {
        float d = target - shown;
        // A gap larger than SNAP (0.55) is jumped at once, and a tiny gap is settled so the value
        // stops creeping.
        if (Math.abs(d) < 0.0005f || Math.abs(d) > SNAP) return target;
        return shown + d * blend;
    }

    /** Displayed progress for rendering. */
    public static float progress(float partialTick) { return active ? shownProgress : lerp(partialTick, prevProgress, progress); }
    public static float tension(float partialTick) { return active ? shownTension : lerp(partialTick, prevTension, tension); }
    public static float channel(int i, float partialTick) {
        // Out-of-range indexes read as 0 rather than throwing.
        return (i < 0 || i >= CHANNELS.length) ? 0f : (active ? SHOWN_CHANNELS[i] : lerp(partialTick, PREV_CHANNELS[i], CHANNELS[i]));
    }

    private static float lerp(float t, float a, float b) {
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        return a + (b - a) * t;
    }
    public static Rarity rarity() { return rarity; }
    public static ResourceLocation species() { return species; }
    public static float weight() { return weight; }
    /** Line load 0..1. */
    public static float lineLoad() { return lineLoad; }

    /** Displayed line load, smoothed like {@link #progress(float)}. */
    public static float lineLoad(float partialTick) { return active ? shownLineLoad : lerp(partialTick, prevLineLoad, lineLoad); }
    /** Approach 0..1; 1 = BITE (see {@link S2CFishingState}). */
    public static float approach() { return approach; }
    /** Post-catch/escape countdown for the outcome flash (0 = idle). */
    public static int flashTicks() { return flashTicks; }
    /** Whether the last finished fight was a success (drives the flash color). */
    public static boolean flashSuccess() { return flashSuccess; }

    /** Displayed line load, chased frame-by-frame like progress so the bar glides, and resting on the target between fights. */
    private static float shownLineLoad;
}
