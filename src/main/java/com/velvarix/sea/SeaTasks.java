/*
 * Gives each player a fixed set of daily sea tasks and pays coin rewards as hooks report flotsam,
 * bells, treasure and catches. The task list is never stored: forDay rebuilds it from the day and
 * UUID on every credit and sync, and only per-slot progress ("P0".."P2") and the "Bonus" flag live
 * in persisted data. data() wipes those whenever the stored day differs from today(). Each change,
 * login and day rollover pushes S2CSeaTasks so the client sees the same list the server
 * recomputes.
 */
package com.velvarix.sea;

import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Crate;
import com.velvarix.economy.Prices;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.Rarity;
import com.velvarix.inventory.Backpacks;
import com.velvarix.item.CrateKeyItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CSeaTasks;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Daily open-sea tasks: each player gets {@link #COUNT} tasks per day, drawn
 * from a pool seeded by the day and the player's UUID. Rewards scale with the
 * ship's hull tier; finishing all tasks of the day also gives a crate key.
 * Progress is stored in the player's persisted data and reset each day.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SeaTasks {

    /**
     * forDay reads mix.get(i) for i below COUNT, and mix always holds at least four kinds, so
     * COUNT must stay at most 4.
     */
    public static final int COUNT = 3;

    public enum Kind { FLOTSAM, FISH, BELL, RARE, TREASURE;
        public String id() { return name().toLowerCase(Locale.ROOT); } }

    /** @param spot the place the task is bound to (null = anywhere) */
    public record Task(Kind kind, SeaSpot spot, int goal, long reward) {}

    private SeaTasks() {}

    /** Current day number, in days since the epoch. */
    public static long today() { return System.currentTimeMillis() / 86_400_000L; }

    /** The player's tasks for a day; the same for a given player and day. */
    public static List<Task> forDay(long day, Player p) {
        // The same day and UUID always give the same Random sequence, which is what lets tasks be
        // recomputed instead of saved; reordering any r call below changes everyone's list mid-day
        // and misaligns stored slot progress.
        Random r = new Random(day * 2000029L ^ p.m_20148_().getMostSignificantBits()
            ^ Long.rotateLeft(p.m_20148_().getLeastSignificantBits(), 13));
        PlayerProgress pr = FCCapabilities.get(p);
        // Rewards are recomputed from the current hull tier each time, so upgrading mid-day raises
        // what a later completion pays; e.g. tier 3 gives 600 × 1.5² = 1350 before Prices.reward.
        int tier = Math.max(1, pr.ship().tier(ShipUpgrade.HULL));
        long base = Prices.reward(Math.round(600 * Math.pow(1.5, tier - 1)));

        List<Kind> mix = new ArrayList<>(List.of(
            Kind.FLOTSAM, Kind.FISH, Kind.BELL, Kind.RARE));
        // With a one-in-three chance the mix grows to five kinds; after shuffling only the first
        // COUNT are used, so TREASURE may still be left out.
        if (r.nextInt(3) == 0) mix.add(Kind.TREASURE);
        Collections.shuffle(mix, r);
        SeaSpot[] spots = SeaSpot.values();

        List<Task> out = new ArrayList<>(COUNT);
        for (int i = 0; i < COUNT; i++) {
            Kind k = mix.get(i);
            // A spot is drawn on every pass, even for kinds that ignore it, which keeps the random
            // sequence stable; far spots can be drawn too.
            SeaSpot s = spots[r.nextInt(spots.length)];
            out.add(switch (k) {
                case FLOTSAM -> new Task(k, null, 5, Math.round(base * 1.1));
                // Goal is 8 to 13 catches; a tier-3 spot on base 1000 pays 1000 × 1.45 = 1450.
                case FISH -> new Task(k, s, 8 + r.nextInt(6),
                                                Math.round(base * (1.0 + s.tier() * 0.15)));
                // Scales from 1.0× base at an easy spot to 1.4× at a hard one.
                case BELL -> new Task(k, s, 1, Math.round(base * (0.8 + s.tier() * 0.2)));
                case RARE -> new Task(k, null, 3, Math.round(base * 1.4));
                case TREASURE -> new Task(k, null, 1, Math.round(base * 1.8));
            });
        }
        return out;
    }

    /* ----------------------------- storage ----------------------------- */

    private static final String KEY = "velvarix_sea_tasks";

    private static CompoundTag data(Player p) {
        CompoundTag d = p.getPersistentData();
        // getCompound hands back an empty tag when the key is missing, so it is put back here;
        // otherwise writes to it would be lost.
        CompoundTag per = d.m_128469_("PlayerPersisted");
        if (!d.m_128441_("PlayerPersisted")) d.m_128365_("PlayerPersisted", per);
        CompoundTag t = per.m_128469_(KEY);
        if (!per.m_128441_(KEY)) per.m_128365_(KEY, t);
        // Data from an earlier day is cleared before anything reads it.
        if (t.m_128454_("Day") != today()) {
            // Keys are copied first because removing while iterating the live key set would fail;
            // this clears all progress and the Bonus flag.
            for (String k : new ArrayList<>(t.m_128431_())) t.m_128473_(k);
            t.m_128356_("Day", today());
        }
        return t;
    }

    /* ----------------------------- progress ----------------------------- */

    public static int progress(Player p, int slot) { return data(p).m_128451_("P" + slot); }
    public static boolean bonusPaid(Player p) { return data(p).m_128471_("Bonus"); }

    private static void credit(ServerPlayer sp, Kind k, SeaSpot spot, int qty) {
        List<Task> tasks = forDay(today(), sp);
        CompoundTag d = data(sp);
        boolean changed = false;
        for (int i = 0; i < tasks.size(); i++) {
            Task t = tasks.get(i);
            // A spot-bound task only counts credits for that exact spot; spot-free tasks accept
            // any spot, including null.
            if (t.kind() != k || (t.spot() != null && t.spot() != spot)) continue;
            int p = d.m_128451_("P" + i);
            // Finished slots are skipped, so pay runs at most once per slot per day.
            if (p >= t.goal()) continue;
            // Progress is clamped to the goal, so a large qty cannot overshoot.
            int np = Math.min(t.goal(), p + qty);
            d.m_128405_("P" + i, np);
            changed = true;
            if (np >= t.goal()) pay(sp, t);
            else FeedKind.QUEST.send(sp, Component.m_237110_("sea.velvarix.task.progress",
                describe(t), np, t.goal()));
        }
        // When nothing changed, the bonus check and the sync packet are both skipped.
        if (!changed) return;
        boolean all = true;
        for (int i = 0; i < tasks.size(); i++)
            if (d.m_128451_("P" + i) < tasks.get(i).goal()) all = false;
        // The Bonus flag makes the crate key a once-a-day reward even though this check runs after
        // every later credit.
        if (all && !d.m_128471_("Bonus")) {
            d.m_128379_("Bonus", true);
            Backpacks.give(sp, CrateKeyItem.of(Crate.DEEP));
            FeedKind.REWARD.send(sp, Component.m_237115_("sea.velvarix.task.all_done"));
            sp.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.7f, 1f);
        }
        sync(sp);
    }

    private static void pay(ServerPlayer sp, Task t) {
        PlayerProgress pr = FCCapabilities.get(sp);
        pr.addCoins(t.reward());
        FCCapabilities.sync(sp, pr);
        FeedKind.REWARD.send(sp, Component.m_237110_("sea.velvarix.task.done",
            describe(t), Units.price(t.reward(), false)));
        sp.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6f, 1.3f);
    }

    public static Component describe(Task t) {
        String key = "sea.velvarix.task." + t.kind().id();
        return t.spot() == null
            ? Component.m_237110_(key, t.goal())
            : Component.m_237110_(key, t.goal(), Component.m_237115_(t.spot().nameKey()));
    }

    /* ----------------------------- sync ----------------------------- */

    public static void sync(ServerPlayer sp) {
        List<Task> tasks = forDay(today(), sp);
        int[] p = new int[tasks.size()];
        for (int i = 0; i < p.length; i++) p[i] = progress(sp, i);
        FCNetwork.toPlayer(sp, new S2CSeaTasks(
            today(), tasks, p, bonusPaid(sp)));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sync(sp);
    }

    /** Day-change check once a minute, so a player online at midnight gets the new tasks. */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Runs once per 1200 ticks per player.
        if (!(e.player instanceof ServerPlayer sp) || sp.f_19797_ % 1200 != 11) return;
        // The tag is read directly so the check has no side effect; a player with no saved data
        // reads Day 0, so data() initialises it and a sync follows.
        CompoundTag t = sp.getPersistentData().m_128469_("PlayerPersisted")
            .m_128469_(KEY);
        if (t.m_128454_("Day") != today()) { data(sp); sync(sp); }
    }

    /* ----------------------------- hooks ----------------------------- */

    /** Flotsam collected. */
    public static void onFlotsam(ServerPlayer sp) { credit(sp, Kind.FLOTSAM, null, 1); }
    /** A bell rung at a spot. */
    public static void onBell(ServerPlayer sp, SeaSpot spot) { credit(sp, Kind.BELL, spot, 1); }
    /** A treasure found. */
    public static void onTreasure(ServerPlayer sp) { credit(sp, Kind.TREASURE, null, 1); }
    /** A fish caught at sea: counts for the nearest spot's fish task, and if rare also for the rare task. */
    public static void onCatch(ServerPlayer sp, Rarity rarity) {
        // Only catches in the sea dimension count.
        if (!OpenSea.isSea(sp.m_9236_())) return;
        SeaSpot s = SeaWaters.nearest(sp.m_20185_(), sp.m_20189_());
        if (s != null) credit(sp, Kind.FISH, s, 1);
        // A rare-or-better catch credits both the fish and rare tasks, each call syncing
        // separately; this relies on Rarity's declaration order.
        if (rarity.ordinal() >= Rarity.RARE.ordinal()) credit(sp, Kind.RARE, null, 1);
    }
}
