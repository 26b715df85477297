package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.feed.FeedKind;
import com.velvarix.server.Perf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The harbour casting range: a few rings on the water off the shore near the arrival point.
 *  A bobber landing inside a ring pays coins, a bullseye three times as much. Pay is capped per
 *  player per day. */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class CastingRange {

    /** How many rings to try to place. */
    private static final int TARGETS = 3;
    /** Ring radius in blocks. */
    private static final double RING = 1.7;
    /** Within this radius of a ring's centre is the bullseye. */
    private static final double BULLSEYE = 0.75;
    /** Coin payouts for a ring and a bullseye. */
    private static final long RING_COINS = 15, BULLSEYE_COINS = 45;
    /** Paid landings per player per day. */
    private static final int DAILY_CAP = 30;

    /** Ring positions cached per level. */
    private static final Map<ResourceKey<Level>, List<Vec3>> RINGS = new HashMap<>();
    /** Per player: {day number, paid landings that day}; reset on the first landing of a new day. */
    private static final Map<UUID, int[]> HITS = new HashMap<>();

    private CastingRange() {}

    /** Drops the cached rings for this level. */
    public static void forget(ServerLevel level) {
        // The next call to rings() reloads the positions from the harbour state or scans again.
        RINGS.remove(level.m_46472_());
    }

    /** The ring positions: from the cache, else from the harbour state, else scanned off the shore
     *  once and stored in the harbour state. */
    private static List<Vec3> rings(ServerLevel level) {
        List<Vec3> known = RINGS.get(level.m_46472_());
        if (known != null) return known;
        BlockPos arrival = SpawnZone.arrival(level);
        HarbourState st = HarbourState.get(level);
        List<Vec3> kept = st.rings(arrival);
        if (kept != null) {   // restored from the harbour state, no scan needed
            RINGS.put(level.m_46472_(), kept);
            return kept;
        }
        long t = Perf.start();
        List<Vec3> out = new ArrayList<>();
        // Rings fan out around π/2, one straight out and one each side at ±0.35 rad. The matching
        // reach grows with the index, so the rings stand 9, 14 and 20 blocks out from the dock.
        double[] angles = {Math.PI / 2, Math.PI / 2 + 0.35, Math.PI / 2 - 0.35};
        int[] reach = {9, 14, 20};
        for (int i = 0; i < TARGETS; i++) {
            // If no shore is found along a direction, that ring is dropped, so there may be fewer
            // than TARGETS rings.
            BlockPos dock = SpawnScan.shore(level, arrival, angles[i], 12, SpawnZone.seaRadius() - 20);
            if (dock == null) continue;
            // The +0.5 starts the ring from the middle of the dock block. With a dock at x=100,
            // the first ring has cos(π/2)≈0, so x≈100.5.
            double x = dock.m_123341_() + 0.5 + Math.cos(angles[i]) * reach[i];
            double z = dock.m_123343_() + 0.5 + Math.sin(angles[i]) * reach[i];
            BlockPos col = BlockPos.m_274561_(x, 0, z);
            // The chunk is loaded first so the heightmap read below sees real terrain.
            level.m_46865_(col);
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING, col);
            // only keep rings that sit on fluid
            if (!level.m_6425_(top.m_7495_()).m_76178_()) out.add(new Vec3(x, top.m_123342_(), z));
        }
        st.setRings(arrival, out);
        Perf.end(t, "casting range shore scan (cached from now on)");

        RINGS.put(level.m_46472_(), out);
        if (!out.isEmpty()) VelvaRix.LOGGER.info("[VelvaRix] casting range: {} ring(s) off the harbour shore", out.size());
        return out;
    }

    /** The first ring, or null if there are none. */
    public static @org.jetbrains.annotations.Nullable Vec3 first(ServerLevel level) {
        List<Vec3> v = rings(level);
        return v.isEmpty() ? null : v.get(0);
    }

    private static int timer;

    /** Every 8 ticks, draws each ring's particles for players near it. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // timer is shared by the whole server, so particles come every 8 ticks whatever the number
        // of players or rings.
        if (++timer < 8) return;
        timer = 0;
        MinecraftServer srv = event.getServer();
        if (srv == null) return;
        ServerLevel level = SpawnZone.level(srv);
        if (level == null || level.m_6907_().isEmpty()) return;
        // This skips the ring lookup, and any shore scan it would start, while nobody keeps the
        // harbour loaded.
        if (!level.m_143340_(SpawnZone.arrival(level))) return;   // only while the arrival area is ticking
        List<Vec3> rings = rings(level);
        if (rings.isEmpty()) return;
        // Mapping game time modulo 40 onto 0..2π spins the six particles a full turn every 40
        // ticks.
        double t = (level.m_46467_() % 40) / 40.0 * Math.PI * 2;   // one turn every 40 ticks
        for (ServerPlayer p : level.m_6907_()) {
            for (Vec3 ring : rings) {
                if (p.m_20238_(ring) > 48 * 48) continue;   // only players within 48 blocks
                for (int i = 0; i < 6; i++) {
                    // Six points set π/3 apart mark the ring edge at radius RING.
                    double a = t + i * Math.PI / 3;
                    level.m_8624_(p, ParticleTypes.f_175827_, true,
                            ring.f_82479_ + Math.cos(a) * RING, ring.f_82480_ + 0.15,
                            ring.f_82481_ + Math.sin(a) * RING, 1, 0, 0, 0, 0);
                }
                // one particle at the centre
                level.m_8624_(p, ParticleTypes.f_123810_, true, ring.f_82479_, ring.f_82480_ + 0.3,
                        ring.f_82481_, 1, 0.05, 0.05, 0.05, 0);
            }
        }
    }

    /** A bobber landed at {@code splash}: pays out if it is inside a ring at the spawn harbour. */
    public static void onLanded(ServerPlayer player, Vec3 splash) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (!SpawnZone.isSpawn(level)) return;
        for (Vec3 ring : rings(level)) {
            double dx = splash.f_82479_ - ring.f_82479_, dz = splash.f_82481_ - ring.f_82481_;
            // Only the horizontal distance counts, so the bobber's height has no effect on a hit.
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > RING) continue;
            boolean bulls = d <= BULLSEYE;
            // Days are UTC days since the epoch, counted by wall clock, so the cap resets at UTC
            // midnight whatever the game time.
            long day = Math.floorDiv(System.currentTimeMillis(), 86_400_000L);
            int[] c = HITS.computeIfAbsent(player.m_20148_(), u -> new int[]{(int) day, 0});
            // A stored day that differs from today resets the count, so a stale entry is corrected
            // on the player's next hit.
            if (c[0] != (int) day) { c[0] = (int) day; c[1] = 0; }
            // A capped player gets a notice and no pay, and the count stays where it is.
            if (c[1] >= DAILY_CAP) {
                player.m_5661_(Component.m_237115_("range.velvarix.capped")
                        .m_130940_(ChatFormatting.GRAY), true);
                return;
            }
            c[1]++;
            long pay = bulls ? BULLSEYE_COINS : RING_COINS;
            PlayerProgress prog = FCCapabilities.get(player);
            prog.addCoins(pay);
            FCCapabilities.sync(player, prog);
            level.m_8767_(bulls ? ParticleTypes.f_123767_ : ParticleTypes.f_123748_, ring.f_82479_,
                    ring.f_82480_ + 0.4, ring.f_82481_, bulls ? 24 : 10, 0.4, 0.3, 0.4, bulls ? 0.15 : 0.02);
            player.m_6330_(bulls ? SoundEvents.f_12275_ : SoundEvents.f_144243_, SoundSource.PLAYERS,
                    0.7F, bulls ? 1.4F : 1.6F);
            player.m_5661_(Component.m_237110_(bulls ? "range.velvarix.bullseye" : "range.velvarix.ring",
                    pay, c[1], DAILY_CAP).m_130940_(bulls ? ChatFormatting.GOLD : ChatFormatting.AQUA), true);
            if (bulls) FeedKind.HARBOUR.send(player, Component.m_237110_("range.velvarix.bullseye_feed", pay));
            // A splash pays for at most one ring, even where rings overlap.
            return;
        }
    }
}
