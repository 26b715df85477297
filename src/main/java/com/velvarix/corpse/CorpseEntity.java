/*
 * Holds a dead player's items in a 54-slot container entity placed at the player's position, and
 * runs its ageing, decay and removal. create fills the slots and sets deadlines counted in the
 * corpse's own aged ticks (lived). Each tick on both sides moves it: it floats in water, falls in
 * air and stops on the ground. On the server, ageing runs only while the owner is online in the
 * same level, while it crumbles, or once a wall-clock deadline has passed. Item changes flow
 * through onChanged into the synced stack count and CorpseRegistry snapshots, and the owner gets
 * S2CCorpseMark packets carrying position and seconds left.
 */
package com.velvarix.corpse;

import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CCorpseMark;
import com.velvarix.registry.FCEntities;
import com.velvarix.server.TestEconomy;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class CorpseEntity extends Entity {
    /**
     * Values synced to clients, with defaults registered in m_8097_; the public getters below read
     * them back on either side.
     */
    private static final EntityDataAccessor<String> OWNER_NAME =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SECONDS_LEFT =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Count of non-empty slots, recomputed by onChanged after every container change.
     */
    private static final EntityDataAccessor<Integer> STACKS =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Parts already broken off, from 0 up to PARTS; partScale and breakPart both key on it.
     */
    private static final EntityDataAccessor<Integer> BROKEN =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135028_);

    /**
     * The hit or crumble step that reaches this count of broken parts removes the entity.
     */
    public static final int PARTS = 6;

    /**
     * Aged ticks between automatic breaks while crumbling: breaks land at 2, 7, 12, 17, 22 and 27
     * ticks after crumble starts from zero broken parts.
     */
    private static final int CRUMBLE_EVERY = 5;

    /**
     * Minimum entity ticks between two player hits that count in m_6469_.
     */
    private static final int HIT_GAP = 6;

    private static final double REACH = 6.0;

    private static final int EMPTY_TICKS = 1200;

    /**
     * Size of the Loot container and the cap on stacks copied in by create.
     */
    public static final int SLOTS = 54;
    public static final int FRESH = 0;
    public static final int WITHERED = 1;
    public static final int BONES = 2;

    private final Loot items = new Loot();

    /**
     * Set whenever the corpse ends on purpose, so onRemovedFromWorld forgets it instead of
     * warning.
     */
    private boolean ended;

    /**
     * Once true, an emptied container triggers crumbling in onChanged.
     */
    private boolean hadItems;

    /**
     * Recomputed every 20 ticks; while true, lived does not advance and the tick stops after
     * movement.
     */
    private boolean away;

    /**
     * Aged ticks; bornAt, diesAt, nextRot and nextCrumble are all compared against this counter,
     * not the entity tick count.
     */
    private long lived;
    /**
     * Wall-clock milliseconds after which ageing resumes without the owner and the corpse expires
     * on its next non-story tick.
     */
    private long deadlineMs;
    private static final long DEADLINE_MS = 12L * 60 * 60 * 1000;

    private long bornAt;
    private long diesAt;
    private long nextRot;
    private int rotEvery;
    private float health = 20;

    private boolean crumbling;
    private long nextCrumble;
    private int lastHit = -100;
    /**
     * Per-part millisecond times at which a part's fade began, kept by partScale.
     */
    private final long[] brokenAt = new long[PARTS];

    private net.minecraft.world.phys.Vec3 marked;

    public CorpseEntity(EntityType<? extends CorpseEntity> type, Level level) {
        super(type, level);
        this.f_19850_ = false;
        // Every slot change, including those from create, load and menus, runs onChanged.
        items.m_19164_(c -> onChanged());
    }

    /**
     * Copies up to SLOTS non-empty stacks in order. Example: lifeTicks 24000 and 10 stacks give
     * diesAt 24000, rotEvery max(1200, 24000/12) = 2000 and health 32; the +2 keeps the division
     * valid when nothing was put.
     */
    public static CorpseEntity create(ServerLevel level, Player player, List<ItemStack> stuff, int lifeTicks) {
        CorpseEntity corpse = new CorpseEntity(FCEntities.CORPSE.get(), level);
        corpse.f_19804_.m_135381_(OWNER_NAME, player.m_36316_().getName());
        corpse.f_19804_.m_135381_(OWNER, Optional.of(player.m_20148_()));
        corpse.m_6593_(Component.m_237110_("corpse.velvarix.name", player.m_36316_().getName()));
        int put = 0;
        for (ItemStack stack : stuff) {
            if (stack.m_41619_()) continue;
            if (put >= SLOTS) break;
            corpse.items.m_6836_(put++, stack);
        }
        // Timings start at 0 because they are measured in lived, which starts at 0 too.
        long now = 0;
        corpse.deadlineMs = System.currentTimeMillis() + DEADLINE_MS;
        corpse.bornAt = now;
        corpse.diesAt = now + Math.max(1200, lifeTicks);
        corpse.rotEvery = Math.max(1200, lifeTicks / (put + 2));
        corpse.nextRot = now + corpse.rotEvery;
        corpse.health = 12 + put * 2f;
        corpse.m_146922_(player.m_146908_());
        corpse.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0);
        // The slot writes above already fired onChanged while diesAt was still 0, which skipped
        // the registry snapshot; this call runs it with timings set.
        corpse.onChanged();
        return corpse;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(OWNER_NAME, "");
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(STAGE, FRESH);
        f_19804_.m_135372_(SECONDS_LEFT, 0);
        f_19804_.m_135372_(STACKS, 0);
        f_19804_.m_135372_(BROKEN, 0);
    }

    public int broken() {
        return f_19804_.m_135370_(BROKEN);
    }

    /**
     * Parts whose index is at or above broken() are whole and have their timer reset; a broken
     * part shrinks linearly over 250 ms from the first call after it broke, so 100 ms later it
     * scales to 1 - 100/250 = 0.6. part must lie in 0..PARTS-1.
     */
    public float partScale(int part) {
        if (part >= broken()) {
            brokenAt[part] = 0;
            return 1f;
        }
        long now = net.minecraft.Util.m_137550_();
        if (brokenAt[part] == 0) brokenAt[part] = now;
        float fade = 250f;
        return Math.max(0f, 1f - (now - brokenAt[part]) / fade);
    }

    public String ownerName() {
        return f_19804_.m_135370_(OWNER_NAME);
    }

    public UUID owner() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    public int stage() {
        return f_19804_.m_135370_(STAGE);
    }

    public int secondsLeft() {
        return f_19804_.m_135370_(SECONDS_LEFT);
    }

    public int stacks() {
        return f_19804_.m_135370_(STACKS);
    }

    private void onChanged() {
        // No level yet or client side: the count is left to the server.
        if (m_9236_() == null || m_9236_().m_5776_()) return;
        int count = 0;
        for (int i = 0; i < items.m_6643_(); i++) {
            if (!items.m_8020_(i).m_41619_()) count++;
        }
        f_19804_.m_135381_(STACKS, count);
        if (count > 0) {
            hadItems = true;
        }
        if (count > 0 && diesAt > 0) {
            CorpseRegistry.snapshot(this);
        }
        // diesAt > 0 limits this to corpses whose timings are set, after create or load.
        if (count == 0 && hadItems && diesAt > 0) {
            unmark();
            crumble();
        }
    }

    /**
     * Does nothing on the client, for an ownerless or empty corpse, or when the owner is offline.
     * Seconds left floor at 1: diesAt 24000 with lived 12000 sends 600.
     */
    public void mark() {
        if (m_9236_().m_5776_() || owner() == null || stacks() <= 0) return;
        if (m_9236_().m_7654_() == null) return;
        ServerPlayer owner = m_9236_().m_7654_().m_6846_().m_11259_(owner());
        if (owner == null) return;
        this.marked = m_20182_();
        int secs = (int) Math.max(1, (diesAt - lived) / 20);
        FCNetwork.toPlayer(owner, new S2CCorpseMark(m_9236_().m_46472_().m_135782_(),
                m_20185_(), m_20186_(), m_20189_(), secs));
    }

    /**
     * Sends the owner the same packet type with all coordinates and seconds at 0.
     */
    private void unmark() {
        if (m_9236_().m_5776_() || owner() == null) return;
        if (m_9236_().m_7654_() == null) return;
        ServerPlayer owner = m_9236_().m_7654_().m_6846_().m_11259_(owner());
        if (owner != null) {
            FCNetwork.toPlayer(owner, new S2CCorpseMark(m_9236_().m_46472_().m_135782_(),
                    0, 0, 0, 0));
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        net.minecraft.world.phys.Vec3 v = m_20184_();
        // In water it eases toward 0.3 below the surface at 20% of the gap per tick, clamped to
        // -0.05..0.1: surface 64.9 and y 63 give a gap of 1.6, so 0.32, clamped to 0.1.
        if (m_20069_()) {
            double surface = waterSurface();
            double target = surface - 0.3;
            double rise = (target - m_20186_()) * 0.2;
            rise = net.minecraft.util.Mth.m_14008_(rise, -0.05, 0.1);
            m_20334_(v.f_82479_ * 0.4, rise, v.f_82481_ * 0.4);
        } else if (!m_20096_()) {
            // In air it gains 0.04 downward speed per tick, capped at 0.6, with horizontal speed
            // kept at 80%.
            m_20334_(v.f_82479_ * 0.8, Math.max(-0.6, v.f_82480_ - 0.04), v.f_82481_ * 0.8);
        } else {
            m_20334_(0, 0, 0);
        }
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
        if (m_9236_().m_5776_()) return;
        // Aging pauses while the owner is absent, until the real-time deadline has passed.
        if (f_19797_ % 20 == 0) away = !crumbling && !ownerHere();
        if (away && f_19797_ % 20 == 0 && deadlineMs > 0 && System.currentTimeMillis() > deadlineMs) {
            away = false;
        }
        if (away) return;
        // Only ticks that reach here count toward any deadline.
        long now = ++this.lived;
        // The 40-tick grace lets a corpse that never held items crumble even though onChanged
        // never saw hadItems.
        if (!crumbling && this.lived > 40 && stacks() <= 0) {
            unmark();
            ended = true;
            crumble();
        }
        if (crumbling) {
            if (now >= nextCrumble) {
                nextCrumble = now + CRUMBLE_EVERY;
                breakPart(null);
            }
            return;
        }
        // In levels where OpenSea.isSea is false there is no expiry, decay or stage change; only
        // marking and periodic snapshots run.
        if (story()) {
            if (f_19797_ % 100 == 1 && stacks() > 0) {
                mark();
            }
            if (now % 200 == 0) {
                CorpseRegistry.snapshot(this);
            }
            return;
        }
        // Expiry by aged ticks or by wall clock: the items are cleared, then the corpse crumbles
        // away.
        if (now >= diesAt || (deadlineMs > 0 && System.currentTimeMillis() > deadlineMs)) {
            com.velvarix.VelvaRix.LOGGER.info("[VelvaRix] corpse of {} at {} expired with {} stacks",
                    ownerName(), m_20183_(), stacks());
            unmark();
            items.m_6211_();
            crumble();
            return;
        }
        if (now % 200 == 0) {
            CorpseRegistry.snapshot(this);
        }
        // Drops one stack every rotEvery aged ticks; removing the last stack leads through
        // onChanged into crumbling.
        if (now >= nextRot && stacks() > 0) {
            nextRot = now + rotEvery;
            loseCheapest();
        }
        // The offset of 1 keeps this off the 20-tick boundaries used for away and stage updates.
        if (f_19797_ % 100 == 1 && stacks() > 0) {
            mark();
        }
        // Age fraction below 0.5 is FRESH, below 0.85 WITHERED, otherwise BONES. Example: bornAt
        // 0, diesAt 24000, now 15000 gives 0.625, WITHERED, and 9000/20 = 450 seconds left.
        if (f_19797_ % 20 == 0) {
            long span = Math.max(1, diesAt - bornAt);
            float age = (now - bornAt) / (float) span;
            int wanted = age < 0.5f ? FRESH : age < 0.85f ? WITHERED : BONES;
            if (wanted != stage()) f_19804_.m_135381_(STAGE, wanted);
            f_19804_.m_135381_(SECONDS_LEFT, (int) Math.max(0, (diesAt - now) / 20));
        }
    }

    public boolean story() {
        return !com.velvarix.sea.OpenSea.isSea(m_9236_());
    }

    /**
     * Each non-empty slot is copied into the inventory, and any leftover is passed to m_7197_. The
     * slot is cleared either way, so the stack leaves the corpse exactly once; moved counts slots,
     * not items.
     */
    private void takeAll(ServerPlayer player) {
        int moved = 0;
        for (int i = 0; i < items.m_6643_(); i++) {
            ItemStack stack = items.m_8020_(i);
            if (stack.m_41619_()) continue;
            ItemStack copy = stack.m_41777_();
            if (!player.m_150109_().m_36054_(copy) || !copy.m_41619_()) {
                if (!copy.m_41619_()) player.m_7197_(copy, false, true);
            }
            items.m_6836_(i, ItemStack.f_41583_);
            moved++;
        }
        player.f_36095_.m_38946_();
        if (moved > 0) {
            m_9236_().m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_12019_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.9f);
            player.m_5661_(Component.m_237110_("corpse.velvarix.took_all", moved)
                    .m_130940_(net.minecraft.ChatFormatting.GREEN), true);
        }
    }

    /**
     * Without an owner UUID or a server, the owner counts as present, so such corpses always age.
     */
    private boolean ownerHere() {
        UUID id = owner();
        if (id == null || m_9236_().m_7654_() == null) return true;
        ServerPlayer p = m_9236_().m_7654_().m_6846_().m_11259_(id);
        return p != null && p.m_9236_() == m_9236_();
    }

    /**
     * Same seconds formula as mark, floored at 1.
     */
    int secondsLeftNow() {
        return (int) Math.max(1, (diesAt - lived) / 20);
    }

    /**
     * Walks a mutable copy of the block position upward while the block above is water, stopping
     * one below the level's limit, then adds the fluid height of the top block.
     */
    private double waterSurface() {
        var p = m_20183_().m_122032_();
        int limit = m_9236_().m_151558_() - 1;
        while (p.m_123342_() < limit && m_9236_().m_6425_(p.m_7494_()).m_205070_(net.minecraft.tags.FluidTags.f_13131_)) {
            p.m_122184_(0, 1, 0);
        }
        return p.m_123342_() + m_9236_().m_6425_(p).m_76155_(m_9236_(), p);
    }

    /**
     * Removes the single stack with the lowest Corpses.value; the strict comparison gives ties to
     * the earliest slot, and an empty container leaves this as a no-op.
     */
    private void loseCheapest() {
        int pick = -1;
        int index = Integer.MAX_VALUE;
        for (int i = 0; i < items.m_6643_(); i++) {
            ItemStack stack = items.m_8020_(i);
            if (stack.m_41619_()) continue;
            int w = Corpses.value(stack);
            if (w < index) {
                index = w;
                pick = i;
            }
        }
        if (pick < 0) return;
        items.m_6836_(pick, ItemStack.f_41583_);
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                    m_20185_(), m_20186_() + 0.3, m_20189_(), 6, 0.4, 0.1, 0.4, 0.01);
        }
    }

    private void crumble() {
        // Repeated calls do nothing once crumbling; the first part breaks two aged ticks later.
        if (crumbling || m_9236_() == null || m_9236_().m_5776_()) return;
        crumbling = true;
        nextCrumble = this.lived + 2;
    }

    private void breakPart(Player by) {
        // BROKEN is capped at PARTS, and the effects appear at the part just broken, index next -
        // 1.
        int next = broken() + 1;
        f_19804_.m_135381_(BROKEN, Math.min(PARTS, next));
        if (m_9236_() instanceof ServerLevel server) {
            // The particle item and sound depend on whether the stage is BONES.
            boolean bones = stage() == BONES;
            var type = new net.minecraft.core.particles.ItemParticleOption(
                    net.minecraft.core.particles.ParticleTypes.f_123752_,
                    new ItemStack(bones ? Items.f_42500_ : Items.f_42583_));
            net.minecraft.world.phys.Vec3 from = partPosition(next - 1);
            server.m_8767_(type, from.f_82479_, from.f_82480_, from.f_82481_,
                    10, 0.15, 0.1, 0.15, 0.08);
            server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123759_,
                    from.f_82479_, from.f_82480_, from.f_82481_,
                    3, 0.1, 0.05, 0.1, 0.01);
            m_9236_().m_5594_(null, m_20183_(),
                    bones ? net.minecraft.sounds.SoundEvents.f_12381_ : net.minecraft.sounds.SoundEvents.f_12599_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 0.8f + f_19796_.m_188501_() * 0.3f);
        }
        // ended is set before clearing so that onChanged and onRemovedFromWorld treat this end as
        // deliberate.
        if (next >= PARTS) {
            unmark();
            ended = true;
            m_9236_().m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_12424_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 0.8f);
            items.m_6211_();
            m_146870_();
        }
    }

    /**
     * Offsets follow the yaw: forward is (-sin, cos). Parts 0 and 1 sit 0.2 forward, 2 and 3 sit
     * 0.6 back, each pair ±0.35 sideways; part 4 sits 0.75 forward and part 5 at the centre. At
     * yaw 0, part 0 is at x + 0.35, z + 0.2.
     */
    private net.minecraft.world.phys.Vec3 partPosition(int part) {
        double rad = Math.toRadians(m_146908_());
        double fx = -Math.sin(rad), fz = Math.cos(rad);
        double length = switch (part) {
            case 0, 1 -> 0.2;
            case 2, 3 -> -0.6;
            case 4 -> 0.75;
            default -> 0.0;
        };
        double side = switch (part) {
            case 0, 2 -> 0.35;
            case 1, 3 -> -0.35;
            default -> 0.0;
        };
        return new net.minecraft.world.phys.Vec3(
                m_20185_() + fx * length + fz * side,
                m_20186_() + 0.2,
                m_20189_() + fz * length - fx * side);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (m_9236_().m_5776_()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer p) || player.m_5833_()) return InteractionResult.PASS;
        if (owner() != null && !p.m_20310_(2)
                && TestEconomy.apart(owner(), p.m_20148_())) {
            TestEconomy.refuse(p);
            return InteractionResult.CONSUME;
        }
        if (!p.m_20148_().equals(owner())) {
            com.velvarix.VelvaRix.LOGGER.info("[VelvaRix] corpse of {} at {} opened by {} ({} stacks)",
                    ownerName(), m_20183_(), p.m_36316_().getName(), stacks());
        }
        // Sneaking takes everything at once; otherwise a six-row chest menu opens directly on the
        // corpse's container.
        if (p.m_36341_()) {
            takeAll(p);
        } else {
            p.m_5893_(new SimpleMenuProvider(
                    (id, inv, who) -> ChestMenu.m_39246_(id, inv, items), m_5446_()));
            m_9236_().m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_11678_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 0.7f);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (m_9236_().m_5776_() || m_213877_()) return false;
        if (source.m_7639_() instanceof Player player) {
            if (owner() != null && !player.m_20310_(2)
                    && TestEconomy.apart(owner(), player.m_20148_())) {
                return false;
            }
            if (player.m_7500_() && player.m_36341_()) {
                com.velvarix.VelvaRix.LOGGER.info("[VelvaRix] corpse of {} at {} cleared by {}",
                        ownerName(), m_20183_(), player.m_36316_().getName());
                ended = true;
                items.m_6211_();
                m_146870_();
                return true;
            }
            // lastHit starts at -100, so the first hit always counts.
            if (f_19797_ - lastHit < HIT_GAP) return false;
            lastHit = f_19797_;
            // Logs only when this hit will break the last part while items remain.
            if (broken() + 1 >= PARTS && stacks() > 0) {
                com.velvarix.VelvaRix.LOGGER.info("[VelvaRix] corpse of {} at {} broken by {} with {} stacks",
                        ownerName(), m_20183_(), player.m_36316_().getName(), stacks());
            }
            breakPart(player);
            return true;
        }
        return false;
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (m_9236_().m_5776_()) return;
        var reason = m_146911_();
        if (reason == null) return;
        // When m_146966_ holds, the state is snapshotted. A removal that is not an end while items
        // remain logs a warning with a stack trace and keeps the registry entry; anything else
        // forgets it.
        if (reason.m_146966_()) {
            CorpseRegistry.snapshot(this);
        } else if (!ended && stacks() > 0) {
            com.velvarix.VelvaRix.LOGGER.warn(
                    "[VelvaRix] corpse of {} at {} removed ({}) with {} stacks - will be restored",
                    ownerName(), m_20183_(), reason, stacks(), new Throwable("who removed the corpse"));
        } else {
            CorpseRegistry.forget(this);
        }
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6097_() {
        return true;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return !(source.m_7639_() instanceof Player);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(OWNER_NAME, tag.m_128461_("OwnerName"));
        f_19804_.m_135381_(OWNER, tag.m_128403_("Owner")
                ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
        rotEvery = Math.max(1200, tag.m_128451_("RotEvery"));
        if (tag.m_128441_("Lived")) {
            lived = tag.m_128454_("Lived");
            bornAt = tag.m_128454_("BornAt");
            diesAt = tag.m_128454_("DiesAt");
            nextRot = tag.m_128454_("NextRot");
            deadlineMs = tag.m_128454_("DeadlineMs");
        } else {
            lived = 0;
            bornAt = 0;
            diesAt = Math.max(1200, tag.m_128454_("DiesAt") - tag.m_128454_("BornAt"));
            nextRot = rotEvery;
            // Data without "Lived" gets a fresh 12-hour wall-clock deadline from load time.
            deadlineMs = System.currentTimeMillis() + DEADLINE_MS;
        }
        health = tag.m_128441_("Health") ? tag.m_128457_("Health") : 20;
        // Capped at PARTS - 1, so a loaded corpse always has at least one part left to break.
        f_19804_.m_135381_(BROKEN, Math.min(PARTS - 1, tag.m_128451_("Broken")));
        items.m_7797_(tag.m_128437_("Items", 10));
        // Recounts the loaded slots and snapshots the corpse now that its timings are known.
        onChanged();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("OwnerName", ownerName());
        if (owner() != null) tag.m_128362_("Owner", owner());
        // "Lived" is always written, so a reload takes the branch that restores the counters as
        // saved.
        tag.m_128356_("Lived", lived);
        tag.m_128356_("DeadlineMs", deadlineMs);
        tag.m_128356_("BornAt", bornAt);
        tag.m_128356_("DiesAt", diesAt);
        tag.m_128356_("NextRot", nextRot);
        tag.m_128405_("RotEvery", rotEvery);
        tag.m_128350_("Health", health);
        tag.m_128405_("Broken", broken());
        tag.m_128365_("Items", items.m_7927_());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * The menu stays valid while the corpse is alive and the player is within 6 blocks; 36.0 is
     * that distance squared.
     */
    private final class Loot extends SimpleContainer {
        private Loot() {
            super(SLOTS);
        }

        @Override
        public boolean m_6542_(Player player) {
            return CorpseEntity.this.m_6084_()
                    && player.m_20280_(CorpseEntity.this) <= 36.0;
        }
    }
}
