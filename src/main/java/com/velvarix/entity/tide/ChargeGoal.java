package com.velvarix.entity.tide;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Brute's signature: from mid range it telegraphs, then lunges in a straight
 * committed run. A hit deals heavy damage and knocks the target back; a charge
 * that connects with nothing (a whiff or a wall) staggers the Brute, opening a
 * punishable window. The charge commits, so it can be stepped aside, and a long
 * cooldown keeps it from firing back-to-back.
 */
public class ChargeGoal extends Goal {

    private static final int WINDUP = 26;       // ticks of visible telegraph
    private static final int RUN = 26;          // ticks of the charge itself
    private static final int WHIFF_STAGGER = 40; // stagger ticks on a whiff
    private static final double MIN_RANGE = 4.0;
    private static final double MAX_RANGE = 14.0;

    private final TidespawnEntity mob;
    private int cooldown;
    private int windup;
    private int running;
    private Vec3 heading = Vec3.f_82478_;
    private boolean connected;

    public ChargeGoal(TidespawnEntity mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        if (mob.kind() != TideKind.BRUTE || mob.stagger() > 0) return false;
        // Cooldown counts down only while the start check is polled.
        if (cooldown > 0) { cooldown--; return false; }
        LivingEntity t = mob.m_5448_();
        if (t == null || !t.m_6084_()) return false;
        double d = mob.m_20270_(t);
        // Needs the target strictly between 4 and 14 blocks and in sight.
        return d > MIN_RANGE && d < MAX_RANGE && mob.m_21574_().m_148306_(t);
    }

    @Override
    public boolean m_8045_() {
        // Keeps running through windup and the run even if the target moves out of range.
        return (windup > 0 || running > 0) && mob.m_5448_() != null;
    }

    /**
     * Ticking every tick keeps the windup and run lengths in real ticks.
     */
    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        windup = WINDUP;
        running = 0;
        connected = false;
        mob.m_21573_().m_26573_();
        mob.setFlag((byte) 1, true); // telegraph
        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12363_, SoundSource.HOSTILE, 1.1F, 0.65F);
    }

    @Override
    public void m_8041_() {
        mob.setFlag((byte) 1, false);
        mob.setFlag((byte) 2, false);
        windup = 0;
        running = 0;
        // Every end, hit or miss, sets a 90 to 149 tick cooldown.
        cooldown = 90 + mob.m_217043_().m_188503_(60);
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) return;

        if (windup > 0) {
            // Telegraph: face the target and stand still.
            mob.m_21563_().m_24960_(target, 40.0F, 40.0F);
            mob.m_21573_().m_26573_();
            if (mob.m_9236_() instanceof ServerLevel level && windup % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123762_, mob.m_20185_(), mob.m_20186_() + 0.2, mob.m_20189_(),
                        3, 0.3, 0.05, 0.3, 0.01);
            }
            if (--windup == 0) {
                // Heading is flattened to horizontal and fixed at launch, so the run does not
                // track the target.
                Vec3 toTarget = target.m_20182_().m_82546_(mob.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                // Target standing on top of the Brute gives no heading; the goal aborts into
                // cooldown.
                if (toTarget.m_82556_() < 0.01) { m_8041_(); return; }
                heading = toTarget.m_82541_();
                running = RUN;
                mob.setFlag((byte) 1, false);
                mob.setFlag((byte) 2, true); // charging
                mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12361_, SoundSource.HOSTILE, 1.2F, 0.8F);
            }
            return;
        }

        if (running <= 0) return;
        running--;

        // Shove forward at a steady clip, scaled by the mob's size.
        double speed = 0.42 * Math.min(1.4, mob.sizeScale());
        mob.m_20334_(heading.f_82479_ * speed, mob.m_20184_().f_82480_, heading.f_82481_ * speed);
        // Face the charge so the body telegraphs where it is going.
        mob.m_146922_((float) (Math.atan2(heading.f_82481_, heading.f_82479_) * 180.0 / Math.PI) - 90.0F);
        mob.f_20883_ = mob.m_146908_();
        mob.f_19812_ = true;

        // Strike the first thing it ploughs through.
        AABB box = mob.m_20191_().m_82400_(0.5);
        for (LivingEntity e : mob.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != mob && !(e instanceof TidespawnEntity))) {
            connected = true;
            e.m_6469_(mob.m_269291_().m_269333_(mob), (float) mob.m_21133_(Attributes.f_22281_) * 1.6F);
            e.m_147240_(1.6, -heading.f_82479_, -heading.f_82481_);
            mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12357_, SoundSource.HOSTILE, 1.2F, 0.8F);
            running = 0;
            // Only the first entity found is struck; the run ends on contact.
            break;
        }

        // A horizontal collision ends the run early and counts as a miss unless something was
        // struck.
        boolean hitWall = mob.f_19862_;
        if (running <= 0 || hitWall) {
            mob.setFlag((byte) 2, false);
            if (!connected) {
                // Whiffed or slammed a wall: staggered and open to a return strike.
                mob.stagger(WHIFF_STAGGER);
                if (mob.m_9236_() instanceof ServerLevel level) {
                    level.m_8767_(ParticleTypes.f_123797_, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(),
                            12, 0.4, 0.3, 0.4, 0.05);
                }
                mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12362_, SoundSource.HOSTILE, 1.0F, 1.0F);
            }
            running = 0;
        }
    }
}
