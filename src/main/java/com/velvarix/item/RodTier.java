/*
 * Defines every fishing rod as a constant with fixed stats, a style and a rank, and groups those
 * constants into per-style ladders. Rarity and display colour come only from rank, through
 * Rarity.ofRank, so rods of different styles at the same rank share both. GLACIER, SPIN_TITANIUM
 * and ICE_GLASSFIBRE, all at rank 10, are one such case. ofStyle filters and sorts the constants
 * into one ladder, and maxRank scans all of them for the top rank used as a progress total. The
 * nested Style enum supplies per-style translation keys and a cast distance multiplier.
 */
package com.velvarix.item;

import com.velvarix.fish.Rarity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Rod progression across three styles. Each style runs its own tier ladder;
 * the rank scale is shared by all styles, so rarity and colour mean the same
 * thing for every style.
 */
public enum RodTier {
    // id, style, rank, durability, reelSpeed, tensionGain, catchZone, luck, weightBias, qualityBonus, treasureBonus

    // Float ladder.
    DRIFTWOOD   ("driftwood",     Style.FLOAT,    1,   160, 0.0075f, 0.0125f, 0.150f, 0.020f, -0.05f,  0,   0.000f),
    /**
     * Float ranks run 1 to 12 with no gaps. Along this ladder durability, reelSpeed, catchZone,
     * luck, weightBias, qualityBonus and treasureBonus all rise while tensionGain falls;
     * reelSpeed, for example, goes from 0.0075 at rank 1 to 0.0160 at rank 12.
     */
    REED        ("reed",          Style.FLOAT,    2,   280, 0.0082f, 0.0118f, 0.160f, 0.035f, -0.02f,  1,   0.005f),
    IRON        ("iron",          Style.FLOAT,    3,   420, 0.0090f, 0.0110f, 0.170f, 0.050f,  0.00f,  3,   0.010f),
    CORAL       ("coral",         Style.FLOAT,    4,   780, 0.0105f, 0.0098f, 0.190f, 0.090f,  0.04f,  7,   0.020f),
    TIDEBONE    ("tidebone",      Style.FLOAT,    5, 1_050, 0.0112f, 0.0092f, 0.200f, 0.115f,  0.06f,  9,   0.027f),
    STORMSTEEL  ("stormsteel",    Style.FLOAT,    6, 1_400, 0.0120f, 0.0086f, 0.210f, 0.140f,  0.08f, 11,   0.035f),
    THUNDERWOOD ("thunderwood",   Style.FLOAT,    7, 1_750, 0.0126f, 0.0082f, 0.218f, 0.160f,  0.09f, 12,   0.040f),
    OSSUARY     ("ossuary",       Style.FLOAT,    8, 2_050, 0.0132f, 0.0078f, 0.226f, 0.180f,  0.105f,13,   0.045f),
    ABYSSAL     ("abyssal",       Style.FLOAT,    9, 2_400, 0.0138f, 0.0074f, 0.235f, 0.200f,  0.12f, 15,   0.050f),
    GLACIER     ("glacier",       Style.FLOAT,   10, 2_900, 0.0145f, 0.0070f, 0.245f, 0.225f,  0.14f, 17,   0.060f),
    EMBERGLASS  ("emberglass",    Style.FLOAT,   11, 3_500, 0.0152f, 0.0066f, 0.255f, 0.250f,  0.155f,18,   0.070f),
    LEVIATHAN   ("leviathan",     Style.FLOAT,   12, 4_200, 0.0160f, 0.0062f, 0.265f, 0.280f,  0.170f,20,   0.080f),

    // Spinning ladder: longer cast.
    SPIN_ALDER     ("spin_alder",     Style.SPINNING,  3,   380, 0.0112f, 0.0186f, 0.098f, 0.090f,  0.03f,  5,  0.018f),
    /**
     * Spinning ranks skip steps (3, 5, 7, 10, 12). At an equal rank a spinning rod has a narrower
     * catchZone and a higher tensionGain than the float rod: rank 5 SPIN_SURFCASTER has 0.112 and
     * 0.0158 against TIDEBONE's 0.200 and 0.0092.
     */
    SPIN_SURFCASTER("spin_surfcaster",Style.SPINNING,  5,   960, 0.0138f, 0.0158f, 0.112f, 0.155f,  0.08f, 11,  0.038f),
    SPIN_CARBON    ("spin_carbon",    Style.SPINNING,  7, 1_620, 0.0160f, 0.0140f, 0.124f, 0.205f,  0.115f,15,  0.055f),
    SPIN_TITANIUM  ("spin_titanium",  Style.SPINNING, 10, 2_700, 0.0182f, 0.0122f, 0.138f, 0.270f,  0.155f,20,  0.078f),
    SPIN_VOIDWIRE  ("spin_voidwire",  Style.SPINNING, 12, 3_900, 0.0205f, 0.0108f, 0.150f, 0.330f,  0.200f,24,  0.100f),

