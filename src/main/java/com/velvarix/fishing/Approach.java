package com.velvarix.fishing;

import com.velvarix.sound.FCSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * A fish swimming in toward the bobber. The path is a quadratic Bezier with
 * its control point pushed out to one side, so the fish sweeps in along a
 * curve rather than sliding straight at the bobber.
 */
public final class Approach {

    private static final double START_MIN = 6.0;
    private static final double START_SPAN = 5.0;
    private static final int WAKE_INTERVAL = 3;

    private final Vec3 target;
    private final RandomSource random;
    private final Vec3 start;
    private final Vec3 bow;
    private final int duration;
    private int age;
    private Vec3 head;

    public Approach(Vec3 target, RandomSource random, int duration) {
        this.target = target;
        this.random = random;
        // Clamped to at least 20 ticks, which also keeps progress() from dividing by zero.
        this.duration = Math.max(20, duration);

        double angle = random.m_188500_() * Math.PI * 2;
        // The start radius is START_MIN plus a random share of START_SPAN, so 6 to 11 blocks when
        // the draw lies in 0..1.
        double start_distance = START_MIN + random.m_188500_() * START_SPAN;
        this.start = target.m_82520_(
                Math.cos(angle) * start_distance, 0, Math.sin(angle) * start_distance);
        this.head = start;

        // Bow perpendicular to the start->target line: the control point sits
        // off the straight line, on a random side, and the curve swings wide.
        Vec3 toward = target.m_82546_(start);
        // This is (x, z) turned a quarter turn in the horizontal plane. toward is at least
        // START_MIN long, so the normalised vector is never zero.
        Vec3 side = new Vec3(-toward.f_82481_, 0, toward.f_82479_).m_82541_();
        // The offset is up to 0.275 of the start distance to either side. At a distance of 10 that
        // is up to 2.75 blocks.
        this.bow = side.m_82490_((random.m_188500_() - 0.5) * start_distance * 0.55);
    }

    /** Age into the approach, 0..1. */
    public float progress() {
        return Mth.m_14036_((float) age / duration, 0f, 1f);
    }

    /** The nibble zone — close enough to be nosing the bobber. */
    public boolean nosing() {
        // With a 100-tick approach, this holds from tick 79 on.
        return progress() > 0.78f;
    }

    public boolean arrived() {
        return age >= duration;
    }

    /** Advance one server tick. Returns true on the ticks where the nosing
     *  fish plays a nibble sound. */
    public boolean tick(ServerLevel level) {
        age++;
        float t = progress();
        // Smoothstep: accelerate in, settle onto the bobber.
        float eased = t * t * (3f - 2f * t);
        head = curve(eased);

        if (age % WAKE_INTERVAL == 0) emitWake(level, t);

        if (!nosing()) return false;
        // A short, quiet tap every nine ticks.
        if (age % 9 == 0) {
            level.m_6263_(null, target.f_82479_, target.f_82480_, target.f_82481_, FCSounds.NIBBLE,
                    SoundSource.NEUTRAL, 0.22f, 0.7f + random.m_188501_() * 0.2f);
            return true;
        }
        return false;
    }

    private Vec3 curve(float t) {
        // The control point is the start-target midpoint shifted by bow. It is rebuilt on every
        // call.
        Vec3 membrane = start.m_82549_(target).m_82490_(0.5).m_82549_(bow);
        double inverse = 1f - t;
        // (1-t)^2*start + 2(1-t)t*control + t^2*target gives exactly start at t=0 and target at
        // t=1.
        return start.m_82490_(inverse * inverse)
                .m_82549_(membrane.m_82490_(2 * inverse * t))
                .m_82549_(target.m_82490_((double) t * t));
    }

    private void emitWake(ServerLevel level, float t) {
        // A thin trickle, not a sheet: the trail has to follow the head without
        // painting the pond.
        level.m_8767_(ParticleTypes.f_123795_, head.f_82479_, head.f_82480_ - 0.05, head.f_82481_,
                2, 0.06, 0.02, 0.06, 0.0);
        // The wake thresholds read raw progress, not the eased value used for the head position.
        if (t > 0.45f) {
            level.m_8767_(ParticleTypes.f_123816_, head.f_82479_, head.f_82480_ + 0.02, head.f_82481_,
                    1, 0.05, 0.0, 0.05, 0.0);
        }
        // Late in the approach a heavier swirl hints that a bite is near.
        if (t > 0.70f) {
            level.m_8767_(ParticleTypes.f_123769_, head.f_82479_, head.f_82480_ + 0.05,
                    head.f_82481_, 2, 0.10, 0.0, 0.10, 0.01);
        }
    }
}
