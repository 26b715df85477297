package com.velvarix.ship;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.ShardBuilds;
import com.velvarix.location.Shards;
import com.velvarix.saga.Expedition;
import com.velvarix.saga.Exploration;
import com.velvarix.saga.IsleTasks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class IslandOrder {
	private IslandOrder() {
	}

	//	the isle that must come first on the route - a shard is measured by its base isle
	public static FishingLocation previous(FishingLocation target) {
		List<FishingLocation> route = CaptainPath.route();
		for (int i = 1; i < route.size(); i++) {
			// Starts at 1 so the first route isle, or a target not on the route, has no
			// predecessor and returns null.
			if (route.get(i).id().equals(Shards.base(target.id()))) return route.get(i - 1);
		}
		return null;
	}

	//	The same checks the captain reports on his own page.
	public static List<CaptainPath.Check> checks(ServerPlayer player, FishingLocation location) {
		return CaptainPath.doneChecks(FCCapabilities.get(player), location);
	}

	private static List<CaptainPath.Check> oldChecks(ServerPlayer player, FishingLocation location) {
		PlayerProgress data = FCCapabilities.get(player);
		List<CaptainPath.Check> out = new ArrayList<>();
		Component name = Component.m_237115_(location.nameKey());

		boolean landed = data.hasLanded(location.id());
		out.add(new CaptainPath.Check(Component.m_237110_("order.velvarix.check.land", name), landed, landed ? 1f : 0f));

		boolean freed = data.hasFreedHarbour(location.id());
		out.add(new CaptainPath.Check(Component.m_237115_("order.velvarix.check.free"), freed, freed ? 1f : 0f));

		//	the same species quota the captain uses
		int needed = CaptainPath.speciesGoal(location);
		if (needed > 0) {
			int caught = Math.min(needed, CaptainPath.caughtHere(data, location));
			out.add(new CaptainPath.Check(Component.m_237110_("order.velvarix.check.fish", caught, needed),
					caught >= needed, (float) caught / needed));
		}

		ServerLevel ocean = player.f_8924_.m_129880_(LocationManager.OCEAN);
		if (ocean != null) {
			//	records count on whichever of the base isle and the player's shard has more spots
			FishingLocation mine = Shards.mine(player, location);
			Exploration survey = Exploration.get(ocean);
			// Whichever map has more spots sets the number of records needed.
			int isleMarks = Math.max(survey.spotsOf(location.id()).size(), survey.spotsOf(mine.id()).size());
			if (isleMarks > 0) {
				int found = Math.min(isleMarks, Exploration.found(data, location.id(), isleMarks));
				out.add(new CaptainPath.Check(Component.m_237110_("order.velvarix.check.records", found, isleMarks),
						found >= isleMarks, (float) found / isleMarks));
			}

			//	prefer the caches on the player's own shard, placing them if it has none yet
			int onBase = Expedition.cachesOn(ocean, location);
			int onShard = Expedition.cachesOn(ocean, mine);
			// Caches are placed only on a real shard, not the base isle itself, and only once it
			// is fully built.
			if (onShard == 0 && !mine.id().equals(location.id())
					&& !ShardBuilds.building(mine) && !LocationManager.needsBuildPublic(ocean, mine)) {
				Expedition.ensure(ocean, mine);
				onShard = Expedition.cachesOn(ocean, mine);
			}
			int caches = onShard > 0 ? onShard : onBase;
			if (caches > 0) {
				//	finds are keyed by the base isle's path
				int found = 0;
				// Seats run to the larger of both counts so finds made on either set are counted,
				// then capped at caches.
				for (int seat = 0; seat < Math.max(onBase, caches); seat++) {
					// Relic keys use the base isle's path even when the caches sit on a shard.
					if (data.hasFind(Expedition.relicKey(location.id().m_135815_(), seat))) found++;
				}
				found = Math.min(found, caches);
				out.add(new CaptainPath.Check(Component.m_237110_("order.velvarix.check.caches", found, caches),
						found >= caches, (float) found / caches));
			}
		}
		out.addAll(IsleTasks.checks(data, location));
		return out;
	}

	//	Blocks travel to a story isle not yet landed on while the isle before it is not done,
	//	listing every check. False when nothing is blocked.
	public static boolean refuse(ServerPlayer player, FishingLocation target) {
		if (target == null || target.premium()) return false;
		PlayerProgress data = FCCapabilities.get(player);
		// An isle already landed on is never blocked, even if its predecessor is later found
		// unfinished.
		if (data.hasLanded(target.id())) return false;
		FishingLocation before = previous(target);
		if (before == null) return false;
		List<CaptainPath.Check> todo = checks(player, before);
		// The same checks as the captain's page decide, so the refusal and the captain never
		// disagree.
		if (CaptainPath.ready(todo)) return false;

		Component prior = Component.m_237115_(before.nameKey()).m_130940_(ChatFormatting.AQUA);
		// The short notice goes to the action bar; the full list follows in chat.
		player.m_5661_(Component.m_237110_("order.velvarix.locked", prior).m_130940_(ChatFormatting.RED), true);
		player.m_213846_(Component.m_237110_("order.velvarix.head",
				Component.m_237115_(target.nameKey()).m_130940_(ChatFormatting.AQUA), prior)
				.m_130940_(ChatFormatting.GOLD));
		//	say everything at once - the player acts from one list instead of re-asking the captain
		for (CaptainPath.Check check : todo) {
			player.m_213846_(Component.m_237110_(check.met() ? "order.velvarix.line_done" : "order.velvarix.line_todo",
					check.label().m_6881_().m_130940_(check.met() ? ChatFormatting.GRAY : ChatFormatting.WHITE))
					.m_130940_(check.met() ? ChatFormatting.GREEN : ChatFormatting.RED));
		}
		player.m_213846_(Component.m_237115_("order.velvarix.how").m_130940_(ChatFormatting.GRAY));
		return true;
	}
}
