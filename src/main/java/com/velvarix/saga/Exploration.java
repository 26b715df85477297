package com.velvarix.saga;

import com.velvarix.VelvaRix;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.island.IslandKits;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Isles;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.location.ZoneStyle;
import com.velvarix.server.Explain;
import com.velvarix.text.ServerLang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Exploration finds on the ocean islands, kept as world saved data. Each
 * island gets up to four marked spots (lookout, wreck, camp, shrine), each
 * with a cache the player opens in trail order to record the find.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Exploration extends SavedData {

    private static final String NAME = "velvarix_exploration";
    public static final int PER_ISLAND = 4;
    private static final double FIND_RANGE = 6.0;
    private static final double SPARK_RANGE = 10.0;

    public enum Kind {
        LOOKOUT, WRECK, CAMP, SHRINE;

        public String key() { return "explore.velvarix.kind." + name().toLowerCase(Locale.ROOT); }
    }

    public record Spot(BlockPos pos, Kind kind) {}

    private final Map<ResourceLocation, List<Spot>> spots = new HashMap<>();
    /** "path#index" → position of that find's cache. */
    private final Map<String, BlockPos> caches = new HashMap<>();

    public static Exploration get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                Exploration::load, Exploration::new, NAME);
    }

    private static String cacheKey(ResourceLocation zone, int index) {
        return zone.m_135815_() + "#" + index;
    }

    public List<Spot> spotsOf(ResourceLocation zone) {
        return spots.getOrDefault(zone, List.of());
    }

    public static String key(ResourceLocation zone, int index) {
        return Shards.base(zone).m_135815_() + "#" + index;
    }

    /** Forgets this island's spots and caches so they are placed again. */
    public static void reset(ServerLevel level, FishingLocation location) {
        Exploration data = get(level);
        // Marks dirty only when something was actually removed.
        if (data.spots.remove(location.id()) != null) {
            data.m_77762_();
        }
        // Removes keys by the location's own path plus '#', matching cacheKey. Finds recorded on
        // players are left untouched.
        String prefix = location.id().m_135815_() + "#";
        if (data.caches.keySet().removeIf(k -> k.startsWith(prefix))) {
            data.m_77762_();
        }
    }

    /** The cache position for a find, picked on first use and remembered;
     *  null if no spot near the find fits. */
    private BlockPos cacheFor(ServerLevel level, ResourceLocation zone, int index, Spot spot) {
        // Keys by the zone's own path, not its base as key() uses. A cache belongs to this exact
        // location, while finds recorded on the player are keyed by the shared base.
        String key = cacheKey(zone, index);
        BlockPos have = caches.get(key);
        if (have != null) {
            return have;
        }
        BlockPos picked = pickCache(level, spot.pos());
        if (picked == null) {
            return null;
        }
        // Once stored, the position is kept for good, even if the ground changes later. Only
        // reset() clears it, so the book and its chest stay in one place across visits.
        caches.put(key, picked);
        m_77762_();
        return picked;
    }

    /** A free, dry spot in rings of up to three blocks around the find, on
     *  sturdy ground with air above. */
    private static BlockPos pickCache(ServerLevel level, BlockPos near) {
        // Searches square rings outward, so the closest fitting spot wins: ring 1 has the 8 blocks
        // around the find, ring 2 has 16, ring 3 has 24. The first hit is returned and is not
        // compared with later rings.
        for (int r = 1; r <= 3; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the border of the square of side 2r+1. The inner cells were
                    // already tried at a smaller r, so each offset is tested once.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    // Tries the find's own level first, then one block down, so a spot on a slope
                    // one block lower still counts.
                    for (int dy = 0; dy >= -1; dy--) {
                        BlockPos at = near.m_7918_(dx, dy, dz);
                        BlockState here = level.m_8055_(at);
                        if ((here.m_60795_() || here.m_247087_())
                                && level.m_6425_(at).m_76178_()) {
                            BlockPos floor = at.m_7495_();
                            // Solid ground to rest it on, air above so it can be opened.
                            if (level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
                                    && level.m_8055_(at.m_7494_()).m_60795_()) {
                                return at;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Lays a chest at the cache, facing the find. Skipped if the chunk is not
     *  loaded, a chest is already there, or something solid fills the spot. */
    private static void keepCache(ServerLevel level, BlockPos cache, BlockPos spot) {
        if (!level.m_46749_(cache)) {
            return;
        }
        if (level.m_8055_(cache).m_60713_(Blocks.f_50087_)) {
            return;
        }
        BlockState here = level.m_8055_(cache);
        if (!here.m_60795_() && !here.m_247087_()) {
            return;
        }
        // Points the chest at the find from the x and z offset alone. With a zero offset the
        // nearest direction can come out vertical, and a chest cannot face up or down, so it falls
        // back to north.
        Direction facing = Direction.m_122372_(
                spot.m_123341_() - cache.m_123341_(), 0.0F, spot.m_123343_() - cache.m_123343_());
        if (facing.m_122434_().m_122478_()) {
            facing = Direction.NORTH;
        }
        level.m_7731_(cache, Blocks.f_50087_.m_49966_()
                .m_61124_(ChestBlock.f_51478_, facing), 3);
    }

    /** The (location, index) whose cache is at this position, or null. */
    private Object[] owner(BlockPos pos) {
        for (var e : caches.entrySet()) {
            if (!e.getValue().equals(pos)) {
                continue;
            }
            String key = e.getKey();
            // Uses the last '#' because the zone path before it may itself hold any characters. A
            // key with no '#', an unknown zone or a non-numeric index yields null, and the click
            // is then only cancelled.
            int hash = key.lastIndexOf('#');
            if (hash < 0) {
                return null;
            }
            FishingLocation l = com.velvarix.data.VelvaRixData
                    .location(com.velvarix.VelvaRix.id(key.substring(0, hash)))
                    .orElse(null);
            if (l == null) {
                return null;
            }
            try {
                return new Object[]{l, Integer.parseInt(key.substring(hash + 1))};
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    /** Is this block a laid exploration cache in the ocean dimension? */
    public static boolean isCache(ServerLevel level, BlockPos pos) {
        if (!level.m_46472_().equals(LocationManager.OCEAN)) {
            return false;
        }
        return get(level).caches.containsValue(pos);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        if (!level.m_46472_().equals(LocationManager.OCEAN)) {
            return;
        }
        Exploration data = get(level);
        if (!data.caches.containsValue(event.getPos())) {
            return;
        }
        // A laid cache is never a normal interaction: cancel before the
        // main-hand check so the offhand click does nothing either.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Object[] owner = data.owner(event.getPos());
        if (owner == null) {
            return;
        }
        FishingLocation location = (FishingLocation) owner[0];
        int index = (Integer) owner[1];
        var progress = com.velvarix.capability.FCCapabilities.get(player);
        // The find is checked under key(), which uses the zone's base. Another location sharing
        // that base therefore shares the same find record.
        if (progress.hasFind(key(location.id(), index))) {
            // Already found: the cache is empty for this player.
            player.m_5661_(Component.m_237115_("explore.velvarix.cache_empty")
                    .m_130940_(ChatFormatting.GRAY), true);
            level.m_5594_(null, event.getPos(), SoundEvents.f_11748_,
                    SoundSource.BLOCKS, 0.5F, 1.2F);
            return;
        }
        if (Shards.guest(player, location)) {
            // A guest on someone else's island cannot take its finds.
            player.m_5661_(Component.m_237115_("explore.velvarix.friend_isle")
                    .m_130940_(ChatFormatting.GOLD), true);
            level.m_5594_(null, event.getPos(), SoundEvents.f_11748_,
                    SoundSource.BLOCKS, 0.5F, 1.0F);
            return;
        }
        if (!mayExplore(progress, location)) {
            player.m_5661_(Component.m_237110_(
                    "explore.velvarix.not_yours", Component.m_237115_(location.nameKey()))
                    .m_130940_(ChatFormatting.GOLD), true);
            level.m_5594_(null, event.getPos(), SoundEvents.f_11748_,
                    SoundSource.BLOCKS, 0.5F, 1.0F);
            return;
        }
        level.m_5594_(null, event.getPos(), SoundEvents.f_11749_,
                SoundSource.BLOCKS, 0.7F, 1.1F);
        // Open the chest lid, then close it again a second later.
        level.m_7696_(event.getPos(), Blocks.f_50087_, 1, 1);
        BlockPos at = event.getPos();
        // Queues the lid-closing block event for 20 server ticks later, about one second. The lid
        // is opened even when the click below records nothing.
        level.m_7654_().m_6937_(new TickTask(level.m_7654_().m_129921_() + 20,
                () -> level.m_7696_(at, Blocks.f_50087_, 1, 0)));
        // Only the next find in the trail's order counts.
        int total = data.spotsOf(location.id()).size();
        if (RecordTrail.next(progress, location, total) != index) {
            return;
        }
        discover(player, progress, location, index, total);
    }

    /** Laid caches cannot be broken, except by creative players. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (event.getPlayer() != null && event.getPlayer().m_7500_()) {
            return;
        }
        if (isCache(level, event.getPos())) {
            event.setCanceled(true);
            Explain.tell(event.getPlayer(), "cache_unbreakable");
        }
    }

    /** Whether the player has unlocked, landed on or liberated this island. */
    public static boolean mayExplore(com.velvarix.capability.PlayerProgress progress,
                                     FishingLocation location) {
        return progress.hasUnlocked(location.id()) || progress.hasLanded(location.id())
                || progress.isLiberated(location.id());
    }

    /** Places the island's finds once, if the island has a kit. */
    public static void ensure(ServerLevel level, FishingLocation location) {
        Exploration data = get(level);
        // Placement happens once per island. An island with no kit gets no list, so every later
        // call tries again.
        if (data.spots.containsKey(location.id())) {
            return;
        }
        if (!IslandKits.has(IslandKits.zoneKit(location.id()))) {
            return;
        }
        // Logs how long placement took, in milliseconds.
        long start = System.nanoTime();
        List<Spot> placed = place(level, location);
        data.spots.put(location.id(), placed);
        data.m_77762_();
        com.velvarix.VelvaRix.LOGGER.info("[VelvaRix] {}: {} exploration spots in {} ms",
                location.id().m_135815_(), placed.size(),
                (System.nanoTime() - start) / 1_000_000L);
    }

    private record Candidate(int x, int y, int z, int rough) { }

    private static List<Spot> place(ServerLevel level, FishingLocation location) {
        // Spots pinned by the island's kit, used when it pins all four.
        com.velvarix.location.KitSpots.Built built = com.velvarix.location.KitSpots.built(location);
        if (built != null) {
            List<Spot> out = new ArrayList<>();
            // Takes at most PER_ISLAND kit spots. A kind name that does not parse cycles through
            // the kinds by position, so index 5 becomes WRECK.
            for (int i = 0; i < built.finds().size() && out.size() < PER_ISLAND; i++) {
                Kind kind;
                try {
                    kind = Kind.valueOf(built.kinds().get(i));
                } catch (IllegalArgumentException e) {
                    kind = Kind.values()[i % Kind.values().length];
                }
                out.add(new Spot(built.finds().get(i), kind));
            }
            // A kit that pins fewer than four spots is dropped completely, and the spots are
            // generated instead. Kit and generated spots are never mixed.
            if (out.size() == PER_ISLAND) {
                return out;
            }
        }
        ZoneStyle style = ZoneStyle.of(location.id());
        BlockPos centre = Isles.centre(location, style);
        int radius = Isles.radius(location, style);
        int sea = location.anchor().m_123342_();
        BlockPos[] camps = Ruins.campSites(level, location, Threat.camps(location));
        BlockPos warden = Ruins.wardenSite(level, location);
        List<Candidate> all = candidates(level, location, centre, radius, sea, camps, warden, 3, 5);
        // With fewer than 12 candidates on a step-5 grid with roughness up to 3, retries on a
        // step-3 grid allowing roughness up to 8. The second list replaces the first.
        if (all.size() < 12) {
            // Too few flat spots: accept rougher ground on a finer grid.
            all = candidates(level, location, centre, radius, sea, camps, warden, 8, 3);
        }
        List<Spot> out = new ArrayList<>();
        if (all.isEmpty()) {
            return out; // no land to place finds on
        }
        return choose(level, location, style, centre, sea, all, out);
    }

    /** Surface points on a grid over the island that lie above the sea, are no
     *  rougher than {@code maxRough}, and keep clear of the {@code camps} and
     *  the warden site. */
    private static List<Candidate> candidates(ServerLevel level, FishingLocation location, BlockPos centre,
                                              int radius, int sea, BlockPos[] camps, BlockPos warden,
                                              int maxRough, int step) {
        List<Candidate> all = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx += step) {
            for (int dz = -radius; dz <= radius; dz += step) {
                // Keeps points inside about 95% of the radius, since 0.9 applies to the squared
                // distance. With radius 40 the limit is 1440, so points out to about 37.9 blocks
                // pass.
                if (dx * dx + dz * dz > radius * radius * 0.9) {
                    continue;
                }
                int x = centre.m_123341_() + dx;
                int z = centre.m_123343_() + dz;
                // Skips a strip 11 blocks wide, in line with the anchor's x and south of the
                // centre.
                if (Math.abs(x - location.anchor().m_123341_()) < 6 && z > centre.m_123343_()) {
                    continue; // the strip south of the centre in line with the anchor
                }
                int y = surface(level, x, z, sea);
                if (y <= sea) {
                    continue; // not above the sea
                }
                int rough = roughness(level, x, z, y, sea);
                if (rough > maxRough) {
                    continue;
                }
                BlockPos p = new BlockPos(x, y, z);
                // Squared distances are compared with squared limits: no closer than 18 blocks to
                // the warden site and 16 blocks to any camp. Null entries are skipped.
                if (warden != null && p.m_123331_(warden) < 18.0 * 18.0) {
                    continue;
                }
                boolean nearCamp = false;
                for (BlockPos camp : camps) {
                    if (camp != null && camp.m_123331_(p) < 16.0 * 16.0) {
                        nearCamp = true;
                    }
                }
                if (!nearCamp) {
                    all.add(new Candidate(x, y, z, rough));
                }
            }
        }
        return all;
    }

    private static List<Spot> choose(ServerLevel level, FishingLocation location, ZoneStyle style,
                                     BlockPos centre, int sea, List<Candidate> all, List<Spot> out) {
        // Lookout: the highest flat ground.
        Candidate high = null;
        for (Candidate c : all) {
            // Roughness 4 is the limit here even when the finer grid allowed up to 8, so a very
            // rough island may get no lookout.
            if (c.rough() <= 4 && (high == null || c.y() > high.y())) {
                high = c;
            }
        }
        if (high != null) {
            out.add(new Spot(new BlockPos(high.x(), high.y(), high.z()), Kind.LOOKOUT));
        }
        // Wreck: the low spot farthest from the centre.
        Candidate shore = null;
        double shoreScore = -1;
        for (Candidate c : all) {
            // Only ground at most 3 blocks above the sea level read from the anchor counts as
            // shore for the wreck. farFrom keeps it at least 24 blocks from the lookout.
            if (c.y() > sea + 3) {
                continue;
            }
            double d = Math.hypot(c.x() - centre.m_123341_(), c.z() - centre.m_123343_());
            if (farFrom(out, c) && d > shoreScore) {
                shoreScore = d;
                shore = c;
            }
        }
        if (shore != null) {
            out.add(new Spot(new BlockPos(shore.x(), shore.y(), shore.z()), Kind.WRECK));
        }
        // Camp and shrine: the two most out-of-the-way spots that remain.
        for (Kind kind : new Kind[]{Kind.CAMP, Kind.SHRINE}) {
            Candidate best = null;
            double bestGap = -1;
            for (Candidate c : all) {
                // Gap is the distance to the nearest chosen spot, or to the centre if none has
                // been chosen yet. Each point of roughness costs 4 blocks, so a spot 40 blocks
                // away with roughness 3 scores 28.
                double gap = Double.MAX_VALUE;
                for (Spot s : out) {
                    gap = Math.min(gap, Math.hypot(c.x() - s.pos().m_123341_(), c.z() - s.pos().m_123343_()));
                }
                if (out.isEmpty()) {
                    gap = Math.hypot(c.x() - centre.m_123341_(), c.z() - centre.m_123343_());
                }
                gap -= c.rough() * 4;
                // The camp and shrine are not checked with farFrom, so they can sit closer than 24
                // blocks or even on a candidate already used. bestGap starts at -1, so rough spots
                // that score -1 or below are never picked.
                if (gap > bestGap) {
                    bestGap = gap;
                    best = c;
                }
            }
            if (best != null) {
                out.add(new Spot(new BlockPos(best.x(), best.y(), best.z()), kind));
            }
        }
        // Too few spots: top up with candidates far enough from the others.
        while (out.size() < PER_ISLAND && out.size() < all.size()) {
            Kind missing = Kind.values()[out.size() % Kind.values().length];
            for (Kind k : Kind.values()) {
                boolean has = false;
                for (Spot s : out) {
                    has |= s.kind() == k;
                }
                if (!has) {
                    missing = k;
                    break;
                }
            }
            Candidate any = null;
            for (Candidate c : all) {
                if (farFrom(out, c)) {
                    any = c;
                    break;
                }
            }
            // Stops early when no candidate is 24 blocks clear of every chosen spot, so an island
            // can end up with fewer than four finds.
            if (any == null) {
                break;
            }
            out.add(new Spot(new BlockPos(any.x(), any.y(), any.z()), missing));
        }
        // Build the markers once all spots are chosen.
        RandomSource random = RandomSource.m_216335_(location.anchor().m_121878_() ^ 0xE4B10L);
        for (Spot spot : out) {
            build(level, style, spot, random, sea);
        }
        return out;
    }

    private static boolean farFrom(List<Spot> chosen, Candidate c) {
        for (Spot s : chosen) {
            if (Math.hypot(c.x() - s.pos().m_123341_(), c.z() - s.pos().m_123343_()) < 24) {
                return false;
            }
        }
        return true;
    }

    /** First ground at or below MOTION_BLOCKING_NO_LEAVES, skipping air and
     *  the tagged plant blocks; {@code sea - 1} if none lies above the sea. */
    static int surface(ServerLevel level, int x, int z, int sea) {
        // Loads the chunk first so the heightmap read below sees real terrain, not an unloaded
        // chunk.
        level.m_6325_(x >> 4, z >> 4);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        // Scans down only to sea - 1. Anything lower, or a waterlogged block, reports sea - 1,
        // which every caller reads as "not land".
        while (y > sea - 2) {
            cursor.m_142448_(y);
            BlockState state = level.m_8055_(cursor);
            // Skips air and the three tagged plant groups, so the reported surface is the ground
            // under vegetation.
            if (!state.m_60795_() && !state.m_204336_(BlockTags.f_13106_)
                    && !state.m_204336_(BlockTags.f_278394_) && !state.m_204336_(BlockTags.f_13035_)) {
                // A block holding fluid counts as under water.
                return state.m_60819_().m_76178_() ? y : sea - 1;
            }
            y--;
        }
        return sea - 1;
    }

    /** Height spread across a 3x3 probe around the point; 99 if any probe is
     *  not above {@code sea}. */
    private static int roughness(ServerLevel level, int x, int z, int y, int sea) {
        int lo = y;
        int hi = y;
        // Probes a 3x3 grid with a spacing of 3, covering a 7x7 area including the point itself.
        // Returns 99, which is above both limits, if any probe lands on water.
        for (int dx = -3; dx <= 3; dx += 3) {
            for (int dz = -3; dz <= 3; dz += 3) {
                int h = surface(level, x + dx, z + dz, sea);
                if (h <= sea) {
                    return 99;
                }
                lo = Math.min(lo, h);
                hi = Math.max(hi, h);
            }
        }
        return hi - lo;
    }

    /** Stacks the marker blocks for a spot on top of its ground. */
    private static void build(ServerLevel level, ZoneStyle style, Spot spot,
                              RandomSource random, int sea) {
        BlockPos ground = spot.pos();
        level.m_46865_(ground);
        BlockState post = style.post().m_49966_();
        switch (spot.kind()) {
            case LOOKOUT -> stack(level, ground, post, style.lantern().m_49966_());
            case WRECK -> stack(level, ground,
                    Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.UP));
            case CAMP -> stack(level, ground,
                    Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false));
            case SHRINE -> stack(level, ground, Blocks.f_50079_.m_49966_(),
                    Blocks.f_152482_.m_49966_()
                            .m_61124_(CandleBlock.f_152790_, 3).m_61124_(CandleBlock.f_152791_, true));
        }
    }

    private static void stack(ServerLevel level, BlockPos ground, BlockState... states) {
        BlockPos at = ground;
        for (BlockState state : states) {
            at = at.m_7494_();
            BlockState here = level.m_8055_(at);
            // Stops at the first slot that is neither air nor replaceable, leaving any blocks
            // above it unplaced. Blocks placed below that point are kept.
            if (!here.m_60795_() && !here.m_247087_()) {
                return;
            }
            level.m_7731_(at, state, 3);
        }
    }

    /** Once a second on an island: resolves where each find's book lies, keeps
     *  the books and clues in place, and shows the next find's mark to players
     *  who may explore it. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Runs once a second, on the tick where tickCount % 20 == 7. The 100, 60 and 40 checks
        // below also equal 7, so they land on these same ticks: every 5, 3 and 2 seconds.
        if (player.f_19797_ % 20 != 7 || player.m_5833_()) {
            return;
        }
        if (!player.m_9236_().m_46472_().equals(LocationManager.OCEAN)) {
            return;
        }
        FishingLocation location = LocationManager.locationAt(player.m_9236_(), player.m_20183_());
        if (location == null) {
            return;
        }
        List<Spot> list = get(player.m_284548_()).spotsOf(location.id());
        if (list.isEmpty()) {
            return;
        }
        // Caches are picked lazily here; a find without one falls back to the
        // block above its spot.
        ServerLevel level = player.m_284548_();
        Exploration data = get(level);
        java.util.List<BlockPos> books = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Picking a cache may write to the saved data. This is the only place, besides
            // bookPos, where cache positions get chosen.
            BlockPos book = data.cacheFor(level, location.id(), i, list.get(i));
            books.add(RecordTrail.laidAt(level,
                    book != null ? book : list.get(i).pos().m_7494_()));
        }
        if (player.f_19797_ % 100 == 7) {
            // Keep the books near the player, and the island's clues, in place.
            for (int i = 0; i < books.size(); i++) {
                // Only books within 64 blocks of the player are kept in place, which keeps chunk
                // access near the player.
                if (books.get(i).m_203193_(player.m_20182_()) < 64.0 * 64.0) {
                    RecordTrail.keepBook(level, location, i, books.get(i));
                }
            }
            RecordTrail.keepClues(level, location, books);
        }
        PlayerProgress progress = com.velvarix.capability.FCCapabilities.get(player);
        // Books and clues are kept in place even for guests and players who may not explore. Only
        // the mark and the particles are held back.
        if (!mayExplore(progress, location) || com.velvarix.location.Shards.guest(player, location)) {
            return;
        }
        int next = RecordTrail.next(progress, location, list.size());
        if (next >= list.size()) {
            return;
        }
        BlockPos mark = books.get(next);
        if (player.f_19797_ % 60 == 7) {
            RecordTrail.glow(level, location, next, books);
        }
        // The particles are sent only to this player, and only within 10 blocks of the mark.
        if (player.f_19797_ % 40 == 7 && mark.m_203193_(player.m_20182_()) < SPARK_RANGE * SPARK_RANGE) {
            // A burst at the mark and a rising column above it, for this player only.
            double x = mark.m_123341_() + 0.5;
            double z = mark.m_123343_() + 0.5;
            level.m_8624_(player, ParticleTypes.f_123810_, true, x, mark.m_123342_() + 0.6, z, 4, 0.2, 0.25, 0.2, 0.01);
            for (int up = 1; up <= 8; up++) {
                level.m_8624_(player, ParticleTypes.f_123810_, true, x, mark.m_123342_() + 0.6 + up * 0.75, z,
                        1, 0.03, 0.1, 0.03, 0.0);
            }
        }
    }

    /** Where the book of find {@code index} on this island lies; null past
     *  the list. */
    public BlockPos bookPos(ServerLevel level, FishingLocation location, int index) {
        List<Spot> list = spotsOf(location.id());
        if (index < 0 || index >= list.size()) {
            return null;
        }
        BlockPos cache = cacheFor(level, location.id(), index, list.get(index));
        return RecordTrail.laidAt(level,
                cache != null ? cache : list.get(index).pos().m_7494_());
    }

    /** Records find {@code index} for the player. */
    static void found(ServerPlayer player, PlayerProgress progress,
                      FishingLocation location, int index, int total) {
        discover(player, progress, location, index, total);
    }

    /** Sends the record page of find {@code index} to the player again. */
    static void reread(ServerPlayer player, FishingLocation location, int index) {
        PlayerProgress progress = com.velvarix.capability.FCCapabilities.get(player);
        int total = get(player.m_284548_()).spotsOf(location.id()).size();
        read(player, progress, location, index, found(progress, location.id(), total), total);
    }

    /** Guide note key under which the clue written at this find is kept. */
    public static String clueNote(FishingLocation location, int index) {
        return "clue:" + Shards.base(location.id()).m_135815_() + "#" + index;
    }

    /** Encodes slope, compass side, distance and kind of the next find as seen
     *  from this one, or "done" when there is none. */
    private static String authorClue(ServerLevel level, PlayerProgress progress,
                                     FishingLocation location, int index) {
        Exploration data = get(level);
        List<Spot> list = data.spotsOf(location.id());
        // The clue points at the next find in trail order after this one has been recorded, not at
        // the nearest one as clue() does.
        int next = RecordTrail.next(progress, location, list.size());
        if (next >= list.size()) {
            return "done";
        }
        BlockPos here = data.bookPos(level, location, index);
        BlockPos there = data.bookPos(level, location, next);
        if (here == null || there == null) {
            return "done";
        }
        double dy = there.m_123342_() - here.m_123342_();
        // The slope is lopsided: more than 6 blocks higher counts as "up", but more than 4 lower
        // already counts as "down".
        String slope = dy > 6 ? "up" : dy < -4 ? "down" : "level";
        double dx = there.m_123341_() - here.m_123341_();
        double dz = there.m_123343_() - here.m_123343_();
        // atan2(dx, -dz) measures clockwise from north, since -Z is north and +X is east. For
        // example dx=10, dz=10 gives 135°, which rounds to index 3, "se".
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        if (angle < 0) {
            angle += 360;
        }
        String[] sun = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        // Rounds the distance to the nearest 10 with a floor of 10: 34 gives 30, 35 gives 40, and
        // 3 gives 10.
        int steps = Math.max(10, (int) Math.round(Math.sqrt(dx * dx + dz * dz) / 10) * 10);
        // The % 8 turns angles of 337.5° and above, which round to 8, back into "n".
        return slope + "|" + sun[(int) Math.round(angle / 45) % 8] + "|" + steps + "|"
                + list.get(next).kind().name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Records one find and pays coins for it; the last find of the island
     *  also pays a bonus, salvage and the island's backpack drop. Then stores
     *  the clue note and sends the record page. */
    private static void discover(ServerPlayer player, PlayerProgress progress,
                                 FishingLocation location, int index, int total) {
        // addFind returning false means the find is already on record, so no coins are paid twice.
        if (!progress.addFind(key(location.id(), index))) {
            return; // already found
        }
        int found = found(progress, location.id(), total);
        // Each find pays at least 60 coins, or a sixteenth of the bounty if that is larger. The
        // last find adds a quarter of the bounty on top.
        long coins = Math.max(60L, Threat.bounty(location) / 16);
        progress.addBonusCoins(coins);
        // The check uses >= so that finds counted over total still complete the island.
        boolean complete = found >= total;
        int salvage = 0;
        if (complete) {
            long bonus = Threat.bounty(location) / 4;
            progress.addBonusCoins(bonus);
            coins += bonus;
            salvage = 2 + location.requiredHull();
            net.minecraftforge.items.ItemHandlerHelper.giveItemToPlayer(
                    player, new ItemStack(com.velvarix.registry.FCItems.SALVAGE.get(), salvage));
            com.velvarix.inventory.BackpackDrops.islandExplored(player, location);
            player.m_213846_(Component.m_237110_(
                    "vault.velvarix.unsealed",
                    Component.m_237115_(location.nameKey())).m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // The clue is written after addFind, so it already skips the find just made.
        progress.setGuideNote(clueNote(location, index),
                authorClue(player.m_284548_(), progress, location, index));
        read(player, progress, location, index, found, total);
        player.m_284548_().m_5594_(null, player.m_20183_(),
                complete ? SoundEvents.f_12496_ : SoundEvents.f_11713_,
                SoundSource.PLAYERS, 0.8F, 1.0F);
        com.velvarix.net.FCNetwork.toPlayer(player, new com.velvarix.net.s2c.S2CDiscovery(
                Shards.base(location.id()).m_135815_(), location.nameKey(), index, found, total,
                coins, salvage));
        com.velvarix.capability.FCCapabilities.sync(player, progress);
    }

    private static void read(ServerPlayer player, PlayerProgress progress, FishingLocation location,
                             int index, int found, int total) {
        String clue = progress.guideNote(clueNote(location, index));
        com.velvarix.net.FCNetwork.toPlayer(player, new com.velvarix.net.s2c.S2CReadRecord(
                Shards.base(location.id()).m_135815_(), index, found, total,
                clue == null ? "" : clue));
    }

    /** A written record of a find, with a clue to the nearest unfound spot. */
    private static ItemStack record(ServerPlayer player, PlayerProgress progress,
                                    FishingLocation location, int index, int found, int total) {
        String zone = Shards.base(location.id()).m_135815_();
        ItemStack book = book(location, "explore.velvarix." + zone + "." + index + ".title",
                "explore.velvarix." + zone + "." + index + ".text");
        // The clue is measured from this find's spot, or from the player if
        // the index is past the list.
        List<Spot> list = get(player.m_284548_()).spotsOf(location.id());
        // If index is past the list, the clue is measured from the player's position.
        BlockPos here = index < list.size() ? list.get(index).pos() : player.m_20183_();
        CompoundTag tag = book.m_41784_();
        tag.m_128359_("FcZone", zone);
        tag.m_128405_("FcIndex", index);
        tag.m_128405_("FcFound", found);
        tag.m_128405_("FcTotal", total);
        tag.m_128359_("FcClue", clue(player.m_284548_(), progress, location, here));
        return book;
    }

    /** Points at the nearest unfound spot from {@code from}: side, rounded
     *  distance, and what kind of thing is waiting. */
    public static String clue(ServerLevel level, PlayerProgress progress,
                              FishingLocation location, BlockPos from) {
        List<Spot> list = get(level).spotsOf(location.id());
        Spot next = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < list.size(); i++) {
            if (progress.hasFind(key(location.id(), i))) {
                continue;
            }
            // Picks the nearest unfound spot by 3D squared distance, so height also counts.
            double d = list.get(i).pos().m_123331_(from);
            if (d < best) {
                best = d;
                next = list.get(i);
            }
        }
        if (next == null) {
            return ServerLang.get("explore.velvarix.clue_done");
        }
        double dx = next.pos().m_123341_() - from.m_123341_();
        double dz = next.pos().m_123343_() - from.m_123343_();
        // Compass side from the vector (-Z is north, East is +X).
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        if (angle < 0) {
            angle += 360;
        }
        String[] sides = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        String side = sides[(int) Math.round(angle / 45) % 8];
        int steps = Math.max(10, (int) Math.round(Math.sqrt(dx * dx + dz * dz) / 10) * 10);
        String where = ServerLang.get("explore.velvarix.clue_side." + side);
        String what = ServerLang.get("explore.velvarix.clue_kind." + next.kind().name().toLowerCase(Locale.ROOT));
        return ServerLang.get("explore.velvarix.clue")
                .replace("%1$s", where).replace("%2$s", Integer.toString(steps)).replace("%3$s", what);
    }

    /** Builds a written book from lang keys resolved here on the server, signed
     *  with the island's name. */
    public static ItemStack book(FishingLocation location, String titleKey, String textKey) {
        ItemStack book = new ItemStack(Items.f_42615_);
        String title = ServerLang.get(titleKey);
        String text = ServerLang.get(textKey);
        String island = ServerLang.get(location.nameKey());
        CompoundTag tag = book.m_41784_();
        // Vanilla caps written-book titles at 32 chars.
        tag.m_128359_("title", title.length() > 32 ? title.substring(0, 32) : title);
        tag.m_128359_("author", island);
        // Sets the book's generation to 3.
        tag.m_128405_("generation", 3);
        ListTag pages = new ListTag();
        // Each page is a JSON text component.
        for (String page : pages(title + "\n\n" + text)) {
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(page))));
        }
        tag.m_128365_("pages", pages);
        // Marked as resolved, so the pages are shown as plain text components.
        tag.m_128379_("resolved", true);
        return book;
    }

    private static List<String> pages(String full) {
        List<String> out = new ArrayList<>();
        int at = 0;
        while (at < full.length()) {
            // Pages hold at most 220 characters. A page breaks at the last space only when that
            // space lies more than 80 characters into the page, or else it cuts mid-word. Text
            // after a break keeps its leading space until trim removes it.
            int end = Math.min(full.length(), at + 220);
            if (end < full.length()) {
                int space = full.lastIndexOf(' ', end);
                if (space > at + 80) {
                    end = space;
                }
            }
            out.add(full.substring(at, end).trim());
            at = end;
        }
        return out;
    }

    /** How many of the island's first {@code total} finds the player has made. */
    public static int found(PlayerProgress progress, ResourceLocation zone, int total) {
        int n = 0;
        // Counts finds 0 to total-1 only, so finds recorded past a shrunken list are left out.
        for (int i = 0; i < total; i++) {
            if (progress.hasFind(key(zone, i))) {
                n++;
            }
        }
        return n;
    }

    /** For the map: {found, total, nearestX, nearestY, nearestZ} of the nearest
     *  unfound spot; when every spot is found, the Y is
     *  {@code Integer.MIN_VALUE} and X and Z are 0. null if the island has no
     *  spots. */
    public static int[] state(ServerPlayer player, FishingLocation location) {
        List<Spot> list = get(player.m_284548_()).spotsOf(location.id());
        if (list.isEmpty()) {
            return null;
        }
        com.velvarix.capability.PlayerProgress progress =
                com.velvarix.capability.FCCapabilities.get(player);
        int found = 0;
        BlockPos nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < list.size(); i++) {
            if (progress.hasFind(key(location.id(), i))) {
                found++;
                continue;
            }
            // Uses squared 3D distance from the player's exact position.
            double d = list.get(i).pos().m_203193_(player.m_20182_());
            if (d < best) {
                best = d;
                nearest = list.get(i).pos();
            }
        }
        // Integer.MIN_VALUE in the Y slot marks "all found". X and Z are 0 in that case.
        return nearest == null
                ? new int[]{found, list.size(), 0, Integer.MIN_VALUE, 0}
                : new int[]{found, list.size(), nearest.m_123341_(), nearest.m_123342_(), nearest.m_123343_()};
    }

    public static Exploration load(CompoundTag tag) {
        Exploration data = new Exploration();
        CompoundTag zones = tag.m_128469_("Zones");
        for (String key : zones.m_128431_()) {
            // Skips keys that do not parse as a resource location.
            ResourceLocation id = ResourceLocation.m_135820_(key);
            if (id == null) {
                continue;
            }
            List<Spot> list = new ArrayList<>();
            // Type 10 asks for compound entries only. Entries of any other type come back as an
            // empty list.
            ListTag items = zones.m_128437_(key, 10); // compound tags
            for (int i = 0; i < items.size(); i++) {
                CompoundTag t = items.m_128728_(i);
                Kind kind;
                try {
                    kind = Kind.valueOf(t.m_128461_("Kind"));
                } catch (IllegalArgumentException e) {
                    // A missing or unknown kind becomes CAMP, so a list that was saved is never
                    // shortened on load.
                    kind = Kind.CAMP; // missing or unknown kind
                }
                list.add(new Spot(NbtUtils.m_129239_(t.m_128469_("Pos")), kind));
            }
            data.spots.put(id, list);
        }
        CompoundTag caches = tag.m_128469_("Caches");
        for (String key : caches.m_128431_()) {
            // Cache positions are stored as packed longs, the same form that save writes.
            data.caches.put(key, BlockPos.m_122022_(caches.m_128454_(key)));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag zones = new CompoundTag();
        spots.forEach((id, list) -> {
            ListTag items = new ListTag();
            for (Spot s : list) {
                CompoundTag t = new CompoundTag();
                t.m_128365_("Pos", NbtUtils.m_129224_(s.pos()));
                t.m_128359_("Kind", s.kind().name());
                items.add(t);
            }
            zones.m_128365_(id.toString(), items);
        });
        tag.m_128365_("Zones", zones);
        CompoundTag caches = new CompoundTag();
        this.caches.forEach((key, pos) -> caches.m_128356_(key, pos.m_121878_()));
        tag.m_128365_("Caches", caches);
        return tag;
    }

    private static FishingLocation byPath(String path) {
        return VelvaRixData.location(VelvaRix.id(path)).orElse(null);
    }
}
