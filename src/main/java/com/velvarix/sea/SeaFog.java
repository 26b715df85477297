package com.velvarix.sea;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CSeaFog;

import java.util.BitSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-player fog of war over the open sea, kept as a bitmap of
 * {@link #CELL}-block cells spanning the sea's edge. Cells around the player
 * are revealed as they sail; the bitmap is saved in the player's persisted
 * data and sent to them (S2CSeaFog) on login, on entering the sea, and after
 * new cells are revealed. The player's home gate is always revealed.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SeaFog {

    /**
     * Changing the cell size discards saved fog, since a saved map is only reused when its Cell
     * matches.
     */
    public static final int CELL = 64;
    /** Reveal distance around the player, blocks. */
    private static final double SIGHT = 112;
    private static final String KEY = "velvarix_sea_fog";

    /**
     * Radius is the sea edge the bitmap was built for; cells are indexed row-major as z * size +
     * x, with cell 0 at (-radius, -radius).
     */
    private record State(int size, double radius, BitSet bits) {}
    /** Cached fog per player, rebuilt when the sea's edge changes. */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /** Players whose fog changed since the last push. */
    private static final Map<UUID, Boolean> DIRTY = new ConcurrentHashMap<>();

    private SeaFog() {}

    /* ----------------------------- the fog bitmap ----------------------------- */

    private static int size(double radius) { return (int) Math.ceil(radius * 2 / CELL) + 1; }

    /** The persisted data compound, kept across deaths and sessions. */
    private static CompoundTag persisted(Player p) {
        CompoundTag d = p.getPersistentData();
        if (!d.m_128441_("PlayerPersisted")) d.m_128365_("PlayerPersisted", new CompoundTag());
        return d.m_128469_("PlayerPersisted");
    }

    private static State state(ServerPlayer p) {
        double R = OpenSea.edge();
        State cached = STATES.get(p.m_20148_());
        // Exact equality on the radius: any change of the edge rebuilds the bitmap from saved
        // data.
        if (cached != null && cached.radius() == R) return cached;
        int size = size(R);
        BitSet bits = new BitSet(size * size);
        CompoundTag t = persisted(p).m_128469_(KEY);
        // A saved map of the same size and cell is reused as is; a larger saved map, or one with
        // another cell size, is dropped and the fog starts empty.
        if (t.m_128451_("Size") == size && t.m_128451_("Cell") == CELL) {
            bits = BitSet.valueOf(t.m_128467_("Bits"));
        } else if (t.m_128451_("Cell") == CELL && t.m_128451_("Size") > 0 && t.m_128451_("Size") < size) {
            // A smaller saved map is nested centred in the bigger one.
            int was = t.m_128451_("Size"), d = (size - was) / 2;
            BitSet old = BitSet.valueOf(t.m_128467_("Bits"));
            for (int i = old.nextSetBit(0); i >= 0; i = old.nextSetBit(i + 1)) {
                // Offset by half the size difference so old cells land centred; a 31-cell map
                // inside a 33-cell one moves by 1 cell on each axis.
                int ox = i % was + d, oz = i / was + d;
                if (ox < size && oz < size) bits.set(oz * size + ox);
            }
        }
        cached = new State(size, R, bits);
        STATES.put(p.m_20148_(), cached);
        return cached;
    }

    private static void save(ServerPlayer p, State s) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Size", s.size());
        t.m_128405_("Cell", CELL);
        t.m_128388_("Bits", s.bits().toLongArray());
        persisted(p).m_128365_(KEY, t);
    }

    /**
     * Marks every cell whose centre lies within maxD plus half a cell of
     * (bx,bz). Returns whether any cell was newly revealed.
     */
    private static boolean reveal(State state, double bx, double bz, double maxD) {
        boolean any = false;
        // Cells to scan on each side of the player's cell; a sight of 112 gives 2.
        int reach = (int) Math.ceil(maxD / CELL);
        int ccx = (int) Math.floor((bx + state.radius()) / CELL);
        int ccz = (int) Math.floor((bz + state.radius()) / CELL);
        for (int dz = -reach; dz <= reach; dz++) {
            for (int dx = -reach; dx <= reach; dx++) {
                int cx = ccx + dx, cz = ccz + dz;
                // Cells outside the map are skipped, so positions beyond the edge reveal only the
                // border cells in range.
                if (cx < 0 || cz < 0 || cx >= state.size() || cz >= state.size()) continue;
                double wx = cx * CELL + CELL / 2.0 - state.radius() - bx;
                double wz = cz * CELL + CELL / 2.0 - state.radius() - bz;
                // The extra half cell reveals a cell when any part of it may be in sight, not only
                // when its centre is.
                if (wx * wx + wz * wz > (maxD + CELL / 2.0) * (maxD + CELL / 2.0)) continue;
                int i = cz * state.size() + cx;
                if (!state.bits().get(i)) { state.bits().set(i); any = true; }
            }
        }
        return any;
    }

    /* -------------------------------- reveal -------------------------------- */

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer sp)) return;
        // Spectators reveal nothing.
        if (!OpenSea.at(sp) || sp.m_5833_()) return;

        // Reveal runs every 10 ticks; saving only happens when a new cell was revealed, so
        // standing still writes nothing.
        if (sp.f_19797_ % 10 == 0) {
            State s = state(sp);
            if (reveal(s, sp.m_20185_(), sp.m_20189_(), SIGHT)) {
                save(sp, s);
                DIRTY.put(sp.m_20148_(), true);
            }
        }
        // Batch pushes: at most once per 40 ticks.
        if (sp.f_19797_ % 40 == 0 && DIRTY.remove(sp.m_20148_()) != null) send(sp);
    }

    /* -------------------------------- sync --------------------------------- */

    /** Always reveals the area around the player's own island gate. */
    private static void revealHome(ServerPlayer sp, State s) {
        int island = FCCapabilities.get(sp).islandIndex();
        if (island < 0) return;
        Vec3 gate = OpenSea.gate(island);
        // The home gate gets a wider reveal of 168 blocks than normal sight.
        if (reveal(s, gate.f_82479_, gate.f_82481_, 168)) save(sp, s);
    }

    public static void send(ServerPlayer sp) {
        State s = state(sp);
        // Home is revealed before every push, so it stays revealed even after the fog was rebuilt
        // for a new edge.
        revealHome(sp, s);
        FCNetwork.toPlayer(sp, new S2CSeaFog(
            s.size(), CELL, s.radius(), s.bits().toLongArray()));
    }

    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) send(sp);
    }

    @SubscribeEvent public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp && e.getTo().equals(OpenSea.SEA)) send(sp);
    }

    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Dropping the cache at logout makes the next login rebuild from persisted data.
        STATES.remove(e.getEntity().m_20148_());
        DIRTY.remove(e.getEntity().m_20148_());
    }
}
