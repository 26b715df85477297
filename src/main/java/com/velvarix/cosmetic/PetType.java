/*
 * Lists every pet a player can have, each with a rarity, coin and pearl prices, a Build model, a
 * Bonus kind, two colours and an optional Aura. A static block computes each pet's bonus amount
 * once. A negative declared value is taken as that share of the bonus's reference magnitude. A
 * zero value is placed between its rarity's floor and ceiling shares, according to where its worth
 * falls in that rarity's worth range. amount() reads the result, audit logs it, and byId finds a
 * pet by its lowercase id.
 */
package com.velvarix.cosmetic;

import com.velvarix.VelvaRix;
import com.velvarix.economy.BoostType;
import com.velvarix.fish.Rarity;

import java.util.EnumMap;
import java.util.Locale;

/** Every animal that can follow a player. */
public enum PetType {

    /**
     * Columns are: id, rarity, coin price, pearl price, build, bonus, declared amount, primary and
     * accent ARGB colours, and an optional aura that defaults to NONE.
     */
    GULL       ("gull",                 Rarity.COMMON,    2_500,  120, PetType.Build.BIRD,         PetType.Bonus.VALUE,    0.0f, 0xFFF2F2F2, 0xFFE0A44A),
    CRAB       ("crab",                 Rarity.COMMON,    3_000,  140, PetType.Build.CRAB,         PetType.Bonus.LUCK,     0.0f, 0xFFC9552F, 0xFFE8A07A),
    OTTER      ("otter",                Rarity.UNCOMMON,  6_000, 220, PetType.Build.OTTER,        PetType.Bonus.BITE,     0.0f, 0xFF6B4526, 0xFFB08A5E),
    HARBOUR_CAT("harbour_cat",          Rarity.UNCOMMON,  6_500, 240, PetType.Build.CAT,          PetType.Bonus.QUALITY,  0.0f, 0xFF3A3630, 0xFFD9C08A),
    TURTLE     ("turtle",               Rarity.RARE,      12_000,  380, PetType.Build.TURTLE,       PetType.Bonus.TREASURE, 0.0f, 0xFF3F6437, 0xFF8AA85E),
    PUFFERFISH ("pufferfish",           Rarity.RARE,      13_000,  400, PetType.Build.PUFFER,       PetType.Bonus.ESSENCE,  0.0f, 0xFFE8B04A, 0xFF5A4020),
    AXOLOTL    ("axolotl",              Rarity.EPIC,      24_000,  650, PetType.Build.AXOLOTL,      PetType.Bonus.LUCK,     0.0f, 0xFFF2A0C0, 0xFFFFD9EA),
    OCTOPUS    ("octopus",              Rarity.LEGENDARY, 45_000,  990, PetType.Build.OCTOPUS,      PetType.Bonus.VALUE,    0.0f, 0xFF7A3F8A, 0xFFC98ADB),
    /**
     * A coin price of 0 with a pearl price makes premium() true. The negative declared value sets
     * the amount directly, for example 44% of the VALUE reference.
     */
    GILDED_GULL("gilded_gull",          Rarity.EPIC,      0,  900, PetType.Build.BIRD,         PetType.Bonus.VALUE,   -0.44f, 0xFFF1C64B, 0xFFFFF3C2, Aura.GOLD),
    EMBER_CRAB ("ember_crab",           Rarity.EPIC,      0,  850, PetType.Build.CRAB,         PetType.Bonus.LUCK,    -0.44f, 0xFF2B1F1C, 0xFFFF6A2A, Aura.EMBER),
    PEARL_TURTLE("pearl_turtle",        Rarity.LEGENDARY, 0, 1400, PetType.Build.TURTLE,       PetType.Bonus.TREASURE,-0.50f, 0xFFDDE8F2, 0xFF8FD6E8, Aura.PEARL),
    SPECTRAL_CAT("spectral_cat",        Rarity.LEGENDARY, 0, 1500, PetType.Build.CAT,          PetType.Bonus.QUALITY, -0.50f, 0xFF5EC8D8, 0xFFB8F4FF, Aura.SPECTRAL),
    VOID_OCTOPUS("void_octopus",        Rarity.MYTHIC,    0, 2600, PetType.Build.OCTOPUS,      PetType.Bonus.ESSENCE, -0.56f, 0xFF1A0F2E, 0xFF9B5CFF, Aura.VOID),
    HUMMINGBIRD ("hummingbird",         Rarity.MYTHIC,    0, 3600, PetType.Build.HUMMINGBIRD,  PetType.Bonus.LUCK,    -0.60f, 0xFF1FBF9A, 0xFFE64C8A, Aura.IRIDESCENT),
    /**
     * This pet declares 0, so its amount is interpolated. EPIC worth spans 650 to 900, giving t =
     * (780-650)/250 = 0.52. The share is then 0.22 + 0.04 × 0.52 = 0.2408, and 0.2408 × 14 =
     * 3.3712, which rounds to 3.4.
     */
    MUSHROOM_BUP("mushroom_bup",        Rarity.EPIC,      36_000,  780, PetType.Build.MUSHROOM,     PetType.Bonus.QUALITY,   0.0f, 0xFFC8323A, 0xFFF3EDE2),
    // negative declared = that share of the reference magnitude
    MINI_DRAGON ("mini_dragon",         Rarity.MYTHIC,     0, 3900, PetType.Build.DRAGON,       PetType.Bonus.TREASURE, -0.60f, 0xFF6A1428, 0xFFE8A0B4, Aura.EMBER);

