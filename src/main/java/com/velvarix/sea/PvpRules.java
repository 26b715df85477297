package com.velvarix.sea;

import com.velvarix.FCConfig;
import com.velvarix.island.IslandManager;
import com.velvarix.location.LocationManager;
import com.velvarix.server.SurvivalRules;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Who may fight whom, and where.
 *
 * <p>Players fight only on the PvP levels: the open sea and, when the config allows, the fishing
 * locations. Home islands and the harbour are always peaceful. On the open sea three kinds of
 * place are peaceful too: the safe ring (the inner water, out to {@value #SAFE_RING} of the sea's
 * radius), the ward around each island's harbour ({@link #safeRadius()}), and dry land. Near the
 * active drop every place is open to a fight. Crews do not fight each other, and a fresh arrival's
 * truce shields them from a first strike.</p>
 *
 * <p>The position rules ({@link #inSafeRing}, {@link #onLand}, {@link #nearDrop}) read nothing but
 * the player and the synced sea radius, so the client draws its zone chip with the same rules.</p>
 */
public final class PvpRules {

    /** The safe ring reaches this share of the sea's radius from the centre. */
    public static final double SAFE_RING = 0.7;
    /** How far from the active drop's cache the fighting reaches, in blocks. */
    public static final double DROP_REACH = 48.0;

    /** One island's harbour on the open sea: its index, its owner's name, its owner and its gate. */
    public record Harbour(int index, String name, UUID owner, double x, double z) {}

    private PvpRules() {}

    // ---------------------------------------------------------------- levels

    /** Whether player fights can happen on this level at all. */
    public static boolean pvpLevel(Level level) {
        if (level == null) {
            return false;
        }
        if (OpenSea.isSea(level)) {
            return FCConfig.COMMON.seaPvp.get();
        }
        // Off the sea, only the fishing locations' level allows fights, and only when locationPvp
        // is on. Every other level is peaceful.
        return level.m_46472_().equals(LocationManager.OCEAN) && FCConfig.COMMON.locationPvp.get();
    }

    // ---------------------------------------------------------------- the rule

    /** Whether this player may hurt that one here and now. */
    public static boolean mayHurt(Player attacker, Player victim) {
        // A null player or a self-hit is never allowed.
        if (attacker == null || victim == null || attacker == victim) {
            return false;
        }
        Level level = victim.m_9236_();
        // Both players must be on the victim's level. Every place check below uses the victim's
        // position, never the attacker's.
        if (attacker.m_9236_() != level || !pvpLevel(level)) {
            return false;
        }
        // A fresh arrival cannot be struck; an attacker in truce loses it by striking.
        if (OpenSea.inTruce(victim)) {
            return false;
        }
        MinecraftServer server = victim.m_20194_();
        // Without a server, crews are not checked and the outcome rests on place alone.
        if (server != null && sameCrew(server, attacker.m_20148_(), victim.m_20148_())) {
            return false;
        }
        if (!OpenSea.isSea(level)) {
            // Off the sea, a fight that passes truce and crew is allowed anywhere on the level.
            return true;
        }
        // The drop zone is checked before the ward, the safe ring and land, so it overrides all
        // three.
        if (server != null && nearDrop(victim, dropCache(server))) {
            return true;
        }
        // The harbour ward stops fights from starting; one already going on is not stopped.
        if (server != null && harbourAt(server, victim.m_20185_(), victim.m_20189_(), safeRadius()) != null
                && !(victim instanceof ServerPlayer sp && SurvivalRules.inPvp(sp))) {
            return false;
        }
        // Both checks use the victim's position. A victim on dry land inside the ring is covered
        // by either one.
        return !inSafeRing(victim) && !onLand(victim);
    }

    /** Same player, or members of the same company. */
    private static boolean sameCrew(MinecraftServer server, UUID a, UUID b) {
        // Matching ids count as the same crew even with no company at all.
        if (a.equals(b)) {
            return true;
        }
        Company ca = Companies.get(server).of(a);
        // Only a's company is consulted, so a player with no company has no crew.
        return ca != null && ca.has(b);
    }

    /** Where the active drop's cache lies, or null when no drop is on. */
    private static BlockPos dropCache(MinecraftServer server) {
        SeaDrops drops = SeaDrops.get(server);
        return drops == null ? null : drops.activeCache();
    }

    // ---------------------------------------------------------------- places

    /** The ward radius around each harbour, from the config. */
    public static double safeRadius() {
        return FCConfig.COMMON.harbourSafeRadius.get();
    }

    /** Whether a point on the open sea lies within the safe ring. */
    public static boolean inSafeRing(double x, double z) {
        double r = OpenSea.radius() * SAFE_RING;
        // The squared comparison avoids a square root. With radius 1000, r is 700, so the point
        // (500, 500) at about 707 lies outside.
        return x * x + z * z <= r * r;
    }

    /** Whether the player is on the open sea and within its safe ring. */
    public static boolean inSafeRing(Player player) {
        // The sea check comes first, since the ring is measured from the sea's centre at the
        // origin.
        return OpenSea.at(player) && inSafeRing(player.m_20185_(), player.m_20189_());
    }

    /** Whether the player stands on dry ground: not in the water, not aboard anything. */
    public static boolean onLand(Player player) {
        // A player in water, or riding anything, never counts as on land.
        if (player == null || player.m_20069_() || player.m_20159_()) {
            return false;
        }
        Level level = player.m_9236_();
        // Sampling 0.2 below the feet finds the block stood on, even when y sits exactly on its
        // top face.
        BlockPos below = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() - 0.2, player.m_20189_());
        BlockState ground = level.m_8055_(below);
        return !ground.m_60795_() && level.m_6425_(below).m_76178_();
    }

    /** Whether the player is on the open sea within {@value #DROP_REACH} blocks of the drop's cache. */
    public static boolean nearDrop(Player player, BlockPos cache) {
        if (player == null || cache == null || !OpenSea.at(player)) {
            return false;
        }
        // Adding 0.5 measures from the block's centre. A cache at x 10 is treated as being at
        // 10.5.
        double dx = cache.m_123341_() + 0.5 - player.m_20185_();
        double dz = cache.m_123343_() + 0.5 - player.m_20189_();
        // A reach of 48 compares against 2304, with no square root.
        return dx * dx + dz * dz <= DROP_REACH * DROP_REACH;
    }

    // ---------------------------------------------------------------- harbours

    /** Every island's harbour on the open sea, in island order: one per island that has an owner. */
    public static List<Harbour> harbours(MinecraftServer server) {
        List<Harbour> out = new ArrayList<>();
        ServerLevel islands = server == null ? null : LocationManager.islandLevel(server);
        if (islands == null) {
            return out;
        }
        IslandManager manager = IslandManager.get(islands);
        // The walk runs by index up to allocated(), so each harbour's index matches its gate in
        // OpenSea.
        for (int i = 0; i < manager.allocated(); i++) {
            UUID owner = manager.ownerOfIndex(i);
            if (owner == null) {
                continue; // a released plot keeps its index but has no harbour
            }
            Vec3 gate = OpenSea.gate(i);
            out.add(new Harbour(i, nameOf(server, owner), owner, gate.f_82479_, gate.f_82481_));
        }
        return out;
    }

    /** The first harbour within {@code reach} blocks of the point, or null. */
    public static Harbour harbourAt(MinecraftServer server, double x, double z, double reach) {
        // A zero or negative configured radius turns the harbour ward off entirely.
        if (reach <= 0) {
            return null;
        }
        // Where wards overlap, the first harbour in island order wins.
        for (Harbour h : harbours(server)) {
            double dx = h.x() - x;
            double dz = h.z() - z;
            if (dx * dx + dz * dz <= reach * reach) {
                return h;
            }
        }
        return null;
    }

    /** The owner's name: live if online, else from the profile cache; "?" when unknown. */
    private static String nameOf(MinecraftServer server, UUID id) {
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) {
            return online.m_36316_().getName();
        }
        var cache = server.m_129927_();
        // "?" stands in when the cache is absent or has no profile for the id.
        return cache == null ? "?" : cache.m_11002_(id).map(GameProfile::getName).orElse("?");
    }
}
