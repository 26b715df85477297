/*
 * Leviathan sea titan on the Elder Guardian body. One overridden method does the whole server-side
 * routine: bar upkeep and the leash through SeaTitan, a wide quake on a 60-tick count while a
 * player is within 40 blocks, and a blow to the nearest ship on an offset 40-tick count. Incoming
 * damage goes through SeaTitan.throughScales and is then cut to 45%. As with the other titans, the
 * boss bar gains and loses viewers both through track() and through the hooks at the end.
 */
package com.velvarix.entity.titan;

import com.velvarix.entity.ShipEntity;

import java.util.Comparator;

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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * THE LEVIATHAN — a sea titan built on the Elder Guardian.
 *
 *   - every three seconds, while a player is within 40 blocks, she quakes the water, battering every
 *     ship and player in range;
 *   - every two seconds she strikes the nearest ship within reach.
 */
public class LeviathanEntity extends ElderGuardian implements SeaTitan {

    private final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237115_("entity.velvarix.leviathan"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_20);

    public LeviathanEntity(EntityType<? extends LeviathanEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 2000.0D)
                .m_22268_(Attributes.f_22281_, 32.0D)
                .m_22268_(Attributes.f_22279_, 0.5D)
                .m_22268_(Attributes.f_22284_, 12.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 64.0D);
    }

    @Override public String titanId() { return "leviathan"; }
    @Override public ServerBossEvent bar() { return bar; }

    /**
     * Returns false for every distance; the leash in SeaTitan.expired is the only end given here.
     */
    @Override public boolean m_6785_(double dist) { return false; }

    /**
     * super is never called, so whatever the inherited version of this method does is skipped
     * entirely.
     */
    @Override
    protected void m_8024_() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        SeaTitan.track(this, bar);
        // Once expired() holds, m_146870_ is called and neither attack runs that tick.
        if (SeaTitan.expired(this)) { m_146870_(); return; }
        if (f_19797_ % 60 == 0 && level.m_45930_(this, 40) != null) {
            // Ships within 26 take 5 before hull armour; players within 18 take 20 and are thrown
            // upward.
            SeaTitan.quake(this, 26, 5, 18, 20f);
            level.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 3, m_20189_(), 200, 8, 1, 8, 0.4);
            level.m_8767_(ParticleTypes.f_175827_, m_20185_(), m_20186_() + 2, m_20189_(), 40, 6, 1, 6, 0.1);
            level.m_5594_(null, m_20183_(), SoundEvents.f_11878_, SoundSource.HOSTILE, 2.0f, 0.5f);
        }
        // The offset of 15 keeps the strike off quake ticks: strikes fall on 15, 55, 95, … which
        // are all odd, while quakes fall on multiples of 60, so both never land on the same tick.
        if (f_19797_ % 40 == 15) {
            // Among ships at sea, not removed and not wrecked in a 10-wide, 8-high box, the one
            // with the smallest squared distance is chosen; the ranking is the same as by true
            // distance.
            var nearest = level.m_6443_(ShipEntity.class, m_20191_().m_82377_(10, 8, 10),
                    s -> s.atSea() && !s.m_213877_() && !s.wrecked()).stream()
                    .min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
            if (nearest != null) {
                // Base 2, scaled by the hull's armour in SeaClash and rounded, never below 1.
                SeaTitan.strikeShip(this, nearest, 2);
                level.m_8767_(ParticleTypes.f_123769_, nearest.m_20185_(), nearest.m_20186_() + 0.5, nearest.m_20189_(), 40, 2, 0.5, 2, 0.3);
                level.m_5594_(null, nearest.m_20183_(), SoundEvents.f_12601_, SoundSource.HOSTILE, 1.2f, 0.6f);
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The 45% cut follows the scale table, so a 20-point cannonball lands 9 and a 20-point
        // blast lands 4.5.
        return super.m_6469_(source, SeaTitan.throughScales(this, source, amount) * 0.45f);
    }

    @Override public void m_6457_(ServerPlayer p) { super.m_6457_(p); bar.m_6543_(p); }
    @Override public void m_6452_(ServerPlayer p) { super.m_6452_(p); bar.m_6539_(p); }
    /**
     * Clearing the bar comes before the inherited removal.
     */
    @Override public void m_142687_(Entity.RemovalReason r) { bar.m_7706_(); super.m_142687_(r); }
}
