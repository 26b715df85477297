package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.block.LeaderboardBlock;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.ShipEntity;
import com.velvarix.entity.tide.TideRegistry;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.island.IslandKits;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CVoyage;
import com.velvarix.npc.Heart;
import com.velvarix.registry.FCBlocks;
import com.velvarix.saga.Archipelago;
import com.velvarix.saga.Expedition;
import com.velvarix.saga.Exploration;
import com.velvarix.saga.Islanders;
import com.velvarix.saga.Occupation;
import com.velvarix.saga.Ruins;
import com.velvarix.saga.Vaults;
import com.velvarix.sea.OpenSea;
import com.velvarix.server.Boundary;
import com.velvarix.server.SafeLanding;
import com.velvarix.server.SeaWall;
import com.velvarix.server.SurvivalRules;
import com.velvarix.server.db.Stats;
import com.velvarix.ship.ShipManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The fishing dimensions, the lookup of the zone under a position, travel between
 * the zones and the home island, and the building of each zone's island.
 */
public final class LocationManager {

    private LocationManager() {}

    public static final ResourceKey<Level> OCEAN =
            ResourceKey.m_135785_(Registries.f_256858_, VelvaRix.id("ocean"));
    public static final ResourceKey<Level> ISLANDS =
            ResourceKey.m_135785_(Registries.f_256858_, VelvaRix.id("islands"));

    /**
     * Whether the level's dimension allows fishing: the ocean, the islands, the open sea
     * and the spawn zone.
     */
    public static boolean allowsFishing(Level level) {
        ResourceKey<Level> dim = level.m_46472_();
        return dim.equals(OCEAN) || dim.equals(ISLANDS) || dim.equals(OpenSea.SEA)
                || dim.equals(SpawnZone.SPAWN);
    }

    public static final int ZONE_RADIUS = 300;

    /**
     * Where the ship settles next to its island when no berth is authored: a short
     * standoff off the zone's +X edge.
     */
    public static final double BERTH_STANDOFF = 12.5D;

    /** The height a moored hull floats at above the given water block. */
    public static double waterline(int seaSurfaceY) {
        return seaSurfaceY + 0.95D;
    }

    /**
     * The zone whose anchor lies nearest a position in the ocean, or null in the open water
     * between islands. The position is folded into the home shard first, and the zone is
     * returned instanced for the shard the position lies in.
     */
    public static FishingLocation locationAt(Level level, BlockPos pos) {
        if (!level.m_46472_().equals(OCEAN)) {
            return null;
        }
        // The shard is read from the raw Z before folding; the search runs in home-shard
        // coordinates and the result is mapped back to this shard.
        int shard = Shards.of(pos.m_123343_());
        BlockPos folded = Shards.fold(pos);
        FishingLocation zone = null;
        double best = Double.MAX_VALUE;
        for (FishingLocation loc : VelvaRixData.allLocations()) {
            double dx = loc.anchor().m_123341_() - folded.m_123341_();
            double dz = loc.anchor().m_123343_() - folded.m_123343_();
            double dist = dx * dx + dz * dz;
            // Only anchors within the zone radius count; beyond it lies open sea.
            final double inRangeSq = 300.0 * 300.0;
            // Strictly less than best keeps the first of two equally near anchors, so ties go to
            // the earlier entry of allLocations().
            if (dist <= inRangeSq && dist < best) {
                best = dist;
                zone = loc;
            }
        }
        return zone == null ? null : Shards.instance(zone, shard);
    }

    /** Why a travel request was (or wasn't) honoured — sent back to the client to react to. */
    public enum TravelResult { OK, LOCKED_HULL, ON_COOLDOWN, UNKNOWN_ZONE, NO_DIMENSION, NOT_AT_HARBOUR, NEEDS_PASS, IN_COMBAT }

    /**
     * The yaw a freshly-arrived player faces: the kit's shore yaw when the zone has an
     * authored shore, 180 otherwise.
     */
    private static float landingYaw(FishingLocation location) {
        KitSpots.Spots spots = KitSpots.zone(location);
        if (spots == null || spots.shore() == null) {
            return 180.0F;
        }
        return spots.shoreYaw();
    }

    /** Where a zone receives an arriving player — kit shore when authored, the anchor search otherwise. */
    public static Vec3 arrivalOf(ServerLevel level, FishingLocation location) {
        return arrival(level, location);
    }

    /**
     * Where a player steps ashore: a standable spot at the kit's shore when the zone has
     * one, otherwise the search around the anchor.
     */
    static Vec3 arrival(ServerLevel level, FishingLocation location) {
        KitSpots.Spots spots = KitSpots.zone(location);
        if (spots == null || spots.shore() == null) {
            return arrival(level, location.anchor());
        }
        BlockPos feet = spots.shore();
        // Loads the shore chunk before the standable scan so the search sees real blocks.
        level.m_46865_(feet);
        BlockPos here = SpawnScan.standable(level, feet, 2, 3);
        // Falls back to the anchor search when nothing standable lies within the scan range of the
        // shore.
        return here != null ? centred(here) : arrival(level, location.anchor());
    }

