// Stand-in for the host: net.minecraft.world.level.chunk.LevelChunk, a live chunk of a level with its block entities.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, Runnable> tickers = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    /** The finished chunk over the sections a generator filled. */
    public LevelChunk(Level level, ProtoChunk proto) {
        this(level, proto.m_7697_());
        System.arraycopy(proto.m_7103_(), 0, f_187612_, 0, f_187612_.length);
    }

    public Map<BlockPos, BlockEntity> m_62954_() { return blockEntities; }

    @Nullable
    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.m_123342_();
        if (m_151562_(y)) return null;
        LevelChunkSection section = m_183278_(m_151564_(y));
        if (section.m_188008_() && state.m_60795_()) return null;
        int x = pos.m_123341_() & 15, z = pos.m_123343_() & 15;
        BlockState old = section.m_62991_(x, y & 15, z, state, false);
        if (old == state) return null;
        BlockPos at = pos.m_7949_();
        Block block = state.m_60734_();
        if (!level.m_5776_()) {
            old.m_60734_().m_6810_(old, level, at, state, moved);
        } else if (!old.m_60713_(block) && old.m_155947_()) {
            m_8114_(at);
        }
        if (section.m_62982_(x, y & 15, z) != state) return null;
        if (!level.m_5776_()) block.m_6807_(state, level, at, old, moved);
        if (state.m_155947_()) {
            BlockEntity be = blockEntities.get(at);
            if (be == null) {
                be = ((EntityBlock) block).m_142194_(at, state);
                if (be != null) m_142169_(be);
            } else {
                be.m_155250_(state);
                updateTicker(be);
            }
        }
        m_8092_(true);
        return old;
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) { return m_5685_(pos, EntityCreationType.IMMEDIATE); }

    @Nullable
    public BlockEntity m_5685_(BlockPos pos, EntityCreationType creation) {
        BlockPos at = pos.m_7949_();
        BlockEntity be = blockEntities.get(at);
        if (be == null && creation != EntityCreationType.CHECK) {
            BlockState state = m_8055_(at);
            if (state.m_155947_()) {
                be = ((EntityBlock) state.m_60734_()).m_142194_(at, state);
                if (be != null) m_142169_(be);
            }
        } else if (be.m_58901_()) {
            blockEntities.remove(at);
            tickers.remove(at);
            return null;
        }
        return be;
    }

    /**
     * A block entity at a spot whose block has none is dropped silently here, where the game logs
     * a warning.
     */
    public void m_142169_(BlockEntity be) {
        BlockPos at = be.m_58899_();
        if (!m_8055_(at).m_155947_()) return;
        be.m_142339_(level);
        be.m_6339_();
        BlockEntity old = blockEntities.put(at, be);
        if (old != null && old != be) old.m_7651_();
        updateTicker(be);
        be.onLoad();
    }

    public void m_8114_(BlockPos pos) {
        BlockPos at = pos.m_7949_();
        BlockEntity be = blockEntities.remove(at);
        tickers.remove(at);
        if (be != null) be.m_7651_();
    }

    /**
     * Tickers stay in this chunk's map and run from tickBlockEntities; the game hands them to the
     * level and checks that the block entity's type fits the current state.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void updateTicker(BlockEntity be) {
        BlockState state = be.m_58900_();
        BlockEntityTicker ticker = state.m_60734_() instanceof EntityBlock eb
                ? eb.m_142354_(level, state, (net.minecraft.world.level.block.entity.BlockEntityType) be.m_58903_()) : null;
        if (ticker == null) {
            tickers.remove(be.m_58899_());
        } else {
            tickers.put(be.m_58899_(), () -> {
                if (!be.m_58901_() && be.m_58900_().m_60734_() == level.m_8055_(be.m_58899_()).m_60734_()) {
                    ticker.m_155252_(level, be.m_58899_(), be.m_58900_(), be);
                }
            });
        }
    }

    public enum EntityCreationType {
        IMMEDIATE, CHECK
    }

    /** Runs this chunk's block entity tickers once (the level calls it each tick). */
    public void tickBlockEntities() {
        if (tickers.isEmpty()) return;
        List<Runnable> snapshot = new ArrayList<>(tickers.values());
        for (Runnable r : snapshot) r.run();
    }
}
