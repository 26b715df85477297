package com.velvarix;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Formatting for the things VelvaRix measures: weights, prices, counts with the Russian
 *  plural forms, and durations. The unit strings come from the lang files (unit.velvarix.*). */
public final class Units {

    /** Coin symbol stored in the lang files. */
    public static final String COIN = "\ue000";
    /** Premium currency symbol stored in the lang files. */
    public static final String PEARL = "\ue001";

    private Units() {}

    /** A weight with the given number of decimals. */
    public static Component kg(float value, int decimals) {
        return Component.m_237110_("unit.velvarix.kg", decimal(value, decimals));
    }

    /** A weight range, one decimal each. */
    public static Component kgRange(float from, float to) {
        return Component.m_237110_("unit.velvarix.kg_range", decimal(from, 1), decimal(to, 1));
    }

    /** A weight against a goal, two decimals each. */
    public static Component kgOf(float value, float goal) {
        return Component.m_237110_("unit.velvarix.kg_of", decimal(value, 2), decimal(goal, 2));
    }

    /** A price with the correct coin glyph in front. */
    public static Component price(long value, boolean pearls) {
        return Component.m_237113_((pearls ? PEARL : COIN) + " ").m_7220_(compact(value));
    }

    /** 1500000 -> "1 500 000" (no currency, for counters and stats). */
    public static String grouped(long value) {
        // With Locale.ROOT the grouping mark is a comma, which is swapped for a space: 1500000
        // becomes "1,500,000" and then "1 500 000". The sign of a negative value is kept.
        return String.format(Locale.ROOT, "%,d", value).replace(',', ' ');
    }

    /** 2 -> "рыбы", 5 -> "рыб": the Russian plural with the 11-14 exception. */
    public static String plural(long value, String one, String few, String many) {
        // Only the last two digits matter, and the sign is ignored: 111 gives n = 11, which is
        // "many"; 21 ends in 1, which is "one"; -3 gives "few".
        long n = Math.abs(value) % 100L;
        if (n >= 11 && n <= 14) return many;
        long last = n % 10;
        if (last == 1) return one;
        if (last >= 2 && last <= 4) return few;
        return many;
    }

    /** 21 -> "21 день": grouped number followed by the correct plural word. */
    public static String count(long value, String one, String few, String many) {
        return grouped(value) + " " + plural(value, one, few, many);
    }

    /** The grouped count with the noun in the correct plural form, from the lang file. */
    public static Component count(long value, String noun) {
        // The lang key ends in .one, .few or .many, e.g. count.velvarix.fish.few for 3.
        return Component.m_237110_(
                "count.velvarix." + noun + "." + plural(value, "one", "few", "many"), grouped(value));
    }

    /** Compact amounts: below 10 000 the plain number, above it a shortened number with a
     *  translatable thousand, million, billion or trillion suffix. */
    public static Component compact(long value) {
        // Values below 10 000, negatives included, are shown in full. The thresholds hand off at
        // 10 000, so 9 999 is exact and 12 000 becomes "12" thousand.
        if (value < 10000) return Component.m_237113_(Long.toString(value));
        if (value < 1_000_000) return Component.m_237110_("unit.velvarix.thousand", trim(decimal(value / 1_000f, 1)));
        // Below 10 million two decimals are kept, since one would hide too much: 2 345 678 gives
        // "2.35" million, while 12 345 678 gives "12.3".
        if (value < 1_000_000_000) return Component.m_237110_("unit.velvarix.million", trim(decimal(value / 1_000_000f, value < 10_000_000L ? 2 : 1)));
        if (value < 1_000_000_000_000L) return Component.m_237110_("unit.velvarix.billion", trim(decimal(value / 1_000_000_000f, value < 10_000_000_000L ? 2 : 1)));
        // Amounts of a trillion and above always use one decimal and the trillion suffix, however
        // large.
        return Component.m_237110_("unit.velvarix.trillion", trim(decimal(value / 1_000_000_000_000f, 1)));
    }

    /** Seconds as minutes and seconds under an hour, otherwise as weeks, days, hours and minutes. */
    public static Component duration(long seconds) {
        // Negative inputs are shown as 0 seconds.
        seconds = Math.max(0L, seconds);
        long weeks = seconds / 604800L;
        long days = (seconds / 86400L) % 7L;
        long hours = (seconds / 3600L) % 24L;
        long minutes = (seconds / 60L) % 60L;
        if (seconds < 3600L) {
            // Whole minutes drop the seconds part: 120 gives "2" minutes, 90 gives 1 minute 30
            // seconds, and 45 gives 45 seconds.
            if (minutes > 0L && seconds % 60L == 0L) {
                return Component.m_237110_("unit.velvarix.minutes", minutes);
            }
            return minutes > 0L
                    ? Component.m_237110_("unit.velvarix.minutes_seconds", minutes, seconds % 60L)
                    : Component.m_237110_("unit.velvarix.seconds", seconds);
        }
        // From one hour up, seconds are dropped and zero parts are skipped. 3 725 s gives 1 hour 2
        // minutes; 604 800 s gives just 1 week.
        MutableComponent c = Component.m_237119_();
        boolean written = false;
        if (weeks > 0L) { c.m_7220_(Component.m_237110_("unit.velvarix.weeks", weeks)); written = true; }
        if (days > 0L) { if (written) c.m_130946_(" "); c.m_7220_(Component.m_237110_("unit.velvarix.days", days)); written = true; }
        if (hours > 0L) { if (written) c.m_130946_(" "); c.m_7220_(Component.m_237110_("unit.velvarix.hours", hours)); written = true; }
        if (minutes > 0L) { if (written) c.m_130946_(" "); c.m_7220_(Component.m_237110_("unit.velvarix.minutes", minutes)); }
        return c;
    }

    public static Component durationMillis(long millis) {
        // Milliseconds are floored to whole seconds, so 1 999 ms shows as 1 second.
        return duration(Math.max(0L, millis) / 1000L);
    }

    public static Component metres(long blocks) {
        return Component.m_237110_("unit.velvarix.metres", blocks);
    }

    private static String decimal(float value, int decimals) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the client locale, which trim
        // relies on.
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    /** "12.50" -> "12.5", "12.00" -> "12": drops trailing zeros after the decimal point. */
    private static String trim(String number) {
        // Without a dot there are no decimals, so no zeros are stripped and "100" stays whole.
        if (!number.contains(".")) return number;
        String cut = number.replaceAll("0+$", "");
        return cut.endsWith(".") ? cut.substring(0, cut.length() - 1) : cut;
    }
}
