package com.velvarix.entity;

import com.velvarix.fish.Rarity;
import com.velvarix.fishing.FishingManager;
import com.velvarix.registry.FCEntities;
import com.velvarix.registry.FCParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

/**
 * The cast bobber: an airborne projectile that travels on a smooth arc to where the
 * player aimed, then settles on the water and bobs, with impact ripples.
 *
 * <p>State is synced through entity-data (owner, biting, nibble, hint, lure) and the
 * flight path through additional spawn data. It persists nothing.
 */
public class FishingBobberEntity extends Projectile implements IEntityAdditionalSpawnData {

    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.m_135353_(FishingBobberEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> BITING =
            SynchedEntityData.m_135353_(FishingBobberEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> NIBBLE =
            SynchedEntityData.m_135353_(FishingBobberEntity.class, EntityDataSerializers.f_135028_);
    /** Rarity ordinal (0..N) whose particle identity the water shows; -1 = not yet known. */
    private static final EntityDataAccessor<Integer> HINT =
            SynchedEntityData.m_135353_(FishingBobberEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> LURE =
            SynchedEntityData.m_135353_(FishingBobberEntity.class, EntityDataSerializers.f_135035_);

    public enum State { FLYING, FLOATING }

    private State state = State.FLYING;
    /** Total lifetime ticks — drives the float bob phase. */
    private int life;

    public FishingBobberEntity(EntityType<? extends FishingBobberEntity> type, Level level) {
        super(type, level);
        this.f_19811_ = true;
    }

    /** Cast from {@code owner} toward the resolved landing point {@code target}. */
    public FishingBobberEntity(Level level, Player owner, Vec3 target) {
        this(FCEntities.BOBBER.get(), level);
        this.m_5602_(owner);
        this.f_19804_.m_135381_(OWNER_ID, owner.m_19879_());

        float yaw = owner.m_146908_();
        float pitch = owner.m_146909_();
        // Spawn offset sideways from the owner, just below the eye line.
        double sinYaw = Mth.m_14031_(yaw * 0.017453292F);
        double cosYaw = Mth.m_14089_(yaw * 0.017453292F);
        double x = owner.m_20185_() + cosYaw * 0.3;
        double y = owner.m_20188_() - 0.15;
        double z = owner.m_20189_() + sinYaw * 0.3;
        this.m_7678_(x, y, z, yaw, pitch);

        // Fly to the resolved target; the path is sent to clients as spawn data.
        Vec3 eyePos = new Vec3(x, y, z);
        this.origin = eyePos;
        this.target = target;
        // Flight time is the distance rounded to whole blocks, clamped to 6 to 34 ticks: a
        // 20-block cast flies 20 ticks, a 2-block one 6.
        this.flightTicks = Mth.m_14045_((int) Math.round(eyePos.m_82554_(target)), 6, 34);
        // Motion is unused while flying; the position is set directly from the path each tick.
        this.m_20256_(Vec3.f_82478_);
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER_ID, 0);
        this.f_19804_.m_135372_(BITING, false);
        this.f_19804_.m_135372_(NIBBLE, 0);
        this.f_19804_.m_135372_(HINT, -1);
        this.f_19804_.m_135372_(LURE, false);
    }

    // ---- synced accessors ----------------------------------------------------

    public void setLure(boolean lure) { this.f_19804_.m_135381_(LURE, lure); }

    public boolean isLure() { return this.f_19804_.m_135370_(LURE); }

    public void setHint(Rarity rarity) {
        this.f_19804_.m_135381_(HINT, rarity == null ? -1 : rarity.ordinal());
    }

    /** The hinted rarity ordinal, or -1 — drives the water's particle identity. */
    public int hint() { return this.f_19804_.m_135370_(HINT); }

    public boolean isBiting() { return this.f_19804_.m_135370_(BITING); }

    public void setBiting(boolean biting) { this.f_19804_.m_135381_(BITING, biting); }

    public int nibbleTicks() { return this.f_19804_.m_135370_(NIBBLE); }

    /**
     * A nibble lasts 7 ticks; the server counts it down each tick.
     */
    public void nibble() { this.f_19804_.m_135381_(NIBBLE, 7); }

    /** Drop the bobber straight to the surface point, skipping the flight (a planted cast). */
    public void settle(Vec3 at) {
        this.origin = at;
        this.target = at;
        // With one flight tick the next flying tick reaches the target and lands at once.
        this.flightTicks = 1;
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Setting FLOATING here skips tickFlying, so land does not run for a planted cast.
        this.state = State.FLOATING;
    }

    public State getState() { return state; }

    public Entity getOwnerForRender() {
        return this.m_9236_().m_6815_(this.f_19804_.m_135370_(OWNER_ID));
    }

    public Player getPlayerOwner() {
        return this.m_19749_() instanceof Player p ? p : null;
    }

    // ---- tick ----------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.life++;
        // Only the server counts down; clients get the nibble value through entity data.
        if (!this.m_9236_().m_5776_() && this.f_19804_.m_135370_(NIBBLE) > 0) {
            this.f_19804_.m_135381_(NIBBLE, this.f_19804_.m_135370_(NIBBLE) - 1);
        }
        Player owner = getPlayerOwner();
        // Vanish if the owner is gone, dead or more than 32 blocks away, or the bobber is too old.
        if (!this.m_9236_().m_5776_() && (owner == null || !owner.m_6084_() || owner.m_213877_()
                || owner.m_20280_(this) > 1024.0 || life > 12000)) {
            this.m_146870_();
            return;
        }
        switch (state) {
            case FLYING -> tickFlying();
            case FLOATING -> tickFloating();
        }
    }

    // Flight path — sent to clients as spawn data.
    private Vec3 origin = Vec3.f_82478_;
    private Vec3 target = Vec3.f_82478_;
    private int flightTicks = 12;
    private int flown;

    private void tickFlying() {
        flown++;
        // Progress p runs from 0 to 1 and is held at 1, so the last point is exactly the target.
        float p = Math.min(1f, flown / (float) flightTicks);
        double x = origin.f_82479_ + (target.f_82479_ - origin.f_82479_) * p;
        double z = origin.f_82481_ + (target.f_82481_ - origin.f_82481_) * p;
        // Parabolic arc: lift scales with distance, peaking mid-flight above the straight line.
        double lift = origin.m_82554_(target) * (isLure() ? 0.24 : 0.16) + 0.4;
        double y = origin.f_82480_ + (target.f_82480_ - origin.f_82480_) * p
                + Math.sin(p * Math.PI) * lift;
        Vec3 prev = this.m_20182_();
        this.m_6034_(x, y, z);
        // Nose along the travel direction.
        Vec3 trajectory = new Vec3(x, y, z).m_82546_(prev);
        // When the step is almost zero the facing is left alone, so atan2 of nothing cannot snap
        // it.
        if (trajectory.m_82556_() > 1.0E-6) {
            this.m_146922_((float) (Math.atan2(trajectory.f_82479_, trajectory.f_82481_) * (180.0 / Math.PI)));
            this.m_146926_((float) (Math.atan2(trajectory.f_82480_, trajectory.m_165924_()) * (180.0 / Math.PI)));
        }
        if (!this.m_9236_().m_5776_() && this.m_9236_() instanceof ServerLevel sl && flown % 2 == 0) {
            sl.m_8767_(ParticleTypes.f_123796_, x, y, z, 1, 0, 0, 0, 0);
        }
        if (p >= 1f) land();
    }

    private void land() {
        state = State.FLOATING;
        ripples = 0; // start the impact rings from the landing point
        this.m_20256_(Vec3.f_82478_);
        // Climb to the topmost fluid block above the landing spot.
        BlockPos.MutableBlockPos surface = BlockPos.m_274446_(target).m_122032_();
        // Moves up while the block above still holds fluid, so a target deep in water floats on
        // the top face.
        while (!this.m_9236_().m_6425_(surface.m_7494_()).m_76178_()) {
            surface.m_122184_(0, 1, 0);
        }
        // Sit just below the top of that block.
        this.m_6034_(this.m_20185_(), surface.m_123342_() + 1.0 - 0.12, this.m_20189_());
        if (!this.m_9236_().m_5776_() && this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123769_, this.m_20185_(), this.m_20186_() + 0.05, this.m_20189_(),
                    18, 0.22, 0.02, 0.22, 0.12);
            sl.m_8767_(ParticleTypes.f_123795_, this.m_20185_(), this.m_20186_() - 0.1, this.m_20189_(),
                    8, 0.16, 0.05, 0.16, 0.02);
            sl.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11940_, SoundSource.NEUTRAL, 0.45F, 1.0F + sl.f_46441_.m_188501_() * 0.2F);
        }
        // Tell the fishing manager the bobber has landed.
        if (!this.m_9236_().m_5776_() && getPlayerOwner() instanceof ServerPlayer sp) {
            // Called after the state change and the position fix, so the manager sees a floating
            // bobber at the surface.
            FishingManager.onBobberLanded(sp, this);
        }
    }

    private void tickFloating() {
        // Client renders the water detail; the bob happens on both sides.
        if (this.m_9236_().m_5776_()) {
            waterEffects();
        }
        // A bite bobs hard, a nibble twitches fast, idle is a gentle roll.
        boolean twitching = nibbleTicks() > 0;
        double amp = isBiting() ? 0.09 : twitching ? 0.06 : 0.015;
        double rush = isBiting() ? 0.9 : twitching ? 1.6 : 0.15;
        double bob = Math.sin(life * rush) * amp;
        // Motion carries only the bob; setting position from it makes the bob visible on both
        // sides.
        this.m_20334_(0, bob * 0.1, 0);
        this.m_6034_(this.m_20185_(), this.m_20186_() + this.m_20184_().f_82480_, this.m_20189_());
    }

    // ---- client-only water ornament ------------------------------------------
    //
    // Expanding rings when the bobber lands, tinted rings when a bite starts, and a
    // breathing circle of glow around the float once a rarity hint is known.

    /** Ticks since the landing rings started; -1 = none to show. */
    private int ripples = -1;
    /** Ticks since the fish grabbed; -1 = no bite to show. */
    private int biteRipples = -1;
    private boolean wasBiting;
    /** Concentric rings per firing. */
    private static final int WAVES = 3;
    /** Ticks between the rings of one firing. */
    private static final int WAVE_GAP = 7;
    /** How long each ring lives. */
    private static final int WAVE_TICKS = 18;
    /** The landing ring colour, a pale blue. */
    private static final int RIPPLE_COLOUR = 0xDDEEFF;

    private void waterEffects() {
        double y = this.m_20186_() + 0.04;
        // Landing rings.
        if (ripples >= 0 && ripples < (WAVES - 1) * WAVE_GAP + WAVE_TICKS) {
            rings(ripples, y, RIPPLE_COLOUR, false, 1.8);
            ripples++;
        }
        boolean biting = isBiting();
        // Bite rings start on the tick biting turns from false to true, not on each biting tick.
        if (biting && !wasBiting) biteRipples = 0;                 // the grab starts the bite rings
        wasBiting = biting;
        int hint = hint();
        // With no hint yet, neither bite rings nor the glow circle are drawn.
        if (hint < 0) return;                                      // no rarity hint yet
        int tint = waterTint(hint);
        // Bite rings in the rarity tint.
        if (biteRipples >= 0 && biteRipples < (WAVES - 1) * WAVE_GAP + WAVE_TICKS) {
            rings(biteRipples, y, tint, true, 1.5);
            biteRipples++;
        }
        int every = biting ? 2 : 4;
        // The glow circle is drawn every 2nd tick while biting and every 4th otherwise, to keep
        // particles few.
        if (life % every != 0) return;
        // A slowly turning, breathing circle of glow around the float.
        double breath = 0.75 + Math.sin(life * 0.18) * 0.15;
        int points = biting ? 18 : 12;
        double turn = life * 0.05;
        for (int i = 0; i < points; i++) {
            double angle = turn + i * (Math.PI * 2 / points);
            glow(this.m_20185_() + Math.cos(angle) * breath, y, this.m_20189_() + Math.sin(angle) * breath, tint, true);
        }
        // A few random glints inside the circle.
        for (int i = 0; i < (biting ? 4 : 2); i++) {
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0;
            double r = this.f_19796_.m_188500_() * breath * 0.8;
            glow(this.m_20185_() + Math.cos(angle) * r, y, this.m_20189_() + Math.sin(angle) * r, tint, true);
        }
    }

    private void rings(int t, double y, int colour, boolean bump, double radiusScale) {
        for (int b = 0; b < WAVES; b++) {
            // Ring b starts 7 ticks after ring b - 1, so three rings spread outward in turn.
            int age = t - b * WAVE_GAP;
            if (age < 0 || age >= WAVE_TICKS) continue;
            if (age % 2 != 0) continue; // draw every other tick
            double radius = 0.25 + (age / (double) WAVE_TICKS) * radiusScale;
            // A ring of radius 1.0 gets 16 points; small rings keep at least 10.
            int count = Math.max(10, (int) Math.round(radius * 16)); // scale with size, stay sparse
            double phase = b * 0.4;
            for (int i = 0; i < count; i++) {
                double angle = phase + i * (Math.PI * 2 / count);
                glow(this.m_20185_() + Math.cos(angle) * radius, y,
                        this.m_20189_() + Math.sin(angle) * radius, colour, bump);
            }
        }
    }

    private void glow(double x, double y, double z, int colour, boolean bright) {
        this.m_9236_().m_7106_(bright
                ? (ParticleOptions) FCParticles.WATER_GLOW.get()
                : (ParticleOptions) FCParticles.RIPPLE.get(),
                x, y, z, ((colour >> 16) & 0xFF) / 255d, ((colour >> 8) & 0xFF) / 255d, (colour & 0xFF) / 255d);
    }

    /** The water light's colour for a rarity ordinal; common uses the uncommon tint. */
    public static int waterTint(int rarityOrdinal) {
        Rarity[] all = Rarity.values();
        // Clamped into the enum range, so a stale or out-of-range ordinal never throws.
        Rarity r = all[Math.max(0, Math.min(all.length - 1, rarityOrdinal))];
        return (r == Rarity.COMMON
                ? Rarity.UNCOMMON : r).tint();
    }

    /** Recall: removes the bobber. */
    public void retract() {
        this.m_146870_();
    }

    // ---- vanilla plumbing ----------------------------------------------------

    @Override protected boolean m_5603_(Entity e) { return false; }

    /**
     * The argument is a squared distance, so the bobber renders within 64 blocks.
     */
    @Override public boolean m_6783_(double distance) { return distance < 64 * 64; }

    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buf) {
        buf.writeDouble(origin.f_82479_);
        buf.writeDouble(origin.f_82480_);
        buf.writeDouble(origin.f_82481_);
        buf.writeDouble(target.f_82479_);
        buf.writeDouble(target.f_82480_);
        buf.writeDouble(target.f_82481_);
        // Field order must match readSpawnData exactly.
        buf.m_130130_(flightTicks);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buf) {
        origin = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        target = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        // Held to at least 1 so the progress division in tickFlying never divides by zero.
        flightTicks = Math.max(1, buf.m_130242_());
    }
}
