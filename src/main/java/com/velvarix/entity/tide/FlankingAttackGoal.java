package com.velvarix.entity.tide;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * A tidespawn attack goal: close to melee reach at a bearing fixed from the mob's own identity (so a pack fans out
 * around the target instead of stacking on one spot), hold position, swing on a cooldown the kind's damage tunes.
 */
public class FlankingAttackGoal extends Goal {

    private final TidespawnEntity mob;
    /** A fixed compass bearing, spread per mob so a pack does not approach from one side. */
    private final double bearing;
    private int repathCooldown;
    private int swingCooldown;

    public FlankingAttackGoal(TidespawnEntity mob) {
        this.mob = mob;
        // Taking the low UUID bits mod 360 gives a whole degree from 0 to 359; abs is needed
        // because Java's % keeps the sign of a negative dividend. The result is then converted to
        // radians.
        this.bearing = Math.abs(mob.m_20148_().getLeastSignificantBits() % 360) * Math.PI / 180.0;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = this.mob.m_5448_();

        // The goal is only allowed while the mob is not staggered, so a stagger value above zero
        // cuts an attack short on the next check.
        return target != null && target.m_6084_() && this.mob.stagger() <= 0;
    }

    @Override
    public boolean m_8045_() {
        return this.m_8036_();
    }

    @Override
    public void m_8041_() {
        this.mob.m_21573_().m_26573_();
        this.mob.m_21561_(false);
    }

    @Override
    public void m_8056_() {
        this.mob.m_21561_(true);
        this.repathCooldown = 0;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.mob.m_5448_();

        if (target == null) {
            return;
        }

        this.mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

        double reach = this.reach(target);
        double distanceSq = this.mob.m_20280_(target);
        // Melee counts only when the mob is within reach horizontally and in line of sight, with a
        // vertical gap under 2.2 blocks, so a target on a ledge above is still approached rather
        // than swung at.
        boolean inReach = distanceSq <= reach * reach
                && Math.abs(target.m_20186_() - this.mob.m_20186_()) < 2.2
                && this.mob.m_21574_().m_148306_(target);

        if (inReach) {
            // Navigation stops while in reach so the mob holds its flanking spot instead of
            // pushing into the target.
            this.mob.m_21573_().m_26573_();

            // The cooldown counts down only while in reach; on the first contact it is zero or
            // below, so the first swing lands at once.
            if (--this.swingCooldown <= 0) {
                this.swingCooldown = this.swingInterval();
                this.mob.m_6674_(InteractionHand.MAIN_HAND);
                this.mob.m_5496_(SoundEvents.f_12317_, 0.5F, 0.7F + this.mob.m_217043_().m_188501_() * 0.3F);

                if (this.mob.m_7327_(target)) {
                    this.mob.m_5496_(this.mob.attackSound(), 0.9F, 0.85F + this.mob.m_217043_().m_188501_() * 0.3F);
                }
            }

            return;
        }

        if (--this.repathCooldown <= 0) {
            // Repathing every 10 ticks keeps pathfinding cost down while still following a moving
            // target.
            this.repathCooldown = 10;

            Vec3 approach = this.approachPoint(target);

            this.mob.m_21573_().m_26519_(approach.f_82479_, approach.f_82480_, approach.f_82481_, 1.0D);
        }
    }

    /**
     * A point on the mob's bearing around the target, closing the radius as the mob gets near so it ends up in
     * melee instead of orbiting at a distance.
     */
    private Vec3 approachPoint(LivingEntity target) {
        double distance = this.mob.m_20270_(target);
        // The ring shrinks as the mob closes: at distance 8 it is min(2.6, 6 * 0.55 = 3.3) = 2.6,
        // at 4 it is 1.1, and at 2 or less it is 0, which is the target's own position.
        double ring = Math.min(2.6, Math.max(0.0, distance - 2.0) * 0.55);

        return target.m_20182_().m_82520_(
                Math.cos(this.bearing) * ring,
                0.0,
                Math.sin(this.bearing) * ring);
    }

    private double reach(LivingEntity target) {
        // Half of each entity's width plus 1.1, so two mobs 0.6 wide get a reach of 1.7 measured
        // between their centres.
        return this.mob.m_20205_() * 0.5 + target.m_20205_() * 0.5 + 1.1;
    }

    /** Harder-hitting kinds swing less often; never faster than every 8 ticks. */
    private int swingInterval() {
        // For example, damage 5 gives round(20) = 20 ticks, and damage 1 gives 4, which is raised
        // to the floor of 8.
        return Math.max(8, Math.round(this.mob.kind().damage() * 4.0F));
    }
}
