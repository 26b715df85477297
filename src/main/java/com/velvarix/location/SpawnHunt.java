/*
 * Runs a scavenger hunt of eight hidden spots around the spawn harbour's arrival point and rewards
 * players who reach all of them. The spot positions are resolved once per dimension, from an
 * in-memory map, then from HarbourState, and only then by a shore scan. The scan result is saved
 * to HarbourState and cached. Every tenth server tick, one handler keeps the harbour furnishings
 * present, checks each player's distance to the spots they have not found, and shows nearby hints.
 * When a spot is found, the player's progress is updated and synced, and the final spot pays coins
 * and a cosmetic. Clients receive the spot list through S2CHuntSpots packets.
 */
package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.AppearanceSync;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.economy.CrateZone;
import com.velvarix.feed.FeedKind;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CHuntSpots;
import com.velvarix.server.Perf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "velvarix")
public final class SpawnHunt {

    public static final int SPOTS = 8;

    /**
     * Fallback offsets from the arrival point, one row per spot: x, lift, z. The middle value is
     * used only by perch, after being clamped into 1..MAX_LIFT.
     */
    private static final int[][] WHERE = {
            {-26, 1, -22},
            { 24, 1, -24},
            {-32, 2, 6},
            { 30, 1, 8},
            {-12, 2, -30},
            { 14, 1, 26},
            { -4, 1, 34},
            { 36, 2, -6},
    };

    private static final int MAX_LIFT = 2;
    private static final int CLIMB = 6;
    /**
     * Find radius in blocks; the tick loop compares squared distances against REACH * REACH, which
     * is 9.0.
     */
    private static final double REACH = 3.0;

    private static final long COINS = 280L;

    private static final String PRIZE = "runners_cap";

    private SpawnHunt() {
    }

    /**
     * Spot lookup modulo SPOTS, so index 9 resolves to spot 1. A negative index gives a negative
     * remainder and fails the array lookup.
     */
    public static BlockPos spot(ServerLevel level, int index) {
        return anchors(level)[index % SPOTS];
    }

    /**
     * The in-memory map is checked first, then HarbourState for the current arrival point. The
     * costly scan runs only when both miss, and its result is written to both.
     */
    private static BlockPos[] anchors(ServerLevel level) {
        BlockPos[] hit = ANCHORS.get(level.m_46472_());
        if (hit != null) return hit;
        BlockPos a = SpawnZone.arrival(level);
        HarbourState state = HarbourState.get(level);
        BlockPos[] stored = state.hunt(a, SPOTS);
        if (stored != null) return cache(level, stored);

        long t0 = Perf.start();
        BlockPos[] at = new BlockPos[SPOTS];
        for (int i = 0; i < SPOTS; i++) {
            // evenly spread directions, offset by half a step (pi/8)
            double ang = Math.PI * 2.0 * i / SPOTS + 0.39269908169872414;
            // Looks for a shore along this bearing, at least 18 blocks out and 20 short of the sea
            // radius. For i = 2 the bearing is pi/2 + pi/8. When no shore is found, the WHERE row
            // is used instead: a lift of 2 stays 2, and a 0 is raised to 1.
            BlockPos shelf = SpawnScan.shore(level, a, ang, 18, SpawnZone.seaRadius() - 20);
            at[i] = shelf != null ? shelf.m_6630_(1)
                    : perch(level, a.m_7918_(WHERE[i][0], 0, WHERE[i][2]), a.m_123342_(),
                    Math.min(MAX_LIFT, Math.max(1, WHERE[i][1])));
            // Each candidate, from either source, is moved onto a standable or wet position near
            // sea level.
            at[i] = settle(level, at[i], a.m_123342_());
        }
        state.setHunt(a, at);
        Perf.end(t0, "hidden-fish shore scan (cached from now on)");
        return cache(level, at);
    }

    private static BlockPos[] cache(ServerLevel level, BlockPos[] at) {
        ANCHORS.put(level.m_46472_(), at);
        return at;
    }

