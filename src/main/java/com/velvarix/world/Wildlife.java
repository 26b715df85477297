package com.velvarix.world;

import com.velvarix.VelvaRix;
import com.velvarix.island.IslandGenerator;
import com.velvarix.island.IslandKits;
import com.velvarix.island.IslandManager;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Isles;
import com.velvarix.location.LocationManager;
import com.velvarix.location.ZoneStyle;
import com.velvarix.saga.MobSpawns;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.SeaSpot;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a small, capped population of ordinary mobs around built zones, open-sea
 * spots and home islands that have an angler nearby. Every mob placed here is a
 * real mob carrying {@link #TAG}.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Wildlife {

    private Wildlife() {}

    /** Tags every wild mob we place — it bounds the population. */
    public static final String TAG = "velvarix_wild";

    /** How often to re-consider the waters (ticks). */
    private static final int PERIOD = 600;
    /** How far beyond a water's radius an angler still counts as near. */
    private static final double NEAR = 7 * 16;

    /**
     * The cap bounds the tagged mobs counted inside the tend box. The kinds are drawn uniformly.
     */
    private record Herd(List<EntityType<? extends Mob>> kinds, int cap) {}

    @SafeVarargs
    private static Herd herd(final int cap, final EntityType<? extends Mob>... kinds) {
        return new Herd(List.of(kinds), cap);
    }

    /**
     * What each kit keeps and how many, keyed by kit name: "home" for home
     * islands, "zone_*" for island zones and "sea_*" for open-sea spots.
     */
    private static final Map<String, Herd> HERDS = Map.ofEntries(
            // Home islands.
            Map.entry("home", herd(6, EntityType.f_20555_, EntityType.f_20508_, EntityType.f_20517_, EntityType.f_20490_)),
            // Island zones.
            Map.entry("zone_home_shoals", herd(10, EntityType.f_20520_, EntityType.f_20557_, EntityType.f_20510_, EntityType.f_20555_, EntityType.f_20517_)),
            Map.entry("zone_sunken_pier", herd(6, EntityType.f_20520_, EntityType.f_20517_, EntityType.f_20555_)),
            Map.entry("zone_kelp_reef", herd(8, EntityType.f_217012_, EntityType.f_20555_, EntityType.f_217012_)),
            Map.entry("zone_coral_shelf", herd(8, EntityType.f_20490_, EntityType.f_20508_, EntityType.f_20555_)),
            Map.entry("zone_pearl_lagoon", herd(8, EntityType.f_20517_, EntityType.f_20520_, EntityType.f_20452_)),
            Map.entry("zone_storm_banks", herd(7, EntityType.f_147035_, EntityType.f_20520_)),
            Map.entry("zone_thunder_shallows", herd(7, EntityType.f_147035_, EntityType.f_20466_)),
            Map.entry("zone_drowned_ruins", herd(6, EntityType.f_20452_, EntityType.f_20517_)),
            Map.entry("zone_bone_atoll", herd(5, EntityType.f_243976_, EntityType.f_20517_)),
            Map.entry("zone_moonlit_banks", herd(8, EntityType.f_20452_, EntityType.f_20517_, EntityType.f_20520_)),
            Map.entry("zone_winter_hollow", herd(7, EntityType.f_20452_, EntityType.f_20517_, EntityType.f_20499_)),
            Map.entry("zone_frozen_straits", herd(7, EntityType.f_20452_, EntityType.f_20517_, EntityType.f_147035_)),
            Map.entry("zone_emberflow_vents", herd(4, EntityType.f_20517_, EntityType.f_147035_)),
            Map.entry("zone_void_trench", herd(6, EntityType.f_20504_)),
            Map.entry("zone_the_first_deep", herd(7, EntityType.f_217012_, EntityType.f_20520_, EntityType.f_20557_)),
            Map.entry("zone_abyssal_harbour", herd(5, EntityType.f_20549_, EntityType.f_217012_)),
            // Open-sea spots.
            Map.entry("sea_silence", herd(7, EntityType.f_20452_, EntityType.f_20517_, EntityType.f_20520_)),
            Map.entry("sea_rusty_anchors", herd(7, EntityType.f_147035_, EntityType.f_20520_)),
            Map.entry("sea_drowned_spit", herd(6, EntityType.f_20517_, EntityType.f_20452_)),
            Map.entry("sea_gallows", herd(6, EntityType.f_20452_, EntityType.f_20499_)),
            Map.entry("sea_bone_ridge", herd(6, EntityType.f_20457_, EntityType.f_20517_, EntityType.f_20560_)),
            Map.entry("sea_black_fang", herd(5, EntityType.f_147035_, EntityType.f_20549_)),
            Map.entry("sea_three_winds", herd(7, EntityType.f_20499_, EntityType.f_20452_, EntityType.f_20517_)),
            Map.entry("sea_ash_atoll", herd(6, EntityType.f_147035_, EntityType.f_20466_)));


    @SubscribeEvent
    public static void onTick(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        final MinecraftServer server = event.getServer();
        final int t = server.m_129921_();
        // Runs once every PERIOD ticks, at the pass where the tick count mod 600 is 17 (ticks 17,
        // 617, 1217...), so the work lands off the round multiples of the period.
        if (t % PERIOD != 17) return;
        try {
            zones(server);
            sea(server);
            homes(server);
        } catch (RuntimeException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] wildlife tick failed: {}", e.toString());
        }
    }

    /** Tend the zone each ocean player is standing in; each zone once. */
    private static void zones(final MinecraftServer server) {
        final ServerLevel ocean = LocationManager.oceanLevel(server);
        if (ocean == null || ocean.m_6907_().isEmpty()) return;
        final Set<ResourceLocation> seen = new HashSet<>();
        for (final ServerPlayer player : ocean.m_6907_()) {
            final FishingLocation loc = LocationManager.locationAt(ocean, player.m_20183_());
            // Each location is tended at most once per pass, however many players stand in it.
            if (loc != null && seen.add(loc.id())) {
                final String zone = IslandKits.zoneKit(loc.id());
                // A zone gets wildlife only once its kit is built.
                if (!IslandKits.has(zone)) continue;
                final ZoneStyle style = ZoneStyle.of(loc.id());
                tend(ocean, zone, Isles.centre(loc, style), Isles.radius(loc, style),
                        loc.anchor().m_123342_());
            }
        }
    }

    /** Tend the open sea's spots. */
    private static void sea(final MinecraftServer server) {
        final ServerLevel sea = OpenSea.level(server);
        if (sea == null || sea.m_6907_().isEmpty()) return;
        for (final SeaSpot spot : SeaSpot.values()) {
            final String zone = "sea_" + spot.id();
            // Same gate as the zones: only a built kit gets wildlife.
            if (!IslandKits.has(zone)) continue;
            // Open-sea spots use a fixed surface of y 62 instead of a location anchor.
            tend(sea, zone, spot.centre(), spot.radius(), 62);
        }
    }

    /** Tend each occupied home island once, when a custom home kit is in use. */
    private static void homes(final MinecraftServer server) {
        final ServerLevel home = LocationManager.islandLevel(server);
        if (home == null || home.m_6907_().isEmpty() || !IslandKits.customHome()) return;
        final Set<Integer> seen = new HashSet<>();
        for (final ServerPlayer player : home.m_6907_()) {
            final int index = IslandManager.indexAt(player.m_20183_());
            // A negative index means the player isn't on any island. Repeated indexes are skipped
            // so each island is tended only once.
            if (index < 0 || !seen.add(index)) continue;
            // Home islands also use the fixed surface of y 62, with the generator's base radius.
            tend(home, "home", IslandManager.centerOf(index), IslandGenerator.baseRadius(), 62);
        }
    }

    /**
     * Keep {@code zone} tended around {@code anchor}: with a player near enough,
     * the area loaded and the herd under its cap, place one mob of the zone's
     * kinds on standable ground inside the radius.
     */
    private static void tend(final ServerLevel level, final String zone, final BlockPos anchor,
                             final int radius, final int surface) {
        final Herd herd = HERDS.get(zone);
        // A kit with no entry in HERDS gets no wildlife.
        if (herd == null) return;

        boolean near = false;
        for (final ServerPlayer p : level.m_6907_()) {
            final double dx = p.m_20185_() - anchor.m_123341_();
            final double dz = p.m_20189_() - anchor.m_123343_();
            // The distance test compares squares so no square root is needed. With radius 40 and
            // NEAR 112, a player counts as near within 152 blocks horizontally, at any height.
            if (dx * dx + dz * dz < (radius + NEAR) * (radius + NEAR)) { near = true; break; }
        }
        if (!near) return;

        // The box reaches 16 blocks past the radius on each side and 128 blocks up and down. That
        // catches tagged mobs that have strayed a little beyond the disc.
        final AABB box = new AABB(anchor).m_82377_(radius + 16, 128, radius + 16);
        // Only the box's corner columns at surface height are checked for being loaded. When any
        // part is unloaded the pass is skipped, so nothing spawns into a chunk that isn't ticking.
        if (!level.m_46832_(BlockPos.m_274561_(box.f_82288_, surface, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, surface, box.f_82293_))) return;
        // The cap counts every tagged mob inside the box, whatever zone placed it. Mobs that
        // wander in from a neighbouring zone count against this herd too.
        if (level.m_6443_(Mob.class, box, e -> e.m_19880_().contains(TAG)).size() >= herd.cap()) return;

        final RandomSource random = level.f_46441_;
        // A few draws spread evenly over the disc, kept within 85% of the radius.
        for (int attempt = 0; attempt < 16; attempt++) {
            final double angle = random.m_188500_() * Math.PI * 2;
            // Taking the square root of a uniform draw spreads points evenly over the disc's area
            // instead of bunching them near the centre. With radius 40 the farthest draw lands 34
            // blocks out.
            final double dist = Math.sqrt(random.m_188500_()) * radius * 0.85;
            final int x = anchor.m_123341_() + (int) Math.round(Math.cos(angle) * dist);
            final int z = anchor.m_123343_() + (int) Math.round(Math.sin(angle) * dist);
            // A drawn column must itself be loaded before its heightmap is read.
            if (!level.m_46805_(new BlockPos(x, surface, z))) continue;
            final BlockPos at = standable(level, x, z, surface);
            if (at == null) continue;

            // A kind listed twice in a herd is drawn twice as often.
            final EntityType<? extends Mob> kind =
                    herd.kinds().get(random.m_188503_(herd.kinds().size()));
            final Mob mob = kind.m_20615_(level);
            // When the entity can't be created, the whole pass ends rather than trying another
            // kind.
            if (mob == null) return;
            mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, random.m_188501_() * 360f, 0f);
            // The mob's spawn data is finalised like a natural spawn, and only then is it tagged
            // and added to the level. The tag is what lets later passes count it.
            mob.m_6518_(level, level.m_6436_(at), MobSpawnType.NATURAL, null, null);
            mob.m_20049_(TAG);
            level.m_7967_(mob);
            // At most one mob is placed per zone per pass, so a herd fills up slowly toward its
            // cap. When all 16 draws miss, nothing is placed this pass.
            return;   // one per pass
        }
    }

    /**
     * The position above the top block of this column if a mob can stand there,
     * or {@code null}.
     */
    private static BlockPos standable(final ServerLevel level, final int x, final int z, final int surface) {
        final int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The heightmap gives the first free y above the top block. A column whose top is at or
        // below the surface plus one is treated as open water with no land.
        if (y <= surface + 1) return null;   // the column tops out at the water, no land here
        final BlockPos feet = new BlockPos(x, y, z);
        final BlockState ground = level.m_8055_(feet.m_7495_());
        if (!ground.m_60819_().m_76178_()) return null;          // no spawning onto fluid
        if (ground.m_204336_(BlockTags.f_13035_) || ground.m_204336_(BlockTags.f_13106_)) return null;
        // Only these grounds hold a wild spawn.
        if (!(ground.m_204336_(BlockTags.f_144274_) || ground.m_204336_(BlockTags.f_13029_)
                || ground.m_60713_(Blocks.f_50127_) || ground.m_60713_(Blocks.f_50125_)
                || ground.m_60713_(Blocks.f_50069_) || ground.m_60713_(Blocks.f_49994_)
                || ground.m_60713_(Blocks.f_50195_) || ground.m_60713_(Blocks.f_152544_)
                || ground.m_60713_(Blocks.f_220855_) || ground.m_204336_(BlockTags.f_198156_)
                || ground.m_60713_(Blocks.f_152497_) || ground.m_60713_(Blocks.f_50334_)
                || ground.m_60713_(Blocks.f_50122_))) {
            return null;
        }
        // The feet block may be air or a replaceable block such as grass. The head block above it
        // has to be plain air.
        if (!level.m_8055_(feet).m_60795_() && !level.m_8055_(feet).m_247087_()) return null;
        if (!level.m_8055_(feet.m_7494_()).m_60795_()) return null;
        if (MobSpawns.overHollow(level, feet.m_7495_())) return null;
        return feet;
    }
}
