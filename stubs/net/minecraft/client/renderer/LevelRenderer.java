// Stand-in for the host: net.minecraft.client.renderer.LevelRenderer; compiles no chunk sections, gives packed light from the level.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    /** Sky light in bits 20..23, block light in bits 4..7, as the level reports them at the position. */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        int sky = level.m_45517_(LightLayer.SKY, pos);
        int block = level.m_45517_(LightLayer.BLOCK, pos);
        // The game also raises block light to the block's own emission.
        return sky << 20 | block << 4;
    }

    /** Marks every section for a rebuild; none are compiled, so there is nothing to redo. */
    public void m_109818_() {
    }

    /** Chunk sections drawn last frame: none, no sections are compiled. */
    public int m_109821_() {
        return 0;
    }

    /** Whether no section is waiting to be compiled. */
    public boolean m_109825_() {
        return true;
    }
}
