package com.velvarix.client.map;

import com.velvarix.VelvaRix;
import com.velvarix.registry.FCBlocks;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.ModelData;

/**
 * <p>It reads blocks from a {@link Source} and bakes them into 32×32-block {@link Piece}s,
 * each a vertex buffer per render layer. Building is resumable and budgeted: each call gets
 * a time slice, and the pieces nearest the given centre are baked first.</p>
 *
 * <p>This class owns the baked blocks and their GPU memory, so it can be released as a unit.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class MapModel {

    private static final int PIECE = 32;

    /**
     * The blocks a model is built from, by coordinate.
     */
    public interface Source {

        int minX();
        int maxX();
        int minZ();
        int maxZ();
        int minY();
        int maxY();

        /** Whether section {@code (cx,cy,cz)} <em>could</em> hold a block (chunk palette, not a scan). */
        boolean mayHaveBlocks(int cx, int cy, int cz);

        BlockState state(int x, int y, int z);

        /** Top block of a column. */
        int top(int x, int z);

        /**
         * The state to show for a cull neighbour, which may fall outside the source.
         * By default it is simply {@link #state}.
         */
        default BlockState neighbour(int x, int y, int z) {
            return state(x, y, z);
        }
    }

    /**
     * One baked segment of the map: a 32×32 column of blocks, one buffer per render layer.
     *
     * @param y       absolute bottom of the piece's Y band, aligned to the world's 16-block sections.
     */
    public record Piece(int x, int y, int z, Map<RenderType, VertexBuffer> layers) {}

    /** A labelled thing to pin on the map. */
    public record Place(Vec3 at, String key, int colour, ItemStack icon) {}

    private final Source source;
    private final Map<RenderType, BufferBuilder> builders;
    private final List<Piece> pieces = new ArrayList<>();

    private final ArrayDeque<int[]> queue = new ArrayDeque<>();
    private final int total;

    private int[] current;
    private final int pieceY;
    private ArrayDeque<int[]> sections;   // section slices left in the current piece
    private final Set<RenderType> begun = new HashSet<>();
    private final Shifted shifted = new Shifted();
    private final Region region = new Region();
    private final PoseStack pose = new PoseStack();
    private final RandomSource random = RandomSource.m_216327_();
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    /** The centre of the source's bounds, for anchoring the map. */
    public final int anchorX;
    public final int anchorY;
    public final int anchorZ;

    /**
     * Footprint bounds actually covered by baked pieces, in absolute X/Z. These grow as the
     * model streams in.
     */
    private int boundMinX = Integer.MAX_VALUE;
    private int boundMaxX = Integer.MIN_VALUE;
    private int boundMinZ = Integer.MAX_VALUE;
    private int boundMaxZ = Integer.MIN_VALUE;

    private List<Place> places;
    private boolean released;

    /**
     * A piece was invalidated while it was baking; it is re-queued once the current bake
     * finishes.
     */
    private boolean redo;

    /**
     * Sections are baked a few block rows at a time rather than a whole column at once, so
     * a single step stays small within the time budget.
     */
    private static final int SLICE = 4;

    /**
     * Builders are pooled per name and reused rather than reallocated: a
     * {@link BufferBuilder}'s backing buffer grows to the working set, so a reused one
     * does not have to grow again.
     */
    private static final Map<String, Map<RenderType, BufferBuilder>> POOLS = new HashMap<>();

    public MapModel(Source source, String pool, int centreX, int centreZ) {
        this.source = source;
        // Models sharing a pool name share builders, so two live models in one pool must not bake
        // at once.
        this.builders = POOLS.computeIfAbsent(pool, k -> new HashMap<>());

        this.anchorX = (source.minX() + source.maxX()) / 2;
        this.anchorZ = (source.minZ() + source.maxZ()) / 2;
        this.anchorY = (source.minY() + source.maxY()) / 2;
        // Pieces start at the bottom of the 16-block section holding minY.
        this.pieceY = Math.floorDiv(source.minY(), 16) * 16;

        // Closest pieces to the centre bake first.
        final List<int[]> all = new ArrayList<>();
        // Piece origins are aligned to multiples of 32 from floorDiv, so negative coordinates
        // align too; for example, minX of -5 starts at -32.
        for (int px = Math.floorDiv(source.minX(), PIECE) * PIECE; px < source.maxX(); px += PIECE) {
            for (int pz = Math.floorDiv(source.minZ(), PIECE) * PIECE; pz < source.maxZ(); pz += PIECE) {
                all.add(new int[] { px, pz });
            }
        }
        // Order is by squared distance from each piece's centre, which sorts the same as true
        // distance without a square root.
        all.sort(Comparator.comparingDouble(p ->
                square(p[0] + PIECE / 2.0 - centreX) + square(p[1] + PIECE / 2.0 - centreZ)));
        this.queue.addAll(all);
        this.total = all.size();
    }

    private static double square(double value) {
        return value * value;
    }

    public List<Piece> pieces() {
        return pieces;
    }

    public boolean done() {
        return current == null && queue.isEmpty();
    }

    /** Fraction of pieces baked. */
    public float progress() {
        // The piece being baked counts as not done; re-queued pieces can push the fraction below
        // zero, hence the clamp.
        final int left = queue.size() + (current == null ? 0 : 1);
        return total == 0 ? 1f : Math.max(0f, 1f - (float) left / total);
    }

    /**
     * The blocks under {@code (x, z)} changed; put its piece back in the queue. An edit on a
     * piece's edge also changes the face culling of the piece next door, so that piece is
     * queued too. A piece that is baking right now is re-queued once it finishes.
     */
    public void invalidate(int x, int z) {
        if (released) return;
        final int px = Math.floorDiv(x, PIECE) * PIECE;
        final int pz = Math.floorDiv(z, PIECE) * PIECE;
        requeue(px, pz);
        final int ex = Math.floorMod(x, PIECE);
        final int ez = Math.floorMod(z, PIECE);
        // A block on a piece's edge column also affects culling in the neighbour across that edge,
        // so that piece is queued too; a corner block queues two neighbours.
        if (ex == 0) requeue(px - PIECE, pz);
        if (ex == PIECE - 1) requeue(px + PIECE, pz);
        if (ez == 0) requeue(px, pz - PIECE);
        if (ez == PIECE - 1) requeue(px, pz + PIECE);
        // Places found before may have changed.
        places = null;
    }

    private void requeue(int px, int pz) {
        // Pieces wholly outside the footprint are ignored, so edge invalidations at the rim do not
        // queue pieces that would never bake.
        if (px >= source.maxX() || px + PIECE <= source.minX()
                || pz >= source.maxZ() || pz + PIECE <= source.minZ()) return;
        // The piece being baked is not queued twice; it is flagged and re-queued by finishPiece
        // once it ends.
        if (current != null && current[0] == px && current[1] == pz) {
            redo = true;
            return;
        }
        for (int[] queued : queue) {
            if (queued[0] == px && queued[1] == pz) return;
        }
        // Re-queued pieces go to the front, ahead of never-baked distant pieces, so edits show
        // quickly.
        queue.addFirst(new int[]{ px, pz });
    }

    public boolean hasBounds() {
        return boundMaxX > boundMinX && boundMaxZ > boundMinZ;
    }

    public int boundMinX() {
        return boundMinX;
    }

    public int boundMaxX() {
        return boundMaxX;
    }

    public int boundMinZ() {
        return boundMinZ;
    }

    public int boundMaxZ() {
        return boundMaxZ;
    }

    public int topAt(int x, int z) {
        return source.top(x, z);
    }

    public int minY() {
        return source.minY();
    }

    public int maxY() {
        return source.maxY();
    }

    /** Whether {@code (x, z)} is within the modelled footprint. */
    public boolean contains(double x, double z) {
        return x >= source.minX() && x < source.maxX()
                && z >= source.minZ() && z < source.maxZ();
    }

    /**
     * Bakes queued pieces until {@code budgetNs} have elapsed. Call from the render thread —
     * tessellation needs the dispatchers and uploads to the GPU.
     */
    public void build(long budgetNs) {
        if (released) return;
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        final long deadline = System.nanoTime() + budgetNs;
        // The deadline is checked only between slices, so one slice may run past the budget.
        while (System.nanoTime() < deadline) {
            if (current == null) {
                final int[] next = queue.poll();
                if (next == null) break;
                current = next;
                // Only the sections that may hold blocks, each split into slices of SLICE rows.
                this.sections = new ArrayDeque<>();
                final int yFrom = Math.floorDiv(source.minY(), 16);
                final int yTo = Math.floorDiv(source.maxY(), 16);
                for (int cx = Math.floorDiv(next[0], 16); cx < Math.floorDiv(next[0] + PIECE, 16); cx++) {
                    for (int cz = Math.floorDiv(next[1], 16); cz < Math.floorDiv(next[1] + PIECE, 16); cz++) {
                        for (int cy = yFrom; cy <= yTo; cy++) {
                            if (!source.mayHaveBlocks(cx, cy, cz)) {
                                continue;
                            }
                            for (int slice = 0; slice < 16; slice += SLICE) {
                                sections.add(new int[] { cx, cy, cz, slice });
                            }
                        }
                    }
                }
                // A piece with no possibly-filled sections is dropped without calling finishPiece,
                // so any earlier bake of it stays in pieces.
                if (sections.isEmpty()) {
                    current = null;
                    continue;
                }
            }

            // An empty section queue means every slice has run; the piece is finished on the next
            // loop pass, which also spends a deadline check.
            final int[] section = sections.poll();
            if (section == null) {
                finishPiece();
                continue;
            }
            try {
                tessellate(mc, section);
            } catch (RuntimeException e) {
                // One bad block state should cost its section, not every piece after it.
                VelvaRix.LOGGER.debug("[VelvaRix] map section skipped", e);
            }
        }
    }

    private BufferBuilder builder(RenderType layer) {
        final BufferBuilder builder = builders.computeIfAbsent(layer, l -> new BufferBuilder(l.m_110507_()));
        // Only the first request for a layer in a piece begins a pass; later requests reuse the
        // open builder so one piece accumulates into one buffer per layer.
        if (begun.add(layer)) {
            // A pooled builder may still be mid-build from an earlier model, and beginning
            // over it throws; discard what it holds first.
            if (builder.m_85732_()) {
                final BufferBuilder.RenderedBuffer stale = builder.m_231168_();
                if (stale != null) {
                    stale.m_231200_();
                }
            }
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
        }
        return builder;
    }

    private void tessellate(Minecraft mc, int[] section) {
        final BlockRenderDispatcher dispatcher = mc.m_91289_();
        final int ox = section[0] * 16;
        final int oy = section[1] * 16;
        final int oz = section[2] * 16;
        // A section without a slice index covers all 16 rows.
        final int from = section.length > 3 ? section[3] : 0;
        final int to = section.length > 3 ? Math.min(16, from + SLICE) : 16;

        for (int cy = from; cy < to; cy++) {
            final int y = oy + cy;
            // Sections are whole 16-row bands, so rows and columns outside the source are skipped
            // here; the Y range is inclusive of maxY while X and Z exclude their max.
            if (y < source.minY() || y > source.maxY()) continue;
            for (int cz = 0; cz < 16; cz++) {
                final int z = oz + cz;
                if (z < source.minZ() || z >= source.maxZ()) continue;
                for (int cx = 0; cx < 16; cx++) {
                    final int x = ox + cx;
                    if (x < source.minX() || x >= source.maxX()) continue;

                    BlockState state = source.state(x, y, z);
                    if (state.m_60795_()) continue;
                    cursor.m_122178_(x, y, z);

                    // Invisible, non-air blocks at or below sea level are drawn as water.
                    FluidState fluid = state.m_60819_();
                    // Air was already skipped, so this catches only invisible non-air blocks
                    // without their own fluid, and only at or below sea level.
                    if (fluid.m_76178_() && state.m_60799_() == RenderShape.INVISIBLE
                            && y <= mc.f_91073_.m_5736_()) {
                        state = Blocks.f_49990_.m_49966_();
                        fluid = state.m_60819_();
                    }

                    if (!fluid.m_76178_()) {
                        final RenderType layer = ItemBlockRenderTypes.m_109287_(fluid);
                        dispatcher.m_234363_(cursor, region,
                                shifted.to(builder(layer), ox - current[0], oy - pieceY, oz - current[1]), state, fluid);
                    }

                    if (state.m_60799_() == RenderShape.MODEL) {
                        final BakedModel model = dispatcher.m_110910_(state);
                        final long seed = state.m_60726_(cursor);
                        random.m_188584_(seed);
                        for (RenderType layer : model.getRenderTypes(state, random, ModelData.EMPTY)) {
                            // The seed is reset before each layer so every layer of a block picks
                            // the same random model variant as the layer query did.
                            random.m_188584_(seed);
                            pose.m_85836_();
                            // Block models are placed through the pose instead, translated from
                            // absolute position to piece-local, e.g. x = 70 in the piece at 64
                            // becomes 6.
                            pose.m_252880_(x - current[0], y - pieceY, z - current[1]);
                            dispatcher.renderBatched(state, cursor, region, pose, builder(layer), true, random, ModelData.EMPTY, layer);
                            pose.m_85849_();
                        }
                    }
                }
            }
        }
    }

    private void finishPiece() {
        final Map<RenderType, VertexBuffer> layers = new HashMap<>();
        for (RenderType layer : begun) {
            // Every layer in begun was started by builder(), so ending it here always finds a
            // builder; a null result means nothing was emitted for that layer and no GPU buffer is
            // made.
            final BufferBuilder.RenderedBuffer rendered = builders.get(layer).m_231168_();
            if (rendered == null) continue;
            final VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.m_85921_();
            buffer.m_231221_(rendered);
            VertexBuffer.m_85931_();
            layers.put(layer, buffer);
        }
        // Clearing begun makes the next piece's first use of each layer begin a fresh pass on the
        // pooled builder.
        begun.clear();
        // Replace any earlier bake of this piece rather than draw beside it, and free its buffers.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            final Piece old = pieces.get(i);
            if (old.x() == current[0] && old.z() == current[1]) {
                for (VertexBuffer buffer : old.layers().values()) buffer.close();
                pieces.remove(i);
            }
        }
        // A piece that produced no geometry adds no Piece and does not widen the bounds, so an
        // empty edge piece never stretches the footprint reported by hasBounds.
        if (!layers.isEmpty()) {
            pieces.add(new Piece(current[0], pieceY, current[1], layers));
            // Bounds are clamped to the source, not the piece's full 32 blocks; for example, with
            // minX of 10 the piece at 0 contributes 10 as its left edge.
            boundMinX = Math.min(boundMinX, Math.max(source.minX(), current[0]));
            boundMaxX = Math.max(boundMaxX, Math.min(source.maxX(), current[0] + PIECE));
            boundMinZ = Math.min(boundMinZ, Math.max(source.minZ(), current[1]));
            boundMaxZ = Math.max(boundMaxZ, Math.min(source.maxZ(), current[1] + PIECE));
        }
        if (redo) {
            redo = false;
            // The piece just finished is put back at the head of the queue, so an edit made while
            // it was baking is picked up by the very next bake instead of being lost behind
            // farther pieces.
            queue.addFirst(current);
        }
        current = null;
        sections = null;
    }

    /** Frees the GPU buffers; later builds and invalidations do nothing. */
    public void release() {
        released = true;
        for (Piece piece : pieces) {
            for (VertexBuffer buffer : piece.layers().values()) {
                buffer.close();
            }
        }
        pieces.clear();
        queue.clear();
        // Pooled builders outlive the model; discard any unfinished pass so the next user
        // can begin on them.
        for (RenderType layer : begun) {
            final BufferBuilder builder = builders.get(layer);
            if (builder != null && builder.m_85732_()) {
                final BufferBuilder.RenderedBuffer stale = builder.m_231168_();
                if (stale != null) {
                    stale.m_231200_();
                }
            }
        }
        begun.clear();
        current = null;
    }

    /**
     * Blocks worth a label on the map, found by scanning the top ten blocks of each column
     * for the few that matter. At most 96; finds within 3 blocks of an earlier one are dropped.
     */
    public List<Place> places() {
        if (places != null) return places;

        final Block[] wanted = {
                FCBlocks.SHIPYARD.get(), FCBlocks.LEADERBOARD.get(), FCBlocks.ALTAR.get(),
                FCBlocks.ISLAND_CORE.get(), FCBlocks.HELM.get(), FCBlocks.ROD_BENCH.get()
        };
        final String[] keys = {
                "shipyard", "leaderboard", "altar", "island_core", "helm", "rod_bench"
        };
        // One colour per kind of place.
        final int[] colours = {-3699894, -866468, -4948752, -9451126, -6310716, -7345665};

        final List<Place> found = new ArrayList<>();
        // The size checks stop the scan once 96 places are found, though the column in progress
        // still finishes its rows.
        for (int z = source.minZ(); z < source.maxZ() && found.size() < 96; z++) {
            for (int x = source.minX(); x < source.maxX() && found.size() < 96; x++) {
                final int top = source.top(x, z);
                for (int y = top; y >= Math.max(source.minY(), top - 10); y--) {
                    final Block block = source.state(x, y, z).m_60734_();
                    for (int i = 0; i < wanted.length; i++) {
                        if (block == wanted[i]) {
                            final Vec3 at = new Vec3(x + 0.5, y + 0.5, z + 0.5);
                            boolean near = false;
                            for (Place place : found) {
                                // Squared distance under 9 means closer than 3 blocks, so one
                                // multi-block structure yields one label.
                                if (place.at().m_82557_(at) < 9.0) { near = true; break; }
                            }
                            if (!near) {
                                found.add(new Place(at, keys[i], colours[i],
                                        new ItemStack(wanted[i])));
                            }
                        }
                    }
                }
            }
        }
        // The result is cached until invalidate clears it, and the copy cannot be changed by
        // callers.
        this.places = List.copyOf(found);
        return this.places;
    }

    // ----------------------------------------------------------------- live source

    /**
     * The loaded client world over a square footprint of {@code ±radius} blocks from
     * {@code centre}, from {@code below} blocks under the centre up to the tallest loaded
     * surface near it (at least {@code above} blocks over the centre). Unloaded chunks
     * simply do not tessellate.
     */
    public static Source live(ClientLevel level, BlockPos centre, int radius, int below, int above) {
        final int minX = centre.m_123341_() - radius;
        final int maxX = centre.m_123341_() + radius + 1;
        final int minZ = centre.m_123343_() - radius;
        final int maxZ = centre.m_123343_() + radius + 1;
        // Reach at least 28 blocks below sea level, so the sea floor stays in the model,
        // but never below the bottom of the world.
        final int minY = Math.max(level.m_141937_(),
                Math.min(centre.m_123342_() - below, level.m_5736_() - 28));

        int highest = centre.m_123342_() + above;
        for (int cx = minX >> 4; cx <= (maxX - 1) >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= (maxZ - 1) >> 4; cz++) {
                if (!level.m_7726_().m_5563_(cx, cz)) continue;
                final LevelChunk chunk = level.m_6325_(cx, cz);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // Heightmaps give the first free row above the surface, so one is taken
                        // off to get the top block.
                        highest = Math.max(highest, chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z) - 1);
                    }
                }
            }
        }
        final int maxY = Math.min(level.m_151558_() - 1, highest);

        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        return new Source() {
            @Override public int minX() { return minX; }
            @Override public int maxX() { return maxX; }
            @Override public int minZ() { return minZ; }
            @Override public int maxZ() { return maxZ; }
            @Override public int minY() { return minY; }
            @Override public int maxY() { return maxY; }

            @Override
            public boolean mayHaveBlocks(int cx, int cy, int cz) {
                if (!level.m_7726_().m_5563_(cx, cz)) return false;
                final LevelChunk chunk = level.m_6325_(cx, cz);
                final int index = chunk.m_151566_(cy);
                // The index check keeps section Y values outside the chunk from throwing; a
                // section that is only air is skipped.
                return index >= 0 && index < chunk.m_7103_().length
                        && !chunk.m_183278_(index).m_188008_();
            }

            @Override
            public BlockState state(int x, int y, int z) {
                // Outside the footprint the live source answers air, so stray reads draw nothing.
                if (x < minX || x >= maxX || z < minZ || z >= maxZ || y < minY || y > maxY) {
                    return Blocks.f_50016_.m_49966_();
                }
                return level.m_8055_(at.m_122178_(x, y, z));
            }

            @Override
            public BlockState neighbour(int x, int y, int z) {
                // The loaded world has blocks beyond the footprint too, so clamp into it
                // rather than answer with air.
                final int cx = Math.max(minX, Math.min(maxX - 1, x));
                final int cz = Math.max(minZ, Math.min(maxZ - 1, z));
                return state(cx, Math.max(minY, y), cz);
            }

            @Override
            public int top(int x, int z) {
                return level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            }
        };
    }

    /** A {@link BlockAndTintGetter} over the source, clamping positions to the modelled footprint. */
    private final class Region implements BlockAndTintGetter {

        private ClientLevel level() {
            return Minecraft.m_91087_().f_91073_;
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            // Above the model's top everything reads as air, so top faces at maxY are drawn
            // instead of culled by unmodelled blocks.
            if (pos.m_123342_() > source.maxY()) {
                return Blocks.f_50016_.m_49966_();
            }

            final int x = Math.max(source.minX(), Math.min(source.maxX() - 1, pos.m_123341_()));
            final int y = Math.max(source.minY(), pos.m_123342_());
            final int z = Math.max(source.minZ(), Math.min(source.maxZ() - 1, pos.m_123343_()));
            // Clamped rather than air, so faces on the footprint's edge are culled as if the
            // neighbouring blocks were there; how the clamped position is answered is up to
            // the source.
            final BlockState state = source.neighbour(x, y, z);
            // Invisible non-air blocks are treated as water, as they are when tessellated.
            if (!state.m_60795_() && state.m_60799_() == RenderShape.INVISIBLE
                    && state.m_60819_().m_76178_()) {
                return Blocks.f_49990_.m_49966_();
            }
            return state;
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            return m_8055_(pos).m_60819_();
        }

        @Override
        public BlockEntity m_7702_(BlockPos pos) {
            return null; // no block entities in the map
        }

        @Override
        public float m_7717_(Direction direction, boolean shade) {
            return level().m_7717_(direction, shade);
        }

        @Override
        public LevelLightEngine m_5518_() {
            return level().m_5518_();
        }

        @Override
        public int m_6171_(BlockPos pos, ColorResolver resolver) {
            // Tints are sampled many times per block; cache them per resolver and column.
            final Long2IntOpenHashMap cache = tints.computeIfAbsent(resolver, r -> new Long2IntOpenHashMap());
            // X goes in the high 32 bits and Z in the low 32, masked so a negative Z does not flip
            // X's bits; Y is left out, so one tint serves a whole column.
            final long key = ((long) pos.m_123341_() << 32) ^ (pos.m_123343_() & 0xFFFFFFFFL);
            // MIN_VALUE marks a missing entry, so a tint equal to it would be fetched again each
            // time.
            final int known = cache.getOrDefault(key, Integer.MIN_VALUE);
            if (known != Integer.MIN_VALUE) return known;
            final int tint = level().m_6171_(pos, resolver);
            cache.put(key, tint);
            return tint;
        }

        /**
         * One tint map per resolver, identity-keyed.
         */
        private final Map<ColorResolver, Long2IntOpenHashMap> tints = new IdentityHashMap<>();

        @Override
        public int m_45517_(LightLayer layer, BlockPos pos) {
            return 15; // the map is drawn fully lit
        }

        @Override
        public int m_45524_(BlockPos pos, int darkening) {
            return 15;
        }

        @Override
        public int m_141928_() {
            return level().m_141928_();
        }

        @Override
        public int m_141937_() {
            return level().m_141937_();
        }
    }

    /**
     * Forwarder that shifts emitted positions into piece-local space.
     */
    private static final class Shifted implements VertexConsumer {

        private VertexConsumer target;
        private double dx;
        private double dy;
        private double dz;

        Shifted to(VertexConsumer target, double dx, double dy, double dz) {
            this.target = target;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            return this;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // Only position is shifted; every other attribute passes through unchanged.
            target.m_5483_(x + dx, y + dy, z + dz);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            target.m_6122_(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            target.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            target.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            target.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            target.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            target.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            target.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            target.m_141991_();
        }
    }
}
