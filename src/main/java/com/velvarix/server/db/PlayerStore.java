package com.velvarix.server.db;

import com.velvarix.VelvaRix;
import com.velvarix.capability.PlayerProgress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reads and writes one player's progression.
 *
 * Besides the capability payload (everything {@link PlayerProgress} serialises),
 * the row carries a few <em>denormalised</em> numbers - heaviest catch, best
 * rarity, totals. They let the leaderboards answer with a plain {@code ORDER BY}
 * instead of decompressing every stored profile to rank them.
 */
public final class PlayerStore {

    private PlayerStore() { }

    /** Writes the profile with the player's last-known name and clock. */
    public static void save(ServerPlayer player, PlayerProgress progress) {
        UUID uuid = player.m_20148_();
        String name = player.m_36316_().getName();
        CompoundTag payload = progress.serialize();
        byte[] blob = toBytes(payload);
        // A profile that cannot be serialised is not written at all, so the stored row keeps its
        // previous contents.
        if (blob == null) return;

        // Snapshot the columns before handing the work to {@code write}, so the
        // closure never reads {@link PlayerProgress} itself.
        long coins = progress.coins();
        // Every value the write needs is read here, on the calling thread.
        long coinsEarned = progress.coinsEarned();
        int totalCatches = progress.totalCatches();
        int goalsDone = progress.goalsDone();
        int islandIndex = progress.islandIndex();
        float heaviest = progress.heaviestEver();
        ResourceLocation heaviestSpecies = progress.heaviestSpecies();
        int bestRarity = progress.bestRarity();
        long now = System.currentTimeMillis();

        Database db = Database.get();
        Dialect d = db.dialect();
        // first_seen appears in the insert list but not in the update list, so it is set once,
        // when the row is created, and later saves keep it.
        String sql = d.upsert("fc_player", "uuid",
                "name, first_seen, last_seen, coins, coins_earned, total_catches, "
                        + "goals_done, island_index, heaviest, heaviest_species, best_rarity, payload",
                "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?",
                "name = " + d.excluded("name")
                        + ", last_seen = " + d.excluded("last_seen")
                        + ", coins = " + d.excluded("coins")
                        + ", coins_earned = " + d.excluded("coins_earned")
                        + ", total_catches = " + d.excluded("total_catches")
                        + ", goals_done = " + d.excluded("goals_done")
                        + ", island_index = " + d.excluded("island_index")
                        + ", heaviest = " + d.excluded("heaviest")
                        + ", heaviest_species = " + d.excluded("heaviest_species")
                        + ", best_rarity = " + d.excluded("best_rarity")
                        + ", payload = " + d.excluded("payload"));

        db.write(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // The bind order must follow the column list: uuid, name, first_seen, last_seen,
                // and then the remaining columns through payload as the 13th. Both timestamps get
                // the same now on insert.
                int i = 1;
                ps.setString(i++, uuid.toString());
                ps.setString(i++, name);
                ps.setLong(i++, now);
                ps.setLong(i++, now);
                ps.setLong(i++, coins);
                ps.setLong(i++, coinsEarned);
                ps.setInt(i++, totalCatches);
                ps.setInt(i++, goalsDone);
                ps.setInt(i++, islandIndex);
                ps.setFloat(i++, heaviest);
                // A missing heaviest species is stored as SQL NULL, not as the text "null".
                ps.setString(i++, heaviestSpecies == null ? null : heaviestSpecies.toString());
                ps.setInt(i++, bestRarity);
                // i is not incremented here because payload is the last placeholder.
                ps.setBytes(i, blob);
                ps.executeUpdate();
            }
            return null;
        });
    }

    /**
     * How a profile lookup ended - three answers, not two, because a caller has
     * to treat them differently:
     * <ul>
     *   <li>{@link #LOADED} - stored progress was applied;</li>
     *   <li>{@link #NEW} - nothing is stored for this player, so they begin a new
     *       journey. The only answer that is safe to act on;</li>
     *   <li>{@link #FAILED} - the database could not be read. <strong>Not</strong>
     *       "no profile": acting on this as though it were would wipe a real,
     *       merely unreadable, journey.</li>
     * </ul>
     */
    public enum Loaded {
        LOADED,
        NEW,
        FAILED
    }

    /**
     * Marker returned by the {@code readForLogin} handler so the calling thread
     * can tell a <em>confirmed</em> "no row" apart from a {@code null} result,
     * which only ever means the read failed.
     */
    private static final byte[] NO_ROW = new byte[0];

    /**
     * Applies stored progress to {@code progress}, if there is any.
     *
     * <p>Uses {@link Database#readForLogin}, so a failed lookup is never mistaken
     * for "no profile".
     *
     * @return whether stored progress was applied
     */
    public static boolean load(ServerPlayer player, PlayerProgress progress) {
        return loadProfile(player, progress) == Loaded.LOADED;
    }

    /** As {@link #load}, with the answer the caller needs to tell apart. */
    public static Loaded loadProfile(ServerPlayer player, PlayerProgress progress) {
        UUID uuid = player.m_20148_();
        // This returns NO_ROW for a missing row or a NULL payload, so a null result from
        // readForLogin can only come from a failed read.
        byte[] blob = Database.get().readForLogin(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT payload FROM fc_player WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // NO_ROW is compared by length, not identity, below, so a stored zero-length
                    // payload is also treated as NEW.
                    if (!rs.next()) return NO_ROW;
                    byte[] payload = rs.getBytes(1);
                    return payload == null ? NO_ROW : payload;
                }
            }
        });
        if (blob == null) return Loaded.FAILED;        // unreadable - never a fresh start
        if (blob.length == 0) return Loaded.NEW;       // confirmed: nothing stored

        CompoundTag tag = fromBytes(blob);
        // A row that exists but does not parse is reported as FAILED, so the caller does not
        // overwrite it with a fresh profile.
        if (tag == null) return Loaded.FAILED;         // unreadable - never a fresh start
        progress.deserialize(tag);
        return Loaded.LOADED;
    }

    /**
     * Reads a player's stored progress without touching a live player.
     * Synchronous.
     *
     * @return {@code null} when the database is closed, the player has no stored
     *         profile, or the read failed
     */
    public static PlayerProgress peek(UUID uuid) {
        if (!Database.isOpen()) return null;
        byte[] blob = Database.get().readForLogin(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT payload FROM fc_player WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // Unlike loadProfile, a missing row and a failed read both return null here,
                    // so callers cannot tell them apart.
                    return rs.next() ? rs.getBytes(1) : null;
                }
            }
        });
        if (blob == null) return null;
        CompoundTag tag = fromBytes(blob);
        if (tag == null) return null;
        PlayerProgress progress = new PlayerProgress();
        progress.deserialize(tag);
        return progress;
    }

    /** Touches the row's name and clock without rewriting the payload. */
    public static void touch(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        String name = player.m_36316_().getName();
        long now = System.currentTimeMillis();
        Database db = Database.get();
        Dialect d = db.dialect();
        // The update list leaves first_seen and payload alone. A first touch creates a row with no
        // payload.
        String sql = d.upsert("fc_player", "uuid",
                "name, first_seen, last_seen", "?, ?, ?, ?",
                "name = " + d.excluded("name") + ", last_seen = " + d.excluded("last_seen"));
        db.write(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, name);
                ps.setLong(3, now);
                ps.setLong(4, now);
                ps.executeUpdate();
            }
            return null;
        });
    }

    /** Whether this player has finished the intro; {@code false} when the read
     *  fails - same lookup contract as {@link #load}. */
    public static boolean introDone(UUID uuid) {
        Boolean done = Database.get().readForLogin(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT intro_done FROM fc_player WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getInt(1) != 0;
                }
            }
        });
        // A failed read and a missing row both answer false, as does a stored 0.
        return done != null && done;
    }

    /** Records that the player has finished the intro. */
    public static void markIntroDone(UUID uuid) {
        Database.get().write(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE fc_player SET intro_done = 1 WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            }
            return null;
        });
    }

    // ------------------------------------------------------------------

    private static byte[] toBytes(CompoundTag tag) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            NbtIo.m_128947_(tag, out);
            return out.toByteArray();
        } catch (IOException e) {
            VelvaRix.LOGGER.error("[VelvaRix] could not serialise a player profile", e);
            return null;
        }
    }

    private static CompoundTag fromBytes(byte[] bytes) {
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
            // Expects the uncompressed form written by toBytes.
            return NbtIo.m_128939_(in);
        } catch (IOException e) {
            VelvaRix.LOGGER.error("[VelvaRix] could not read a stored player profile", e);
            return null;
        }
    }
}
