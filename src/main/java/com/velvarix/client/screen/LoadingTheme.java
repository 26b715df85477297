package com.velvarix.client.screen;

import com.velvarix.client.ocean.OceanBiome;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * Which ocean waits behind the loading screen: a title key, a starting point in the day and a biome.
 */
public enum LoadingTheme {
    DAWN("dawn", 0.02F, OceanBiome.REEF),
    NOON("noon", 0.25F, OceanBiome.REEF),
    KELP("kelp", 0.18F, OceanBiome.KELP),
    SUNSET("sunset", 0.50F, OceanBiome.KELP),
    NIGHT("night", 0.78F, OceanBiome.DEEP),
    ICE("ice", 0.12F, OceanBiome.COLD);

    public final String id;

    /** Where in the day to start, 0..1. */
    public final float phase;

    /** The ocean biome shown with this theme. */
    public final OceanBiome biome;

    LoadingTheme(String id, float phase, OceanBiome biome) {
        this.id = id;
        this.phase = phase;
        this.biome = biome;
    }

    public Component title() {
        return Component.m_237115_("velvarix.loading.theme." + id);
    }

    public static LoadingTheme random() {
        // Each theme is equally likely.
        return VALUES[RandomSource.m_216327_().m_188503_(VALUES.length)];
    }

    /**
     * Kept as a copy so values() is not cloned on every call.
     */
    private static final LoadingTheme[] VALUES = values();
}
