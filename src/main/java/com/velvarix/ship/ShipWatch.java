package com.velvarix.ship;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.entity.ShipEntity;
import com.velvarix.island.IslandGenerator;
import com.velvarix.island.IslandManager;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Piers;
import com.velvarix.sea.OpenSea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps ships in order. Ships joining the sea level are collected, and when an
 * owner has more than one there, only one is kept: a manned ship first,
 * otherwise the one with the highest {@code born()}. Periodically, the ship at
 * each player's home island or current fishing zone is moored.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class ShipWatch {
    private ShipWatch() {}

    private static final int PERIOD = 40;
    private static int countdown;

    // Ships that joined the sea level since the last dedupe pass.
    private static final Set<ShipEntity> JOINED =
            Collections.newSetFromMap(new WeakHashMap<>());

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ShipEntity ship)) return;
        if (!OpenSea.isSea(event.getLevel())) return;
        // The set is guarded on its own lock because entity join events and the tick both touch
        // it.
        synchronized (JOINED) {
            JOINED.add(ship);
        }
    }

    private static void dedupe(MinecraftServer server) {
        List<ShipEntity> fresh;
        synchronized (JOINED) {
            if (JOINED.isEmpty()) return;
            // The set is copied and cleared under the lock so that joins arriving during the pass
            // wait for the next pass.
            fresh = new ArrayList<>(JOINED);
            JOINED.clear();
        }
        ServerLevel sea = OpenSea.level(server);
        if (sea == null) return;

        Set<UUID> passed = new HashSet<>();
        for (ShipEntity s : fresh) {
            // Ships with no owner, or ones already removed, start no check; every owner is still
            // checked only once per pass.
            if (s.owner() == null || s.m_213877_()) continue;
            passed.add(s.owner());
        }

        for (UUID owner : passed) {
            // All of this owner's ships in the sea level.
            List<ShipEntity> ships = OpenSea.shipsOf(sea, owner);
            // All of the owner's ships in the sea level are compared, including older ones that
            // did not just join.
            if (ships.size() < 2) continue;

            ShipEntity keep = null;
            for (ShipEntity s : ships) {
                boolean manned = !s.m_20197_().isEmpty();
                // A manned ship beats an unmanned one. Between ships that are equally manned, the
                // higher born() wins, and on a tie the ship seen first is kept.
                if (keep == null
                        || (manned && keep.m_20197_().isEmpty())
                        || (manned == !keep.m_20197_().isEmpty()
                            && s.born() > keep.born())) {
                    keep = s;
                }
            }
            for (ShipEntity s : ships) {
                if (s == keep) continue;
                s.m_20153_(); // riders hop off rather than vanish with the hull
                s.m_146870_();
            }
            // The logged count is the number of ships removed, which is the ship count minus the
            // one kept.
            VelvaRix.LOGGER.info("[VelvaRix] ships: {} old copies of a ship removed (owner {})",
                    ships.size() - 1, owner);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Duplicate cleanup runs once every 20 ticks, offset from tick 0.
        if (event.phase == TickEvent.Phase.END && event.getServer() != null
                && event.getServer().m_129921_() % 20 == 3) {
            dedupe(event.getServer());
        }

        if (event.phase != TickEvent.Phase.END) return;
        // countdown starts at 0, so the first END tick already runs the mooring pass and every 40
        // ticks after that.
        if (--countdown > 0) return;
        countdown = PERIOD;
        if (event.getServer() == null) return;

        // Holds island centres and zone ids together, so several players at the same home or zone
        // trigger only one mooring per pass.
        Set<Object> handled = new HashSet<>();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (!(player.m_9236_() instanceof ServerLevel level)) continue;

            if (level.m_46472_().equals(LocationManager.ISLANDS)) {
                checkHome(level, player, handled);
            } else if (level.m_46472_().equals(LocationManager.OCEAN)) {
                checkZone(level, player, handled);
            }
        }
    }

    // --- home harbour -----------------------------------------------------------

    private static void checkHome(ServerLevel level, ServerPlayer player, Set<Object> handled) {
        BlockPos centre = IslandManager.islandCentre(player);
        // The place in handled is claimed before the island check, so when a player without an
        // island is first at a shared centre, that centre is skipped for the rest of the pass.
        if (centre == null || !handled.add(centre)) return;
        if (!FCCapabilities.get(player).hasIsland()) return;

        // Search this island's own plot: half the island spacing, kept between 64 and 256 blocks.
        int house = Math.max(64, Math.min(256, FCConfig.COMMON.islandSpacing.get() / 2 - 8));
        ShipManager.ensureMoored(level, IslandGenerator.homeBerth(level, centre),
                IslandGenerator.homeBerthYaw(centre), VelvaRix.id("home_dock"),
                new AABB(centre).m_82377_(house, 128, house));
    }

    // --- fishing zones ----------------------------------------------------------

    private static void checkZone(ServerLevel level, ServerPlayer player, Set<Object> handled) {
        FishingLocation zone = LocationManager.locationAt(level, player.m_20183_());
        if (zone == null) return;
        // Each zone only once per pass.
        if (!handled.add(zone.id())) return;

        // The zone id is used as the dock, so each zone's ship stays bound to that zone.
        ShipManager.ensureMoored(level, LocationManager.shipBerth(zone),
                LocationManager.berthYaw(zone), zone.id(),
                new AABB(zone.anchor()).m_82377_(180, 128, 180));

        Piers.ensure(level, zone);
    }
}
