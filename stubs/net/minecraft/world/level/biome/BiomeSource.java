// Stand-in for the host: net.minecraft.world.level.biome.BiomeSource, where a generator's biomes come from.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

public class BiomeSource {
    /** A biome source is an object named by its "type" id; the stand-in keeps only that. */
    public static final Codec<BiomeSource> f_47888_ = Codec.STRING.fieldOf("type").codec().xmap(BiomeSource::new, b -> b.type);

    private final String type;

    public BiomeSource(String type) { this.type = type; }
}
