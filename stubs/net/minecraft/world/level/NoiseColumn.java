// Stand-in for the host: net.minecraft.world.level.NoiseColumn, one generated column of block states.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's NoiseColumn, this stub stores the column but cannot read states back.
 */
public class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }
}
