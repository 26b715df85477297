package com.velvarix.economy;

/**
 * The scaling dials of the economy in one place: what the game asks, what it pays, what chances read at,
 * and how coin prices turn into pearls.
 */
public final class Prices {

    // ─── the dials ──────────────────────────────────────────────────────────

    /** Share of a full coin price kept by {@link #coins}, before {@link #PRICE_UP}. */
    public static final double COIN_SCALE = 0.7;

    /** Multiplier on coin prices, applied together with {@link #COIN_SCALE}. */
    public static final double PRICE_UP = 3.0;

    public static final double PEARL_UP = 8.0;

    public static final long WEAR_UP = 2;

    /** How many full coins make one pearl in {@link #pearlsFor}. */
    private static final double COINS_PER_PEARL = 60.0;

    /** The fewest pearls any positive coin price turns into. */
    private static final long MIN_PEARLS = 4;

    private Prices() { }

    // ─── what the game asks ─────────────────────────────────────────────────

    public static final double COST_UP = 1.4;

    /** A base price scaled up, never below {@code 1} so a thing that costs never comes out free; non-positive prices pass through. */
    public static long cost(long base) { return base <= 0 ? base : Math.max(1, Math.round(base * COST_UP)); }

    /**
     * The long result is narrowed back to int and wraps for very large prices.
     */
    public static int cost(int base) { return (int) cost((long) base); }

    // ─── what the game pays ─────────────────────────────────────────────────

    public static final double REWARD_SCALE = 0.5;

    /** A base reward scaled down, never below {@code 1}; non-positive rewards pass through. */
    public static long reward(long base) { return base <= 0 ? base : Math.max(1, Math.round(base * REWARD_SCALE)); }

    public static int reward(int base) { return (int) reward((long) base); }

    /** Share of an item's value an NPC pays when buying it. */
    public static final double NPC_BUY = 0.5;

    /** What an NPC pays for something worth {@code value}: at least {@code 1}, or {@code 0} for worthless things. */
    public static long sale(long value) { return value <= 0 ? 0 : Math.max(1, Math.round(value * NPC_BUY)); }

    /** Multiplier on every chance. */
    public static final float LUCK = 0.70f;

    /**
     * With LUCK at 0.70, a 0.5 chance becomes 0.35.
     */
    public static float chance(float base) { return (float) (base * LUCK); }

    /**
     * A full coin price scaled by {@link #COIN_SCALE} and {@link #PRICE_UP}, never below {@code 1};
     * non-positive prices pass through.
     *
     * @param full the {@code 1×} price
     */
    public static long coins(long full) {
        if (full <= 0) {
            return full;
        }
        // One multiplication, rounded once.
        return Math.max(1L, Math.round(full * COIN_SCALE * PRICE_UP));
    }

    public static int coins(int full) { return (int) coins((long) full); }

    /**
     * A coin price in pearls: {@link #COINS_PER_PEARL} coins to the pearl, at least {@link #MIN_PEARLS};
     * {@code 0} for non-positive prices.
     *
     * @param fullCoins the {@code 1×} coin price
     */
    public static long pearlsFor(long fullCoins) {
        if (fullCoins <= 0) {
            return 0;
        }
        // 300 coins give round(5.0) = 5 pearls; 60 coins give 1, raised to the floor of 4.
        return Math.max(Prices.MIN_PEARLS, Math.round(fullCoins / Prices.COINS_PER_PEARL));
    }
}
