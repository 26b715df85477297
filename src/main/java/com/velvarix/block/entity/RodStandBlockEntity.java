package com.velvarix.block.entity;

import com.velvarix.block.RodStandBlock;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.Category;
import com.velvarix.fish.FishRoller;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.fish.Rarity;
import com.velvarix.fishing.FishingManager;
import com.velvarix.fishing.Groundbait;
import com.velvarix.item.FishingRodItem;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.registry.FCBlockEntities;
import com.velvarix.server.db.Stats;
import com.velvarix.tackle.Rig;
import com.velvarix.tackle.RodStats;
import com.velvarix.weather.Season;
import com.velvarix.weather.WeatherType;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The rod stand: holds one rigged-and-baited rod, fishes the water in front of it for the
 * owner, and rings when something bites there. The pending catch is rolled at bite time and
 * waits until it is struck or gets away.
 */
public class RodStandBlockEntity extends BlockEntity {

    // Horizontal search radius and vertical search depth for water.
    private static final int REACH = 5;
    private static final int DROP = 10;

    private static final int BASE_SOAK = 30 * 50; // soak needed per bite

    // Rolls above this rarity are discarded by the stand.
    private static final int RARITY_CAP = Rarity.RARE.ordinal();

    private static final int CATCH_SLOTS = 6;
    private static final int HOOK_TICKS = 30 * 20; // bell to collection
    private static final int RING_INTERVAL = 25;
    private static final int PROMPT_TICKS = 80;    // a few seconds to strike
    private static final int STALE_TICKS = 15 * 20;
    private static final double CALL_RANGE = 96.0; // the stand calls out to you

