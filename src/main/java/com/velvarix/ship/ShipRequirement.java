package com.velvarix.ship;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishSpecies;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.location.FishingLocation;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Gates a ship upgrade behind the player's progress.
 *
 * <ul>
 *   <li>{@link ShipUpgrade#HULL}: every check of the next hull step in
 *       {@link CaptainPath} must be met.</li>
 *   <li>{@link ShipUpgrade#SPEED} and {@link ShipUpgrade#HOLD}: the wanted tier
 *       may not exceed the current hull tier.</li>
 * </ul>
 */
public final class ShipRequirement {
    private ShipRequirement() {}

    /** Share of a zone's species that must have been caught. */
    private static final float STUDIED_FRACTION = 0.50F;
    /** And at least this many, however small the fishery. */
    private static final int STUDIED_MIN = 3;

    /** Whether the next tier is allowed, and if not, why. */
    public record Gate(boolean met, Component reason) {
        public static Gate ok() { return new Gate(true, Component.m_237119_()); }
        public static Gate no(Component reason) { return new Gate(false, reason); }
    }

    /**
     * The Fishing Harbor level needed for a hull tier: none up to tier 2, then
     * one level per two tiers, capped at the harbour's maximum.
     */
    public static int harbourFor(int hullTier) {
        // Worked example, assuming the harbour maximum is not reached first: tiers 3 and 4 need
        // level 1, tiers 5 and 6 need level 2, and tier 7 needs level 3.
        if (hullTier <= 2) return 0;
        return Math.min(IslandUpgrade.HARBOR.maxLevel(), (hullTier - 1) / 2);
    }

    public static Gate check(PlayerProgress progress, ShipUpgrade upgrade) {
        // With no progress data the gate always opens.
        if (progress == null) return Gate.ok();
        int next = progress.ship().tier(upgrade) + 1;
        // When the next tier is past the top, the gate opens, so the caller has to refuse the
        // purchase itself.
        if (next > upgrade.maxTier()) return Gate.ok(); // already at the top

        Gate gate = upgrade == ShipUpgrade.HULL
                ? hull(progress, next)
                : rigging(progress, upgrade, next);
        return gate;
    }

    /** Speed and hold tiers may not go above the hull tier. */
    private static Gate rigging(PlayerProgress progress, ShipUpgrade upgrade, int next) {
        int hull = progress.ship().tier(ShipUpgrade.HULL);
        // Example: with hull tier 3, speed can reach tier 3 but not tier 4.
        return next <= hull
                ? Gate.ok()
                : Gate.no(Component.m_237110_("ship.velvarix.need_hull",
                        Component.m_237115_(upgrade.translationKey()), next));
    }

    /** The first unmet check of the next hull step, if any. */
    private static Gate hull(PlayerProgress progress, int next) {
        // The limits passed here are maximum values and zero, so the checks should turn only on
        // progress and not on coins; the first check in CaptainPath order that fails becomes the
        // reason shown.
        for (CaptainPath.Check vow :
                CaptainPath.nextHull(progress, Long.MAX_VALUE,
                        Integer.MAX_VALUE, 0L)) {
            if (!vow.met()) return Gate.no(vow.label());
        }
        return Gate.ok();
    }

    /** The earlier hull ladder: harbour level, landings and species caught. Not used by {@link #check}. */
    private static Gate hullLegacy(PlayerProgress progress, int next) {
        int harbour = harbourFor(next);
        if (progress.islandLevel(IslandUpgrade.HARBOR) < harbour) {
            return Gate.no(Component.m_237110_("ship.velvarix.need_harbour", harbour));
        }

        int hull = progress.ship().tier(ShipUpgrade.HULL);

        // Landed in every zone you can already work.
        for (FishingLocation zone : open(hull)) {
            if (!progress.hasLanded(zone.id())) {
                return Gate.no(Component.m_237110_("ship.velvarix.need_landing",
                        Component.m_237115_(zone.nameKey())));
            }
        }

        // And caught a share of the species of the deepest zone you can already work.
        FishingLocation deepest = deepest(hull);
        if (deepest == null) return Gate.ok(); // no zone open yet

        List<FishSpecies> species = VelvaRixData.speciesOf(deepest);
        if (species.isEmpty()) return Gate.ok();
        // Half the species, rounded, but never fewer than three, and then capped at the total.
        // Example: with 9 species, round(4.5) gives 5; with 4 species the result is max(3, 2) = 3;
        // with 2 species it is capped at 2.
        int needed = Math.max(STUDIED_MIN, Math.round(species.size() * STUDIED_FRACTION));
        needed = Math.min(needed, species.size());
        int caught = 0;
        for (FishSpecies s : species) if (progress.hasCaught(s.id())) caught++;
        if (caught >= needed) return Gate.ok();

        return Gate.no(Component.m_237110_("ship.velvarix.need_study",
                Component.m_237115_(deepest.nameKey()), caught, needed));
    }

    /** The fishing zones whose water this hull can enter. */
    private static List<FishingLocation> open(int hull) {
        return VelvaRixData.allLocations().stream()
                .filter(l -> l.requiredHull() <= hull)
                .toList();
    }

    /** The open zone with the highest hull requirement, or {@code null} if none is open. */
    private static FishingLocation deepest(int hull) {
        FishingLocation best = null;
        for (FishingLocation l : open(hull)) {
            // On a tie the zone listed first in allLocations wins.
            if (best == null || l.requiredHull() > best.requiredHull()) best = l;
        }
        return best;
    }
}
