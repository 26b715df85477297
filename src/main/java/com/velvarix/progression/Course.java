package com.velvarix.progression;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.item.FishingRodItem;
import com.velvarix.saga.Repair;
import com.velvarix.sea.OpenSea;
import com.velvarix.ship.ShipUpgrade;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The starter course — the ordered first steps a new fisher is walked through,
 * chapter by chapter, each paying a few coins.
 *
 * <p>Some steps are <em>checked</em>: completion is read from the player's
 * state rather than taken on trust. Steps without a check (opening a menu,
 * reading a page) have nothing to read from.
 */
public enum Course {
    // --- Chapter.START: first steps ----------------------------------------------------------
    ROD(Chapter.START, 20, (p, prog) -> prog.kitTaken() || hasRod(p, 0)),
    /**
     * Having an island is the whole check, so a player who owns one before the course starts
     * completes this step at once.
     */
    HOME(Chapter.START, 20, (p, prog) -> prog.hasIsland()),

    // --- Chapter.FISHING: the catching loop --------------------------------------------------
    BENCH(Chapter.FISHING, 15, null),
    LINE(Chapter.FISHING, 15, null),
    HOOK(Chapter.FISHING, 15, null),
    BAIT(Chapter.FISHING, 15, null),
    CAST(Chapter.FISHING, 15, null),
    /**
     * Any catch at all counts, whatever its rarity or weight.
     */
    CATCH(Chapter.FISHING, 25, (p, prog) -> prog.totalCatches() > 0),
    TEN_FISH(Chapter.FISHING, 40, (p, prog) -> prog.totalCatches() >= 10),
    SELL(Chapter.FISHING, 25, (p, prog) -> prog.fishSold() > 0),
    JOURNAL(Chapter.FISHING, 10, null),
    SPECIES(Chapter.FISHING, 50, (p, prog) -> prog.uniqueSpecies() >= 5),
    QUEST(Chapter.FISHING, 50, (p, prog) -> prog.goalsDone() > 0),

    // --- Chapter.ECONOMY: shops and the quality of life around them --------------------------
    SHOP(Chapter.ECONOMY, 20, null),
    DAILY(Chapter.ECONOMY, 20, (p, prog) -> prog.dailyStreak() > 0),
    CHARACTER(Chapter.ECONOMY, 10, null),
    STORAGE(Chapter.ECONOMY, 20, null),
    BATTLEPASS(Chapter.ECONOMY, 20, null),
    AUCTION(Chapter.ECONOMY, 20, null),

    // --- Chapter.SHIP: voyaging and its upgrades ---------------------------------------------
    REPAIR(Chapter.SHIP, 60, (p, prog) -> prog.hasRepaired(Repair.PIER)
            || prog.ship().hasShip()),
    /**
     * Counts unlocked entries, not voyages; the starting entry alone is not enough, so at least
     * one more must be unlocked.
     */
    SAIL(Chapter.SHIP, 80, (p, prog) -> prog.unlocked().size() > 1),
    MAP(Chapter.SHIP, 10, null),
    /**
     * Each branch needs a tier above 1, so the check passes once any one of speed, hold or hull
     * has been raised past the value 1.
     */
    SHIP_UPGRADE(Chapter.SHIP, 80, (p, prog) -> prog.ship().tier(ShipUpgrade.SPEED) > 1
            || prog.ship().tier(ShipUpgrade.HOLD) > 1
            || prog.ship().tier(ShipUpgrade.HULL) > 1),
    /**
     * Sums levels over every island upgrade, so a single level in any one of them passes the
     * check.
     */
    ISLAND_UPGRADE(Chapter.SHIP, 80, (p, prog) -> islandLevels(prog) > 0),
    OPEN_SEA(Chapter.SHIP, 100, (p, prog) -> prog.hasLanded(OpenSea.ID)),

