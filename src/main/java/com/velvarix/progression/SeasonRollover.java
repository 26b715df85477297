package com.velvarix.progression;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.economy.Premium;
import com.velvarix.feed.FeedKind;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CFeed;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Ratings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Pays out a finished season's top ten and announces who won it.
 *
 * <h3>Idempotent across restarts</h3>
 * <p>Whether a season has been paid is written to {@code fc_meta}, not held in memory,
 * so a restart does not pay a season again.
 *
 * <p>{@link SeasonNames#prize} is consulted per rank and awards only what the table says.
 */
public final class SeasonRollover {

    private SeasonRollover() {
    }

    /** How many places get paid. */
    private static final int PLACES = 10;

    /** Meta key recording which season was last paid, so a restart cannot pay it twice. */
    private static final String KEY = "rating_paid_season";

    /** In-memory mirror of the row so the hot path asks no questions. */
    private static int paidThrough = -1;

    /**
     * Stops a second read from starting while one is in flight; it is only cleared on the server
     * thread.
     */
    private static boolean checking;

    /** Drop the mirror so a re-initialization re-reads {@code fc_meta}. */
    public static void reset() {
        paidThrough = -1;
        checking = false;
    }

    /**
     * Cheap once {@link #paidThrough} is populated and current: then a call is an int
     * comparison.
     */
    public static void tick(MinecraftServer server) {
        if (!Database.isOpen() || checking) {
            return;
        }

        int current = RatingSeason.current();

        // Nothing is owed once every finished season has been paid.
        if (paidThrough >= 0 && paidThrough >= current - 1) {
            return;
        }

        checking = true;
        Database.get().read(SeasonRollover::readPaidThrough)
                .exceptionally(e -> {
                    VelvaRix.LOGGER.warn("[VelvaRix] could not read the last paid season", e);
                    return null;
                })
                .thenAccept(last -> server.execute(() -> {
                    checking = false;
                    if (last == null) {
                        return; // Read failed; try again on a later tick.
                    }

                    // No record means nothing earlier is owed: start paying from the
                    // current season.
                    int settled = last == NEVER ? (paidThrough >= 0 ? paidThrough : current - 1) : last;
                    paidThrough = Math.max(paidThrough, settled);

                    if (paidThrough >= current - 1) {
                        // Nothing owed, but a fresh install still needs the record written.
                        writePaidThrough(paidThrough);
                        return;
                    }

                    // Pay every season between the record and the previous one.
                    for (int s = paidThrough + 1; s < current; s++) {
                        award(server, s);
                    }
                }));
    }

    /**
     * A sentinel no real season number can take, since seasons count from 1.
     */
    private static final int NEVER = Integer.MIN_VALUE;

    /** Reads the last paid season, or {@link #NEVER} when there is no usable row. */
    private static Integer readPaidThrough(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT v FROM fc_meta WHERE k = ?")) {
            ps.setString(1, KEY);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return NEVER;
                }
                try {
                    return Integer.parseInt(rs.getString(1));
                } catch (NumberFormatException corrupt) {
                    // A malformed value counts as no record.
                    return NEVER;
                }
            }
        }
    }

    private static void award(MinecraftServer server, int season) {
        Ratings.top(season, PLACES).exceptionally(e -> {
            VelvaRix.LOGGER.warn("[VelvaRix] could not read season {}", season, e);
            return List.of();
        }).thenAccept(rows -> server.execute(() -> {
            // Pay first, then mark the season paid.
            boolean paying = !rows.isEmpty();
            if (paying) {
                pay(server, season, rows);
            }
            // max() keeps the mark from moving backward when several seasons finish out of order.
            paidThrough = Math.max(paidThrough, season);
            writePaidThrough(paidThrough);
        }));
    }

    private static void pay(MinecraftServer server, int season, List<Ratings.Row> rows) {
        // Credit everyone on the board, online or not.
        for (Ratings.Row r : rows) {
            // Ranks above PLACES get nothing, on top of the prize table's own limit.
            long fc = prizeFor(r.rank());
            if (fc <= 0) {
                continue;
            }
            try {
                Premium.grant(java.util.UUID.fromString(r.uuid()), fc, "season", Integer.toString(season));
            } catch (IllegalArgumentException bad) {
                VelvaRix.LOGGER.warn("[VelvaRix] season {}: bad uuid on the board: {}", season, r.uuid());
            }
        }

        // Assumes rows come sorted by rank; callers only reach here with a non-empty list.
        Ratings.Row winner = rows.get(0);
        Component line = Component.m_237110_("rating.velvarix.season_over",
                season,
                Component.m_237113_(winner.name() == null ? "?" : winner.name())
                        .m_130940_(net.minecraft.ChatFormatting.AQUA),
                Units.count(winner.points(), "point"));

        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            sp.m_213846_(line);
            FCNetwork.toPlayer(sp, new S2CFeed(FeedKind.HARBOUR, line));
            sp.m_9236_().m_5594_(null, sp.m_20183_(), net.minecraft.sounds.SoundEvents.f_12275_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1f);
        }

        VelvaRix.LOGGER.info("[VelvaRix] season {} settled: {} places paid, {} won it with {}",
                season, rows.size(), winner.name(), winner.points());
    }

    private static long prizeFor(int rank) {
        // A bad uuid is skipped and logged; the other places are still paid.
        return rank <= PLACES ? SeasonNames.prize(rank) : 0L;
    }

    private static void writePaidThrough(int season) {
        Database.get().write(c -> {
            // Delete then insert, so there is exactly one row per key.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM fc_meta WHERE k = ?")) {
                ps.setString(1, KEY);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO fc_meta (k, v) VALUES (?, ?)")) {
                ps.setString(1, KEY);
                ps.setString(2, Integer.toString(season));
                ps.executeUpdate();
            }
            return null;
        });
    }

}
