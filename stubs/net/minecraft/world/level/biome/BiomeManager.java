// Stand-in for the host: net.minecraft.world.level.biome.BiomeManager.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