    /**
     * Where the ship comes to rest beside the island: the kit's berth spot when that zone
     * was authored, the generic standoff otherwise.
     */
    public static Vec3 shipBerth(FishingLocation location) {
        KitSpots.Spots spots = KitSpots.zone(location);
        if (spots == null || spots.berth() == null) {
            return shipBerth(location.anchor());
        }
        return spots.berthVec();
    }

    /** The yaw a moored hull rests at; zero where the zone has no kit spots. */
    public static float berthYaw(FishingLocation location) {
        KitSpots.Spots spots = KitSpots.zone(location);
        return spots == null ? 0.0F : spots.berthYaw();
    }

    /** The sea-surface point the ship rests at, a fixed offset east of the anchor. */
    public static Vec3 shipBerth(BlockPos anchor) {
        return new Vec3(anchor.m_123341_() + BERTH_STANDOFF, waterline(anchor.m_123342_()), anchor.m_123343_() + 0.5D);
    }

    /** Destination id for the home island. */
    public static final ResourceLocation HOME = VelvaRix.id("home_island");

    /** Destination id for taking the helm of a nearby ship. */
    public static final ResourceLocation HELM = VelvaRix.id("helm");

    private static final int ARRIVAL_SEARCH = 24;
    private static final int LEGACY_RING_RADIUS = 116;

    /**
     * A full ship is reported as NOT_AT_HARBOUR, the same result as having no ship nearby; only
     * the chat message tells them apart.
     */
    private static TravelResult takeHelm(net.minecraft.server.level.ServerPlayer player) {
        if (SurvivalRules.refuseEscape(player))
            return TravelResult.IN_COMBAT;
        if (!FCCapabilities.get(player).ship().hasShip()) {
            fail(player, Component.m_237115_("message.velvarix.no_ship"));
            return TravelResult.LOCKED_HULL;
        }
        // Only a ship within 18 blocks of the player counts, and only in a level where fishing is
        // allowed.
        ShipEntity ship = ShipManager.nearest(player.m_284548_(), player.m_20182_(), 18.0);
        if (ship == null || !allowsFishing(player.m_9236_())) {
            fail(player, Component.m_237115_("message.velvarix.not_at_harbour"));
            return TravelResult.NOT_AT_HARBOUR;
        }
        if (!ship.takeHelm(player)) {
            fail(player, Component.m_237115_("message.velvarix.ship_full"));
            return TravelResult.NOT_AT_HARBOUR;
        }
        return TravelResult.OK;
    }

    /** The translation key of a destination's name, or empty for an unknown zone. */
    public static String destinationKey(ResourceLocation id) {
        if (HOME.equals(id))
            return "gui.velvarix.home_island";
        if (com.velvarix.sea.OpenSea.ID.equals(id))
            return "gui.velvarix.open_sea";
        return VelvaRixData.location(id).map(FishingLocation::nameKey).orElse("");
    }

    /**
     * The checks {@link #travel} makes, answered without moving the player; a failed check
     * tells the player why.
     */
    public static TravelResult precheck(net.minecraft.server.level.ServerPlayer player, ResourceLocation locationId) {
        // The combat refusal comes first so no other check can tell the player anything while
        // escape is refused.
        if (SurvivalRules.refuseEscape(player))
            return TravelResult.IN_COMBAT;
        // Taking the helm needs no further checks here.
        if (HELM.equals(locationId))
            return TravelResult.OK;
        if (OpenSea.at(player) && !HOME.equals(locationId)) {
            fail(player, Component.m_237115_("message.velvarix.sea_only_home"));
            return TravelResult.NOT_AT_HARBOUR;
        }
        var progress = FCCapabilities.get(player);
        // dest stays null for home and the open sea, so the hull, pass and island-order checks
        // below apply to zones only.
        FishingLocation dest = HOME.equals(locationId) || com.velvarix.sea.OpenSea.ID.equals(locationId) ? null
                : VelvaRixData.location(locationId).orElse(null);
        if (!HOME.equals(locationId) && !com.velvarix.sea.OpenSea.ID.equals(locationId) && dest == null) {
            fail(player, Component.m_237115_("message.velvarix.unknown_zone"));
            return TravelResult.UNKNOWN_ZONE;
        }
        if (progress.travelCooldown() > 0) {
            fail(player, Component.m_237115_("message.velvarix.travel_cooldown"));
            return TravelResult.ON_COOLDOWN;
        }
        if (!HOME.equals(locationId) && !progress.ship().hasShip()) {
            fail(player, Component.m_237115_("message.velvarix.no_ship"));
            return TravelResult.LOCKED_HULL;
        }
        if (dest != null && progress.ship().hull() < dest.requiredHull()) {
            fail(player, Component.m_237110_("message.velvarix.hull_too_weak", dest.requiredHull()));
            return TravelResult.LOCKED_HULL;
        }
        if (dest != null && dest.premium() && !com.velvarix.premium.FishPass.active(player.m_20148_())) {
            fail(player, Component.m_237115_("message.velvarix.needs_fishpass"));
            return TravelResult.NEEDS_PASS;
        }
        // IslandOrder is passed over for permission level 2 and above, matching travel.
        if (dest != null && !player.m_20310_(2) && com.velvarix.ship.IslandOrder.refuse(player, dest)) {
            return TravelResult.LOCKED_HULL;
        }
        if (!atHarbour(player)) {
            if (OpenSea.at(player))
                OpenSea.explainHarbour(player);
            else
                fail(player, Component.m_237115_("message.velvarix.not_at_harbour"));
            return TravelResult.NOT_AT_HARBOUR;
        }
        return TravelResult.OK;
    }

