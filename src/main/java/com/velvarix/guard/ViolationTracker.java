package com.velvarix.guard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Violation points per player and per check type. The checks add points; the points drain
 * slowly, so a rare false flag fades while a cheat that keeps flagging climbs.
 *
 *   WARN_AT  — from this total on, each type is reported to staff and Discord (once per cooldown)
 *   KICK_AT  — reaching this total closes the session through {@link FishGuard}
 */
public final class ViolationTracker {
    private ViolationTracker() {}

    /** Total at which the session is closed; DiscordAlert's warnings show totals out of 60. */
    public static final int KICK_AT = 60;
    /** Total from which warnings go out. */
    static final int WARN_AT = 20;
    /** A type is warned about at most once in this many milliseconds. */
    private static final long WARN_COOLDOWN_MS = 30_000L;

    /** One player's points. */
    private static final class Sheet {
        /**
         * Insertion order, so summary lists types in the order they first scored since they were
         * last emptied.
         */
        final Map<String, Integer> points = new LinkedHashMap<>();
        final Map<String, Long> lastWarn = new HashMap<>();

        int total() {
            int sum = 0;
            for (int p : points.values()) sum += p;
            return sum;
        }
    }

    private static final Map<UUID, Sheet> SHEETS = new ConcurrentHashMap<>();

    /** Adds {@code points} of {@code type} to the player, warning or closing the session as the total demands. */
    public static void add(ServerPlayer player, String type, int points) {
        // Points for a session already closed go nowhere.
        if (points <= 0 || player.m_9232_()) return;
        UUID uuid = player.m_20148_();
        Sheet sheet = SHEETS.computeIfAbsent(uuid, k -> new Sheet());
        // merge returns the type's new running sum.
        int typePoints = sheet.points.merge(type, points, Integer::sum);
        int total = sheet.total();
        String name = player.m_36316_().getName();
        FishGuard.LOG.info("[FishGuard] {} +{} {} ({} of this type, {}/{} total)",
                name, points, type, typePoints, total, KICK_AT);

        // Checked before the warning, so the add that reaches 60 closes the session and does not
        // also warn.
        if (total >= KICK_AT) {
            // The sheet goes with the session; a player who comes back starts from zero.
            String detail = summary(sheet);
            SHEETS.remove(uuid);
            FishGuard.closeSession(player, type, detail, total);
            return;
        }
        if (total >= WARN_AT) {
            long now = System.currentTimeMillis();
            Long last = sheet.lastWarn.get(type);
            // The cooldown is per type and per player, on wall-clock time, not ticks.
            if (last == null || now - last >= WARN_COOLDOWN_MS) {
                sheet.lastWarn.put(type, now);
                DiscordAlert.warn(name, uuid, type, typePoints, total);
                FishGuard.tellStaff(player, type, typePoints, total);
            }
        }
    }

    /** Takes one point off every type of every player; emptied types and sheets are dropped. */
    static void decay() {
        for (Iterator<Sheet> sheets = SHEETS.values().iterator(); sheets.hasNext(); ) {
            Sheet sheet = sheets.next();
            // For example, SPEED:3 FLY:1 becomes SPEED:2. An emptied sheet also loses its warning
            // cooldowns.
            sheet.points.replaceAll((type, p) -> p - 1);
            sheet.points.values().removeIf(p -> p <= 0);
            if (sheet.points.isEmpty()) sheets.remove();
        }
    }

    /** The player's current total, 0 when clean. */
    public static int total(UUID uuid) {
        Sheet sheet = SHEETS.get(uuid);
        // No sheet means no points: it never scored, has decayed to nothing or was kicked.
        return sheet == null ? 0 : sheet.total();
    }

    /** The player's points by type, e.g. "SPEED:25 FLY:16"; empty when clean. */
    public static String summary(UUID uuid) {
        Sheet sheet = SHEETS.get(uuid);
        return sheet == null ? "" : summary(sheet);
    }

    private static String summary(Sheet sheet) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Integer> e : sheet.points.entrySet()) {
            if (out.length() > 0) out.append(' ');
            out.append(e.getKey()).append(':').append(e.getValue());
        }
        return out.toString();
    }

    /** Forgets the player's points (logout). */
    static void clear(UUID uuid) {
        SHEETS.remove(uuid);
    }
}
