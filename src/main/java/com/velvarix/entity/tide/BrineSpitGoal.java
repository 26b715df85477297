package com.velvarix.entity.tide;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Lurker's ranged pressure: it marks the target's position and telegraphs a
 * brine splash there. A ring contracts toward that point, then the splash lands
 * in an area, dealing contact damage and applying an effect to players caught in
 * it. Between shots it holds a preferred band (backs off when crowded, closes
 * when far) and strafes, so the player has a window to leave the landing zone.
 */
public class BrineSpitGoal extends Goal {

    private static final double NEAR = 6.0;     // back off inside this
    private static final double FAR = 13.0;     // close when beyond this
    private static final int TELEGRAPH = 22;    // ticks of visible windup
    private static final double SPLASH = 2.1;   // landing radius (blocks)

    private final TidespawnEntity mob;
    private int cooldown;
    private int windup = -1;
    private Vec3 mark;
    private int strafe;

    public BrineSpitGoal(TidespawnEntity mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Staggered Lurkers drop the goal, which also ends any windup through the stop handler.
        if (mob.kind() != TideKind.LURKER || mob.stagger() > 0) return false;
        LivingEntity t = mob.m_5448_();
        return t != null && t.m_6084_();
    }

    @Override
    public boolean m_8045_() { return m_8036_(); }

    /**
     * Ticking every tick keeps the windup count and ring animation in real ticks.
     */
    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        cooldown = 20;
        windup = -1;
        mark = null;
    }

    @Override
    public void m_8041_() {
        mob.setFlag((byte) 1, false);
        mob.m_21573_().m_26573_();
        windup = -1;
        mark = null;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) return;
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double d = mob.m_20270_(target);

        // During windup the mob stands still and nothing else runs until the splash lands.
        if (windup >= 0) {
            mob.m_21573_().m_26573_();
            if (mob.m_9236_() instanceof ServerLevel server && mark != null) ring(server, mark, windup);
            if (--windup <= 0) {
                splash();
                windup = -1; mark = null;
                mob.setFlag((byte) 1, false);
                // Next shot waits 55 to 84 ticks after landing.
                cooldown = 55 + mob.m_217043_().m_188503_(30);
            }
            return;
        }

        keepDistance(target, d);

        if (cooldown > 0) { cooldown--; return; }
        // A shot starts only with line of sight and within 4 blocks beyond FAR, so the mark is
        // taken where the target stands now.
        if (d > FAR + 4.0 || !mob.m_21574_().m_148306_(target)) return;
        mark = target.m_20182_();
        windup = TELEGRAPH;
        mob.setFlag((byte) 1, true);
        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_11821_, SoundSource.HOSTILE, 1.0F, 0.7F);
    }

    /**
     * Holds the Lurker at a preferred distance: inside {@link #NEAR} it backs off,
     * beyond {@link #FAR} it closes, otherwise it steps to one side, flipping
     * direction periodically so it circles the target.
     */
    private void keepDistance(LivingEntity target, double d) {
        if (--strafe <= 0) strafe = 40 + mob.m_217043_().m_188503_(40);
        // Side flips only across the 40-tick boundary of the reset value, so a count of 40 to 79
        // starts on one side and turns over partway.
        int side = (strafe / 40) % 2 == 0 ? 1 : -1;

        if (d < NEAR) {
            Vec3 away = mob.m_20182_().m_82546_(target.m_20182_()).m_82541_();
            // Backs 5 blocks straight away plus a one-block sideways step on the current side.
            Vec3 to = mob.m_20182_().m_82520_(away.f_82479_ * 5.0 + away.f_82481_ * side, 0.0, away.f_82481_ * 5.0 - away.f_82479_ * side);
            mob.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 1.15);
        } else if (d > FAR) {
            mob.m_21573_().m_5624_(target, 1.0);
        } else if (mob.m_21573_().m_26571_()) {
            Vec3 out = target.m_20182_().m_82546_(mob.m_20182_()).m_82541_();
            // A 3-block step perpendicular to the line to the target.
            Vec3 to = mob.m_20182_().m_82520_(-out.f_82481_ * 3.0 * side, 0.0, out.f_82479_ * 3.0 * side);
            mob.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 0.85);
        }
    }

    /** A ring of particles that contracts onto the landing spot as the shot winds up. */
    private void ring(ServerLevel level, Vec3 m, int left) {
        // Ring shrinks from the full splash radius at windup start to 35% of it as windup reaches
        // zero.
        double r = SPLASH * (0.35 + 0.65 * (left / (double) TELEGRAPH));
        int n = 10;
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2.0 * i / n;
            level.m_8767_(ParticleTypes.f_123769_, m.f_82479_ + Math.cos(a) * r, m.f_82480_ + 0.15, m.f_82481_ + Math.sin(a) * r,
                    1, 0, 0, 0, 0.0);
        }
    }

    private void splash() {
        if (mark == null || !(mob.m_9236_() instanceof ServerLevel level)) return;
        level.m_8767_(ParticleTypes.f_235900_, mark.f_82479_, mark.f_82480_ + 0.3, mark.f_82481_, 24, 1.05, 0.2, 1.05, 0.02);
        level.m_6263_(null, mark.f_82479_, mark.f_82480_, mark.f_82481_, SoundEvents.f_11917_, SoundSource.HOSTILE, 1.1F, 0.6F);

        // Hit box is 4.2 blocks square, reaching 1 below and 1.6 above the mark.
        AABB box = new AABB(mark.m_82520_(-SPLASH, -1.0, -SPLASH), mark.m_82520_(SPLASH, 1.6, SPLASH));
        float dmg = (float) mob.m_21133_(Attributes.f_22281_);
        for (Player p : level.m_45976_(Player.class, box)) {
            // Creative and spectator players are skipped.
            if (p.m_7500_() || p.m_5833_()) continue;
            p.m_6469_(mob.m_269291_().m_269333_(mob), dmg);
            // Three seconds of the effect at amplifier 1.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, true));
        }
    }
}
