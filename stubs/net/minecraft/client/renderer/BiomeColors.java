// Stand-in for the host: net.minecraft.client.renderer.BiomeColors, grass and foliage colour as the level blends them.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;

public class BiomeColors {
    public static final ColorResolver f_108790_ = (biome, x, z) -> biome.m_47464_(x, z);
    public static final ColorResolver f_108791_ = (biome, x, z) -> biome.m_47542_();

    public static int m_108793_(BlockAndTintGetter level, BlockPos pos) {
        return level.m_6171_(pos, f_108790_);
    }

    public static int m_108804_(BlockAndTintGetter level, BlockPos pos) {
        return level.m_6171_(pos, f_108791_);
    }
}
