package com.velvarix.battlepass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * The Pass challenge pools. Every period rolls from the pool, seeded by the day/week and the player
 * so the same player sees the same rolls across a restart.
 * Paid-only quests are added for premium players.
 */
public enum PassQuest {
    // Daily pool.
    CATCH15   (Period.DAY,  false, 15),
    TROPHY    (Period.DAY,  false, 1),
    BAIT25    (Period.DAY,  false, 25),
    /**
     * Time is counted in seconds: 45 * 60 = 2,700.
     */
    FISH_TIME (Period.DAY,  false, 45 * 60),
    SPOTS3    (Period.DAY,  false, 3),
    MORNING5  (Period.DAY,  false, 5),
    SELL30    (Period.DAY,  false, 30),
    FIRST     (Period.DAY,  false, 1),
    CHAIN3    (Period.DAY,  true,  3),
    SPECIES3  (Period.DAY,  true,  3),
    // Weekly pool.
    KG50      (Period.WEEK, false, 50_000),
    SMITH10   (Period.WEEK, false, 10),
    TRAVEL    (Period.WEEK, false, 15_000),
    TREASURE3 (Period.WEEK, false, 3),
    GROUNDBAIT150(Period.WEEK, false, 150),
    NIGHT10   (Period.WEEK, false, 10),
    SURVIVOR  (Period.WEEK, false, 3),
    UPGRADE3  (Period.WEEK, false, 3),
    // Paid capstone.
    MASTER    (Period.WEEK, true,  1);

    /**
     * There are eight free daily quests, so seven can be drawn without running out.
     */
    public static final int DAILY_BASE = 7;  // rolled daily quests; premium adds one paid quest
    /**
     * There are eight free weekly quests, so a premium roll of seven still fits.
     */
    public static final int WEEKLY_BASE = 6; // rolled weekly quests for free players; premium rolls one more and adds MASTER

    public final Period period;
    /** Premium-only quest. */
    public final boolean paidOnly;
    /** Completion target in the period's counter. */
    public final int target;

    public enum Period { DAY, WEEK }

    PassQuest(Period period, boolean paidOnly, int target) {
        this.period = period;
        this.paidOnly = paidOnly;
        this.target = target;
    }

    /** Lowercase quest id, used for progress keys and lang keys. */
    public String id() { return name().toLowerCase(java.util.Locale.ROOT); }

    public String titleKey() { return "pass.velvarix.quest." + id(); }

    public String textKey() { return "pass.velvarix.quest." + id() + ".text"; }

    /** XP awarded on completion; premium players earn more. */
    public int xp(boolean premium) {
        // MASTER pays the same for both tracks, since only premium players receive it.
        if (this == MASTER) return 175;
        if (period == Period.DAY) return premium ? 45 : 40;
        return premium ? 65 : 55;
    }

    public static PassQuest byId(String id) {
        for (PassQuest q : values()) if (q.id().equals(id)) return q;
        return null;
    }

    // ---------- period math (days roll at midnight UTC+3) ----------

    private static final long HOUR = 3_600_000L;

    public static long day(long nowMs) {
        // Adding three hours moves the rollover to midnight UTC+3; floorDiv keeps times before the
        // epoch on the right day.
        return Math.floorDiv(nowMs + 3 * HOUR, 24 * HOUR);
    }

    /** Offset so weeks start on Monday (day 0 of the epoch is a Thursday). */
    public static long week(long nowMs) {
        // Adding 3 shifts the boundary so day 4 (the first Monday) starts week 1.
        return Math.floorDiv(day(nowMs) + 3, 7);
    }

    /** Real time until the day rolls — drives the quest countdown. */
    public static long msToNextDay(long nowMs) {
        // The next day's start in shifted time, minus the three-hour shift, gives real epoch ms;
        // at the boundary itself this returns a full day.
        return (day(nowMs) + 1) * 24 * HOUR - 3 * HOUR - nowMs;
    }

    /** Real time until the week rolls. */
    public static long msToNextWeek(long nowMs) {
        // This undoes the +3 in week(): the first day of the next week in day numbers.
        long nextWeekDay = (week(nowMs) + 1) * 7 - 3;
        return nextWeekDay * 24 * HOUR - 3 * HOUR - nowMs;
    }

    /** A player's daily rolls for a day: 7 random + the day's paid-only quest, which sorts last. */
    public static List<PassQuest> daily(long day, UUID player, boolean premium) {
        List<PassQuest> pool = pool(Period.DAY);
        // The seed mixes the day and the player's high UUID bits so rolls are repeatable for that
        // player and day.
        Random random = new Random(day * 7919L ^ player.getMostSignificantBits() ^ 0x5ea5L);
        Collections.shuffle(pool, random);
        List<PassQuest> out = new ArrayList<>(pool.subList(0, DAILY_BASE));
        // Sorting in declaration order lets the appended paid quest always come last.
        out.sort(Comparator.naturalOrder());
        // The paid quest alternates on even and odd days rather than being drawn.
        out.add(Math.floorMod(day, 2) == 0 ? CHAIN3 : SPECIES3);
        if (!premium) out.removeIf(q -> q.paidOnly); // free players keep only the rolled quests
        return out;
    }

    public static List<PassQuest> weekly(long week, UUID player, boolean premium) {
        List<PassQuest> pool = pool(Period.WEEK);
        // The weekly seed uses the low UUID bits and a different multiplier from the daily one.
        Random random = new Random(week * 104_729L ^ player.getLeastSignificantBits() ^ 0x3eec1L);
        Collections.shuffle(pool, random);
        List<PassQuest> out = new ArrayList<>(pool.subList(0, premium ? WEEKLY_BASE + 1 : WEEKLY_BASE));
        out.sort(Comparator.naturalOrder());
        if (premium) out.add(MASTER);
        return out;
    }

    /** The paid-only quests for the given periods: the day's CHAIN3 or SPECIES3, and MASTER. */
    public static List<PassQuest> lockedFor(long day, long week, UUID player) {
        List<PassQuest> out = new ArrayList<>();
        out.add(Math.floorMod(day, 2) == 0 ? CHAIN3 : SPECIES3);
        out.add(MASTER);
        return out;
    }

    private static List<PassQuest> pool(Period period) {
        List<PassQuest> out = new ArrayList<>();
        for (PassQuest q : values()) if (q.period == period && !q.paidOnly) out.add(q);
        return out;
    }
}
