package com.velvarix.entity.tide;

import com.velvarix.block.entity.MonsterNestBlockEntity;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.saga.Archipelago;
import com.velvarix.sea.SeaDrops;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

/**
 * A tide monster whose kind, breed and size set its stats, bound to a harbour location.
 */
public class TidespawnEntity extends Monster {

    /**
     * Kind and breed travel as enum ordinals, so client and server must share the same enum order;
     * saves use ids instead, so reordering only affects live sync.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(TidespawnEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> POSE_FLAGS =
            SynchedEntityData.m_135353_(TidespawnEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.m_135353_(TidespawnEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> BREED =
            SynchedEntityData.m_135353_(TidespawnEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> THREAT =
            SynchedEntityData.m_135353_(TidespawnEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Fixed ids let setThreat remove and re-add its modifiers instead of stacking a new one on
     * each change; these two must stay distinct.
     */
    private static final UUID THREAT_HEALTH = UUID.fromString("6b1f3a2e-7c55-4c0e-9a31-3f7a9d2c0a11");
    private static final UUID THREAT_DAMAGE = UUID.fromString("6b1f3a2e-7c55-4c0e-9a31-3f7a9d2c0a12");

    /** Synced pose bits. */
    public static final byte FLAG_WINDUP = 1;
    public static final byte FLAG_CHARGING = 2;
    public static final byte FLAG_CALLING = 4;

    /** The location this creature belongs to. */
    private ResourceLocation harbour;
    /** Position it is sent back to when stranded. */
    private BlockPos cairn;
    private float scale = 1f;
    /** Ticks during which it cannot move. */
    private int stagger;

    /** Health and damage multipliers set by empower. */
    private float mightHealth = 1f, mightDamage = 1f;
    /** Fraction of player-caused damage that is ignored. */
    private float guard;
    /** Ticks spent in lava; after 40 it is moved to safe ground. */
    private int inLava;

    /** Players who have already been shown the tide briefing. */
    private static final java.util.Set<UUID> BRIEFED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Radius around the landing that tidespawn keep clear of. */
    private static final double LANDING = 18.0;
    private BlockPos landing;
    private ResourceLocation landingFor;
    /** Ticks spent on bad footing. */
    private int wet;

    /** Not hurt by water. */
    public boolean m_6126_() { return false; }

    /** Never burns in daylight. */
    protected boolean m_21527_() { return false; }
    /** Never despawns by distance. */
    public boolean m_6785_(double distance) { return false; }

    public TidespawnEntity(EntityType<? extends TidespawnEntity> type, Level level) {
        super(type, level);
        // Experience before setKind runs; setKind replaces it with a value derived from kind and
        // size.
        this.f_21364_ = 5;
        this.m_21530_(); // never despawns
        // Path costs: water is avoided, lava and damaging fire are blocked.
        this.m_21441_(BlockPathTypes.WATER, 6.0F);
        this.m_21441_(BlockPathTypes.WATER_BORDER, 2.0F);
        // A cost of -1 blocks the node outright, while the positive costs only make water and fire
        // paths more expensive.
        this.m_21441_(BlockPathTypes.LAVA, -1.0F);
        this.m_21441_(BlockPathTypes.DAMAGE_FIRE, -1.0F);
        this.m_21441_(BlockPathTypes.DANGER_FIRE, 16.0F);
    }

    public boolean m_6040_() { return true; } // breathes underwater