    // --- Chapter.MASTERY: getting better at it -----------------------------------------------
    SKILL(Chapter.MASTERY, 40, null),
    SCROLL(Chapter.MASTERY, 40, null),
    TRAP(Chapter.MASTERY, 30, null),
    /**
     * Tier ordinal 1 or higher, meaning any rod past the first tier; ROD passes with ordinal 0,
     * i.e. any rod at all.
     */
    ROD_UPGRADE(Chapter.MASTERY, 80, (p, prog) -> hasRod(p, 1)),
    ALTAR(Chapter.MASTERY, 50, (p, prog) -> !prog.altars().isEmpty()),

    // --- Chapter.ADVENTURE: the world and the deep end ---------------------------------------
    GEAR(Chapter.ADVENTURE, 50, (p, prog) -> prog.gearRank() >= 1),
    STORY(Chapter.ADVENTURE, 15, null),
    FIGHT(Chapter.ADVENTURE, 60, (p, prog) -> prog.tidespawnKills() > 0),
    EXPLORE(Chapter.ADVENTURE, 60, (p, prog) -> !prog.finds().isEmpty()),
    HARBOUR(Chapter.ADVENTURE, 200, (p, prog) -> !prog.liberated().isEmpty()),
    EXPLORE_ALL(Chapter.ADVENTURE, 150, (p, prog) -> exploredIsland(prog)),
    CLAN(Chapter.ADVENTURE, 50, null),
    FISHPASS(Chapter.ADVENTURE, 10, null);

    /** A bracket of the course, in the order they are walked. */
    public enum Chapter {
        START,
        FISHING,
        ECONOMY,
        SHIP,
        MASTERY,
        ADVENTURE;

        /** Lang key of the chapter's title. */
        public String key() {
            return "tutorial.velvarix.chapter." + name().toLowerCase(Locale.ROOT);
        }
    }

    public final Chapter chapter;
    public final long coins;
    /** How this step is verified, or {@code null} for a step without a check. */
    private final BiPredicate<Player, PlayerProgress> check;

    /**
     * A null check marks the step as unverified; checked() and verify() both branch on it.
     */
    Course(Chapter chapter, long coins, BiPredicate<Player, PlayerProgress> check) {
        this.chapter = chapter;
        this.coins = coins;
        this.check = check;
    }

    /** The step's lower-case id. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether completion is read from state rather than taken on trust. */
    public boolean checked() {
        return check != null;
    }

    /** The check's verdict for {@code player}, or {@code null} for a step without a check. */
    public Boolean verify(Player player, PlayerProgress progress) {
        // Returns a boxed Boolean so callers can tell "no check" (null) apart from "checked and
        // failed" (false).
        return check == null ? null : check.test(player, progress);
    }

    /**
     * Linear scan over all steps; an unknown id, or a null one, returns null rather than throwing.
     */
    public static Course byId(String id) {
        for (Course step : values()) if (step.id().equals(id)) return step;
        return null;
    }

    /**
     * Carries a fishing rod whose tier ordinal is at least {@code min}. Scans the
     * entire inventory container.
     */
    private static boolean hasRod(Player player, int min) {
        // A null player fails the rod checks instead of throwing, so verify() can run without a
        // player.
        if (player == null) return false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() instanceof FishingRodItem rod && rod.tier().ordinal() >= min) return true;
        }
        return false;
    }

    private static int islandLevels(PlayerProgress progress) {
        int total = 0;
        for (IslandUpgrade upgrade : IslandUpgrade.values()) total += progress.islandLevel(upgrade);
        return total;
    }

    /**
     * Finds are recorded as {@code zone#find}; four finds within one zone count
     * as having explored it.
     */
    private static boolean exploredIsland(PlayerProgress progress) {
        Map<String, Integer> perZone = new HashMap<>();
        for (String find : progress.finds()) {
            int hash = find.indexOf('#');
            // Entries without a '#' or starting with one are skipped; they belong to no zone and
            // never count toward the four.
            if (hash > 0) perZone.merge(find.substring(0, hash), 1, Integer::sum);
        }
        // One zone with four finds is enough; finds spread across zones do not add up. For example
        // a#1, a#2, b#1, b#2 leaves every zone at 2 and fails.
        for (int n : perZone.values()) if (n >= 4) return true;
        return false;
    }
}
