package com.velvarix.entity.tide;

import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.saga.Archipelago;
import com.velvarix.saga.Occupation;
import com.velvarix.saga.Threat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Tide Warden: a harbour boss with a boss bar, three phases, a telegraphed ground slam, calls
 * for reinforcements and a pull that drags nearby players towards it.
 */
public class TideWardenEntity extends TidespawnEntity
{
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237115_("entity.velvarix.tide_warden"),
            BossEvent.BossBarColor.BLUE,
            BossEvent.BossBarOverlay.PROGRESS);

    private int phase = 1;
    private int slamCooldown = 120;
    private int callCooldown = 200;
    private int haulCooldown = 160;
    private int slamWindup = -1;

    /** Ticks spent with no target and nobody in its zone. */
    private int idle;

    public TideWardenEntity(EntityType<? extends TideWardenEntity> type, Level level)
    {
        super(type, level);
        // Experience dropped on death.
        this.f_21364_ = 250;
        this.bar.m_7003_(true);
        this.bar.m_7006_(true);
    }

    public static AttributeSupplier.Builder attributes()
    {
        return TidespawnEntity.attributes()
                .m_22268_(Attributes.f_22276_, 220.0D)
                .m_22268_(Attributes.f_22281_, 11.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22278_, 0.85D)
                .m_22268_(Attributes.f_22284_, 8.0D);
    }

    /** The strength the warden was raised at. */
    private int depth = 1;
    private float anger;

    /** Where it last moved from, and how many ticks it has stood there. */
    private Vec3 stuckFrom;
    private int stuckTicks;

    public void setStrength(int depth, float anger)
    {
        applyStrength(depth, anger);
        // Only a fresh raise fills health; reload goes through applyStrength alone to keep saved
        // health.
        m_21153_(m_21233_());
        bar.m_142711_(1.0F);
    }

    private void applyStrength(int depth, float anger)
    {
        this.depth = depth;
        this.anger = anger;
        // Depth is clamped to 1..10.
        int d = Math.max(1, Math.min(10, depth));
        // Size grows 5% per depth step: depth 10 gives 1.45.
        float grown = 1.0F + (d - 1) * 0.05F;
        super.setKind(TideKind.BRUTE, grown);

        AttributeInstance hp = this.m_21051_(Attributes.f_22276_);
        // Depth 3 with anger 0.5 gives (170 + 96) * 1.5 = 399 max health.
        if (hp != null) hp.m_22100_((170.0D + (d - 1) * 48.0D) * (1.0D + anger));
        AttributeInstance dmg = this.m_21051_(Attributes.f_22281_);
        // Depth 5 with anger 0 gives 4.6 + 1.9 = 6.5 damage.
        if (dmg != null) dmg.m_22100_((4.6D + d * 0.38D) * (1.0D + anger * 0.5D));
        AttributeInstance armour = this.m_21051_(Attributes.f_22284_);
        // Armour stops at 16, which depth 10 reaches (3 + 13).
        if (armour != null) armour.m_22100_(Math.min(16.0D, 3.0D + d * 1.3D));

        AttributeInstance kb = this.m_21051_(Attributes.f_22278_);
        // Reset to 0.85 here because setKind with BRUTE may overwrite it.
        if (kb != null) kb.m_22100_(0.85D);
    }

    @Override
    public void m_6457_(ServerPlayer player)
    {
        super.m_6457_(player);
        bar.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player)
    {
        super.m_6452_(player);
        bar.m_6539_(player);
    }

    public boolean m_6072_()
    {
        return false;
    }

    @Override
    public void m_8119_()
    {
        super.m_8119_();
        // Boss bar, phases and attacks run only on the server.
        if (m_9236_().f_46443_) return;

        // Every forty ticks, check whether the warden is still needed here.
        if (f_19797_ % 40 == 0 && m_9236_() instanceof ServerLevel sl && !stillOwed(sl)) return;

        bar.m_142711_(m_21223_() / m_21233_());
        updatePhase();

        LivingEntity target = m_5448_();
        if (target == null || !target.m_6084_()) return;

        unstick(target);

        // A slam in progress takes the whole tick, so calls and hauls wait until it lands.
        if (slamWindup >= 0)
        {
            tickSlam();
            return;
        }

        // Squared distance: within eight blocks. The cooldown keeps counting down below zero until
        // the target comes in range.
        if (--slamCooldown <= 0 && this.m_20280_(target) < 64.0D)
        {
            slamWindup = 24; // ~1.2s telegraph
            this.setFlag((byte) 1, true);
            m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_215772_, SoundSource.HOSTILE, 1.4F, 0.6F);
        }

        if (phase >= 2 && --callCooldown <= 0)
        {
            // Phase 2 calls every 200 ticks and phase 3 every 160.
            callCooldown = 280 - phase * 40;
            call();
        }

        if (phase >= 3 && --haulCooldown <= 0)
        {
            haulCooldown = 150;
            haul();
        }
    }

    /**
     * If it has stayed within a block of one spot for 60 ticks without getting close to its target,
     * it is moved onto solid ground beside the target.
     */
    private void unstick(LivingEntity target)
    {
        // Squared distance: moving more than one block restarts the count.
        if (stuckFrom == null || this.m_20182_().m_82557_(stuckFrom) > 1.0D)
        {
            stuckFrom = this.m_20182_();
            stuckTicks = 0;
            return;
        }
        // Within four blocks of the target it counts as engaged, not stuck.
        if (this.m_20280_(target) < 16.0D) return;
        if (++stuckTicks < 60) return;
        stuckTicks = 0;

        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // Too far from the target to jump to it.
        if (this.m_20280_(target) > 48.0D * 48.0D) return;

        // Twelve random tries on a ring two to four blocks from the target; if all fail it tries
        // again in 60 ticks.
        for (int i = 0; i < 12; i++)
        {
            double a = this.m_217043_().m_188500_() * Math.PI * 2.0D;
            double r = 2.0D + this.m_217043_().m_188500_() * 2.0D;
            BlockPos ring = BlockPos.m_274561_(
                    target.m_20185_() + Math.cos(a) * r, target.m_20186_(), target.m_20189_() + Math.sin(a) * r);

            // Searches from two above to three below the target's height, preferring the higher
            // spot.
            for (int dy = 2; dy >= -3; dy--)
            {
                BlockPos at = ring.m_6630_(dy);
                // Sturdy ground below and room for the whole body.
                if (!sl.m_8055_(at.m_7495_()).m_60783_(sl, at.m_7495_(), Direction.UP)) continue;
                if (!sl.m_45756_(this, m_20191_().m_82386_(
                        at.m_123341_() + 0.5D - m_20185_(), at.m_123342_() - m_20186_(), at.m_123343_() + 0.5D - m_20189_()))) continue;

                // The same burst at the old spot and, after the teleport, at the new one.
                sl.m_8767_(ParticleTypes.f_235898_, m_20185_(), m_20186_() + 1.0D, m_20189_(), 24, 0.6D, 1.0D, 0.6D, 0.02D);
                m_6021_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D);
                sl.m_8767_(ParticleTypes.f_235898_, m_20185_(), m_20186_() + 1.0D, m_20189_(), 24, 0.6D, 1.0D, 0.6D, 0.02D);
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_215781_, SoundSource.HOSTILE, 1.2F, 1.2F);
                m_21573_().m_26573_();
                // Start counting again from the new spot.
                stuckFrom = m_20182_();
                return;
            }
        }
    }

    /**
     * Whether the warden should stay. It is removed when its harbour's warden is already down or not
     * all camps are cleared; otherwise, after being left alone long enough, it is healed back to full.
     */
    private boolean stillOwed(ServerLevel sl)
    {
        ResourceLocation harbour = harbour();
        // Without a harbour or a known location, the warden is kept as is.
        if (harbour == null) return true;
        FishingLocation loc = VelvaRixData.location(harbour).orElse(null);
        if (loc == null) return true;

        Archipelago.Holding h = Archipelago.get(sl).holding(harbour);
        if (!h.wardenDown() && h.campsCleared() >= Threat.camps(loc))
        {
            boolean alone = m_5448_() == null && Occupation.inZone(sl, loc).isEmpty();
            // Idle grows by 40 per check because this runs every forty ticks.
            idle = alone ? idle + 40 : 0;

            // 30 * 20 is thirty seconds of ticks.
            if (idle >= 30 * 20 && (m_21223_() < m_21233_() || phase > 1))
            {
                m_21153_(m_21233_());
                phase = 1;
                slamWindup = -1;
                setFlag((byte) 1, false);
                bar.m_6451_(BossEvent.BossBarColor.BLUE);
            }
            return true;
        }

        // The bar is hidden before removal so no player is left with a stale bar.
        bar.m_7706_();
        m_146870_();
        return false;
    }

    private void updatePhase()
    {
        float f = m_21223_() / m_21233_();
        // Over 66% is phase 1, over 33% phase 2, otherwise phase 3.
        int want = f > 0.66F ? 1 : f > 0.33F ? 2 : 3;
        // Phases only go up here; only the idle reset in stillOwed sets them back to 1.
        if (want <= phase) return;
        phase = want;
        bar.m_6451_(phase == 2 ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.RED);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_215769_, SoundSource.HOSTILE, 1.6F, 0.7F);
        if (m_9236_() instanceof ServerLevel sl)
        {
            sl.m_8767_(ParticleTypes.f_235902_, m_20185_(), m_20186_() + 1.5D, m_20189_(), 1, 0, 0, 0, 0);
        }
        // Entering phase 2 or 3 calls reinforcements at once, apart from the call cooldown.
        if (phase >= 2) call();
    }

    private void tickSlam()
    {
        m_21573_().m_26573_();
        if (m_9236_() instanceof ServerLevel sl && slamWindup % 2 == 0)
        {
            // A widening ring telegraphs the slam.
            double r = 1.0D + (24 - slamWindup) * 0.25D;
            for (int i = 0; i < 12; i++)
            {
                double a = i * Math.PI / 6.0D;
                sl.m_8767_(ParticleTypes.f_235900_,
                        m_20185_() + Math.cos(a) * r, m_20186_() + 0.2D, m_20189_() + Math.sin(a) * r, 1, 0, 0, 0, 0);
            }
        }
        // The windup runs from 24 down to 0, so the slam lands 25 ticks after it starts.
        if (--slamWindup >= 0) return;

        this.setFlag((byte) 1, false);
        // The next slam comes in 145, 120 or 95 ticks for phases 1 to 3.
        this.slamCooldown = 170 - phase * 25;

        // Ground slam: hurts players standing on the ground nearby and throws them back.
        double radius = 6.0D;
        float damage = (float) this.m_21133_(Attributes.f_22281_) * 1.3F;
        for (Player p : m_9236_().m_45976_(Player.class, this.m_20191_().m_82377_(radius, 3.0D, radius)))
        {
            if (p.m_7500_() || p.m_5833_() || freedFor(p)) continue;
            // Players in the air when it lands take no damage.
            if (!p.m_20096_()) continue;
            p.m_6469_(this.m_269291_().m_269333_(this), damage);
            Vec3 away = p.m_20182_().m_82546_(m_20182_()).m_82541_();
            p.m_5997_(away.f_82479_ * 1.1D, 0.85D, away.f_82481_ * 1.1D);
            // Marks the velocity change so it is sent to the client.
            p.f_19864_ = true;
        }

        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.4F, 0.6F);
        if (m_9236_() instanceof ServerLevel sl)
        {
            sl.m_8767_(ParticleTypes.f_123813_, m_20185_(), m_20186_() + 0.3D, m_20189_(), 6, radius * 0.4D, 0.2D, radius * 0.4D, 0.0D);
        }
    }

    private void call()
    {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        this.setFlag((byte) 4, true);
        Occupation.wardenWave(sl, this, phase);

        sl.m_8767_(ParticleTypes.f_235898_, m_20185_(), m_20186_() + 1.6D, m_20189_(), 20, 1.4D, 0.6D, 1.4D, 0.02D);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_215769_, SoundSource.HOSTILE, 1.3F, 1.1F);
        this.setFlag((byte) 4, false);
    }

    /** Pulls nearby players towards the warden. */
    private void haul()
    {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        double radius = 13.0D;
        AABB box = this.m_20191_().m_82400_(radius);
        for (Player p : m_9236_().m_45976_(Player.class, box))
        {
            if (p.m_7500_() || p.m_5833_() || freedFor(p)) continue;
            Vec3 toward = this.m_20182_().m_82546_(p.m_20182_());
            double dist = toward.m_82553_();
            // Players within 2.5 blocks are not pulled.
            if (dist < 2.5D) continue;
            // The pull grows with distance and stops at 1.5; a player ten blocks off gets 1.2.
            Vec3 pull = toward.m_82541_().m_82490_(Math.min(1.5D, dist * 0.12D));
            p.m_5997_(pull.f_82479_, 0.25D, pull.f_82481_);
            p.f_19864_ = true;
        }
        sl.m_8767_(ParticleTypes.f_123774_, m_20185_(), m_20186_() + 0.5D, m_20189_(), 60, radius * 0.4D, 0.4D, radius * 0.4D, 0.05D);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11824_, SoundSource.HOSTILE, 1.5F, 0.5F);
    }

    @Override
    public void m_6667_(DamageSource source)
    {
        // The bar is hidden before the base death logic runs.
        bar.m_7706_();
        super.m_6667_(source);
    }

    // --- Persistence: depth, anger and phase must not reset on reload --------------------------

    @Override
    public void m_7380_(CompoundTag tag)
    {
        super.m_7380_(tag);
        tag.m_128405_("Phase", phase);
        tag.m_128405_("Depth", depth);
        tag.m_128350_("Anger", anger);
    }

    @Override
    public void m_7378_(CompoundTag tag)
    {
        // The saved health is read first so it can be restored once the strength is re-applied.
        float health = tag.m_128457_("Health");
        super.m_7378_(tag);
        // Older saves without Phase read 0, which becomes 1.
        phase = Math.max(1, tag.m_128451_("Phase"));
        applyStrength(tag.m_128441_("Depth") ? tag.m_128451_("Depth") : 1, tag.m_128457_("Anger"));
        // A missing Health tag reads 0 and leaves the base value as is.
        if (health > 0.0F) m_21153_(Math.min(health, m_21233_()));
        bar.m_142711_(m_21223_() / m_21233_());
    }

    @Override
    public EntityDimensions m_6972_(Pose pose)
    {
        // Grows with its size scale, up to one and a half times.
        return EntityDimensions.m_20395_(1.75F, 2.9F).m_20388_(Math.min(1.5F, 0.9F + sizeScale() * 0.12F));
    }

    /** The name shown when no custom name is set. */
    @Override
    protected Component m_5677_()
    {
        return Component.m_237115_("entity.velvarix.tide_warden");
    }

    /** Names the warden after the harbour it holds, on the boss bar and above its head. */
    public void nameFor(Component harbourName)
    {
        Component named = Component.m_237110_("entity.velvarix.tide_warden.of", new Object[]{harbourName});
        bar.m_6456_(named);
        m_6593_(named);
        m_20340_(true);
    }

    /** Gives the warden the given name, on the boss bar and above its head. */
    public void nameAs(Component name)
    {
        bar.m_6456_(name);
        m_6593_(name);
        m_20340_(true);
    }
}