    /**
     * Sends the player home without any checks and without setting a travel cooldown.
     */
    public static void sailHome(net.minecraft.server.level.ServerPlayer player) {
        var progress = FCCapabilities.get(player);
        OpenSea.leave(player);
        com.velvarix.island.IslandManager.teleportHome(player);
        Passage.begin(player, 160);
        progress.setCurrentLocation(null);
        com.velvarix.net.FCNetwork.toPlayer(player,
                new com.velvarix.net.s2c.S2CVoyage("gui.velvarix.home_island", 0x7FD8A0, false));
        com.velvarix.capability.FCCapabilities.sync(player, progress);
        com.velvarix.weather.WeatherManager.onTravelled(player);
    }

    public static TravelResult travel(net.minecraft.server.level.ServerPlayer player, ResourceLocation locationId) {
        if (SurvivalRules.refuseEscape(player))
            return TravelResult.IN_COMBAT;
        // HELM is let through on the open sea here, unlike precheck, which returns OK for HELM
        // before this test.
        if (OpenSea.at(player) && !HOME.equals(locationId) && !HELM.equals(locationId)) {
            fail(player, Component.m_237115_("message.velvarix.sea_only_home"));
            return TravelResult.NOT_AT_HARBOUR;
        }
        if (HOME.equals(locationId))
            return travelHome(player);
        if (HELM.equals(locationId))
            return takeHelm(player);
        if (com.velvarix.sea.OpenSea.ID.equals(locationId)) {
            if (!atHarbour(player)) {
                fail(player, Component.m_237115_("message.velvarix.not_at_harbour"));
                return TravelResult.NOT_AT_HARBOUR;
            }
            // The open sea only needs the harbour check; cooldown, ship and hull are left to
            // putOut.
            return com.velvarix.sea.OpenSea.putOut(player, true);
        }
        FishingLocation location = VelvaRixData.location(locationId).orElse(null);
        if (location == null) {
            fail(player, Component.m_237115_("message.velvarix.unknown_zone"));
            return TravelResult.UNKNOWN_ZONE;
        }
        var progress = FCCapabilities.get(player);
        if (progress.travelCooldown() > 0) {
            fail(player, Component.m_237115_("message.velvarix.travel_cooldown"));
            return TravelResult.ON_COOLDOWN;
        }
        if (!progress.ship().hasShip()) {
            fail(player, Component.m_237115_("message.velvarix.no_ship"));
            return TravelResult.LOCKED_HULL;
        }
        if (progress.ship().hull() < location.requiredHull()) {
            fail(player, Component.m_237110_("message.velvarix.hull_too_weak", location.requiredHull()));
            return TravelResult.LOCKED_HULL;
        }
        // Premium zones need an active Fish Pass.
        if (location.premium() && !com.velvarix.premium.FishPass.active(player.m_20148_())) {
            fail(player, Component.m_237115_("message.velvarix.needs_fishpass"));
            return TravelResult.NEEDS_PASS;
        }
        // The island order may refuse the zone; operators always pass.
        if (!player.m_20310_(2)
                && com.velvarix.ship.IslandOrder.refuse(player, location))
            return TravelResult.LOCKED_HULL;
        if (!atHarbour(player)) {
            fail(player, Component.m_237115_("message.velvarix.not_at_harbour"));
            return TravelResult.NOT_AT_HARBOUR;
        }
        ServerLevel ocean = player.f_8924_.m_129880_(OCEAN);
        if (ocean == null) {
            fail(player, Component.m_237115_("message.velvarix.no_ocean"));
            return TravelResult.NO_DIMENSION;
        }

        // The unsharded zone is kept because the build wait, the first-landing payout and the
        // unlock are keyed on it, while arrival and messages use the shard instance.
        FishingLocation base = location;
        // From here on this is the zone instanced for the player's shard.
        location = Shards.mine(player, base);
        // A shard copy that still has to be pasted: the player waits for the build and
        // arrives once it is done.
        if (!ensureBuilt(ocean, location)) {
            ShardBuilds.waitFor(player, base.id(), location);
            return TravelResult.OK;
        }
        // Only reached once the shard copy is built; it settles any wait the player had on this
        // shard's build.
        ShardBuilds.done(player);

        com.velvarix.npc.HeartPlacer.arriving(ocean, location);
        OpenSea.leave(player);
        BlockPos anchor = location.anchor();
        Vec3 to = arrival(ocean, location);
        SafeLanding.teleport(player, ocean, to.f_82479_, to.f_82480_, to.f_82481_, landingYaw(location), 0.0F);

        Passage.begin(player, 160);
        Stats.increment(player, Stats.Key.VOYAGES);

        // unlock must run before setCurrentLocation and before the payout below, since its result
        // decides whether the first-landing reward and unlock message are given.
        boolean firstVisit = progress.unlock(locationId);
        progress.setCurrentLocation(locationId);
        // The first landing at a zone rings the bell and schedules the boundary notice.
        if (progress.markLanded(locationId)) {
            bell(player);
            Boundary.arriveLater(player, location.id(), 190);
        }
        // The configured cooldown, scaled by ship speed, the harbour upgrade and the captain's path.
        float discount = com.velvarix.island.IslandUpgrade.harborDiscount(
                progress.islandLevel(com.velvarix.island.IslandUpgrade.HARBOR));
        // Ticks are the configured cooldown times speed multiplier times (1 - harbour discount)
        // times the captain factor, rounded. For example 1200 ticks at 0.8 speed with a 0.25
        // discount and factor 1.0 gives round(1200 × 0.8 × 0.75) = 720.
        progress.setTravelCooldown(Math.round(com.velvarix.FCConfig.COMMON.travelCooldownTicks.get()
                * progress.ship().travelSpeedMultiplier() * (1f - discount)
                * com.velvarix.ship.CaptainPath.cooldownFactor(progress.ship().hull())));

        // The payout is computed on the base zone so every shard of a zone pays the same
        // first-landing reward.
        if (firstVisit)
            firstLanding(player, progress, base);
        ocean.m_5594_(null, anchor, net.minecraft.sounds.SoundEvents.f_11707_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
        FCNetwork.toPlayer(player,
                new S2CVoyage(location.nameKey(), location.tint(), firstVisit));
        if (firstVisit) {
            player.m_213846_(Component
                    .m_237110_("message.velvarix.zone_unlocked",
                            Component.m_237115_(location.nameKey()).m_130940_(ChatFormatting.WHITE))
                    .m_130940_(ChatFormatting.GOLD));
        }
        player.m_5661_(
                Component.m_237110_("message.velvarix.arrived",
                        Component.m_237115_(location.nameKey()).m_130940_(ChatFormatting.AQUA)),
                false);

        FCCapabilities.sync(player, progress);
        com.velvarix.weather.WeatherManager.onTravelled(player);
        com.velvarix.progression.GoalTracker.check(player);
        return TravelResult.OK;
    }

    /**
     * Pays out a first landing — coins and salvage — and announces it in chat and as a toast.
     * The salvage goes to the inventory and drops at the player's feet when there is no room.
     */
    private static void firstLanding(net.minecraft.server.level.ServerPlayer player,
            com.velvarix.capability.PlayerProgress progress, FishingLocation location) {
        long coin = com.velvarix.ship.CaptainPath.firstLandingCoins(location);
        int salvage = com.velvarix.ship.CaptainPath.firstLandingSalvage(location);
        progress.addCoins(coin);
        net.minecraftforge.items.ItemHandlerHelper.giveItemToPlayer(player,
                new net.minecraft.world.item.ItemStack(com.velvarix.registry.FCItems.SALVAGE.get(), salvage));
        player.m_213846_(Component.m_237110_("captain.velvarix.first_landing",
                Component.m_237115_(location.nameKey()), com.velvarix.Units.grouped(coin), salvage)
                .m_130940_(ChatFormatting.GOLD));
        com.velvarix.net.s2c.S2CSuccess.done(player,
                Component.m_237115_("captain.velvarix.first_landing_title"),
                Component.m_237110_("captain.velvarix.first_landing_toast",
                        com.velvarix.Units.grouped(coin), salvage));
    }

    private static TravelResult travelHome(net.minecraft.server.level.ServerPlayer player) {
        var progress = FCCapabilities.get(player);
        // Travelling home needs the Heart's deed.
        if (Heart.deedMissing(player))
            return TravelResult.NOT_AT_HARBOUR;
        if (progress.travelCooldown() > 0) {
            fail(player, Component.m_237115_("message.velvarix.travel_cooldown"));
            return TravelResult.ON_COOLDOWN;
        }
        if (!atHarbour(player)) {
            if (OpenSea.at(player))
                OpenSea.explainHarbour(player);
            else
                fail(player, Component.m_237115_("message.velvarix.not_at_harbour"));
            return TravelResult.NOT_AT_HARBOUR;
        }
        OpenSea.leave(player);
        com.velvarix.island.IslandManager.teleportHome(player);
        Passage.begin(player, 160);
        progress.setCurrentLocation(null);
        float hDiscount = com.velvarix.island.IslandUpgrade.harborDiscount(
                progress.islandLevel(com.velvarix.island.IslandUpgrade.HARBOR));
        // Same formula as a zone voyage, so going home costs the same cooldown as sailing out.
        progress.setTravelCooldown(Math.round(com.velvarix.FCConfig.COMMON.travelCooldownTicks.get()
                * progress.ship().travelSpeedMultiplier() * (1f - hDiscount)
                * com.velvarix.ship.CaptainPath.cooldownFactor(progress.ship().hull())));
        // Coming home shows its own voyage caption.
        FCNetwork.toPlayer(player,
                new S2CVoyage("gui.velvarix.home_island", 0x7FD8A0, false));
        com.velvarix.weather.WeatherManager.onTravelled(player);
        return TravelResult.OK;
    }

    /** On the open sea the sea decides whether a voyage may begin; elsewhere the player must be at the harbour. */
    public static boolean atHarbour(net.minecraft.server.level.ServerPlayer player) {
        if (OpenSea.at(player))
            return OpenSea.readyToTravel(player);
        return ShipManager.atHarbour(player);
    }

    /** Plays the harbour bell to the player. */
    public static void bell(net.minecraft.server.level.ServerPlayer player) {
        player.m_6330_(net.minecraft.sounds.SoundEvents.f_11699_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.3F);
    }

    private static void fail(net.minecraft.server.level.ServerPlayer player, Component reason) {
        player.m_5661_(reason.m_6881_().m_130940_(ChatFormatting.RED), true);
    }

    /** Whether the ship's hull is strong enough for the zone. */
    public static boolean canTravelTo(com.velvarix.capability.PlayerProgress progress, FishingLocation location) {
        return progress.ship().hull() >= location.requiredHull();
    }

    /** The deck level of a zone: one block above its anchor. */
    public static int deckY(BlockPos anchor) {
        return anchor.m_123342_() + 1;
    }

    /**
     * The arrival point when no kit shore is usable: the spot above the deck if it is
     * standable, otherwise the nearest standable spot found ring by ring outward from the
     * anchor, and the raw deck position when nothing is found.
     */
    static Vec3 arrival(ServerLevel level, BlockPos anchor) {
        // Feet go two blocks above the anchor: deckY is anchor + 1, and the player stands one
        // above the deck.
        BlockPos deck = new BlockPos(anchor.m_123341_(), deckY(anchor) + 1, anchor.m_123343_());
        BlockPos here = SpawnScan.standable(level, deck, 1, 1);
        if (here != null) {
            return centred(here);
        }
        // Searches square rings of Chebyshev radius 1 to 24; within a ring the spot nearest by
        // Euclidean distance wins, so ring 2 prefers (2,0) over (2,2).
        for (int ring = 1; ring <= ARRIVAL_SEARCH; ring++) {
            BlockPos best = null;
            int bestDistance = Integer.MAX_VALUE;
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Skips interior cells already tried by smaller rings, so each cell is scanned
                    // once.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    BlockPos spot = SpawnScan.standable(level, deck.m_7918_(dx, 0, dz), 4, 6);
                    if (spot != null && dx * dx + dz * dz < bestDistance) {
                        bestDistance = dx * dx + dz * dz;
                        best = spot;
                    }
                }
            }
            if (best != null) {
                return centred(best);
            }
        }
        // Nothing standable within 24 rings: the player is put at the deck centre anyway.
        return new Vec3(anchor.m_123341_() + 0.5D, deckY(anchor) + 1, anchor.m_123343_() + 0.5D);
    }

    private static Vec3 centred(BlockPos feet) {
        // Centres the player on the block horizontally and keeps the feet Y as is.
        return new Vec3(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D);
    }

    private static boolean needsBuild(BuiltZones built, FishingLocation location) {
        long stamp = IslandKits.stamp(IslandKits.zoneKit(location.id()));
        // A zone needs building when it was never built or its kit stamp changed; a zone with no
        // stored stamp reads as 0.
        return !built.isBuilt(location.id()) || built.stampOf(location.id()) != stamp;
    }

    /**
     * Makes sure a zone's island is built and furnished: a pending kit paste is finished
     * at once, a missing island is built now, and the ship, rod bench and saga features
     * are put in place.
     *
     * False when a shard copy still needs its paste: that build is started and runs on its own.
     */
    public static boolean ensureBuilt(ServerLevel level, FishingLocation location) {
        BuiltZones built = BuiltZones.get(level);
        // Shard copies are built by their own job rather than here.
        if (Shards.isCopy(location.id()) && needsBuild(built, location)) {
            ShardBuilds.start(level, location);
            return false;
        }
        // Remove a leaderboard still standing beside the altar.
        clearLeaderboard(level, location);
        // Remove any old ring barriers around the island.
        ensureRing(level, location);
        if (needsBuild(built, location)) {
            // A kit paste already queued finishes now; otherwise the island is built here.
            String kit = IslandKits.zoneKit(location.id());
            // A queued paste is finished first so building does not run on top of a half-pasted
            // kit.
            if (PasteJobs.busy(kit)) {
                PasteJobs.finishNow(kit);
            }
            // Checked again because finishing the queued paste may already have marked the zone
            // built.
            if (needsBuild(built, location)) {
                buildNow(level, location);
            }
        }
        ShipManager.ensureMoored(level, shipBerth(location), berthYaw(location), location.id());
        ensureRodBench(level, location);
        Occupation.occupy(level, location);
        Ruins.wreck(level, location);
        Exploration.ensure(level, location);
        Vaults.ensure(level, location);
        Expedition.ensure(level, location);
        // Islanders already standing here are cleared.
        if (Islanders.populated(level, location)) {
            Islanders.clear(level, location);
        }
        return true;
    }

    /** Whether the zone still needs its island built or rebuilt. */
    public static boolean needsBuildPublic(ServerLevel level, FishingLocation location) {
        return needsBuild(BuiltZones.get(level), location);
    }

    /** Raises the generated island without a kit and finishes the build. */
    static void buildSmall(ServerLevel level, FishingLocation location) {
        Isles.raise(level, location, ZoneStyle.of(location.id()));
        finishBuild(level, location, false);
    }

    /** Finishes a shard copy whose kit has been pasted. */
    static void finishCopy(ServerLevel level, FishingLocation location) {
        finishBuild(level, location, true);
    }

    /** Queues background kit pastes for every zone that still needs its island. Zones
     *  already built only get their saga features ensured, so it is safe to call again. */
    public static void prebuild(MinecraftServer server) {
        ServerLevel level = oceanLevel(server);
        if (level == null) {
            return;
        }
        BuiltZones built = BuiltZones.get(level);
        // Zones without a kit or with an unloadable kit are skipped and left to ensureBuilt on
        // first arrival.
        for (FishingLocation location : VelvaRixData.sortedLocations()) {
            if (!needsBuild(built, location)) {
                // Already built: only the saga features are ensured.
                Exploration.ensure(level, location);
                Vaults.ensure(level, location);
                com.velvarix.saga.Expedition.queue(level, location);
                continue;
            }
            String kit = IslandKits.zoneKit(location.id());
            IslandKits.Info info = IslandKits.info(kit);
            if (info == null) {
                continue; // no kit: built at first arrival instead
            }
            SchematicInstaller.Schematic schematic = IslandKits.load(kit);
            if (schematic == null) {
                continue; // kit could not be loaded
            }
            ZoneStyle style = ZoneStyle.of(location.id());
            SchematicInstaller.Job job = SchematicInstaller.job(level, schematic,
                    Isles.centre(location, style), location.anchor().m_123342_());
            // The callback runs when the paste job completes; the saga features wait until then so
            // they land on the pasted island.
            PasteJobs.add(kit, job, report -> {
                finishBuild(level, location, true);
                Occupation.occupy(level, location);
                // The saga features are placed once the island under them exists.
                Exploration.ensure(level, location);
                Vaults.ensure(level, location);
                com.velvarix.saga.Expedition.ensure(level, location);
            });
        }
    }

    private static void buildNow(ServerLevel level, FishingLocation location) {
        ZoneStyle style = ZoneStyle.of(location.id());
        String kit = IslandKits.zoneKit(location.id());
        // A kit is only loaded when IslandKits has info for it; otherwise the generated island is
        // raised.
        SchematicInstaller.Schematic schematic = IslandKits.info(kit) == null ? null : IslandKits.load(kit);
        if (schematic != null) {
            // Paste the whole kit at once and log how long it took.
            long t0 = System.nanoTime();
            SchematicInstaller.Report report = SchematicInstaller.job(level, schematic, Isles.centre(location, style),
                    location.anchor().m_123342_()).finish();
            com.velvarix.VelvaRix.LOGGER.info("[VelvaRix] {}: island kit pasted now, {} blocks in {} ms",
                    location.id().m_135815_(), report.blocks, (System.nanoTime() - t0) / 1_000_000L);
        } else {
            // No kit: raise the generated island.
            Isles.raise(level, location, style);
        }
        // The flag records whether a kit was pasted rather than a generated island raised.
        finishBuild(level, location, schematic != null);
    }

    private static void finishBuild(ServerLevel level, FishingLocation location, boolean importedIsland) {
        BuiltZones built = BuiltZones.get(level);
        ZoneStyle style = ZoneStyle.of(location.id());
        BlockPos altarGround = altarGround(location);
        if (altarGround != null) {
            level.m_46865_(altarGround);
            level.m_46597_(altarGround.m_7494_(), FCBlocks.ALTAR.get().m_49966_());
            // A lantern of the zone's style on the ground two blocks either side of the altar.
            for (int dx = -2; dx <= 2; dx += 4) {
                BlockPos target = KitSpots.groundNear(level, altarGround.m_123341_() + dx, altarGround.m_123343_(),
                        altarGround.m_123342_());
                KitSpots.placeOn(level, target, style.lantern().m_49966_());
            }
        }
        // Checked before markBuilt so that only a rebuild clears old tide mobs and islanders and
        // notifies the archipelago.
        if (built.isBuilt(location.id())) {
            // A rebuilt zone drops its old tide mobs and islanders and tells the archipelago.
            for (TidespawnEntity mob : TideRegistry.of(location.id())) {
                mob.m_146870_();
            }
            Islanders.clear(level, location);
            Archipelago.get(level).rebuilt(location.id());
        }
        // Stores the current kit stamp so needsBuild stays false until the kit changes.
        built.markBuilt(location.id(), IslandKits.stamp(IslandKits.zoneKit(location.id())));
        // A fresh island starts its exploration, vaults and expedition over.
        Exploration.reset(level, location);
        Vaults.reset(level, location);
        com.velvarix.saga.Expedition.reset(level, location);
    }

    public static BlockPos altarGround(FishingLocation location) {
        KitSpots.Spots spots = KitSpots.zone(location);
        if (spots != null && spots.altar() != null) {
            return spots.altar();
        }
        int deck = deckY(location.anchor());
        // Without kit spots the altar ground sits at deck height at the zone's altarPos X and Z.
        return new BlockPos(location.altarPos().m_123341_(), deck, location.altarPos().m_123343_());
    }

    /**
     * Removes the old sea-wall ring barriers around the island, up to 44 blocks above
     * the anchor, and logs how many were removed.
     */
    private static void ensureRing(ServerLevel level, FishingLocation location) {
        BlockPos anchor = location.anchor();
        // The dismantle reaches 44 blocks above the anchor within a radius of 116.
        int roof = anchor.m_123342_() + 44;
        int dismantled = SeaWall.dismantle(level, anchor, LEGACY_RING_RADIUS, roof);
        if (dismantled > 0) {
            VelvaRix.LOGGER.info("[VelvaRix] {}: {} old ring barriers removed", location.id().m_135815_(), dismantled);
        }
    }

    /** Places a rod bench beside the altar unless one already stands nearby. */
    private static void ensureRodBench(ServerLevel level, FishingLocation location) {
        BlockPos altar = altarGround(location);
        level.m_46865_(altar);
        // Nothing to do if a bench already stands near the altar.
        for (BlockPos near : BlockPos.m_121940_(altar.m_7918_(-3, -2, -3), altar.m_7918_(3, 3, 3))) {
            if (level.m_8055_(near).m_60713_(FCBlocks.ROD_BENCH.get())) {
                return;
            }
        }
        // Offsets are tried in order; the first with ground within one block of the altar's height
        // and a successful placement wins.
        int[][] preferred = { { 0, 2 }, { 0, -2 }, { 2, 2 }, { -2, 2 }, { 3, 0 }, { -3, 0 } };
        for (int[] offset : preferred) {
            BlockPos ground = KitSpots.groundNear(
                    level, altar.m_123341_() + offset[0], altar.m_123343_() + offset[1], altar.m_123342_());
            if (ground != null && Math.abs(ground.m_123342_() - altar.m_123342_()) <= 1) {
                // The bench faces away from the altar along the offset's Z sign, or along X when Z
                // is 0.
                Direction face = offset[1] > 0 ? Direction.SOUTH
                        : offset[1] < 0 ? Direction.NORTH
                        : offset[0] > 0 ? Direction.EAST : Direction.WEST;
                if (KitSpots.placeOn(level, ground,
                        FCBlocks.ROD_BENCH.get().m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, face))) {
                    return;
                }
            }
        }
    }

    private static void clearLeaderboard(ServerLevel level, FishingLocation location) {
        int deck = deckY(location.anchor());
        BlockPos altar = new BlockPos(location.altarPos().m_123341_(), deck, location.altarPos().m_123343_());
        // The leaderboard's base sits 3 west, 1 up and 2 south of the altar at deck height, facing
        // south; this position ignores kit altar spots.
        BlockPos leaderboard = altar.m_7918_(-3, 1, 2);
        level.m_46865_(leaderboard);
        if (!level.m_8055_(leaderboard).m_60713_(FCBlocks.LEADERBOARD.get())) {
            return;
        }
        for (BlockPos cell : LeaderboardBlock.footprint(leaderboard, Direction.SOUTH)) {
            level.m_46865_(cell);
            if (level.m_8055_(cell).m_60713_(FCBlocks.LEADERBOARD.get())) {
                // Flag 3 updates neighbours and clients as each cell is cleared.
                level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        // The base is cleared last, after the other footprint cells.
        level.m_7731_(leaderboard, Blocks.f_50016_.m_49966_(), 3);
    }

    private static void ensureLeaderboard(ServerLevel level, FishingLocation location) {
        int deck = deckY(location.anchor());
        BlockPos altar = new BlockPos(location.altarPos().m_123341_(), deck, location.altarPos().m_123343_());
        BlockPos leaderboard = altar.m_7918_(-3, 1, 2);
        level.m_46865_(leaderboard);
        if (level.m_8055_(leaderboard).m_60713_(FCBlocks.LEADERBOARD.get())) {
            return;
        }
        BlockState clearState = FCBlocks.LEADERBOARD.get().m_49966_()
                .m_61124_(LeaderboardBlock.FACING, Direction.SOUTH)
                .m_61124_(LeaderboardBlock.PART, false);
        for (BlockPos cell : LeaderboardBlock.footprint(leaderboard, Direction.SOUTH)) {
            level.m_46865_(cell);
            // Clears whatever stands in the footprint so the board's cells can be placed.
            if (!level.m_8055_(cell).m_60795_()) {
                level.m_46597_(cell, Blocks.f_50016_.m_49966_());
            }
        }
        level.m_46597_(leaderboard, clearState);
        BlockState upperClear = clearState.m_61124_(LeaderboardBlock.PART, true);
        for (BlockPos cell : LeaderboardBlock.footprint(leaderboard, Direction.SOUTH)) {
            if (!cell.equals(leaderboard)) {
                // Every cell but the base takes the upper part state.
                level.m_7731_(cell, upperClear, 3);
            }
        }
    }

    /** Tracks which zones have had their island built yet. */
    public static class BuiltZones extends SavedData {
        private static final String NAME = "velvarix_built_zones";
        // Saves written with another layout version read as "nothing built yet".
        private static final int LAYOUT_VERSION = 5;
        private final Set<ResourceLocation> built = new HashSet<>();
        /** The kit stamp each built zone was built from; a zone whose kit stamp
         *  changed needs a rebuild. */
        private final Map<ResourceLocation, Long> stamps = new HashMap<>();

        public long stampOf(ResourceLocation id) {
            // A missing zone stamps as 0, so any nonzero kit stamp marks it for rebuilding.
            return stamps.getOrDefault(id, 0L);
        }

        /** Marks a zone built and records the kit stamp it was built from,
         *  overwriting any old stamp. */
        public void markBuilt(ResourceLocation id, long stamp) {
            built.add(id);
            stamps.put(id, stamp);
            m_77762_();
        }

        public static BuiltZones get(ServerLevel level) {
            return level.m_8895_().m_164861_(BuiltZones::load, BuiltZones::new, NAME);
        }

        public boolean isBuilt(ResourceLocation id) {
            return built.contains(id);
        }

        /**
         * Leaves the stamp untouched; a zone marked this way keeps its old stamp, or 0.
         */
        public void markBuilt(ResourceLocation id) {
            built.add(id);
            m_77762_();
        }

        public void clearBuilt(ResourceLocation id) {
            built.remove(id);
            stamps.remove(id);
            m_77762_();
        }

        public static BuiltZones load(CompoundTag tag) {
            BuiltZones data = new BuiltZones();
            if (tag.m_128451_("Layout") != LAYOUT_VERSION) {
                return data;
            }
            // Type 8 is a string tag, so only string entries are read.
            ListTag list = tag.m_128437_("Built", 8);
            for (int i = 0; i < list.size(); i++) {
                data.built.add(new ResourceLocation(list.m_128778_(i)));
            }
            CompoundTag stamps = tag.m_128469_("Stamps");
            for (String key : stamps.m_128431_()) {
                data.stamps.put(new ResourceLocation(key), stamps.m_128454_(key));
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            built.forEach(id -> list.add(StringTag.m_129297_(id.toString())));
            tag.m_128365_("Built", list);
            CompoundTag stamps = new CompoundTag();
            this.stamps.forEach((id, stamp) -> stamps.m_128356_(id.toString(), stamp));
            tag.m_128365_("Stamps", stamps);
            // The layout version is written with each save so load can reject other layouts.
            tag.m_128405_("Layout", LAYOUT_VERSION);
            return tag;
        }
    }

    /** The ocean level, or null if it is not loaded. */
    public static ServerLevel oceanLevel(net.minecraft.server.MinecraftServer server) {
        return server.m_129880_(OCEAN);
    }

    /** The islands level, or null if it is not loaded. */
    public static ServerLevel islandLevel(net.minecraft.server.MinecraftServer server) {
        return server.m_129880_(ISLANDS);
    }
}
