// Stand-in for the host: net.minecraft.world.level.chunk.ChunkAccess, a column of sections.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements net.minecraft.world.level.BlockGetter {
    protected final ChunkPos f_187604_;
    protected final LevelHeightAccessor f_187611_;
    protected final LevelChunkSection[] f_187612_;
    private volatile boolean unsaved;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        this.f_187604_ = pos;
        this.f_187611_ = height;
        this.f_187612_ = new LevelChunkSection[height.m_151559_()];
        for (int i = 0; i < f_187612_.length; i++) f_187612_[i] = new LevelChunkSection();
    }

    public ChunkPos m_7697_() { return f_187604_; }

    public LevelChunkSection[] m_7103_() { return f_187612_; }

    public LevelChunkSection m_183278_(int index) { return f_187612_[index]; }

    @Override
    public int m_141928_() { return f_187611_.m_141928_(); }

    @Override
    public int m_141937_() { return f_187611_.m_141937_(); }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (m_151562_(y)) return Blocks.f_50626_.m_49966_();
        return f_187612_[m_151564_(y)].m_62982_(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    @Nullable
    public abstract BlockState m_6978_(BlockPos pos, BlockState state, boolean moved);

    /** The height just above the top block in this column that counts for the type (local or world x, z). */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        // Each call scans the sections top-down. Minecraft reads a stored heightmap that is kept
        // up to date as blocks change.
        for (int i = f_187612_.length - 1; i >= 0; i--) {
            LevelChunkSection section = f_187612_[i];
            if (section.m_188008_() && !type.m_64299_().test(Blocks.f_50016_.m_49966_())) continue;
            int base = m_151568_(i) << 4;
            for (int y = 15; y >= 0; y--) {
                if (type.m_64299_().test(section.m_62982_(x & 15, y, z & 15))) return base + y + 1;
            }
        }
        return m_141937_();
    }

    public void m_8092_(boolean unsaved) { this.unsaved = unsaved; }

}