    /** The aura layered over a pet's model. {@link #NONE} leaves the model untouched. */
    public enum Aura { NONE, GOLD, EMBER, PEARL, SPECTRAL, VOID, IRIDESCENT }

    /** What the pet's bonus boosts. */
    public enum Bonus {
        VALUE("value"), LUCK("luck"), BITE("bite"), QUALITY("quality"), TREASURE("treasure"), ESSENCE("essence");

        public String translationKey() {
            // For example, LUCK yields "pet.velvarix.bonus.luck".
            return "pet.velvarix.bonus." + id;
        }

        private final String id;

        Bonus(String id) {
            this.id = id;
        }
    }

    /**
     * The model a pet is built from. {@code hover} is its height offset,
     * {@code airborne} marks the animals that float, and {@code swims} marks
     * the ones that swim.
     */
    public enum Build {

        BIRD(1.55f, true, false),
        CRAB(0.05f, false, true),
        OTTER(0.10f, false, true),
        CAT(0.10f, false, false),
        TURTLE(0.05f, false, true),
        PUFFER(1.05f, true, false),
        AXOLOTL(0.95f, true, false),
        OCTOPUS(1.15f, true, false),
        HUMMINGBIRD(1.45f, true, false),
        MUSHROOM(0.02f, false, false),
        DRAGON(1.30f, true, false);

        /** Whether the build uses a rigged model. */
        public boolean rigged() {
            // Only these two builds count as rigged; every other build returns false.
            return this == MUSHROOM || this == DRAGON;
        }

        public final float hover;
        public final boolean airborne;
        public final boolean swims;

        Build(float hover, boolean airborne, boolean swims) {
            this.hover = hover;
            this.airborne = airborne;
            this.swims = swims;
        }
    }

    /**
     * The lowest and highest share of the reference magnitude a pet of the
     * given rarity gets; within a rarity the share follows the pet's worth.
     */
    private static float petFloor(Rarity rarity) {
        // This switch expression has no default, so it must name every Rarity constant. A new
        // rarity needs a case here and in petCeiling.
        return switch (rarity) {
            case COMMON -> 0.060f;
            case UNCOMMON -> 0.110f;
            case RARE -> 0.160f;
            case EPIC -> 0.220f;
            case LEGENDARY -> 0.280f;
            case MYTHIC -> 0.340f;
        };
    }

    private static float petCeiling(Rarity rarity) {
        // Each ceiling stays below the next rarity's floor (COMMON tops out at 0.090 and UNCOMMON
        // starts at 0.110), so a lower rarity never outranks a higher one.
        return switch (rarity) {
            case COMMON -> 0.090f;
            case UNCOMMON -> 0.140f;
            case RARE -> 0.200f;
            case EPIC -> 0.260f;
            case LEGENDARY -> 0.320f;
            case MYTHIC -> 0.400f;
        };
    }

    /**
     * Each pet's bonus amount, computed once. The worth range of each rarity
     * is found in one pass over the catalogue.
     */
    private static final EnumMap<PetType, Float> AMOUNTS = new EnumMap<>(PetType.class);

    static {
        // AMOUNTS is declared above this block, which it relies on because static initializers run
        // in text order. The range is [min, max] worth per rarity and includes pets with a
        // negative declared value. For example, EPIC spans AXOLOTL's 650 to GILDED_GULL's 900.
        EnumMap<Rarity, long[]> range = new EnumMap<>(Rarity.class);
        for (PetType p : values()) {
            long w = p.worth();
            // Free pets, with worth 0, do not widen the range.
            if (w <= 0) continue;
            long[] r = range.computeIfAbsent(p.rarity, k -> new long[] {w, w});
            r[0] = Math.min(r[0], w);
            r[1] = Math.max(r[1], w);
        }
        for (PetType p : values()) {
            // A positive declared value would be used as is. Every current entry declares 0 or a
            // negative share.
            if (p.declared > 0) {
                AMOUNTS.put(p, p.declared);
                continue;
            }
            if (p.declared < 0) {
                // hand-set share of the reference
                float ref = reference(p.bonus);
                // For example, SPECTRAL_CAT on QUALITY gives 14 × 0.50 = 7.0, and VOID_OCTOPUS on
                // ESSENCE gives 0.20 × 0.56 = 0.112.
                float set = ref * (-p.declared);
                // QUALITY amounts round to one decimal and every other bonus to four. The
                // interpolated branch below repeats this rule.
                AMOUNTS.put(p, p.bonus == Bonus.QUALITY
                        ? Math.round(set * 10) / 10f
                        : Math.round(set * 10000) / 10000f);
                continue;
            }
            long[] r = range.get(p.rarity);
            long w = p.worth();
            // t falls back to 1, which is the ceiling share, when the rarity has no range, a
            // single worth, or the pet is free. HARBOUR_CAT at 240 tops UNCOMMON's 220 to 240, so
            // t = 1 and 0.14 × 14 = 1.96, which rounds to 2.0.
            float t = (r == null || r[1] <= r[0] || w <= 0) ? 1f : (float) (w - r[0]) / (float) (r[1] - r[0]);
            float share = petFloor(p.rarity) + (petCeiling(p.rarity) - petFloor(p.rarity)) * t;
            float ref = reference(p.bonus);
            float set = ref * share;
            AMOUNTS.put(p, p.bonus == Bonus.QUALITY
                    ? Math.round(set * 10) / 10f
                    : Math.round(set * 10000) / 10000f);
        }
    }

