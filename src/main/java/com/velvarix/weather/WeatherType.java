package com.velvarix.weather;

import net.minecraft.ChatFormatting;
import net.minecraft.world.level.Level;

/**
 * The kinds of weather a level can be under, each with the factors the fishing, the traps, the
 * rod stands, the seasons and the client visuals read.
 *
 * <p>A level's weather is a function of what both sides know of it: the rain and thunder levels
 * the server keeps in the level (and sends to every client), and a forecast drawn from the level's
 * id, the game time and the season. So {@link #of(Level)} reads the same on the server and on
 * every client, and survives restarts without anything extra being saved. {@link WeatherManager}
 * puts each level's rain and thunder where the forecast says.</p>
 */
public enum WeatherType {
    // id             colour                    rain  wind  dark  fog   swell lightning severe bite   luck   spring summer autumn winter
    CLEAR("clear", ChatFormatting.YELLOW,       0.0f, 0.15f, 0.0f, 0.0f, 0.15f, false, false, 1.00f, 0.00f, 34, 46, 26, 30),
    CLOUDY("cloudy", ChatFormatting.GRAY,       0.0f, 0.30f, 0.20f, 0.08f, 0.25f, false, false, 0.92f, 0.01f, 20, 16, 20, 22),
    FOG("fog", ChatFormatting.WHITE,            0.0f, 0.05f, 0.15f, 1.0f, 0.05f, false, false, 0.95f, 0.03f, 10, 4, 14, 20),
    RAIN("rain", ChatFormatting.AQUA,           0.5f, 0.40f, 0.35f, 0.20f, 0.40f, false, false, 0.85f, 0.02f, 22, 12, 20, 12),
    STORM("storm", ChatFormatting.BLUE,         0.8f, 0.70f, 0.55f, 0.30f, 0.70f, false, true, 0.95f, 0.05f, 8, 8, 11, 10),
    THUNDERSTORM("thunderstorm", ChatFormatting.DARK_PURPLE, 0.9f, 0.80f, 0.70f, 0.35f, 0.80f, true, true, 1.10f, 0.08f, 5, 11, 6, 4),
    HURRICANE("hurricane", ChatFormatting.RED,  1.0f, 1.0f, 0.80f, 0.50f, 1.0f, true, true, 1.25f, 0.12f, 1, 3, 3, 2);

    /** Length of one forecast spell in game ticks: a quarter of a day. */
    public static final long SPELL_TICKS = 6000L;

    /** Vanilla's own line: a level rains above this rain level. */
    private static final float WET = 0.2f;
    /** Vanilla's own line: a level thunders above this thunder level. */
    private static final float THUNDER = 0.9f;
    /** Thunder building up (or dying down) past this reads as a storm. */
    private static final float GATHERING = 0.3f;

    private final String id;
    private final ChatFormatting color;
    /** How hard it rains, 0..1. */
    private final float rain;
    /** How hard the wind blows, 0..1. */
    private final float wind;
    /** How much the sky darkens, 0..1. */
    private final float darkness;
    /** How thick the fog lies, 0..1. */
    private final float fog;
    /** How high the sea runs, 0..1. */
    private final float swell;
    private final boolean lightning;
    /** Weather nothing flies in. */
    private final boolean severe;
    /** Bite wait multiplier, < 1 -> fish bite faster. */
    private final float biteFactor;
    /** Luck addend. */
    private final float luckBonus;
    /** Forecast weights per season, by {@link Season#ordinal()}. */
    private final int[] weights;

    WeatherType(String id, ChatFormatting color, float rain, float wind, float darkness, float fog, float swell,
                boolean lightning, boolean severe, float biteFactor, float luckBonus,
                int spring, int summer, int autumn, int winter) {
        this.id = id;
        this.color = color;
        this.rain = rain;
        this.wind = wind;
        this.darkness = darkness;
        this.fog = fog;
        this.swell = swell;
        this.lightning = lightning;
        this.severe = severe;
        this.biteFactor = biteFactor;
        this.luckBonus = luckBonus;
        // Indexed by Season#ordinal(), so this order has to follow the declaration order of
        // Season's constants. A fifth season would index past the end.
        this.weights = new int[]{spring, summer, autumn, winter};
    }