    /**
     * Keyed by the dimension key and shared by all calls. Only forget removes an entry, so a later
     * lookup reloads from HarbourState.
     */
    private static final Map<ResourceKey<Level>, BlockPos[]>
            ANCHORS = new HashMap<>();

    static {
        // Fails class loading if the offset table and SPOTS disagree, since the scan indexes
        // WHERE[i] for i below SPOTS.
        if (WHERE.length != SPOTS) throw new IllegalStateException("SpawnHunt: " + WHERE.length + " spots, expected " + SPOTS);
    }

    /**
     * Puts a spot `lift` blocks above the seabed when the block under the found ground is non-air
     * and holds no fluid. Otherwise it scans down from sea + 8 to sea - 23 for a fluid block with
     * air on top. Failing both, it returns sea level in that column.
     */
    private static BlockPos perch(ServerLevel level, BlockPos col, int sea, int lift) {
        // The chunk is loaded before any block or fluid state is read.
        level.m_46865_(col);
        BlockPos seabed = SpawnActivities.groundAt(level, col, sea);
        boolean hasSeabed = !level.m_8055_(seabed.m_7495_()).m_60795_()
                && level.m_6425_(seabed.m_7495_()).m_76178_();
        if (hasSeabed) return seabed.m_6630_(lift);
        // otherwise take the first water block with air above it
        for (int y = sea + 8; y > sea - 24; y--) {
            BlockPos m = new BlockPos(col.m_123341_(), y, col.m_123343_());
            if (level.m_6425_(m).m_76178_()) continue;
            if (!level.m_8055_(m.m_7494_()).m_60795_()) continue;
            return m;
        }
        return new BlockPos(col.m_123341_(), sea, col.m_123343_());
    }

    /**
     * Clamps the height into sea plus or minus CLIMB, so with sea 63 a y of 80 becomes 69. It then
     * walks down to the first two-block open gap that stands on a collision shape or touches
     * fluid. The walk stops above max(minimum height + 2, sea - 18); if no gap qualifies, the
     * clamped position is kept.
     */
    private static BlockPos settle(ServerLevel level, BlockPos foot, int sea) {
        level.m_46865_(foot);
        int y = Mth.m_14045_(foot.m_123342_(),
                sea - CLIMB, sea + CLIMB);
        BlockPos pos = new BlockPos(foot.m_123341_(), y, foot.m_123343_());
        int floor = Math.max(level.m_141937_() + 2, sea - 18);
        for (BlockPos p = pos; p.m_123342_() > floor; p = p.m_7495_()) {
            if (!open(level, p)) continue;
            BlockPos below = p.m_7495_();
            boolean stand = !level.m_8055_(below).m_60812_(level, below).m_83281_();
            boolean inWater = !level.m_6425_(below).m_76178_() || !level.m_6425_(p).m_76178_();
            if (stand || inWater) return p;
        }
        return pos;
    }

    /**
     * Open means the block and the one above it both have empty collision shapes, leaving room to
     * stand.
     */
    private static boolean open(ServerLevel level, BlockPos b) {
        if (!level.m_8055_(b).m_60812_(level, b).m_83281_()) return false;
        BlockPos above = b.m_7494_();
        return level.m_8055_(above).m_60812_(level, above).m_83281_();
    }

    /**
     * Overrides one spot by hand, wrapping the index with floorMod so -1 becomes spot 7. The
     * cached array is cloned and replaced, then saved, then old marked stands are removed and all
     * players in the level are updated.
     */
    public static void place(ServerLevel level, int index, BlockPos at) {
        BlockPos[] all = anchors(level).clone();
        all[Math.floorMod(index, SPOTS)] = at.m_7949_();
        HarbourState.get(level).setHunt(SpawnZone.arrival(level), all);
        ANCHORS.put(level.m_46472_(), all);
        clearStands(level, SpawnZone.arrival(level));
        broadcast(level);
    }

