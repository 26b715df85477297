package com.velvarix.weather;

import com.velvarix.VelvaRix;
import com.velvarix.feed.FeedKind;
import com.velvarix.location.LocationManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Watches the world clock on the server and announces season turnings to everyone on it. */
public final class SeasonWatch {

    /** {@code null} until the first tick of a server session. */
    private static Season announced = null;

    private SeasonWatch() {
    }

    /** Forgets the announced season, so the next tick only logs the current one. */
    public static void reset() {
        announced = null;
    }

    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // The clock comes from the ocean dimension when it exists, and otherwise from m_129783_.
        // With neither, the tick is skipped and announced keeps its value.
        ServerLevel ocean = server.m_129880_(LocationManager.OCEAN);
        if (ocean == null) {
            ocean = server.m_129783_();
        }
        if (ocean == null) {
            return;
        }

        long day = Season.dayOf(ocean);
        Season now = Season.of(day);
        // Only a change of season gets past here; every other tick returns at once.
        if (now == announced) {
            return;
        }

        // Must be read before the assignment below, which makes announced non-null.
        boolean first = announced == null;
        announced = now;

        if (first) {
            // Quiet on the first tick: only the log hears about it.
            VelvaRix.LOGGER.info("[VelvaRix] the year is at {}, day {} of {}",
                    now.id(), Season.dayOfSeason(day), Season.DAYS_PER_SEASON);
            return;
        }

        Component headline = Component.m_237110_("season.velvarix.turned",
                Component.m_237115_(now.translationKey()).m_130940_(now.colour()));
        Component effect = Component.m_237115_(now.effectKey()).m_130940_(ChatFormatting.GRAY);

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            FeedKind.CHAPTER.send(player, headline);
            FeedKind.CHAPTER.send(player, effect);
            player.m_6330_(SoundEvents.f_144243_, SoundSource.AMBIENT, 0.6f, 1.1f);
        }
        VelvaRix.LOGGER.info("[VelvaRix] the season turned to {}", now.id());
    }
}
