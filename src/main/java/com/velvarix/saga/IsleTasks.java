/*
 * Tracks per-isle trial progress for the captain's story route and pays a one-time reward once an
 * isle's order stands. The feed methods (catch, deed, forage, tidespawn death) resolve a location
 * to a non-premium route isle, hand a guest's credit to the shard host, snapshot the current rows,
 * bump tallies in that player's PlayerProgress under the isle's zone key, then let announce
 * compare the rows before and after and try settle. settle is gated by the "isle_done@" find and
 * by IslandOrder.checks, and a periodic player tick retries it. The /isle command prints the same
 * order to chat.
 */
package com.velvarix.saga;

import com.velvarix.Units;
import com.velvarix.altar.AltarProgress;
import com.velvarix.altar.AltarUpgrade;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.Prices;
import com.velvarix.economy.RodBarter;
import com.velvarix.economy.WaterTiers;
import com.velvarix.entity.tide.TideWardenEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.fish.FishGrade;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.Rarity;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.Roamers;
import com.velvarix.ship.CaptainPath;
import com.velvarix.ship.IslandOrder;
import com.velvarix.tackle.Mythics;
import com.velvarix.tackle.Sharpening;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * The island trials along the captain's route, told as plain objectives.
 *
 * Each story isle has a fixed list of tasks. Progress is kept as per-zone tallies in the
 * player's progress capability, keyed by the isle's base id path. Completing all of an
 * isle's order lines flips an "isle_done@" find and pays a one-time coin bonus plus the
 * isle's master rod.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class IsleTasks {
    private IsleTasks() {}

    /** Objective kinds. */
    public enum Kind { CATCH, SIG, KG, RARE, EPIC, LEGEND, TIDE, FORAGE, ALTAR, NIGHT, STORM, DIVE, TRAP, MUTANT, TROPHY }

    /** One objective. Altar tasks may carry MAX = the entire altar. */
    public record Task(Kind kind, int need) {}

    /**
     * Sentinel for "the entire altar"; altarNeed turns it into the sum of every upgrade's max
     * level, so no row ever divides by this negative value.
     */
    private static final int MAX = -1;

    /** The route's written assignments, difficulty ramping with the route. */
    private static List<Task> table(int route) {
        // The route index picks a fixed list; every index past 10 shares the default list, so
        // routes 11, 12 and beyond all get the same hardest trials.
        return switch (route) {
            case 0  -> List.of(task(Kind.CATCH, 40), task(Kind.SIG, 8), task(Kind.FORAGE, 4), task(Kind.ALTAR, 2), task(Kind.NIGHT, 5));
            case 1  -> List.of(task(Kind.CATCH, 50), task(Kind.KG, 60), task(Kind.TIDE, 15), task(Kind.SIG, 10), task(Kind.TRAP, 5));
            case 2  -> List.of(task(Kind.CATCH, 60), task(Kind.RARE, 3), task(Kind.FORAGE, 6), task(Kind.SIG, 10), task(Kind.DIVE, 5));
            case 3  -> List.of(task(Kind.CATCH, 70), task(Kind.KG, 120), task(Kind.ALTAR, 4), task(Kind.SIG, 12), task(Kind.MUTANT, 2));
            case 4  -> List.of(task(Kind.CATCH, 80), task(Kind.TIDE, 30), task(Kind.RARE, 6), task(Kind.SIG, 12), task(Kind.STORM, 10));
            case 5  -> List.of(task(Kind.CATCH, 90), task(Kind.KG, 250), task(Kind.ALTAR, 6), task(Kind.SIG, 14), task(Kind.TROPHY, 2));
            case 6  -> List.of(task(Kind.CATCH, 100), task(Kind.TIDE, 45), task(Kind.EPIC, 2), task(Kind.FORAGE, 8), task(Kind.DIVE, 8), task(Kind.NIGHT, 10));
            case 7  -> List.of(task(Kind.CATCH, 110), task(Kind.KG, 400), task(Kind.ALTAR, MAX), task(Kind.SIG, 16), task(Kind.MUTANT, 3));
            case 8  -> List.of(task(Kind.CATCH, 120), task(Kind.RARE, 12), task(Kind.TIDE, 60), task(Kind.FORAGE, 10), task(Kind.NIGHT, 15), task(Kind.TRAP, 10));
            case 9  -> List.of(task(Kind.CATCH, 130), task(Kind.EPIC, 4), task(Kind.KG, 600), task(Kind.ALTAR, MAX), task(Kind.DIVE, 10));
            case 10 -> List.of(task(Kind.CATCH, 150), task(Kind.LEGEND, 1), task(Kind.TIDE, 80), task(Kind.SIG, 20), task(Kind.MUTANT, 4), task(Kind.STORM, 15));
            default -> List.of(task(Kind.CATCH, 180), task(Kind.LEGEND, 2), task(Kind.KG, 1000), task(Kind.ALTAR, MAX), task(Kind.FORAGE, 12), task(Kind.TROPHY, 4), task(Kind.DIVE, 12));
        };
    }

    private static Task task(Kind k, int n) { return new Task(k, n); }

    /** The story route index of a location (its base id), or -1 for non-route isles. */
    public static int routeIndex(FishingLocation location) {
        // A null location counts as off-route, so the feeds and tasks() need no null check of
        // their own.
        if (location == null) return -1;
        // Shard instances collapse to their base id, so every shard of an isle maps to the same
        // route index and the same task list.
        ResourceLocation base = Shards.base(location.id());
        List<FishingLocation> path = CaptainPath.route();
        // Linear scan of the captain's route; the first entry whose id equals the base id wins.
        for (int i = 0; i < path.size(); i++) if (path.get(i).id().equals(base)) return i;
        return -1;
    }

    /** The trials for any isle instance (by base id). Empty for non-route isles. */
    public static List<Task> tasks(FishingLocation location) {
        int route = routeIndex(location);
        return route < 0 ? List.of() : table(route);
    }

    /** This isle's signature species: the highest-weighted uncommon or rare entry on the full roster. */
    public static FishSpecies signature(FishingLocation location) {
        // Uses the full data-driven roster for the base id, falling back to the passed instance
        // when the data has no entry for it.
        FishingLocation full = VelvaRixData.location(Shards.base(location.id())).orElse(location);
        // Entries whose species id does not resolve are dropped, and only uncommon or rare species
        // stay. The highest weight wins, and on a weight tie the species id that sorts later as a
        // string wins. With nothing left the result is null, which makes checks omit the SIG row.
        return full.fish().stream()
                .filter(e -> VelvaRixData.species(e.species())
                        .map(s -> s.rarity() == Rarity.UNCOMMON || s.rarity() == Rarity.RARE).orElse(false))
                .max(Comparator.comparingInt(FishingLocation.Entry::weight)
                        .thenComparing(e -> e.species().toString()))
                .flatMap(e -> VelvaRixData.species(e.species())).orElse(null);
    }

    /** The resolved altar-level requirement for a MAX marker. */
    private static int altarNeed(int raw) {
        // Ordinary counts pass through unchanged; only the MAX marker is expanded.
        if (raw != MAX) return raw;
        int total = 0;
        // For example, three upgrades with max levels 5, 5 and 3 would make a MAX task need 13
        // planted levels.
        for (AltarUpgrade u : AltarUpgrade.values()) total += u.maxLevel();
        return total;
    }

    /** Total planted levels on the given isle's altar (base shard). */
    private static int altarLevels(PlayerProgress data, FishingLocation location) {
        // The altar is read from the base shard, so levels planted there count for every shard of
        // the isle; a missing altar counts as zero levels.
        AltarProgress altar = data.altar(Shards.base(location.id()));
        if (altar == null) return 0;
        int total = 0;
        for (AltarUpgrade u : AltarUpgrade.values()) total += altar.level(u);
        return total;
    }

    /** The shard-family zone key: the base id's path. */
    private static String zone(FishingLocation location) { return Shards.base(location.id()).m_135815_(); }

    /** The listed requirements, evaluated live against counters; each row reports its true [n/m] progress. */
    public static List<CaptainPath.Check> checks(PlayerProgress data, FishingLocation location) {
        List<CaptainPath.Check> out = new ArrayList<>();
        // Every tally for this isle is read and written under this one key, shared by all its
        // shards.
        String zone = zone(location);
        // Once the isle is settled, every row reports met and full progress no matter what the
        // tallies say.
        boolean done = data.hasFind("isle_done@" + zone);
        for (Task task : tasks(location)) {
            int need = task.need();
            Component label;
            int have;
            switch (task.kind()) {
                case SIG -> {
                    FishSpecies sig = signature(location);
                    // With no signature species the SIG row is left out entirely, so row indices
                    // stay consistent between two calls for the same isle.
                    if (sig == null) continue;
                    have = data.tally(zone, "sig");
                    // The shown count is clamped to the need, so 12 signature catches against a
                    // need of 8 displays as 8/8.
                    label = Component.m_237110_("isletask.velvarix.sig", Math.min(have, need), need,
                            Component.m_237115_(sig.nameKey()).m_130948_(sig.rarity().color()));
                }
                case KG -> {
                    have = data.tally(zone, "kg");
                    label = Component.m_237110_("isletask.velvarix.kg", Math.min(have, need), need);
                }
                case ALTAR -> {
                    // need is replaced by the resolved total, while the translation key is still
                    // chosen from the raw task value so the MAX wording shows.
                    need = altarNeed(need);
                    have = altarLevels(data, location);
                    label = Component.m_237110_(task.need() == MAX ? "isletask.velvarix.altar_max"
                            : "isletask.velvarix.altar", Math.min(have, need), need);
                }
                default -> {
                    // The lowercase kind name is both the tally key and the translation suffix:
                    // TIDE reads tally "tide" and key "isletask.velvarix.tide".
                    String k = task.kind().name().toLowerCase(Locale.ROOT);
                    have = data.tally(zone, k);
                    label = Component.m_237110_("isletask.velvarix." + k, Math.min(have, need), need);
                }
            }
            boolean met = done || have >= need;
            // Progress is have/need capped at 1, so 30 of 40 gives 0.75. Met rows report 1, and
            // need <= 0 also reports 1 so the division never runs on zero.
            out.add(new CaptainPath.Check(label, met, met || need <= 0 ? 1f : Math.min(1f, have / (float) need)));
        }
        return out;
    }

    // ---- tally feeds ----

    /** The story isle instance for a location (or null): any route isle that isn't premium. */
    private static FishingLocation storyIsle(FishingLocation location) {
        // Premium isles never count; the instance itself is returned, and zone() later reduces it
        // to the base key.
        if (location == null || location.premium()) return null;
        return routeIndex(location) >= 0 ? location : null;
    }

    /** A landed catch: counts catches, weight (x10 for precision), rarities, and the sig species. */
    public static void onCatch(ServerPlayer player, PlayerProgress data, FishingLocation location, FishSpecies species, float kg) {
        FishingLocation story = storyIsle(location);
        if (story == null || species == null) return;
        // catches in the open sea never count toward isle trials
        if (player.m_9236_().m_46472_().equals(OpenSea.SEA)) return;
        // a guest's catch is credited to the shard's host
        if (Shards.guest(player, story)) {
            // Credit goes to the host's progress; if no host is found the catch counts for nobody.
            ServerPlayer host = Shards.hostOf(player.f_8924_, story);
            if (host == null) return;
            player = host;
            // data must be reloaded because the caller passed the guest's progress.
            data = FCCapabilities.get(player);
        }
        String zone = zone(story);
        // The snapshot must be taken before any tally changes so announce can spot rows that just
        // flipped to met.
        List<CaptainPath.Check> before = checks(data, story);
        data.addTally(zone, "catch", 1);
        // Weight is kept in tenths, with every catch adding at least one tenth. With 125 tenths
        // stored, a 3.46 kg fish adds round(34.6) = 35 for 160 tenths, and the kg tally becomes
        // 160 / 10 = 16, so fractions carry forward in kg10.
        int tenths = data.tally(zone, "kg10") + Math.max(1, Math.round(kg * 10));
        data.maxTally(zone, "kg10", tenths);
        data.maxTally(zone, "kg", tenths / 10);
        // Each threshold is checked separately against the ordinal, so a species at or past
        // several thresholds bumps each of those tallies from one catch.
        int tier = species.rarity().ordinal();
        if (tier >= Rarity.RARE.ordinal()) data.addTally(zone, "rare", 1);
        if (tier >= Rarity.EPIC.ordinal()) data.addTally(zone, "epic", 1);
        if (tier >= Rarity.LEGENDARY.ordinal()) data.addTally(zone, "legend", 1);
        FishSpecies sig = signature(story);
        // Matched by species id against the isle's current signature species.
        if (sig != null && sig.id().equals(species.id())) data.addTally(zone, "sig", 1);
        ServerLevel level = player.m_284548_();
        // The night and storm tallies follow the level's state at the moment of the catch, not the
        // time the line was cast.
        if (level.m_46462_()) data.addTally(zone, "night", 1);
        if (level.m_46471_() || level.m_46470_()) data.addTally(zone, "storm", 1);
        // The trophy test uses the raw kilogram weight, not the rounded tenths.
        if (kg >= FishGrade.trophyWeight(species)) data.addTally(zone, "trophy", 1);
        announce(player, data, story, before);
    }

    /** A discrete deed (dive, trap, mutant, ...) fed in by key. */
    public static void onDeed(ServerPlayer player, FishingLocation location, String deed) {
        FishingLocation story = storyIsle(location);
        if (story == null) return;
        // deeds in the open sea never count toward isle trials
        if (player.m_9236_().m_46472_().equals(OpenSea.SEA)) return;
        // a guest's deed is credited to the shard's host
        if (Shards.guest(player, story)) {
            // Unlike onCatch, progress is fetched after the swap, so only the player reference has
            // to change.
            player = Shards.hostOf(player.f_8924_, story);
            if (player == null) return;
        }
        PlayerProgress data = FCCapabilities.get(player);
        List<CaptainPath.Check> before = checks(data, story);
        // The deed string is used verbatim as the tally key, so it only shows up in a row when it
        // equals a lowercased kind name such as "dive", "trap" or "mutant".
        data.addTally(zone(story), deed, 1);
        announce(player, data, story, before);
    }

    /** A foraging haul at the player's current isle. */
    public static void onForage(ServerPlayer player) {
        // The isle comes from the player's current block position, so foraging counts only while
        // standing on a story isle.
        FishingLocation story = storyIsle(LocationManager.locationAt(player.m_9236_(), player.m_20183_()));
        if (story == null) return;
        if (Shards.guest(player, story)) {             // guests credit the host
            player = Shards.hostOf(player.f_8924_, story);
            if (player == null) return;
        }
        PlayerProgress data = FCCapabilities.get(player);
        List<CaptainPath.Check> before = checks(data, story);
        data.addTally(zone(story), "forage", 1);
        announce(player, data, story, before);
    }

    /** Tidespawn killed by a player count for the tide trial; wardens count five. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // instanceof also admits TideWardenEntity, which the award below treats separately.
        if (!(event.getEntity() instanceof TidespawnEntity tide)) return;
        // Only kills whose causing entity is a server player count; environmental deaths are
        // ignored.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        // The isle is taken from where the tidespawn died, not where the player stands.
        FishingLocation story = storyIsle(LocationManager.locationAt(tide.m_9236_(), tide.m_20183_()));
        if (story == null) return;
        if (Shards.guest(player, story)) {
            player = Shards.hostOf(player.f_8924_, story);
            if (player == null) return;
        }
        PlayerProgress data = FCCapabilities.get(player);
        List<CaptainPath.Check> before = checks(data, story);
        // A warden kill adds 5 to the tide tally, so a need of 15 could be met by three wardens.
        data.addTally(zone(story), "tide", tide instanceof TideWardenEntity ? 5 : 1);
        announce(player, data, story, before);
    }

    // ---- settlement ----

    /** Celebrates newly-met trials and tries to settle the isle. */
    private static void announce(ServerPlayer player, PlayerProgress data, FishingLocation story, List<CaptainPath.Check> before) {
        // Rows are compared by index, which holds because the task list and the signature species
        // are the same for both snapshots of one isle.
        List<CaptainPath.Check> after = checks(data, story);
        for (int i = 0; i < after.size() && i < before.size(); i++)
            if (after.get(i).met() && !before.get(i).met()) {
                player.m_213846_(Component.m_237110_("isletask.velvarix.line_done", after.get(i).label())
                        .m_130940_(ChatFormatting.GREEN));
                // One chime plays for each row that flipped, so two lines met by one catch sound
                // twice.
                player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6f, 1.3f);
            }
        // Progress syncs to the client before settle runs, and settle syncs again only when it
        // pays out.
        FCCapabilities.sync(player, data);
        settle(player, data, story);
    }

    /** Polls the standing isle every 200 ticks so lines met elsewhere also settle it. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs, so each tick is checked once rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        // tickCount % 200 == 37 fires once every 200 ticks, offset from multiples of 200.
        if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % 200 != 37) return;
        FishingLocation story = storyIsle(LocationManager.locationAt(player.m_9236_(), player.m_20183_()));
        // Guests are skipped because the done flag and the reward belong to the shard host.
        if (story == null || Shards.guest(player, story)) return;
        settle(player, FCCapabilities.get(player), story);
    }

    /** When the whole order stands, pay coins and grant the master rod (+ a chance at mythic tackle late in the route). */
    public static void settle(ServerPlayer player, PlayerProgress data, FishingLocation story) {
        String key = "isle_done@" + zone(story);
        // The find makes settlement one-time; every call after the first returns here.
        if (data.hasFind(key)) return;
        FishingLocation full = VelvaRixData.location(Shards.base(story.id())).orElse(null);
        // Readiness is judged by IslandOrder.checks on the base location, not by this class's
        // checks list.
        if (full == null || !CaptainPath.ready(IslandOrder.checks(player, full))) return;
        // The flag is recorded before any coins or items are handed out.
        data.addFind(key);
        int route = routeIndex(full);
        // coin bonus with a 3000-per-isle floor
        long coins = Prices.reward(Math.max(3000L * (route + 1),
                Math.round(WaterTiers.targetSale(full.requiredHull()) * 120.0)));
        data.addBonusCoins(coins);
        ItemStack rod = masterRod(full);
        ItemHandlerHelper.giveItemToPlayer(player, rod);
        // Only route index 10 and above gets a 50% roll for extra mythic tackle.
        if (route >= 10 && player.m_217043_().m_188501_() < 0.50f)
            ItemHandlerHelper.giveItemToPlayer(player, Mythics.tackle(player.m_217043_()));
        FCCapabilities.sync(player, data);
        player.m_213846_(Component.m_237110_("isletask.velvarix.isle_done",
                Component.m_237115_(full.nameKey()).m_130940_(ChatFormatting.AQUA), rod.m_41786_(), Units.grouped(coins))
                .m_130940_(ChatFormatting.GOLD));
        player.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    /** The isle's rod, sharpened to at least level 3, tagged and renamed after the isle. */
    public static ItemStack masterRod(FishingLocation full) {
        ItemStack rod = RodBarter.build(full);
        // Sharpening only ever goes up: a level-1 rod becomes 3 and a level-5 rod stays at 5.
        Sharpening.setLevel(rod, Math.max(3, Sharpening.level(rod)));
        // Marks the stack in its NBT tag with a boolean flag.
        rod.m_41784_().m_128379_("VelvarixMasterRod", true);
        // The custom name wraps the rod's own name together with the isle name, with italics
        // switched off and a fixed RGB colour.
        rod.m_41714_(Component.m_237110_("isletask.velvarix.master_rod", rod.m_41786_(),
                Component.m_237115_(full.nameKey()))
                .m_130938_(style -> style.m_131155_(false).m_178520_(0xFFC857)));
        return rod;
    }

    // ---- the /isle command ----

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // A literal "isle" command with no arguments and no permission check; its source must be a
        // player.
        event.getDispatcher().register(Commands.m_82127_("isle")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // When Roamers.openWindow reports true, the chat listing is skipped.
                    if (Roamers.openWindow(player, "captain")) return 1;
                    show(player);
                    return 1;
                }));
    }

    /**
     * Prints the isle order to chat: the isle the player stands on if it is a story isle,
     * otherwise CaptainPath's current isle, otherwise a "none" notice. A heading marks the isle as
     * done or pending, then each IslandOrder line appears green or red, then a reward hint for
     * unfinished isles, then the isle's siege trial.
     */
    public static void show(ServerPlayer player) {
        PlayerProgress data = FCCapabilities.get(player);
        FishingLocation here = storyIsle(LocationManager.locationAt(player.m_9236_(), player.m_20183_()));
        FishingLocation head = here != null ? here : CaptainPath.current(data);
        if (head == null) {
            player.m_213846_(Component.m_237115_("isletask.velvarix.none").m_130940_(ChatFormatting.GRAY));
            return;
        }
        // Names and keys come from the base location so every shard of an isle shows the same
        // order.
        FishingLocation full = VelvaRixData.location(Shards.base(head.id())).orElse(head);
        boolean standing = data.hasFind("isle_done@" + zone(full));
        player.m_213846_(Component.m_237110_(standing ? "isletask.velvarix.head_done" : "isletask.velvarix.head",
                CaptainPath.numbered(full).m_6881_().m_130940_(ChatFormatting.AQUA))
                .m_130940_(ChatFormatting.GOLD));
        // The listed lines come from IslandOrder.checks, the same source settle uses to decide
        // readiness.
        for (CaptainPath.Check line : IslandOrder.checks(player, full))
            player.m_213846_(Component.m_237110_(line.met() ? "order.velvarix.line_done" : "order.velvarix.line_todo",
                    line.label().m_6881_().m_130940_(line.met() ? ChatFormatting.GRAY : ChatFormatting.WHITE))
                    .m_130940_(line.met() ? ChatFormatting.GREEN : ChatFormatting.RED));
        // A fresh master rod is built only to read its display name for the hint; nothing is
        // given.
        if (!standing)
            player.m_213846_(Component.m_237110_("isletask.velvarix.reward_hint",
                    masterRod(full).m_41786_()).m_130940_(ChatFormatting.GRAY));
        // this isle's trial, one line
        String trial = TideRepel.trialOf(full).name().toLowerCase(Locale.ROOT);
        // The trial name and its ".about" text are both looked up from the lowercased enum name
        // that TideRepel.trialOf returns.
        player.m_213846_(Component.m_237110_("isletask.velvarix.trial",
                Component.m_237115_("siege.velvarix.trial." + trial).m_130940_(ChatFormatting.YELLOW),
                Component.m_237115_("siege.velvarix.trial." + trial + ".about"))
                .m_130940_(ChatFormatting.GRAY));
    }
}
