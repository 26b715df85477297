package com.velvarix.progression;

import com.velvarix.feed.FeedKind;
import com.velvarix.fish.FishSpecies;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The server-wide heaviest catch, kept both all-time and for the current day, and
 * announced to every player when either is beaten.
 */
public final class ServerRecord {

    /**
     * One held record.
     *
     * @param species registry name of the catch
     * @param weight  weight of the catch
     * @param holder  the catcher's name when it was landed
     */
    public record Best(String species, float weight, String holder) {
    }

    private static Best allTime;
    private static Best today;

    /**
     * MIN_VALUE means no day is known yet, so the first offer always starts a fresh daily race.
     */
    private static long day = Long.MIN_VALUE;

    private ServerRecord() {
    }

    /**
     * Drop everything.
     */
    public static void reset() {
        allTime = null;
        today = null;
        day = Long.MIN_VALUE;
    }

    /** The all-time best, or null if none is held. */
    public static Best allTime() {
        return allTime;
    }

    /** The best of the current day, or null before the first fish of the day. */
    public static Best today() {
        return today;
    }

    /**
     * Restore a record without announcing anything. Only a heavier catch replaces the
     * held all-time best.
     */
    public static void seed(String species, float weight, String holder) {
        // A strictly heavier catch is needed; a tie keeps the earlier holder.
        if (allTime == null || weight > allTime.weight()) {
            allTime = new Best(species, weight, holder);
        }
    }

    /**
     * Offer a catch against the daily and all-time bests, announcing it to every player
     * if it beats either.
     *
     * @param day     the current day number; a change starts a new daily race
     */
    public static void offer(ServerPlayer player, FishSpecies species, float weight, long day) {
        // A new day clears the daily best before it is compared.
        if (ServerRecord.day != day) {
            ServerRecord.day = day;
            today = null;
        }

        // Ties do not count as a record for either the daily or the all-time best.
        boolean beatsDay = today == null || weight > today.weight();
        boolean beatsAll = allTime == null || weight > allTime.weight();
        // Nothing beaten, nothing to announce.
        if (!beatsDay && !beatsAll) {
            return;
        }

        String name = player.m_36316_().getName();
        // The same Best is shared by both slots when a catch beats both.
        Best best = new Best(species.id().toString(), weight, name);
        if (beatsDay) {
            today = best;
        }
        if (beatsAll) {
            allTime = best;
        }

        MinecraftServer server = player.m_20194_();
        // The stored record is updated before this check, so with no server it is kept but not
        // announced.
        if (server == null) {
            return;
        }

        // Two badges, one engine: all-time and daily records differ in badge and colour.
        Component badge = Component.m_237115_(beatsAll ? "record.velvarix.badge_all" : "record.velvarix.badge_day")
                .m_130938_(s -> s.m_178520_(beatsAll ? -9449251 : -9451126));

        // One chat line, broadcast to every player.
        Component line = Component.m_237119_()
                .m_7220_(Component.m_237113_("« ").m_130938_(s -> s.m_178520_(-11899262)))
                .m_7220_(badge)
                .m_7220_(Component.m_237113_(" » ").m_130938_(s -> s.m_178520_(-11899262)))
                .m_7220_(Component.m_237110_("record.velvarix.line",
                        Component.m_237113_(name).m_130940_(net.minecraft.ChatFormatting.WHITE),
                        Component.m_237115_(species.nameKey()).m_130948_(species.rarity().color()),
                        Component.m_237113_(String.format(java.util.Locale.ROOT, "%.2f", weight))
                                .m_130940_(net.minecraft.ChatFormatting.GOLD))
                        .m_130938_(s -> s.m_178520_(-4205367)));

        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            sp.m_213846_(line);
            // A shorter line on each player's feed.
            FeedKind.RECORD.send(sp, Component.m_237110_(
                    beatsAll ? "record.velvarix.feed_all" : "record.velvarix.feed_day",
                    name, String.format(java.util.Locale.ROOT, "%.2f", weight)));
        }

        // A sound for the catcher, higher for a daily record.
        player.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.8f, beatsAll ? 1.0f : 1.2f);
    }

}
