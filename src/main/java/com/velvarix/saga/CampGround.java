package com.velvarix.saga;

import com.velvarix.VelvaRix;
import com.velvarix.data.VelvaRixData;
import com.velvarix.island.IslandKits;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Isles;
import com.velvarix.location.KitSpots;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SchematicInstaller;
import com.velvarix.location.Shards;
import com.velvarix.location.ZoneStyle;
import com.velvarix.registry.FCBlocks;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>The campground-restore pass.</b>  Camp blocks left around camp sites and inside a
 * zone's kit volume are put back to what the kit (or a saved before-map) says belongs
 * there.  Anything that is <i>not</i> a camp block is never touched.
 *
 * <p>Each zone is swept once; finished zones are remembered in a saved-data record.
 * Kit zones are swept one chunk per server tick, and only while the server keeps up.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class CampGround {

    /** Prefix of the remembered zone keys; bumping it re-runs the sweep. */
    private static final int SWEEP_VERSION = 1;

    /** Vertical reach of a restore above and below the site. */
    private static final int RING = 4;

    private CampGround() {}

    /** Cancels this vanilla game event on the server side. */
    @SubscribeEvent
    public static void onGameEvent(VanillaGameEvent event) {
        if (event.getVanillaEvent() == GameEvent.f_223707_ && !event.getLevel().m_5776_()) {
            event.setCanceled(true);
        }
    }

    /** A zone's camp plan: the schematic it came from and where it sits.  Inert when the kit has none. */
    static final class Kit {
        final SchematicInstaller.Schematic s;
        final BlockPos origin;

        private Kit(SchematicInstaller.Schematic s, BlockPos origin) {
            this.s = s;
            this.origin = origin;
        }

        static Kit of(FishingLocation location) {
            String name = IslandKits.zoneKit(location.id());
            // A zone with no kit info or no schematic has no plan, and the caller then restores
            // camp sites directly.
            if (IslandKits.info(name) == null) return null;
            SchematicInstaller.Schematic s = IslandKits.get(name);
            if (s == null) return null;
            ZoneStyle style = ZoneStyle.of(location.id());
            return new Kit(s, SchematicInstaller.originFor(s, Isles.centre(location, style),
                    location.anchor().m_123342_()));
        }

        /** The block this site should be — {@code null} outside the kit, where it skips, or for air in an overlay kit. */
        BlockState at(BlockPos pos) {
            int x = pos.m_123341_() - origin.m_123341_();
            int y = pos.m_123342_() - origin.m_123342_();
            int z = pos.m_123343_() - origin.m_123343_();
            // Offsets are relative to the kit origin. Any position outside width, height or length
            // has no planned block.
            if (x < 0 || y < 0 || z < 0 || x >= s.width || y >= s.height || z >= s.length) return null;
            if (s.skipped(x, y, z)) return null;
            BlockState state = s.at(x, y, z);
            // In an overlay kit, air means "no opinion", so the existing block is kept.
            return state.m_60795_() && s.overlay ? null : state;
        }
    }

    /** Blocks the pass treats as camp leftovers. */
    static boolean campBlock(BlockState state) {
        return state.m_60713_(Blocks.f_220855_) || state.m_60713_(Blocks.f_220856_)
                || state.m_60713_(Blocks.f_220857_) || state.m_60713_(Blocks.f_152500_)
                || state.m_60713_(Blocks.f_220858_) || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_50036_)
                || state.m_60713_(FCBlocks.TIDE_CAIRN.get());
    }

    /** Camp blocks restored across the whole square, not only inside the ring. */
    private static boolean grown(BlockState state) {
        return state.m_60713_(Blocks.f_220855_) || state.m_60713_(Blocks.f_220856_)
                || state.m_60713_(Blocks.f_220857_) || state.m_60713_(Blocks.f_152500_)
                || state.m_60713_(Blocks.f_220858_);
    }

    /** Packs a before-map into NBT. */
    public static ListTag save(Map<BlockPos, BlockState> before) {
        ListTag list = new ListTag();
        before.forEach((pos, state) -> {
            CompoundTag e = new CompoundTag();
            // The position is stored as BlockPos's packed long, which load reads back with the
            // matching decoder.
            e.m_128356_("P", pos.m_121878_());
            e.m_128365_("S", NbtUtils.m_129202_(state));
            list.add(e);
        });
        return list;
    }

    public static Map<BlockPos, BlockState> load(ServerLevel level, ListTag list) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            // Block states are resolved through the level's block registry.
            out.put(BlockPos.m_122022_(e.m_128454_("P")),
                    NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), e.m_128469_("S")));
        }
        return out;
    }

    /**
     * Puts the surface back around {@code site}: camp blocks inside the ring (and the
     * grown ones anywhere in the square) are restored from {@code before}, else from the
     * kit, else to plain ground or to air/water.  Nothing but camp blocks is ever touched.
     */
    public static void restore(ServerLevel level, FishingLocation location, BlockPos site,
                               Map<BlockPos, BlockState> before) {
        Kit kit = location == null ? null : Kit.of(location);
        BlockState plain = null;
        // The sweep covers a 17 by 17 square, while the ring is the disc of radius five, since 5
        // squared is 25. A corner such as (8, 8) lies outside the ring, so only grown blocks there
        // are restored.
        int r = 8;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                boolean ring = dx * dx + dz * dz <= 25;
                for (int dy = -RING; dy <= RING; dy++) {
                    at.m_122178_(site.m_123341_() + dx, site.m_123342_() + dy, site.m_123343_() + dz);
                    BlockState here = level.m_8055_(at);
                    if (!campBlock(here)) continue;
                    if (!ring && !grown(here)) continue;
                    // A saved before-map wins over the kit, and the kit wins over the fallbacks
                    // below.
                    BlockState back = before == null ? null : before.get(at);
                    if (back == null && kit != null) back = kit.at(at);
                    if (back == null) {
                        // These become air or water; the rest become the surrounding ground.
                        if (here.m_60713_(Blocks.f_220856_) || here.m_60713_(Blocks.f_50036_)
                                || here.m_60713_(FCBlocks.TIDE_CAIRN.get())
                                || here.m_60713_(Blocks.f_152500_) || here.m_60713_(Blocks.f_220858_)) {
                            // A position that still holds fluid becomes water, and any other
                            // becomes air.
                            back = level.m_6425_(at).m_76178_()
                                    ? Blocks.f_50016_.m_49966_() : Blocks.f_49990_.m_49966_();
                        } else {
                            // Ground is sampled at most once per restore, and only when a fallback
                            // to ground is needed.
                            if (plain == null) plain = plainGround(level, site);
                            back = plain;
                        }
                    }
                    // Only the block type is compared, so a block of the right type in a different
                    // state is left alone.
                    if (back.m_60734_() != here.m_60734_()) level.m_7731_(at, back, 2);
                }
            }
        }
    }

    /** The camp's own ground: the commonest solid block sampled at least seven blocks out, with a default when none. */
    private static BlockState plainGround(ServerLevel level, BlockPos site) {
        Map<Block, Integer> seen = new HashMap<>();
        for (int dx = -10; dx <= 10; dx += 2) {
            for (int dz = -10; dz <= 10; dz += 2) {
                // Only points at least seven blocks out are sampled, because 7 squared is 49. The
                // sampled points lie on a two-block grid from -10 to 10.
                if (dx * dx + dz * dz < 49) continue;
                BlockPos top = KitSpots.groundNear(level, site.m_123341_() + dx, site.m_123343_() + dz,
                        site.m_123342_() - 1);
                if (top == null) continue;
                BlockState state = level.m_8055_(top);
                // Camp blocks and non-solid blocks are not counted, so the result is never a camp
                // leftover.
                if (campBlock(state) || !state.m_60804_(level, top)) continue;
                seen.merge(state.m_60734_(), 1, Integer::sum);
            }
        }
        Block best = Blocks.f_50440_;
        int most = 0;
        for (Map.Entry<Block, Integer> e : seen.entrySet()) {
            // A tie keeps whichever block the hash map iterates first.
            if (e.getValue() > most) { most = e.getValue(); best = e.getKey(); }
        }
        return best.m_49966_();
    }

    // ==== The one-off sweep of each zone's kit volume ==========================================

    /** One zone's pending sweep: the kit to restore from, positions to leave alone, and chunks still to visit. */
    private record Sweep(ResourceLocation zone, Kit kit, Set<BlockPos> keep, Deque<long[]> chunks) {}

    private static final Deque<Sweep> SWEEPS = new ArrayDeque<>();
    private static final Set<ResourceLocation> QUEUED = new HashSet<>();

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        ServerLevel level = event.getServer().m_129880_(LocationManager.OCEAN);
        if (level == null) return;
        for (FishingLocation location : VelvaRixData.allLocations()) {
            if (Shards.isCopy(location.id())) continue;
            sweepOnce(level, location);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The queued sweeps belong to one world; the next starts with none.
        SWEEPS.clear();
        QUEUED.clear();
    }

    /** Queues the one-off sweep of a zone unless it is already done or queued. */
    public static void sweepOnce(ServerLevel level, FishingLocation location) {
        Done done = Done.get(level.m_7654_());
        if (done.has(location.id()) || QUEUED.contains(location.id())) return;
        // A zone still waiting to be built is left for a later call.
        if (LocationManager.needsBuildPublic(level, location)) return;
        Kit kit = Kit.of(location);
        // Without a kit, restore around each camp site right away instead of queueing.
        if (kit == null) {
            done.mark(location.id());
            for (BlockPos site : Ruins.campSites(level, location, Threat.camps(location))) {
                // Sites holding a tide cairn are left alone.
                if (site != null && !level.m_8055_(site).m_60713_(FCBlocks.TIDE_CAIRN.get()))
                    restore(level, location, site, null);
            }
            return;
        }
        Deque<long[]> chunks = new ArrayDeque<>();
        // Chunk coordinates are block coordinates shifted right by four, which floors for
        // negatives too. With origin x of -20 and width 40, chunks -2 through 1 are covered.
        for (int cx = kit.origin.m_123341_() >> 4; cx <= (kit.origin.m_123341_() + kit.s.width - 1) >> 4; cx++)
            for (int cz = kit.origin.m_123343_() >> 4; cz <= (kit.origin.m_123343_() + kit.s.length - 1) >> 4; cz++)
                chunks.add(new long[] { cx, cz });
        // Positions within five blocks of any cairn held for this zone are skipped by every chunk
        // sweep.
        Set<BlockPos> keep = new HashSet<>(Archipelago.get(level).holding(location.id()).cairns());
        // Marking the zone queued before the sweep finishes stops a second call from queueing a
        // duplicate sweep.
        QUEUED.add(location.id());
        SWEEPS.add(new Sweep(location.id(), kit, keep, chunks));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SWEEPS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // Only one chunk is handled per tick, and none while the average tick time is above 40 ms.
        if (server.m_129903_() > 40f) return;   // server under pressure: skip this tick
        ServerLevel level = server.m_129880_(LocationManager.OCEAN);
        if (level == null) return;
        Sweep sweep = SWEEPS.peek();
        long[] c = sweep.chunks().poll();
        // The zone is marked done only after its last chunk has been polled. A restart mid-sweep
        // leaves it unmarked, so the next server start queues it again from the first chunk.
        if (c == null) {                        // zone finished: remember it, onto the next
            SWEEPS.poll();
            QUEUED.remove(sweep.zone());
            Done.get(server).mark(sweep.zone());
            return;
        }
        int fixed = sweepChunk(level, sweep, (int) c[0], (int) c[1]);
        if (fixed > 0) VelvaRix.LOGGER.info(
                "[VelvaRix] {}: {} block(s) of sculk / cairn gravel put back to the kit in chunk {},{}",
                sweep.zone().m_135815_(), fixed, c[0], c[1]);
    }

    /** Restores one chunk's worth of kit volume.  Returns how many blocks were put back. */
    private static int sweepChunk(ServerLevel level, Sweep sweep, int cx, int cz) {
        Kit kit = sweep.kit();
        LevelChunk chunk = level.m_6325_(cx, cz);
        int fixed = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // The kit's vertical span is clamped to the level's build height, so no position outside
        // the world is read.
        int y0 = Math.max(level.m_141937_(), kit.origin.m_123342_());
        int y1 = Math.min(level.m_151558_() - 1, kit.origin.m_123342_() + kit.s.height - 1);
        for (int x = cx << 4; x < (cx << 4) + 16; x++) {
            for (int z = cz << 4; z < (cz << 4) + 16; z++) {
                for (int y = y0; y <= y1; y++) {
                    at.m_122178_(x, y, z);
                    BlockState here = chunk.m_8055_(at);
                    // Air and non-camp blocks are never written, so the sweep only replaces camp
                    // blocks.
                    if (here.m_60795_() || !campBlock(here)) continue;
                    if (near(sweep.keep(), at)) continue;
                    BlockState back = kit.at(at);
                    // A block is written only when the kit has a state for it and the block type
                    // differs. Blocks outside the kit or skipped by it stay as they are.
                    if (back != null && back.m_60734_() != here.m_60734_()) {
                        level.m_7731_(at, back, 2);
                        fixed++;
                    }
                }
            }
        }
        return fixed;
    }

    private static boolean near(Set<BlockPos> cairns, BlockPos at) {
        for (BlockPos c : cairns)
            if (Math.abs(c.m_123341_() - at.m_123341_()) <= 5 && Math.abs(c.m_123343_() - at.m_123343_()) <= 5
                    && Math.abs(c.m_123342_() - at.m_123342_()) <= 5) return true;
        return false;
    }

    /** Forgets that a zone was swept and queues its sweep again. */
    public static void sweepAgain(ServerLevel level, FishingLocation location) {
        Done.get(level.m_7654_()).unmark(location.id());
        sweepOnce(level, location);
    }

    /** Chunks still queued across all zones. */
    public static int queued() {
        int n = 0;
        for (Sweep s : SWEEPS) n += s.chunks().size();
        return n;
    }

    /** Which zones have already been swept, saved with the world. */
    private static final class Done extends SavedData {
        private static final String NAME = "velvarix_campground";

        private final Set<String> zones = new HashSet<>();

        static Done get(MinecraftServer server) {
            return server.m_129783_().m_8895_()
                    .m_164861_(Done::read, Done::new, NAME);
        }

        /**
         * Keys carry the sweep version, so raising it makes every zone read as unswept.
         */
        boolean has(ResourceLocation zone) { return zones.contains(SWEEP_VERSION + ":" + zone); }
        void mark(ResourceLocation zone) { if (zones.add(SWEEP_VERSION + ":" + zone)) m_77762_(); }
        void unmark(ResourceLocation zone) { if (zones.remove(SWEEP_VERSION + ":" + zone)) m_77762_(); }

        static Done read(CompoundTag tag) {
            Done d = new Done();
            // Tag type 8 is a string tag. Any other contents read as an empty list.
            ListTag list = tag.m_128437_("Zones", 8);
            for (int i = 0; i < list.size(); i++) d.zones.add(list.m_128778_(i));
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (String z : zones) list.add(StringTag.m_129297_(z));
            tag.m_128365_("Zones", list);
            return tag;
        }
    }
}
