// Stand-in for the host: net.minecraft.world.level.NoiseColumn, one generated column of block states.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    public BlockState m_183556_(int y) {
        int i = y - minY;
        return i >= 0 && i < column.length && column[i] != null ? column[i] : Blocks.f_50016_.m_49966_();
    }

    public BlockState m_8055_(BlockPos pos) { return m_183556_(pos.m_123342_()); }
}
