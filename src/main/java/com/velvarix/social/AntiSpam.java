package com.velvarix.social;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The "you're typing too fast" / "stop repeating yourself" wall. A soft warning
 * first, then a mute that grows harsher for repeat offenders. Staff never
 * trip it. State is in-memory — a restart clears strikes.
 */
public final class AntiSpam {
    /** Saying lines without break: this many inside the window trips it. */
    private static final long BURST_WINDOW = 6_000L;
    /**
     * Example: a sixth line within 6 seconds of five earlier ones trips the burst check on the
     * fifth line already, since the count includes the current line.
     */
    private static final int BURST = 5;

    /** The same line said over and over (punctuation and spaces dropped first). */
    private static final long REPEAT_WINDOW = 30_000L;
    /**
     * Three identical normalized lines within 30 seconds trip the check, counting the current
     * line.
     */
    private static final int REPEATS = 3;

    /** Strikes age out after this long, so a once-in-a-while slip doesn't stack forever. */
    private static final long STRIKE_MEMORY = 10L * 60 * 1000;

    private static final class Seen {
        final Deque<Long> times = new ArrayDeque<>();
        final Deque<long[]> sameAt = new ArrayDeque<>();
        String last = "";
        int strikes;
        long lastStrike;
    }

    /**
     * A plain HashMap, so callers are assumed to be on one thread, the server chat thread.
     */
    private static final Map<UUID, Seen> SEEN = new HashMap<>();

    private AntiSpam() {}

    /**
     * Record this line and decide. Returns true when the chat event must be
     * cancelled — either a warning was given or a mute was applied.
     */
    public static boolean blocks(ServerPlayer player, String text) {
        // Staff are not recorded at all, so they build no history.
        if (Moderation.staff(player)) return false;

        long now = System.currentTimeMillis();
        Seen seen = SEEN.computeIfAbsent(player.m_20148_(), u -> new Seen());

        // burst: too many lines in a few seconds
        seen.times.addLast(now);
        while (!seen.times.isEmpty() && now - seen.times.peekFirst() > BURST_WINDOW) {
            seen.times.pollFirst();
        }

        // repeat: the same line again and again
        String norm = text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
        // Only consecutive repeats count; any different line resets the repeat run.
        if (!norm.equals(seen.last)) {
            seen.last = norm;
            seen.sameAt.clear();
        }
        seen.sameAt.addLast(new long[]{now});
        while (!seen.sameAt.isEmpty() && now - seen.sameAt.peekFirst()[0] > REPEAT_WINDOW) {
            seen.sameAt.pollFirst();
        }

        boolean spam = seen.times.size() >= BURST
                || (!norm.isEmpty() && seen.sameAt.size() >= REPEATS);
        if (!spam) return false;

        // Both windows are cleared after a strike, so one spam burst yields one strike rather than
        // one per extra line.
        seen.times.clear();
        seen.sameAt.clear();
        // A strike older than 10 minutes resets the count, so the next offence is only a warning
        // again.
        if (now - seen.lastStrike > STRIKE_MEMORY) seen.strikes = 0;
        seen.strikes++;
        seen.lastStrike = now;

        if (seen.strikes == 1) {
            player.m_213846_(Component.m_237115_("chat.velvarix.spam_warning")
                    .m_130940_(ChatFormatting.GOLD));
            return true;
        }
        // Second strike gives 5 minutes, third and later 30 minutes. The first strike only warns.
        long term = seen.strikes == 2 ? 5L * 60_000 : 30L * 60_000;
        Moderation.mute(player.f_8924_.m_129893_(),
                new Moderation.Target(player.m_20148_(), player.m_36316_().getName()),
                term, Component.m_237115_("chat.velvarix.spam_reason").getString());
        return true;
    }

    /** Drop a player's history. */
    public static void forget(UUID player) {
        SEEN.remove(player);
    }
}
