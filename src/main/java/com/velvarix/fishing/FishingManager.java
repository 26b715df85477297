package com.velvarix.fishing;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.FishingBobberEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.fish.FishRoller;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.GroundbaitItem;
import com.velvarix.item.RodTier;
import com.velvarix.location.CastingRange;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.HarbourEvent;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.Siege;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.SeaWaters;
import com.velvarix.social.CompanySync;
import com.velvarix.sound.FCSounds;
import com.velvarix.tackle.FeederType;
import com.velvarix.tackle.Rig;
import com.velvarix.tackle.RodStats;
import com.velvarix.weather.SeasonalWorld;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class FishingManager {

    /**
     * One session per player UUID; an entry is removed on cancel, on logout or dimension change,
     * or once its tick reaches FINISHED.
     */
    private static final Map<UUID, FishingSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Charge ticks locked during a use, keyed by player; cleared when a new cast begins, consumed
     * on release and dropped on logout.
     */
    private static final Map<UUID, Integer> CAST_LOCKS = new ConcurrentHashMap<>();

    /** Aim ticks of a cast released without a locked charge, so with no aim phase. */
    private static final int PLAIN_CAST = -1;
    /** Aim quality given to a plain cast. */
    private static final float PLAIN_AIM = 0.6F;

    /** How far around a player the check looks for a Tidespawn, and how high. */
    private static final double THREAT_RANGE = 32;
    private static final double THREAT_HEIGHT = 10;
    /** Inside this range a Tidespawn counts even without line of sight. */
    private static final double CLOSE_RANGE = 12;

    /** Blocks a full-strength cast reaches before the rod's range factor. */
    private static final double CAST_RANGE = 26;
    /** Step length when walking the line out from the eye. */
    private static final double CAST_STEP = 0.2;
    /** Solid blocks closer than this do not block the line. */
    private static final double CAST_GRACE = 3;

    private FishingManager() {}

    public static FishingSession sessionOf(ServerPlayer player) {
        return SESSIONS.get(player.m_20148_());
    }

    /** Clears any charge locked from an earlier cast as a new one starts. */
    public static void beginCast(ServerPlayer player) {
        CAST_LOCKS.remove(player.m_20148_());
    }

    /**
     * While the rod is being used, records the charge as soon as it reaches three
     * ticks; the ticks held after that are the aim.
     */
    public static void lockCast(ServerPlayer player) {
        // No charge is locked while a line is already out, so a use meant for the session never
        // counts as a new cast.
        if (SESSIONS.containsKey(player.m_20148_())) {
            return;
        }
        if (!player.m_6117_() || !(player.m_21211_().m_41720_() instanceof FishingRodItem)) {
            return;
        }
        int ticks = player.m_21252_();
        if (ticks < 3) {
            return;
        }
        // putIfAbsent keeps the first value reached, so a lock stays at the tick it first passed
        // three and later ticks become aim.
        CAST_LOCKS.putIfAbsent(player.m_20148_(), ticks);
    }

    /**
     * The cast is thrown the moment the player lets go of the rod. With a locked
     * charge the rest of the hold is the aim; otherwise a hold of at least three
     * ticks is a plain cast with the whole hold as charge.
     */
    public static void releaseCast(ServerPlayer player, ItemStack rodStack, InteractionHand hand,
                                   RodTier tier, int held) {
        Integer lock = CAST_LOCKS.remove(player.m_20148_());
        // A hold shorter than the lock cannot split into charge and aim, so it falls through to
        // the plain-cast check.
        if (lock != null && held >= lock) {
            // For example a lock of 5 with a hold of 14 casts with charge 5 and 9 aim ticks.
            onRodUse(player, rodStack, hand, tier, lock, held - lock);
            return;
        }
        // A hold under three ticks with no lock casts nothing.
        if (held >= 3) {
            onRodUse(player, rodStack, hand, tier, held, PLAIN_CAST);
        }
    }

    /** A player trying to cast: {@code charge} times the throw, {@code aimTicks} where it lands. */
    public static void onRodUse(ServerPlayer player, ItemStack rodStack, InteractionHand hand,
                                RodTier tier, int charge, int aimTicks) {
        // An existing session turns this use into a reel-in or nothing; it never starts a second
        // cast.
        FishingSession existing = SESSIONS.get(player.m_20148_());
        if (existing != null) {
            // While a spinning rig waits, use belongs to the lure; only a sneaking use reels in.
            if (existing.phase() == FishingSession.Phase.WAITING
                    && existing.spinning() && !player.m_6144_()) {
                return;
            }
            // A line left waiting for more than a second is reeled in, with a short cooldown.
            if (existing.phase() == FishingSession.Phase.WAITING && existing.age() > 20) {
                cancel(player);
                player.m_36335_().m_41524_(rodStack.m_41720_(), 10);
            }
            return;
        }

        if (!LocationManager.allowsFishing(player.m_9236_())) {
            player.m_5661_(
                    Component.m_237115_("message.velvarix.cannot_fish_here").m_130940_(ChatFormatting.RED), true);
            return;
        }

        RodStats rod = RodStats.of(rodStack, tier);

        // An unrigged rod casts nothing, so say outright what a completed rig needs.
        if (!rod.rigged() || !Rig.hasBait(rodStack)) {
            RigAdvice.explain(player, rodStack);
            return;
        }

        // A Tidespawn ashore nearby blocks new casts.
        TidespawnEntity threat = tideNear(player);
        if (threat != null) {
            // m_20280_ is the squared distance, so the root gives metres; a Tidespawn 10.4 blocks
            // away reads as 10.
            int metres = (int) Math.round(Math.sqrt(threat.m_20280_(player)));
            player.m_5661_(Component.m_237110_("message.velvarix.tide_ashore_at",
                    Component.m_237115_("siege.velvarix.arrow."
                            + bearing(player, threat.m_20182_())), metres)
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        PlayerProgress progress = FCCapabilities.get(player);
        FishingLocation location = resolveLocation(player, progress);
        if (location == null) {
            player.m_5661_(
                    Component.m_237115_("message.velvarix.no_location").m_130940_(ChatFormatting.RED), true);
            return;
        }

        // The charge and the aim together make one cast quality.
        float distance = CastMeter.distance(charge);
        boolean plain = aimTicks == PLAIN_CAST;
        float aim = plain ? PLAIN_AIM : CastMeter.aimQuality(aimTicks);
        // Quality is the mean of charge quality and aim; a plain cast always counts as aim 0.6.
        float quality = (CastMeter.quality(charge) + aim) * 0.5F;

        // Ice rods only cast short.
        if (tier.style() == RodTier.Style.ICE) {
            distance = Math.min(distance, 0.45F);
        }
        // A poor aim turns the line off the look direction by a few degrees.
        float scatter = plain ? 0F : CastMeter.aim(aimTicks) * 16F * (1F - aim);
        float reach = distance * tier.style().castRange();
        Vec3 splash = aimedWater(player, reach, scatter);
        // If the scattered line finds no water, try straight ahead instead.
        if (splash == null && scatter != 0F) {
            splash = aimedWater(player, reach, 0F);
        }
        if (splash == null) {
            boolean ice = iceInTheWay(player, distance);
            // Say *why* the line won't go.
            player.m_5661_(
                    Component.m_237115_(ice ? "message.velvarix.cut_a_hole" : whyNoWater(player, distance))
                            .m_130940_(ChatFormatting.RED), true);
            return;
        }

        // Water walled by ice is a hole and needs an ice rod.
        boolean hole = throughIce(player.m_9236_(), BlockPos.m_274446_(splash));
        if (hole && tier.style() != RodTier.Style.ICE) {
            player.m_5661_(Component.m_237115_("message.velvarix.hole_needs_ice_rod")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // An ice rod on open water only works while the world is freezing.
        if (!hole && tier.style() == RodTier.Style.ICE
                && !SeasonalWorld.freezing((ServerLevel) player.m_9236_())) {
            player.m_5661_(Component.m_237115_("message.velvarix.ice_rod_open_water")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        FishingBobberEntity bobber = new FishingBobberEntity(player.m_9236_(), player, splash);
        bobber.setLure(tier.style() == RodTier.Style.SPINNING);
        player.m_9236_().m_7967_(bobber);

        // Ground bait goes in before the session is stored, and only after every refusal check has
        // passed.
        feed(player, rod, splash);
        SESSIONS.put(player.m_20148_(),
                new FishingSession(player, rod, hand, bobber, location, quality));

        // A quality above 0.6 reports a perfect cast, anything else above zero a good one; zero
        // says nothing.
        if (quality > 0) {
            player.m_5661_(
                    Component.m_237115_(quality > 0.6F
                                    ? "message.velvarix.cast_perfect" : "message.velvarix.cast_good")
                            .m_130940_(quality > 0.6F ? ChatFormatting.AQUA : ChatFormatting.GRAY), true);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), FCSounds.CAST,
                SoundSource.NEUTRAL, 0.8F, 0.9F + distance * 0.25F);
        // A short cooldown after every cast.
        player.m_36335_().m_41524_(rodStack.m_41720_(), 8);
        player.m_36246_(Stats.f_12982_.m_12902_(rodStack.m_41720_()));
    }

    /**
     * Drops ground bait into the water at the line, if the rig has a feeder and
     * the player carries any.
     */
    private static void feed(ServerPlayer player, RodStats rod, Vec3 splash) {
        FeederType feeder = rod.feeder();
        if (feeder == FeederType.NONE) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Rich ground bait is preferred; otherwise the first ground bait found is used.
        ItemStack chum = ItemStack.f_41583_;
        // Only the main inventory is searched; the first ground bait stays chosen unless a rich
        // one turns up later, and the last rich one wins.
        for (ItemStack slot : player.m_150109_().f_35974_) {
            if (!(slot.m_41720_() instanceof GroundbaitItem)) {
                continue;
            }
            if (chum.m_41619_() || slot.m_41720_() == FCItems.GROUNDBAIT_RICH.get()) {
                chum = slot;
            }
        }
        if (chum.m_41619_()) {
            player.m_5661_(
                    Component.m_237115_("message.velvarix.feeder_empty")
                            .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        GroundbaitItem groundbait = (GroundbaitItem) chum.m_41720_();
        BlockPos at = BlockPos.m_274446_(splash);
        // Each of the feeder's chum units adds one entry at the block, yet only one item is taken
        // from the stack.
        for (int i = 0; i < feeder.chum(); i++) {
            Groundbait.get(level).add(level, at, groundbait.type(), player.m_20148_());
        }
        // Creative-mode players keep their ground bait.
        if (!player.m_150110_().f_35937_) {
            chum.m_41774_(1);
        }
        level.m_8767_(ParticleTypes.f_123772_, splash.f_82479_, splash.f_82480_ + 0.1, splash.f_82481_,
                10, 0.6, 0.05, 0.6, 0.02);
    }

    /**
     * Starts a session for a rod on a stand: the bobber is placed on the water at
     * once, with the fish already rolled. Returns false if the player already has a
     * session.
     */
    public static boolean startFromStand(ServerPlayer player, RodStats rod, Vec3 water,
                                         FishingLocation location, FishRoller.Roll roll) {
        if (SESSIONS.containsKey(player.m_20148_())) {
            return false;
        }
        FishingBobberEntity bobber = new FishingBobberEntity(player.m_9236_(), player, water);
        bobber.settle(water);
        bobber.setLure(rod.tier().style() == RodTier.Style.SPINNING);
        player.m_9236_().m_7967_(bobber);
        SESSIONS.put(player.m_20148_(), FishingSession.fromStand(player, rod, bobber, location, roll));
        return true;
    }

    // ------------------------------------------------ The tide-spawn threat

    /**
     * The nearest living Tidespawn close enough to stop a player fishing: within
     * close range, or further out but in the player's line of sight.
     */
    private static TidespawnEntity tideNear(ServerPlayer player) {
        TidespawnEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (TidespawnEntity mob : player.m_9236_().m_6443_(TidespawnEntity.class,
                player.m_20191_().m_82377_(THREAT_RANGE, THREAT_HEIGHT, THREAT_RANGE),
                candidate -> candidate.m_6084_() && !candidate.m_213877_())) {
            double distance = mob.m_20280_(player);
            // Something far away only counts if the player can see it.
            if (distance > CLOSE_RANGE * CLOSE_RANGE && !player.m_142582_(mob)) {
                continue;
            }
            if (distance < best) {
                best = distance;
                nearest = mob;
            }
        }
        return nearest;
    }

    /** The eight-point bearing from the player's facing to a target, as a lang arrow key. */
    private static String bearing(ServerPlayer player, Vec3 target) {
        // atan2 on the z and x offsets minus 90 gives a yaw in the same convention as the
        // player's, so subtracting the facing leaves a relative angle.
        double behind = Math.toDegrees(Math.atan2(target.f_82481_ - player.m_20189_(),
                target.f_82479_ - player.m_20185_())) - 90;
        double relative = Mth.m_14175_(behind - player.m_146908_());
        // The 22.5 shift centres each 45-degree sector on its direction and the 360 keeps the
        // value positive; a relative angle of 30 lands in sector 1, ahead_right.
        int sector = (int) Math.floor((relative + 22.5 + 360) % 360 / 45);
        String[] names = {"ahead", "ahead_right", "right", "back_right",
                "behind", "back_left", "left", "ahead_left"};
        return names[sector];
    }

    /** Whether a living Tidespawn is within threat range of this block. */
    public static boolean tideAshore(Level level, BlockPos pos) {
        return !level.m_6443_(TidespawnEntity.class,
                new AABB(pos).m_82377_(THREAT_RANGE, THREAT_HEIGHT, THREAT_RANGE),
                mob -> mob.m_6084_() && !mob.m_213877_()).isEmpty();
    }

    // ------------------------------------------------ Cast / hook helpers

    /**
     * The point the line lands, or {@code null} if there is no water to reach.
     * The line is walked out from the eye, turned by {@code scatter} degrees; the
     * first water found is used, and ice or a solid block beyond the grace distance
     * stops it. If the line runs out of range, the column below its end is searched.
     */
    private static Vec3 aimedWater(ServerPlayer player, float distance, float scatter) {
        Vec3 eye = player.m_146892_();
        // Scatter degrees are turned to radians by 0.017453292 and rotate the look vector about
        // the vertical axis.
        Vec3 look = player.m_20154_().m_82524_(-scatter * 0.017453292F);
        // Range never drops below 2 blocks, so even a zero-distance cast walks some line.
        double range = Math.max(2, CAST_RANGE * distance);
        for (double d = CAST_STEP; d <= range; d += CAST_STEP) {
            Vec3 point = eye.m_82549_(look.m_82490_(d));
            BlockPos pos = BlockPos.m_274446_(point);
            if (!player.m_9236_().m_6425_(pos).m_76178_()) {
                BlockPos.MutableBlockPos surface = pos.m_122032_();
                // Climbs to the top water block so the bobber sits on the surface, not inside the
                // water where the line entered.
                while (!player.m_9236_().m_6425_(surface.m_7494_()).m_76178_()) {
                    surface.m_122184_(0, 1, 0);
                }
                // Water right at the player's feet only counts if its surface is above them.
                if (d >= 1.2 || surface.m_123342_() > player.m_20183_().m_123342_()) {
                    // The landing point is 0.12 below the top of the surface block.
                    return new Vec3(point.f_82479_, surface.m_123342_() + 1.0 - 0.12, point.f_82481_);
                }
            } else {
                BlockState state = player.m_9236_().m_8055_(pos);
                // Ice stops the line outright.
                if (state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50449_)
                        || state.m_60713_(Blocks.f_50354_)) {
                    return null;
                }
                // Blocks within the grace distance are passed through so the player's own edge or
                // railing does not stop the line.
                if (d > CAST_GRACE && !state.m_60812_(player.m_9236_(), pos).m_83281_()) {
                    return null;
                }
            }
        }

        // If the line ends over air, up to 28 blocks below its end are searched for water, and the
        // first solid block ends the search with no water.
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        BlockPos.MutableBlockPos down = BlockPos.m_274446_(end).m_122032_();
        for (int i = 0; i < 28; i++) {
            if (!player.m_9236_().m_6425_(down).m_76178_()) {
                BlockPos.MutableBlockPos surface = down.m_122032_();
                while (!player.m_9236_().m_6425_(surface.m_7494_()).m_76178_()) {
                    surface.m_122184_(0, 1, 0);
                }
                return new Vec3(end.f_82479_, surface.m_123342_() + 1.0 - 0.12, end.f_82481_);
            }
            BlockState state = player.m_9236_().m_8055_(down);
            if (!state.m_60812_(player.m_9236_(), down).m_83281_()) {
                return null;
            }
            down.m_122184_(0, -1, 0);
        }
        return null;
    }

    /** The message key explaining why a cast found no water. */
    private static String whyNoWater(ServerPlayer player, float distance) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        double range = Math.max(2, CAST_RANGE * distance);
        // Along the line first: the message is about the cast he meant to make.
        for (double d = CAST_STEP; d <= range; d += CAST_STEP) {
            BlockPos pos = BlockPos.m_274446_(eye.m_82549_(look.m_82490_(d)));
            if (!player.m_9236_().m_6425_(pos).m_76178_()) {
                return "message.velvarix.aim_at_water";
            }
            // A solid block past the grace distance blocks the line.
            if (d > CAST_GRACE && !player.m_9236_().m_8055_(pos)
                    .m_60812_(player.m_9236_(), pos).m_83281_()) {
                return "message.velvarix.cast_blocked";
            }
        }
        // Otherwise look for water in rings around the player.
        BlockPos at = player.m_20183_();
        // Probes only the eight ring corners and edge midpoints at radius 2, 4 up to 12, from six
        // below the feet to one above.
        for (int r = 2; r <= 12; r += 2) {
            for (int dx = -r; dx <= r; dx += r) {
                for (int dz = -r; dz <= r; dz += r) {
                    for (int dy = -6; dy <= 1; dy++) {
                        if (!player.m_9236_().m_6425_(at.m_7918_(dx, dy, dz)).m_76178_()) {
                            return "message.velvarix.cast_turn";
                        }
                    }
                }
            }
        }
        return "message.velvarix.cast_no_water";
    }

    /**
     * Whether the target is a hole cut through ice: water (or the air just above
     * it) with ice within two blocks on at least two horizontal sides.
     */
    public static boolean throughIce(Level level, BlockPos water) {
        BlockPos at = water;
        // A target in air over water is moved down one block so the walls are measured at the
        // water level.
        if (level.m_6425_(at).m_76178_() && !level.m_6425_(at.m_7495_()).m_76178_()) {
            at = at.m_7495_();
        }
        int walls = 0;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // Each side counts once, for the nearer of its two blocks that is ice or packed ice.
            for (int step = 1; step <= 2; step++) {
                BlockState near = level.m_8055_(at.m_5484_(side, step));
                if (near.m_60713_(Blocks.f_50126_) || near.m_60713_(Blocks.f_50449_)) {
                    walls++;
                    break;
                }
            }
        }
        return walls >= 2;
    }

    /**
     * Whether ice is the first solid thing along the player's line, so a refused
     * cast can suggest cutting a hole.
     */
    private static boolean iceInTheWay(ServerPlayer player, float distance) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        double range = Math.max(2, CAST_RANGE * distance);
        for (double d = CAST_STEP; d <= range; d += CAST_STEP) {
            BlockPos pos = BlockPos.m_274446_(eye.m_82549_(look.m_82490_(d)));
            BlockState state = player.m_9236_().m_8055_(pos);
            // Only plain ice is recognised here, while aimedWater also stops at packed and blue
            // ice.
            if (state.m_60713_(Blocks.f_50126_)) {
                return true;
            }
            if (!state.m_60812_(player.m_9236_(), pos).m_83281_()) {
                // A solid block that is not ice comes first.
                return false;
            }
        }
        return false;
    }

    /** Finds the location the player fishes at where they stand. */
    private static FishingLocation resolveLocation(ServerPlayer player, PlayerProgress progress) {
        // The islands dimension always fishes at the starter location, whatever the player has
        // unlocked.
        if (player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)) {
            return VelvaRixData.starterLocation().orElse(null);
        }
        // On the open sea, the waters at the player's position decide first.
        if (player.m_9236_().m_46472_().equals(OpenSea.SEA)) {
            FishingLocation sea = SeaWaters.forPlayer(SeaWaters.at(player.m_20185_(), player.m_20189_()), progress);
            if (sea != null) {
                return sea;
            }
        }
        FishingLocation byPosition = LocationManager.locationAt(player.m_9236_(), player.m_20183_());
        // The location here counts only if unlocked, or if the player is a guest there.
        if (byPosition != null
                && (progress.hasUnlocked(byPosition.id()) || Shards.guest(player, byPosition))) {
            return byPosition;
        }
        // Otherwise the nearest unlocked location.
        FishingLocation openWater = nearestUnlocked(player, progress);
        if (openWater != null) {
            return openWater;
        }
        if (progress.currentLocation() != null) {
            // The remembered current location is used only while it is still unlocked.
            FishingLocation chosen = VelvaRixData.location(progress.currentLocation()).orElse(null);
            if (chosen != null && progress.hasUnlocked(chosen.id())) {
                return chosen;
            }
        }
        return VelvaRixData.starterLocation().orElse(null);
    }

    /** The nearest unlocked location; only in the ocean dimension. */
    private static FishingLocation nearestUnlocked(ServerPlayer player, PlayerProgress progress) {
        if (!player.m_9236_().m_46472_().equals(LocationManager.OCEAN)) {
            return null;
        }
        FishingLocation best = null;
        double bestDistance = Double.MAX_VALUE;
        // Compare against the player's Z folded the way shards fold it.
        double foldedZ = Shards.foldZ(player.m_20189_());
        for (FishingLocation location : VelvaRixData.allLocations()) {
            if (!progress.hasUnlocked(location.id())) {
                continue;
            }
            double dx = location.anchor().m_123341_() - player.m_20185_();
            double dz = location.anchor().m_123343_() - foldedZ;
            double distance = dx * dx + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = location;
            }
        }
        return best;
    }

    /** Called by {@link FishingBobberEntity} when the line lands. */
    public static void onBobberLanded(ServerPlayer player, FishingBobberEntity bobber) {
        FishingSession session = SESSIONS.get(player.m_20148_());
        // A landing from an older bobber must not advance the current session, so the bobber is
        // compared by identity.
        if (session != null && session.bobber() == bobber) {
            session.onLanded();
        }
        // Casting range is told of every landing, session or not.
        CastingRange.onLanded(player, bobber.m_20182_());
    }

    /** Whether the player holds use while a line is out. */
    public static void onInput(ServerPlayer player, boolean holding) {
        FishingSession session = SESSIONS.get(player.m_20148_());
        if (session != null) {
            session.setHolding(holding);
        }
    }

    /** Mark hit without a seen position. */
    public static void onMarkHit(ServerPlayer player, int index) {
        // A seen position of -1 marks the input as having none.
        onMarkHit(player, index, -1f);
    }

    /**
     * Minigame mark input. See {@link FishingSession#onMarkHit(int, float)} for the
     * index convention.
     */
    public static void onMarkHit(ServerPlayer player, int index, float seen) {
        FishingSession session = SESSIONS.get(player.m_20148_());
        if (session != null) {
            session.onMarkHit(index, seen);
        }
    }

    /** Free-aim minigame position. */
    public static void onAim(ServerPlayer player, float position) {
        FishingSession session = SESSIONS.get(player.m_20148_());
        if (session != null) {
            session.onAim(position);
        }
    }

    public static void cancel(ServerPlayer player) {
        FishingSession session = SESSIONS.remove(player.m_20148_());
        if (session != null) {
            session.abort();
        }
    }

    /** Ticks the harbour event, the siege, the company sync and every active session. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The harbour event, siege and company sync run once per tick, at the end phase, and only
        // while a server is running.
        if (event.phase == TickEvent.Phase.END && ServerLifecycleHooks.getCurrentServer() != null) {
            HarbourEvent.tick(ServerLifecycleHooks.getCurrentServer());
            Siege.tick(ServerLifecycleHooks.getCurrentServer());
            CompanySync.tick(ServerLifecycleHooks.getCurrentServer());
        }
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Removal goes through the iterator so finished sessions drop out during the same pass
        // that ticks them.
        Iterator<Map.Entry<UUID, FishingSession>> it = SESSIONS.entrySet().iterator();
        while (it.hasNext()) {
            FishingSession session = it.next().getValue();
            session.tick();
            if (session.phase() == FishingSession.Phase.FINISHED) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
            // Locks are dropped here since cancel only clears sessions.
            CAST_LOCKS.remove(player.m_20148_());
            // Drop per-player state so it doesn't accumulate.
            Siege.forget(player);
            CompanySync.forget(player);
            Streaks.forget(player);
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A session's bobber belongs to the level just left, so the session ends.
            cancel(player);
        }
    }
}