    // Ice ladder.
    ICE_BIRCH      ("ice_birch",      Style.ICE,       2,   300, 0.0095f, 0.0112f, 0.190f, 0.050f, -0.04f,  2,  0.008f),
    ICE_ANTLER     ("ice_antler",     Style.ICE,       6, 1_300, 0.0125f, 0.0084f, 0.225f, 0.140f,  0.05f, 11,  0.036f),
    ICE_GLASSFIBRE ("ice_glassfibre", Style.ICE,      10, 2_800, 0.0150f, 0.0068f, 0.255f, 0.230f,  0.120f,18,  0.065f);

    /** Which ladder a tier climbs. */
    public enum Style {
        FLOAT("float"), SPINNING("spinning"), ICE("ice");

        private final String id;

        Style(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /** Translation key for the style name (float / spinning / ice). */
        public String translationKey() {
            // Keys are built from the lowercase style id, so ICE gives rodstyle.velvarix.ice here
            // and rodstyle.velvarix.ice.desc from descriptionKey.
            return "rodstyle.velvarix." + id;
        }

        /** Translation key for the style description. */
        public String descriptionKey() {
            return "rodstyle.velvarix." + id + ".desc";
        }

        /** Cast distance multiplier vs a float rod. */
        public float castRange() {
            // This switch expression has no default, so a Style constant without a case here fails
            // to compile. Only SPINNING differs, at 2.2 times the float distance.
            return switch (this) {
                case FLOAT -> 1.00f;
                case SPINNING -> 2.20f;
                case ICE -> 1.00f;
            };
        }

    }

    private final String name;
    private final Style style;
    private final int rank;
    private final int durability;
    private final float reelSpeed;
    private final float tensionGain;
    private final float catchZone;
    private final float luck;
    private final float weightBias;
    private final int qualityBonus;
    private final float treasureBonus;

    RodTier(String name, Style style, int rank, int durability, float reelSpeed, float tensionGain,
            float catchZone, float luck, float weightBias, int qualityBonus, float treasureBonus) {
        this.name = name;
        this.style = style;
        this.rank = rank;
        this.durability = durability;
        this.reelSpeed = reelSpeed;
        this.tensionGain = tensionGain;
        this.catchZone = catchZone;
        this.luck = luck;
        this.weightBias = weightBias;
        this.qualityBonus = qualityBonus;
        this.treasureBonus = treasureBonus;
    }

    public String getName() { return name; }
    public Style style() { return style; }
    /** Rank on the scale shared by all styles. Decides rarity and colour. */
    public int rank() { return rank; }
    public int durability() { return durability; }
    public float reelSpeed() { return reelSpeed; }
    public float tensionGain() { return tensionGain; }
    public float catchZone() { return catchZone; }
    public float luck() { return luck; }
    public float weightBias() { return weightBias; }
    public int qualityBonus() { return qualityBonus; }
    public float treasureBonus() { return treasureBonus; }

    /**
     * Rarity is derived from rank alone, so every tier with the same rank gets the same rarity
     * and, through color(), the same chat style.
     */
    public Rarity tier() { return Rarity.ofRank(rank); }

    public net.minecraft.network.chat.Style color() { return tier().color(); }

    /**
     * Uses the lowercase name field rather than the enum constant name, so SPIN_CARBON gives
     * rod.velvarix.spin_carbon.
     */
    public String translationKey() { return "rod.velvarix." + name; }

    /** Highest rank over all styles. The feed shows progress as done/total. */
    public static int maxRank() {
        // Starting at 1 keeps the result at least 1. With these constants the scan returns 12,
        // reached by LEVIATHAN and SPIN_VOIDWIRE.
        int max = 1;
        for (RodTier t : values()) {
            max = Math.max(max, t.rank);
        }
        return max;
    }

    /** The tiers of one style, in ladder order. */
    public static RodTier[] ofStyle(Style style) {
        // Builds a new list and array on each call by filtering values().
        List<RodTier> out = new ArrayList<>();
        for (RodTier t : values()) {
            if (t.style == style) {
                out.add(t);
            }
        }
        // Sorting by rank gives ladder order regardless of declaration order. The sort is stable,
        // so equal ranks within one style would keep declaration order. For SPINNING the result
        // runs SPIN_ALDER, SPIN_SURFCASTER, SPIN_CARBON, SPIN_TITANIUM, SPIN_VOIDWIRE.
        out.sort(Comparator.comparingInt(RodTier::rank));
        return out.toArray(new RodTier[0]);
    }
}
