package com.velvarix.progression;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.cosmetic.AppearanceSync;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.economy.Premium;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Dialect;
import com.velvarix.server.db.Stats;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Evaluates the catalogue against current totals and pays out on completion.
 *
 * <p>Checks run on a timer rather than per event, comparing each player's {@link Stats} totals
 * against every achievement's target.
 */
public final class AchievementTracker {
    /** How often to evaluate, in ticks. */
    private static final int CHECK_INTERVAL_TICKS = 200;

    /** Earned sets, keyed by player, mirrored to the database. */
    private static final Map<UUID, Set<String>> EARNED = new ConcurrentHashMap<>();

    /**
     * Not synchronised; this assumes tickAll runs only on the server thread.
     */
    private static int tick;

    private AchievementTracker() {
    }

    /** Load a player's earned achievements from the database. */
    public static void load(UUID uuid) {
        if (!Database.isOpen()) {
            return;
        }

        // A null result, meaning the read did not complete, installs nothing. Without this, a
        // failed read would leave nothing marked earned and check() could pay again.
        Set<String> earned = Database.get().readForLogin(connection -> {
            Set<String> ids = new LinkedHashSet<>();
            try (PreparedStatement ps =
                    connection.prepareStatement("SELECT achievement FROM fc_achievement WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                }
            }

            return ids;
        });
        // A failed load installs no set, so check() skips the player until a load succeeds.
        if (earned == null) {
            return;
        }
        EARNED.put(uuid, earned);
    }

    /** Drop a player from memory. */
    public static void unload(UUID uuid) {
        EARNED.remove(uuid);
    }

    /** @return a player's earned achievement ids */
    public static Set<String> earned(UUID uuid) {
        // A player who was never loaded gets an immutable empty set; callers must not add to what
        // this returns.
        return EARNED.getOrDefault(uuid, Set.of());
    }

    /** @return whether the player has earned this achievement */
    public static boolean has(UUID uuid, String id) {
        return earned(uuid).contains(id);
    }

    /** Called every server tick; checks all players once per interval. */
    public static void tickAll(Iterable<ServerPlayer> players) {
        // The counter is shared by all players, so everyone is checked on the same tick, once
        // every 200 ticks (10 seconds at 20 ticks per second).
        if (++tick < CHECK_INTERVAL_TICKS) {
            return;
        }
        tick = 0;

        for (ServerPlayer player : players) {
            check(player);
        }
    }

    /** Evaluate every achievement for this player and award any completed since last check. */
    public static void check(ServerPlayer player) {
        if (!Database.isOpen()) {
            return;
        }

        UUID uuid = player.m_20148_();
        // The in-memory set decides what is already earned. Database rows are read only by load(),
        // so a player without a loaded set is skipped.
        Set<String> already = EARNED.get(uuid);
        if (already == null) {
            return;
        }

        for (Achievement achievement : Achievement.all()) {
            if (already.contains(achievement.id())) {
                continue;
            }
            // Completion is re-derived from totals, so achievements whose target was reached while
            // offline are awarded on the next check.
            if (Stats.read(uuid, achievement.key()) < achievement.target()) {
                continue;
            }
            award(player, achievement);
        }
    }

    private static void award(ServerPlayer player, Achievement achievement) {
        UUID uuid = player.m_20148_();
        // The id is marked earned before anything is paid, so later checks skip it even if a grant
        // below throws.
        EARNED.computeIfAbsent(uuid, k -> new LinkedHashSet<>()).add(achievement.id());
        persist(uuid, achievement.id());

        if (achievement.coinReward() > 0) {
            FCCapabilities.get(player).addCoins(achievement.coinReward());
        }

        // The premium half of the reward, granted with the achievement id as the reason.
        if (achievement.pearlReward() > 0) {
            Premium.grant(player.m_20148_(), achievement.pearlReward(), "achievement", achievement.id());
        }

        // Cosmetic rewards are added to the wardrobe and the new appearance is broadcast.
        if (achievement.cosmeticReward() != null) {
            Wardrobe.grant(uuid, achievement.cosmeticReward());
            AppearanceSync.broadcast(player);
        }

        player.m_213846_(Component.m_237110_(
                        "message.velvarix.achievement",
                        Component.m_237115_(achievement.translationKey())
                                .m_130948_(achievement.rarity().color()))
                .m_130940_(ChatFormatting.GREEN));

        player.m_9236_()
                .m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    private static void persist(UUID uuid, String achievement) {
        Dialect dialect = Database.get().dialect();
        // On conflict the old earned_at is kept, so persisting an id again does not move its
        // first-earned time.
        String sql = dialect.upsert(
                "fc_achievement",
                "uuid, achievement",
                "earned_at",
                "?, ?, ?",
                "earned_at = fc_achievement.earned_at");
        long now = System.currentTimeMillis();

        Database.get().write(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, achievement);
                ps.setLong(3, now);
                ps.executeUpdate();
            }
            return null;
        });
    }
}
