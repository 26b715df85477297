// Stand-in for the host: net.minecraft.world.level.chunk.LevelChunkSection, 16x16x16 block states.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private BlockState[] states;
    private int nonEmpty;

    public BlockState m_62982_(int x, int y, int z) {
        if (states == null) return Blocks.f_50016_.m_49966_();
        BlockState s = states[index(x, y, z)];
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }

    /**
     * The useLocks flag is ignored here; the game locks the section's container when it is true.
     */
    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean useLocks) {
        if (states == null) {
            if (state.m_60795_()) return Blocks.f_50016_.m_49966_();
            states = new BlockState[4096];
        }
        int i = index(x, y, z);
        BlockState old = states[i] == null ? Blocks.f_50016_.m_49966_() : states[i];
        states[i] = state;
        if (!old.m_60795_()) nonEmpty--;
        if (!state.m_60795_()) nonEmpty++;
        return old;
    }

    public boolean m_188008_() { return nonEmpty == 0; }

    public boolean m_63002_(Predicate<BlockState> test) {
        if (states == null) return test.test(Blocks.f_50016_.m_49966_());
        for (BlockState s : states) if (test.test(s == null ? Blocks.f_50016_.m_49966_() : s)) return true;
        return false;
    }

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }
}