    public static BlockPos firstSpot(ServerLevel level) {
        return anchors(level)[0];
    }

    public static void forget(ServerLevel level) {
        ANCHORS.remove(level.m_46472_());
    }

    public static int[][] offsets() {
        return WHERE;
    }

    /**
     * Returns false without resolving spots while the harbour entities are not ready. Otherwise it
     * resolves spots, clears marked stands and pushes the list to players.
     */
    public static boolean prepare(ServerLevel level) {
        BlockPos centre = SpawnZone.arrival(level);
        if (!SpawnFurnish.entitiesReady(level, centre)) return false;
        anchors(level);
        clearStands(level, centre);
        broadcast(level);
        return true;
    }


    public static List<BlockPos> spots(ServerLevel level) {
        return List.of(anchors(level));
    }

    /**
     * Sends only to players in the spawn dimension, and only once spots are cached. A player
     * joining never triggers the shore scan here.
     */
    public static void sendTo(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (!level.m_46472_().equals(SpawnZone.SPAWN)) return;
        if (!ANCHORS.containsKey(level.m_46472_())) return;
        FCNetwork.toPlayer(player, new S2CHuntSpots(spots(level)));
    }

    public static void broadcast(ServerLevel level) {
        S2CHuntSpots packet = new S2CHuntSpots(spots(level));
        for (ServerPlayer p : level.m_6907_()) FCNetwork.toPlayer(p, packet);
    }

    /**
     * Removes armor stands tagged with MARKER within 80 blocks of the arrival point and returns
     * how many were removed. Stands without the tag are left alone.
     */
    public static int clearStands(ServerLevel level, BlockPos arrival) {
        int taken = 0;
        for (ArmorStand s : level.m_45976_(ArmorStand.class, new AABB(arrival).m_82400_(80))) {
            if (!(s.m_19880_().contains(MARKER))) continue;
            s.m_146870_();
            taken++;
        }
        if (taken > 0) VelvaRix.LOGGER.info("[VelvaRix] took {} old hunt fish out of the harbour", taken);
        return taken;
    }

    private static final String MARKER = "velvarix_hunt_fish";


