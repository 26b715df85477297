package com.velvarix.client.anim;

import com.velvarix.anim.Clip;
import com.velvarix.anim.Rig;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.DoubleSupplier;

import net.minecraft.Util;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The runtime animation state of one entity. A puppet holds a clip (a name and when that
 * clip began) and knows how to sample what each bone should be doing at this moment.
 * Other code decides WHICH clip to play; the puppet only answers "what's the pose now?".
 *
 * When a new clip is requested, the puppet keeps the OLD clip running and crossfades toward
 * the NEW one over the fade window. After that ends the old clip is no longer sampled.
 *
 * Poses are sampled through Rig.samplePose.
 */
@OnlyIn(Dist.CLIENT)
public final class Puppet {

    // One puppet per entity. WeakHashMap so that once an entity is garbage collected
    // its puppet is discarded with it.
    private static final Map<Entity, Puppet> ALL = new WeakHashMap<>();

    // ---------------------------------------------------------------------------
    // Current clip state
    // ---------------------------------------------------------------------------
    private String clip;      // the active clip id, or null if stopped
    private double start;     // seconds when the active clip began
    private boolean loop;     // true = wrap around at end; false = hold final frame

    // ---------------------------------------------------------------------------
    // Previous clip, kept around during the fade window
    // ---------------------------------------------------------------------------
    private String prev;       // the clip we're blending FROM
    private double prevStart;  // when that clip started
    private boolean prevLoop;  // was it a looping clip?

    // ---------------------------------------------------------------------------
    // Crossfade timing
    // ---------------------------------------------------------------------------
    private double fadeStart = -100; // second when this change started
    private float  fadeLen   = .3f;  // how many seconds the fade takes

    // ---------------------------------------------------------------------------
    // Timestamps and flags kept for callers, in seconds.
    // ---------------------------------------------------------------------------
    public double  greeted         = -100; // last time a greeting happened
    public double  faceUntil;              // facing is held until this point
    public float   turnYaw         = Float.NaN; // NaN = not turning; else the yaw being turned toward
    public boolean greetPending;           // a greeting has been asked for
    public double  greetAsked;             // when it was asked, in seconds
    public double  nextGesture;            // next ambient gesture allowed at this time

    public boolean oneShot;                // true when the current clip was started as non-looping

    public boolean headFree   = true;      // add the entity's live head look on top of the clip's head

    /**
     * Per-puppet multiplier on the weight the sampler returns. 1.0 = full puppetry.
     */
    public float  weightScale = 1f;

    /**
     * Clock override: defaults to wall-clock when null; otherwise all sampling uses this clock.
     */
    public DoubleSupplier clock;

    private float rate     = 1f; // playback speed multiplier
    private float prevRate = 1f; // stored for the fade-out of the previous clip
    
    private Puppet() {}

    public static Puppet of(Entity e) { return ALL.computeIfAbsent(e, k -> new Puppet()); }
    public static Puppet peek(Entity e) { return ALL.get(e); }
    public static void forgetAll() { ALL.clear(); }

    /** Wall-clock seconds. */
    public static double now() { return Util.m_137550_() / 1000.0; }

    /** Current puppet time — the override clock when set, else wall-clock. */
    private double time() { return clock != null ? clock.getAsDouble() : now(); }

    // ---- playback ---------------------------------------------------------

    /**
     * Change playback speed mid-play without snapping: re-anchors [start] so
     * the current playhead position is preserved. Rates at or below 0.01 are ignored.
     */
    public void rate(float r) {
        // Rates at or below 0.01 are dropped so the division in the re-anchor never sees zero or a
        // negative; changes under 0.001 are skipped so tiny jitter does not move start.
        if (r <= 0.01f || Math.abs(r - rate) < 0.001f) return;
        double t = time();
        // Keeps the playhead fixed: at t=10, start=4, rate 1 and r=2 the playhead is 6, and start
        // becomes 7 so (10-7)*2 is still 6.
        start = t - (t - start) * rate / r;
        rate = r;
    }

    public String clip() { return clip; }

