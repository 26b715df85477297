package com.velvarix.world;

import com.velvarix.VelvaRix;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Rewrites chunks that still carry the old flat floor (gravel or sand at y -11
 * with water up to sea level above it). Columns that still have that floor get
 * the seabed from {@link SeabedGenerator#column} written in, one queued chunk
 * per level tick.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Reflooring {
    private Reflooring() {
    }

    private static boolean ours(Level level) {
        String ns = level.m_46472_().m_135782_().m_135827_();
        String path = level.m_46472_().m_135782_().m_135815_();
        return "velvarix".equals(ns) && (path.equals("sea") || path.equals("ocean") || path.equals("islands")
                || path.equals("spawn"));
    }

    /**
     * Both maps are plain HashMaps touched from load events and level ticks with no locking, so
     * they rely on both running on the server thread.
     */
    private static final Map<ResourceKey<Level>, ArrayDeque<ChunkPos>> QUEUE = new HashMap<>();
    private static final Map<ResourceKey<Level>, Set<Long>> QUEUED = new HashMap<>();

    @SubscribeEvent
    public static void onLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !ours(level)) {
            return;
        }
        if (!(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        // Only chunks that still look old are queued, so freshly generated seabed chunks never
        // reach the per-tick rewrite.
        if (!pristine(chunk)) {
            return;
        }
        long key = chunk.m_7697_().m_45588_();
        /*
         * Dedupe and queue the chunk for a once-per-tick rewrite instead of
         * doing the whole chunk inline.
         */
        if (!QUEUED.computeIfAbsent(level.m_46472_(), k -> new HashSet<>()).add(key)) {
            return;
        }
        QUEUE.computeIfAbsent(level.m_46472_(), k -> new ArrayDeque<>()).add(chunk.m_7697_());
    }

    /*
     * Cheap pre-check: samples a 3x3 grid of columns and accepts the chunk as
     * soon as one of them still has the old floor.
     */
    private static boolean pristine(LevelChunk chunk) {
        // A chunk whose bottom lies above the old floor cannot contain it.
        if (chunk.m_141937_() > -11) {
            return false;
        }
        var pos = new BlockPos.MutableBlockPos();
        // Samples local x and z of 1, 6 and 11, so nine columns; a chunk whose floor survives only
        // outside those nine columns is never queued.
        for (int lx = 1; lx < 16;) {
            for (int lz = 1; lz < 16;) {
                if (columnPristine(chunk, pos, lx, lz)) {
                    return true;
                }
                lz += 5;
            }
            lx += 5;
        }
        return false;
    }

    private static boolean columnPristine(LevelChunk chunk, BlockPos.MutableBlockPos pos, int lx, int lz) {
        BlockState floor = chunk.m_8055_(pos.m_122178_(lx, -11, lz));
        // The old floor: gravel or sand at y -11, with nothing but water up to y 62.
        if (!(floor.m_60713_(Blocks.f_49994_) || floor.m_60713_(Blocks.f_49992_))) {
            return false;
        }
        for (int y = -10; y <= 62; y++) {
            if (!chunk.m_8055_(pos.m_122178_(lx, y, lz)).m_60713_(Blocks.f_49990_)) {
                return false;
            }
        }
        return true;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        ArrayDeque<ChunkPos> queue = QUEUE.get(level.m_46472_());
        if (queue == null || queue.isEmpty()) {
            return;
        }
        ChunkPos pos = queue.poll();
        // The position leaves the dedupe set as soon as it is taken, so a later load of the same
        // chunk can queue it again if columns still look old.
        QUEUED.getOrDefault(level.m_46472_(), Set.of()).remove(pos.m_45588_());
        // Fetches the chunk only if it is already loaded; an unloaded chunk is dropped here and
        // waits to be queued by its next load.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
        if (chunk == null) {
            return;
        }
        try {
            refloor(level, chunk);
        } catch (RuntimeException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] seabed refloor failed at {}", pos, e);
        }
    }

    private static void refloor(ServerLevel level, LevelChunk chunk) {
        int minY = chunk.m_141937_();
        // Sized for y from the chunk bottom to 62; with a bottom of -64 that is 127 entries, index
        // 0 being y -64.
        BlockState[] col = new BlockState[62 - minY + 1];
        var pos = new BlockPos.MutableBlockPos();
        int baseX = chunk.m_7697_().m_45604_();
        int baseZ = chunk.m_7697_().m_45605_();
        int changed = 0;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                // Every column is checked again, since the sample in pristine may have matched
                // just one of them.
                if (!columnPristine(chunk, pos, lx, lz)) {
                    continue;
                }
                SeabedGenerator.column(baseX + lx, baseZ + lz, minY, col);
                for (int y = -11; y <= 62; y++) {
                    BlockState want = col[y - minY];
                    // Water in the new column is skipped, so only solid blocks and plants are
                    // written over the old water.
                    if (want.m_60713_(Blocks.f_49990_)) {
                        continue;
                    }
                    BlockState have = chunk.m_8055_(pos.m_122178_(lx, y, lz));
                    // Only water, or the old gravel or sand floor at y -11, gets overwritten;
                    // anything a player placed stays.
                    boolean replaceable = have.m_60713_(Blocks.f_49990_)
                            || (y == -11 && (have.m_60713_(Blocks.f_49994_) || have.m_60713_(Blocks.f_49992_)));
                    if (!replaceable) {
                        continue;
                    }
                    // Write straight into the containing section; heightmaps,
                    // light and clients are brought up to date below.
                    LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
                    // y & 15 turns a world y into its row within the section, and -11 & 15 is 5.
                    section.m_62991_(lx, y & 15, lz, want, false);
                    changed++;
                }
            }
        }
        // No heightmap, lighting or resend work happens for a chunk where nothing was written.
        if (changed == 0) {
            return;
        }
        Heightmap.m_64256_(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.MOTION_BLOCKING,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Heightmap.Types.OCEAN_FLOOR));
        // Marks the chunk as changed so it gets saved.
        chunk.m_8092_(true);
        // Relight the chunk, then resend it to every player tracking it.
        try {
            ThreadedLevelLightEngine engine = level.m_7726_().m_7827_();
            for (int s = 0; s < chunk.m_151559_(); s++) {
                engine.m_6191_(SectionPos.m_123196_(chunk.m_7697_(), chunk.m_151568_(s)),
                        chunk.m_183278_(s).m_188008_());
            }
            engine.m_9353_(chunk, false);
        } catch (RuntimeException e) {
            // Relighting is best effort.
        }
        for (ServerPlayer player : level.m_7726_().f_8325_.m_183262_(chunk.m_7697_(), false)) {
            player.f_8906_.m_9829_(
                    new ClientboundLevelChunkWithLightPacket(chunk, level.m_5518_(), null, null));
        }
        // Counts chunks actually rewritten; chunks with no changes return early and are not
        // counted.
        if (++done % 200 == 0) {
            VelvaRix.LOGGER.info("[VelvaRix] seabed: {} old chunks refloored so far", done);
        }
    }

    private static long done = 0;
}
