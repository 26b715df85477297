// Stand-in for the host: net.minecraft.world.entity.Entity, a thing in a level with position, motion and saved state.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import com.google.common.collect.ImmutableList;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public abstract class Entity extends CapabilityProvider<Entity> implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private boolean onGround, noGravity, silent, invulnerable, glowing, invisible, customNameVisible;
    private boolean shiftKeyDown, sprinting, swimming;
    private Component customName;
    private int remainingFireTicks = -1;
    private int airSupply = 300;
    private int ticksFrozen;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private CompoundTag persistentData;
    private boolean addedToWorld;
    private boolean isInWater, isInLava;

    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_;
    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    public float f_19859_, f_19860_;
    public float f_19867_, f_19787_;
    public boolean f_19794_;
    public boolean f_19811_;
    public boolean f_19850_ = true;
    public int f_19802_;
    public boolean f_19812_;
    public boolean f_19862_, f_19863_;
    public boolean f_19864_;
    public float f_19789_;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.eyeHeight = dimensions.f_20378_ * 0.85F;
        this.m_6034_(0.0, 0.0, 0.0);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.gatherCapabilities();
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }

    public void m_7350_(EntityDataAccessor<?> key) {}

    // --- identity ---

    public EntityType<?> m_6095_() { return type; }

    public Level m_9236_() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    public int m_19879_() { return id; }

    public void m_20234_(int id) { this.id = id; }

    public UUID m_20148_() { return f_19820_; }

    public void m_20084_(UUID uuid) { this.f_19820_ = uuid; }

    public String m_20149_() { return f_19820_.toString(); }

    public RandomSource m_217043_() { return f_19796_; }

    public Set<String> m_19880_() { return tags; }

    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean m_20137_(String tag) { return tags.remove(tag); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean m_7306_(Entity other) { return this == other; }

    /**
     * Always false here; the game checks whether both entities are on the same scoreboard team.
     */
    public boolean m_7307_(Entity other) { return false; }

    // --- names ---

    protected Component m_5677_() { return type.m_20676_(); }

    public Component m_7755_() { return customName != null ? customName : m_5677_(); }

    /**
     * Returns the bare name; the game adds team formatting, a hover card for the entity and its
     * UUID as insertion text.
     */
    public Component m_5446_() { return m_7755_(); }

    public Component m_7770_() { return customName; }

    public boolean m_8077_() { return customName != null; }

    public void m_6593_(Component name) { this.customName = name; }

    public boolean m_20151_() { return customNameVisible; }

    public void m_20340_(boolean visible) { this.customNameVisible = visible; }

    public boolean m_6052_() { return m_20151_() && m_8077_(); }

    public float m_278726_() { return m_20206_() + 0.5F; }

    public String m_6302_() { return m_20149_(); }

    @Override public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f]", getClass().getSimpleName(),
                m_7755_().getString(), id, level == null ? "~NULL~" : level.toString(), m_20185_(), m_20186_(), m_20189_());
    }

    // --- position and rotation ---

    public double m_20185_() { return position.f_82479_; }

    public double m_20186_() { return position.f_82480_; }

    public double m_20189_() { return position.f_82481_; }

    public Vec3 m_20182_() { return position; }

    public BlockPos m_20183_() { return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_); }

    public void m_6034_(double x, double y, double z) {
        // Only the position vector changes; the game's raw position setter also updates the cached
        // block and chunk position and notifies the level of the move.
        m_20343_(x, y, z);
        m_20011_(dimensions.m_20384_(x, y, z));
    }

    public final void m_20343_(double x, double y, double z) {
        if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) position = new Vec3(x, y, z);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_20343_(x, y, z);
        this.f_19854_ = this.f_19790_ = x;
        this.f_19855_ = this.f_19791_ = y;
        this.f_19856_ = this.f_19792_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        this.f_19859_ = m_146908_();
        this.f_19860_ = m_146909_();
        m_6034_(x, y, z);
    }

    public void m_6027_(double x, double y, double z) { m_7678_(x, y, z, m_146908_(), m_146909_()); }

    public void m_19890_(double x, double y, double z, float yRot, float xRot) {
        m_20248_(x, y, z);
        m_146922_(yRot % 360.0F);
        m_146926_(Mth.m_14036_(xRot, -90.0F, 90.0F) % 360.0F);
        this.f_19859_ = m_146908_();
        this.f_19860_ = m_146909_();
    }

    public void m_20248_(double x, double y, double z) {
        double cx = Mth.m_14008_(x, -3.0E7, 3.0E7), cz = Mth.m_14008_(z, -3.0E7, 3.0E7);
        this.f_19854_ = cx; this.f_19855_ = y; this.f_19856_ = cz;
        m_6034_(cx, y, cz);
    }

    public void m_6021_(double x, double y, double z) {
        if (level instanceof ServerLevel) {
            m_7678_(x, y, z, m_146908_(), m_146909_());
            // Only direct passengers are repositioned; the game also moves the passengers riding
            // on them.
            for (Entity p : passengers) m_7332_(p);
        }
    }

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public void m_146922_(float yRot) {
        // A non-finite angle throws here; the game only logs it and leaves the rotation unchanged.
        if (!Float.isFinite(yRot)) throw new IllegalStateException("Invalid entity rotation: " + yRot + ", discarding.");
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        // Throws on a non-finite angle, where the game logs it and ignores it.
        if (!Float.isFinite(xRot)) throw new IllegalStateException("Invalid entity rotation: " + xRot + ", discarding.");
        this.xRot = xRot;
    }

    public void m_5616_(float yHeadRot) {}

    public void m_5618_(float yBodyRot) {}

    public float m_5686_(float partial) { return partial == 1.0F ? m_146909_() : Mth.m_14179_(partial, f_19860_, m_146909_()); }

    public float m_5675_(float partial) { return partial == 1.0F ? m_146908_() : Mth.m_14179_(partial, f_19859_, m_146908_()); }

    public Direction m_6350_() { return Direction.m_122364_(m_146908_()); }

    public Vec3 m_20154_() { return m_20252_(1.0F); }

    public Vec3 m_20252_(float partial) {
        float pitch = partial == 1.0F ? m_146909_() : Mth.m_14179_(partial, f_19860_, m_146909_());
        float yaw = partial == 1.0F ? m_146908_() : Mth.m_14179_(partial, f_19859_, m_146908_());
        return m_20171_(pitch, yaw);
    }

    protected final Vec3 m_20171_(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F);
        float g = -yRot * ((float) Math.PI / 180F);
        float h = Mth.m_14089_(g), i = Mth.m_14031_(g), j = Mth.m_14089_(f), k = Mth.m_14031_(f);
        return new Vec3(i * j, -k, h * j);
    }

    public Vec3 m_20318_(float partial) {
        return new Vec3(Mth.m_14139_(partial, f_19790_, m_20185_()), Mth.m_14139_(partial, f_19791_, m_20186_()),
                Mth.m_14139_(partial, f_19792_, m_20189_()));
    }

    // --- size ---

    public AABB m_20191_() { return bb; }

    public final void m_20011_(AABB box) { this.bb = box; }

    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }

    protected float m_6380_(Pose pose, EntityDimensions dims) { return dims.f_20378_ * 0.85F; }

    public void m_6210_() {
        EntityDimensions old = dimensions;
        EntityDimensions now = m_6972_(m_20089_());
        // No Forge size event fires and the entity is never nudged free of blocks after growing,
        // as the game may do.
        if (now == null) return;
        this.dimensions = now;
        this.eyeHeight = m_6380_(m_20089_(), now);
        if (old == null || !now.equals(old)) m_20011_(now.m_20384_(m_20185_(), m_20186_(), m_20189_()));
    }

    public float m_20205_() { return dimensions.f_20377_; }

    public float m_20206_() { return dimensions.f_20378_; }

    public float m_20192_() { return eyeHeight; }

    public double m_20188_() { return position.f_82480_ + eyeHeight; }

    public final Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }

    public final Vec3 m_20299_(float partial) {
        double x = Mth.m_14139_(partial, f_19854_, m_20185_());
        double y = Mth.m_14139_(partial, f_19855_, m_20186_()) + eyeHeight;
        double z = Mth.m_14139_(partial, f_19856_, m_20189_());
        return new Vec3(x, y, z);
    }

    public float m_6143_() { return 0.0F; }

    public Pose m_20089_() { return pose; }

    /**
     * Setting the pose leaves the dimensions as they were; in the game the pose is synced data
     * whose change triggers the dimension refresh.
     */
    public void m_20124_(Pose pose) { this.pose = pose; }

    // --- distances ---

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public double m_20280_(Entity other) { return m_20238_(other.m_20182_()); }

    public double m_20238_(Vec3 at) {
        double dx = m_20185_() - at.f_82479_, dy = m_20186_() - at.f_82480_, dz = m_20189_() - at.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20275_(double x, double y, double z) { return m_20238_(new Vec3(x, y, z)); }

    public HitResult m_19907_(double distance, float partial, boolean fluids) {
        Vec3 from = m_20299_(partial);
        Vec3 to = from.m_82549_(m_20252_(partial).m_82490_(distance));
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // --- motion ---

    public Vec3 m_20184_() { return deltaMovement; }

    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }

    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        this.f_19812_ = true;
    }

    /**
     * Far simpler than the game: no sideways or upward collision, no stepping up, no block shapes
     * and no fall damage on landing; only a non-air block without fluid below stops a fall.
     */
    public void m_6478_(MoverType type, Vec3 motion) {
        if (f_19794_) {
            m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
            return;
        }
        Vec3 moved = motion;
        this.onGround = false;
        if (level != null && motion.f_82480_ < 0) {
            // Each block the feet pass on the way down is tried, top first, so a fall faster than a
            // block a tick still lands on the floor.
            double to = m_20186_() + motion.f_82480_;
            for (int y = Mth.m_14165_(m_20186_()) - 1; y >= Mth.m_14107_(to) && !this.onGround; y--) {
                BlockPos below = BlockPos.m_274561_(m_20185_() + motion.f_82479_, y, m_20189_() + motion.f_82481_);
                if (!level.m_8055_(below).m_60795_() && level.m_8055_(below).m_60819_().m_76178_()) {
                    moved = new Vec3(motion.f_82479_, Math.max(motion.f_82480_, below.m_123342_() + 1.0 - m_20186_()), motion.f_82481_);
                    this.onGround = true;
                }
            }
        }
        this.f_19863_ = moved.f_82480_ != motion.f_82480_;
        if (this.onGround) this.f_19789_ = 0.0F;
        else if (moved.f_82480_ < 0) this.f_19789_ -= (float) moved.f_82480_;
        m_6034_(m_20185_() + moved.f_82479_, m_20186_() + moved.f_82480_, m_20189_() + moved.f_82481_);
        this.f_19867_ += (float) Math.sqrt(moved.f_82479_ * moved.f_82479_ + moved.f_82481_ * moved.f_82481_) * 0.6F;
        if (this.f_19863_) m_20256_(new Vec3(deltaMovement.f_82479_, 0.0, deltaMovement.f_82481_));
    }

    public boolean m_20096_() { return onGround; }

    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    public void m_183634_() { this.f_19789_ = 0.0F; }

    public BlockPos m_20099_() { return BlockPos.m_274561_(m_20185_(), m_20191_().f_82289_ - 0.5000001, m_20189_()); }

    public boolean m_20068_() { return noGravity; }

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    // --- ticking ---

    public void m_8119_() { m_6075_(); }

    /**
     * Fire here only counts down and never hurts; in the game a burning entity that is not fire
     * immune takes damage every 20 ticks, and this tick also handles portals, freezing and fluid
     * pushing.
     */
    public void m_6075_() {
        this.f_19790_ = this.f_19854_ = m_20185_();
        this.f_19791_ = this.f_19855_ = m_20186_();
        this.f_19792_ = this.f_19856_ = m_20189_();
        this.f_19787_ = this.f_19867_;
        this.f_19860_ = m_146909_();
        this.f_19859_ = m_146908_();
        updateFluids();
        if (remainingFireTicks > 0) {
            if (isInWater) remainingFireTicks = 0;
            else remainingFireTicks--;
        }
        if (isInLava && !m_5825_()) { m_20254_(15); m_6469_(m_269291_().lava(), 4.0F); }
        if (m_20186_() < (level == null ? -64 : level.m_141937_()) - 64) m_6088_();
        if (f_19802_ > 0) f_19802_--;
    }

    /**
     * Only the fluid in the block at the entity's position is checked, and any non-empty fluid
     * other than water counts as lava; the game measures fluid height across the bounding box.
     */
    private void updateFluids() {
        if (level == null) return;
        BlockPos at = m_20183_();
        var fluid = level.m_6425_(at);
        this.isInWater = !fluid.m_76178_() && fluid.m_205070_(net.minecraft.tags.FluidTags.f_13131_);
        this.isInLava = !fluid.m_76178_() && !isInWater;
        if (isInWater) this.f_19789_ = 0.0F;
    }

    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (m_20159_()) m_20202_().m_7332_(this);
    }

    protected void m_6088_() { m_146870_(); }

    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    // --- states ---

    public boolean m_20069_() { return isInWater; }

    public boolean m_20077_() { return isInLava; }

    public boolean m_5842_() {
        if (level == null) return false;
        var fluid = level.m_6425_(BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_()));
        return !fluid.m_76178_() && fluid.m_205070_(net.minecraft.tags.FluidTags.f_13131_);
    }

    public boolean m_204029_(TagKey<Fluid> tag) {
        if (level == null) return false;
        var fluid = level.m_6425_(BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_()));
        return !fluid.m_76178_() && fluid.m_205070_(tag);
    }

    public boolean m_5830_() {
        if (f_19794_ || level == null) return false;
        BlockPos eye = BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_());
        return !level.m_8055_(eye).m_60812_(level, eye).m_83281_();
    }

    public boolean m_6060_() { return remainingFireTicks > 0; }

    public int m_20094_() { return remainingFireTicks; }

    public void m_7311_(int ticks) { this.remainingFireTicks = ticks; }

    public void m_20254_(int seconds) {
        // No fire protection shortens the time here, unlike the game for living entities.
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) m_7311_(ticks);
    }

    public void m_20095_() { m_7311_(0); }

    public int m_20146_() { return airSupply; }

    public void m_20301_(int air) { this.airSupply = air; }

    public int m_6062_() { return 300; }

    public boolean m_6144_() { return shiftKeyDown; }

    public void m_20260_(boolean shift) { this.shiftKeyDown = shift; }

    public boolean m_6047_() { return pose == Pose.CROUCHING; }

    /**
     * Nothing in this class raises ticksFrozen, so this stays false; the game raises it in powder
     * snow.
     */
    public boolean m_146890_() { return ticksFrozen >= 140; }

    public boolean m_20142_() { return sprinting; }

    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }

    public boolean m_6069_() { return swimming; }

    public boolean m_20145_() { return invisible; }

    public void m_6842_(boolean invisible) { this.invisible = invisible; }

    public boolean m_146886_() { return glowing; }

    public void m_146915_(boolean glowing) { this.glowing = glowing; }

    public void m_20225_(boolean silent) { this.silent = silent; }

    public boolean m_20147_() { return invulnerable; }

    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean m_5833_() { return false; }

    public boolean m_6084_() { return !m_213877_(); }

    public boolean m_6087_() { return false; }

    public boolean m_6094_() { return false; }

    public boolean m_5829_() { return false; }

    public boolean m_6097_() { return true; }

    public boolean m_6072_() { return true; }

    public boolean m_6126_() { return false; }

    public boolean m_5825_() { return type.m_20672_(); }

    public boolean m_142391_() { return true; }

    public boolean m_6783_(double distance) {
        AABB box = m_20191_();
        double size = ((box.f_82291_ - box.f_82288_) + (box.f_82292_ - box.f_82289_) + (box.f_82293_ - box.f_82290_)) / 3.0;
        if (Double.isNaN(size)) size = 1.0;
        // The game also scales this by a client view distance setting, left out here.
        size *= 64.0;
        return distance < size * size;
    }

    // --- damage and interaction ---

    public DamageSources m_269291_() { return level.m_269111_(); }

    public boolean m_6673_(DamageSource source) {
        return m_213877_() || invulnerable && !source.inTag("bypasses_invulnerability") && !source.m_7986_()
                || source.inTag("is_fire") && m_5825_();
    }

    public boolean m_6469_(DamageSource source, float amount) {
        // Returns true whenever the entity is not immune; the game's base version marks it hurt
        // but always returns false.
        return !m_6673_(source);
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public ItemStack m_142340_() { return ItemStack.f_41583_; }

    public void m_6123_(Player player) {}

    public void m_5496_(SoundEvent sound, float volume, float pitch) {}

    public void m_6457_(ServerPlayer player) {}

    public void m_6452_(ServerPlayer player) {}

    public ItemEntity m_19983_(ItemStack stack) { return m_5552_(stack, 0.0F); }

    public ItemEntity m_5552_(ItemStack stack, float yOffset) {
        // Forge's drop capture is not checked, so a created item goes straight into the level.
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        ItemEntity drop = new ItemEntity(level, m_20185_(), m_20186_() + yOffset, m_20189_(), stack);
        drop.m_32060_();
        level.m_7967_(drop);
        return drop;
    }

    public boolean m_20310_(int level) { return false; }

    // --- riding ---

    public boolean m_20329_(Entity vehicle) { return m_7998_(vehicle, false); }

    public boolean m_7998_(Entity vehicle, boolean force) {
        // The force flag is ignored and nothing can refuse the ride; the game checks whether the
        // vehicle accepts passengers and, unless forced, whether this may ride it, and Forge fires
        // a mount event.
        if (vehicle == this || vehicle == this.vehicle) return false;
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (m_20159_()) m_8127_();
        m_20124_(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.m_7332_(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }

    public void m_20153_() {
        for (Entity p : new ArrayList<>(passengers)) p.m_8127_();
    }

    public List<Entity> m_20197_() { return ImmutableList.copyOf(passengers); }

    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }

    public LivingEntity m_6688_() { return null; }

    public Entity m_20202_() { return vehicle; }

    public boolean m_20159_() { return vehicle != null; }

    public boolean m_20160_() { return !passengers.isEmpty(); }

    public boolean m_20363_(Entity passenger) { return passengers.contains(passenger); }

    public boolean m_20365_(Entity other) { return m_20201_() == other.m_20201_(); }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public double m_6048_() { return m_20206_() * 0.75; }

    public double m_6049_() { return 0.0; }

    public final void m_7332_(Entity passenger) { m_19956_(passenger, Entity::m_6034_); }

    protected void m_19956_(Entity passenger, MoveFunction callback) {
        if (!m_20363_(passenger)) return;
        double y = m_20186_() + m_6048_() + passenger.m_6049_();
        callback.m_20372_(passenger, m_20185_(), y, m_20189_());
    }

    @FunctionalInterface
    public interface MoveFunction { void m_20372_(Entity entity, double x, double y, double z); }

    public Vec3 m_7688_(LivingEntity passenger) { return new Vec3(m_20185_(), m_20191_().f_82292_, m_20189_()); }

    // --- removal ---

    public final void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    public void m_142687_(RemovalReason reason) {
        if (this.removalReason == null) this.removalReason = reason;
        // The entity leaves its vehicle for every reason here; the game does so only when the
        // reason destroys it, and also tells the level the entity is gone.
        m_20153_();
        m_8127_();
        if (reason.m_146965_()) invalidateCaps();
    }

    public boolean m_213877_() { return removalReason != null; }

    public RemovalReason m_146911_() { return removalReason; }

    public final boolean isAddedToWorld() { return addedToWorld; }

    public void onAddedToWorld() { this.addedToWorld = true; }

    public void onRemovedFromWorld() { this.addedToWorld = false; }

    // --- saving ---

    public boolean m_20223_(CompoundTag tag) {
        if (m_213877_() && !removalReason.m_146966_()) return false;
        String id = m_20078_();
        if (id == null) return false;
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }

    protected final String m_20078_() {
        var key = EntityType.m_20613_(type);
        return type.m_20584_() && key != null ? key.toString() : null;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
        Vec3 v = m_20184_();
        tag.m_128365_("Motion", doubles(v.f_82479_, v.f_82480_, v.f_82481_));
        ListTag rot = new ListTag();
        rot.add(FloatTag.m_128566_(m_146908_()));
        rot.add(FloatTag.m_128566_(m_146909_()));
        tag.m_128365_("Rotation", rot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128376_("Air", (short) m_20146_());
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        // PortalCooldown is always 0 here, and TicksFrozen and HasVisualFire are never written;
        // the game saves the real cooldown and those two when set.
        tag.m_128405_("PortalCooldown", 0);
        tag.m_128362_("UUID", m_20148_());
        if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (caps != null) tag.m_128365_("ForgeCaps", caps);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        m_7380_(tag);
        if (m_20160_()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) {
                CompoundTag pt = new CompoundTag();
                if (p.m_20223_(pt)) list.add(pt);
            }
            if (!list.isEmpty()) tag.m_128365_("Passengers", list);
        }
        return tag;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double d : values) list.add(DoubleTag.m_128500_(d));
        return list;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        ListTag rot = tag.m_128437_("Rotation", 5);
        if (motion.size() >= 3) {
            double x = motion.m_128772_(0), y = motion.m_128772_(1), z = motion.m_128772_(2);
            m_20334_(Math.abs(x) > 10.0 ? 0.0 : x, Math.abs(y) > 10.0 ? 0.0 : y, Math.abs(z) > 10.0 ? 0.0 : z);
        }
        if (pos.size() >= 3) {
            // Only Y is clamped; the game also clamps X and Z to about ±3.0E7 and rejects a
            // non-finite position.
            m_20343_(pos.m_128772_(0), Mth.m_14008_(pos.m_128772_(1), -2.0E7, 2.0E7), pos.m_128772_(2));
            this.f_19854_ = this.f_19790_ = m_20185_();
            this.f_19855_ = this.f_19791_ = m_20186_();
            this.f_19856_ = this.f_19792_ = m_20189_();
        }
        if (rot.size() >= 2) {
            m_146922_(rot.m_128775_(0));
            m_146926_(rot.m_128775_(1));
            this.f_19859_ = m_146908_();
            this.f_19860_ = m_146909_();
            m_5616_(m_146908_());
            m_5618_(m_146908_());
        }
        this.f_19789_ = tag.m_128457_("FallDistance");
        this.remainingFireTicks = tag.m_128448_("Fire");
        // A missing Air key keeps the current supply; the game reads it unconditionally, so it
        // becomes 0.
        if (tag.m_128441_("Air")) m_20301_(tag.m_128448_("Air"));
        this.onGround = tag.m_128471_("OnGround");
        this.invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) this.f_19820_ = tag.m_128342_("UUID");
        if (tag.m_128425_("CustomName", 8)) {
            try {
                this.customName = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
            } catch (Exception e) {
                this.customName = null;
            }
        }
        this.customNameVisible = tag.m_128471_("CustomNameVisible");
        this.silent = tag.m_128471_("Silent");
        this.noGravity = tag.m_128471_("NoGravity");
        this.glowing = tag.m_128471_("Glowing");
        if (tag.m_128425_("ForgeData", 10)) this.persistentData = tag.m_128469_("ForgeData");
        if (tag.m_128425_("ForgeCaps", 10)) deserializeCaps(tag.m_128469_("ForgeCaps"));
        if (tag.m_128425_("Tags", 9)) {
            tags.clear();
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < Math.min(list.size(), 1024); i++) tags.add(list.m_128778_(i));
        }
        m_7378_(tag);
        m_6034_(m_20185_(), m_20186_(), m_20189_());
    }

    // --- commands ---

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), level instanceof ServerLevel sl ? sl : null, m_8088_(),
                m_7755_().getString(), m_20194_(), this);
    }

    protected int m_8088_() { return 0; }

    @Override
    public void m_213846_(Component message) {}

    /**
     * Lacks the game's UNLOADED_TO_CHUNK reason, the only one there that still lets the entity
     * save, so a removed entity never saves here.
     */
    public static enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() { return destroy; }

        public boolean m_146966_() { return save; }
    }
}
