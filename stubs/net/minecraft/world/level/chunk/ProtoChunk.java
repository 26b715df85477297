// Stand-in for the host: net.minecraft.world.level.chunk.ProtoChunk, a chunk while its generator fills it.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, LevelHeightAccessor height) {
        super(pos, height);
    }

    /** Sets the state in its section, with no block callbacks (generation places no block entities). */
    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.m_123342_();
        if (m_151562_(y)) return Blocks.f_50626_.m_49966_();
        return m_183278_(m_151564_(y)).m_62991_(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15, state, false);
    }

    /** Block entities come with the finished chunk (LevelChunk makes them when first asked). */
    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) { return null; }
}
