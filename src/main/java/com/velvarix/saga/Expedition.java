/*
 * Keeps, as world saved data, the forage piles and caches placed on each fishing zone and on each
 * open-sea isle, keyed by zone path, with positions packed to longs on save. Zones are queued and
 * the server tick generates one at a time: ensure samples walkable ground, places piles first and
 * then caches kept clear of them, and records both lists so a zone is placed once. Gathering a
 * pile checks a per-player timer held in the player's persistent data, while opening a cache
 * records a find whose key is the cache's index in the zone's list. Treasure maps point near a sea
 * isle's kit marks and pay out when dug near their mark. Spyglass reveals and carried maps drive
 * per-player pins and particle beams from the player tick.
 */
package com.velvarix.saga;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.block.CacheBlock;
import com.velvarix.block.ForagePileBlock;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.Prices;
import com.velvarix.feed.FeedKind;
import com.velvarix.island.IslandKits;
import com.velvarix.item.RelicItem;
import com.velvarix.item.TreasureMapItem;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Isles;
import com.velvarix.location.KitSpots;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.location.ZoneStyle;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CDiscovery;
import com.velvarix.registry.FCBlocks;
import com.velvarix.registry.FCItems;
import com.velvarix.sea.DropLoot;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.SeaSpot;
import com.velvarix.sea.SeaTasks;
import com.velvarix.server.Acts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;

import org.joml.Vector3f;

