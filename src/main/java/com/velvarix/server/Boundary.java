package com.velvarix.server;

import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.ShipEntity;
import com.velvarix.island.IslandGenerator;
import com.velvarix.island.IslandManager;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CBounds;
import com.velvarix.saga.Exploration;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Keeps players within the sea around their current home: a warning near the rim, then
 * a current pushing them back, and past a hard limit a turn back inside.
 *
 * Each dimension has its own "home":
 * <ul>
 *   <li><b>The bay</b> (island grid) — the island's own ring of sea.</li>
 *   <li><b>The open sea</b> — a circle around the origin.</li>
 *   <li><b>The ocean</b> — the nearest fishing location in the player's shard.</li>
 * </ul>
 */
public final class Boundary {
	private Boundary() {
	}

	/** Extra sea around an island's base radius. */
	private static final double ISLAND_MARGIN = 26;
	/** From this fraction of the radius the player is warned. */
	private static final double WARN_AT = 0.86;
	private static final double HARD_LIMIT = 22;
	/** Push per block past the rim, capped at MAX_CURRENT. */
	private static final double CURRENT = 0.018;
	private static final double MAX_CURRENT = 0.34;

	/** Last bounds sent to each player's client, so they are only resent on change. */
	private static final java.util.Map<java.util.UUID, String> SENT = new java.util.concurrent.ConcurrentHashMap<>();

	private static void syncBounds(ServerPlayer player) {
		Home home = LocationManager.allowsFishing(player.m_9236_()) ? homeOf(player) : null;
		// Without a fishing home, the spawn's sea bounds the client instead.
		if (home == null && SpawnZone.isSpawn(player.m_9236_()))
			home = new Home(SpawnZone.centreX() + 0.5, SpawnZone.centreZ() + 0.5, SpawnZone.seaRadius());
		// The key is rounded to whole blocks, so sub-block drift in a home never triggers a
		// resend; "-" marks no bounds.
		String key = home == null ? "-"
				: Math.round(home.x) + "," + Math.round(home.z) + "," + Math.round(home.radius);
		if (key.equals(SENT.get(player.m_20148_())))
			return;
		SENT.put(player.m_20148_(), key);
		// A zero radius tells the client there are no bounds to draw.
		FCNetwork.toPlayer(player, home == null ? new S2CBounds(0, 0, 0)
				: new S2CBounds(home.x, home.z, home.radius));
	}

	/** Pending arrival announcements: the zone and the server tick at which to show it. */
	private static final java.util.Map<java.util.UUID, Object[]> ARRIVALS = new java.util.concurrent.ConcurrentHashMap<>();

	/** Queues the arrival announcement for a zone, shown after the given number of ticks. */
	public static void arriveLater(ServerPlayer player, net.minecraft.resources.ResourceLocation zone, int ticks) {
		// The due tick is the server's tick count plus the delay, e.g. queued at tick 1000 with 60
		// ticks shows at tick 1060 or the next check after it. A newer call for the same player
		// replaces the pending one.
		ARRIVALS.put(player.m_20148_(), new Object[] {zone, player.f_8924_.m_129921_() + ticks});
	}

	/** Shows the player's queued arrival once its tick has come. */
	private static void arrivals(ServerPlayer player) {
		Object[] staged = ARRIVALS.get(player.m_20148_());
		if (staged == null)
			return;
		// Checked only every 10 player ticks, so the announcement can arrive up to 9 ticks late.
		if (player.f_8924_.m_129921_() < (Integer) staged[1])
			return; // not yet
		// Removed before the lookup, so a zone id with no location is dropped instead of retried
		// forever.
		ARRIVALS.remove(player.m_20148_());
		VelvaRixData.location((net.minecraft.resources.ResourceLocation) staged[0])
				.ifPresent(here -> arrival(player, here));
	}

	/** The first look at a place: its record, its camps, and whether it is free. */
	private static void arrival(ServerPlayer player, com.velvarix.location.FishingLocation here) {
		if (!(player.m_9236_() instanceof net.minecraft.server.level.ServerLevel level))
			return;
		int fish = Exploration.get(level).spotsOf(here.id()).size();
		int camps = com.velvarix.saga.Threat.camps(here);
		boolean cleared = com.velvarix.saga.Archipelago.get(level).isFreed(here.id());
		com.velvarix.net.FCNetwork.toPlayer(player, new com.velvarix.net.s2c.S2CDiscovery(
				com.velvarix.location.Shards.basePath(here.id().m_135815_()), here.nameKey(),
				-1, fish, camps, cleared ? 1 : 0, here.premium() ? 0 : here.order() + 1));
		// Point the player to the place's clues while some are still unread.
		var c = com.velvarix.capability.FCCapabilities.get(player);
		// Clues are only pointed out while fewer than all of the place's spots are found and the
		// player may explore it.
		int parts = Exploration.found(c, here.id(), fish);
		if (fish > 0 && Exploration.mayExplore(c, here) && parts < fish)
			player.m_213846_(net.minecraft.network.chat.Component.m_237110_(
					parts == 0 ? "explore.velvarix.clue_arrival_first" : "explore.velvarix.clue_arrival_next",
					parts, fish).m_130940_(net.minecraft.ChatFormatting.GOLD));
	}

