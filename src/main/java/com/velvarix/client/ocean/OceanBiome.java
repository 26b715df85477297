package com.velvarix.client.ocean;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * The ocean biomes: each one sets the column palette, water tone, coral and kelp
 * density, the surface landmark and the kinds of fish that can be caught there.
 */
public enum OceanBiome {
    /**
     * Each biome passes, in order: id, landmark, shore, top and body block colours, water colour,
     * water tint strength, coral density, kelp density, tree flag and the fish pool. Adding a
     * biome also needs a case in corals() and a fish array that is not empty.
     */
    REEF    ("reef",    Landmark.ISLAND,  Blocks.SAND,      Blocks.GRASS,     Blocks.DIRT,     0xFF43D5EE, 0.85f, 1.00f, 0.35f, true,
             new FishSpecies[]{FishSpecies.CLOWNFISH, FishSpecies.BLUE_TANG, FishSpecies.ANGELFISH, FishSpecies.NEON_TETRA, FishSpecies.PARROTFISH, FishSpecies.PUFFERFISH, FishSpecies.SEA_TURTLE}),
    COLD    ("cold",    Landmark.ICEBERG, Blocks.ICE,       Blocks.SNOW,      Blocks.PACKED_ICE,0xFF3938C9, 0.70f, 0.15f, 0.15f, false,
             new FishSpecies[]{FishSpecies.COD, FishSpecies.SALMON, FishSpecies.SHARK, FishSpecies.SQUID, FishSpecies.PUFFERFISH}),
    DEEP    ("deep",    Landmark.ROCKS,   Blocks.STONE,     Blocks.PRISMARINE,Blocks.DARK_PRISMARINE,0xFF1B3E8C, 0.80f, 0.40f, 0.10f, false,
             new FishSpecies[]{FishSpecies.JELLYFISH, FishSpecies.SQUID, FishSpecies.SHARK, FishSpecies.COD, FishSpecies.NEON_TETRA}),
    KELP    ("kelp",    Landmark.ISLAND,  Blocks.GRAVEL,    Blocks.MOSS,      Blocks.DIRT,     0xFF14A2C5, 0.70f, 0.50f, 0.90f, true,
             new FishSpecies[]{FishSpecies.SEA_TURTLE, FishSpecies.COD, FishSpecies.SALMON, FishSpecies.PARROTFISH, FishSpecies.SQUID, FishSpecies.CLOWNFISH});

    /** What kind of land breaks this biome's surface. */
    public enum Landmark { ISLAND, ICEBERG, ROCKS }

    public static final class Blocks {
        public static final int SAND = 0xFFDBD3A0, DIRT = 0xFF866043, GRASS = 0xFF79C05A, STONE = 0xFF7F7F7F,
                GRAVEL = 0xFF83807E, MOSS = 0xFF667F35, OAK_LOG = 0xFF6B5433, OAK_LEAVES = 0xFF48B518,
                ICE = 0xFF7FA9F9, PACKED_ICE = 0xFFA5C3F0, SNOW = 0xFFF9FFFF, PRISMARINE = 0xFF639C97,
                DARK_PRISMARINE = 0xFF335C54, SEA_LANTERN = 0xFFD3DBD0,
                TUBE_CORAL = 0xFF3057BE, BRAIN_CORAL = 0xFFCC5D9B, FIRE_CORAL = 0xFFA02D25, HORN_CORAL = 0xFFD5C33B,
                BUBBLE_CORAL = 0xFFA011A9;

        private Blocks() {}
    }

    public final String id;
    public final Landmark landmark;
    /** Shore block, the top layer, the body below it and the water colour. */
    public final int shoreBlock, topBlock, bodyBlock, waterColor;
    /** 0..1 strength of the water tint, and the coral and kelp densities. */
    public final float waterStrength, coralDensity, kelpDensity;
    /** Whether the surface landmark carries a tree. */
    public final boolean tree;
    public final FishSpecies[] fish;

    OceanBiome(String id, Landmark landmark, int shoreBlock, int topBlock, int bodyBlock, int waterColor,
               float waterStrength, float coralDensity, float kelpDensity, boolean tree, FishSpecies[] fish) {
        this.id = id; this.landmark = landmark;
        this.shoreBlock = shoreBlock; this.topBlock = topBlock; this.bodyBlock = bodyBlock;
        this.waterColor = waterColor; this.waterStrength = waterStrength;
        this.coralDensity = coralDensity; this.kelpDensity = kelpDensity;
        this.tree = tree; this.fish = fish;
    }

    public Component displayName() { return Component.m_237115_("velvarix.biome." + id); }

    /** A random fish for this biome; sharks and sea turtles are usually drawn again. */
    public FishSpecies randomFish(RandomSource random) {
        // An empty fish array would make this draw fail, so every biome needs at least one
        // species.
        FishSpecies fish = this.fish[random.m_188503_(this.fish.length)];
        // a shark or sea turtle stands only one time in four, otherwise draw again
        if ((fish == FishSpecies.SHARK || fish == FishSpecies.SEA_TURTLE) && random.m_188503_(4) != 0) {
            fish = this.fish[random.m_188503_(this.fish.length)];
        }
        return fish;
    }

    /** Block colours to scatter through the low column as coral. */
    public int[] corals() {
        // The switch has no default, so a new constant without a case here stops the build.
        return switch (this) {
            case REEF -> new int[]{Blocks.TUBE_CORAL, Blocks.BRAIN_CORAL, Blocks.FIRE_CORAL, Blocks.HORN_CORAL, Blocks.BUBBLE_CORAL};
            case KELP -> new int[]{Blocks.MOSS, Blocks.HORN_CORAL};
            case DEEP -> new int[]{Blocks.PRISMARINE, Blocks.SEA_LANTERN};
            case COLD -> new int[]{Blocks.PACKED_ICE};
        };
    }

    public static OceanBiome byId(String id) {
        // Matching ignores case, so "Reef" and "REEF" both find REEF.
        for (OceanBiome biome : VALUES) {
            if (biome.id.equalsIgnoreCase(id)) return biome;
        }
        // An unknown id gives null, not a fallback biome, so callers must check.
        return null;
    }

    public static OceanBiome random(RandomSource random) { return VALUES[random.m_188503_(VALUES.length)]; }

    /**
     * values() builds a new array on every call, so it is cached once here. It is declared after
     * the constants, and it is only read at call time.
     */
    private static final OceanBiome[] VALUES = values();
}
