package com.velvarix.entity;

import com.velvarix.registry.FCEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Decorative seabird. It is not an AI mob: a parametric course (a loop with a
 * wobbling radius and a gentle climb and dive) is advanced each tick, and the
 * body banks into the turn and pitches with the climb. Long glides are
 * interrupted by a few wing-beats now and then.
 */
public class GullEntity extends Entity {

    // Flight course, owned and ticked here.
    public double cx, cy, cz;
    public double radius = 12.0;
    public double speed = 0.020;     // radians per tick; sign sets direction
    public double height;
    public double phase;
    public double angle;

    // Render animation state.
    public float roll, rollO;
    public float pitch, pitchO;
    public float beat, beatO;        // wing-beat phase
    public float flapping, flappingO; // 1 = in powered flight, 0 = soaring
    private float flapWant;
    private int glideTicks;

    public GullEntity(EntityType<? extends GullEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public GullEntity(Level level) {
        this(FCEntities.GULL.get(), level);
    }

    @Override
    protected void m_8097_() { }

    private Vec3 course(double th) {
        // Radius swings between 0.82 and 1.18 of radius, twice per loop; with radius 12 that is
        // about 9.8 to 14.2 blocks.
        double r = radius * (1.0 + 0.18 * Math.sin(th * 2.0 + phase)); // radius wobble
        // Altitude rises and falls 2.2 blocks around cy + height, one and a half cycles per loop.
        double y = cy + height + Math.sin(th * 1.5 + phase * 2.0) * 2.2; // gentle climb and dive
        return new Vec3(cx + Math.cos(th) * r, y, cz + Math.sin(th) * r);
    }

    @Override
    public void m_8119_() {
        // Previous values are copied before anything moves, so the renderer can interpolate from
        // last tick to this one.
        rollO = roll; pitchO = pitch; beatO = beat; flappingO = flapping;
        super.m_8119_();
        angle += speed;

        Vec3 now = course(angle);
        // Sampling six ticks ahead gives a tangent long enough to steer by without jitter from a
        // single-tick step.
        Vec3 ahead = course(angle + speed * 6.0);
        Vec3 d = ahead.m_82546_(now);    // heading and climb of the course tangent
        m_6034_(now.f_82479_, now.f_82480_, now.f_82481_); // advance along the parametric course

        // Yaw along the heading, turning gradually.
        float yaw = (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * 57.2957763671875);
        // Eases 35% of the way toward the course heading each tick instead of snapping.
        m_146922_(Mth.m_14189_(0.35F, m_146908_(), yaw));

        // Pitch into the climb or dive.
        double flat = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // Negated so a rising course gives a nose-up pitch in the entity's sign convention.
        float wantPitch = (float) (-Mth.m_14136_(d.f_82480_, flat) * 57.2957763671875);
        pitch += (wantPitch - pitch) * 0.15F;

        // Bank into the turn (turn rate = speed / radius).
        float bank = (float) Mth.m_14008_(-Math.signum(speed) * (Math.abs(speed) * 900.0 / Math.max(4.0, radius)) * 20.0, -38.0, 38.0);
        roll += (bank - roll) * 0.08F;

        // Long soaring glides, with a few quick wing-beats between; always beats
        // while climbing.
        if (--glideTicks <= 0) {
            boolean climb = d.f_82480_ > 0.02;
            // When not climbing, wing-beats are chosen one time in four; any climb steeper than
            // 0.02 per six ticks always beats.
            flapWant = (!climb && f_19796_.m_188503_(4) != 0) ? 0.0F : 1.0F;
            // Beating bouts last 20 to 49 ticks, glides 30 to 109.
            glideTicks = flapWant > 0.0F ? 20 + f_19796_.m_188503_(30) : 30 + f_19796_.m_188503_(80);
        }
        flapping += (flapWant - flapping) * 0.10F;
        // Beat phase always advances, so flapping only scales how much of it shows.
        beat += 0.55F + f_19796_.m_188501_() * 0.04F;
    }

    public void place(double x, double y, double z) {
        m_6034_(x, y, z);
        // Setting previous and old positions too stops the first frame from interpolating from the
        // origin.
        f_19854_ = x; f_19855_ = y; f_19856_ = z;
        f_19790_ = x; f_19791_ = y; f_19792_ = z;
    }

    public void start() {
        // Snaps onto the course at the current angle, so the first tick does not jump.
        Vec3 p = course(angle);
        place(p.f_82479_, p.f_82480_, p.f_82481_);
    }

    @Override
    public boolean m_6783_(double dist) { return dist < 25600.0; }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
