/*
 * Issues, stores and enforces player punishments (mute, warn, kick, ban) and player reports, and
 * keeps every record in the fc_punish and fc_report tables through Database. Staff levels come
 * from level(), which combines the player's rank with operator checks; outranks() and maxTerm()
 * give the limits that a caller can test, since the action methods check neither themselves. Each
 * action writes a row through insert(), tells the target if online, and sends a two-line card to
 * all players through card(). Active mutes are the only state held in memory: loadMutes() fills
 * MUTES when the server starts, mute() and unmute() keep it current, and muted() drops expired
 * entries. Bans are not cached; they are looked up on each login and enforced by disconnecting the
 * player.
 */
package com.velvarix.social;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.server.db.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The punishment and report system.
 *
 * <p>Reports and punishments are written to the database, so they survive
 * restarts.</p>
 *
 * <p>There is a hierarchy of staff: Helper, Moderator, Administrator and
 * Owner. The level is read from the player's rank, and operators are raised
 * to the upper levels. Every action is limited by what the moderator is
 * allowed to do and he can never punish somebody his level or above.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Moderation {

    /** Rank levels, from lowest to highest. */
    public static final int HELPER = 1;
    /**
     * The levels are compared numerically, so their order matters: outranks() needs a strictly
     * higher number, and staff() treats anything from HELPER upwards as staff. Level 0 is an
     * ordinary player.
     */
    public static final int MODERATOR = 2;
    public static final int ADMIN = 3;
    public static final int OWNER = 4;

    /** Three warnings in 24 hours mute the player automatically. */
    private static final int WARNS_TO_MUTE = 3;
    /**
     * The length of the automatic mute that warn() issues, one hour.
     */
    private static final long AUTO_MUTE_MS = 60L * 60 * 1000;

    /** The longest mute a Helper can issue. */
    private static final long HELPER_MUTE_MAX = 60L * 60 * 1000;
    /** The longest punishment a Moderator can issue. */
    private static final long MODERATOR_MAX = 7L * 24 * 60 * 60 * 1000;

    /**
     * The id of each kind is what goes into the kind column of fc_punish, and the SQL filters
     * compare against the same literals ('mute', 'ban', 'warn').
     */
    public enum Kind {
        MUTE("mute"),
        WARN("warn"),
        KICK("kick"),
        BAN("ban");

        final String id;

        Kind(String id) {
            this.id = id;
        }

        /**
         * Any id that matches no kind, including null, is read as WARN rather than failing, so a
         * row with an unknown kind still loads.
         */
        static Kind byId(String id) {
            for (Kind kind : values()) {
                if (kind.id.equals(id)) {
                    return kind;
                }
            }
            return WARN;
        }
    }

    /** One punishment record, active or already expired. */
    public record Punishment(long id, UUID target, String targetName, Kind kind, String reason,
                             String byName, long at, long until, boolean lifted) {
        /** {@code true} while the punishment is still in effect at {@code now}. */
        boolean activeAt(long now) {
            // An until of 0 or less means permanent. For example, with until = 1000 the record is
            // active at now = 999 but not at now = 1000; once lifted is true it is never active,
            // whatever until holds.
            return !lifted && (until <= 0 || until > now);
        }
    }

    /** One report from a player about another. */
    public record Report(long id, String reporter, String target, String reason, long at) {
    }

    /** Active mutes cached in memory, keyed by player. */
    private static final Map<UUID, Punishment> MUTES = new ConcurrentHashMap<>();

    /**
     * Only static members; the class is never instantiated.
     */
    private Moderation() {
    }

    // ---------------------------------------------------------------------
    // LEVELS
    // ---------------------------------------------------------------------

    /**
     * The level of a player on this server. It comes from the rank he holds.
     * An operator with permission level 4 gets the top level, one with level 2
     * at least the administrator level.
     */
    public static int level(ServerPlayer player) {
        // Rank constants are mapped one to one onto the numeric levels; any other rank gives 0.
        int byRank = switch (Ranks.of(player)) {
            case HELPER -> HELPER;
            case MODERATOR -> MODERATOR;
            case ADMIN -> ADMIN;
            case OWNER -> OWNER;
            default -> 0;
        };
        // The operator checks override the rank: the first one returns the top level outright. In
        // the second, a player whose rank gives MODERATOR (2) gets Math.max(2, ADMIN) = 3, while
        // an OWNER rank stays 4.
        if (player.m_20310_(4)) {
            return OWNER;
        }
        if (player.m_20310_(2)) {
            return Math.max(byRank, ADMIN);
        }
        return byRank;
    }

    /** The level of the command source. The server console has the top level. */
    public static int level(CommandSourceStack source) {
        // A source with no player behind it, such as the console, is given OWNER.
        ServerPlayer player = source.m_230896_();
        return player == null ? OWNER : level(player);
    }

    /** The level of a player, online or not; offline players are read from their saved rank. */
    public static int levelOf(MinecraftServer server, UUID uuid) {
        // An online player goes through level(ServerPlayer), so operator status counts; for an
        // offline player only the saved rank is used.
        ServerPlayer online = server.m_6846_().m_11259_(uuid);
        if (online != null) {
            return level(online);
        }
        Rank rank = Ranks.granted(uuid);
        // The rank may not be in memory yet for an offline account, so it is loaded once and read
        // again; if it is still null the account counts as level 0.
        if (rank == null) {
            Ranks.load(uuid);
            rank = Ranks.granted(uuid);
        }
        if (rank == null) {
            return 0;
        }
        // Same mapping as in level(ServerPlayer), without the operator checks.
        return switch (rank) {
            case HELPER -> HELPER;
            case MODERATOR -> MODERATOR;
            case ADMIN -> ADMIN;
            case OWNER -> OWNER;
            default -> 0;
        };
    }

    public static boolean staff(ServerPlayer player) {
        return level(player) >= HELPER;
    }

    /** The badge shown next to a staff name in chat. */
    public static Component title(int level) {
        // Any level outside 1 to 4, including 0, gets the plain player key.
        String key = switch (level) {
            case HELPER -> "rank.velvarix.helper";
            case MODERATOR -> "rank.velvarix.moderator";
            case ADMIN -> "rank.velvarix.admin";
            case OWNER -> "rank.velvarix.owner";
            default -> "rank.velvarix.player";
        };
        return Component.m_237115_(key);
    }

    /**
     * The longest term a given level may issue for a given kind, in milliseconds;
     * {@code -1} means no limit and {@code 0} means not allowed.
     */
    public static long maxTerm(int level, Kind kind) {
        // ADMIN and OWNER have no limit for any kind. A Moderator gets seven days for every kind,
        // including kicks and warnings.
        if (level >= ADMIN) {
            return -1;
        }
        if (level >= MODERATOR) {
            return MODERATOR_MAX;
        }
        // A Helper may only mute, for at most an hour; for example maxTerm(HELPER, Kind.BAN) is 0.
        // Note that 0 here means not allowed, while parseTerm() uses 0 for permanent.
        if (level >= HELPER && kind == Kind.MUTE) {
            return HELPER_MUTE_MAX;
        }
        return 0;
    }

    // ---------------------------------------------------------------------
    // STORE
    // ---------------------------------------------------------------------

    /**
     * Parses a term such as {@code 30m}, {@code 12h}, {@code 3d} or {@code perm}.
     *
     * @return the duration in milliseconds, {@code 0} for a permanent punishment,
     *         or {@code -1} when the term cannot be read
     */
    public static long parseTerm(String raw) {
        // A null input gives the same result as an unreadable term.
        if (raw == null) {
            return -1;
        }
        // Trimming and lower-casing let " 3D " read the same as "3d".
        String s = raw.trim().toLowerCase(java.util.Locale.ROOT);
        // Permanent words return 0 before the length check, so they need no unit letter.
        if (s.equals("perm") || s.equals("навсегда") || s.equals("forever")) {
            return 0;
        }
        // At least one digit and one unit letter are needed, so a bare "h" or an empty string
        // gives -1.
        if (s.length() < 2) {
            return -1;
        }
        // The last character is the unit and everything before it must be a whole number; "1.5h"
        // fails to parse and gives -1.
        char unit = s.charAt(s.length() - 1);
        long n;
        try {
            n = Long.parseLong(s.substring(0, s.length() - 1));
        } catch (NumberFormatException e) {
            return -1;
        }
        // Zero and negative amounts are rejected, so "0m" or "-5m" give -1 rather than 0 and are
        // never mistaken for a permanent term.
        if (n <= 0) {
            return -1;
        }
        // Latin and Cyrillic unit letters are both accepted.
        return switch (unit) {
            // Each unit multiplies into milliseconds: "12h" gives 12 × 3,600,000 = 43,200,000, and
            // "2w" gives 1,209,600,000. An unknown letter such as 'y' gives -1.
            case 's', 'с' -> n * 1000L;
            case 'm', 'м' -> n * 60_000L;
            case 'h', 'ч' -> n * 3_600_000L;
            case 'd', 'д' -> n * 86_400_000L;
            case 'w', 'н' -> n * 604_800_000L;
            default -> -1;
        };
    }

    /** Human readable length of a term. */
    public static Component term(long until) {
        // The argument is an end timestamp, not a duration; 0 or less means permanent.
        if (until <= 0) {
            return Component.m_237115_("mod.velvarix.forever");
        }
        // Shows the time still left from now, so the same punishment prints a shorter term the
        // later this is called.
        return Units.durationMillis(until - System.currentTimeMillis());
    }

    /** Loads active mutes back into memory on startup. */
    public static void loadMutes() {
        // The cache is emptied first, so a closed database or failed read leaves no mutes rather
        // than stale ones.
        MUTES.clear();
        if (!Database.isOpen()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Only unlifted mutes that are permanent (until = 0) or end after now are read back, so
        // expired rows never enter the cache.
        List<Punishment> active = Database.get().readForLogin(connection -> {
            List<Punishment> out = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT id, uuid, name, kind, reason, by_name, at, until, lifted_at"
                            + " FROM fc_punish WHERE kind = 'mute' AND lifted_at IS NULL"
                            + " AND (until = 0 OR until > ?)")) {
                ps.setLong(1, now);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(row(rs));
                    }
                }
            }
            return out;
        });
        // A null result from the read leaves the cache empty.
        if (active != null) {
            for (Punishment p : active) {
                MUTES.put(p.target(), p);
            }
        }
    }

    /**
     * Reads columns by position, so every SELECT that feeds it must list the same nine columns in
     * the same order. The record counts as lifted whenever lifted_at is not NULL.
     */
    private static Punishment row(ResultSet rs) throws SQLException {
        return new Punishment(rs.getLong(1), UUID.fromString(rs.getString(2)), rs.getString(3),
                Kind.byId(rs.getString(4)), rs.getString(5), rs.getString(6), rs.getLong(7),
                rs.getLong(8), rs.getObject(9) != null);
    }

    /** The active mute for a player, or {@code null}. */
    public static Punishment muted(UUID uuid) {
        // Expiry is checked lazily on lookup: an entry whose time has passed is removed here and
        // null is returned, so no background cleanup is needed.
        Punishment p = MUTES.get(uuid);
        if (p == null) {
            return null;
        }
        if (!p.activeAt(System.currentTimeMillis())) {
            MUTES.remove(uuid);
            return null;
        }
        return p;
    }

    /** The active ban for a player, or {@code null}. */
    public static Punishment banned(UUID uuid) {
        // Unlike mutes, bans are not cached; each call queries the database and returns the newest
        // active ban by issue time, or null when the database is closed or no active ban exists.
        if (!Database.isOpen()) {
            return null;
        }
        long now = System.currentTimeMillis();
        return Database.get().readForLogin(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT id, uuid, name, kind, reason, by_name, at, until, lifted_at"
                            + " FROM fc_punish WHERE uuid = ? AND kind = 'ban' AND lifted_at IS NULL"
                            + " AND (until = 0 OR until > ?) ORDER BY at DESC LIMIT 1")) {
                ps.setString(1, uuid.toString());
                ps.setLong(2, now);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? row(rs) : null;
                }
            }
        });
    }

    /** The latest punishments handed to a player, newest first, at most {@code limit}. */
    public static List<Punishment> history(UUID uuid, int limit) {
        // Lifted and expired records are included; an empty list is returned when the database is
        // closed or the read gives null.
        if (!Database.isOpen()) {
            return List.of();
        }
        List<Punishment> rows = Database.get().readForLogin(connection -> {
            List<Punishment> out = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT id, uuid, name, kind, reason, by_name, at, until, lifted_at"
                            + " FROM fc_punish WHERE uuid = ? ORDER BY at DESC LIMIT ?")) {
                ps.setString(1, uuid.toString());
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(row(rs));
                    }
                }
            }
            return out;
        });
        return rows == null ? List.of() : rows;
    }

    /** How many warnings a player got since {@code since}. */
    private static int warnsSince(UUID uuid, long since) {
        // Counts rows issued strictly after since and not lifted; a closed database or a null read
        // counts as 0.
        if (!Database.isOpen()) {
            return 0;
        }
        Integer n = Database.get().readForLogin(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT COUNT(*) FROM fc_punish WHERE uuid = ? AND kind = 'warn' AND at > ?"
                            + " AND lifted_at IS NULL")) {
                ps.setString(1, uuid.toString());
                ps.setLong(2, since);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        });
        return n == null ? 0 : n;
    }

    /**
     * Writes one fc_punish row; lifted_at is not set, so the new row counts as active. With a
     * closed database the call does nothing and the action still goes ahead in game.
     */
    private static void insert(UUID target, String targetName, Kind kind, String reason,
                               UUID by, String byName, long at, long until) {
        if (!Database.isOpen()) {
            return;
        }
        Database.get().write(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO fc_punish (uuid, name, kind, reason, by_uuid, by_name, at, until)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, target.toString());
                ps.setString(2, targetName);
                ps.setString(3, kind.id);
                ps.setString(4, reason);
                // A console source has no UUID, so by_uuid is stored as NULL while by_name still
                // holds the printed name.
                ps.setString(5, by == null ? null : by.toString());
                ps.setString(6, byName);
                ps.setLong(7, at);
                ps.setLong(8, until);
                ps.executeUpdate();
            }
            return null;
        });
    }

    /** Marks every active punishment of a kind as lifted. */
    private static boolean lift(UUID target, Kind kind, String byName) {
        // Returns false when the database is closed, so unmute() and unban() report that nothing
        // was lifted.
        if (!Database.isOpen()) {
            return false;
        }
        long now = System.currentTimeMillis();
        Integer changed;
        // The caller waits up to five seconds for the update; a timeout or any other failure is
        // logged and counts as nothing lifted.
        try {
            // Only rows still in effect are marked, with the same time condition as the reads, so
            // already expired punishments keep lifted_at NULL.
            changed = Database.get().read(connection -> {
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE fc_punish SET lifted_at = ?, lifted_by = ?"
                                + " WHERE uuid = ? AND kind = ? AND lifted_at IS NULL"
                                + " AND (until = 0 OR until > ?)")) {
                    ps.setLong(1, now);
                    ps.setString(2, byName);
                    ps.setString(3, target.toString());
                    ps.setString(4, kind.id);
                    ps.setLong(5, now);
                    return ps.executeUpdate();
                }
            }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not lift a punishment", e);
            return false;
        }
        // True when at least one row was changed; several active rows of the same kind are all
        // lifted at once.
        return changed != null && changed > 0;
    }

    // ---------------------------------------------------------------------
    // ACTIONS
    // ---------------------------------------------------------------------

    /** A punishable account, online or offline. */
    public record Target(UUID uuid, String name) {
    }

    /**
     * Finds the account by name. Online players resolve directly, offline
     * ones through the server's profile cache.
     */
    public static Target resolve(MinecraftServer server, String name) {
        // Online lookup first, which also yields the name as the player's profile holds it.
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) {
            return new Target(online.m_20148_(), online.m_36316_().getName());
        }
        // Without a profile cache an offline name cannot be resolved, and null is returned just as
        // for an unknown name.
        if (server.m_129927_() == null) {
            return null;
        }
        return server.m_129927_().m_10996_(name)
                .map(profile -> new Target(profile.getId(), profile.getName()))
                .orElse(null);
    }

    /** The name of the moderator as it is printed in messages. */
    private static String byName(CommandSourceStack source) {
        // The console gets a fixed name, which is what insert() stores as by_name for console
        // actions.
        ServerPlayer player = source.m_230896_();
        return player == null ? "Консоль" : player.m_36316_().getName();
    }

    private static UUID byUuid(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        return player == null ? null : player.m_20148_();
    }

    /** True when {@code source} is allowed to punish {@code target}. */
    public static boolean outranks(CommandSourceStack source, Target target) {
        // The console check comes first, so it passes even where a player check would fail.
        if (source.m_230896_() == null) {
            return true; // The console punishes everyone.
        }
        if (source.m_230896_().m_20148_().equals(target.uuid())) {
            return false; // You can never punish yourself.
        }
        // Strictly greater, so equals are protected: an ADMIN (3) cannot punish another ADMIN,
        // while an OWNER (4) can. The target's level is looked up even when he is offline.
        return level(source) > levelOf(source.m_81377_(), target.uuid());
    }

    // --- actions ---

    /**
     * Mutes a player.
     *
     * @param term the duration in milliseconds, {@code 0} for a permanent mute
     */
    public static void mute(CommandSourceStack source, Target target, long term, String reason) {
        // A term of 0 or less gives until = 0, a permanent mute; otherwise a 30-minute term issued
        // at now gives until = now + 1,800,000.
        long now = System.currentTimeMillis();
        long until = term <= 0 ? 0 : now + term;
        // The row is written first, then the cache is updated at once, so muted() sees the mute
        // without waiting for a reload. The cached copy carries id 0 because the new row's key is
        // not read back.
        insert(target.uuid(), target.name(), Kind.MUTE, reason, byUuid(source), byName(source),
                now, until);
        MUTES.put(target.uuid(), new Punishment(0, target.uuid(), target.name(), Kind.MUTE,
                reason, byName(source), now, until, false));

        // An offline target gets no message; the database row and the cache still apply when he
        // joins.
        ServerPlayer online = source.m_81377_().m_6846_().m_11259_(target.uuid());
        if (online != null) {
            online.m_213846_(Component.m_237110_("mod.velvarix.you_muted",
                    term(until), reason).m_130940_(ChatFormatting.RED));
        }
        card(source, Kind.MUTE, target.name(), term(until), reason);
    }

    /** Removes a mute. */
    public static boolean unmute(CommandSourceStack source, Target target) {
        // The cache entry is dropped before the database update and whatever its result, so the
        // in-memory mute ends even if lift() fails.
        MUTES.remove(target.uuid());
        boolean had = lift(target.uuid(), Kind.MUTE, byName(source));
        ServerPlayer online = source.m_81377_().m_6846_().m_11259_(target.uuid());
        // The player message and the public card are only sent when a row was actually lifted; the
        // return value tells the caller the same.
        if (online != null && had) {
            online.m_213846_(Component.m_237115_("mod.velvarix.you_unmuted")
                    .m_130940_(ChatFormatting.GREEN));
        }
        if (had) {
            card(source, null, target.name(), Component.m_237115_("mod.velvarix.card.unmute"), null);
        }
        return had;
    }

    /** Warns a player and mutes him automatically after three warnings a day. */
    public static void warn(CommandSourceStack source, Target target, String reason) {
        // Warnings count over a sliding 24-hour window ending now.
        long now = System.currentTimeMillis();
        // The count is taken before the new row is written, so adding 1 includes the current
        // warning. With two earlier unlifted warnings in the window, warns is 3.
        int warns = warnsSince(target.uuid(), now - 86_400_000L) + 1;
        // A warning has no duration; until is set to the issue time.
        insert(target.uuid(), target.name(), Kind.WARN, reason, byUuid(source), byName(source),
                now, now);

        ServerPlayer online = source.m_81377_().m_6846_().m_11259_(target.uuid());
        if (online != null) {
            online.m_213846_(Component.m_237110_("mod.velvarix.you_warned",
                    reason, byName(source)).m_130940_(ChatFormatting.GOLD));
            // Besides the chat line, the online target hears a sound.
            online.m_6330_(SoundEvents.f_12209_.m_203334_(), SoundSource.PLAYERS, 1.0f, 0.6f);
        }
        // The card shows the running count against the limit, for example 3 of 3.
        card(source, Kind.WARN, target.name(),
                Component.m_237110_("mod.velvarix.card.warn_count", warns, WARNS_TO_MUTE),
                reason);

        // At the limit the player is muted for an hour through mute(), under the same source,
        // unless a mute is already active; a fourth warning later the same day mutes again only if
        // that mute has ended.
        if (warns >= WARNS_TO_MUTE && muted(target.uuid()) == null) {
            mute(source, target, AUTO_MUTE_MS,
                    Component.m_237110_("mod.velvarix.auto_mute_reason", warns).getString());
        }
    }

    /** Kicks an online player from the server. */
    public static void kick(CommandSourceStack source, ServerPlayer target, String reason) {
        // A kick needs the player online; its row has until 0, the same value a permanent
        // punishment uses.
        insert(target.m_20148_(), target.m_36316_().getName(), Kind.KICK, reason,
                byUuid(source), byName(source), System.currentTimeMillis(), 0);
        // Disconnects the player with the reason and the issuer's name.
        target.f_8906_.m_9942_(Component.m_237110_("mod.velvarix.kick_screen",
                reason, byName(source)));
        // No detail is passed, so the card's first line has no term.
        card(source, Kind.KICK, target.m_36316_().getName(), null, reason);
    }

    /**
     * Bans a player. He can be offline.
     *
     * @param term the duration in milliseconds, {@code 0} for a permanent ban
     */
    public static void ban(CommandSourceStack source, Target target, long term, String reason) {
        long now = System.currentTimeMillis();
        // Same until rule as mute(): 0 or less gives a permanent ban.
        long until = term <= 0 ? 0 : now + term;
        // The row is what enforces the ban: an offline target is stopped by onLoginBan() at his
        // next login.
        insert(target.uuid(), target.name(), Kind.BAN, reason, byUuid(source), byName(source),
                now, until);

        ServerPlayer online = source.m_81377_().m_6846_().m_11259_(target.uuid());
        if (online != null) {
            // An online target is disconnected at once with the same screen a later login attempt
            // would show; the record built here carries id 0 and is not stored.
            online.f_8906_.m_9942_(banScreen(new Punishment(0, target.uuid(), target.name(),
                    Kind.BAN, reason, byName(source), now, until, false)));
        }
        card(source, Kind.BAN, target.name(), term(until), reason);
    }

    /** Pardons a banned player. */
    public static boolean unban(CommandSourceStack source, Target target) {
        // Unlike unmute(), there is no cache to clear, since bans are read from the database each
        // time.
        boolean had = lift(target.uuid(), Kind.BAN, byName(source));
        if (had) {
            card(source, null, target.name(), Component.m_237115_("mod.velvarix.card.unban"), null);
        }
        return had;
    }

    /**
     * The term argument shows the time left, or the permanent text when until is 0 or less.
     */
    private static Component banScreen(Punishment ban) {
        return Component.m_237110_("mod.velvarix.ban_screen",
                ban.reason(), ban.byName(), term(ban.until()));
    }

    // ---------------------------------------------------------------------
    // REPORTS
    // ---------------------------------------------------------------------

    /** Saves a report and tells every staff member who is online. */
    public static void report(ServerPlayer from, Target target, String reason) {
        // The report row is written only when the database is open; the staff notices below go out
        // either way.
        long now = System.currentTimeMillis();
        if (Database.isOpen()) {
            Database.get().write(connection -> {
                try (PreparedStatement ps = connection.prepareStatement(
                        "INSERT INTO fc_report (reporter, target, reason, at)"
                                + " VALUES (?, ?, ?, ?)")) {
                    ps.setString(1, from.m_36316_().getName());
                    ps.setString(2, target.name());
                    ps.setString(3, reason);
                    ps.setLong(4, now);
                    ps.executeUpdate();
                }
                return null;
            });
        }

        // Counts the staff who received the notice; the count later picks the reply to the
        // reporter.
        int online = 0;
        for (ServerPlayer staff : from.f_8924_.m_6846_().m_11314_()) {
            if (!staff(staff)) {
                continue;
            }
            online++;
            // Clicking the notice fills the chat box with a history command for the reported name,
            // without running it.
            staff.m_213846_(Component.m_237110_("mod.velvarix.report_in",
                    from.m_36316_().getName(), target.name(), reason).m_130938_(style -> style
                    .m_178520_(0xF2C75C)
                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/history " + target.name()))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                            Component.m_237115_("mod.velvarix.report_click")))));
            staff.m_6330_(SoundEvents.f_12216_.m_203334_(), SoundSource.PLAYERS, 0.8f, 1.6f);
        }

        // Mirror the report to Discord as well.
        ReportWebhook.send(from, target.name(), reason);

        // The reply key depends on two things. With staff online and the webhook configured the
        // reporter gets report_sent_discord; with no staff online and no webhook he gets
        // report_saved. The staff count is passed to every key.
        boolean discord = ReportWebhook.configured();
        String key = online > 0
                ? (discord ? "mod.velvarix.report_sent_discord" : "mod.velvarix.report_sent")
                : (discord ? "mod.velvarix.report_discord" : "mod.velvarix.report_saved");
        from.m_213846_(Component.m_237110_(key, online)
                .m_130940_(ChatFormatting.GREEN));
    }

    /** The newest reports, newest first. */
    public static List<Report> reports(int limit) {
        // Returns an empty list when the database is closed or the read gives null; otherwise at
        // most limit rows, newest first.
        if (!Database.isOpen()) {
            return List.of();
        }
        List<Report> rows = Database.get().readForLogin(connection -> {
            List<Report> out = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT id, reporter, target, reason, at FROM fc_report"
                            + " ORDER BY at DESC LIMIT ?")) {
                ps.setInt(1, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new Report(rs.getLong(1), rs.getString(2), rs.getString(3),
                                rs.getString(4), rs.getLong(5)));
                    }
                }
            }
            return out;
        });
        return rows == null ? List.of() : rows;
    }

    // ---------------------------------------------------------------------
    // NOTIFICATIONS
    // ---------------------------------------------------------------------

    /**
     * The public record of a moderation action: one coloured card sent to all
     * players. Hovering the player's name shows a description and a hint on
     * reporting.
     */
    private static void card(CommandSourceStack source, Kind kind, String target,
                             Component detail, String reason) {
        // The card goes to every online player, not only staff, and is also written to the log.
        MinecraftServer server = source.m_81377_();
        // A null kind means a lifted punishment; unmute() and unban() pass null and get the shared
        // lifted colour and label.
        int accent = kind == null ? 0x6FC98A : switch (kind) {
            case MUTE -> 0xE2727C;
            case WARN -> 0xF2C75C;
            case KICK -> 0xE8963C;
            case BAN -> 0xE5404B;
        };
        // The label key is built from the enum name, so Kind.BAN gives "mod.velvarix.card.ban" and
        // its hover text "mod.velvarix.card.ban.hover"; a new Kind needs matching language keys.
        String label = kind == null ? "mod.velvarix.card.lifted"
                : "mod.velvarix.card." + kind.name().toLowerCase(java.util.Locale.ROOT);

        // The same coloured bar starts both lines, so the two lines read as one card.
        Component bar = Component.m_237113_("|").m_130938_(style -> style.m_178520_(accent));
        // The hover text receives the target name as an argument and ends with a grey hint about
        // reporting.
        Component hover = Component.m_237110_(label + ".hover", target)
                .m_7220_(Component.m_237113_("\n\n"))
                .m_7220_(Component.m_237115_("mod.velvarix.card.report_hint")
                        .m_130940_(ChatFormatting.GRAY));

        // First line: bar, action label, then the target name, which carries the hover text.
        MutableComponent head = Component.m_237119_()
                .m_7220_(bar).m_7220_(Component.m_237113_(" "))
                .m_7220_(Component.m_237115_(label).m_130938_(st -> st.m_178520_(accent)))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237113_(target).m_130938_(st -> st.m_131140_(ChatFormatting.WHITE)
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover))));
        // The detail (term, warning count or lift text) is appended only when given; kick() passes
        // none. It is copied before styling, so the caller's component is not restyled.
        if (detail != null) {
            head.m_7220_(Component.m_237113_("  ·  ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(detail.m_6881_().m_130940_(ChatFormatting.GRAY));
        }

        // The issuer's level is read again at send time and only shown for a player; the console
        // appears by name alone.
        int level = level(source);
        MutableComponent by = Component.m_237119_();
        if (source.m_230896_() != null) {
            by.m_7220_(title(level).m_6881_().m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_(" "));
        }
        by.m_7220_(Component.m_237113_(byName(source)).m_130940_(ChatFormatting.GRAY));

        // The second line holds the reason, if any, followed by who issued the action.
        MutableComponent foot = Component.m_237119_()
                .m_7220_(bar).m_7220_(Component.m_237113_(" "));
        // A null or blank reason leaves out the reason label and its separator, so the second line
        // holds only the issuer.
        if (reason != null && !reason.isBlank()) {
            foot.m_7220_(Component.m_237115_("mod.velvarix.card.reason")
                            .m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_(" " + reason)
                            .m_130938_(st -> st.m_178520_(0xCFD8DC)))
                    .m_7220_(Component.m_237113_("  ·  ").m_130940_(ChatFormatting.DARK_GRAY));
        }
        foot.m_7220_(by);

        // Each player gets the first line and then the second.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.m_213846_(head);
            player.m_213846_(foot);
        }
        // The log line is the plain text of both lines.
        VelvaRix.LOGGER.info("[VelvaRix] moderation: {} | {}", head.getString(), foot.getString());
    }

    /** Sends a plain tagged line to every player. */
    private static void announce(MinecraftServer server, Component text) {
        // The tag and the text are sent to every player, not only staff, and the text is logged.
        MutableComponent line = Component.m_237115_("mod.velvarix.tag")
                .m_130938_(style -> style.m_178520_(0xE2727C))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(text.m_6881_().m_130940_(ChatFormatting.GRAY));
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.m_213846_(line);
        }
        VelvaRix.LOGGER.info("[VelvaRix] moderation: {}", text.getString());
    }

    /** Sends a line with the staff tag to staff only. */
    public static void staffNote(MinecraftServer server, Component text) {
        // Unlike announce(), only players for whom staff() is true receive the line, though every
        // call is logged.
        MutableComponent line = Component.m_237115_("mod.velvarix.staff_tag")
                .m_130938_(style -> style.m_178520_(0x6FC98A))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(text.m_6881_().m_130940_(ChatFormatting.GRAY));
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (staff(player)) {
                player.m_213846_(line);
            }
        }
        VelvaRix.LOGGER.info("[VelvaRix] staff: {}", text.getString());
    }

    /** Sends a staff-only chat line with the staff tag. */
    public static void staffChat(ServerPlayer from, String body) {
        // The sender's staff title, name and message form one line. The sender is not checked
        // against staff(), so a non-staff sender is still broadcast to staff, with the player
        // badge.
        MutableComponent line = Component.m_237115_("mod.velvarix.staff_tag")
                .m_130938_(style -> style.m_178520_(0x6FC98A))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(Component.m_237119_()
                        .m_7220_(title(level(from))).m_130938_(style -> style.m_178520_(0x9FE0B0)))
                .m_7220_(Component.m_237113_(" " + from.m_36316_().getName() + ": ")
                        .m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(body).m_130938_(style -> style.m_178520_(0xCDEFD8)));
        // The sender receives his own line only if he is staff himself.
        for (ServerPlayer player : from.f_8924_.m_6846_().m_11314_()) {
            if (staff(player)) {
                player.m_213846_(line);
            }
        }
        VelvaRix.LOGGER.info("[VelvaRix] staff chat {}: {}", from.m_36316_().getName(), body);
    }

    // ---------------------------------------------------------------------
    // EVENTS
    // ---------------------------------------------------------------------

    /** Mutes are read from the database once the server is up. */
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // Loading waits until the server has started, so the mute cache is filled before players
        // can chat.
        loadMutes();
    }

    /** Disconnects a player with an active ban as soon as he logs in. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLoginBan(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are checked.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The lookup runs while the login event is handled, so a slow database delays the login.
        Punishment ban = banned(player.m_20148_());
        if (ban == null) {
            return;
        }
        // The disconnect is queued on the server thread rather than done inside the event.
        player.f_8924_.execute(() -> player.f_8906_.m_9942_(banScreen(ban)));
    }

    /**
     * Announces a staff member's arrival to everyone else, and tells him how
     * many reports came in over the last day.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLoginStaff(PlayerEvent.PlayerLoggedInEvent event) {
        // LOW priority means this runs after onLoginBan(), whose disconnect is queued first on the
        // server thread; the check below then finds a banned player already gone.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Deferring to the server thread puts this work behind any queued ban disconnect.
        player.f_8924_.execute(() -> {
            if (player.m_9232_()) {
                return; // Already gone, e.g. kicked by a ban.
            }
            // Non-staff players get no announcement and no report count.
            int level = level(player);
            if (level < HELPER) {
                return;
            }
            // The name is read once and used for the text, the suggested message command and the
            // hover.
            String name = player.m_36316_().getName();

            // Clicking the line suggests a private message to the new arrival.
            Component text = Component.m_237110_("mod.velvarix.staff_joined",
                    Component.m_237119_().m_7220_(title(level)).m_130938_(s -> s.m_178520_(0x6FC98A)),
                    Component.m_237113_(name).m_130940_(ChatFormatting.WHITE))
                    .m_130938_(style -> style
                            .m_178520_(0xB8D8E6)
                            .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                                    "/msg " + name + " "))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237110_("mod.velvarix.staff_joined_hover", name))));
            // Every other online player sees the arrival; the staff member himself does not.
            for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
                if (other != player) {
                    other.m_213846_(text);
                }
            }

            // Without a database there is no report count, but the arrival has already been
            // announced.
            if (!Database.isOpen()) {
                return;
            }
            // Only reports from the last 24 hours are counted.
            long day = System.currentTimeMillis() - 86_400_000L;
            // The count is read without blocking this task; thenAccept moves the result back onto
            // the server thread before any message is sent.
            Database.get().read(connection -> {
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT COUNT(*) FROM fc_report WHERE at > ?")) {
                    ps.setLong(1, day);
                    try (ResultSet rs = ps.executeQuery()) {
                        return rs.next() ? rs.getLong(1) : 0L;
                    }
                }
            }).thenAccept(fresh -> player.f_8924_.execute(() -> {
                // A null result, a zero count or a player who has left since stops the notice.
                if (fresh == null || fresh <= 0 || player.m_9232_()) {
                    return;
                }
                // Clicking this line runs /reports directly, unlike the other click actions, which
                // only suggest a command.
                player.m_213846_(Component.m_237110_("mod.velvarix.reports_waiting", fresh)
                        .m_130938_(style -> style.m_178520_(0xF2C75C)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/reports"))));
            }));
        });
    }
}