    /** Request a clip. Requesting the clip already playing with the same looping is a no-op; new clips crossfade from the old. */
    public void play(String id, boolean looping) {
        // Same id and same looping leaves the clip running; id may be null, so a second stop()
        // does nothing.
        if (Objects.equals(id, clip) && loop == looping) return;
        // The outgoing clip's timing and rate are saved whole so it keeps advancing at its own
        // speed while it fades out.
        prev = clip; prevStart = start; prevLoop = loop; prevRate = rate;
        fadeStart = time();
        // A new clip always starts at rate 1, whatever rate the old one had.
        clip = id; start = time(); rate = 1f; loop = looping;
        Clip c = AnimClips.get(id), p = AnimClips.get(prev);
        // The fade takes the new clip's blend-in, else the old clip's blend-out, else 0.25 s, and
        // is never shorter than 0.12 s.
        fadeLen = Math.max(.12f, c != null ? c.blendIn : (p != null ? p.blendOut : .25f));
        oneShot = !looping;
    }

    /** Snap: drop the crossfade so the current clip shows at full weight at once. */
    public void snap() { prev = null; fadeLen = 0; }
    /** Force-restart a clip from zero even if it was already playing. */
    public void restart(String id, boolean looping) { this.clip = null; play(id, looping); }

    /** Stop, fading out the current clip into rest. */
    public void stop() { play(null, false); }

    /**
     * Playhead in clip seconds, scaled by rate; it is not wrapped or clamped to the clip length.
     */
    public float elapsed() { return (float) ((time() - start) * rate); }

    /** Has the active clip run to its end (always false for looping clips)? */
    public boolean done() {
        // An unknown or null clip counts as finished, so a stopped puppet always reports done.
        Clip c = AnimClips.get(clip);
        if (c == null) return true;
        // A clip is only done when it was requested non-looping and its own data does not loop.
        return !loop && !c.loops() && elapsed() >= c.length;
    }

    // ---- sampling ---------------------------------------------------------

    // Maps a playhead time onto the clip's own timeline.
    private static float timeIn(Clip c, float t, boolean looping) {
        // A clip that loops by its own data gets the raw playhead, and any wrapping is left to the
        // sampler.
        if (c.loops())             return t;
        // A zero or negative length maps to 0, so the modulo never runs on an empty clip.
        if (looping)               return c.length <= 0 ? 0 : t % c.length; // a loop repeats from OUR start
        return Math.min(t, c.length); // a beat holds its authored end
    }

    /**
     * Produce the current pose into out[9*bone] and return the weight the body should render at
     * (0 = no active clip). The weight combines the crossfade, the active clip's tail fade-out
     * and weightScale. scratch receives the previous clip's pose during a crossfade.
     */
    public float sample(float[] out, float[] scratch) {
        double t0 = time();
        // Fade progress from 0 to 1; fadeLen of 0, set by snap(), jumps straight to full weight.
        float t = fadeLen <= 0 ? 1f : (float) Math.min(1f, (t0 - fadeStart) / fadeLen);
        // Presence of the ACTIVE clip: 1 while playing, then a fade over its blend-out once a non-looping clip has passed its end.
        Clip c = AnimClips.get(clip);
        // The previous clip is only sampled while the fade is still running.
        Clip p = t < 1 ? AnimClips.get(prev) : null;
        if (c == null && p == null) return 0;
        float presence = 1f;
        if (c != null) {
            // This mirrors elapsed() but reuses t0, so the whole frame is sampled at one instant.
            float elapsed = (float) ((t0 - start) * rate);
            if (!loop && !c.loops() && elapsed > c.length)
                presence = Math.max(0, 1f - (elapsed - c.length) / Math.max(0.08f, c.blendOut));
            Rig.samplePose(c, timeIn(c, elapsed, loop), out);
        }
        if (p != null) {
            Rig.samplePose(p, timeIn(p, (float) ((t0 - prevStart) * prevRate), prevLoop), scratch);
            // Fading out to rest: the old pose is shown as is and the weight itself falls from 1
            // to 0.
            if (c == null) { System.arraycopy(scratch, 0, out, 0, out.length); return (1f - t) * weightScale; }
            // Blends the bone values per element from the old pose toward the new one by t.
            for (int i = 0; i < out.length; i++) out[i] = scratch[i] + (out[i] - scratch[i]) * t;
            return presence * weightScale;
        }
        // A fade in from rest, with no previous clip, ramps the weight itself by t.
        return t * presence * weightScale;
    }
}
