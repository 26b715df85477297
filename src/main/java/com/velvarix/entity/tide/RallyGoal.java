/*
 * Drives a howler that has a live target and at least one other live tidespawn within RADIUS.
 * Between howls it faces the target and backs away with sideways steps. After 40 calls at start,
 * and PERIOD calls after each howl, it stands still for HOWL + 1 calls with flag 4 set and
 * particles widening. It then buffs the nearby tidespawn, calls Occupation.reinforce and resets
 * the cooldown. Stopping clears flag 4, halts navigation and cancels any howl in progress.
 */
package com.velvarix.entity.tide;

import com.velvarix.saga.Occupation;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * The howler's goal: while it has a target and kin nearby, it keeps away from the target and periodically howls,
 * buffing the tidespawn around it.
 */
public class RallyGoal extends Goal {

    private static final double RADIUS = 12.0D;
    /**
     * This is the cooldown after each finished howl; a restart of the goal resets it to 40
     * instead.
     */
    private static final int PERIOD = 200;
    private static final int HOWL = 30;
    private static final double SAFE = 11.0D;

    private final TidespawnEntity mob;
    private int cooldown;
    /**
     * A value of -1 means no howl is in progress; values from HOWL down to 0 count the howl down.
     */
    private int howling = -1;
    /**
     * Counts down the calls until the next forced flee repath; it is reset to 30 each time one is
     * issued.
     */
    private int strafe;

    public RallyGoal(TidespawnEntity mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (this.mob.kind() != TideKind.HOWLER || this.mob.stagger() > 0) {
            return false;
        }

        LivingEntity target = this.mob.m_5448_();

        if (target == null || !target.m_6084_()) {
            return false;
        }

        // The howler is excluded from the kin check, so a lone howler never starts. Since the
        // continue check reuses this one, losing the last companion ends the goal.
        return !this.mob.m_9236_().m_6443_(TidespawnEntity.class, this.mob.m_20191_().m_82400_(RADIUS),
                other -> other != this.mob && other.m_6084_()).isEmpty();
    }

    @Override
    public boolean m_8045_() {
        return this.m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        this.cooldown = 40;
        this.howling = -1;
    }

    @Override
    public void m_8041_() {
        this.mob.setFlag((byte) 4, false);
        this.mob.m_21573_().m_26573_();
        this.howling = -1;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.mob.m_5448_();

        if (target == null) {
            return;
        }

        this.mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

        /* Stands still while howling. */
        if (this.howling >= 0) {
            this.mob.m_21573_().m_26573_();

            if (this.mob.m_9236_() instanceof ServerLevel level && this.howling % 2 == 0) {
                // When howling is 30 the spread is 1.0; when it reaches 0 the spread is 1.0 + 30 *
                // 0.12 = 4.6. Particles are only emitted on even counts.
                double spread = 1.0D + (HOWL - this.howling) * 0.12D;

                /* The particles spread wider as the howl goes on. */
                level.m_8767_(ParticleTypes.f_235898_, this.mob.m_20185_(), this.mob.m_20186_() + 1.4D, this.mob.m_20189_(), 4, spread, 0.3D, spread, 0.01D);
            }

            // The rally fires on the call that takes howling from 0 to -1, which is 31 calls after
            // the howl starts.
            if (--this.howling < 0) {
                this.rally();
                this.mob.setFlag((byte) 4, false);
                this.cooldown = PERIOD;
            }

            return;
        }

        // Fleeing runs on every call without a howl in progress, including the one that starts a
        // howl.
        this.flee(target);

        if (this.cooldown > 0) {
            this.cooldown--;

            return;
        }

        this.howling = HOWL;
        this.mob.setFlag((byte) 4, true);
        this.mob.m_9236_().m_5594_(null, this.mob.m_20183_(), SoundEvents.f_215769_, SoundSource.HOSTILE, 1.0F, 1.4F);
    }

    /** Backs away from the target with a random sideways step. */
    private void flee(LivingEntity target) {
        double distance = this.mob.m_20270_(target);

        // Beyond SAFE, a path that is still running is left alone; a new spot is chosen when the
        // howler is close or its path has ended.
        if (distance > SAFE && !this.mob.m_21573_().m_26571_()) {
            return;
        }

        if (--this.strafe > 0 && !this.mob.m_21573_().m_26571_()) {
            return;
        }

        this.strafe = 30;

        // The destination is 7 along away plus 3 along away turned a quarter turn, with the coin
        // flip choosing the side. For example, with away = (1, 0, 0) and side 1, the offset is (7,
        // 0, 3).
        Vec3 away = this.mob.m_20182_().m_82546_(target.m_20182_()).m_82541_();
        int side = this.mob.m_217043_().m_188499_() ? 1 : -1;

        Vec3 to = this.mob.m_20182_().m_82520_(
                away.f_82479_ * 7.0D - away.f_82481_ * side * 3.0D,
                0.0D,
                away.f_82481_ * 7.0D + away.f_82479_ * side * 3.0D);

        this.mob.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 1.25D);
    }

    private void rally() {
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        List<TidespawnEntity> kin = level.m_45976_(TidespawnEntity.class, this.mob.m_20191_().m_82400_(RADIUS));

        // Every other tidespawn in range gets both effects for 400 with amplifier 0; the howler
        // itself gets neither.
        for (TidespawnEntity other : kin) {
            if (other == this.mob) {
                continue;
            }

            other.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 400, 0, false, true));
            other.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 400, 0, false, true));
        }

        // Reinforcement runs once per completed howl, after the effects have been handed out.
        Occupation.reinforce(level, this.mob);

        level.m_8767_(ParticleTypes.f_235902_, this.mob.m_20185_(), this.mob.m_20186_() + 1.2D, this.mob.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }
}