    public SoundEvent attackSound() {
        return switch (kind()) {
            case CRAWLER -> SoundEvents.f_12432_;
            case BRUTE -> SoundEvents.f_12357_;
            case HOWLER -> SoundEvents.f_215778_;
            default -> SoundEvents.f_11819_;
        };
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 12.0D) // reassigned per kind at spawn
                .m_22268_(Attributes.f_22281_, 3.0D) // reassigned per kind at spawn
                .m_22268_(Attributes.f_22279_, 0.3D)   // reassigned per kind at spawn
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22278_, 0.0D)   // reassigned per kind at spawn
                .m_22268_(Attributes.f_22282_, 0.5D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults until setKind, setBreed and setThreat run; a threat of 0 means "not settled
        // yet" to the tick.
        this.f_19804_.m_135372_(KIND, TideKind.CRAWLER.ordinal());
        this.f_19804_.m_135372_(POSE_FLAGS, (byte) 0);
        this.f_19804_.m_135372_(SIZE, 1f);
        this.f_19804_.m_135372_(BREED, Breed.SHOAL.ordinal());
        this.f_19804_.m_135372_(THREAT, 0);
    }

    public Breed breed() {
        return Breed.byOrdinal(this.f_19804_.m_135370_(BREED));
    }

    /** The coat this one carries; applied where the kind - and so the stats - are set. */
    public void setBreed(Breed breed) {
        this.f_19804_.m_135381_(BREED, breed.ordinal());
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new RetreatGoal(this));
        this.f_21345_.m_25352_(1, new ChargeGoal(this));
        this.f_21345_.m_25352_(2, new BrineSpitGoal(this));
        this.f_21345_.m_25352_(2, new RallyGoal(this));
        this.f_21345_.m_25352_(3, new LeapAtTargetGoal(this, 0.42f) {
            @Override
            public boolean m_8036_() {
                // Only the two lighter kinds leap; brutes and lurkers rely on the other melee
                // goals.
                return (TidespawnEntity.this.kind() == TideKind.CRAWLER
                        || TidespawnEntity.this.kind() == TideKind.HOWLER) && super.m_8036_();
            }
        });
        this.f_21345_.m_25352_(3, new FlankingAttackGoal(this));
        this.f_21345_.m_25352_(4, new HuntGoal(this));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 10f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        // Being hurt also alerts other tidespawn to the attacker.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, TidespawnEntity.class).m_26044_(TidespawnEntity.class));
        // Players standing on the landing, or freed from this harbour, are never picked as
        // targets.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 5, false, false,
                target -> !this.onLanding(target.m_20183_()) && !this.freedFor(target)));
    }

    /** True when the warden of this creature's harbour is down for the player's archipelago. */
    public boolean freedFor(Entity entity) {
        ResourceLocation h = this.harbour();
        // False when the harbour is unknown or the entity is not a server player, so other targets
        // are never exempt.
        return h != null && entity instanceof ServerPlayer player
                && Archipelago.get(player.m_284548_()).holding(h).wardenDown();
    }

    /** Players freed from this harbour cannot be targeted. */
    @Override
    public boolean m_6779_(net.minecraft.world.entity.LivingEntity target) {
        return !this.freedFor(target) && super.m_6779_(target);
    }

    public TideKind kind() {
        return TideKind.byOrdinal(this.f_19804_.m_135370_(KIND));
    }

    public void setKind(TideKind kind, float sizeMultiplier) {
        this.f_19804_.m_135381_(KIND, kind.ordinal());
        // Size is floored at 0.5, so a zero or negative multiplier still yields a usable body and
        // stats.
        this.scale = Math.max(0.5f, sizeMultiplier);
        this.f_19804_.m_135381_(SIZE, this.scale);

        // Reads the breed already set, so setBreed must be called before setKind for the breed to
        // count.
        Breed breed = this.breed();
        this.applyAttribute(Attributes.f_22276_, kind.health() * this.scale * breed.health());
        this.applyAttribute(Attributes.f_22281_, kind.damage() * this.scale * breed.damage());
        this.applyAttribute(Attributes.f_22279_, kind.speed() * breed.speed());
        this.applyAttribute(Attributes.f_22277_, Math.max(32.0, kind.follow()));
        this.applyAttribute(Attributes.f_22278_, Math.min(0.9f, kind.knockbackResistance()
                + (breed == Breed.FROST ? 0.35f : 0f)));
        // Resets health to the new maximum; callers that must keep current health capture it
        // first, as load does.
        this.m_21153_(this.m_21233_());
        // Example: kind health 24 at scale 1 gives 3 + round(4) = 7 experience.
        this.f_21364_ = 3 + Math.round(kind.health() * this.scale / 6f);
        // Refresh the hitbox for the new kind and size.
        this.m_6210_();
    }

    private void applyAttribute(Attribute attribute, double value) {
        AttributeInstance instance = this.m_21051_(attribute);
        if (instance != null) {
            instance.m_22100_(value);
        }
    }

    /** Scales health and damage and sets the guard against player damage. */
    public void empower(float health, float damage, float guard) {
        // Multipliers below 1 are raised to 1, and guard is capped at 0.6, so at most 60 percent
        // of player damage is ignored.
        this.mightHealth = Math.max(1f, health);
        this.mightDamage = Math.max(1f, damage);
        this.guard = net.minecraft.util.Mth.m_14036_(guard, 0f, 0.6f);
        // Multiplies the current base values, so it belongs after setKind has rebuilt them; each
        // further call compounds on the last.
        this.applyMight();
        this.m_21153_(this.m_21233_());
    }

    private void applyMight() {
        // With both multipliers at 1 there is nothing to scale.
        if (this.mightHealth == 1f && this.mightDamage == 1f) return;
        AttributeInstance hp = this.m_21051_(Attributes.f_22276_);
        if (hp != null) hp.m_22100_(hp.m_22115_() * this.mightHealth);
        AttributeInstance dmg = this.m_21051_(Attributes.f_22281_);
        if (dmg != null) dmg.m_22100_(dmg.m_22115_() * this.mightDamage);
    }

    public float sizeScale() {
        return this.f_19804_.m_135370_(SIZE);
    }

    // --- Home ---------------------------------------------------------

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Refresh the hitbox from the synced size.
        this.m_6210_();
        // The registry indexes by harbour, so it is fed only once the entity is in a world;
        // setHome keeps it in step afterwards.
        TideRegistry.add(this);
    }

    @Override
    public void onRemovedFromWorld() {
        // Passes the current harbour so the registry can drop the entry under the key it was filed
        // with.
        TideRegistry.remove(this, this.harbour);
        super.onRemovedFromWorld();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // A re-synced kind or size changes the body's size - the bounding box must follow.
        if (KIND.equals(key) || SIZE.equals(key)) {
            // Both feed the hitbox computation, so the client recomputes it when either arrives.
            this.m_6210_();
        }
    }

    /** Adopt a harbour and keep the registry's index honest: if the harbour
     *  changes, the registry must forget the old one. Always use this to set or
     *  change a home. */
    public void setHome(ResourceLocation harbour, BlockPos cairn) {
        // The old harbour is removed before the field changes, otherwise the registry would keep a
        // stale entry under it.
        if (this.isAddedToWorld()) TideRegistry.remove(this, this.harbour);
        this.harbour = harbour;
        this.cairn = cairn;
        if (this.isAddedToWorld()) TideRegistry.add(this);
    }

    public ResourceLocation harbour() {
        return this.harbour;
    }

    public BlockPos cairn() {
        return this.cairn;
    }

    public boolean flag(byte flag) {
        return (this.f_19804_.m_135370_(POSE_FLAGS) & flag) != 0;
    }

    public void setFlag(byte flag, boolean on) {
        byte current = this.f_19804_.m_135370_(POSE_FLAGS);
        byte next = (byte) (on ? current | flag : current & ~flag);
        // Writes only on change, so unchanged flags cause no resync.
        if (next != current) this.f_19804_.m_135381_(POSE_FLAGS, next);
    }

    public int stagger() {
        return this.stagger;
    }

    public void stagger(int ticks) {
        // Keeps the longer of the current and the new stagger; a shorter one never cuts an
        // existing stagger short.
        this.stagger = Math.max(this.stagger, ticks);
    }

    // --- Wrongness -----------------------------------------------------

    /** Once a second, sends the tide briefing to players within 24 blocks who have not had it yet. */
    private void brief() {
        if (this.f_19797_ % 20 != 0) return;
        for (ServerPlayer player : ((ServerLevel) this.m_9236_())
                .m_8795_(p -> p.m_20280_(this) < 24.0 * 24.0)) {
            // The set's add returns false for a player already briefed, so each player gets the
            // briefing once until forgetBriefing.
            if (!BRIEFED.add(player.m_20148_())) continue;
            com.velvarix.feed.FeedKind.CAMP.send(player, net.minecraft.network.chat.Component
                    .m_237115_("feed.velvarix.tide_briefing"));
        }
    }

    /** When the player leaves, the briefing is forgotten - the next meeting is news again. */
    public static void forgetBriefing(UUID player) { BRIEFED.remove(player); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().m_5776_() && this.f_19797_ % 40 == 0
                && this.harbour != null && this.m_6084_()) {
            int left = TideRegistry.mobs(this.harbour);
            // When one to four of its harbour's mobs remain, it gets a three-second effect
            // refreshed every two seconds.
            if (left > 0 && left <= 4) this.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 60, 0, false, false));
        }
        if (this.m_9236_().f_46443_) return;
        if (this.stagger > 0) this.stagger--;

        // Settle the threat from its location while it has none.
        if (!this.m_9236_().f_46443_ && this.f_19804_.m_135370_(THREAT) <= 0) {
            this.settleThreat();
        }

        this.brief();
        this.keepOffLanding();
        this.stayAshore();
        this.outOfLava();

        // The offset of 7 spreads this check away from the other periodic work on ticks divisible
        // by 10 and 20.
        if (this.f_19797_ % 100 == 7 && this.m_19880_().contains("velvarix_capture_wave")) {
            SeaDrops drops = SeaDrops.get(this.m_9236_().m_7654_());
            // A capture-wave mob not owned by the sea drops data is discarded, including when that
            // data is absent.
            if (drops == null || !drops.owns(this.m_20148_())) this.m_146870_();
        }
    }

    /** After 40 ticks in lava it is moved to the nearest dry surface around it,
     *  else to its landing. */
    private void outOfLava() {
        if (!this.m_20077_()) {
            this.inLava = 0;
            return;
        }
        // Counts only while in lava; the counter resets as soon as the body leaves it or a move is
        // attempted.
        if (++this.inLava < 40 || !(this.m_9236_() instanceof ServerLevel level)) return;
        this.inLava = 0;
        BlockPos from = this.m_20183_();
        BlockPos safe = null;
        // Rings of growing radius, nearest first.
        for (int r = 2; r <= 14 && safe == null; r += 2) {
            for (int i = 0; i < 12 && safe == null; i++) {
                // Adding r to the angle rotates each ring, so successive rings probe different
                // bearings.
                double a = i * Math.PI / 6 + r;
                // Probes start 3 blocks up so the surface search begins above the lava level.
                BlockPos probe = from.m_7918_((int) Math.round(Math.cos(a) * r), 3, (int) Math.round(Math.sin(a) * r));
                // Unloaded chunks are skipped rather than loaded.
                if (!level.m_46749_(probe)) continue;
                BlockPos at = MonsterNestBlockEntity.surface(level, probe);
                // The block below the surface must hold no fluid, so lava or water ground is
                // rejected.
                if (at != null && level.m_6425_(at.m_7495_()).m_76178_()) safe = at;
            }
        }
        // If no ring finds ground, the landing is the fallback; without one it stays put and
        // retries after another 40 ticks.
        if (safe == null) safe = this.landing();
        if (safe == null) return;
        level.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(), 12, 0.3, 0.5, 0.3, 0.02);
        this.m_6021_(safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5);
        this.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        this.m_20095_();
    }

    /** The harbour's landing: its kit zone's shore when there is one, else the
     *  location's anchor. Cached per harbour. */
    private BlockPos landing() {
        if (this.harbour == null) return null;
        // The result is cached against the harbour, including a null landing, and recomputed only
        // when the harbour changes.
        if (this.harbour.equals(landingFor)) return landing;
        landingFor = this.harbour;
        com.velvarix.location.FishingLocation location = com.velvarix.data.VelvaRixData.location(this.harbour).orElse(null);
        com.velvarix.location.KitSpots.Spots spots = location == null ? null : com.velvarix.location.KitSpots.zone(location);
        landing = location == null ? null : (spots != null && spots.shore() != null ? spots.shore() : location.anchor());
        return landing;
    }

    public boolean onLanding(BlockPos pos) {
        BlockPos deck = this.landing();
        if (deck == null) return false;
        double dx = pos.m_123341_() - deck.m_123341_();
        double dz = pos.m_123343_() - deck.m_123343_();
        // A horizontal check only: height is ignored, so anything within 18 blocks in x and z
        // counts as on the landing.
        return dx * dx + dz * dz < LANDING * LANDING;
    }

    /** Whether the floor block counts as icy. */
    public static boolean icy(net.minecraft.world.level.block.state.BlockState floor) {
        return floor.m_204336_(net.minecraft.tags.BlockTags.f_13047_);
    }

    private boolean badFooting() {
        return this.m_20069_()
                || icy(this.m_9236_().m_8055_(this.m_20183_().m_7495_()))
                || icy(this.m_9236_().m_8055_(this.m_20099_()));
    }

    /** Moves a creature off water or ice back to dry ground. Right after spawning
     *  it is moved (or discarded when no ground is found); later, after some time
     *  on bad footing outside the open sea and not in a close chase, it is moved
     *  near its cairn. */
    private void stayAshore() {
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // Spawned on bad footing: move it at once, or drop it if nothing is found.
        if (this.f_19797_ == 2 && !(this instanceof TideWardenEntity) && this.badFooting()) {
            if (!this.toShore(level, this.m_20183_()) && this.m_5448_() == null
                    && !this.m_19880_().contains("velvarix_capture_wave")) {
                this.m_146870_();
            }
            return;
        }
        if (this.f_19797_ % 20 != 3) return;
        // The open sea has no shore to return to.
        if (level.m_46472_() == com.velvarix.sea.OpenSea.SEA) return;
        if (!this.badFooting()) {
            this.wet = 0;
            return;
        }
        var target = this.m_5448_();
        // Never break off a living chase nearby.
        if (target != null && target.m_6084_() && this.m_20280_(target) < 400.0) {
            this.wet = 0;
            return;
        }
        // Checked once a second and counted in ticks, so 80 means about four seconds of bad
        // footing before a move.
        this.wet += 20;
        if (this.wet < 80) return;
        // If no shore is found the counter keeps growing and a move is tried again each second.
        if (this.toShore(level, this.cairn != null ? this.cairn : this.m_20183_())) this.wet = 0;
    }

    /** Moves the body to a surface near a point outside the landing; false when none is found. */
    private boolean toShore(ServerLevel level, BlockPos from) {
        for (int attempt = 0; attempt < 24; attempt++) {
            // The search widens by one block per attempt, from radius 3 to 26, and skips ground
            // inside the landing.
            int r = 3 + attempt;
            BlockPos probe = from.m_7918_(
                    this.f_19796_.m_188503_(r * 2 + 1) - r, 0,
                    this.f_19796_.m_188503_(r * 2 + 1) - r);
            BlockPos ground = MonsterNestBlockEntity.surface(level, probe);
            if (ground == null || this.onLanding(ground)) continue;
            this.m_6021_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5);
            this.m_21573_().m_26573_();
            return true;
        }
        return false;
    }

    /** Keeps tidespawn and their targets off the landing. */
    private void keepOffLanding() {
        // The warden is exempt.
        if (this instanceof TideWardenEntity) return;
        // Checked every ten ticks.
        if (this.f_19797_ % 10 != 0) return;
        BlockPos deck = this.landing();
        if (deck == null) return;
        LivingEntity target = this.m_5448_();
        // A target on the landing is dropped, so nothing chases a player into it.
        if (target != null && this.onLanding(target.m_20183_())) this.m_6710_(null);
        if (!this.onLanding(this.m_20183_())) return;
        // Walk it out to 24 blocks from the landing, directly away from it.
        double dx = this.m_20185_() - (deck.m_123341_() + 0.5);
        double dz = this.m_20189_() - (deck.m_123343_() + 0.5);
        // At least 1 so a body standing at the landing's centre does not divide by zero.
        double away = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        double outX = deck.m_123341_() + 0.5 + dx / away * 24.0;
        double outZ = deck.m_123343_() + 0.5 + dz / away * 24.0;
        this.m_21573_().m_26519_(outX, this.m_20186_(), outZ, 1.1);
    }

    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 movement) {
        // While staggered, movement input is replaced by zero, so it stands still but still falls
        // and takes knockback through other paths.
        super.m_7023_(this.stagger > 0 ? net.minecraft.world.phys.Vec3.f_82478_ : movement);
    }

    // --- Threat --------------------------------------------------------

    public int threat() {
        return com.velvarix.combat.Toughness.clamp(this.f_19804_.m_135370_(THREAT));
    }

    /** Last time each player was told their weapon is too weak. */
    private static final java.util.Map<java.util.UUID, Long> WEAK_HINT = new java.util.concurrent.ConcurrentHashMap<>();

    /** Ticks a corpse lingers before it is removed. */
    private static final int CORPSE_TICKS = 100;

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // These two damage type tags are ignored completely, before any scaling.
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268581_)) return false;
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268549_)) return false;

        // Player damage is scaled by weapon tier against threat; a weak hit warns
        // the player at most once every four seconds.
        if (!this.m_9236_().f_46443_) {
            if (source.m_7639_() instanceof Player player && !player.m_7500_()) {
                int weapon = com.velvarix.combat.Toughness.weaponTier(source, player);
                float factor = com.velvarix.combat.Toughness.multiplier(weapon, this.threat());
                // Creative players skip weapon-tier scaling.
                amount *= factor;
                if (factor < 1f && player instanceof ServerPlayer hinted) {
                    // Wall-clock time in a map shared by all tidespawn, so the four-second hint
                    // limit is per player, not per creature.
                    long now = System.currentTimeMillis();
                    Long last = WEAK_HINT.get(hinted.m_20148_());
                    if (last == null || now - last > 4000L) {
                        WEAK_HINT.put(hinted.m_20148_(), now);
                        hinted.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                                weapon <= 0 ? "combat.velvarix.bare_hands" : "combat.velvarix.weak_weapon",
                                net.minecraft.network.chat.Component.m_237115_(
                                        "combat.velvarix.weapon_tier." + this.threat())
                        ).m_130940_(net.minecraft.ChatFormatting.GOLD), true);
                    }
                }
            }

        }

        // Guard reduces player-caused damage.
        if (this.guard > 0f && source.m_7639_() instanceof Player) {
            // Guard applies after weapon-tier scaling. Example: guard 0.4 on a scaled 10 damage
            // leaves 6.
            amount *= 1f - this.guard;
        }
        boolean hit = super.m_6469_(source, amount);

        if (hit && !this.m_9236_().f_46443_ && this.m_6084_()
                && source.m_7639_() instanceof ServerPlayer shooter
                && !shooter.m_7500_() && !shooter.m_5833_() && this.m_6779_(shooter)) {
            // Extend the follow range to reach the attacker and switch to them if closer.
            double distance = Math.sqrt(this.m_20280_(shooter));
            AttributeInstance follow = this.m_21051_(Attributes.f_22277_);
            if (follow != null && follow.m_22115_() < distance + 12.0) {
                // Follow range grows to 12 blocks past the shooter, capped at 96.
                follow.m_22100_(Math.min(96.0, distance + 12.0));
            }
            // && binds tighter than ||: it switches when it has no target, or when the shooter is
            // nearer than a different current target.
            if (this.m_5448_() == null || this.m_5448_() != shooter && this.m_20280_(this.m_5448_()) > this.m_20280_(shooter)) {
                this.m_6710_(shooter);
            }
        }
        return hit;
    }

    /** Threat comes from the harbour's required hull, else the location it stands in,
     *  else its size. */
    private void settleThreat() {
        int hull = -1;
        if (this.harbour != null) {
            hull = com.velvarix.data.VelvaRixData.location(this.harbour)
                    .map(com.velvarix.location.FishingLocation::requiredHull).orElse(-1);
        }
        if (hull < 0) {
            com.velvarix.location.FishingLocation here =
                    com.velvarix.location.LocationManager.locationAt(this.m_9236_(), this.m_20183_());
            if (here != null) hull = here.requiredHull();
        }
        // Without a known hull, size decides; in the islands dimension the tiers stay lower.
        boolean ownIsland = this.m_9236_().m_46472_().equals(com.velvarix.location.LocationManager.ISLANDS);
        // Example: outside the islands, scale 1.3 with no known hull gives threat 3; inside them
        // scale 1.3 gives 1.
        int threat = hull >= 0
                ? com.velvarix.combat.Toughness.forHull(hull)
                : ownIsland
                        ? (this.scale >= 1.4f ? 2 : 1)
                        : (this.scale >= 1.5f ? 4 : this.scale >= 1.25f ? 3 : 2);
        this.setThreat(threat);
    }

    public void setThreat(int threat) {
        int t = com.velvarix.combat.Toughness.clamp(threat);
        this.f_19804_.m_135381_(THREAT, t);
        // Whether it is at full health, so it stays full after the change.
        boolean full = this.m_21223_() >= this.m_21233_() - 0.01f;
        float healthGain = com.velvarix.combat.Toughness.health(t) - 1f;
        // The warden takes only half the threat's health gain.
        if (this instanceof TideWardenEntity) {
            healthGain *= 0.5f;
        }
        this.modifier(Attributes.f_22276_, THREAT_HEALTH, healthGain);
        this.modifier(Attributes.f_22281_, THREAT_DAMAGE, com.velvarix.combat.Toughness.damage(t) - 1f);
        if (full) this.m_21153_(this.m_21233_());
    }

    private void modifier(Attribute attribute,
                          UUID id, float amount) {
        AttributeInstance instance = this.m_21051_(attribute);
        if (instance == null) return;
        // The old modifier is always removed first; a gain of zero or less leaves none, so threat
        // never lowers stats.
        instance.m_22120_(id);
        // MULTIPLY_TOTAL adds the fraction on top: a health factor of 1.5 gives a gain of 0.5 and
        // half again the maximum health.
        if (amount > 0f) instance.m_22125_(new AttributeModifier(id, "velvarix threat", amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (!this.m_9236_().f_46443_) {
            com.velvarix.saga.Occupation.onTidespawnKilled(this, source);
            this.bounty(source);
        }
        super.m_6667_(source);
    }

    /** Coins for a kill when the harbour is unknown. */
    public static int bountyFor(int threat, TideKind kind) {
        // Example: threat 3 gives 4 coins; a brute or howler gets round(6.0) = 6.
        int coins = 2 + Math.max(0, threat - 1);
        if (kind == TideKind.BRUTE || kind == TideKind.HOWLER) coins = Math.round(coins * 1.5f);
        return coins;
    }

    /** Coins for a kill at a harbour, growing with the location's stage; premium
     *  locations are staged by required hull and pay more. */
    public static int bountyAt(ResourceLocation harbour, int threat, TideKind kind) {
        com.velvarix.location.FishingLocation where = harbour == null ? null
                : com.velvarix.data.VelvaRixData.location(harbour).orElse(null);
        if (where == null) return bountyFor(threat, kind);
        double stage = where.premium()
                ? where.requiredHull() * 1.4
                : Math.min(11, where.order());
        // Example: order 3 gives 5 + 9 + 4.95 = 18.95, 19 coins; a brute there gets round(30.32) =
        // 30.
        double coins = 5 + 3 * stage + 0.55 * stage * stage;
        if (kind == TideKind.BRUTE || kind == TideKind.HOWLER) coins *= 1.6;
        if (where.premium()) coins *= 1.3;
        return (int) Math.max(2, Math.round(coins));
    }

    private void bounty(DamageSource source) {
        // Wardens pay no bounty.
        if (this instanceof TideWardenEntity) return;
        ServerPlayer killer = source.m_7639_() instanceof ServerPlayer p
                ? p : this.m_21232_() instanceof ServerPlayer p2 ? p2 : null;
        if (killer == null || killer.m_7500_()) return;

        int coins = bountyAt(this.harbour, this.threat(), this.kind());
        PlayerProgress progress = FCCapabilities.get(killer);
        progress.addCoins(coins);
        FCCapabilities.sync(killer, progress);
        killer.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                "combat.velvarix.kill_coins", coins, this.m_5446_()
        ).m_130940_(net.minecraft.ChatFormatting.GOLD), true);
    }

    /** Removes the corpse after CORPSE_TICKS. */
    protected void m_6153_() {
        this.f_20919_++;

        // Removal happens on the server once; the entity event goes out first so clients see it
        // before the body is removed.
        if (this.f_20919_ >= CORPSE_TICKS && !this.m_9236_().m_5776_() && !this.m_213877_()) {
            this.m_9236_().m_7605_(this, (byte) 60);
            this.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        }
    }

    // --- Drops ----------------------------------------------------------

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // Extra drops only when recently hit by a player.
        if (!recentlyHit) return;
        // Salvage by kind, scaled with size.
        int base = switch (this.kind()) {
            case CRAWLER -> 1;
            case BRUTE -> 2 + this.f_19796_.m_188503_(3);
            case HOWLER -> 2 + this.f_19796_.m_188503_(2);
            case LURKER -> 1 + this.f_19796_.m_188503_(2);
        };
        // Size counts up to 2.5 times. Example: brute base 3 at size 3 gives round(7.5) = 8
        // salvage.
        int amount = Math.max(1, Math.round(base * Math.min(2.5f, this.sizeScale())));
        this.m_19983_(new ItemStack(com.velvarix.registry.FCItems.SALVAGE.get(), amount));
        com.velvarix.location.FishingLocation where = this.harbour == null ? null
                : com.velvarix.data.VelvaRixData.location(this.harbour).orElse(null);
        if (where != null) {
            // The same stage rule as bountyAt, rounded to a whole number.
            int stage = where.premium() ? (int) Math.round(where.requiredHull() * 1.4)
                    : Math.min(11, where.order());
            // Bigger kinds and wardens are likelier to drop a book.
            boolean big = this.kind() == TideKind.BRUTE || this.kind() == TideKind.HOWLER;
            float chance = this instanceof TideWardenEntity ? 0.50f
                    : big ? 0.025f : 0.012f;
            if (this.f_19796_.m_188501_() < chance) {
                this.m_19983_(com.velvarix.combat.IsleBooks.book(stage, this.f_19796_));
            }
            // Trophy from a warden of a premium location.
            if (this instanceof TideWardenEntity && where.premium() && this.f_19796_.m_188501_() < 0.25f) {
                this.m_19983_(com.velvarix.combat.Reinforced.trophy(
                        com.velvarix.location.Shards.base(where.id()).m_135815_(), this.f_19796_));
            }
            // Rare overcap book from wardens of stage 8 and up.
            if (this instanceof TideWardenEntity && stage >= 8
                    && this.f_19796_.m_188501_() < 0.06f + (stage - 8) * 0.02f) {
                this.m_19983_(com.velvarix.combat.IsleBooks.overcap(this.f_19796_));
            }
        }
    }

    // --- Sound ----------------------------------------------------------

    /** The kind's everyday vocal. */
    protected SoundEvent m_7515_() {
        return this.kind() == TideKind.HOWLER ? SoundEvents.f_215776_ : SoundEvents.f_11815_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        // One shared hurt sound for every kind.
        return SoundEvents.f_11819_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11817_;
    }

    @Override
    protected float m_6121_() {
        // Brutes are louder.
        return this.kind() == TideKind.BRUTE ? 1.2f : 0.9f;
    }

    /** Bigger bodies sound deeper. */
    @Override
    public float m_6100_() {
        // Example: size 2 divides pitch by 1.8; sizes up to about 0.67 all use the floor of 0.6.
        return super.m_6100_() / Math.max(0.6f, this.sizeScale() * 0.9f);
    }

    // --- Size & persistence -------------------------------------------

    /** Base hitbox per kind, scaled with size up to 1.6 times. */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions base = switch (this.kind()) {
            case CRAWLER -> EntityDimensions.m_20395_(0.72f, 0.82f);
            case BRUTE -> EntityDimensions.m_20395_(1.25f, 2.1f);
            case HOWLER -> EntityDimensions.m_20395_(0.60f, 2.15f);
            case LURKER -> EntityDimensions.m_20395_(0.58f, 1.95f);
        };
        // Example: size 1 gives 1.0 times the base; the 1.6 cap is reached at size 5.
        return base.m_20388_(Math.min(1.6f, 0.85f + this.sizeScale() * 0.15f));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Kind", this.kind().id());
        tag.m_128359_("Breed", this.breed().id());
        tag.m_128350_("Scale", this.scale);
        tag.m_128405_("Threat", this.f_19804_.m_135370_(THREAT));
        // Only non-default might is written; load treats a missing MightHealth as all defaults.
        if (this.mightHealth != 1f || this.mightDamage != 1f || this.guard > 0f) {
            tag.m_128350_("MightHealth", this.mightHealth);
            tag.m_128350_("MightDamage", this.mightDamage);
            tag.m_128350_("Guard", this.guard);
        }
        if (this.harbour != null) tag.m_128359_("Harbour", this.harbour.toString());
        if (this.cairn != null) tag.m_128385_("Cairn", new int[]{this.cairn.m_123341_(), this.cairn.m_123342_(), this.cairn.m_123343_()});
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Saves without a scale load at size 1.
        float saved = tag.m_128441_("Scale") ? tag.m_128457_("Scale") : 1f;
        // Health is read before setKind resets it to the maximum, and restored after might is
        // applied.
        float health = this.m_21223_();
        // The breed goes first because setKind reads it to build the stats.
        this.setBreed(Breed.byId(tag.m_128461_("Breed")));
        this.setKind(TideKind.byId(tag.m_128461_("Kind")), saved);
        // Might is only saved when it differs from the default.
        if (tag.m_128441_("MightHealth")) {
            this.mightHealth = tag.m_128457_("MightHealth");
            this.mightDamage = tag.m_128457_("MightDamage");
            this.guard = tag.m_128457_("Guard");
            this.applyMight();
        }
        // The saved threat is restored raw; the attribute modifiers come with the saved attributes.
        this.f_19804_.m_135381_(THREAT, tag.m_128451_("Threat"));
        // Capped at the rebuilt maximum in case the loaded stats are lower than before.
        if (health > 0f) this.m_21153_(Math.min(health, this.m_21233_()));
        // Set directly, not through setHome, because loading happens before the entity is added to
        // a world and registered.
        this.harbour = tag.m_128441_("Harbour") ? ResourceLocation.m_135820_(tag.m_128461_("Harbour")) : null;
        if (tag.m_128441_("Cairn")) {
            int[] at = tag.m_128465_("Cairn");
            // A malformed position array is ignored and the cairn is left as it was.
            if (at.length == 3) this.cairn = new BlockPos(at[0], at[1], at[2]);
        }
    }

    /** The breed's name for this kind when translated, else the kind's name. */
    protected net.minecraft.network.chat.Component m_5677_() {
        String local = this.breed().translationKey(this.kind());
        // Falls back to the kind's name when the breed-specific key has no translation.
        if (net.minecraft.locale.Language.m_128107_().m_6722_(local)) {
            return net.minecraft.network.chat.Component.m_237115_(local);
        }
        return net.minecraft.network.chat.Component.m_237115_(this.kind().translationKey());
    }

    /** Current target, else the last attacker. */
    public LivingEntity lastTarget() {
        return this.m_5448_() != null ? this.m_5448_() : this.m_21188_();
    }

}
