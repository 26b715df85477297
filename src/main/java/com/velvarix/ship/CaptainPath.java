package com.velvarix.ship;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.Prices;
import com.velvarix.fish.FishSpecies;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.location.FishingLocation;
import com.velvarix.saga.IsleTasks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class CaptainPath {
	//	half the species count, never less than this - so "I studied here" means more than one fish
	private static final float STUDIED_FRACTION = 0.5f;
	private static final int STUDIED_MIN = 3;

	//	salvage needed per hull tier
	public static final int SALVAGE_PER_TIER = 4;

	private CaptainPath() {
	}

	public record Check(Component label, boolean met, float progress) {}

	//	the salvage the next hull needs from you - 0 means none
	public static int salvageFor(int wantedHull) {
		// Hulls 0 and 1 need no salvage; hull 3 needs 12.
		return wantedHull <= 1 ? 0 : wantedHull * SALVAGE_PER_TIER;
	}

	//	the harbour level the next hull needs - 0 means none
	public static int harbourFor(int wantedHull) {
		return ShipRequirement.harbourFor(wantedHull);
	}

	//	the open-sea waters a hull reaches - battlepass waters are left out
	public static List<FishingLocation> openWaters(int hull) {
		// Uses the unsorted location list; watersOf and route use the sorted one.
		return VelvaRixData.allLocations().stream()
				.filter(l -> !l.premium() && l.requiredHull() <= hull)
				.toList();
	}

	//	the waters a hull opens AT, in route order
	public static List<FishingLocation> watersOf(int hull) {
		return VelvaRixData.sortedLocations().stream()
				.filter(l -> !l.premium() && l.requiredHull() == hull)
				.toList();
	}

	//	the deepest water a hull has reached
	public static FishingLocation deepest(int hull) {
		FishingLocation best = null;
		for (FishingLocation candidate : openWaters(hull)) {
			// Strictly greater keeps the first isle found among those tied for the highest
			// required hull.
			if (best == null || candidate.requiredHull() > best.requiredHull()) best = candidate;
		}
		return best;
	}

	//	what stands before the next hull: coins, salvage and harbour, then landing on and studying
	//	the waters of the current hull. Empty at max.
	public static List<Check> nextHull(PlayerProgress progress, long coins, int salvage, long cost) {
		List<Check> out = new ArrayList<>();
		int hull = progress.ship().tier(ShipUpgrade.HULL);
		int wanted = hull + 1;
		// Checked after computing wanted, so nothing is asked past the top hull.
		if (hull >= ShipUpgrade.HULL.maxTier()) return out;

		out.add(new Check(Component.m_237110_("captain.velvarix.check.coins",
				Units.grouped(Math.min(coins, cost)), Units.grouped(cost)), coins >= cost,
				cost <= 0 ? 1f : Math.min(1f, coins / (float) cost)));

		int need = salvageFor(wanted);
		if (need > 0) {
			out.add(new Check(Component.m_237110_("captain.velvarix.check.salvage", Math.min(salvage, need), need),
					salvage >= need, Math.min(1f, salvage / (float) need)));
		}

		int harbour = harbourFor(wanted);
		if (harbour > 0) {
			int reached = progress.islandLevel(IslandUpgrade.HARBOR);
			out.add(new Check(Component.m_237110_("captain.velvarix.check.harbour", Math.min(reached, harbour), harbour),
					reached >= harbour, Math.min(1f, reached / (float) harbour)));
		}

		//	every isle on the hull you hold landed, and the deepest one studied
		if (hull >= 1) {
			List<FishingLocation> reachable = openWaters(hull);
			int landed = 0;
			FishingLocation missing = null;
			for (FishingLocation isle : reachable) {
				if (progress.hasLanded(isle.id())) {
					landed++;
				} else if (missing == null) {
					missing = isle;
				}
			}
			if (!reachable.isEmpty()) {
				Component label = missing == null
						? Component.m_237110_("captain.velvarix.check.landed_all", landed, reachable.size())
						: Component.m_237110_("captain.velvarix.check.landed", landed, reachable.size(),
								Component.m_237115_(missing.nameKey()));
				// The first unlanded isle, in openWaters order, is named in the label so the
				// player knows where to go next.
				out.add(new Check(label, missing == null, landed / (float) reachable.size()));
			}
			FishingLocation farthest = deepest(hull);
			if (farthest != null) {
				List<FishSpecies> species = VelvaRixData.speciesOf(farthest);
				if (!species.isEmpty()) {
					// Half the species rounded, at least STUDIED_MIN, never more than exist: 10
					// species need 5, 4 need 3, 2 need 2.
					int goal = Math.min(species.size(), Math.max(STUDIED_MIN, Math.round(species.size() * STUDIED_FRACTION)));
					int seen = 0;
					for (FishSpecies s : species) if (progress.hasCaught(s.id())) seen++;
					out.add(new Check(Component.m_237110_("captain.velvarix.check.study",
							Component.m_237115_(farthest.nameKey()), Math.min(seen, goal), goal),
							seen >= goal, Math.min(1f, seen / (float) goal)));
				}
			}
		}
		return out;
	}

	//	story isles carry their route number, pass isles only their name
	public static Component numbered(FishingLocation isle) {
		if (isle == null) return Component.m_237119_();
		if (isle.premium()) return Component.m_237115_(isle.nameKey());
		// order() is zero-based, so the first isle on the route shows as 1.
		return Component.m_237110_("isle.velvarix.numbered", isle.order() + 1,
				Component.m_237115_(isle.nameKey()));
	}

	//	the story's chart, sea order - where the captain sends the player
	public static List<FishingLocation> route() {
		return VelvaRixData.sortedLocations().stream().filter(l -> !l.premium()).toList();
	}

	//	the battle pass's waters, in sea order
	public static List<FishingLocation> passRoute() {
		return VelvaRixData.sortedLocations().stream().filter(FishingLocation::premium).toList();
	}

	//	how many species make an isle studied
	public static int speciesGoal(FishingLocation location) {
		int count = VelvaRixData.speciesOf(location).size();
		return Math.min(count, Math.max(STUDIED_MIN, Math.round(count * STUDIED_FRACTION)));
	}

	//	distinct species of this isle the player has caught
	public static int caughtHere(PlayerProgress progress, FishingLocation location) {
		int seen = 0;
		for (FishSpecies species : VelvaRixData.speciesOf(location)) {
			if (progress.hasCaught(species.id())) seen++;
		}
		return seen;
	}

	//	what makes an isle DONE - landed, its outpost freed, the catch filed, and the isle's own tasks
	public static List<Check> doneChecks(PlayerProgress progress, FishingLocation location) {
		List<Check> out = new ArrayList<>();
		boolean landed = progress.hasLanded(location.id());
		out.add(new Check(Component.m_237110_("captain.velvarix.goal.land", Component.m_237115_(location.nameKey())),
				landed, landed ? 1f : 0f));
		// Either freeing the outpost or liberating the isle counts.
		boolean freed = progress.hasFreedHarbour(location.id()) || progress.isLiberated(location.id());
		out.add(new Check(Component.m_237115_("captain.velvarix.goal.free"), freed, freed ? 1f : 0f));
		int goal = speciesGoal(location);
		if (goal > 0) {
			int have = Math.min(goal, caughtHere(progress, location));
			out.add(new Check(Component.m_237110_("captain.velvarix.goal.species", have, goal),
					have >= goal, (float) have / goal));
		}
		out.addAll(IsleTasks.checks(progress, location));
		return out;
	}

	public static boolean passed(PlayerProgress progress, FishingLocation location) {
		// An isle counts as passed only when every doneCheck, the isle's own tasks included, is
		// met.
		return ready(doneChecks(progress, location));
	}

	//	The goals of an isle before the player gets there: the hull the water takes, then the same
	//	doneChecks the advance is judged by, so the list and the dialogue can never disagree.
	public static List<Check> goalsOf(PlayerProgress progress, FishingLocation location) {
		List<Check> out = new ArrayList<>();
		int hull = progress.ship().tier(ShipUpgrade.HULL);
		if (hull < location.requiredHull()) {
			out.add(new Check(Component.m_237110_("captain.velvarix.goal.hull",
					location.requiredHull(), hull), false,
					location.requiredHull() <= 0 ? 1f : Math.min(1f, hull / (float) location.requiredHull())));
		}
		out.addAll(doneChecks(progress, location));
		return out;
	}

	//	the next open-sea isle the player has not been marked done at - null after the last
	public static FishingLocation current(PlayerProgress progress) {
		for (FishingLocation location : route()) {
			if (!passed(progress, location)) return location;
		}
		return null;
	}

	public static boolean ready(List<Check> checks) {
		for (Check check : checks) if (!check.met()) return false;
		return true;
	}

	//	the first thing still asked for - one line the button can name
	public static Component firstMissing(List<Check> checks) {
		for (Check check : checks) if (!check.met()) return check.label();
		return Component.m_237119_();
	}

	//	the value bonus a hull gives on the water
	public static float valueBonus(int hull) {
		//	only the top hulls pay a bonus
		if (hull >= 10) return 0.06f;
		if (hull >= 9) return 0.03f;
		return 0f;
	}

	//	a better hull works the ground faster: 3% less cooldown per hull above the first, up to hull 10
	public static float cooldownFactor(int hull) {
		// Clamped to 0..9 steps, so the factor runs from 1.0 at hull 1 down to 0.73 at hull 10 and
		// beyond.
		int tier = Math.max(0, Math.min(10, hull) - 1);
		return 1f - tier * 0.03f;
	}

	//	the coins paid for the first landing, scaled by the isle's required hull
	public static long firstLandingCoins(FishingLocation isle) {
		// Hull 0 is treated as 1: 600 × 1 × 0.7 × 5.5 = 2310 before Prices.reward; hull 3 gives
		// 6930.
		long tideworth = Math.round(600L * Math.max(1, isle.requiredHull()) * 0.7 * 5.5);
		return Prices.reward(tideworth);
	}

	public static int firstLandingSalvage(FishingLocation isle) {
		// Hull 0 gives 2 salvage, hull 4 gives 10.
		return 2 + isle.requiredHull() * 2;
	}
}