    /** The reference magnitude each bonus is measured against. */
    private static float reference(Bonus bonus) {
        return switch (bonus) {
            // Four references come from BoostType defaults, while QUALITY and ESSENCE are fixed
            // here at 14 and 0.20.
            case VALUE -> BoostType.VALUE.defaultMagnitude();
            case LUCK -> BoostType.LUCK.defaultMagnitude();
            case BITE -> BoostType.BITE_SPEED.defaultMagnitude();
            case TREASURE -> BoostType.TREASURE.defaultMagnitude();
            case QUALITY -> 14f;
            case ESSENCE -> 0.20f;
        };
    }

    /** Logs each pet's bonus amount and its share of the reference. */
    public static void audit() {
        // The logged percent is amount over reference, rounded. HARBOUR_CAT gives 2.0 / 14, which
        // is 14%.
        for (PetType p : PetType.values()) {
            VelvaRix.LOGGER.info(
                    "[VelvaRix] pet {} ({}, {} pearls): {} {} - {}% of the reference",
                    p.id, p.rarity.m_7912_(), p.worth(),
                    p.bonus.name().toLowerCase(Locale.ROOT), p.amount(),
                    Math.round((p.amount() / reference(p.bonus)) * 100));
        }
    }

    private final String id;
    /**
     * This holds the constructor's amount argument, which is only an input to the computed amount
     * and is not returned by amount().
     */
    private final float declared;
    private final Rarity rarity;

    private final long coinPrice;
    private final long pearlPrice;
    private final Build build;
    private final Bonus bonus;
    private final int primary;
    private final int accent;
    private final Aura aura;

    /** Coins per pearl when a coin price is converted into pearl worth. */
    private static final long COINS_PER_PEARL = 167;

    PetType(String id, Rarity rarity, long coinPrice, long pearlPrice,
            Build build, Bonus bonus, float amount, int primary, int accent) {
        // Entries without an aura use this constructor, which delegates with Aura.NONE.
        this(id, rarity, coinPrice, pearlPrice, build, bonus, amount, primary, accent, Aura.NONE);
    }

    PetType(String id, Rarity rarity, long coinPrice, long pearlPrice,
            Build build, Bonus bonus,
            float amount, int primary, int accent, Aura aura) {
        this.aura = aura;
        this.id = id;
        this.rarity = rarity;
        this.coinPrice = coinPrice;
        this.pearlPrice = pearlPrice;
        this.build = build;
        this.bonus = bonus;
        this.declared = amount;
        this.primary = primary;
        this.accent = accent;
    }

    /**
     * This pet's worth in pearls: the pearl price, or else the coin price
     * converted at {@link #COINS_PER_PEARL}, or 0 for a free pet.
     */
    public long worth() {
        if (pearlPrice > 0) return pearlPrice;
        // Math.max keeps a small coin price from rounding to zero. For example, 50 coins is 50/167
        // ≈ 0.30, which rounds to 0 and is raised to 1, while 2,500 coins gives 15.
        if (coinPrice > 0) return Math.max(1L, Math.round(coinPrice / (double) COINS_PER_PEARL));
        return 0L;
    }

    public String id() { return id; }
    public Rarity rarity() { return rarity; }
    public long coinPrice() { return coinPrice * 2L; }
    public long pearlPrice() { return pearlPrice * 2L; }
    public Build build() { return build; }
    public Bonus bonus() { return bonus; }
    /**
     * The static block puts every constant into AMOUNTS, so the fallback to declared would apply
     * only to a pet missing from that map.
     */
    public float amount() { return AMOUNTS.getOrDefault(this, declared); }
    public int primary() { return primary; }
    public int accent() { return accent; }
    public Aura aura() { return aura; }
    /** Only sold for pearls. */
    public boolean premium() { return coinPrice <= 0 && pearlPrice > 0; }

    public String translationKey() { return "pet.velvarix." + id; }
    public String descriptionKey() { return "pet.velvarix." + id + ".desc"; }

    public static PetType byId(String id) {
        if (id == null || id.isEmpty()) return null;
        // Every id is lowercase, so lowercasing with Locale.ROOT makes the lookup
        // case-insensitive. A null, empty or unknown id returns null after a linear scan.
        String wanted = id.toLowerCase(Locale.ROOT);
        for (PetType p : values()) {
            if (p.id.equals(wanted)) return p;
        }
        return null;
    }
}
