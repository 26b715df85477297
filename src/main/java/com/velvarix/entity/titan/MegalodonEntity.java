/*
 * Megalodon sea titan on the Dolphin body. Each tick it updates and shows the bar, checks the
 * leash, picks the nearest eligible player and, if one exists, runs hunt(). hunt() either lets a
 * running lunge play out while testing for contact, or steers her under the player and starts a
 * new lunge once the cooldown has run down and she is close. A lunge that connects calls bite(),
 * which hurts the player, adds two effects and strikes a nearby ship. Two counters shared across
 * ticks, biteIn and lunging, carry the cooldown and the lunge between calls.
 */
package com.velvarix.entity.titan;

import com.velvarix.entity.ShipEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * THE MEGALODON — a sea titan built on the Dolphin, so she already swims.
 *
 * She hunts the nearest player within 40 blocks, swimming just beneath them and lunging to bite:
 *
 *   - a lunge at most every 36 ticks, once she is within 9 blocks;
 *   - the bite also strikes whichever ship the target rides or is beside.
 */
public class MegalodonEntity extends Dolphin implements SeaTitan {

    private final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237115_("entity.velvarix.megalodon"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_20);

    private static final float BITE = 34f;
    private static final int BITE_SHIP = 3;
    private static final int BITE_EVERY = 36;   // ticks between lunges
    private static final double LUNGE_FROM = 9.0;   // horizontal distance to start a lunge
    private static final double BITE_REACH = 6.5;

    /**
     * biteIn counts hunting ticks down to the next allowed lunge; lunging holds the ticks left in
     * the current lunge, where 0 means none is running.
     */
    private int biteIn = BITE_EVERY;
    private int lunging;

