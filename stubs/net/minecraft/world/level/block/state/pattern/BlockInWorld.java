// Stand-in for the host: net.minecraft.world.level.block.state.pattern.BlockInWorld, a block looked up where it stands.
package net.minecraft.world.level.block.state.pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class BlockInWorld {
    private final LevelReader level;
    private final BlockPos pos;
    private final boolean loadChunks;
    private BlockState state;

    public BlockInWorld(LevelReader level, BlockPos pos, boolean loadChunks) {
        this.level = level;
        this.pos = pos;
        this.loadChunks = loadChunks;
    }

    public BlockState m_61168_() {
        if (state == null && (loadChunks || level.m_46749_(pos))) state = level.m_8055_(pos);
        return state;
    }
}
