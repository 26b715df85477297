package com.velvarix.client.sound;

import com.velvarix.client.FishingHudState;
import com.velvarix.client.cinema.Cinema;
import com.velvarix.fishing.FishingSession;
import com.velvarix.sound.FCSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The fishing soundscape, driven straight off {@link FishingHudState} and the
 * player: the reel loop that spins faster as you wind, the strain loop whose
 * pitch follows line tension, occasional thrashes during the fight, and the
 * flop after a successful catch.
 *
 * <p>Looping clips play until stopped and are retuned every tick toward a
 * smoothed target, so they fade out when the fight ends.
 */
@OnlyIn(Dist.CLIENT)
public final class FishingSounds {

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** The reel loop; speeds up and gets louder as you wind. */
    private static Loop reel;
    private static Loop strain;

    private static float lastProgress = -1f;

    private static int thrashIn = 40;

    /**
     * Countdown until the catch flop, armed when the fishing HUD closes on a
     * success.
     */
    private static int flopIn = -1;
    private static boolean wasActive;

    private FishingSounds() {}

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null || Cinema.active()) {
            stopAll();
            return;
        }
        boolean active = FishingHudState.isActive();
        boolean fighting = active && FishingHudState.phase() == FishingSession.Phase.REELING;

        // The flop: counted down every tick in world, since the fight is
        // already over when it plays.
        if (flopIn > 0 && --flopIn == 0)
            play(mc, FCSounds.FLOP, player.m_20182_(), 0.55f, 0.95f + RANDOM.m_188501_() * 0.15f);
        // The HUD just closed on a success: arm the flop.
        if (wasActive && !active && FishingHudState.flashSuccess()) flopIn = 9;
        wasActive = active;

        if (!fighting) {
            // Loops are not stopped here: their volume eases to zero and the loop stops itself
            // after 60 silent ticks.
            if (reel != null) reel.target = 0f;
            if (strain != null) strain.target = 0f;
            lastProgress = -1f;
            return;
        }

        float progress = FishingHudState.progress();
        // wind rate = how fast this tick's progress grew (capture, not travel,
        // so chasing the green back down stays quiet)
        float winding = lastProgress < 0f ? 0f : Math.max(0f, progress - lastProgress);
        lastProgress = progress;
        boolean spinning = mc.f_91066_.f_92095_.m_90857_();
        // spinning faster = reel audibly faster & louder
        float speed = Mth.m_14036_(winding * 40f + (spinning ? 0.6f : 0f), 0f, 1f);
        float tension = Mth.m_14036_(FishingHudState.tension(), 0f, 1f);

        // REEL: volume and pitch follow the winding speed.
        reel = keep(mc, reel, FCSounds.REEL_LOOP);
        reel.target = speed * 0.35f;
        reel.wantPitch = 0.75f + speed * 0.55f; // faster wind = higher hum

        // STRAIN: kept running but silent; tension only moves its pitch
        // (tighter line = higher note).
        strain = keep(mc, strain, FCSounds.STRAIN_LOOP);
        strain.target = 0f;
        strain.wantPitch = 0.85f + tension * 0.35f;

        // thrash: an occasional hit in the water ahead of the player, louder
        // with more tension
        if (--thrashIn <= 0) {
            thrashIn = 30 + RANDOM.m_188503_(50); // ~1.5-4s between thrashes
            Vec3 look = player.m_20154_();
            // Seven blocks along the horizontal look direction and 1.6 below the eyes; vertical
            // look is ignored so the splash stays near the water.
            Vec3 at = player.m_146892_().m_82520_(look.f_82479_ * 7.0, -1.6, look.f_82481_ * 7.0);
            play(mc, FCSounds.THRASH, at, 0.35f + tension * 0.4f, 0.9f + RANDOM.m_188501_() * 0.2f);
        }
    }

    private static void play(Minecraft mc, net.minecraft.sounds.SoundEvent event, Vec3 at, float volume, float pitch) {
        mc.m_91106_().m_120367_(new SimpleSoundInstance(
                event, SoundSource.PLAYERS, volume, pitch, RANDOM, at.f_82479_, at.f_82480_, at.f_82481_));
    }

    private static Loop keep(Minecraft mc, Loop loop, net.minecraft.sounds.SoundEvent event) {
        // A loop that stopped itself after silence is replaced with a fresh instance here rather
        // than reused.
        if (loop != null && !loop.m_7801_() && mc.m_91106_().m_120403_(loop)) return loop;
        loop = new Loop(event);
        mc.m_91106_().m_120367_(loop);
        return loop;
    }

    private static void stopAll() {
        if (reel != null) { reel.finish(); }
        if (strain != null) { strain.finish(); }
        reel = null;
        strain = null;
        lastProgress = -1f;
        // The flop countdown is not reset here; it runs out on its own.
    }

    /**
     * A looping voice whose gain and pitch follow targets over a few ticks --
     * the reel's wind-up/wind-down and the strain's pitch glide instead of
     * jumping when the player changes speed or grip.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        float target;
        float wantPitch = 1f;
        private int silent;

        Loop(net.minecraft.sounds.SoundEvent event) {
            super(event, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0f;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        /** Stop the loop. */
        void finish() {
            this.m_119609_();
        }

        @Override
        public void m_7788_() {
            // Each tick closes a quarter of the gap to the target volume and a fifth of the pitch
            // gap, so changes settle over roughly 10-20 ticks.
            this.f_119573_ += (this.target - this.f_119573_) * 0.25f;
            this.f_119574_ += (this.wantPitch - this.f_119574_) * 0.2f;
            // Three seconds of near-silence stops the loop.
            if (this.f_119573_ < 0.01f) {
                // The counter must pass 60, so a loop stops after 61 consecutive quiet ticks; any
                // louder tick starts the count again.
                if (++this.silent > 60) this.m_119609_();
            } else {
                this.silent = 0;
            }
        }

        @Override
        public boolean m_7784_() { return true; }
    }
}