    /**
     * Shared across all ticks, so the hunt work runs on every tenth END-phase server tick.
     */
    private static int timer;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (++timer < 10) return;
        timer = 0;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        ServerLevel level = SpawnZone.level(server);
        // Nothing runs, not even the furnishing checks, while the spawn level has no players.
        if (level == null || level.m_6907_().isEmpty()) return;
        SpawnFurnish.ensure(level);
        SpawnFurnish.sweep(level);
        SpawnFolk.ensure(level);
        SpawnActivities.ensure(level);
        KindSheep.ensure(level);
        CrateZone.ensure(level);
        EnchantNook.ensure(level);
        // Hunt checks wait until the spots are cached, so this handler never starts the scan
        // itself.
        if (!ANCHORS.containsKey(level.m_46472_())) return;
        for (ServerPlayer player : level.m_6907_()) {
            PlayerProgress progress = FCCapabilities.get(player);
            // Players who have found every spot are skipped.
            if (progress.huntFound() >= SPOTS) continue;
            for (int i = 0; i < SPOTS; i++) {
                if (progress.hasFound(i)) continue;
                BlockPos at = spot(level, i);
                double d = player.m_20275_(at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5);
                if (d <= REACH * REACH) {
                    found(level, player, progress, i);
                    // Stops at the first find, so a player registers at most one spot per pass.
                    // Hints for that player's later spots are skipped on that pass.
                    break;
                }
                // hint particles within 42 blocks (distance is squared)
                if (d < 1764.0) {
                    // These particles are sent only to this player, so each player sees hints just
                    // for their own unfound spots.
                    level.m_8624_(player, ParticleTypes.f_175827_, true, at.m_123341_() + 0.5,
                            at.m_123342_() + 0.5, at.m_123343_() + 0.5, 2, 0.22, 0.28, 0.22, 0.0);
                    level.m_8624_(player, ParticleTypes.f_123772_, true, at.m_123341_() + 0.5,
                            at.m_123342_() + 0.6, at.m_123343_() + 0.5, 1, 0.18, 0.18, 0.18, 0.0);
                }
            }
        }
    }

    /**
     * Returns early when findSpot reports the spot was already taken, so repeated calls cannot
     * count a spot twice. `done` is read after marking, so the fourth find shows 4 of 8.
     */
    private static void found(ServerLevel level, ServerPlayer player, PlayerProgress progress, int index) {
        if (!progress.findSpot(index)) return;
        int done = progress.huntFound();
        BlockPos at = spot(level, index);
        level.m_8767_(ParticleTypes.f_123748_, at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5, 16,
                0.4, 0.4, 0.4, 0.02);
        player.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7F, 1.5F);
        salute(level, at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5, 1);
        FeedKind.HARBOUR.send(player, Component.m_237110_("hunt.velvarix.found", done, SPOTS));
        // Every find before the last only syncs progress. The eighth find adds 280 coins, grants
        // the cap, and announces the finish to the whole server.
        if (done < SPOTS) {
            FCCapabilities.sync(player, progress);
            return;
        }
        progress.addCoins(COINS);
        FCCapabilities.sync(player, progress);
        player.m_213846_(Component.m_237110_("hunt.velvarix.done", COINS).m_130940_(ChatFormatting.GOLD));
        // The appearance broadcast and prize message happen only when the grant call returns true.
        if (Wardrobe.grant(player.m_20148_(), PRIZE)) {
            AppearanceSync.broadcast(player);
            player.m_213846_(Component.m_237110_("hunt.velvarix.prize",
                    Component.m_237115_("cosmetic.velvarix.runners_cap").m_130940_(ChatFormatting.GOLD))
                    .m_130940_(ChatFormatting.AQUA));
        }
        level.m_7654_().m_6846_().m_240416_(
                Component.m_237110_("hunt.velvarix.broadcast", player.m_36316_().getName())
                        .m_130940_(ChatFormatting.AQUA), false);
        salute(level, player);
    }

    public static Component progressLine(PlayerProgress p) {
        return Component.m_237110_("hunt.velvarix.progress", p.huntFound(), SPOTS);
    }

    public static void salute(ServerLevel level, ServerPlayer player) {
        salute(level, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 3);
    }

    /**
     * Spawns n rockets with one-flight fireworks data. Type 1 is used only for the second rocket,
     * and flicker is on for the third or for a lone rocket. With n = 3 the x offsets are -1.5, 0
     * and +1.5; with n = 1 the rocket sits at x.
     */
    public static void salute(ServerLevel level, double x, double y, double z, int n) {
        for (int i = 0; i < n; i++) {
            ItemStack it = new ItemStack(Items.f_42688_);
            CompoundTag fw = it.m_41698_("Fireworks");
            ListTag ex = new ListTag();
            CompoundTag e = new CompoundTag();
            e.m_128344_("Type", (byte) (i == 1 ? 1 : 0));
            e.m_128385_("Colors", new int[]{DyeColor.LIGHT_BLUE.m_41070_(), DyeColor.WHITE.m_41070_(), DyeColor.CYAN.m_41070_()});
            e.m_128385_("FadeColors", new int[]{DyeColor.BLUE.m_41070_()});
            e.m_128379_("Trail", true);
            e.m_128379_("Flicker", i == 2 || n == 1);
            ex.add(e);
            fw.m_128365_("Explosions", ex);
            fw.m_128344_("Flight", (byte) 1);
            FireworkRocketEntity rocket = new FireworkRocketEntity(level,
                    x + (n == 1 ? 0 : (i - 1) * 1.5), y, z, it);
            level.m_7967_(rocket);
        }
    }
}