	@SubscribeEvent
	public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
		// Only the sent-bounds entry is dropped; a queued arrival stays until it fires.
		SENT.remove(event.getEntity().m_20148_());
	}

	private static final double LANE_MARGIN = 900;

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;
		// Keep the client's bounds in sync (only sent on change).
		if (player.f_19797_ % 20 == 3) syncBounds(player);
		// Show queued arrivals whose time has come.
		if (player.f_19797_ % 10 == 5 && !ARRIVALS.isEmpty())
			arrivals(player);
		// Dimensions without fishing get bounds sync and arrivals, but no landing check and no
		// push.
		if (!LocationManager.allowsFishing(player.m_9236_()))
			return;

		// Every 40 ticks, off the open sea; markLanded returns true only the first time, so bell
		// and message fire once per place.
		if (player.f_19797_ % 40 == 0 && !com.velvarix.sea.OpenSea.at(player)) {
			// Landed on a fishing location for the first time: ring the bell and announce it.
			com.velvarix.location.FishingLocation onto =
					com.velvarix.location.LocationManager.locationAt(player.m_9236_(), player.m_20183_());
			if (onto != null) {
				com.velvarix.capability.PlayerProgress gp = com.velvarix.capability.FCCapabilities.get(player);
				if (gp.markLanded(onto.id())) {
					com.velvarix.location.LocationManager.bell(player);
					player.m_5661_(net.minecraft.network.chat.Component.m_237110_("message.velvarix.landing_noted",
							net.minecraft.network.chat.Component.m_237115_(onto.nameKey()))
							.m_130940_(net.minecraft.ChatFormatting.AQUA), true);
					arrival(player, onto);
					com.velvarix.capability.FCCapabilities.sync(player, gp);
				}
			}
		}
		// Creative and spectator players are never warned or pushed.
		if (player.m_7500_() || player.m_5833_())
			return;
		Home home = homeOf(player);
		if (home == null)
			return;

		double dx = player.m_20185_() - home.x;
		double dz = player.m_20189_() - home.z;
		double dist = Math.sqrt(dx * dx + dz * dz);

		// Inside 86% of the radius nothing happens; e.g. with radius 300 the warning starts past
		// 258 blocks.
		if (dist <= home.radius * WARN_AT)
			return;

		if (dist <= home.radius) {
			if (player.f_19797_ % 20 == 0) {
				boolean inBay = player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)
						&& com.velvarix.ship.ShipManager.ridden(player) != null;
				player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
						inBay ? "message.velvarix.bay_exit_near" : "message.velvarix.boundary_near")
						.m_130940_(inBay ? net.minecraft.ChatFormatting.GOLD
								: net.minecraft.ChatFormatting.GRAY), true);
			}
			return;
		}

		double over = dist - home.radius;
		// Unit vector from home toward the player; dist is above the radius here, so it is never
		// zero.
		double nx = dx / dist, nz = dz / dist;

		// Steering a ship past the bay's rim puts out to sea when that succeeds;
		// otherwise the current below applies.
		ShipEntity ship = com.velvarix.ship.ShipManager.ridden(player);
		// Only the ship's controlling passenger in the island grid tries to put out, every 10
		// ticks; any other result falls through to the current or the turn back.
		if (ship != null && player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)
				&& ship.m_6688_() == player && player.f_19797_ % 10 == 0) {
			var turned = com.velvarix.sea.OpenSea.putOut(player, false);
			if (turned == LocationManager.TravelResult.OK) return;
		}

		// Past 22 blocks over the rim the player is placed one block inside it, on the same
		// bearing, with a small inward velocity.
		if (over > HARD_LIMIT) {
			// Too far out: put the player (or ship) back just inside the rim, heading inward.
			double edge = home.radius - 1.0;
			if (ship != null) {
				ship.m_7678_(home.x + nx * edge, ship.m_20186_(), home.z + nz * edge, ship.m_146908_(), 0f);
				ship.m_20334_(-nx * 0.12, 0, -nz * 0.12);
			} else {
				player.m_6021_(home.x + nx * edge, player.m_20186_(), home.z + nz * edge);
				player.m_20334_(-nx * 0.12, player.m_20184_().f_82480_, -nz * 0.12);
				// Marks the motion as changed so the new velocity is sent to the client.
				player.f_19864_ = true;
			}
			player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.velvarix.boundary_turned")
					.m_130940_(net.minecraft.ChatFormatting.AQUA), true);
		} else {
			// A current, not a wall: ease you back along the inward direction.
			double assist = Math.min(MAX_CURRENT, over * CURRENT);
			if (ship != null) {
				net.minecraft.world.phys.Vec3 m = ship.m_20184_();
				// Added to the existing velocity each tick, so a player can still fight it, and
				// vertical motion is kept.
				ship.m_20334_(m.f_82479_ - nx * assist, m.f_82480_, m.f_82481_ - nz * assist);
			} else {
				net.minecraft.world.phys.Vec3 m = player.m_20184_();
				player.m_20334_(m.f_82479_ - nx * assist, m.f_82480_, m.f_82481_ - nz * assist);
				player.f_19864_ = true;
			}
			if (player.f_19797_ % 20 == 0)
				player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.velvarix.boundary_current")
						.m_130940_(net.minecraft.ChatFormatting.AQUA), true);
		}
	}

	/** Radius of the sea around an island in the island grid. */
	public static double bayRadius() {
		// Base radius plus 7 plus the 26-block margin.
		return IslandGenerator.baseRadius() + 7 + ISLAND_MARGIN;
	}

	private record Home(double x, double z, double radius) {
	}

	/** Cached once: the bounding box of all fishing location anchors plus margin. */
	private static Home openSea() {
		// Computed once and kept until forgetLane; changes to the location data are not seen
		// before that.
		if (lane != null)
			return lane;
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
		for (FishingLocation pt : VelvaRixData.allLocations()) {
			minX = Math.min(minX, pt.anchor().m_123341_());
			maxX = Math.max(maxX, pt.anchor().m_123341_());
			minZ = Math.min(minZ, pt.anchor().m_123343_());
			maxZ = Math.max(maxZ, pt.anchor().m_123343_());
		}
		// No locations: the min/max never moved, so there is no lane and null is returned without
		// caching.
		if (minX > maxX)
			return null;
		double cx = (minX + maxX) / 2.0, cz = (minZ + maxZ) / 2.0;
		// A circle around the anchors' box centre: half the box's longer side plus 900, e.g. a
		// 2000 by 600 box gives 1900.
		double radius = Math.max(maxX - minX, maxZ - minZ) / 2.0 + LANE_MARGIN;
		lane = new Home(cx, cz, radius);
		return lane;
	}

	private static Home lane;

	/** Forget the cached lane so it is computed again. */
	public static void forgetLane() {
		lane = null;
	}

	private static Home homeOf(ServerPlayer player) {
		net.minecraft.world.level.Level level = player.m_9236_();
		if (level.m_46472_().equals(LocationManager.ISLANDS)) {
			int idx = IslandManager.indexAt(player.m_20183_());
			// Outside any island's cell there is no home and no push.
			if (idx < 0)
				return null;
			BlockPos c = IslandManager.centerOf(idx);
			double r = bayRadius();
			return new Home(c.m_123341_() + 0.5, c.m_123343_() + 0.5, r);
		}
		// The open sea is bounded by its edge around the origin.
		if (com.velvarix.sea.OpenSea.isSea(level))
			return new Home(0.5, 0.5, com.velvarix.sea.OpenSea.edge());
		if (!level.m_46472_().equals(LocationManager.OCEAN))
			return null;
		int shard = com.velvarix.location.Shards.of(player.m_20189_());
		// Sailing in the base shard: the whole lane of locations is home.
		if (shard == 0 && com.velvarix.ship.ShipManager.ridden(player) != null) return openSea();
		// Otherwise home is the nearest location, shifted into the player's shard.
		double bz = com.velvarix.location.Shards.foldZ(player.m_20189_());
		com.velvarix.location.FishingLocation best = null; double bd = Double.MAX_VALUE;
		for (com.velvarix.location.FishingLocation pt : VelvaRixData.allLocations()) {
			double d = Math.pow(pt.anchor().m_123341_() - player.m_20185_(), 2)
					+ Math.pow(pt.anchor().m_123343_() - bz, 2);
			if (d < bd) { bd = d; best = pt; }
		}
		if (best == null) return null;
		// Ocean homes use a fixed radius of 300 blocks.
		return new Home(best.anchor().m_123341_() + 0.5,
				best.anchor().m_123343_() + 0.5 + com.velvarix.location.Shards.offset(shard), 300);
	}
}