    private final ItemStackHandler rodSlot = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.m_41720_() instanceof FishingRodItem;
        }
        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };
    private final ItemStackHandler catches = new ItemStackHandler(CATCH_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };
    /** The bitten catch, waiting at the surface to be struck. */
    private final ItemStackHandler pending = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    private UUID owner;
    private int soak;
    private int hookTicks;
    /** The water surface the line falls on. */
    private BlockPos water;
    /** Whether {@link #water} has been searched for since this entity was loaded. */
    private boolean aimed;

    public RodStandBlockEntity(BlockPos pos, BlockState state) {
        super(FCBlockEntities.ROD_STAND.get(), pos, state);
    }

    // ----- inspection ---------------------------------------------------------------

    public void setOwner(UUID owner) {
        this.owner = owner;
        sync();
    }

    public UUID owner() {
        return owner;
    }

    public ItemStack rod() {
        return rodSlot.getStackInSlot(0);
    }

    public boolean hasRod() {
        return !rod().m_41619_();
    }

    public boolean hooked() {
        return !pending.getStackInSlot(0).m_41619_();
    }

    /** Fraction of the strike window left, for a gauge. */
    public float hookProgress() {
        // hookTicks counts down from 600, so the gauge runs from 1 to 0. For example, 300 ticks
        // left gives 0.5.
        return hooked() ? Math.max(0, hookTicks / (float) HOOK_TICKS) : 0;
    }

    /** The water the line settled at, for the preview to lay the string to. */
    public BlockPos water() {
        return water;
    }

    /** Fraction of the current wait elapsed, for the idle display. */
    public float soakProgress() {
        // Clamped at 1, so a full gauge holds until the bite actually happens.
        return Math.min(1, soak / (float) BASE_SOAK);
    }

    /** Why the stand is quiet, strongest reason first. */
    public Status status() {
        if (!hasRod()) {
            return Status.NO_ROD;
        }
        if (hooked()) {
            return Status.HOOKED;
        }
        RodStats stats = RodStats.of(rod());
        if (stats == null || !stats.rigged()) {
            return Status.NOT_RIGGED;
        }
        if (!Rig.hasBait(rod())) {
            return Status.NO_BAIT;
        }
        if (full()) {
            return Status.FULL;
        }
        if (water == null) {
            return Status.NO_WATER;
        }
        return Status.SOAKING;
    }

    /** Everything the stand can tell you about its state. */
    public enum Status {
        NO_ROD,
        NOT_RIGGED,
        NO_BAIT,
        NO_WATER,
        FULL,
        SOAKING,
        HOOKED;

        public String translationKey() {
            return "stand.velvarix." + name().toLowerCase(Locale.ROOT);
        }

        /** Whether the player has to do something, as opposed to the stand needing nothing. */
        public boolean needsAttention() {
            return switch (this) {
                case HOOKED, NO_BAIT, FULL, NO_WATER -> true;
                default -> false;
            };
        }
    }

    /** Uncollected catches, for a readout. */
    public int catchCount() {
        int held = 0;
        for (int i = 0; i < CATCH_SLOTS; i++) {
            if (!catches.getStackInSlot(i).m_41619_()) {
                held++;
            }
        }
        return held;
    }

    public static int catchSlots() {
        return CATCH_SLOTS;
    }

    public boolean full() {
        for (int i = 0; i < CATCH_SLOTS; i++) {
            if (catches.getStackInSlot(i).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    // ----- behaviour ----------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, RodStandBlockEntity stand) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!stand.hasRod() || stand.owner == null) {
            return;
        }
        if (stand.hooked()) {
            stand.tickHooked(serverLevel);
            return;
        }
        // A full stand does not advance soak, so the wait resumes from where it stopped once space
        // frees up.
        if (stand.full()) {
            return; // nothing more is biting while there is nowhere to put it
        }

        ItemStack rod = stand.rod();
        RodStats stats = RodStats.of(rod);
        if (stats == null || !stats.rigged() || !Rig.hasBait(rod)) {
            return;
        }
        // No soak is gained while the tide is ashore, and the accumulated soak is kept.
        if (FishingManager.tideAshore(serverLevel, pos)) {
            return;
        }
        // The saved water position is loaded but not trusted: it is cleared on the first tick so
        // the search runs once against the world as it is now.
        if (!stand.aimed) {
            // First tick since loading: forget the stored water and search again.
            stand.aimed = true;
            stand.water = null;
        }
        // The stored water is checked on every tick and the search only reruns when it is gone,
        // blocked or dry, so the full scan over an 11 by 11 by 12 box is not repeated while the
        // aim holds.
        if (!reaches(serverLevel, pos, stand.facing(), stand.water)) {
            // Find water again; only sync when the result differs.
            BlockPos found = findWater(serverLevel, pos, stand.facing());
            if (!Objects.equals(found, stand.water)) {
                stand.water = found;
                stand.sync();
            }
            if (stand.water == null) {
                return;
            }
        }
        Groundbait.Spot spot = Groundbait.get(serverLevel).at(serverLevel, stand.water);
        // Smaller bite factors speed the wait up. With a rod factor of 1 and a spot factor of 0.5
        // the rate is 2, so 1500 soak is reached in 750 ticks. The floor of 1 stops rounding from
        // ever stalling the count, for example when the product is above 2.
        float rate = 1f / (stats.biteFactor() * Groundbait.biteFactor(spot));
        stand.soak += Math.max(1, Math.round(rate));
        // Syncing only when the game time divides by 40 keeps the soak shown to clients up to
        // about two seconds behind.
        if (serverLevel.m_46467_() % 40L == 0L) {
            stand.sync(); // the idle gauge moves every couple of seconds, not every tick
        }
        if (stand.soak < BASE_SOAK) {
            return;
        }
        // Soak is cleared before the hook attempt, so a bite that hook() drops still costs a full
        // wait. That happens when the owner is offline, no location resolves, the roll is empty or
        // the rarity is too high.
        stand.soak = 0;
        stand.hook(serverLevel, stats, spot);
    }

    private void tickHooked(ServerLevel level) {
        // hookTicks starts at 600, which divides by 25, so the bell rings on the first hooked tick
        // and then 24 times in all across the window.
        if (hookTicks % RING_INTERVAL == 0) {
            // Ring the bell with particles at the stand and the water.
            level.m_5594_(null, m_58899_(), SoundEvents.f_144243_, SoundSource.BLOCKS,
                    2.5f, 1.6f + level.f_46441_.m_188501_() * 0.2f);
            level.m_5594_(null, m_58899_(), SoundEvents.f_144243_, SoundSource.BLOCKS, 1.6f, 2f);
            level.m_8767_(ParticleTypes.f_123758_,
                    m_58899_().m_123341_() + 0.5, m_58899_().m_123342_() + 1.15, m_58899_().m_123343_() + 0.5,
                    1, 0.15, 0, 0.15, 0);
            if (water != null) {
                level.m_8767_(ParticleTypes.f_123769_,
                        water.m_123341_() + 0.5, water.m_123342_() + 1.0, water.m_123343_() + 0.5,
                        5, 0.2, 0, 0.2, 0.05);
            }
        }
        // The count is decremented before it is tested, so the catch escapes on the tick it
        // reaches zero.
        if (--hookTicks > 0) {
            return;
        }
        // Too slow: the fish has gone.
        pending.setStackInSlot(0, ItemStack.f_41583_);
        level.m_5594_(null, m_58899_(), SoundEvents.f_11917_, SoundSource.BLOCKS, 0.5f, 1.3f);
        sync();
    }

    /**
     * The reachable water surface within range, preferring water roughly ahead of the stand,
     * then water elsewhere in front, then the nearest water at all.
     */
    public static BlockPos findWater(BlockGetter level, BlockPos origin, Direction facing) {
        Vec3 tip = tipOf(origin, facing);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // Two fallbacks, strongest first: water in front but off to the side, else the
        // nearest water at all.
        BlockPos front = null;
        double frontScore = Double.MAX_VALUE;
        BlockPos fallback = null;
        double fallbackDist = Double.MAX_VALUE;
        int fx = facing.m_122429_();
        int fz = facing.m_122431_();
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                for (int dy = -DROP; dy <= 1; dy++) {
                    BlockPos pos = origin.m_7918_(dx, dy, dz);
                    // A candidate must hold fluid with no fluid above, so only the top surface of
                    // a body of water is chosen.
                    if (level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7494_()).m_76178_()) {
                        continue;
                    }
                    if (!clearRun(level, tip, pos)) {
                        continue;
                    }
                    // Prefer water roughly ahead; within that, shallow beats deep.
                    double dist = pos.m_123331_(origin);
                    // Forward is the offset along the facing and side is the distance across it.
                    // Facing east (fx 1, fz 0) with dx 3 and dz 1 gives forward 3 and side 1. That
                    // passes the cone test, since 1 is at most 3 * 0.6 + 1 = 2.8, and scores 3 + 3
                    // + 0.5 * |dy|.
                    int forward = (dx * fx + dz * fz);
                    int side = Math.abs(dx * fz - dz * fx);
                    if (forward > 0 && side <= forward * 0.6 + 1) {
                        double score = (double) forward + side * 3.0 + Math.abs(dy) * 0.5;
                        if (score < bestScore) {
                            bestScore = score;
                            best = pos.m_7949_();
                        }
                    } else if (forward > 0) {
                        // Off to the flank: ranked by distance, with sideways offset weighted heavily.
                        double score = dist + (double) side * side * 2;
                        if (score < frontScore) {
                            frontScore = score;
                            front = pos.m_7949_();
                        }
                    } else if (dist < fallbackDist) {
                        fallbackDist = dist;
                        fallback = pos.m_7949_();
                    }
                }
            }
        }
        // The ahead cone wins over the flank, and the flank wins over water behind or level with
        // the stand. Null is returned only when no surface in range has a clear line.
        return best != null ? best : front != null ? front : fallback;
    }

    /**
     * Whether a stand at {@code origin}, pointed {@code facing}, can cast to {@code water}:
     * the block holds fluid, the block above holds none, and the tip has a clear line to it.
     */
    public static boolean reaches(BlockGetter level, BlockPos origin, Direction facing, BlockPos water) {
        if (water == null) {
            return false;
        }
        if (level.m_6425_(water).m_76178_()) {
            return false;
        }
        if (!level.m_6425_(water.m_7494_()).m_76178_()) {
            return false;
        }
        Vec3 tip = tipOf(origin, facing);
        return clearRun(level, tip, water);
    }

    private static Vec3 tipOf(BlockPos origin, Direction facing) {
        // The tip projects past the stand's front face.
        return new Vec3(origin.m_123341_() + 0.5 + facing.m_122429_() * 1.65,
                origin.m_123342_() + 0.9,
                origin.m_123343_() + 0.5 + facing.m_122431_() * 1.65);
    }

    /**
     * Whether the straight line from the tip to the top of the water block is free of solid,
     * non-fluid blocks with a collision shape.
     */
    private static boolean clearRun(BlockGetter level, Vec3 tip, BlockPos water) {
        Vec3 to = new Vec3(water.m_123341_() + 0.5, water.m_123342_() + 1.0, water.m_123343_() + 0.5);
        Vec3 run = to.m_82546_(tip);
        // The line is sampled about three times per block, with at least 2 steps. A 4 block line
        // gives 12 steps and checks points 1 to 11, leaving out both ends.
        int steps = Math.max(2, Mth.m_14165_(run.m_82553_() * 3));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 1; i < steps; i++) {
            double t = i / (double) steps;
            cursor.m_122169_(tip.f_82479_ + run.f_82479_ * t, tip.f_82480_ + run.f_82480_ * t,
                    tip.f_82481_ + run.f_82481_ * t);
            // The water block itself is never treated as blocking its own line.
            if (cursor.equals(water)) {
                continue;
            }
            BlockState state = level.m_8055_(cursor);
            if (!state.m_60795_() && state.m_60819_().m_76178_()
                    && !state.m_60812_(level, cursor).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    /** The bearing from one block to another, as a compass point, for the ring message. */
    private static Component compass(BlockPos from, BlockPos to) {
        double dx = to.m_123341_() - from.m_123341_();
        double dz = to.m_123343_() - from.m_123343_();
        // The atan2 arguments are ordered so that 0 degrees is north and angles grow clockwise.
        // For dx 1 and dz -1 the angle is 45, which is octant 1, "ne".
        double angle = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = north
        // Adding 360 and taking the remainder folds negative angles into 0 to 360. Adding 0.5
        // rounds to the nearest octant, and the final % 8 wraps 337.5 and above back to north.
        int octant = (int) Math.floor(((angle + 360) % 360) / 45 + 0.5) % 8;
        String[] points = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        return Component.m_237115_("compass.velvarix." + points[octant]);
    }

    public Direction facing() {
        BlockState state = m_58900_();
        // If the state has no facing property, north is assumed, so the tip and search still have
        // a direction.
        return state.m_61138_(RodStandBlock.FACING) ? state.m_61143_(RodStandBlock.FACING) : Direction.NORTH;
    }

    /**
     * The bell. The catch is rolled now for the stand's owner, then waits at the surface
     * until {@linkplain #strike struck} or too slow.
     */
    private void hook(ServerLevel level, RodStats stats, Groundbait.Spot spot) {
        ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(owner);
        if (ownerPlayer == null) {
            return;
        }
        FishingLocation location = resolveLocation(level, ownerPlayer);
        if (location == null) {
            return;
        }
        PlayerProgress progress = FCCapabilities.get(ownerPlayer);
        // Luck counts for half and quality is reduced for unattended fishing.
        FishRoller.Modifiers mods = new FishRoller.Modifiers(
                (stats.luck() + Groundbait.luck(spot)) * 0.5f,
                stats.weightBias() + Groundbait.sizeBias(spot), stats.qualityBonus() - 15,
                stats.bait());
        FishRoller.Roll roll = FishRoller.roll(location, progress, mods,
                Category::takesRod, level.f_46441_,
                WeatherType.of(level),
                Season.of(level));
        if (roll == null) {
            return;
        }
        // This returns before any bait or wear is spent, so a discarded roll costs only the soak.
        if (roll.species().rarity().ordinal() > RARITY_CAP) {
            return;
        }
        // The bite spends one charge, however it turns out.
        ItemStack rod = rod();
        // Bait and wear are taken before the pending catch is set. They are spent whether the fish
        // is later struck, lost or pulled up with the rod.
        Rig.consumeBait(rod);
        if (rod.m_41763_()) {
            // One point of wear per bite, never breaking the rod.
            rod.m_41721_(Math.min(rod.m_41776_() - 1, rod.m_41773_() + 1));
        }

        pending.setStackInSlot(0, FishStack.create(roll.species(), roll.weight(), roll.quality(),
                roll.value(), ownerPlayer.m_36316_().getName(), location.id()));
        hookTicks = HOOK_TICKS;
        sync();
        // The ring message is only sent to an owner in the same level and within 96 blocks. The
        // range is compared squared, against 9216.
        if (ownerPlayer.m_9236_() == level && ownerPlayer.m_20183_().m_123331_(m_58899_()) < CALL_RANGE * CALL_RANGE) {
            ownerPlayer.m_5661_(
                    Component.m_237110_("message.velvarix.stand_ringing", compass(ownerPlayer.m_20183_(), m_58899_()))
                            .m_130940_(ChatFormatting.AQUA), true);
        }
    }

    /** The location at the stand if the owner has unlocked it, else the starter location. */
    private FishingLocation resolveLocation(ServerLevel level, ServerPlayer ownerPlayer) {
        // In the islands level, position-based locations are not consulted and the starter
        // location is always used.
        if (level.m_46472_().equals(LocationManager.ISLANDS)) {
            return VelvaRixData.starterLocation().orElse(null);
        }
        FishingLocation byPosition = LocationManager.locationAt(level, m_58899_());
        PlayerProgress progress = FCCapabilities.get(ownerPlayer);
        // A location the owner has not unlocked falls back to the starter location, so the stand
        // cannot fish it.
        if (byPosition != null && progress.hasUnlocked(byPosition.id())) {
            return byPosition;
        }
        return VelvaRixData.starterLocation().orElse(null);
    }

    /**
     * Strike the waiting catch. A quicker strike improves it. Starts a fight from the stand
     * when possible, otherwise hands the fish over directly.
     *
     * <p>Returns {@code false} when nothing is hooked or the fight could not be started.</p>
     */
    public boolean strike(ServerPlayer player) {
        ItemStack caught = pending.getStackInSlot(0);
        if (caught.m_41619_()) {
            return false;
        }
        // Full bonus within PROMPT_TICKS, falling off to none afterwards.
        int elapsed = HOOK_TICKS - hookTicks;
        // No penalty applies up to 80 ticks after the bell. After that the bonus falls off
        // linearly and reaches zero at 300 ticks. For example, at 190 ticks elapsed, promptness is
        // 1 - 110/220 = 0.5, giving a polish of 6 and a factor of 1.04.
        float promptness = Mth.m_14036_(1f - (elapsed - PROMPT_TICKS) / 220f, 0f, 1f);
        FishStack.polish(caught, Math.round(12f * promptness), 1f + 0.08f * promptness);

        FishSpecies species = FishStack.species(caught).orElse(null);
        RodStats stats = RodStats.of(rod());
        FishingLocation location = f_58857_ instanceof ServerLevel server
                ? resolveLocation(server, player) : null;
        // The fight path needs every one of species, stats, location and water. If any is missing,
        // the fish is handed over directly instead.
        if (species != null && stats != null && location != null && water != null) {
            FishRoller.Roll roll = new FishRoller.Roll(species, FishStack.weight(caught),
                    FishStack.quality(caught), FishStack.value(caught));
            // Just below the top of the water block.
            Vec3 at = new Vec3(
                    water.m_123341_() + 0.5, water.m_123342_() + 1.0 - 0.12, water.m_123343_() + 0.5);
            // If the fight cannot start, the catch stays pending and the strike window keeps
            // running, so the player can strike again.
            if (FishingManager.startFromStand(player, stats, at, location, roll)) {
                pending.setStackInSlot(0, ItemStack.f_41583_);
                hookTicks = 0;
                sync();
                return true;
            }
            player.m_5661_(Component.m_237115_("message.velvarix.stand_busy")
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }

        // The catch is cleared before the copy is given out, so the same fish cannot be struck
        // twice.
        pending.setStackInSlot(0, ItemStack.f_41583_);
        hookTicks = 0;
        ItemStack copy = caught.m_41777_();
        // The leftover is stored when the insert fails or the stack was only partly taken.
        if (!player.m_150109_().m_36054_(copy) || !copy.m_41619_()) {
            // No room in the pack: keep it in the stand's catch slots.
            store(copy);
        }
        PlayerProgress progress = FCCapabilities.get(player);
        FishStack.species(caught).ifPresent(s ->
                progress.recordCatch(s.id(), FishStack.weight(caught), s.rarity().ordinal()));
        Stats.increment(player, Stats.Key.CATCHES);
        player.m_5661_(Component.m_237110_("message.velvarix.stand_struck",
                caught.m_41786_()).m_130940_(ChatFormatting.AQUA), true);
        if (f_58857_ != null) {
            f_58857_.m_5594_(null, m_58899_(), SoundEvents.f_11939_, SoundSource.BLOCKS, 0.8f, 1.2f);
        }
        sync();
        return true;
    }

    private void store(ItemStack stack) {
        // Each non-empty slot is skipped. The whole stack goes into the first empty slot, and the
        // loop stops once the stack has been emptied.
        for (int i = 0; i < CATCH_SLOTS && !stack.m_41619_(); i++) {
            if (catches.getStackInSlot(i).m_41619_()) {
                catches.setStackInSlot(i, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
    }

    // ----- inventory ----------------------------------------------------------------

    /** Put the offered rod in the rack, or take the rod (and any catches) out. */
    public boolean toggleRod(ServerPlayer player, ItemStack held) {
        if (!hasRod() && held.m_41720_() instanceof FishingRodItem) {
            // Only one rod is taken from the held stack, and the wait restarts for the new rod.
            rodSlot.setStackInSlot(0, held.m_41620_(1));
            soak = 0;
            sync();
            return true;
        }
        if (hasRod()) {
            // Lifting the rod loses any hooked fish, and the catches go to the player before the
            // rod does.
            pending.setStackInSlot(0, ItemStack.f_41583_); // the line comes up with the rod
            hookTicks = 0;
            collect(player);
            ItemHandlerHelper.giveItemToPlayer(player, rod().m_41777_());
            rodSlot.setStackInSlot(0, ItemStack.f_41583_);
            sync();
            return true;
        }
        return false;
    }

    /** Hand every caught fish to the player; returns how many came up. */
    public int collect(ServerPlayer player) {
        int taken = 0;
        for (int i = 0; i < CATCH_SLOTS; i++) {
            ItemStack stack = catches.getStackInSlot(i);
            if (!stack.m_41619_()) {
                ItemHandlerHelper.giveItemToPlayer(player, stack.m_41777_());
                catches.setStackInSlot(i, ItemStack.f_41583_);
                taken++;
            }
        }
        if (taken > 0) {
            sync();
        }
        return taken;
    }

    /** Drops the catches and the rod at the given position. */
    public void dropAll(Level level, BlockPos pos) {
        for (int i = 0; i < CATCH_SLOTS; i++) {
            ItemStack stack = catches.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack);
            }
        }
        if (hasRod()) {
            Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), rod());
        }
    }

    private void sync() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(m_58899_(), m_58900_(), m_58900_(), 3);
        }
    }

    // ----- persistence --------------------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Rod", rodSlot.serializeNBT());
        tag.m_128365_("Catches", catches.serializeNBT());
        tag.m_128365_("Pending", pending.serializeNBT());
        tag.m_128405_("Soak", soak);
        tag.m_128405_("HookTicks", hookTicks);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        if (water != null) {
            tag.m_128356_("Water", water.m_121878_());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        rodSlot.deserializeNBT(tag.m_128469_("Rod"));
        catches.deserializeNBT(tag.m_128469_("Catches"));
        pending.deserializeNBT(tag.m_128469_("Pending"));
        soak = tag.m_128451_("Soak");
        hookTicks = tag.m_128451_("HookTicks");
        // A missing owner stays null, and the stand then does nothing in serverTick.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        water = tag.m_128441_("Water") ? BlockPos.m_122022_(tag.m_128454_("Water")) : null;
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        // The update payload is the same as the full save, so clients see the rod, catches,
        // pending fish and aim.
        m_183515_(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    // ----- capabilities -------------------------------------------------------------

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return super.getCapability(cap, side);
    }
}
