package com.velvarix.client.map;

import com.velvarix.VelvaRix;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SMapRequest;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The map models the harbour map draws, kept between openings of the map.
 *
 * <p>The spawn model is built from the server's snapshot of the spawn area
 * ({@code location.MapSnapshot}): the archive arrives in slices ({@link #accept}), is inflated
 * and read column by column, and later changes arrive as patches ({@link #acceptPatch}) that
 * rewrite single columns and re-bake the pieces under them. Patches are numbered on from the
 * archive's version; a gap means some were missed, and the archive is asked for again. Everywhere
 * else the map draws a live model of the loaded world around the player ({@link #liveModel}).</p>
 *
 * <p>Everything is dropped when the connection changes, so one server's map never shows on
 * another.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class MapCache {

    /** The live model is rebuilt once the player is this far from its centre. */
    private static final int LIVE_DRIFT = 24;
    /** A request unanswered for this long may be sent again. */
    private static final long REQUEST_AGAIN_MS = 15_000L;

    /** The connection the cache belongs to. */
    private static Object connection;

    // The archive being received: its version and slices.
    private static int partsVersion = Integer.MIN_VALUE;
    private static byte[][] parts;
    private static int partsHave;

    /** Patches that arrived before the archive they apply to, by version. */
    private static final Map<Integer, byte[]> PENDING = new TreeMap<>();

    private static Snapshot snapshot;
    private static MapModel spawnModel;

    private static MapModel liveModel;
    private static ClientLevel liveLevel;
    private static BlockPos liveCentre;
    private static int liveRadius;

    /** When the archive was last asked for; 0 when no request is outstanding. */
    private static long requestedAt;
    /** The level the archive was last asked for in; a change of level asks again. */
    private static ClientLevel requestedIn;

    private MapCache() {}

    // ---------------------------------------------------------------- packets

    /** One slice of the spawn archive. Slices may come in any order; a new version starts over. */
    public static void accept(int version, int index, int total, byte[] bytes) {
        checkConnection();
        // An out-of-range slice is dropped without touching the slices gathered so far.
        if (total <= 0 || index < 0 || index >= total) return;
        // A new version or another slice count throws away what was gathered and starts over.
        if (version != partsVersion || parts == null || parts.length != total) {
            partsVersion = version;
            parts = new byte[total][];
            partsHave = 0;
        }
        // A repeated slice replaces the earlier bytes without being counted twice.
        if (parts[index] == null) partsHave++;
        parts[index] = bytes;
        if (partsHave < total) return;

        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] part : parts) whole.writeBytes(part);
        // Cleared before reading, so a failed read starts over with the next slices.
        parts = null;
        partsHave = 0;
        Snapshot read = Snapshot.read(version, whole.toByteArray());
        // A failed read keeps the old snapshot and model, and requestedAt stays set, so request
        // may ask again after 15 s.
        if (read == null) return;
        requestedAt = 0L;
        snapshot = read;
        // Patches the archive already holds are dropped; the rest are applied in order.
        PENDING.keySet().removeIf(v -> v <= read.version);
        replaceSpawnModel();
        drainPending();
    }

    /** A change to some columns of the spawn archive. */
    public static void acceptPatch(int version, byte[] bytes) {
        checkConnection();
        // Patches the snapshot already holds are ignored; before any archive, every patch waits.
        if (snapshot != null && version <= snapshot.version) return;
        PENDING.put(version, bytes);
        drainPending();
        if (snapshot != null && !PENDING.isEmpty()) {
            // A patch further on than the next one means some were missed: fetch the archive.
            request();
        }
    }

    // ---------------------------------------------------------------- models

    /** The model of the spawn area, or null until its archive has arrived (it is asked for). */
    public static MapModel spawnModel() {
        checkConnection();
        Minecraft mc = Minecraft.m_91087_();
        // Entering the spawn level again may have missed patches sent while away.
        if (snapshot == null || mc.f_91073_ != requestedIn) request();
        return spawnModel;
    }

    /**
     * A model of the loaded world around {@code centre}: {@code radius} blocks each way,
     * {@code below} blocks down and at least {@code above} up. The one built before is kept while
     * the level and radius stay the same and the player stays near its centre.
     */
    public static MapModel liveModel(ClientLevel level, BlockPos centre, int radius, int below, int above) {
        checkConnection();
        // Drift is measured in x and z only; moving up or down never rebuilds.
        boolean keep = liveModel != null && liveLevel == level && liveRadius == radius
                && Math.abs(centre.m_123341_() - liveCentre.m_123341_()) <= LIVE_DRIFT
                && Math.abs(centre.m_123343_() - liveCentre.m_123343_()) <= LIVE_DRIFT;
        if (keep) return liveModel;
        // The old model is released before it is replaced.
        if (liveModel != null) liveModel.release();
        liveModel = new MapModel(MapModel.live(level, centre, radius, below, above), "live",
                centre.m_123341_(), centre.m_123343_());
        liveLevel = level;
        liveCentre = centre.m_7949_();
        liveRadius = radius;
        return liveModel;
    }

    /** Spends up to {@code budgetNs} baking models that are not finished yet. */
    public static void buildPending(long budgetNs) {
        // The deadline is taken before the spawn model builds, so the live model gets only what is
        // left: with 2 ms, a spawn build taking 1.5 ms leaves 0.5 ms.
        long deadline = System.nanoTime() + budgetNs;
        if (spawnModel != null && !spawnModel.done()) spawnModel.build(budgetNs);
        long left = deadline - System.nanoTime();
        if (left > 0 && liveModel != null && !liveModel.done()) liveModel.build(left);
    }

    // ---------------------------------------------------------------- inside

    /** Asks the server for the archive, at most once per {@link #REQUEST_AGAIN_MS} while unanswered. */
    private static void request() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player nothing is sent and requestedAt is left as it was.
        if (mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        // Example: a request at t makes one at t + 10 s do nothing; one at t + 15 s is sent. A
        // read archive resets requestedAt to 0.
        if (requestedAt != 0L && now - requestedAt < REQUEST_AGAIN_MS) return;
        requestedAt = now;
        requestedIn = mc.f_91073_;
        FCNetwork.toServer(new C2SMapRequest());
    }

    /** Applies the waiting patches that follow on from the archive, one version at a time. */
    private static void drainPending() {
        if (snapshot == null) return;
        // Only the very next version is applied; patch sets the version even when it fails, so the
        // loop always moves on.
        while (PENDING.containsKey(snapshot.version + 1)) {
            int next = snapshot.version + 1;
            byte[] bytes = PENDING.remove(next);
            snapshot.patch(next, bytes, spawnModel);
        }
    }

    private static void replaceSpawnModel() {
        if (spawnModel != null) spawnModel.release();
        Minecraft mc = Minecraft.m_91087_();
        // The pieces nearest the player bake first when they stand in the spawn area.
        int fromX = snapshot.cx;
        int fromZ = snapshot.cz;
        if (mc.f_91074_ != null) {
            BlockPos at = mc.f_91074_.m_20183_();
            if (snapshot.contains(at.m_123341_(), at.m_123343_())) {
                fromX = at.m_123341_();
                fromZ = at.m_123343_();
            }
        }
        spawnModel = new MapModel(snapshot, "spawn", fromX, fromZ);
    }

    /** Drops everything when the connection is not the one the cache was filled over. */
    private static void checkConnection() {
        Minecraft mc = Minecraft.m_91087_();
        Object now = mc == null ? null : mc.m_91403_();
        // Compared by identity; the first call with no connection keeps the empty cache.
        if (now == connection) return;
        connection = now;
        if (spawnModel != null) spawnModel.release();
        if (liveModel != null) liveModel.release();
        spawnModel = null;
        liveModel = null;
        liveLevel = null;
        liveCentre = null;
        snapshot = null;
        parts = null;
        partsHave = 0;
        partsVersion = Integer.MIN_VALUE;
        PENDING.clear();
        requestedAt = 0L;
        requestedIn = null;
    }

    // ---------------------------------------------------------------- the snapshot

    /**
     * The spawn area as the server read it: for each column its top and the block states from
     * the top down. Blocks below the kept ones were hidden (buried) and read as solid for culling.
     */
    private static final class Snapshot implements MapModel.Source {
        /** The archive's version, then that of the last patch applied. */
        int version;
        final int cx;
        final int cz;
        final int side;
        final int originX;
        final int originZ;
        /** The world's lowest y; tops are stored above it. */
        final int worldMin;
        final int[] tops;
        final BlockState[][] columns;
        int minY;
        int maxY;

        private Snapshot(int version, int cx, int cz, int radius, int worldMin) {
            this.version = version;
            this.cx = cx;
            this.cz = cz;
            // Example: radius 2 gives side 5, origin at cx - 2, and 25 columns.
            this.side = radius * 2 + 1;
            this.originX = cx - radius;
            this.originZ = cz - radius;
            this.tops = new int[side * side];
            this.columns = new BlockState[side * side][];
            this.worldMin = worldMin;
        }

        /** Inflates and reads an archive; null when it cannot be read. */
        static Snapshot read(int version, byte[] packed) {
            FriendlyByteBuf buf = null;
            try (InputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(packed))) {
                buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(in.readAllBytes()));
                int cx = buf.m_130242_();
                int cz = buf.m_130242_();
                int radius = buf.m_130242_();
                int min = buf.m_130242_();
                // Bounds the arrays before they are made: radius 4096 gives side 8193.
                if (radius < 0 || radius > 4096) return null;
                Snapshot snap = new Snapshot(version, cx, cz, radius, min);
                snap.minY = Integer.MAX_VALUE;
                snap.maxY = Integer.MIN_VALUE;
                for (int index = 0; index < snap.tops.length; index++) {
                    if (snap.readColumn(buf, index)) {
                        BlockState[] column = snap.columns[index];
                        // A column's bottom is top - length + 1: top 70 with five states reaches
                        // down to 66.
                        snap.minY = Math.min(snap.minY, snap.tops[index] - column.length + 1);
                        snap.maxY = Math.max(snap.maxY, snap.tops[index]);
                    }
                }
                if (snap.minY > snap.maxY) {
                    // Nothing kept anywhere: an empty slab at the bottom.
                    snap.minY = min;
                    snap.maxY = min;
                }
                return snap;
            } catch (Exception e) {
                VelvaRix.LOGGER.warn("[VelvaRix] could not read the harbour map", e);
                return null;
            } finally {
                // buf is still null when inflating fails, so only a wrapped buffer is released.
                if (buf != null) buf.release();
            }
        }

        /**
         * One column in the archive's layout: the count, then (when not empty) the top above the
         * world's minimum and the state ids from the top down. Returns whether it holds blocks.
         */
        private boolean readColumn(FriendlyByteBuf buf, int index) {
            int n = buf.m_130242_();
            if (n == 0) {
                columns[index] = null;
                // MIN_VALUE marks an empty column; readers check columns for null, not this value.
                tops[index] = Integer.MIN_VALUE;
                return false;
            }
            // Example: worldMin -64 and a stored 134 give top 70.
            int top = buf.m_130242_() + worldMin;
            BlockState[] states = new BlockState[n];
            for (int i = 0; i < n; i++) states[i] = Block.m_49803_(buf.m_130242_());
            tops[index] = top;
            columns[index] = states;
            return true;
        }

        /** Applies one patch: a count, then each changed column by index, as in the archive. */
        void patch(int newVersion, byte[] bytes, MapModel model) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
            try {
                int count = buf.m_130242_();
                for (int i = 0; i < count; i++) {
                    int index = buf.m_130242_();
                    // A bad index stops the whole patch, since the bytes after it cannot be
                    // placed.
                    if (index < 0 || index >= tops.length) break;
                    // The model's bottom was fixed when it was made; a column may reach higher.
                    if (readColumn(buf, index)) maxY = Math.max(maxY, tops[index]);
                    // Columns run along x within each z row: side 5 and index 12 are origin + 2 in
                    // x and z. Emptied columns are invalidated too.
                    if (model != null) model.invalidate(originX + index % side, originZ + index / side);
                }
            } catch (Exception e) {
                VelvaRix.LOGGER.warn("[VelvaRix] could not read a harbour map patch", e);
            } finally {
                buf.release();
                // Set even when reading failed, so drainPending moves on; columns read before the
                // failure stay changed.
                version = newVersion;
            }
        }

        boolean contains(int x, int z) {
            return x >= originX && x < originX + side && z >= originZ && z < originZ + side;
        }

        @Override public int minX() { return originX; }
        /**
         * The max bounds are exclusive, one past the last column.
         */
        @Override public int maxX() { return originX + side; }
        @Override public int minZ() { return originZ; }
        @Override public int maxZ() { return originZ + side; }
        @Override public int minY() { return minY; }
        @Override public int maxY() { return maxY; }

        @Override
        public boolean mayHaveBlocks(int sx, int sy, int sz) {
            // Section sy covers y 16*sy to 16*sy + 15: sy 4 is 64 to 79. A column counts when its
            // kept span overlaps that.
            int fromY = sy * 16;
            int toY = fromY + 15;
            for (int x = sx * 16; x < sx * 16 + 16; x++) {
                for (int z = sz * 16; z < sz * 16 + 16; z++) {
                    if (!contains(x, z)) continue;
                    int index = (z - originZ) * side + (x - originX);
                    BlockState[] column = columns[index];
                    if (column == null) continue;
                    int top = tops[index];
                    if (top >= fromY && top - column.length + 1 <= toY) return true;
                }
            }
            return false;
        }

        @Override
        public BlockState state(int x, int y, int z) {
            if (!contains(x, z)) return Blocks.f_50016_.m_49966_();
            int index = (z - originZ) * side + (x - originX);
            BlockState[] column = columns[index];
            if (column == null) return Blocks.f_50016_.m_49966_();
            // Depth 0 is the column's top; above it or below the kept blocks reads as air.
            int depth = tops[index] - y;
            return depth < 0 || depth >= column.length ? Blocks.f_50016_.m_49966_() : column[depth];
        }

        @Override
        public BlockState neighbour(int x, int y, int z) {
            // Outside the area, neighbours repeat the nearest edge column.
            int nx = Math.max(originX, Math.min(originX + side - 1, x));
            int nz = Math.max(originZ, Math.min(originZ + side - 1, z));
            int index = (nz - originZ) * side + (nx - originX);
            // With top 70 and five states kept (70 to 66), y 65 down to minY reads as solid.
            BlockState[] column = columns[index];
            // Below what the server kept, the blocks were buried: solid for culling.
            if (column != null && y <= tops[index] - column.length && y >= minY) {
                return Blocks.f_50069_.m_49966_();
            }
            return state(nx, y, nz);
        }

        @Override
        public int top(int x, int z) {
            // minY - 1 for empty columns and outside the area, below anything kept.
            if (!contains(x, z)) return minY - 1;
            int index = (z - originZ) * side + (x - originX);
            return columns[index] == null ? minY - 1 : tops[index];
        }
    }
}