/**
 * Places each zone's forage piles and caches, once per zone.
 *
 * Every cache kind needs a different kit tool to open. Forage piles are
 * shared and permanent; each player gathers them on a personal timer.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Expedition extends SavedData {

    /**
     * Key under which this saved data is stored and looked up by get.
     */
    private static final String NAME = "velvarix_expedition";

    /**
     * Also used by allCaches as the per-location total; caches places one per Cache kind except
     * the one left out, so up to three, fewer when no ground is free.
     */
    public static final int CACHES_PER_ISLAND = 3;
    private static final int FORAGE_PER_ISLAND = 10;
    /** Sea isles get fewer piles and no caches. */
    private static final int FORAGE_PER_SEA_ISLE = 6;
    /** Per player, per pile, in real milliseconds. */
    private static final long FORAGE_REST_MS = 8 * 60_000L;

    /**
     * Zone path to its forage piles; a key being present, even with an empty list, marks the zone
     * as generated, and sea isles use keys of the form sea_ plus the spot id.
     */
    private final Map<String, List<Node>> forage = new HashMap<>();
    /**
     * Cache lists per zone path; a cache's position in its list is part of its find key, so the
     * stored order must be kept.
     */
    private final Map<String, List<Node>> caches = new HashMap<>();

    /**
     * Loads or creates the single saved instance named NAME, using load for existing data and the
     * no-argument constructor otherwise.
     */
    public static Expedition get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                Expedition::load, Expedition::new, NAME);
    }

    /** Forgets a zone's piles and caches so the next pass places them again. */
    public static void reset(ServerLevel level, FishingLocation zone) {
        Expedition data = get(level);
        String key = zone.id().m_135815_();
        // The single | evaluates both removals, so caches are dropped even when forage was absent;
        // the data is marked changed only if either map held the zone.
        if (data.forage.remove(key) != null | data.caches.remove(key) != null) {
            data.m_77762_();
        }
    }

    /**
     * kind holds an enum ordinal, of Forage in the forage map and of Cache in the caches map, so
     * reordering either enum changes what saved nodes mean.
     */
    public record Node(BlockPos pos, int kind) {}

    // ---- generation queue ----

    private static final Deque<ResourceLocationHolder> QUEUE = new ArrayDeque<>();

    /**
     * Pairs the level with the zone so the tick handler can generate it later.
     */
    private record ResourceLocationHolder(ServerLevel level, FishingLocation zone) {}

    /** Queues a zone for generation; the server tick handles one zone every 40 ticks. */
    public static void queue(ServerLevel level, FishingLocation zone) {
        // Already generated zones are not queued, but a zone queued twice before its turn stays in
        // twice; ensure's own check then makes the second entry do nothing.
        if (get(level).forage.containsKey(zone.id().m_135815_())) return;
        QUEUE.add(new ResourceLocationHolder(level, zone));
    }

    /** Drops every pending zone. */
    public static void forgetQueue() {
        QUEUE.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the end phase with pending work goes on.
        if (event.phase != TickEvent.Phase.END || QUEUE.isEmpty()) return;
        // Uses the server's tick count, so with two zones pending the second is generated 40 ticks
        // after the first.
        if (event.getServer().m_129921_() % 40 != 0) return;
        ResourceLocationHolder next = QUEUE.poll();
        if (next != null) ensure(next.level(), next.zone());
    }

    /**
     * Generates a zone's piles and caches at once; returns early when the zone is already recorded
     * or its kit is not detected, and in the latter case records nothing, so a later call can try
     * again.
     */
    public static void ensure(ServerLevel level, FishingLocation zone) {
        Expedition data = get(level);
        String key = zone.id().m_135815_();
        if (data.forage.containsKey(key)) return;
        if (!IslandKits.has(IslandKits.zoneKit(zone.id()))) {
            return; // no detected kit, nothing to place
        }

        // The timing only feeds the log line at the end.
        long started = System.nanoTime();
        ZoneStyle style = ZoneStyle.of(zone.id());
        BlockPos centre = Isles.centre(zone, style);
        int radius = Isles.radius(zone, style);
        // The zone anchor's height serves as sea level for every height test below.
        int sea = zone.anchor().m_123342_();
        // Keep clear of exploration spots, camps, the warden site and the altar.
        List<BlockPos> avoid = new ArrayList<>();
        for (var s : Exploration.get(level).spotsOf(zone.id())) avoid.add(s.pos());
        for (BlockPos camp : Ruins.campSites(level, zone, Threat.camps(zone))) if (camp != null) avoid.add(camp);
        BlockPos warden = Ruins.wardenSite(level, zone);
        if (warden != null) avoid.add(warden);
        BlockPos altar = LocationManager.altarGround(zone);
        if (altar != null) avoid.add(altar);
        KitSpots.Built built = KitSpots.built(zone); // never place inside the built kit spot
        // Grid step of 9 blocks; ground within 10 blocks of any avoided position is dropped inside
        // sample.
        List<Ground> ground = sample(level, centre, radius, sea, avoid, 9);
        // covers gets a margin of 3, so points just outside the kit spot are dropped too.
        if (built != null) ground.removeIf(g -> built.covers(g.x(), g.z(), 3));

        // Seeded from the anchor position mixed with a fixed constant, so a zone gets the same
        // layout each time it is generated over the same ground, for example after reset.
        RandomSource rng = RandomSource.m_216335_(zone.anchor().m_121878_() ^ 0x5ea5eedL);
        // Piles are placed first because caches must keep 8 blocks away from them.
        List<Node> piles = forage(level, ground, sea, zone.id().m_135815_(), FORAGE_PER_ISLAND, rng);
        List<Node> secrets = caches(level, ground, sea, zone, piles, rng);
        // Storing the lists, even empty ones, is what stops queue and ensure from generating this
        // zone again.
        data.forage.put(key, piles);
        data.caches.put(key, secrets);
        data.m_77762_();
        VelvaRix.LOGGER.info("[VelvaRix] {}: {} forage piles, {} caches in {} ms",
                key, piles.size(), secrets.size(), (System.nanoTime() - started) / 1_000_000);
    }

    /**
     * One sampled surface point with the flags that pick pile kinds and score cache spots; y is
     * the ground block, and piles and caches go one above it.
     */
    private record Ground(int x, int y, int z, boolean stone, boolean canopy, boolean sandy) {
        BlockPos pos() { return new BlockPos(x, y, z); }
    }

    /** Walkable patches across the island, coarse grid. */
    private static List<Ground> sample(ServerLevel level, BlockPos centre, int radius, int sea,
                                       List<BlockPos> avoid, int step) {
        List<Ground> out = new ArrayList<>();
        // Walks a square grid of the given step around the centre and keeps only points that pass
        // every test below.
        for (int dx = -radius; dx <= radius; dx += step) {
            for (int dz = -radius; dz <= radius; dz += step) {
                // Worked example: radius 40 gives 1600 × 0.92 = 1472, so offsets farther than
                // about 38.4 blocks are skipped.
                if (dx * dx + dz * dz > radius * radius * 0.92) continue; // keep off the very edge
                int x = centre.m_123341_() + dx, z = centre.m_123343_() + dz;
                int y = Exploration.surface(level, x, z, sea);
                // Columns whose surface is at or below sea level are skipped.
                if (y <= sea) continue; // the island, not its skirt
                BlockPos p = new BlockPos(x, y, z);
                boolean near = false;
                // A squared distance under 100 means closer than 10 blocks to an avoided position.
                for (BlockPos a : avoid) if (a.m_123331_(p) < 100) { near = true; break; }
                if (near) continue;
                BlockState below = level.m_8055_(p);
                BlockState above = level.m_8055_(p.m_7494_());
                // The block above must pass one of two openness tests and the ground block its own
                // test, or the point is dropped.
                if (!((above.m_60795_() || above.m_247087_()) && below.m_280296_())) continue;
                boolean stone = below.m_204336_(BlockTags.f_13061_) || below.m_60713_(Blocks.f_50652_);
                boolean sandy = below.m_204336_(BlockTags.f_13029_) || below.m_60713_(Blocks.f_49994_);
                // Canopy shade: leaves in the column above favour the overgrown kind.
                boolean canopy = false;
                // Checks 3 through 8 blocks above the ground and stops at the first leaves.
                for (int up = 3; up < 9 && !canopy; up++) {
                    if (level.m_8055_(p.m_6630_(up)).m_204336_(BlockTags.f_13035_)) canopy = true;
                }
                out.add(new Ground(x, y, z, stone, canopy, sandy));
            }
        }
        return out;
    }

    /**
     * Places up to count piles from a shuffled copy of the ground and returns fewer when spacing
     * leaves no more points; each placed block is recorded as a Node one above its ground.
     */
    private static List<Node> forage(ServerLevel level, List<Ground> ground, int sea, String zone,
                                     int count, RandomSource rng) {
        List<Node> out = new ArrayList<>();
        List<Ground> pool = new ArrayList<>(ground);
        // The shuffle uses a java.util.Random seeded from rng, so the order follows the zone's
        // seed.
        Collections.shuffle(pool, new Random(rng.m_188505_()));
        // Zone kinds are read from substrings of the path; sea_ keys from ensureSea set both
        // flags.
        boolean junk = zone.contains("pier") || zone.contains("ruins") || zone.contains("abyss")
                || zone.startsWith("sea_"); // the open ocean is all wreckage too
        boolean shells = zone.contains("coral") || zone.contains("pearl") || zone.contains("bone")
                || zone.startsWith("sea_");
        for (Ground g : pool) {
            if (out.size() >= count) break;
            boolean spaced = true;
            // Piles must be at least 14 blocks apart, compared as squared distance.
            for (Node n : out) if (n.pos().m_123331_(g.pos()) < 14.0 * 14.0) { spaced = false; break; }
            if (!spaced) continue;

            Forage kind;
            // Example: with sea 62, ground at y 66 that is not sandy takes the inland branch,
            // while y 65 or any sandy point gets shells or driftwood.
            if (g.y() > sea + 3 && !g.sandy()) {
                if (g.stone()) kind = (junk && rng.m_188499_()) ? Forage.SCRAP : Forage.PEBBLES;
                else if (g.canopy()) kind = rng.m_188499_() ? Forage.HERBS : Forage.DRIFTWOOD;
                else kind = rng.m_188499_() ? Forage.REEDS : Forage.HERBS;
            } else {
                kind = (shells && rng.m_188499_()) ? Forage.SHELLS : Forage.DRIFTWOOD;
            }
            // Applied after the terrain choice, so in junk zones every pile has a one-in-five
            // chance of becoming scrap.
            if (junk && rng.m_188501_() < 0.2f) kind = Forage.SCRAP;
            // The first three piles are always driftwood, pebbles and reeds.
            if (out.size() == 0) kind = Forage.DRIFTWOOD;
            if (out.size() == 1) kind = Forage.PEBBLES;
            if (out.size() == 2) kind = Forage.REEDS;

            BlockPos at = g.pos().m_7494_();
            // Flag 3 notifies neighbours and sends the change to clients; the block's KIND
            // property carries the chosen kind.
            level.m_7731_(at, FCBlocks.FORAGE.get().m_49966_().m_61124_(ForagePileBlock.KIND, kind), 3);
            out.add(new Node(at, kind.ordinal()));
        }
        return out;
    }

    /**
     * Places one cache per remaining Cache kind at the best-scoring free point; a kind with no
     * free point is skipped.
     */
    private static List<Node> caches(ServerLevel level, List<Ground> ground, int sea,
                                     FishingLocation zone, List<Node> piles, RandomSource rng) {
        List<Node> out = new ArrayList<>();
        // One kind is left out per zone, picked by the zone's base path.
        List<Cache> kinds = new ArrayList<>(List.of(Cache.values()));
        // floorMod keeps the index in range for negative hash codes: a hash of -5 over four kinds
        // gives 3, dropping OVERGROWN. Zones sharing a base path drop the same kind.
        kinds.remove(Math.floorMod(Shards.basePath(zone.id().m_135815_()).hashCode(), kinds.size()));
        for (Cache kind : kinds) {
            Ground best = null;
            double bestScore = -1;
            for (Ground g : ground) {
                boolean free = true;
                // A point is free only 8 or more blocks from every pile and 28 or more from caches
                // already placed in this zone.
                for (Node n : piles) if (n.pos().m_123331_(g.pos()) < 8.0 * 8.0) { free = false; break; }
                for (Node n : out) if (n.pos().m_123331_(g.pos()) < 28.0 * 28.0) { free = false; break; }
                if (!free) continue;
                // The random part, below 0.5, breaks near ties, while terrain bonuses of 0.5 to
                // 2.5 mostly decide. Example for DARK: stone ground 40 above sea scores 2 + 2 plus
                // the random part.
                double score = rng.m_188500_() * 0.5;
                switch (kind) {
                    case BURIED -> score += (g.sandy() ? 2 : 0) + (g.y() <= sea + 4 ? 1 : 0);
                    case SEALED -> score += (g.y() <= sea + 3 ? 2 : 0) + (g.sandy() ? 0.5 : 0);
                    case DARK -> score += (g.stone() ? 2 : 0) + (g.y() - sea) / 20.0;
                    case OVERGROWN -> score += g.canopy() ? 2.5 : 0;
                }
                // Strictly greater keeps the first of equal scores; starting at -1 lets any free
                // point win.
                if (score > bestScore) { bestScore = score; best = g; }
            }
            if (best == null) continue;
            BlockPos at = best.pos().m_7494_();
            level.m_7731_(at, FCBlocks.CACHE.get().m_49966_().m_61124_(CacheBlock.KIND, kind), 3);
            out.add(new Node(at, kind.ordinal()));
        }
        return out;
    }

    // ---- forage: shared piles, per-player timers ----

    public enum Forage implements StringRepresentable {
        /**
         * Order matters: the ordinals are saved in Node.kind.
         */
        DRIFTWOOD, PEBBLES, REEDS, SHELLS, HERBS, SCRAP;
        /**
         * The lower-case name is the block-state value and the suffix of the forage feed
         * translation key.
         */
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }

    public enum Cache implements StringRepresentable {
        /**
         * Ordinals are saved in Node.kind; the lower-case names end the need-tool translation keys
         * in open.
         */
        BURIED, SEALED, DARK, OVERGROWN;
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }

        /** The kit tool needed to open this kind. */
        public Item tool() {
            // The switch covers all four kinds, so each cache kind has exactly one tool.
            return switch (this) {
                case BURIED -> FCItems.DRIFTWOOD_TROWEL.get();
                case SEALED -> FCItems.PRY_BAR.get();
                case DARK -> FCItems.RESIN_TORCH.get();
                case OVERGROWN -> FCItems.FLINT_KNIFE.get();
            };
        }
    }

    /** Gather a pile. The pile is permanent and shared; the timer is yours. */
    public static void forage(ServerPlayer player, BlockPos pos, Forage kind) {
        // Gives one pile's items to a player unless that player's timer for this position is still
        // running, then restarts the timer for FORAGE_REST_MS.
        CompoundTag rest = restTag(player);
        // Timers are keyed by the packed position as text, so each pile has its own timer per
        // player.
        String key = Long.toString(pos.m_121878_());
        long now = System.currentTimeMillis();
        long until = rest.m_128454_(key);
        if (until > now) {
            // Rounds up to whole minutes, never below one: 90,000 ms left gives (90,000 + 59,999)
            // / 60,000 = 2, and 1 ms gives 1.
            long minutes = Math.max(1, (until - now + 59_999) / 60_000);
            player.m_5661_(Component.m_237110_("expedition.velvarix.forage.empty",
                    minutes).m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // Drop expired entries opportunistically so the tag does not grow forever.
        for (String k : new ArrayList<>(rest.m_128431_())) {
            // Iterating a copy of the keys lets entries be removed during the loop.
            if (rest.m_128454_(k) < now) rest.m_128473_(k);
        }
        // The timer is set before any items are given, so the pile rests for this player whatever
        // happens below.
        rest.m_128356_(key, now + FORAGE_REST_MS);

        // Depth raises the tide-glass chances: at depth 3, pebbles give it with chance 0.05 +
        // 0.045 = 0.095.
        int depth = depthAt(player);
        // A flint knife in the main hand adds two fibre to reeds and one herb, and wears by one
        // point below.
        boolean knife = player.m_21205_().m_150930_(FCItems.FLINT_KNIFE.get());
        RandomSource rng = player.m_217043_();
        List<ItemStack> got = new ArrayList<>();
        switch (kind) {
            case DRIFTWOOD -> {
                got.add(new ItemStack(FCItems.DRIFTWOOD.get(), 1 + rng.m_188503_(2)));
                got.add(new ItemStack(Items.f_42398_, 1 + rng.m_188503_(2)));
                if (rng.m_188501_() < 0.35f) got.add(new ItemStack(FCItems.TIDE_RESIN.get()));
            }
            case PEBBLES -> {
                got.add(new ItemStack(Items.f_42484_, 1 + (rng.m_188501_() < 0.3f ? 1 : 0)));
                if (rng.m_188501_() < 0.05f + depth * 0.015f) got.add(new ItemStack(FCItems.TIDE_GLASS.get()));
            }
            case REEDS -> got.add(new ItemStack(FCItems.PLANT_FIBER.get(),
                    2 + rng.m_188503_(2) + (knife ? 2 : 0)));
            case SHELLS -> {
                got.add(new ItemStack(FCItems.SEASHELL.get(), 1 + rng.m_188503_(2)));
                if (rng.m_188501_() < 0.04f + depth * 0.015f) got.add(new ItemStack(FCItems.TIDE_GLASS.get()));
            }
            case HERBS -> {
                got.add(new ItemStack(FCItems.SEA_HERB.get(), 1 + (knife ? 1 : 0)));
                got.add(new ItemStack(FCItems.PLANT_FIBER.get(), 1));
            }
            case SCRAP -> {
                got.add(new ItemStack(FCItems.IRON_SCRAP.get(), 1 + (rng.m_188501_() < 0.4f ? 1 : 0)));
                if (rng.m_188501_() < 0.25f) got.add(new ItemStack(FCItems.TIDE_RESIN.get()));
            }
        }
        // At sea, a treasure map sometimes washes up too.
        if (player.m_9236_().m_46472_().equals(OpenSea.SEA)
                && rng.m_188501_() < 0.03f) {
            got.add(treasureMap(player.m_284548_(), rng));
        }

        // Wear is applied only when the knife was held; the callback runs if the tool breaks.
        if (knife) player.m_21205_().m_41622_(1, player,
                p -> p.m_21190_(InteractionHand.MAIN_HAND));
        Component first = null;
        for (ItemStack stack : got) {
            // The first stack's name and the count of the other stacks fill the message; every
            // pile kind adds at least one stack, so first is set.
            if (first == null) first = stack.m_41786_();
            ItemHandlerHelper.giveItemToPlayer(player, stack);
        }
        player.m_284548_().m_5594_(null, pos,
                kind == Forage.PEBBLES || kind == Forage.SCRAP
                        ? SoundEvents.f_11993_ : SoundEvents.f_11988_, SoundSource.PLAYERS, 0.8f, 1.1f);
        player.m_284548_().m_8767_(ParticleTypes.f_123748_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.4, pos.m_123343_() + 0.5, 6, 0.3, 0.2, 0.3, 0);
        player.m_5661_(Component.m_237110_("expedition.velvarix.forage.got",
                first, got.size() - 1).m_130940_(ChatFormatting.GREEN), true);
        FeedKind.GEAR.send(player, Component.m_237110_("expedition.velvarix.forage.feed",
                Component.m_237115_("block.velvarix.forage." + kind.m_7912_())));
        // Lets isle tasks count the gather after the items are handed out.
        IsleTasks.onForage(player);
    }

    /**
     * Creates the timer tag under velvarix_forage on first use and returns the stored tag, so
     * writes to it stay with the player's data.
     */
    private static CompoundTag restTag(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("velvarix_forage")) data.m_128365_("velvarix_forage", new CompoundTag());
        return data.m_128469_("velvarix_forage");
    }

    private static int depthAt(ServerPlayer player) {
        FishingLocation here =
                LocationManager.locationAt(player.m_9236_(), player.m_20183_());
        // Outside any location the depth counts as 3; inside, it is the location's required hull,
        // at least 1.
        return here == null ? 3 : Math.max(1, here.requiredHull());
    }

    // ---- caches ----

    /** Find key of a zone's cache, by its index in the zone's cache list. */
    public static String relicKey(String zone, int index) {
        // The index is the cache's position in the zone's list, so keys stay meaningful only while
        // that list keeps its order.
        return Shards.basePath(zone) + "@" + index;
    }

    /**
     * Opens the cache at pos for a player after checking the host, that pos is a recorded cache,
     * that it is not yet found and that the right tool is held, then pays coins, a relic, maybe
     * salvage and maybe a map.
     */
    public static void open(ServerPlayer player, BlockPos pos, Cache kind) {
        FishingLocation zone =
                LocationManager.locationAt(player.m_9236_(), pos);
        // With no location at pos nothing happens and no message is shown.
        if (zone == null) return;
        // Caches on a friend's isle can't be opened.
        if (Shards.guest(player, zone)) {
            player.m_5661_(Component.m_237115_("explore.velvarix.friend_isle")
                    .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        List<Node> list = get(player.m_284548_()).caches.getOrDefault(zone.id().m_135815_(), List.of());
        int index = -1;
        // Matches by position; a pos that is not a recorded cache leaves index at -1 and returns
        // without a message.
        for (int i = 0; i < list.size(); i++) if (list.get(i).pos().equals(pos)) index = i;
        if (index < 0) return;
        PlayerProgress progress = FCCapabilities.get(player);
        String key = relicKey(zone.id().m_135815_(), index);
        if (progress.hasFind(key)) {
            player.m_5661_(Component.m_237115_("expedition.velvarix.cache.done")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        ItemStack hand = player.m_21205_();
        if (!hand.m_150930_(kind.tool())) {
            player.m_5661_(Component.m_237115_("expedition.velvarix.cache.need." + kind.m_7912_())
                    .m_130940_(ChatFormatting.GOLD), true);
            return;
        }

        // The torch is used up; the other tools wear.
        if (kind == Cache.DARK) hand.m_41774_(1);
        else hand.m_41622_(1, player, p -> p.m_21190_(InteractionHand.MAIN_HAND));

        // The find is recorded before counting, so the count below includes this cache.
        progress.addFind(key);
        int found = 0;
        for (int i = 0; i < list.size(); i++) {
            if (progress.hasFind(relicKey(zone.id().m_135815_(), i))) found++;
        }

        // Coins scale with the zone's bounty; opening every cache adds salvage.
        long coins = Math.max(80L, Threat.bounty(zone) / 12L);
        // Coins are max(80, bounty / 12): a bounty of 600 gives 50, raised to 80; a bounty of
        // 2,400 gives 200.
        progress.addBonusCoins(coins);
        // Salvage comes only once every recorded cache of the zone is found: with required hull 2
        // that is 5 pieces.
        int salvage = found >= list.size() ? 3 + zone.requiredHull() : 0;
        if (salvage > 0) ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(FCItems.SALVAGE.get(), salvage));

        ItemHandlerHelper.giveItemToPlayer(player, RelicItem.make(
                Shards.basePath(zone.id().m_135815_()), index));
        // Now and then a treasure map comes with it.
        RandomSource rng = player.m_217043_();
        // A 30% chance, announced in chat.
        if (rng.m_188501_() < 0.30f) {
            ItemHandlerHelper.giveItemToPlayer(player, treasureMap(player.m_284548_(), rng));
            player.m_213846_(Component.m_237115_("expedition.velvarix.map_found")
                    .m_130940_(ChatFormatting.AQUA));
        }

        ServerLevel level = player.m_284548_();
        // One sound per cache kind, followed by a shared second sound and particles.
        level.m_5594_(null, pos, switch (kind) {
            case BURIED -> SoundEvents.f_12406_;
            case SEALED -> SoundEvents.f_11749_;
            case DARK -> SoundEvents.f_11874_;
            case OVERGROWN -> SoundEvents.f_12344_;
        }, SoundSource.PLAYERS, 0.9f, 0.9f);
        player.m_284548_().m_5594_(null, pos, SoundEvents.f_12496_, SoundSource.PLAYERS, 0.5f, 1.2f);
        player.m_284548_().m_8767_(ParticleTypes.f_123810_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.8, pos.m_123343_() + 0.5, 20, 0.3, 0.5, 0.3, 0.05);
        // Tells the client about the discovery with its index, the found and total counts, and the
        // coins and salvage paid.
        FCNetwork.toPlayer(player, new S2CDiscovery(
                Shards.basePath(zone.id().m_135815_()), zone.nameKey(), 100 + index, found, list.size(), coins, salvage));
        Chronicle.collected(player, progress);
        // Sync runs last so the client sees the new find and coins.
        FCCapabilities.sync(player, progress);
    }

    // ---- treasure maps ----

    /** A treasure map to a random sea isle. */
    public static ItemStack treasureMap(
            ServerLevel any, RandomSource rng) {
        // The spot is picked uniformly from all SeaSpot values.
        SeaSpot[] spots = SeaSpot.values();
        SeaSpot spot = spots[rng.m_188503_(spots.length)];
        // Mark the isle's shore, altar or yard when its kit is known, else its centre;
        // either way off by up to three blocks.
        IslandKits.Info kit =
                IslandKits.info("sea_" + spot.id());
        // Each mark is read as an offset from the isle centre, its first element as x and its
        // third as z; with no kit info the list is empty.
        int[][] marks = kit == null ? new int[0][] : new int[][] {
                kit.shore(), kit.altar(), kit.yard() };
        List<int[]> usable = new ArrayList<>();
        for (int[] m : marks) if (m != null) usable.add(m);
        // which stays -1 when no mark is usable, leaving only the jitter around the centre.
        int which = usable.isEmpty() ? -1 : rng.m_188503_(usable.size());
        int dx = which < 0 ? 0 : usable.get(which)[0];
        int dz = which < 0 ? 0 : usable.get(which)[2];
        // Jitter of -3 to 3 blocks on each axis, since the draw gives 0 to 6.
        dx += rng.m_188503_(7) - 3;
        dz += rng.m_188503_(7) - 3;
        BlockPos c = spot.centre();
        // Compares array references against marks to name the chosen mark; marks is indexed only
        // when which is set, which needs kit info and so three entries.
        String hint = which < 0 ? "centre"
                : marks[0] == usable.get(which) ? "shore"
                : marks[1] == usable.get(which) ? "inland" : "clearing";
        return TreasureMapItem.make(spot,
                c.m_123341_() + dx, c.m_123343_() + dz, hint);
    }

    /** Digging within four blocks of a carried map's mark uses up that map and pays out. */
    public static boolean dig(ServerPlayer player, BlockPos at) {
        // Maps work only in the open-sea dimension; elsewhere dig returns false.
        if (!player.m_9236_().m_46472_().equals(OpenSea.SEA)) return false;
        Inventory inv = player.m_150109_();
        // Scans every inventory slot and uses the first map in range; other maps stay.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (!(stack.m_41720_() instanceof TreasureMapItem)) continue;
            int[] xz = TreasureMapItem.target(stack);
            if (xz == null) continue;
            // Horizontal distance only; the dig height is ignored.
            if (Math.hypot(xz[0] + 0.5 - (at.m_123341_() + 0.5), xz[1] + 0.5 - (at.m_123343_() + 0.5)) > 4.0)
                continue;
            SeaSpot spot = TreasureMapItem.spot(stack);
            // The slot is emptied, taking the whole stack, before the payout.
            inv.m_6836_(i, ItemStack.f_41583_);
            // A map with no readable spot pays as tier 1.
            reward(player, at, spot == null ? 1 : spot.tier());
            return true;
        }
        return false;
    }

    /**
     * Pays a dug map: coins by tier with a random extra, tier loot, possibly an unfound log page,
     * then effects, messages and a sync.
     */
    private static void reward(ServerPlayer player, BlockPos at, int tier) {
        SeaTasks.onTreasure(player);
        RandomSource rng = player.m_217043_();
        PlayerProgress progress = FCCapabilities.get(player);
        // Base by tier is 900 for 1, 2,400 for 2 and 5,500 for any other, passed through
        // Prices.reward; an extra below half is added, so a result of 900 ends between 900 and
        // 1,349.
        long coins = Prices.reward(tier == 1 ? 900L : tier == 2 ? 2_400L : 5_500L);
        coins += rng.m_188503_((int) (coins / 2));
        progress.addBonusCoins(coins);
        for (ItemStack loot : DropLoot.roll(rng, tier)) {
            ItemHandlerHelper.giveItemToPlayer(player, loot);
        }
        // A captain's log page the player hasn't found yet, if any is left.
        int page = Chronicle.nextLog(progress, rng);
        // A negative page means none is left, so no log is given.
        if (page >= 0) {
            progress.addFind(Chronicle.logKey(page));
            ItemHandlerHelper.giveItemToPlayer(player, RelicItem.log(page));
        }
        player.m_284548_().m_5594_(null, at, SoundEvents.f_11749_,
                SoundSource.PLAYERS, 1f, 0.8f);
        player.m_284548_().m_5594_(null, at, SoundEvents.f_12496_,
                SoundSource.PLAYERS, 0.7f, 1f);
        player.m_284548_().m_8767_(ParticleTypes.f_123767_,
                at.m_123341_() + 0.5, at.m_123342_() + 1.2, at.m_123343_() + 0.5, 30, 0.4, 0.4, 0.4, 0.2);
        player.m_213846_(Component.m_237110_("expedition.velvarix.treasure_dug",
                Units.grouped(coins)).m_130940_(ChatFormatting.GOLD));
        // Broadcasts the news with the player's profile name through the server's player list.
        player.f_8924_.m_6846_().m_240416_(Component.m_237110_(
                "expedition.velvarix.treasure_news", player.m_36316_().getName()).m_130940_(ChatFormatting.DARK_AQUA), false);
        FCCapabilities.sync(player, progress);
    }

    // ---- spyglass reveal: cache pins and beams ----

    private static final Map<UUID, Long> REVEAL = new ConcurrentHashMap<>();
    /**
     * How long a reveal keeps beams up; also sent to the client with the pins.
     */
    private static final long REVEAL_MS = 30_000L;

    /** Sends the current location's unfound caches and spots to the player as
     * pins, and keeps beams on them for a while. */
    public static void reveal(ServerPlayer player) {
        // The expiry is stored before the dimension and zone checks, so the reveal window starts
        // even when this call returns early.
        REVEAL.put(player.m_20148_(), System.currentTimeMillis() + REVEAL_MS);
        ServerLevel level = player.m_284548_();
        // Pins are built only in the ocean dimension of the fishing locations.
        if (!level.m_46472_().equals(LocationManager.OCEAN)) return;
        FishingLocation zone = LocationManager.locationAt(level, player.m_20183_());
        if (zone == null) return;
        PlayerProgress progress = FCCapabilities.get(player);
        ListTag pins = new ListTag();
        List<Node> secrets = get(level).caches.getOrDefault(zone.id().m_135815_(), List.of());
        for (int i = 0; i < secrets.size(); i++) {
            if (progress.hasFind(relicKey(zone.id().m_135815_(), i))) continue;
            // Unfound caches are pinned at their block, exploration spots one block above theirs.
            pins.add(pin(secrets.get(i).pos(), "cache"));
        }
        List<Exploration.Spot> finds = Exploration.get(level).spotsOf(zone.id());
        for (int i = 0; i < finds.size(); i++) {
            if (progress.hasFind(Exploration.key(zone.id(), i))) continue;
            pins.add(pin(finds.get(i).pos().m_7494_(), "record"));
        }
        CompoundTag tag = new CompoundTag();
        // Pins go under p and the duration under ms; each pin holds x, y, z and its kind k.
        tag.m_128365_("p", pins);
        tag.m_128356_("ms", REVEAL_MS);
        Acts.send(player, "reveal_pins", tag);
        if (pins.isEmpty()) player.m_5661_(Component.m_237115_(
                "item.velvarix.tide_spyglass.nothing").m_130940_(ChatFormatting.GRAY), true);
    }

    private static CompoundTag pin(BlockPos at, String kind) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("x", at.m_123341_()); t.m_128405_("y", at.m_123342_()); t.m_128405_("z", at.m_123343_());
        t.m_128359_("k", kind);
        return t;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Runs once a second per player, on ticks leaving 11 modulo 20.
        if (player.f_19797_ % 20 != 11 || player.m_5833_()) return;
        ServerLevel level = player.m_284548_();
        // At sea, carried maps get beams; elsewhere only an active reveal does.
        if (level.m_46472_().equals(OpenSea.SEA)) {
            // At sea the reveal timer is neither used nor cleared.
            seaTick(level, player);
            return;
        }
        Long until = REVEAL.get(player.m_20148_());
        if (until == null) return;
        // Expired reveals are removed here, the only place REVEAL entries are dropped.
        if (until < System.currentTimeMillis()) { REVEAL.remove(player.m_20148_()); return; }
        if (!level.m_46472_().equals(LocationManager.OCEAN)) return;
        FishingLocation zone = LocationManager.locationAt(level, player.m_20183_());
        if (zone == null) return;
        PlayerProgress progress = FCCapabilities.get(player);
        List<Node> secrets = get(level).caches.getOrDefault(zone.id().m_135815_(), List.of());
        for (int i = 0; i < secrets.size(); i++) {
            if (progress.hasFind(relicKey(zone.id().m_135815_(), i))) continue;
            beam(level, player, secrets.get(i).pos(), true);
        }
        List<Exploration.Spot> finds = Exploration.get(level).spotsOf(zone.id());
        for (int i = 0; i < finds.size(); i++) {
            if (progress.hasFind(Exploration.key(zone.id(), i))) continue;
            beam(level, player, finds.get(i).pos().m_7494_(), false);
        }
    }

    /**
     * Draws a 40-block column of dust from one above at, with an extra particle every fourth
     * layer, sent only to this player; the distance test is squared, so nothing is drawn beyond
     * 200 blocks.
     */
    private static void beam(ServerLevel level, ServerPlayer player, BlockPos at, boolean gold) {
        if (at.m_123331_(player.m_20183_()) > 200.0 * 200.0) return;
        Vector3f color = gold ? new Vector3f(1.0f, 0.82f, 0.25f)
                : new Vector3f(0.35f, 0.85f, 1.0f);
        DustParticleOptions dust =
                new DustParticleOptions(color, 2.6f);
        for (int k = 0; k < 40; k++) {
            level.m_8624_(player, dust, true, at.m_123341_() + 0.5, at.m_123342_() + 1.0 + k, at.m_123343_() + 0.5,
                    2, 0.08, 0.4, 0.08, 0);
            if (k % 4 == 0) level.m_8624_(player, ParticleTypes.f_123810_,
                    true, at.m_123341_() + 0.5, at.m_123342_() + 1.0 + k, at.m_123343_() + 0.5, 1, 0.05, 0.4, 0.05, 0);
        }
    }

    /** At sea: places forage on isles the player comes near, and beams the
     * marks of carried treasure maps within 48 blocks. */
    private static void seaTick(ServerLevel sea, ServerPlayer player) {
        // Only isles within reach get their forage placed.
        for (SeaSpot spot : SeaSpot.values()) {
            // Reach is the isle radius plus 24 blocks, compared as squared distance; ensureSea
            // returns at once for isles already done, so calling it every second costs little.
            BlockPos c = spot.centre();
            double dx = c.m_123341_() - player.m_20185_(), dz = c.m_123343_() - player.m_20189_();
            double reach = spot.radius() + 24.0;
            if (dx * dx + dz * dz < reach * reach) ensureSea(sea, spot);
        }
        // Called on ticks leaving 11 modulo 20, this test halves that rate: tick 51 draws beams,
        // tick 31 does not.
        if (player.f_19797_ % 40 != 11) return;
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (!(stack.m_41720_() instanceof TreasureMapItem)) continue;
            int[] xz = TreasureMapItem.target(stack);
            if (xz == null) continue;
            double dx = xz[0] - player.m_20185_(), dz = xz[1] - player.m_20189_();
            if (dx * dx + dz * dz > 48.0 * 48.0) continue; // beams only within 48 blocks
            // The beam starts one below the heightmap top at the mark.
            int y = sea.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    xz[0], xz[1]);
            beam(sea, player, new BlockPos(xz[0], y - 1, xz[1]), true);
        }
    }

    /** Forage piles for one sea isle, placed once; sea level is taken as 62. */
    private static void ensureSea(ServerLevel sea, SeaSpot spot) {
        // Unlike ensure, this needs no kit and avoids nothing; the sea_ key makes forage treat the
        // isle as both junk and shells.
        Expedition data = get(sea);
        String key = "sea_" + spot.id();
        if (data.forage.containsKey(key)) return;
        BlockPos c = spot.centre();
        List<Ground> ground = sample(sea, c, spot.radius(), 62, List.of(), 8);
        // Seeded from the isle centre so each isle's layout repeats.
        RandomSource rng = RandomSource.m_216335_(c.m_121878_() ^ 0x5ea15L);
        // Up to six piles from an 8-block grid, with 62 as sea level.
        data.forage.put(key, forage(sea, ground, 62, key, 6, rng));
        data.m_77762_();
    }

    // ---- persistence ----

    public static Expedition load(CompoundTag tag) {
        // Rebuilds both maps from the Forage and Caches compounds written by the save method.
        Expedition data = new Expedition();
        read(tag.m_128469_("Forage"), data.forage);
        read(tag.m_128469_("Caches"), data.caches);
        return data;
    }

    private static void read(CompoundTag from, Map<String, List<Node>> into) {
        for (String key : from.m_128431_()) {
            List<Node> list = new ArrayList<>();
            // Type 10 selects compound entries; a list stored with another type reads as empty.
            for (Tag t : from.m_128437_(key, 10)) {
                CompoundTag n = (CompoundTag) t;
                // Positions come back from the packed long that write stores.
                list.add(new Node(BlockPos.m_122022_(n.m_128454_("Pos")), n.m_128451_("Kind")));
            }
            into.put(key, list);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes each zone key as a list of Pos and Kind entries, the layout read back by load.
        tag.m_128365_("Forage", write(forage));
        tag.m_128365_("Caches", write(caches));
        return tag;
    }

    private static CompoundTag write(Map<String, List<Node>> from) {
        CompoundTag out = new CompoundTag();
        from.forEach((key, list) -> {
            ListTag l = new ListTag();
            for (Node n : list) {
                CompoundTag c = new CompoundTag();
                c.m_128356_("Pos", n.pos().m_121878_());
                c.m_128405_("Kind", n.kind());
                l.add(c);
            }
            out.m_128365_(key, l);
        });
        return out;
    }

    /** Number of caches placed on a location. */
    public static int cachesOn(ServerLevel level, FishingLocation zone) {
        // Gives 0 for a zone never generated.
        return get(level).caches.getOrDefault(zone.id().m_135815_(), List.of()).size();
    }

    public static int allCaches() {
        // Counts three per sorted location, not the caches actually placed.
        return VelvaRixData.sortedLocations().size() * CACHES_PER_ISLAND;
    }
}
