package com.velvarix.client.widget;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Two-layer health-bar animation: the bar drops quickly to its new value, and a pale
 * "ghost" echo slides down behind it, showing how much just left. Heals ease up.
 *
 * One State per bar, fed once per frame; it owns the easing and re-keying.
 */
@OnlyIn(Dist.CLIENT)
public final class HealthDrain {
    /** How fast the lead edge catches a fall. */
    private static final float FALL_RATE = 6.5f;
    /** How fast the ghost eases down to the lead edge once it can move. */
    private static final float GHOST_RATE = 2.2f;
    /** How fast the lead edge rises on a heal. */
    private static final float HEAL_RATE = 5f;
    /** The ghost holds at the old level this long before it starts to slide. */
    private static final long GHOST_HOLD_MS = 550L;
    /** Cap on a single frame's step, so a long stall never teleports everything. */
    private static final float MAX_STEP = 0.25f;

    private HealthDrain() {}

    public static final class State {
        public float shown = -1;    // < 0 = not yet seeded
        public float ghost = -1;
        private long ghostUntil;    // wall-clock ms the ghost stays frozen
        private long lastFrame;     // wall-clock ms of the previous advance

        /** True once the two edges meet — the ghost needs no further work. */
        public boolean settled() {
            return shown >= 0 && Math.abs(ghost - shown) < 0.002f;
        }
    }

    /** Advances {@code state} one frame toward {@code target} (both 0..1). */
    public static void advance(State state, float target) {
        target = Mth.m_14036_(target, 0f, 1f);
        long now = Util.m_137550_();
        // Step by real elapsed time so the animation does not depend on the frame rate.
        float dt = state.lastFrame == 0 ? 0f : Mth.m_14036_((now - state.lastFrame) / 1000f, 0f, MAX_STEP);
        state.lastFrame = now;

        // Seed (or re-seed after a large upward jump): no ghost to chase.
        if (state.shown < 0 || target > state.shown + 0.5f) {
            state.shown = target;
            state.ghost = target;
            state.ghostUntil = 0;
            return;
        }

        if (target < state.shown) {
            // A fall: the lead edge drops, the ghost freezes where it was and will chase.
            state.ghost = Math.max(state.ghost, state.shown);
            state.ghostUntil = now + GHOST_HOLD_MS;
            state.shown = ease(state.shown, target, FALL_RATE, dt);
        } else if (target > state.shown) {
            // A heal: everything eases up together.
            state.shown = ease(state.shown, target, HEAL_RATE, dt);
            state.ghost = Math.max(state.ghost, state.shown);
        }

        // The ghost holds, then trails the lead edge — never beneath it.
        if (now >= state.ghostUntil) {
            // ease with rate 2.2 and dt 1/60 closes about 3.6% of the gap per frame.
            state.ghost = ease(state.ghost, state.shown, GHOST_RATE, dt);
        }
        // Whatever the easing did, the ghost is never left below the lead edge.
        if (state.ghost < state.shown) state.ghost = state.shown;

        // Snap sub-pixel residue to rest so `settled()` goes true and callers can idle.
        if (Math.abs(state.shown - target) < 0.0015f) state.shown = target;
        if (Math.abs(state.ghost - state.shown) < 0.0015f) state.ghost = state.shown;
    }

    /** Frame-rate-independent exponential approach. */
    private static float ease(float current, float target, float rate, float dt) {
        // The fraction 1 - e^(-rate*dt) depends only on elapsed time; with dt 0 nothing moves.
        return current + (target - current) * (1f - (float) Math.exp(-rate * dt));
    }
}
