package com.velvarix.battlepass;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.Looks;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.Discount;
import com.velvarix.economy.Premium;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.Rarity;
import com.velvarix.fishing.FishingManager;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Shards;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CPass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * The whole battle pass: season clock, XP, quest progress and the rewards.
 *
 * <p>Quest progress is fed by small {@code onX} hooks from other systems (fishing, selling,
 * upgrades, death) and by the per-player tick.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Pass {

    /** Start of season 1 when the config leaves it unset. */
    private static final long DEFAULT_START = java.time.LocalDate.of(2026, 10, 5)
            .atStartOfDay(java.time.ZoneOffset.ofHours(3)).toInstant().toEpochMilli();

    /** XP per catch by rarity, common first; the last entry covers anything rarer. */
    private static final int[] CATCH_XP = {1, 2, 5, 12, 30, 80, 80};
    /** A catch heavier than this counts as a trophy, whatever its rarity. */
    private static final float TROPHY_KG = 5.0f;
    /** Coins from one sale that complete the master quest in weeks without a weight goal. */
    private static final int SALE_GOAL = 5000;
    /** Seconds alive in a day before the survival quest counts. */
    private static final int ALIVE_PER_DAY = 1200;

    private Pass() {
    }

    // season clock

    public static long seasonStart() {
        long set = FCConfig.COMMON.battlepassSeasonStart.get();
        return set > 0 ? set : DEFAULT_START;
    }

    public static long seasonLength() {
        // Cast to long before multiplying, so a large day count cannot overflow int; e.g. 30 days
        // gives 2,592,000,000 ms.
        return (long) FCConfig.COMMON.battlepassSeasonDays.get() * 86_400_000L;
    }

    /** Season number, counted from 1, for {@code now}. Before the start date it is still 1. */
    public static int season(long now) {
        // Floor division keeps times before the start at season 0 or lower, which max clamps to 1;
        // e.g. with 30-day seasons, day 45 after the start gives floorDiv 1, season 2.
        return (int) Math.max(1, Math.floorDiv(now - seasonStart(), seasonLength()) + 1);
    }

    public static long seasonLeft(long now) {
        // End of the current season minus now; before the start date season stays 1, so this also
        // counts the wait before the start plus one full season.
        return seasonStart() + season(now) * seasonLength() - now;
    }

    // levels

    /** XP needed to go from {@code level - 1} to {@code level}. Level 1 costs 101, each further level one more. */
    public static int need(int level) {
        return 100 + level;
    }

    /** Level reached at a total of {@code xp}, capped at 200. */
    public static int level(int xp) {
        int level = 0;
        int left = xp;
        // Walks level by level, spending need(level + 1) each step; e.g. 250 XP pays 101 for level
        // 1, then 102 for level 2, leaving 47, so level 2. The loop never passes 200.
        while (level < 200 && left >= need(level + 1)) {
            left -= need(level + 1);
            level++;
        }
        return level;
    }

    /** XP past the current level, for the progress bar. */
    public static int into(int xp) {
        int left = xp;
        int level = 1;
        // Same walk as level(), but returns what is left over; at level 200 it stops, so any XP
        // past the cap shows as the remainder.
        while (level <= 200 && left >= need(level)) {
            left -= need(level);
            level++;
        }
        return left;
    }

    // player data

    static PassData data(MinecraftServer server) {
        return PassData.get(server);
    }

    /** The pass entry, rolled forward to the current season, day and week if any changed. */
    static PassData.Entry entry(ServerPlayer player) {
        PassData data = data(player.f_8924_);
        PassData.Entry e = data.of(player.m_20148_());
        long now = System.currentTimeMillis();

        int season = season(now);
        // A new season wipes the entry through resetSeason before the day and week checks run, so
        // those always compare against the fresh entry.
        if (e.season != season) {
            e.resetSeason(season);
            data.m_77762_();
        }
        long day = PassQuest.day(now);
        if (e.day != day) {
            e.day = day;
            // Only daily quests lose progress and done marks here; weekly ones survive until the
            // week changes.
            for (PassQuest q : PassQuest.values()) {
                if (q.period == PassQuest.Period.DAY) {
                    e.progress.remove(q.id());
                    e.done.remove(q.id());
                }
            }
            e.spots.clear();
            e.chain = 0;
            e.aliveSeconds = 0;
            // Picked after the day field is set, so the seed matches the new day.
            e.species = pickSpecies(player, day);
            data.m_77762_();
        }
        long week = PassQuest.week(now);
        if (e.week != week) {
            e.week = week;
            for (PassQuest q : PassQuest.values()) {
                if (q.period == PassQuest.Period.WEEK) {
                    e.progress.remove(q.id());
                    e.done.remove(q.id());
                }
            }
            // Even weeks get a weight goal for the master quest; odd weeks use the sale goal.
            e.masterKg = Math.floorMod(week, 2) == 0 ? masterKg(player) : 0;
            data.m_77762_();
        }
        return e;
    }

    /** Mark the pass data dirty so it gets saved. */
    static void dirty(ServerPlayer player) {
        data(player.f_8924_).m_77762_();
    }

    public static List<PassQuest> quests(ServerPlayer player, PassData.Entry e) {
        List<PassQuest> out = new ArrayList<>(PassQuest.daily(e.day, player.m_20148_(), e.premium));
        out.addAll(PassQuest.weekly(e.week, player.m_20148_(), e.premium));
        return out;
    }

    /**
     * Today's "find this one" fish: a common or uncommon species from locations the player
     * has unlocked or that need no better hull. Seeded by day and player UUID.
     */
    private static String pickSpecies(ServerPlayer player, long day) {
        PlayerProgress progress = FCCapabilities.get(player);
        List<FishSpecies> pool = new ArrayList<>();
        for (FishingLocation location : VelvaRixData.sortedLocations()) {
            // Locations with requiredHull of 1 or less count even when not unlocked.
            if (!progress.hasUnlocked(location.id()) && location.requiredHull() > 1) {
                continue;
            }
            for (FishingLocation.Entry entry : location.fish()) {
                VelvaRixData.species(entry.species()).ifPresent(s -> {
                    if (s.rarity().ordinal() <= Rarity.UNCOMMON.ordinal()
                            && !pool.contains(s)) {
                        pool.add(s);
                    }
                });
            }
        }
        // An empty pool yields an empty id, which no species id matches, so the species quest
        // cannot progress that day.
        if (pool.isEmpty()) {
            return "";
        }
        // Stable order first, so the same seed always picks the same fish.
        pool.sort(java.util.Comparator.comparing(s -> s.id().toString()));
        // Precedence makes this (day * 31) ^ most-significant UUID bits; the same day and player
        // always give the same seed.
        return pool.get(new java.util.Random(day * 31 ^ player.m_20148_().getMostSignificantBits())
                .nextInt(pool.size())).id().toString();
    }

    /**
     * Weight goal for the master quest: 60% of the heaviest rare-or-lower fish the player
     * can reach, rounded to half a kilo and at least 1 kg; 0 if there is none.
     */
    private static float masterKg(ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        float best = 0;
        for (FishingLocation location : VelvaRixData.sortedLocations()) {
            if (!progress.hasUnlocked(location.id()) && location.requiredHull() > 1) {
                continue;
            }
            for (FishingLocation.Entry entry : location.fish()) {
                FishSpecies s = VelvaRixData.species(entry.species()).orElse(null);
                if (s != null && s.rarity().ordinal() <= Rarity.RARE.ordinal()) {
                    best = Math.max(best, s.maxWeight());
                }
            }
        }
        if (best <= 0) {
            return 0;
        }
        // Rounds 60% to the nearest half kilo; e.g. best 7.3 kg gives 4.38, doubled 8.76, rounded
        // 9, so 4.5 kg. Never below 1 kg.
        return Math.max(1, Math.round(best * 0.6f * 2) / 2f);
    }

    // XP and quests

    public static void addXp(ServerPlayer player, int amount) {
        if (amount <= 0) {
            return;
        }
        PassData.Entry e = entry(player);
        int before = level(e.xp);
        e.xp += amount;
        dirty(player);

        int after = level(e.xp);
        if (after > before) {
            FeedKind.REWARD.send(player, Component.m_237110_(
                    "pass.velvarix.level_up", after).m_130938_(s -> s.m_178520_(0xF2C75C)));
            player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6f, 1.2f);
        }
        // During onCatch, BATCH defers the HUD update to the single send at the end.
        if (!BATCH) {
            send(player);
        }
    }

    /** Set while onCatch runs, so the HUD refreshes once per fish, not once per quest. */
    private static boolean BATCH;

    private static boolean active(ServerPlayer player, PassData.Entry e, PassQuest quest) {
        // A quest counts only if it is in today's or this week's rolled list and not already
        // finished, so finished quests never pay twice.
        return quests(player, e).contains(quest) && !e.done.contains(quest.id());
    }

    /** Move a quest's progress by {@code amount}, awarding it the moment it reaches the goal. */
    static void bump(ServerPlayer player, PassQuest quest, int amount) {
        if (amount <= 0) {
            return;
        }
        PassData.Entry e = entry(player);
        if (!active(player, e, quest)) {
            return;
        }
        // Progress is capped at the target, so overshooting amounts are dropped.
        int now = Math.min(quest.target, e.get(quest) + amount);
        e.progress.put(quest.id(), now);
        dirty(player);
        if (now >= quest.target) {
            finish(player, e, quest);
        } else if (!BATCH) {
            // During onCatch the update goes out once, at the end.
            send(player);
        }
    }

    /** Set a quest's progress outright — for counts kept elsewhere, like spots visited or the catch chain. */
    private static void set(ServerPlayer player, PassQuest quest, int value) {
        PassData.Entry e = entry(player);
        if (!active(player, e, quest)) {
            return;
        }
        e.progress.put(quest.id(), Math.min(quest.target, value));
        dirty(player);
        // Compares the uncapped value, so a count past the target still finishes the quest.
        if (value >= quest.target) {
            finish(player, e, quest);
        }
    }

    private static void finish(ServerPlayer player, PassData.Entry e, PassQuest quest) {
        // Marked done before XP is added, so a nested call cannot finish it twice.
        e.done.add(quest.id());
        int xp = quest.xp(e.premium);
        // Level and remainder are worked out with the quest XP already included, because addXp
        // runs only after the message.
        int level = level(e.xp + xp);
        // Show progress toward the next level.
        Component where = level >= 200
                ? Component.m_237115_("pass.velvarix.chat_max")
                : Component.m_237110_("pass.velvarix.chat_progress", level,
                        into(e.xp + xp), need(level + 1));
        FeedKind.QUEST.send(player, Component.m_237110_("pass.velvarix.chat_done",
                Component.m_237115_(quest.titleKey()), xp, where));
        player.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.5f, 1.3f);
        // addXp may announce a level-up and, outside a batch, send the HUD.
        addXp(player, xp);
    }

    // hooks

    /** A fish came out. Most quests hang off this hook. */
    public static void onCatch(ServerPlayer player, FishSpecies species, float weight,
                               FishingLocation location) {
        // Set before any bump, so none of the quests finished by this fish sends its own update.
        BATCH = true;
        try {
            catchInner(player, species, weight, location);
        } catch (RuntimeException ex) {
            // This runs inside a reel-in; a failure here must not break the catch itself.
            VelvaRix.LOGGER.warn("[VelvaRix] battle pass catch hook failed: {}", ex.toString());
        } finally {
            // Cleared in finally, so a failed hook cannot leave later bumps silent.
            BATCH = false;
        }
        // One HUD update for the whole fish, however many quests it finished.
        send(player);
    }

    private static void catchInner(ServerPlayer player, FishSpecies species, float weight,
                               FishingLocation location) {
        PassData.Entry e = entry(player);
        bump(player, PassQuest.FIRST, 1);
        bump(player, PassQuest.CATCH15, 1);

        // Rare or better counts by rarity alone; lighter fish need more than 5 kg.
        if (species.rarity().ordinal() >= Rarity.RARE.ordinal() || weight > TROPHY_KG) {
            bump(player, PassQuest.TROPHY, 1);
        }
        // Shards.base merges shard ids into one spot, so shards of one water count once a day.
        if (location != null && e.spots.add(Shards.base(location.id()).toString())) {
            // Only when this water is new today.
            dirty(player);
            set(player, PassQuest.SPOTS3, e.spots.size());
        }

        // Day time within one day cycle: 23000 to 3000 wraps across midnight for the morning
        // quest, 15000 to 22000 is the night quest.
        long time = player.m_9236_().m_46468_() % 24000L;
        if (time >= 23000L || time < 3000L) {
            bump(player, PassQuest.MORNING5, 1);
        }
        if (time >= 15000L && time < 22000L) {
            bump(player, PassQuest.NIGHT10, 1);
        }

        // Weight is counted in grams; e.g. 2.35 kg adds 2350.
        bump(player, PassQuest.KG50, Math.round(weight * 1000));

        if (species.id().toString().equals(e.species)) {
            bump(player, PassQuest.SPECIES3, 1);
        }
        if (e.masterKg > 0 && weight >= e.masterKg) {
            bump(player, PassQuest.MASTER, 1);
        }

        // The chain holds while catches stay within 8 blocks of where it started.
        double dx = player.m_20185_() - e.chainX;
        double dz = player.m_20189_() - e.chainZ;
        // 64 is 8 squared, so the chain holds within 8 blocks horizontally. A fresh or broken
        // chain restarts at 1 and takes this position as its anchor.
        e.chain = e.chain > 0 && dx * dx + dz * dz <= 64 ? e.chain + 1 : 1;
        if (e.chain == 1) {
            e.chainX = player.m_20185_();
            e.chainZ = player.m_20189_();
        }
        dirty(player);
        set(player, PassQuest.CHAIN3, e.chain);

        // Ordinals past the table's end use its last entry.
        addXp(player, CATCH_XP[Math.min(CATCH_XP.length - 1, species.rarity().ordinal())]);
    }

    /** A missed fish breaks the catch chain. */
    public static void onMiss(ServerPlayer player) {
        PassData.Entry e = entry(player);
        // Skips the save when there is no chain to break.
        if (e.chain == 0) {
            return;
        }
        e.chain = 0;
        dirty(player);
    }

    public static void onBait(ServerPlayer player) {
        bump(player, PassQuest.BAIT25, 1);
    }

    public static void onGroundbait(ServerPlayer player) {
        bump(player, PassQuest.GROUNDBAIT150, 1);
    }

    public static void onSell(ServerPlayer player, int items, long coins) {
        // Items are counted even when the coins fall short of the sale goal.
        bump(player, PassQuest.SELL30, items);
        PassData.Entry e = entry(player);
        // In weeks without a weight goal, one big enough sale completes the master quest.
        if (e.masterKg <= 0 && coins >= SALE_GOAL) {
            bump(player, PassQuest.MASTER, 1);
        }
    }

    public static void onUpgrade(ServerPlayer player) {
        bump(player, PassQuest.UPGRADE3, 1);
        bump(player, PassQuest.SMITH10, 1);
    }

    public static void onTreasure(ServerPlayer player) {
        bump(player, PassQuest.TREASURE3, 1);
    }

    public static void onDeath(ServerPlayer player) {
        PassData.Entry e = entry(player);
        e.aliveSeconds = 0;
        // Marking today as survived stops the alive counter for the rest of the day, so a death
        // costs that day's survival quest.
        e.survivedDay = PassQuest.day(System.currentTimeMillis());
        if (active(player, e, PassQuest.SURVIVOR)) {
            e.progress.put(PassQuest.SURVIVOR.id(), 0);
        }
        dirty(player);
    }

    @SubscribeEvent
    public static void onCraft(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !event.getCrafting().m_41619_()) {
            bump(player, PassQuest.SMITH10, 1);
        }
    }

    // events

    @SubscribeEvent
    public static void onStarted(net.minecraftforge.event.server.ServerStartedEvent event) {
        // Build every reward's icon once at startup, so a broken reward shows up now, in the log.
        int parts = 0;
        for (int level = 1; level <= 200; level++) {
            for (PassRewards.Part part : PassRewards.base(level).parts()) {
                // Only item parts build icons; coins and the title have none.
                if (!part.isCoins() && part.title() == null) {
                    part.icon();
                }
            }
            for (PassRewards.Part part : PassRewards.paid(level).parts()) {
                if (!part.isCoins() && part.title() == null) {
                    part.icon();
                }
            }
            parts += PassRewards.base(level).parts().size()
                    + PassRewards.paid(level).parts().size();
        }
        long now = System.currentTimeMillis();
        VelvaRix.LOGGER.info("[VelvaRix] battle pass: {} levels, {} rewards, season {}, {} days left",
                200, parts, season(now), seasonLeft(now) / 86_400_000L);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player);
        }
    }

    private static final Map<java.util.UUID, double[]> LAST_POS = new HashMap<>();

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forgetting the last position stops a login elsewhere from counting as travel.
        LAST_POS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Perks run every tick.
        Perks.tick(player);

        // Runs once a second, offset to tick 7 of each 20.
        if (player.f_19797_ % 20 != 7) {
            return;
        }
        if (!player.m_5833_()) {
            // Distance travelled, sampled once a second.
            double[] last = LAST_POS.get(player.m_20148_());
            double x = player.m_20185_();
            double z = player.m_20189_();
            String dim = player.m_9236_().m_46472_().m_135782_().toString();
            // Positions from another dimension are not compared; the dimension is kept as its hash
            // in the array.
            if (last != null && last[2] == dim.hashCode()) {
                double d = Math.sqrt((x - last[0]) * (x - last[0]) + (z - last[1]) * (z - last[1]));
                // Jumps of 60 blocks or more are teleports, not travel.
                if (d > 0.3 && d < 60) {
                    PassData.Entry e = entry(player);
                    // Save in thousandths so slow strolls are not rounded away to nothing.
                    double carry = e.progress.getOrDefault("travel_rest", 0) / 1000.0 + d;
                    int whole = (int) carry;
                    e.progress.put("travel_rest", (int) Math.round((carry - whole) * 1000));
                    dirty(player);
                    if (whole > 0) {
                        bumpQuiet(player, PassQuest.TRAVEL, whole);
                    }
                }
            }
            LAST_POS.put(player.m_20148_(), new double[]{x, z, dim.hashCode()});

            // Time with a rod in hand.
            if (FishingManager.sessionOf(player) != null) {
                bumpQuiet(player, PassQuest.FISH_TIME, 1);
            }

            // The day survived.
            PassData.Entry e = entry(player);
            long today = PassQuest.day(System.currentTimeMillis());
            // Counts only while alive and until today's goal is reached; ALIVE_PER_DAY samples
            // make 20 minutes.
            if (e.survivedDay != today && player.m_6084_()) {
                e.aliveSeconds++;
                if (e.aliveSeconds >= ALIVE_PER_DAY) {
                    e.survivedDay = today;
                    e.aliveSeconds = 0;
                    bump(player, PassQuest.SURVIVOR, 1);
                }
                dirty(player);
            }
        }
    }

    /** Like {@link #bump}, but the HUD is only refreshed every 30 seconds — for counters that tick constantly. */
    private static void bumpQuiet(ServerPlayer player, PassQuest quest, int amount) {
        PassData.Entry e = entry(player);
        if (!active(player, e, quest)) {
            return;
        }
        int now = Math.min(quest.target, e.get(quest) + amount);
        e.progress.put(quest.id(), now);
        dirty(player);
        if (now >= quest.target) {
            finish(player, e, quest);
        } else if (player.f_19797_ % 600 == 7) {
            send(player);
        }
    }

    // rewards

    public static void claim(ServerPlayer player, int level, boolean paid) {
        PassData.Entry e = entry(player);
        // Only levels from 1 to the reached level can be claimed.
        if (level < 1 || level > 200 || level > level(e.xp)) {
            return;
        }
        if (paid && !e.premium) {
            return;
        }
        if (e.claimed(level, paid)) {
            return;
        }
        // Recorded as claimed before the items go out, so a repeat request gets nothing.
        e.claim(level, paid);
        dirty(player);
        give(player, PassRewards.of(level, paid));
        player.m_6330_(SoundEvents.f_12019_, SoundSource.PLAYERS, 0.7f, 1.1f);
        send(player);
    }

    /** Collect everything already earned, in one go. Does nothing if there is nothing new. */
    public static void claimAll(ServerPlayer player) {
        PassData.Entry e = entry(player);
        int reached = level(e.xp);
        int count = 0;
        for (int level = 1; level <= reached; level++) {
            // Free reward first, then paid; paid rewards are skipped without the pass and can be
            // claimed after buying it.
            for (boolean paid : new boolean[]{false, true}) {
                if (paid && !e.premium) {
                    continue;
                }
                if (e.claimed(level, paid)) {
                    continue;
                }
                e.claim(level, paid);
                give(player, PassRewards.of(level, paid));
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        dirty(player);
        player.m_5661_(Component.m_237110_("pass.velvarix.claimed_all", count)
                .m_130940_(ChatFormatting.GOLD), true);
        player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.5f);
        send(player);
    }

    private static void give(ServerPlayer player, PassRewards.Reward reward) {
        PlayerProgress progress = FCCapabilities.get(player);
        for (PassRewards.Part part : reward.parts()) {
            // Coins and the title skip item handling; coins go to the capability, synced once
            // after the loop.
            if (part.isCoins()) {
                progress.addCoins(part.coins());
                continue;
            }
            if (part.title() != null) {
                Looks.setPrefix(player.f_8924_, player.m_20148_(),
                        "Властелин глубин", 0x4FC3F7, 0, 0xB47CF0, 1);
                continue;
            }
            for (ItemStack stack : part.stacks()) {
                // Items that do not fit in the inventory are dropped at the player.
                ItemHandlerHelper.giveItemToPlayer(player, stack);
            }
        }
        FCCapabilities.sync(player, progress);
        // Log every reward handed out.
        VelvaRix.LOGGER.info("[VelvaRix] battle pass reward for {}: {}",
                player.m_36316_().getName(), reward.name().getString());
    }

    // purchase

    /**
     * Buy the paid pass with pearls. Refused while the database is offline.
     */
    public static void buy(ServerPlayer player) {
        PassData.Entry e = entry(player);
        // Already owned: no charge and no message.
        if (e.premium) {
            return;
        }
        if (!com.velvarix.server.db.Database.isOpen()) {
            deny(player, "message.velvarix.store_offline");
            return;
        }
        long price = Discount.price(player,
                FCConfig.COMMON.battlepassPrice.get());
        // The spend is tagged with the season, matching the refund tag in grantFromSite.
        if (!Premium.spend(player, price, "battlepass", "season_" + e.season)) {
            deny(player, "message.velvarix.store_no_pearls");
            return;
        }
        // Premium is set only after the spend succeeds.
        e.premium = true;
        dirty(player);
        com.velvarix.net.s2c.S2CSuccess.bought(player,
                Component.m_237115_("pass.velvarix.paid_name"), 0, price);
        FeedKind.REWARD.send(player, Component.m_237115_("pass.velvarix.bought"));
        VelvaRix.LOGGER.info("[VelvaRix] {} bought the paid battle pass for season {} ({} pearls)",
                player.m_36316_().getName(), e.season, price);
        send(player);
    }

    private static void deny(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.RED), true);
    }

    /**
     * Whether the player carries the paid pass for the current season, right now.
     */
    public static boolean premiumNow(net.minecraft.server.MinecraftServer server,
                                     java.util.UUID uuid) {
        PassData.Entry e = data(server).of(uuid);
        // A premium flag from an earlier season does not count, even before the entry has been
        // rolled forward.
        return e.premium && e.season == season(System.currentTimeMillis());
    }

    /**
     * Grants the paid pass bought on the site for the current season. If the player already
     * has it this season, the paid pearls are given back instead.
     */
    public static void grantFromSite(net.minecraft.server.MinecraftServer server,
                                     java.util.UUID uuid, String name, long paid) {
        PassData data = data(server);
        PassData.Entry e = data.of(uuid);
        int season = season(System.currentTimeMillis());
        // Rolling forward clears a premium flag from an earlier season, so only a purchase for
        // this season triggers the refund.
        if (e.season != season) {
            // Roll a stale entry into the current season first.
            e.resetSeason(season);
        }
        // The player may be offline; the data is changed either way and the messages go only to an
        // online player.
        ServerPlayer online = server.m_6846_().m_11259_(uuid);
        if (e.premium) {
            // Already paid for this season: refund the pearls.
            if (paid > 0) {
                Premium.grant(uuid, paid, "battlepass_refund", "season_" + season);
            }
            if (online != null) {
                FCCapabilities.sync(online);
                FeedKind.REWARD.send(online,
                        Component.m_237110_("pass.velvarix.site_refund", paid));
            }
            VelvaRix.LOGGER.info("[VelvaRix] site battle pass for {}: already paid for season {}, {} pearls back",
                    name, season, paid);
            data.m_77762_();
            return;
        }
        e.premium = true;
        data.m_77762_();
        if (online != null) {
            FeedKind.REWARD.send(online, Component.m_237115_("pass.velvarix.site_bought"));
            send(online);
        }
        VelvaRix.LOGGER.info("[VelvaRix] {} got the paid battle pass for season {} from the site ({} pearls)",
                name, season, paid);
    }

    // admin

    public static void grantPremium(ServerPlayer player, boolean on) {
        PassData.Entry e = entry(player);
        e.premium = on;
        dirty(player);
        send(player);
    }

    public static void reset(ServerPlayer player) {
        PassData.Entry e = entry(player);
        // Resets to the same season, then clears progress and done marks as well.
        e.resetSeason(e.season);
        e.progress.clear();
        e.done.clear();
        dirty(player);
        send(player);
    }

    public static void send(ServerPlayer player) {
        // entry() rolls the data forward first, so the client never sees a stale day or season.
        FCNetwork.toPlayer(player, S2CPass.of(player, entry(player)));
    }
}
