package com.velvarix.progression;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Boosts;
import com.velvarix.economy.Premium;
import com.velvarix.server.db.Database;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The completion gift for the first-steps course, paid once: coins, Tide
 * Pearls and half an hour each of the {@link BoostType#LUCK} and
 * {@link BoostType#VALUE} boosts.
 */
public final class CourseReward {
    public static final long COINS = 200;
    public static final long PEARLS = 10;
    /**
     * 30 minutes times 60,000 ms is 1,800,000 ms per boost.
     */
    private static final long BOOST_MILLIS = 30L * 60_000;

    private CourseReward() {
    }

    /**
     * Grants the reward once, if the player is {@link #eligible}.
     * {@code courseRewarded} is the latch that keeps it from paying twice.
     * Pearls are only granted while the database is open.
     */
    public static void claim(ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        if (progress.courseRewarded()) return;
        if (!eligible(progress)) return;
        // The latch is set before anything is paid, so a repeat claim returns early at the
        // courseRewarded() test above.
        progress.setCourseRewarded(true);

        progress.addCoins(COINS);
        // Pearls are skipped while the database is closed, and because the latch is already set
        // they are never paid later.
        if (Database.isOpen()) {
            Premium.grant(player.m_20148_(), PEARLS, "course", "course");
        }
        Boosts.grant(player.m_20148_(), BoostType.LUCK, BoostType.LUCK.defaultMagnitude(),
                BOOST_MILLIS, "course");
        Boosts.grant(player.m_20148_(), BoostType.VALUE, BoostType.VALUE.defaultMagnitude(),
                BOOST_MILLIS, "course");

        // Syncs after coins and the latch both change, so the client sees the new balance and the
        // claimed state together.
        FCCapabilities.sync(player, progress);
        player.m_213846_(Component.m_237110_("message.velvarix.course_reward",
                new Object[]{COINS, PEARLS}).m_130940_(ChatFormatting.GOLD));
        player.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /** The player needs an island, at least one catch and some coins earned. */
    private static boolean eligible(PlayerProgress progress) {
        return progress.hasIsland() && progress.totalCatches() > 0 && progress.coinsEarned() > 0;
    }
}
