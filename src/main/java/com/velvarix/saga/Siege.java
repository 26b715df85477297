package com.velvarix.saga;

import com.velvarix.entity.tide.TideRegistry;
import com.velvarix.entity.tide.TideWardenEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CSiege;
import com.velvarix.registry.FCBlocks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * Works out what the siege of the harbour a player stands in looks like to them, and sends it
 * whenever it changes.
 */
public final class Siege {

    /**
     * Updates run every 40 server ticks. Repel advance, ally counts and sending all share this
     * clock.
     */
    private static final int INTERVAL = 40;
    /**
     * The last state sent to each player, keyed by UUID. Entries stay until forget or reset is
     * called.
     */
    private static final Map<UUID, S2CSiege> SENT = new HashMap<>();

    private Siege() {}

    public static void tick(MinecraftServer server) {
        // Returning early keeps repel, heal and send work on update ticks only. The 400-tick heal
        // below fires only because 400 is a multiple of INTERVAL.
        if (server.m_129921_() % INTERVAL != 0) return;
        // Ally counts are recounted once per update.
        ZONE_CACHE.clear();
        if (server.m_129921_() % INTERVAL == 0) {
            // Each harbour advances at most once per update, however many players stand in it.
            Set<ResourceLocation> seen = new HashSet<>();
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (!(p.m_9236_() instanceof ServerLevel l)) continue;
                if (!l.m_46472_().equals(LocationManager.OCEAN)) continue;
                FishingLocation loc = LocationManager.locationAt(l, p.m_20183_());
                if (loc != null && seen.add(loc.id())) TideRepel.advance(l, loc);
            }
        }
        // Heal the occupied zones players are in, on a slower clock of its own.
        if (server.m_129921_() % 400 == 0) {
            // Each harbour heals at most once per 400-tick update, however many players stand in
            // it.
            Set<ResourceLocation> healed = new HashSet<>();
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (!(p.m_9236_() instanceof ServerLevel l)) continue;
                if (!l.m_46472_().equals(LocationManager.OCEAN)) continue;
                FishingLocation loc = LocationManager.locationAt(l, p.m_20183_());
                if (loc != null && healed.add(loc.id())) Occupation.heal(l, loc);
            }
        }
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Exploration is layered on top of the siege state. A CLEAR state is never changed by
            // it.
            S2CSiege state = explored(p, stateFor(p));
            S2CSiege last = SENT.get(p.m_20148_());
            // Only send when something changed.
            if (state.sameAs(last)) continue;
            // Record the state before sending it, so it counts as sent from now on.
            SENT.put(p.m_20148_(), state);
            FCNetwork.toPlayer(p, state);
        }
    }

    private static S2CSiege explored(ServerPlayer p, S2CSiege state) {
        if (state.stage == S2CSiege.Stage.CLEAR) return state;
        if (!(p.m_9236_() instanceof ServerLevel l)) return state;
        FishingLocation loc = LocationManager.locationAt(l, p.m_20183_());
        if (loc == null) return state;
        int[] e = Exploration.state(p, loc);
        // A null result from Exploration leaves the state unchanged. Otherwise its first two
        // values feed explore.
        return e == null ? state : state.explore(e[0], e[1], null);
    }

    /** Drop what was sent, so the next update sends from scratch. */
    public static void forget(ServerPlayer p) {
        SENT.remove(p.m_20148_());
    }

    /** Drop what everyone was sent and the cached camp sites. */
    public static void reset() {
        SENT.clear();
        SITES.clear();
    }

    private static S2CSiege stateFor(ServerPlayer p) {
        if (!(p.m_9236_() instanceof ServerLevel level)) return S2CSiege.clear();
        if (!level.m_46472_().equals(LocationManager.OCEAN)) return S2CSiege.clear();

        FishingLocation loc = LocationManager.locationAt(level, p.m_20183_());
        if (loc == null) return S2CSiege.clear();
        Archipelago archipelago = Archipelago.get(level);
        Archipelago.Holding h = archipelago.holding(loc.id());

        int total = Threat.camps(loc);
        // Clamped so the HUD never shows more camps cleared than the harbour has.
        int cleared = Math.min(total, h.campsCleared());
        // Computed once per harbour per update and shared by every player in it, because
        // ZONE_CACHE is cleared at the start of each update.
        int allies = ZONE_CACHE.computeIfAbsent(loc.id(), id -> Occupation.inZone(level, loc).size()).intValue();
        int works = h.works().size();
        int worksTotal = HarbourWork.values().length;

        // The wardenDown flag wins over everything else, including a live warden entity.
        if (h.wardenDown()) {
            // With the warden down the harbour is freed; it is restored once every work is done.
            return new S2CSiege(works >= worksTotal ? S2CSiege.Stage.RESTORED : S2CSiege.Stage.FREED,
                    loc.nameKey(), loc.tint(), total, total, 0, allies, 0f, null, works, worksTotal);
        }
        TideWardenEntity warden = wardenNear(level, loc);
        // The bar is current over max health. The max of 1 keeps a zero max from dividing by zero.
        if (warden != null) {
            return new S2CSiege(S2CSiege.Stage.WARDEN, loc.nameKey(), loc.tint(), total, total,
                    garrison(level, p), allies, warden.m_21223_() / Math.max(1f, warden.m_21233_()),
                    warden.m_20183_(), works, worksTotal);
        }

        // Once every camp is cleared the repel arc takes over: waves show the wave progress and
        // trial, mop-up shows the camps and the harbour's trial.
        TideRepel.Stage repel = cleared >= total ? TideRepel.stage(loc.id()) : null;
        if (repel != null) {
            int alive = TideRegistry.mobs(loc.id());
            boolean waves = repel == TideRepel.Stage.WAVES;
            int[] hud = TideRepel.hud(loc.id());
            // hud[0] is the wave trial, hud[1] and hud[2] the wave progress, and hud[3] is passed
            // to trial in both stages.
            return new S2CSiege(waves ? S2CSiege.Stage.WAVES : S2CSiege.Stage.MOP_UP,
                    loc.nameKey(), loc.tint(), waves ? hud[1] : cleared, waves ? hud[2] : total, alive, allies, 0f,
                     TideRepel.nearestMob(loc, p), works, worksTotal)
                    .trial(waves ? hud[0] : TideRepel.trialOf(loc).ordinal(), hud[3]);
        }

        return new S2CSiege(S2CSiege.Stage.CAMPS, loc.nameKey(), loc.tint(), cleared, total,
                garrison(level, p), allies, 0f, nearestCairn(level, loc, p), works, worksTotal);
    }

    private static final Map<ResourceLocation, Integer> ZONE_CACHE = new HashMap<>();

    /**
     * Counts living tidespawns within 40 blocks of the player, not of the harbour. Wardens are
     * left out.
     */
    private static int garrison(ServerLevel level, ServerPlayer p) {
        return level.m_6443_(TidespawnEntity.class,
                new AABB(p.m_20183_()).m_82400_(40),
                m -> m.m_6084_() && !(m instanceof TideWardenEntity)).size();
    }

    /** The warden registered for this harbour, if any. */
    static TideWardenEntity wardenNear(ServerLevel level, FishingLocation loc) {
        return TideRegistry.warden(loc.id());
    }

    /**
     * Camp sites are computed once per harbour and kept until reset.
     */
    private static final Map<ResourceLocation, BlockPos[]> SITES = new HashMap<>();

    private static BlockPos[] sitesOf(ServerLevel level, FishingLocation loc) {
        return SITES.computeIfAbsent(loc.id(), id -> Ruins.campSites(level, loc,
                Threat.camps(loc)));
    }

    /** The nearest standing tide cairn, looked for among the tracked cairns or, before any are
     *  tracked, among the planned camp sites. */
    private static BlockPos nearestCairn(ServerLevel level, FishingLocation loc, ServerPlayer p) {
        BlockPos from = p.m_20183_();
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        Archipelago.Holding holding = Archipelago.get(level).holding(loc.id());
        // Planned sites are used only while the holding has no tracked or listed cairns.
        List<BlockPos> where = holding.tracked() || !holding.cairns().isEmpty()
                ? holding.cairns() : Arrays.asList(sitesOf(level, loc));
        for (BlockPos site : where) {
            // Skip unloaded chunks and cairns that are no longer there.
            if (site == null || !level.m_46749_(site)) continue;
            if (!level.m_8055_(site).m_60713_(FCBlocks.TIDE_CAIRN.get())) continue;
            // Compares squared distances. The ordering is the same as for true distances, with no
            // square root.
            double d = site.m_123331_(from);
            if (d < bd) {
                bd = d;
                best = site;
            }
        }
        return best;
    }
}