    /**
     * The weather a level is under now. Where the sky has not (yet) caught up with the forecast -
     * rain still building, thunder dying down, or weather set by a command - the sky wins.
     */
    public static WeatherType of(Level level) {
        // With no level there is no sky to read, so the fair-weather default is given.
        if (level == null) {
            return CLEAR;
        }
        float rain = level.m_46722_(1.0f);
        float thunder = level.m_46661_(1.0f);
        WeatherType planned = forecast(level);
        if (rain <= WET) {
            // Rain on its way shows as gathering cloud first.
            return planned.wet() ? CLOUDY : planned;
        }
        // It is raining but the forecast is dry, for example rain lingering or set by a command.
        // The thunder level alone picks: 0.95 gives THUNDERSTORM, 0.5 STORM and 0.2 RAIN.
        if (!planned.wet()) {
            return thunder > THUNDER ? THUNDERSTORM : thunder > GATHERING ? STORM : RAIN;
        }
        // THUNDERSTORM and HURRICANE are not reported until thunder passes 0.9. While it builds or
        // fades they read as STORM above 0.3, else RAIN.
        if (planned.lightning && thunder <= THUNDER) {
            return thunder > GATHERING ? STORM : RAIN;
        }
        // A RAIN or STORM forecast under a sky that already thunders reads as THUNDERSTORM. Below
        // that line the planned weather stands, so RAIN with thunder at 0.5 stays RAIN.
        if (!planned.lightning && thunder > THUNDER) {
            return THUNDERSTORM;
        }
        return planned;
    }

    /** The weather the forecast gives this level for the current spell. */
    public static WeatherType forecast(Level level) {
        if (level == null) {
            return CLEAR;
        }
        // String#hashCode is fixed by the Java spec, so the same level id gives the same draw on
        // the server and on every client.
        return forecast(level.m_46472_().m_135782_().toString(), spell(level), Season.of(level));
    }

    /** The forecast for a level id, spell and season: a weighted draw seeded by all three. */
    public static WeatherType forecast(String levelId, long spell, Season season) {
        int s = season.ordinal();
        // Each season's weights add up to 100, so a weight is a percent chance per spell. A season
        // whose weights summed to 0 would make floorMod below throw.
        int total = 0;
        for (WeatherType w : values()) {
            total += w.weights[s];
        }
        // Long arithmetic wraps on overflow, and only the bit pattern matters here. Adding the
        // season index makes the same spell draw differently in another season.
        long h = mix(levelId.hashCode() * 0x9E3779B97F4A7C15L + spell * 0xC2B2AE3D27D4EB4FL + s);
        // floorMod keeps pick in 0..total-1 even when h is negative. For example, h = -7 with
        // total 100 gives 93.
        int pick = (int) Math.floorMod(h, (long) total);
        // In spring, pick 0..33 is CLEAR, 34..53 CLOUDY, 54..63 FOG, 64..85 RAIN, 86..93 STORM,
        // 94..98 THUNDERSTORM and 99 HURRICANE.
        for (WeatherType w : values()) {
            pick -= w.weights[s];
            if (pick < 0) {
                return w;
            }
        }
        // Not reached while total is positive: pick starts below total, so the loop returns first.
        return CLEAR;
    }

    /** Which forecast spell the level's clock is in. */
    public static long spell(Level level) {
        // Ticks 0..5999 are spell 0 and 6000 starts spell 1. floorDiv puts tick -1 in spell -1
        // rather than spell 0.
        return Math.floorDiv(level.m_46467_(), SPELL_TICKS);
    }

    /** Game ticks left in the level's current spell, 1..{@value #SPELL_TICKS}. */
    public static long ticksLeftInSpell(Level level) {
        // A clock at 6000 has 6000 ticks left and one at 5999 has 1, so the result is never 0.
        return SPELL_TICKS - Math.floorMod(level.m_46467_(), SPELL_TICKS);
    }

    /** SplitMix64's finaliser: spreads neighbouring spells apart. */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    public String id() {
        return id;
    }

    public ChatFormatting color() {
        return color;
    }

    /** Whether it rains under this weather. */
    public boolean wet() {
        // CLEAR, CLOUDY and FOG are the dry kinds. of() relies on this split when it matches the
        // forecast against the sky.
        return rain > 0.0f;
    }

    public float rain() {
        return rain;
    }

    public float wind() {
        return wind;
    }

    public float darkness() {
        return darkness;
    }

    public float fog() {
        return fog;
    }

    public float swell() {
        return swell;
    }

    public boolean lightning() {
        return lightning;
    }

    public boolean severe() {
        return severe;
    }

    public float biteFactor() {
        return biteFactor;
    }

    public float luckBonus() {
        return luckBonus;
    }

    /**
     * Both keys are built from id, so renaming an id also renames its language entries.
     */
    public String translationKey() {
        return "weather.velvarix." + id;
    }

    public String descriptionKey() {
        return "weather.velvarix." + id + ".desc";
    }
}