    public MegalodonEntity(EntityType<? extends MegalodonEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1200.0D)
                .m_22268_(Attributes.f_22279_, 1.4D)
                .m_22268_(Attributes.f_22281_, 34.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 48.0D);
    }

    @Override public String titanId() { return "megalodon"; }
    @Override public ServerBossEvent bar() { return bar; }

    @Override
    protected void m_8099_() {
        // The inherited goals are not registered, since super is not called; only these two run,
        // and the tick's own steering overrides them while there is prey.
        this.f_21345_.m_25352_(4, new RandomSwimmingGoal(this, 1.0D, 10));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 12.0f));
    }

    @Override public boolean m_6040_() { return true; }
    @Override public boolean m_6785_(double dist) { return false; }
    @Override public int m_20146_() { return this.m_6062_(); }   // never runs out of air

    @Override
    public void m_8107_() {
        // The inherited update runs first; everything after it is server-only.
        super.m_8107_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        SeaTitan.track(this, bar);
        if (SeaTitan.expired(this)) { m_146870_(); return; }

        ServerPlayer prey = prey(level);
        // prey is passed to m_6710_ on every tick, null included.
        m_6710_(prey);
        if (prey != null) hunt(level, prey);

        // A tiny quake: ships within 4 take 1 before armour, and a player damage of 0 makes
        // quake() leave the players alone.
        if (f_19797_ % 25 == 0) SeaTitan.quake(this, 4, 1, 0, 0f);
        if (f_19797_ % 120 == 0 && prey != null)
            level.m_5594_(null, m_20183_(), SoundEvents.f_12363_, SoundSource.HOSTILE, 1.6f, 0.6f);
    }

    /** The nearest living player within 40 blocks who is neither creative nor spectating. */
    private ServerPlayer prey(ServerLevel level) {
        // bestD starts at 40² = 1600 against squared distances, so nobody beyond 40 blocks is
        // chosen; the strict < keeps the earlier player on a tie.
        ServerPlayer best = null; double bestD = 40 * 40;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_7500_() || p.m_5833_() || !p.m_6084_()) continue;
            double d = p.m_20280_(this);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    private void hunt(ServerLevel level, ServerPlayer prey) {
        Vec3 to = prey.m_20182_().m_82546_(m_20182_());
        double flat = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        // atan2 in degrees minus 90 gives the heading: a player due +z gives 90 − 90 = 0. m_14148_
        // moves her yaw toward it with a step of 12, and body and head are then matched to it.
        float yaw = (float) (Mth.m_14136_(to.f_82481_, to.f_82479_) * 57.2957763671875) - 90;
        this.m_146922_(Mth.m_14148_(this.m_146908_(), yaw, 12f));
        this.f_20883_ = this.m_146908_();
        this.f_20885_ = this.m_146908_();
        // The cooldown only falls while she has prey, since hunt() runs only then, and it stops at
        // 0.
        if (--biteIn < 0) biteIn = 0;

        // During a lunge there is no steering. Contact means within 6.5 blocks or her box, grown
        // by 1.5, overlapping the player's box. Contact bites once and ends the lunge; 14 ticks
        // without contact end it with no bite.
        if (lunging > 0) {
            lunging--;
            if (m_20270_(prey) <= BITE_REACH || m_20191_().m_82400_(1.5).m_82381_(prey.m_20191_())) {
                bite(level, prey);
                lunging = 0;
            }
            return;   // let the lunge carry her
        }

        // Leaving the water returns before steering and before the lunge test, so a lunge can only
        // start from the water.
        if (!this.m_20069_()) return;   // out of water she only drifts
        // Swim just beneath her quarry, kept under the water's surface.
        double wantY = Math.min(prey.m_20186_() - 1.5, waterTop(level) - 1.2);
        double speed = flat > 16 ? 0.55 : 0.42;
        Vec3 dir = new Vec3(to.f_82479_, 0, to.f_82481_);
        if (dir.m_82556_() > 1e-4) dir = dir.m_82541_();
        // Vertical speed is 15% of the gap, clamped to ±0.25: 4 blocks too low gives 0.6, clamped
        // to 0.25.
        double vy = Mth.m_14008_((wantY - m_20186_()) * 0.15, -0.25, 0.25);
        this.m_20334_(dir.f_82479_ * speed, vy, dir.f_82481_ * speed);

        // Within LUNGE_FROM blocks, leap at her prey.
        if (biteIn == 0 && flat <= LUNGE_FROM && Math.abs(prey.m_20186_() - m_20186_()) < 7) {
            // Aims at the player's mid-height with length 1.1; adding 0.35 and flooring at 0.45
            // means every leap rises: a level aim (y 0) gives 0.45, and a downward one (y −0.5)
            // gives 0.45 too.
            Vec3 at = prey.m_20182_().m_82520_(0, prey.m_20206_() * 0.5, 0).m_82546_(m_20182_());
            Vec3 leap = at.m_82541_().m_82490_(1.1);
            m_20334_(leap.f_82479_, Math.max(0.45, leap.f_82480_ + 0.35), leap.f_82481_);
            this.f_19812_ = true;
            lunging = 14;
            // The cooldown restarts at the leap, so the next lunge needs at least 36 more hunting
            // ticks whether this one bites or not.
            biteIn = BITE_EVERY;
            level.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 1, m_20189_(), 60, 1.5, 0.5, 1.5, 0.4);
            level.m_5594_(null, m_20183_(), SoundEvents.f_11917_, SoundSource.HOSTILE, 2.0f, 0.5f);
        }
    }

    /**
     * Climbs at most 12 blocks from her block, stopping when the fluid check on the block above
     * succeeds; the result is one above the last block reached, so at most 13 above where she
     * started.
     */
    private double waterTop(ServerLevel level) {
        BlockPos.MutableBlockPos at = m_20183_().m_122032_();
        for (int i = 0; i < 12; i++) {
            if (level.m_6425_(at.m_7494_()).m_76178_()) break;
            at.m_122184_(0, 1, 0);
        }
        return at.m_123342_() + 1.0;
    }

    private void bite(ServerLevel level, ServerPlayer prey) {
        prey.f_19802_ = 0;
        prey.m_6469_(m_269291_().m_269333_(this), BITE);
        // The two effects last 80 and 60 ticks, both at amplifier 1.
        prey.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 80, 1), this);
        prey.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), this);
        // Tear at the boat too — whichever ship the hunted rides, or whichever sits under them.
        if (prey.m_20202_() instanceof ShipEntity ship && ship.atSea()) {
            SeaTitan.strikeShip(this, ship, BITE_SHIP);
        } else {
            ShipEntity under = level.m_6443_(ShipEntity.class, prey.m_20191_().m_82377_(3, 2, 3),
                    s -> s.atSea() && !s.m_213877_()).stream().findFirst().orElse(null);
            if (under != null) SeaTitan.strikeShip(this, under, BITE_SHIP);
        }
        level.m_8767_(ParticleTypes.f_123798_, prey.m_20185_(), prey.m_20186_() + 1, prey.m_20189_(), 12, 0.4, 0.4, 0.4, 0.1);
        level.m_8767_(ParticleTypes.f_123797_, prey.m_20185_(), prey.m_20186_() + 1, prey.m_20189_(), 20, 0.5, 0.5, 0.5, 0.3);
        level.m_5594_(null, prey.m_20183_(), SoundEvents.f_11865_, SoundSource.HOSTILE, 2.0f, 0.6f);
        level.m_5594_(null, prey.m_20183_(), SoundEvents.f_12357_, SoundSource.HOSTILE, 1.6f, 0.7f);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The 70% cut follows the scale table: a 20-point blast lands 10 × 0.7 = 7.
        return super.m_6469_(source, SeaTitan.throughScales(this, source, amount) * 0.7f);
    }

    @Override public void m_6457_(ServerPlayer p) { super.m_6457_(p); bar.m_6543_(p); }
    @Override public void m_6452_(ServerPlayer p) { super.m_6452_(p); bar.m_6539_(p); }
    /**
     * The bar is cleared before the inherited removal runs.
     */
    @Override public void m_142687_(Entity.RemovalReason r) { bar.m_7706_(); super.m_142687_(r); }
}
