/*
 * Plays the sounds heard while the player is aboard a ship, driven by tick, which is called every
 * client tick. tick keeps two looping Layer instances alive and fires one-shots for the bow
 * splash, sail changes and dropping anchor, all from the ship that ClientSea.aboard returns; each
 * Layer reads that ship again on its own tick and eases its volume and pitch toward targets
 * derived from way. When no ship or world is present, tick calls stop, which marks the layers
 * finished so each ends on its next tick, and resets the remembered throttle and anchor state.
 */
package com.velvarix.client.sound;

import com.velvarix.VelvaRix;
import com.velvarix.client.ClientSea;
import com.velvarix.entity.ShipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Sounds heard aboard a ship: looping wash and wind layers that follow the
 * ship's speed, and one-shots for the bow splash, sail changes and dropping
 * anchor.
 */
@OnlyIn(Dist.CLIENT)
public final class ShipSounds {

    private ShipSounds() {
    }

    private static SoundEvent event(String name) {
        return SoundEvent.m_262824_(VelvaRix.id(name));
    }

    public static final SoundEvent WASH = event("ship.wash");
    public static final SoundEvent WIND = event("ship.wind");
    public static final SoundEvent BOW_SPLASH = event("ship.bow_splash");
    public static final SoundEvent CREAK = event("ship.creak");
    public static final SoundEvent SAIL = event("ship.sail");
    public static final SoundEvent ANCHOR = event("ship.anchor");

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static Layer wash;
    private static Layer wind;
    /**
     * Starts at 0, so the first splash can play as soon as the ship is fast enough.
     */
    private static int splashIn;
    private static int creakIn = 60;
    /**
     * Throttle at the last sail sound, not at the last tick.
     */
    private static float lastThrottle;
    private static boolean lastAnchor;
    /**
     * Advances only while aboard; layers record it at birth for the 40-tick grace period in lost.
     */
    private static long clock;

    /** A looping layer whose volume and pitch follow the ship's speed. */
    @OnlyIn(Dist.CLIENT)
    private static final class Layer extends AbstractTickableSoundInstance {
        private final Kind kind;
        private boolean done;

        private enum Kind {
            WASH, WIND
        }

        private final long born = clock;

        /**
         * Starts looping, silent and at pitch 1, at the listener's position.
         */
        private Layer(SoundEvent sound, Kind kind) {
            super(sound, SoundSource.NEUTRAL, RANDOM);
            this.kind = kind;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0;
            this.f_119574_ = 1;
            this.f_119582_ = true;
        }

        void finish() {
            done = true;
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        @Override
        public void m_7788_() {
            ShipEntity ship = ClientSea.aboard();
            // Ends itself once stop has finished it or the player is no longer aboard.
            if (done || ship == null) {
                m_119609_();
                return;
            }
            float fraction = ShipSounds.way(ship);
            float volume;
            float pitch;
            if (kind == Kind.WASH) {
                // From 0.06 volume and 0.8 pitch at rest to 0.48 and 1.15 at top speed.
                volume = 0.06F + fraction * 0.42F;
                pitch = 0.8F + fraction * 0.35F;
            } else {
                // Wind only comes in above 45% of top speed.
                float headway = Math.max(0, fraction - 0.45F) / 0.55F;
                // At 72.5% of top speed headway is 0.5 and the volume 0.07; at full speed it is
                // 0.28.
                volume = headway * headway * 0.28F;
                pitch = 0.75F + fraction * 0.3F;
            }
            // Moves 6% of the way toward the target each tick, so changes take a few seconds.
            f_119573_ += (volume - f_119573_) * 0.06F;
            f_119574_ += (pitch - f_119574_) * 0.06F;
        }
    }

    private static boolean lost(Minecraft mc, Layer layer) {
        // A layer counts as lost only after 40 ticks, because a new layer may not show as active
        // in the manager right away.
        return clock - layer.born > 40 && !mc.m_91106_().m_120403_(layer);
    }

    /** Called every client tick. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        ShipEntity ship = ClientSea.aboard();
        if (ship == null || mc.f_91073_ == null) {
            stop();
            return;
        }
        ++clock;

        // Restart a layer that has ended or dropped out of the sound manager.
        if (wash == null || wash.m_7801_() || lost(mc, wash)) {
            wash = new Layer(WASH, Layer.Kind.WASH);
            mc.m_91106_().m_120367_(wash);
        }
        if (wind == null || wind.m_7801_() || lost(mc, wind)) {
            wind = new Layer(WIND, Layer.Kind.WIND);
            mc.m_91106_().m_120367_(wind);
        }

        float fraction = way(ship);

        // At a fraction of 0.18 the next gap is about 30 ticks and at full speed 9, plus 0 to 7
        // ticks; the volume rises from about 0.18 to 0.44.
        if (--splashIn <= 0 && fraction > 0.18F) {
            // The faster the ship, the shorter the gap between splashes.
            splashIn = Math.round(Mth.m_14179_(fraction, 34, 9)) + RANDOM.m_188503_(8);
            float volume = 0.12F + fraction * 0.32F;
            play(mc, ship, BOW_SPLASH, volume, 0.85F + RANDOM.m_188501_() * 0.3F);
        }

        if (--creakIn <= 0) {
            float turning = Math.abs(ship.rudder());
            creakIn = 90 + RANDOM.m_188503_(160) - Math.round(turning * 60);
        }

        // Sail sound on a large throttle change or a change of direction.
        float throttle = ship.throttle();
        // Since lastThrottle changes only here, slow drift adds up: from 0.5 the sail sounds once
        // the throttle passes 0.74, and leaving 0 sounds once it passes 0.05 in either direction.
        if (Math.abs(throttle - lastThrottle) > 0.24F
                || (Math.signum(throttle) != Math.signum(lastThrottle) && Math.abs(throttle) > 0.05F)) {
            play(mc, ship, SAIL, 0.22F, 0.9F + RANDOM.m_188501_() * 0.2F);
            lastThrottle = throttle;
        }

        boolean anchor = ship.anchored();
        // Only on the tick the anchor drops, and only while the ship still moves faster than 5% of
        // top speed.
        if (anchor && !lastAnchor && fraction > 0.05F) {
            play(mc, ship, ANCHOR, 0.35F, 1);
        }
        // Updated every tick, so holding anchor does not repeat the sound.
        lastAnchor = anchor;
    }

    /**
     * Safe to call every tick while not aboard; the layers stop themselves on their next tick.
     */
    public static void stop() {
        if (wash != null) {
            wash.finish();
        }
        if (wind != null) {
            wind.finish();
        }
        wash = null;
        wind = null;
        lastThrottle = 0;
        lastAnchor = false;
    }

    /** Speed as a fraction of the ship's top speed, clamped to 0..1. */
    private static float way(ShipEntity ship) {
        // For example, a speed of 3 with a top speed of 6 gives 0.5.
        return (float) Mth.m_14008_(ship.speed() / ship.topSpeed(), 0, 1);
    }

    /**
     * A single, non-looping sound at the ship's position at the moment of the call.
     */
    private static void play(Minecraft mc, ShipEntity ship, SoundEvent sound, float volume, float pitch) {
        // Played at the ship's position.
        mc.m_91106_().m_120367_(new SimpleSoundInstance(sound, SoundSource.NEUTRAL, volume, pitch,
                RANDOM, ship.m_20185_(), ship.m_20186_(), ship.m_20189_()));
    }
}
