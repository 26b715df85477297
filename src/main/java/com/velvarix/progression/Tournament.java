/*
 * Runs a weekly catch contest whose state persists as saved data. The server tick handler checks
 * the Moscow clock every 20 ticks, announces the coming start inside the notice window, starts the
 * contest on the configured weekday and hour, and finishes it once endsAt passes. While the
 * contest runs, onCatch keeps each player's heaviest fish in best, and ranking orders those
 * entries by weight for places, HUD packets and payout. finish pays coins to each ranked player
 * found online, gives crate keys to the top three, then clears best. lastWeek allows one run per
 * ISO week, and startNow sets it too, so a manual start uses up that week's automatic run.
 */
package com.velvarix.progression;

import com.velvarix.FCConfig;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Crate;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.FishSpecies;
import com.velvarix.inventory.Backpacks;
import com.velvarix.item.CrateKeyItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CTournament;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Weekly tournament. Once a week, on a configured day and hour in Moscow
 * time, the server runs a catch contest ranked by each player's heaviest
 * fish. Every ranked player gets coins; the top three get more coins and a
 * crate key.
 *
 * Driven by the clock in Moscow time (Europe/Moscow) with an announcement
 * ahead of the start.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Tournament extends SavedData {

    private static final String NAME = "velvarix_tournament";
    private static final ZoneId MOSCOW = ZoneId.of("Europe/Moscow");
    /**
     * Ten minutes before the start, in milliseconds.
     */
    private static final long NOTICE_MS = 10L * 60_000L;
    /**
     * Coins for first, second and third place; rank index i reads PRIZE_COINS[i].
     */
    private static final long[] PRIZE_COINS = {15_000L, 8_000L, 4_000L};
    /**
     * Coins for every ranked player below third place.
     */
    private static final long TAKE_PART = 500L;

    /**
     * One player's best catch: display name, weight in kg and the species translation key.
     */
    private record Entry(String name, float kg, String species) {
    }

    private boolean running;
    private long endsAt;        // epoch millis
    private int lastWeek;       // week of the last run - one run per week
    /**
     * Week code, as weekOf builds it, of the last start announcement, so the notice goes out once
     * per week.
     */
    private int noticeWeek;
    /**
     * Heaviest catch per player UUID for the current contest; emptied at start and again after the
     * payout.
     */
    private final Map<UUID, Entry> best = new HashMap<>();

    /**
     * Looks up the saved instance under NAME, or builds it with load or the constructor; every
     * static entry point goes through here, so all of them share one state.
     */
    public static Tournament get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(Tournament::load, Tournament::new, NAME);
    }

    /**
     * Rebuilds the state from the keys m_7176_ writes; list type 10 selects compound entries, one
     * per player in best.
     */
    public static Tournament load(CompoundTag tag) {
        Tournament t = new Tournament();
        t.running = tag.m_128471_("Running");
        t.endsAt = tag.m_128454_("EndsAt");
        t.lastWeek = tag.m_128451_("LastWeek");
        t.noticeWeek = tag.m_128451_("NoticeWeek");
        ListTag list = tag.m_128437_("Best", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            t.best.put(e.m_128342_("Id"), new Entry(e.m_128461_("Name"), e.m_128457_("Kg"), e.m_128461_("Species")));
        }
        return t;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("Running", running);
        tag.m_128356_("EndsAt", endsAt);
        tag.m_128405_("LastWeek", lastWeek);
        tag.m_128405_("NoticeWeek", noticeWeek);
        ListTag list = new ListTag();
        best.forEach((id, e) -> {
            CompoundTag c = new CompoundTag();
            c.m_128362_("Id", id);
            c.m_128359_("Name", e.name());
            c.m_128350_("Kg", e.kg());
            c.m_128359_("Species", e.species());
            list.add(c);
        });
        tag.m_128365_("Best", list);
        return tag;
    }

    public boolean running() {
        return running;
    }

    /**
     * Packs the ISO week-based year and week into one int as year times 100 plus week, so week 7
     * of year Y gives Y*100+7; weeks stay below 100, so two different weeks never share a code.
     */
    private static int weekOf(ZonedDateTime now) {
        return now.get(IsoFields.WEEK_BASED_YEAR) * 100
                + now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    /** Start moment of the current ISO week: the configured weekday+hour. */
    private static ZonedDateTime startThisWeek(ZonedDateTime now) {
        // Steps back to Monday, then forward to the configured day, so the result lies in the same
        // ISO week as now and may already be past; DayOfWeek.of needs a value from 1 (Monday) to 7
        // (Sunday).
        DayOfWeek day = DayOfWeek.of(FCConfig.COMMON.tournamentDay.get());
        return now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .with(TemporalAdjusters.nextOrSame(day))
                .withHour(FCConfig.COMMON.tournamentHour.get())
                .withMinute(0).withSecond(0).withNano(0);
    }

    /**
     * Polls once per 20 ticks at tick end. A running contest is handled before the enabled flag is
     * read, so turning the config off does not stop a contest already in progress from finishing.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_129921_() % 20 != 0) {
            return;
        }
        Tournament t = get(server);
        long nowMs = System.currentTimeMillis();
        // endsAt is wall-clock millis, so the contest ends on time even when ticks lag; the HUD
        // refresh every 200 ticks always falls on a 20-tick check.
        if (t.running) {
            if (nowMs >= t.endsAt) {
                t.finish(server);
            } else if (server.m_129921_() % 200 == 0) {
                t.broadcastState(server); // keep the HUD countdown fresh
            }
            return;
        }
        if (!FCConfig.COMMON.tournamentEnabled.get()) {
            return;
        }

        ZonedDateTime now = ZonedDateTime.now(MOSCOW);
        int week = weekOf(now);
        // This week's contest has already started, so nothing happens until the week code changes.
        if (t.lastWeek == week) {
            return;
        }
        ZonedDateTime start = startThisWeek(now);
        // Positive before the start time, zero or negative once it has passed.
        long untilStart = Duration.between(now, start).toMillis();
        // A contest found late keeps only the remaining time: with 60 minutes and untilStart at
        // minus 5 minutes it runs for 55 minutes, and once the full length has passed the week is
        // skipped.
        long minutes = FCConfig.COMMON.tournamentMinutes.get();

        // announce once per week, within the notice window before the start
        if (untilStart > 0 && untilStart <= NOTICE_MS && t.noticeWeek != week) {
            // Recording the week before announcing keeps later ticks inside the window from
            // repeating the notice.
            t.noticeWeek = week;
            t.m_77762_();
            // Minutes are rounded up for the message: 90,000 ms left gives (90,000 + 59,999) /
            // 60,000 = 2.
            announce(server, Component.m_237110_("tournament.velvarix.soon",
                    new Object[]{(untilStart + 59_999L) / 60_000L}));
        } else if (untilStart <= 0 && -untilStart < minutes * 60_000L) {
            // a server that was down a bit at start time still runs the contest
            t.start(server, minutes * 60_000L + untilStart, week);
        }
    }

    /**
     * Clears best, sets lastWeek so the automatic start won't fire again this week, and floors the
     * length at one minute; the announced minutes use the unfloored duration, with at least 1
     * shown.
     */
    public void start(MinecraftServer server, long durationMs, int week) {
        running = true;
        endsAt = System.currentTimeMillis() + Math.max(60_000L, durationMs);
        lastWeek = week;
        best.clear();
        m_77762_();
        announce(server, Component.m_237110_("tournament.velvarix.started",
                new Object[]{Math.max(1L, durationMs / 60_000L)}));
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_6330_((SoundEvent) SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 0.5f, 1.2f);
        }
        // Pushes the new, empty board to every client.
        broadcastState(server);
    }

    /**
     * Manual start with the current Moscow week code, so it uses up this week's automatic run;
     * calling it while a contest runs restarts that contest and drops its entries.
     */
    public static void startNow(MinecraftServer server, int minutes) {
        Tournament t = get(server);
        t.start(server, minutes * 60_000L, weekOf(ZonedDateTime.now(MOSCOW)));
    }

    /**
     * Ends the contest early with the normal payout; does nothing when idle.
     */
    public static void stopNow(MinecraftServer server) {
        Tournament t = get(server);
        if (t.running) {
            t.finish(server);
        }
    }

    /** Any catch by a server player can take the lead. */
    public static void onCatch(ServerPlayer player, FishSpecies species, float kg) {
        // Catches are ignored when the player has no server or no contest is running.
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        Tournament t = get(server);
        if (!t.running) {
            return;
        }
        Entry old = t.best.get(player.m_20148_());
        // Only a strictly heavier fish replaces the stored one; an equal weight keeps the earlier
        // entry.
        if (old != null && old.kg() >= kg) {
            return;
        }
        // Place before the update, 0 if the player had no entry; it is compared below so the
        // leader announcement fires only when a player takes first place, not when the leader
        // improves.
        int placeBefore = t.place(player.m_20148_());
        t.best.put(player.m_20148_(), new Entry(player.m_36316_().getName(), kg, species.nameKey()));
        t.m_77762_();
        int place = t.place(player.m_20148_());
        player.m_5661_(Component.m_237110_("tournament.velvarix.new_best",
                new Object[]{Units.kg(kg, 2), place}).m_130940_(ChatFormatting.GOLD), true);
        if (place == 1 && placeBefore != 1) {
            announce(server, Component.m_237110_("tournament.velvarix.leader",
                    new Object[]{player.m_36316_().getName(), Units.kg(kg, 2), Component.m_237115_(species.nameKey())}));
        }
        t.broadcastState(server);
    }

    /**
     * Copies the entries and sorts them heaviest first; equal weights keep HashMap iteration
     * order, so their relative places are not fixed.
     */
    private List<Map.Entry<UUID, Entry>> ranking() {
        List<Map.Entry<UUID, Entry>> list = new ArrayList<>(best.entrySet());
        list.sort((a, b) -> Float.compare(b.getValue().kg(), a.getValue().kg()));
        return list;
    }

    /**
     * 1-based position in ranking, or 0 when the player has no entry; each call sorts the whole
     * map again.
     */
    private int place(UUID id) {
        List<Map.Entry<UUID, Entry>> list = ranking();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getKey().equals(id)) {
                return i + 1;
            }
        }
        return 0;
    }

    private void finish(MinecraftServer server) {
        // Cleared first, so the final broadcastState sends every client the idle packet.
        running = false;
        m_77762_();
        List<Map.Entry<UUID, Entry>> ranking = ranking();
        if (ranking.isEmpty()) {
            announce(server, Component.m_237115_("tournament.velvarix.ended_empty"));
        } else {
            announce(server, Component.m_237115_("tournament.velvarix.ended"));
            for (int i = 0; i < ranking.size(); i++) {
                UUID id = ranking.get(i).getKey();
                Entry e = ranking.get(i).getValue();
                // Ranks 0 to 2 take 15,000, 8,000 or 4,000 coins; rank 3 onward takes TAKE_PART,
                // 500.
                long coins = i < PRIZE_COINS.length ? PRIZE_COINS[i] : TAKE_PART;
                // Result lines for the top three go to every online player.
                if (i < 3) {
                    Component line = Component.m_237110_("tournament.velvarix.place",
                            new Object[]{i + 1, e.name(), Units.kg(e.kg(), 2), Component.m_237115_(e.species())});
                    for (ServerPlayer p : server.m_6846_().m_11314_()) {
                        p.m_213846_(line);
                    }
                }
                // Rewards need the player online; a ranked player not found on the player list
                // gets no coins and no key.
                ServerPlayer winner = server.m_6846_().m_11259_(id);
                if (winner != null) {
                    PlayerProgress progress = FCCapabilities.get(winner);
                    progress.addBonusCoins(coins);
                    FCCapabilities.sync(winner, progress);
                    if (i < 3) {
                        // top three also get a crate key, better the higher the place
                        Crate crate = i == 0 ? Crate.TIDEFALL : i == 1 ? Crate.DEEP : Crate.DRIFT;
                        Backpacks.give(winner, CrateKeyItem.of(crate));
                    }
                    FeedKind.REWARD.send(winner, Component.m_237110_(
                            "tournament.velvarix.reward", new Object[]{i + 1, Units.price(coins, false)}));
                }
            }
        }
        // Entries are dropped after the payout, so the idle state and the next start both begin
        // empty.
        best.clear();
        broadcastState(server);
    }

    private static void announce(MinecraftServer server, Component text) {
        // goes to the harbour feed and to every player's chat
        FeedKind.HARBOUR.broadcast(server, text);
        // The chat copy puts a coloured bar before the recoloured text.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(Component.m_237113_("| ")
                    .m_130938_(s -> s.m_178520_(0xF2C75C))
                    .m_7220_(text.m_6881_().m_130938_(s -> s.m_178520_(0xFFE9B8))));
        }
    }

    /**
     * Each player gets their own packet, since it carries that player's weight and place.
     */
    private void broadcastState(MinecraftServer server) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            send(p);
        }
    }

    /**
     * When idle, only the idle packet is sent. Otherwise the packet holds the remaining whole
     * seconds clamped at 0, the top three rows, the player's own best kg and place (both 0 without
     * an entry) and the number of ranked players.
     */
    private void send(ServerPlayer player) {
        if (!running) {
            FCNetwork.toPlayer(player, S2CTournament.idle());
            return;
        }
        List<Map.Entry<UUID, Entry>> ranking = ranking();
        List<S2CTournament.Row> top = new ArrayList<>();
        for (int i = 0; i < Math.min(3, ranking.size()); i++) {
            Entry e = ranking.get(i).getValue();
            top.add(new S2CTournament.Row(e.name(), e.kg()));
        }
        Entry own = best.get(player.m_20148_());
        FCNetwork.toPlayer(player, new S2CTournament(true,
                (int) Math.max(0L, (this.endsAt - System.currentTimeMillis()) / 1000L), top,
                own == null ? 0f : own.kg(),
                own == null ? 0 : place(player.m_20148_()),
                ranking.size()));
    }

    /**
     * Gives a joining player the current state at once instead of at the next 200-tick refresh.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.m_20194_() != null) {
            get(player.m_20194_()).send(player);
        }
    }
}
