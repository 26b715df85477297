package com.velvarix.location;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Boosts;
import com.velvarix.feed.FeedKind;
import com.velvarix.social.ChatChannel;
import com.velvarix.social.ChatRouter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The spawn harbour's hourly event. Each real hour one {@link Kind} runs,
 * cycling through them in order.
 */
public final class HarbourEvent {

    /** One hour is one event, measured in real time. */
    public static final long HOUR_MILLIS = 60L * 60 * 1000;

    /**
     * Declaration order is the rotation order, since current() indexes values() by the hour;
     * reordering or adding a kind shifts which event runs in every hour.
     */
    public enum Kind {
        /** A luck boost while the hour lasts. */
        RUNNING_TIDE,
        /** Bragging rights: biggest catch of the hour in the harbour itself takes a prize. */
        CATCH_OF_THE_HOUR,
        /** A value boost while the hour lasts: the hour's catches are worth more. */
        MARKET_DAY;

        /**
         * For example RUNNING_TIDE gives "event.velvarix.running_tide".
         */
        public String translationKey() {
            return "event.velvarix." + name().toLowerCase(Locale.ROOT);
        }

        /** Translation key of this event's description. */
        public String descriptionKey() {
            return translationKey() + ".desc";
        }
    }

    /** Holding the hour's best catch takes this much. */
    private static final long PRIZE_COINS = 1750;
    /** Strength of the boost granted while the hour lasts. */
    private static final float EVENT_MAGNITUDE = 0.2f;

    /**
     * The angler's name is kept so the winner can be announced even after logging off.
     */
    private record Entry(String name, ResourceLocation species, float weight) {}

    /** The running contest: best entry of the hour so far, per angler. */
    private static final Map<UUID, Entry> BOARD = new LinkedHashMap<>();
    /** The hour the board belongs to; -1 before the first tick. */
    private static long boardHour = -1L;

    private HarbourEvent() {}

    /**
     * Hours are counted since the epoch, so every server sees the same hour and event at the same
     * time.
     */
    public static long hour() {
        return System.currentTimeMillis() / HOUR_MILLIS;
    }

    public static Kind current() {
        Kind[] all = Kind.values();
        // floorMod keeps the index within 0..2; with three kinds, hour 7 runs CATCH_OF_THE_HOUR.
        return all[Math.floorMod(hour(), all.length)];
    }

    /** Whole minutes left in the current hour. */
    public static int minutesLeft() {
        long into = System.currentTimeMillis() % HOUR_MILLIS;
        // Rounds down, so with 90 seconds left this gives 1, and 0 in the last minute.
        return (int) ((HOUR_MILLIS - into) / (60L * 1000));
    }

    /** Settles the old board and announces the new event when the hour turns; otherwise does nothing. */
    public static void tick(MinecraftServer server) {
        long now = hour();
        // Runs at most once per hour, so calling it every tick is cheap.
        if (boardHour == now) return;
        // On the first tick after start there is no finished hour to settle.
        if (boardHour != -1L) {
            settle(server);
        }
        boardHour = now;
        // Clearing happens after settling, so the finished hour's catches are judged before they
        // are dropped.
        BOARD.clear();
        announce(server, current());
    }

    // ---- The board: a catch of the hour ----------------------------------

    /** Records a catch on the CATCH_OF_THE_HOUR board; only catches made at the spawn count. */
    public static void onCatch(ServerPlayer player, ResourceLocation species, float weight) {
        if (current() != Kind.CATCH_OF_THE_HOUR) return;
        if (!SpawnZone.isSpawn(player.m_9236_())) return;
        Entry best = BOARD.get(player.m_20148_());
        // Replaces the entry when the new catch is heavier; written as !(>=) so a NaN stored
        // weight is also replaced. An equal weight keeps the earlier catch.
        if (best == null || !(best.weight() >= weight)) {
            BOARD.put(player.m_20148_(), new Entry(player.m_36316_().getName(), species, weight));
        }
    }

    private static void settle(MinecraftServer server) {
        if (BOARD.isEmpty()) return;
        UUID winner = null;
        Entry best = null;
        for (Map.Entry<UUID, Entry> e : BOARD.entrySet()) {
            // The strict comparison over the insertion-ordered map means a tie goes to whoever
            // reached that weight first.
            if (best == null || e.getValue().weight() > best.weight()) {
                best = e.getValue();
                winner = e.getKey();
            }
        }
        if (winner == null) return;
        ServerPlayer online = server.m_6846_().m_11259_(winner);
        if (online != null) {
            // The prize is only paid when the winner is online.
            FCCapabilities.get(online).addCoins(PRIZE_COINS);
            // Pitch 1.5 raises the tone of the reward sound.
            online.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 1.5f);
        }
        // The win is announced to everyone even when the winner is offline and unpaid.
        broadcast(server, Component.m_237110_("event.velvarix.contest_won",
                        Component.m_237113_(best.name()).m_130940_(ChatFormatting.WHITE),
                        String.format(Locale.ROOT, "%.2f", best.weight()), PRIZE_COINS)
                .m_130940_(ChatFormatting.GOLD));
    }

    // ---- Announcement and persistent effect ------------------------------

    private static void announce(MinecraftServer server, Kind kind) {
        broadcast(server, Component.m_237110_("event.velvarix.started",
                        Component.m_237115_(kind.translationKey()).m_130940_(ChatFormatting.AQUA))
                // Followed by what the event does.
                .m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237115_(kind.translationKey() + ".effect").m_130940_(ChatFormatting.GRAY))
                .m_130940_(ChatFormatting.AQUA));
        // Players already standing in the harbour when the hour turns get it now.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // These players get their boost now, since they are not arriving and onArrive would
            // not otherwise run for them this hour.
            if (SpawnZone.isSpawn(p.m_9236_())) {
                onArrive(p);
            }
        }
    }

    /** Players already told about an event, and the hour they were told in. */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    /**
     * Tells the player, once per hour, which event is running, and grants
     * the hour's boost if the event has one.
     */
    public static void onArrive(ServerPlayer player) {
        Kind kind = current();
        // The switch covers every kind, so adding a Kind without a case stops it compiling.
        BoostType grantType = switch (kind) {
            case RUNNING_TIDE -> BoostType.LUCK;
            case MARKET_DAY -> BoostType.VALUE;
            case CATCH_OF_THE_HOUR -> null;           // a board, not a boost
        };
        // Say what is running and for how much longer, once per hour per player.
        long hour = System.currentTimeMillis() / HOUR_MILLIS;
        // put records this hour and returns the previous one, so the message goes out only on the
        // first arrival in a new hour.
        Long told = TOLD.put(player.m_20148_(), hour);
        if (told == null || told != hour) {
            FeedKind.HARBOUR.send(player,
                    Component.m_237110_("event.velvarix.now",
                            Component.m_237115_(kind.translationKey()), minutesLeft()));
        }
        // A boost is granted on every arrival, not once per hour.
        if (grantType == null) return;
        // The boost lasts only until the hour ends, so it never carries into the next event.
        long left = HOUR_MILLIS - System.currentTimeMillis() % HOUR_MILLIS;
        Boosts.grant(player.m_20148_(), grantType, EVENT_MAGNITUDE, left, "harbour_event");
    }

    private static void broadcast(MinecraftServer server, Component body) {
        Component line = ChatRouter.line(ChatChannel.GLOBAL,
                Component.m_237115_("event.velvarix.tag"), body);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(line);
        }
    }
}
