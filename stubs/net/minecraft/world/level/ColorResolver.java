// Stand-in for the host: net.minecraft.world.level.ColorResolver, picks a tint from the biome at a spot.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface ColorResolver {
    int m_130045_(Biome biome, double x, double z);
}
