package com.velvarix.weather;

import com.velvarix.tackle.BaitType;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;

/**
 * The year of fishing: four seasons walking in order, each {@value #DAYS_PER_SEASON} in-world
 * days long (one full year is {@value #DAYS_PER_YEAR} days). A season is not decoration - it is
 * baked into the fishing itself. It changes how long fish take to bite, how heavy and how lucky
 * they run, and what pays.
 *
 * <p>A season is purely a function of the in-world day counter, so it survives restarts without
 * the server having to tick anything extra.</p>
 */
public enum Season {
    // id          base   waitF luckAdd valueF sizeBias    colour
    SPRING("spring", 13.0f, 0.85f, 0.03f, 0.95f,  -0.05f,      ChatFormatting.GREEN),
    SUMMER("summer", 24.0f, 1.15f, 0.02f, 1.00f,   0.00f,      ChatFormatting.YELLOW),
    AUTUMN("autumn", 16.0f, 0.95f, 0.05f, 1.15f,   0.08f,      ChatFormatting.GOLD),
    WINTER("winter", 3.0f,  1.35f, 0.08f, 1.25f,   0.04f,      ChatFormatting.AQUA);

    public static final int DAYS_PER_SEASON = 21;
    public static final int DAYS_PER_YEAR = DAYS_PER_SEASON * 4;

    private final String id;
    /** Mean air temperature for the season. */
    private final float baseTemperature;
    /** Bite wait multiplier, < 1 -> fish bite faster. */
    private final float waitFactor;
    /** Luck addend. */
    private final float luckBonus;
    /** Sale price multiplier. Winter pays the most. */
    private final float valueFactor;
    /** Size bias. */
    private final float sizeBias;
    private final ChatFormatting colour;

    Season(String id, float baseTemp, float wait, float luckBonus, float valueFactor, float sizeBias, ChatFormatting colour) {
        this.id = id;
        this.baseTemperature = baseTemp;
        this.waitFactor = wait;
        this.luckBonus = luckBonus;
        this.valueFactor = valueFactor;
        this.sizeBias = sizeBias;
        this.colour = colour;
    }

    /** The in-world day a level is on; 0 without a level. */
    public static long dayOf(Level level) {
        if (level == null) {
            return 0L;
        }
        // 24000 ticks make one in-world day. floorDiv puts negative times on negative days instead
        // of rounding them toward day 0.
        return (long) Math.floorDiv(level.m_46468_(), 24000L);
    }

    public static Season of(long day) {
        // The constant order is the order of the year. values() is indexed by season count, so
        // reordering the constants moves days between seasons. floorMod keeps the index in 0..3:
        // day 50 gives 50 / 21 = 2, AUTUMN, and day 84 wraps back to SPRING.
        int index = (int) Math.floorMod(Math.floorDiv(day, (long) DAYS_PER_SEASON), 4L);
        return values()[index];
    }

    public static Season of(Level level) {
        return of(dayOf(level));
    }

    /** 1-based day within the current season, 1..{@value #DAYS_PER_SEASON}. */
    public static int dayOfSeason(long day) {
        // floorMod keeps the result in 1..21 for negative days as well.
        return (int) Math.floorMod(day, (long) DAYS_PER_SEASON) + 1;
    }

    /** 0-based month of the year 0..11; spring starts at month 2, so month 0 lands in winter. */
    public static int month(long day) {
        // Splits the season into thirds: days 1-7 give 0, days 8-14 give 1, and days 15-21 give 2.
        int thirdOfSeason = (dayOfSeason(day) - 1) * 3 / DAYS_PER_SEASON;
        // Spring covers months 2-4, summer 5-7, autumn 8-10, and winter 11, 0 and 1. Winter day 15
        // is (2 + 9 + 2) % 12 = 1.
        return (2 + of(day).ordinal() * 3 + thirdOfSeason) % 12;
    }

    /** A player-facing label: season colour, month name, day of season. */
    public static MutableComponent label(long day) {
        Season s = of(day);
        return Component.m_237110_("season.velvarix.label",
                Component.m_237115_(s.translationKey()).m_130940_(s.colour()),
                Component.m_237115_("month.velvarix." + month(day)),
                dayOfSeason(day), DAYS_PER_SEASON);
    }

    /** Days left in the season of a given day, 1..{@value #DAYS_PER_SEASON}. */
    public static int daysLeft(long day) {
        // Counts the current day: day 1 leaves 21 and day 21 leaves 1.
        return DAYS_PER_SEASON - dayOfSeason(day) + 1;
    }

    /** Time-of-day bite factor, season aware. <1 means fish feed faster at this hour. */
    public static float hourFactor(Level level, BaitType bait) {
        if (level == null) {
            return 1.0f;
        }
        // Ticks into the current day. Night is the window 13000..23000 inclusive.
        long day = level.m_46468_() % 24000L;
        boolean night = day >= 13000L && day <= 23000L;
        return switch (of(level)) {
            case SPRING -> {
                // Roe bait bites faster in spring.
                yield bait == BaitType.ROE ? 0.5f : 1.0f;
            }
            case SUMMER -> night ? 0.55f : 1.0f;
            case AUTUMN -> level.m_46471_() ? 0.66f : 1.0f;
            case WINTER -> {
                // The first 3000 ticks of a winter day bite faster, and 5000..8000 bites slower
                // with a factor above 1.
                if (day < 3000L) {
                    yield 0.6f;
                }
                yield (day >= 5000L && day <= 8000L) ? 1.3f : 1.0f;
            }
        };
    }

    public Season next() {
        // Wraps WINTER back to SPRING.
        return values()[(ordinal() + 1) % values().length];
    }

    public String id() {
        return id;
    }

    /** Mean air temperature. */
    public float baseTemperature() {
        return baseTemperature;
    }

    public float waitFactor() {
        return waitFactor;
    }

    public float luckBonus() {
        return luckBonus;
    }

    public float valueFactor() {
        return valueFactor;
    }

    public float sizeBias() {
        return sizeBias;
    }

    public ChatFormatting colour() {
        return colour;
    }

    public String translationKey() {
        return "season.velvarix." + id;
    }

    public String descriptionKey() {
        return "season.velvarix." + id + ".desc";
    }

    public String effectKey() {
        return "season.velvarix." + id + ".effect";
    }

    /** Signed percentage deltas for bite speed, value, luck and size. */
    public MutableComponent summary() {
        // The wait factor is inverted so faster bites read as positive. Winter gives 1 / 1.35 - 1,
        // which rounds to -26%, and spring gives 1 / 0.85 - 1, which rounds to +18%.
        int bite = Math.round((1.0f / waitFactor - 1.0f) * 100.0f);  // faster is positive
        int value = Math.round((valueFactor - 1.0f) * 100.0f);
        int luck = Math.round(luckBonus * 100.0f);
        int size = Math.round(sizeBias * 100.0f);
        return Component.m_237110_("season.velvarix.summary", signed(bite), signed(value), signed(luck), signed(size));
    }

    private static String signed(int percent) {
        // Zero prints as "+0%", and negatives carry their own minus sign.
        return (percent >= 0 ? "+" : "") + percent + "%";
    }
}
