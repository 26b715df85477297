/*
 * Keeps an in-memory copy of every block column in a square around the spawn centre, packs it into
 * a deflated archive and sends it to players in the spawn level. build reads all columns, packs
 * them and sends the archive to everyone there. Block events mark columns dirty, and tick re-reads
 * them and broadcasts small patches. Once the patches add up, repack writes a fresh archive in the
 * background. The version field orders the archive and every patch, so sendTo can give a joining
 * player the archive plus only the patches made after it.
 */
package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CMapPart;
import com.velvarix.net.s2c.S2CMapPatch;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** A column-by-column snapshot of the spawn area, packed and sent to players for the map. */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class MapSnapshot {
    /**
     * The grid is 2 * 192 + 1 = 385 columns on a side, 148,225 columns in all, with the centre
     * column at offset 192.
     */
    public static final int RADIUS = 192;

    /**
     * A column keeps at most 255 entries, so its count fits an unsigned byte; writeColumn reads it
     * back with & 0xFF.
     */
    private static final int DEPTH = 255;
    /**
     * Columns are read no deeper than this many blocks under the level's m_5736_ height, and never
     * below min.
     */
    private static final int FLOOR_BELOW_SEA = 24;
    /** Largest slice of the archive sent in one packet. */
    public static final int PART_BYTES = 700_000;
    /** Dirty columns are re-read and sent as a patch every this many ticks. */
    private static final int PATCH_TICKS = 40;
    /**
     * Caps the columns re-read per patch; dirty columns past the cap keep their bits and go out in
     * a later patch.
     */
    private static final int PATCH_COLUMNS = 1024;
    /** Past this many patched columns or patches, the archive is rewritten whole in the background. */
    private static final int REPACK_COLUMNS = 3000;
    private static final int REPACK_PATCHES = 40;

    /**
     * Shared mutable positions: occludes reuses PROBE and read reuses CURSOR on every call. pack
     * touches neither, so the background repack does not share them.
     */
    private static final BlockPos.MutableBlockPos PROBE = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos CURSOR = new BlockPos.MutableBlockPos();

    /**
     * Set by build and read by pack, writeColumn and the index-to-coordinate steps; min is the
     * level's lowest y, and tops are stored relative to it.
     */
    private static int cx;
    private static int cz;
    private static int min;
    private static int side;

    // Parallel arrays of side * side cells, one entry per column.
    private static int[] top;
    /**
     * How many entries of the column's id array are kept; 0 means the column holds null.
     */
    private static byte[] count;
    /** Block state ids, WORLD_SURFACE down, empty columns held as null. */
    private static int[][] columns;

    /** The compressed archive as it stands. Rebuilt whole, never patched. */
    private static volatile byte[] packed;
    /**
     * The version that the current archive reflects; patches with a higher version still have to
     * be replayed on top of it.
     */
    private static volatile int packedVersion;
    /** Rises on every change. */
    private static volatile int version;

    /** A change made after the archive was written. */
    private record Patch(int version, int columns, byte[] bytes) {}
    /**
     * Patches in version order. tick appends to it, repack trims the covered ones, and sendTo
     * replays the rest.
     */
    private static final List<Patch> SINCE_PACK = new ArrayList<>();

    /**
     * Bit z * side + x marks a column to re-read, using the same index as the column arrays.
     */
    private static final BitSet DIRTY = new BitSet();

    /**
     * Keeps a second repack from starting while one is running; tick counts up to PATCH_TICKS.
     */
    private static boolean packing;
    private static int tick;

    private MapSnapshot() {}

    public static int version() {
        return version;
    }

    /** Whether the block occludes; blocks in unloaded chunks outside the map count as open. */
    private static boolean occludes(ServerLevel level, LevelChunk home, int x, int y, int z) {
        // Blocks in the column's own chunk are read straight from that chunk, without going
        // through the level.
        if ((x >> 4) == home.m_7697_().f_45578_ && (z >> 4) == home.m_7697_().f_45579_) {
            return home.m_8055_(PROBE.m_122178_(x, y, z)).m_60815_();
        }
        // Inside the map the block is always read from the level; outside it, a neighbour in an
        // unloaded chunk counts as open.
        boolean inside = x >= cx - RADIUS && x <= cx + RADIUS && z >= cz - RADIUS && z <= cz + RADIUS;
        if (!inside && !level.m_7232_(x >> 4, z >> 4)) {
            return false;
        }
        return level.m_8055_(PROBE.m_122178_(x, y, z)).m_60815_();
    }

    // -- building --------------------------------------------------------------------------------

    public static void build(MinecraftServer server) {
        ServerLevel level = SpawnZone.level(server);
        if (level == null) {
            return;
        }
        long started = System.nanoTime();
        cx = SpawnZone.centreX();
        cz = SpawnZone.centreZ();
        min = level.m_141937_();
        side = RADIUS * 2 + 1;
        top = new int[side * side];
        count = new byte[side * side];
        columns = new int[side * side][];
        // A rebuild starts from nothing, so old dirty bits and patches against the previous grid
        // are dropped.
        DIRTY.clear();
        SINCE_PACK.clear();
        int[] ids = new int[DEPTH];
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                // Row-major order: index = z * side + x. pack and writeColumn follow the same
                // order.
                read(level, z * side + x, ids);
            }
        }
        // If packing fails, the columns stay replaced in memory, but packed and version keep their
        // old values and nobody is sent anything.
        byte[] whole = pack(top, count, columns);
        if (whole == null) {
            return;
        }
        // The new archive takes a fresh version, so any client state from older patches is
        // superseded.
        version++;
        packed = whole;
        packedVersion = version;
        VelvaRix.LOGGER.info("[VelvaRix] spawn map read: {} KB in {} ms",
                whole.length / 1024, (System.nanoTime() - started) / 1_000_000L);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (SpawnZone.isSpawn(player.m_9236_())) {
                sendTo(player);
            }
        }
    }

    /** Reads one column of the map into memory; the archive catches up separately. */
    private static void read(ServerLevel level, int index, int[] ids) {
        // Turns the index back into world coordinates. For example, index 386 gives offsets 386 %
        // 385 = 1 and 386 / 385 = 1, so the column is at (cx - 191, cz - 191).
        int x = cx - RADIUS + index % side;
        int z = cz - RADIUS + index / side;
        LevelChunk home = level.m_6325_(x >> 4, z >> 4);
        // The heightmap gives the height above the top block, so subtracting 1 starts the loop on
        // the topmost block.
        int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        int floor = Math.max(min, level.m_5736_() - FLOOR_BELOW_SEA);

        BlockPos.MutableBlockPos cursor = CURSOR;
        int n = 0;
        int kept = 0;
        boolean aboveSolid = false;
        // Walks down from the surface and records the id of every block, hidden or not, stopping
        // at the floor or after DEPTH entries.
        for (int y = surface; y >= floor && n < DEPTH; y--) {
            cursor.m_122178_(x, y, z);
            BlockState state = home.m_8055_(cursor);
            ids[n++] = Block.m_49956_(state);
            boolean solid = state.m_60815_() && state.m_60819_().m_76178_();
            // A block is hidden if m_60795_ holds for it, or if it and the block above are solid
            // and the block below and all four side neighbours occlude. The surface block is never
            // hidden this way, because aboveSolid starts false.
            boolean hidden = state.m_60795_() || (solid && aboveSolid && occludes(level, home, x, y - 1, z)
                    && occludes(level, home, x + 1, y, z) && occludes(level, home, x - 1, y, z)
                    && occludes(level, home, x, y, z + 1) && occludes(level, home, x, y, z - 1));
            // The count ends at the last visible entry.
            if (!hidden) {
                kept = n;
            }
            // Passes this block's solidity down to the next, lower step of the loop.
            aboveSolid = solid;
        }
        top[index] = surface;
        count[index] = (byte) kept;
        // Hidden entries at the bottom are dropped, but hidden ones between visible entries stay
        // so the depths remain right. A fresh copy is taken because ids is reused for every
        // column.
        columns[index] = kept == 0 ? null : Arrays.copyOf(ids, kept);
    }

    // -- the archive ----------------------------------------------------------------------------

    private static void writeColumn(FriendlyByteBuf buf, int[] tops, byte[] counts, int[][] blocks, int index) {
        // A column record is its count, then, if the count is nonzero, its top relative to min and
        // that many ids.
        int n = counts[index] & 0xFF;
        buf.m_130130_(n);
        if (n == 0) {
            return;
        }
        // Storing the top relative to min keeps it at zero or above, even when the level's lowest
        // y is negative.
        buf.m_130130_(tops[index] - min);
        int[] ids = blocks[index];
        for (int i = 0; i < n; i++) {
            buf.m_130130_(ids[i]);
        }
    }

    private static byte[] pack(int[] tops, byte[] counts, int[][] blocks) {
        // The header is cx, cz, RADIUS and min. The columns follow in index order and the whole
        // buffer is deflated at BEST_SPEED.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(1 << 20));
        try {
            buf.m_130130_(cx);
            buf.m_130130_(cz);
            buf.m_130130_(RADIUS);
            buf.m_130130_(min);
            for (int i = 0; i < tops.length; i++) {
                writeColumn(buf, tops, counts, blocks, i);
            }
            byte[] raw = new byte[buf.readableBytes()];
            buf.readBytes(raw);
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 6);
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_SPEED))) {
                deflate.write(raw);
            }
            return out.toByteArray();
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not pack the spawn for the map", e);
            return null;
        } finally {
            buf.release();
        }
    }

    // -- keeping it true -------------------------------------------------------------------------

    /** A change to a block can alter its own column and what the neighbouring columns hide. */
    public static void markDirty(LevelAccessor level, BlockPos pos) {
        // Does nothing before the first build, or for any level other than the spawn level.
        if (columns == null || !(level instanceof ServerLevel sl) || !SpawnZone.isSpawn(sl)) {
            return;
        }
        // Converts world x and z into grid offsets; positions off the grid are dropped later by
        // mark.
        int x = pos.m_123341_() - (cx - RADIUS);
        int z = pos.m_123343_() - (cz - RADIUS);
        mark(x, z);
        mark(x + 1, z);
        mark(x - 1, z);
        mark(x, z + 1);
        mark(x, z - 1);
    }

    /**
     * Out-of-range neighbours are skipped, so edits at the map edge or outside it mark only the
     * columns that exist.
     */
    private static void mark(int x, int z) {
        if (x < 0 || z < 0 || x >= side || z >= side) {
            return;
        }
        DIRTY.set(z * side + x);
    }

    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        markDirty(event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        markDirty(event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        markDirty(event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void onExplode(ExplosionEvent.Detonate event) {
        // Every block an explosion affects marks its own column and its four neighbours.
        for (BlockPos pos : event.getAffectedBlocks()) {
            markDirty(event.getLevel(), pos);
        }
    }

    public static void tick(MinecraftServer server) {
        // Runs once every PATCH_TICKS calls; the counter resets even when nothing is dirty.
        if (columns == null || ++tick < PATCH_TICKS) {
            return;
        }
        tick = 0;
        if (DIRTY.isEmpty()) {
            return;
        }
        ServerLevel level = SpawnZone.level(server);
        if (level == null) {
            return;
        }
        FriendlyByteBuf body = new FriendlyByteBuf(Unpooled.buffer(4096));
        FriendlyByteBuf whole = new FriendlyByteBuf(Unpooled.buffer(4096));
        int[] ids = new int[DEPTH];
        int written = 0;
        try {
            // Goes through dirty columns in index order. Each bit is cleared before the loaded
            // check, so a column skipped as unloaded is not retried unless it is marked again.
            for (int index = DIRTY.nextSetBit(0); index >= 0 && written < PATCH_COLUMNS;
                    index = DIRTY.nextSetBit(index + 1)) {
                DIRTY.clear(index);
                // A column in an unloaded chunk is left stale rather than read back as air.
                int x = cx - RADIUS + index % side;
                int z = cz - RADIUS + index / side;
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    continue;
                }
                read(level, index, ids);
                // Each patch entry is the column index followed by the same column record the
                // archive uses.
                body.m_130130_(index);
                writeColumn(body, top, count, columns, index);
                written++;
            }
            if (written == 0) {
                // Returning from inside the try still lets the finally block release both buffers.
                return;
            }
            // The patch body is prefixed with its entry count, so the body has to be built before
            // the prefix can be written.
            whole.m_130130_(written);
            whole.writeBytes(body);
            byte[] bytes = new byte[whole.readableBytes()];
            whole.readBytes(bytes);

            // Each patch takes the next version, which puts it after the archive and after every
            // earlier patch.
            version++;
            SINCE_PACK.add(new Patch(version, written, bytes));
            S2CMapPatch patch = new S2CMapPatch(version, bytes);
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (SpawnZone.isSpawn(player.m_9236_())) {
                    FCNetwork.toPlayer(player, patch);
                }
            }
        } finally {
            body.release();
            whole.release();
        }

        // Example: 40 patches of 80 columns each add up to only 3,200 columns, but the patch count
        // alone reaches REPACK_PATCHES and starts a repack.
        int pending = 0;
        for (Patch p : SINCE_PACK) {
            pending += p.columns();
        }
        if (!packing && (pending >= REPACK_COLUMNS || SINCE_PACK.size() >= REPACK_PATCHES)) {
            repack(server);
        }
    }

    /** Packs a copy of the map off the server thread and swaps it in on the server thread. */
    private static void repack(MinecraftServer server) {
        packing = true;
        // Captures the version these copies reflect; patches made later stay in SINCE_PACK.
        int at = version;
        // The column arrays are copied because read keeps writing into them. A shallow copy of
        // columns is enough because read assigns a new array to a column rather than writing into
        // its existing one.
        int[] tops = top.clone();
        byte[] counts = count.clone();
        int[][] blocks = columns.clone();
        Util.m_183991_().execute(() -> {
            byte[] whole = pack(tops, counts, blocks);
            // The result is applied back on the server, where packing, packed and SINCE_PACK are
            // used.
            server.execute(() -> {
                packing = false;
                if (whole == null) {
                    return;
                }
                packed = whole;
                // Only patches newer than the new archive remain, so sendTo does not replay
                // changes the archive already holds.
                packedVersion = at;
                // Patches up to this version are contained in the new archive.
                SINCE_PACK.removeIf(patch -> patch.version() <= at);
            });
        });
    }

    // -- sending ---------------------------------------------------------------------------------

    public static void sendTo(ServerPlayer player) {
        // Reads the archive once so the parts all come from the same array, even if a repack swaps
        // it in during the send.
        byte[] data = packed;
        if (data == null) {
            return;
        }
        // Rounds up the number of parts: a 1,500,000-byte archive goes out as 3 parts, the last
        // one 100,000 bytes long. An empty archive still goes out as one empty part.
        int total = Math.max(1, (data.length + PART_BYTES - 1) / PART_BYTES);
        for (int i = 0; i < total; i++) {
            int from = i * PART_BYTES;
            int to = Math.min(data.length, from + PART_BYTES);
            FCNetwork.toPlayer(player, new S2CMapPart(packedVersion, i, total, Arrays.copyOfRange(data, from, to)));
        }
        // Patches follow the parts in version order and bring the player up to the current
        // version.
        for (Patch patch : SINCE_PACK) {
            if (patch.version() > packedVersion) {
                FCNetwork.toPlayer(player, new S2CMapPatch(patch.version(), patch.bytes()));
            }
        }
    }
}
