// Stand-in for the host: net.minecraft.world.level.biome.BiomeManager, biome lookup during generation.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
