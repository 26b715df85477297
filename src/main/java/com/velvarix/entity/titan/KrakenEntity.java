/*
 * Kraken sea titan on the squid body. Each tick it updates and shows the boss bar through the
 * shared SeaTitan helpers, checks the leash, steers toward the nearest player, and on fixed tick
 * counts quakes and lashes. lash() pools nearby ships and players into one list and hits one of
 * them at random. Incoming damage goes through SeaTitan.throughScales and is then cut to 55%. The
 * bar's player set is edited both by track() and by the three viewer and removal hooks at the end.
 */
package com.velvarix.entity.titan;

import com.velvarix.entity.ShipEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * THE KRAKEN — a sea titan built on the squid, so she already swims.
 *
 *   - she swims for the nearest player within 48 blocks, keeping below them;
 *   - a LASH every 12 ticks takes a random ship or player in reach: a blow to a ship's hull, or a hit,
 *     armour wear and a shove for a player;
 *   - a QUAKE every 50 ticks, while a player is near, batters the ships and players around her.
 */
public class KrakenEntity extends Squid implements SeaTitan {

    private final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237115_("entity.velvarix.kraken"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_20);

    private static final int LASH_EVERY = 12;     // ticks between grasps
    private static final int LASH_SHIP = 2;
    private static final float LASH_PLAYER = 10f;
    private static final float LASH_WEAR = 0.035f;

    public KrakenEntity(EntityType<? extends KrakenEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1400.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 64.0D);
    }

    @Override public String titanId() { return "kraken"; }
    @Override public ServerBossEvent bar() { return bar; }

    @Override
    protected void m_8099_() {
        // pure hunter: no peaceful squid AI to get in the way
    }

    /**
     * Returns false for every distance, so the only end this class gives itself is the leash in
     * SeaTitan.expired.
     */
    @Override public boolean m_6785_(double dist) { return false; }

    @Override
    public void m_8107_() {
        // The inherited squid update runs first, then the titan logic; on a non-server level the
        // method stops right after it.
        super.m_8107_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // track() runs before the leash check, so the bar is current even on the tick she expires;
        // an expired titan calls m_146870_ and skips quake and lash.
        SeaTitan.track(this, bar);
        if (SeaTitan.expired(this)) { m_146870_(); return; }

        // prey may be null; the steering and the quake both need it, but the lash does not.
        Player prey = level.m_45930_(this, 48);
        if (prey != null && this.m_20069_()) {
            // Aims at a point 3 blocks below the player, divides by the length (floored at 0.001
            // so a zero vector cannot divide by zero), and scales to 0.22. Math.min(0, y) keeps
            // the vertical part at zero or below, so this steering never lifts her: to = (6, 8, 0)
            // gives (0.132, 0, 0), while (6, -8, 0) gives (0.132, -0.176, 0).
            Vec3 to = prey.m_20182_().m_82520_(0, -3, 0).m_82546_(m_20182_());
            double len = Math.max(0.001, to.m_82553_());
            m_29958_((float) (to.f_82479_ / len * 0.22), (float) (Math.min(0, to.f_82480_) / len * 0.22), (float) (to.f_82481_ / len * 0.22));
        }
        // Ships within 18 take 3 before hull armour, and players within 14 take 11 and are thrown
        // up.
        if (f_19797_ % 50 == 0 && prey != null) {
            SeaTitan.quake(this, 18, 3, 14, 11f);
            level.m_8767_(ParticleTypes.f_123765_, m_20185_(), m_20186_() + 2, m_20189_(), 60, 4, 2, 4, 0.05);
            level.m_5594_(null, m_20183_(), SoundEvents.f_11880_, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
        if (f_19797_ % LASH_EVERY == 0) lash(level);
    }

    /** Grabs a random ship or player in reach. */
    private void lash(ServerLevel level) {
        // Ships and players share one list, so every candidate has an equal chance: with 3 ships
        // and 1 player in reach the player is picked 1 time in 4. The two boxes differ, ships 16
        // across and 8 up, players 14 across and 10 up.
        List<Entity> reach = new ArrayList<>();
        reach.addAll(level.m_6443_(ShipEntity.class, m_20191_().m_82377_(16, 8, 16),
                s -> s.atSea() && !s.m_213877_() && !s.wrecked()));
        reach.addAll(level.m_6443_(ServerPlayer.class, m_20191_().m_82377_(14, 10, 14),
                p -> !p.m_7500_() && !p.m_5833_() && p.m_6084_()));
        // Nothing in reach means no strike, no arc and no sound.
        if (reach.isEmpty()) return;
        Entity hit = reach.get(f_19796_.m_188503_(reach.size()));
        if (hit instanceof ShipEntity ship) {
            SeaTitan.strikeShip(this, ship, LASH_SHIP);
        } else if (hit instanceof ServerPlayer p) {
            p.f_19802_ = 0;
            p.m_6469_(m_269291_().m_269333_(this), LASH_PLAYER);
            // Each armour piece loses 3.5% of its durability, at least 4 points: a piece with 363
            // durability loses round(12.7) = 13.
            SeaTitan.crackArmour(p, LASH_WEAR);
            // Flattens the push to the horizontal and scales it to 0.6. A player almost straight
            // above her (squared length up to 1e-4) keeps the tiny vector and gets only the fixed
            // 0.35 lift.
            Vec3 away = p.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
            if (away.m_82556_() > 1e-4) away = away.m_82541_().m_82490_(0.6);
            p.m_5997_(away.f_82479_, 0.35, away.f_82481_);
            p.f_19864_ = true;
        }
        // an arc of particles from her to the target so the lash reads
        Vec3 from = m_20182_().m_82520_(0, m_20206_() * 0.4, 0), to = hit.m_20182_().m_82520_(0, 0.6, 0);
        // Eleven points at fractions 0 to 1.0 between her body (40% of her height up) and the
        // target; sin(i/10·π)·2 bows the line upward, 0 at both ends and 2 blocks at i = 5.
        for (int i = 0; i <= 10; i++) {
            Vec3 p = from.m_165921_(to, i / 10.0);
            level.m_8767_(ParticleTypes.f_123765_, p.f_82479_, p.f_82480_ + Math.sin(i / 10.0 * Math.PI) * 2, p.f_82481_, 2, 0.15, 0.15, 0.15, 0);
        }
        level.m_8767_(ParticleTypes.f_123769_, to.f_82479_, to.f_82480_, to.f_82481_, 20, 0.6, 0.3, 0.6, 0.2);
        level.m_5594_(null, hit.m_20183_(), SoundEvents.f_12314_, SoundSource.HOSTILE, 1.4f, 0.5f);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The 55% cut comes after the scale table: a cannonball dealing 20 lands 11, a blast
        // dealing 20 lands 5.5, and a player's 10 lands 0.33.
        return super.m_6469_(source, SeaTitan.throughScales(this, source, amount) * 0.55f);
    }

    @Override public void m_6457_(ServerPlayer p) { super.m_6457_(p); bar.m_6543_(p); }
    @Override public void m_6452_(ServerPlayer p) { super.m_6452_(p); bar.m_6539_(p); }
    /**
     * The bar is cleared before the inherited removal runs.
     */
    @Override public void m_142687_(Entity.RemovalReason r) { bar.m_7706_(); super.m_142687_(r); }
}
