/*
 * Drives the seaside ambience on the client from the end phase of each client tick. onTick rescans
 * the surroundings every 10 ticks through scan, which samples water columns on 24 bearings at five
 * radii and gathers nearby wooden blocks, and turns what it finds into wanted levels for the surf,
 * sea and wind loops. keep then creates, reuses or drops each Loop and hands it its wanted level,
 * and each Loop eases its own level toward that value. calls runs the timed one-shots, which read
 * the same wanted levels, the pile list from scanWood and the nearest ship. All state is static
 * and shared between these steps, and stopAll clears it when no world or player exists.
 */
package com.velvarix.client.sound;

import com.velvarix.VelvaRix;
import com.velvarix.client.GullFlocks;
import com.velvarix.client.cinema.Cinema;
import com.velvarix.entity.ShipEntity;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.sea.OpenSea;
import com.velvarix.sound.FCSounds;
import com.velvarix.weather.WeatherType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Seascape ambience: looping surf, open sea and wind beds whose volumes follow
 * a periodic scan of the water and land around the listener, plus scheduled
 * one-shot sounds (gulls, a distant bell, lapping at piles, rigging, gusts).
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class Seascape {

    private Seascape() {
    }

    /**
     * Builds a SoundEvent from a mod-namespaced id; the static sound fields below are made this
     * way once, at class load.
     */
    private static SoundEvent event(String name) {
        return SoundEvent.m_262824_(VelvaRix.id(name));
    }

    private static final SoundEvent SURF = event("ambient.surf");
    private static final SoundEvent SEA = event("ambient.open_sea");
    private static final SoundEvent WIND = event("ambient.wind");
    private static final SoundEvent GULL = event("ambient.gull");
    private static final SoundEvent CRICKET = event("ambient.cricket");
    /**
     * Sample distances for scan, each used on every bearing, so one scan reads up to 24 × 5 = 120
     * columns; only the first three (4, 8 and 13) count toward the within-13 tallies.
     */
    private static final int[] RADII = {4, 8, 13, 19, 26};
    /**
     * Evenly spaced bearings for scan, 15 degrees apart.
     */
    private static final int DIRECTIONS = 24;

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * The three live loops; null when nothing is wanted or after stopAll, and replaced in keep
     * once the sound manager has dropped them.
     */
    private static Loop surf;
    private static Loop sea;
    private static Loop wind;
    /**
     * Targets from 0 to 1, written by scan or zeroed when quiet, then scaled down in onTick before
     * reaching the loops; calls also reads them to gate gulls, the bell and gusts.
     */
    private static float surfWant;
    private static float seaWant;
    private static float windWant;
    /**
     * Surf strength from the last scan before sky and weather are applied.
     */
    private static float shore;
    /**
     * Share of samples in the last scan that failed the water test, unweighted.
     */
    private static float land;
    /**
     * Starts at 0, so the first tick that is not quiet scans at once.
     */
    private static int scanTimer;

    /**
     * Countdowns for the one-shots in calls; each is reset to a random interval on reaching zero,
     * whether or not its sound then plays.
     */
    private static int gullTimer = 200;
    /**
     * Ticks until a pending second gull call; 0 means none is pending.
     */
    private static int gullEcho;
    private static final boolean QUIET_CRACKLE = true;

    private static int cricketTimer = 60;

    private static int bellTimer = 1200;
    private static int creakTimer = 100;

    private static int lapTimer = 60;
    private static int ropeTimer = 140;
    private static int riggingTimer = 200;
    private static int gustTimer = 300;

    /**
     * Refilled by scanWood on each scan and capped at 32 and 16 entries; PILES gives the spots for
     * the lapping sound.
     */
    private static final List<BlockPos> WOOD = new ArrayList<>();
    private static final List<BlockPos> PILES = new ArrayList<>();
    /**
     * Counts client ticks, including while paused; loops record it at birth so keep can give them
     * a grace period.
     */
    private static long clock;

    /**
     * A looping ambient bed heard at the listener with no distance falloff, whose level chases the
     * want that keep sets on each tick.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        private float want;
        private int age;
        /**
         * Read by keep to tell whether the loop is younger than 40 ticks.
         */
        private final long born = clock;

        private Loop(SoundEvent sound) {
            super(sound, SoundSource.AMBIENT, RandomSource.m_216327_());
            this.f_119578_ = true;
            this.f_119579_ = 0;
            // Starts almost silent, so a new loop fades in rather than jumping to its level.
            this.f_119573_ = 0.001f;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        float level() {
            return f_119573_;
        }

        /**
         * Each tick the level moves toward want by at most +0.008 or -0.012; from 0.001 to a want
         * of 0.5 takes about 62 ticks, and back to 0 about 42 ticks.
         */
        @Override
        public void m_7788_() {
            ++age;
            // Rises slowly towards the wanted level and falls a little faster.
            f_119573_ += Math.max(-0.012F, Math.min(0.008F, want - f_119573_));
            // Stop once faded out and no longer wanted.
            if (f_119573_ < 0.002F && want < 0.002F && age > 40) {
                // age > 40 keeps a fresh loop from stopping in its first two seconds; once
                // stopped, keep replaces it after the grace period, and only if its want is again
                // at least 0.01.
                m_119609_();
            }
        }

        @Override
        public boolean m_7784_() {
            return true;
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the work happens once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ++clock;
        Minecraft mc = Minecraft.m_91087_();
        // No world or player: the loops are stopped outright rather than faded.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            stopAll();
            return;
        }
        // While paused, nothing is scanned and no wants are handed on, so the loops keep their
        // last targets.
        if (mc.m_91104_()) {
            return;
        }
        // Quiet outside the four dimensions, during Cinema, or when the player is in water.
        boolean quiet = !ours(mc.f_91073_) || Cinema.active() || mc.f_91074_.m_204029_(FluidTags.f_13131_);
        if (quiet) {
            // Zeroing the wants lets the loops fade at their own rate instead of being cut off.
            windWant = seaWant = surfWant = 0;
        } else if (--scanTimer <= 0) {
            // Rescan every 10 ticks.
            scanTimer = 10;
            scan(mc, mc.f_91073_);
        }
        // Full wants cap the loops at 0.55 for surf, 0.45 for sea and 0.32 for wind.
        surf = keep(mc, surf, SURF, surfWant * 0.55F);
        sea = keep(mc, sea, SEA, seaWant * 0.45F);
        wind = keep(mc, wind, WIND, windWant * 0.32F);
        if (!quiet) {
            calls(mc, mc.f_91073_);
        }
    }

    /** The dimensions the seascape plays in. */
    private static boolean ours(ClientLevel level) {
        ResourceKey<Level> dim = level.m_46472_();
        return dim.equals(LocationManager.OCEAN)
                || dim.equals(LocationManager.ISLANDS)
                || dim.equals(SpawnZone.SPAWN)
                || dim.equals(OpenSea.SEA);
    }

    /** Whether the block counts as wood for the dock scan. */
    private static boolean wooden(BlockState state) {
        // True for a block in any one of five block tags.
        return state.m_204336_(BlockTags.f_13090_) || state.m_204336_(BlockTags.f_13106_)
                || state.m_204336_(BlockTags.f_13097_) || state.m_204336_(BlockTags.f_13096_)
                || state.m_204336_(BlockTags.f_13098_);
    }

    /**
     * Collects wooden blocks around the listener, and as piles those with
     * water below or beside them.
     */
    private static void scanWood(ClientLevel level, BlockPos feet) {
        // Cleared each scan, so the lists hold only what is near the listener now.
        WOOD.clear();
        PILES.clear();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // A coarse grid with a step of 2: 10 × 10 horizontal offsets by 4 heights, 400 positions
        // at most.
        for (int dx = -9; dx <= 9; dx += 2) {
            for (int dz = -9; dz <= 9; dz += 2) {
                for (int dy = -4; dy <= 2; dy += 2) {
                    pos.m_122178_(feet.m_123341_() + dx, feet.m_123342_() + dy, feet.m_123343_() + dz);
                    // Positions in unloaded chunks are skipped rather than read.
                    if (!level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                        continue;
                    }
                    if (!wooden(level.m_8055_(pos))) {
                        continue;
                    }
                    if (WOOD.size() < 32) {
                        // An immutable copy is stored because pos is reused for every position.
                        WOOD.add(pos.m_7949_());
                    }
                    // A pile is a wooden block with water directly below it or on any of its four
                    // horizontal sides.
                    if (PILES.size() < 16
                            && (level.m_6425_(pos.m_7495_()).m_205070_(FluidTags.f_13131_)
                            || level.m_6425_(pos.m_122012_()).m_205070_(FluidTags.f_13131_)
                            || level.m_6425_(pos.m_122019_()).m_205070_(FluidTags.f_13131_)
                            || level.m_6425_(pos.m_122029_()).m_205070_(FluidTags.f_13131_)
                            || level.m_6425_(pos.m_122024_()).m_205070_(FluidTags.f_13131_))) {
                        PILES.add(pos.m_7949_());
                    }
                }
            }
        }
    }

    /**
     * Samples the ground around the listener and sets surfWant, seaWant, windWant and the shore
     * and land fields from what it finds.
     */
    private static void scan(Minecraft mc, ClientLevel level) {
        // Centred on the block at the player's eye position.
        BlockPos feet = BlockPos.m_274446_(mc.f_91074_.m_146892_());
        scanWood(level, feet);
        int hullRays = 0;
        int openRays = 0;
        float openWeight = 0;
        float totalWeight = 0;
        int wetWithin13 = 0;
        int columnsWithin13 = 0;
        // One below the sea level, to match groundTop, which is also one below the heightmap
        // value.
        int seaTop = level.m_5736_() - 1;
        // 40 is beyond the largest radius, so it stays 40 only when no sample passes the water
        // test.
        int nearestWet = 40;
        int nearestGroundTop = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int ring = 0; ring < DIRECTIONS; ++ring) {
            // Bearing 1, for example, is at 15 degrees.
            double angle = ring * Math.PI * 2 / DIRECTIONS;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            for (int radius : RADII) {
                int x = feet.m_123341_() + (int) Math.round(cos * radius);
                int z = feet.m_123343_() + (int) Math.round(sin * radius);
                // Samples in unloaded chunks add to no tally, so they count neither as water nor
                // as land.
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    continue;
                }
                // The heightmap gives the first free block above the top, so subtracting 1 yields
                // the top block itself.
                int groundTop = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                pos.m_122178_(x, groundTop, z);
                // Water at the top within 3 blocks of sea level, with water in
                // the two blocks below it (each check moves the position down
                // one block).
                boolean hull = level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                        && Math.abs(groundTop - seaTop) <= 3
                        && level.m_6425_(pos.m_122184_(0, -1, 0)).m_205070_(FluidTags.f_13131_)
                        && level.m_6425_(pos.m_122184_(0, -1, 0)).m_205070_(FluidTags.f_13131_);
                // Nearer samples weigh more: 0.25 at radius 4 and about 0.038 at radius 26, for
                // about 0.54 per bearing.
                float weight = 1F / radius;
                totalWeight += weight;
                if (hull) {
                    openWeight += weight;
                }
                // A sample that passes the water test counts in openRays and may set the nearest
                // water distance and its height; any other counts in hullRays.
                if (hull) {
                    ++openRays;
                    if (radius < nearestWet) {
                        nearestWet = radius;
                        nearestGroundTop = groundTop;
                    }
                } else {
                    ++hullRays;
                }
                // wetWithin13 counts the near samples that fail the water test, so nearLandness
                // below measures dry ground close by.
                if (radius <= 13) {
                    ++columnsWithin13;
                    if (!hull) {
                        ++wetWithin13;
                    }
                }
            }
        }
        int rays = openRays + hullRays;
        // Every sample sat in an unloaded chunk, so all three beds are silenced.
        if (rays == 0) {
            windWant = seaWant = surfWant = 0;
            return;
        }
        float openFraction = totalWeight <= 0 ? 0 : openWeight / totalWeight;
        land = hullRays / (float) rays;
        // With water at radius 4 this gives about 0.96, at 13 about 0.58 and at 26 about 0.04.
        float shore = openRays == 0 ? 0 : Mth.m_14036_(1 - (nearestWet - 3) / 24F, 0, 1);
        float nearLandness = columnsWithin13 == 0 ? 0 : wetWithin13 / (float) columnsWithin13;
        boolean open = level.m_45527_(feet);
        // Under cover the surf and sea are cut to 15%.
        float sky = open ? 1 : 0.15F;
        // Height of the player above the nearest water surface found, or 99 when there is none.
        float altitude = nearestGroundTop == Integer.MIN_VALUE ? 99 : (float) (mc.f_91074_.m_20186_() - nearestGroundTop);
        // Full at 5 blocks or less, half at 20, zero from 35 up, so water far below fades out.
        float waterMatters = Mth.m_14036_(1 - (altitude - 5) / 30, 0, 1);
        // Uses the larger of land and nearLandness; a value of 0.14 gives 0.5, and 0.25 or more
        // gives full land.
        float hasLand = smooth(0.03F, 0.25F, Math.max(land, nearLandness));
        WeatherType weather = WeatherType.of(level);
        // Storms move water: bigger waves, harder surf.
        float stir = 1 + weather.wind() * 0.5F;
        // Surf needs all three: water near, land in sight and water not far below.
        Seascape.shore = shore * hasLand * waterMatters;
        surfWant = Math.min(1, Seascape.shore * sky * stir);
        // Open water far from land; all-water samples with no land give 1, but full land scales it
        // down by 0.6.
        float mood = openFraction * openFraction * (1 - hasLand * 0.6F);
        // Near water keeps the sea full (1 up to radius 6, 0.875 at 8, about 0.56 at 13); at 26 it
        // drops to zero.
        float deep = openRays == 0 ? 0 : Mth.m_14036_(1 - (nearestWet - 6) / 16F, 0, 1);
        // The surf-based term keeps some sea sound on a shore where mood is small.
        seaWant = Math.min(1, Math.max(mood, openFraction * shore * 0.5F) * waterMatters * sky * deep);
        // Wind rises with height, open water and weather, and is muffled under cover.
        float ridge = Mth.m_14036_((float) (mc.f_91074_.m_20186_() - 62) / 60, 0, 1);
        // For example, open sky over all-water samples at height 62 with no wind gives 0.15 + 0.4
        // = 0.55.
        windWant = Math.min(1, (0.15F + 0.4F * openFraction * openFraction + 0.35F * ridge + 0.6F * weather.wind()) * (open ? 1 : 0.2F));
    }

    /** Smoothstep of value between the two edges. */
    private static float smooth(float edge0, float edge1, float value) {
        // The two edges must differ; with edges 0.03 and 0.25, a value of 0.14 gives x = 0.5 and a
        // result of 0.5.
        float x = Mth.m_14036_((value - edge0) / (edge1 - edge0), 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Returns the loop to keep for one bed: the current one if still live, a newly played one, or
     * null when nothing is wanted.
     */
    private static Loop keep(Minecraft mc, Loop current, SoundEvent sound, float want) {
        // A loop that is stopped or not active in the manager is dropped only once it is older
        // than 40 ticks.
        if (current != null && (current.m_7801_()
                || !mc.m_91106_().m_120403_(current))) {
            // Grace period: a freshly made loop isn't in the manager for a
            // tick or two.
            if (clock - current.born > 40) {
                current = null;
            }
        }
        if (current == null) {
            // Below 0.01, no new loop is started.
            if (want < 0.01F) {
                return null;
            }
            current = new Loop(sound);
            mc.m_91106_().m_120367_(current);
        }
        // The loop reads this want on its next tick.
        current.want = want;
        return current;
    }

    /**
     * One debug line for the whole mix: for each loop whether it is playing,
     * its current and wanted level, followed by the music state.
     */
    public static String debug() {
        // Gives, for example, "surf=playing(0.31/0.55) sea=none wind=silent(0.02/0.00) music=…".
        Minecraft mc = Minecraft.m_91087_();
        StringBuilder out = new StringBuilder();
        String[] names = {"surf", "sea", "wind"};
        Loop[] loops = {surf, sea, wind};
        for (int i = 0; i < 3; i++) {
            Loop loop = loops[i];
            out.append(names[i]).append('=');
            if (loop == null) {
                out.append("none ");
            } else {
                // Locale.ROOT keeps a dot as the decimal mark whatever the user's locale.
                out.append(mc.m_91106_().m_120403_(loop) ? "playing" : "silent")
                        .append(String.format(Locale.ROOT, "(%.2f/%.2f) ", loop.level(), loop.want));
            }
        }
        out.append("music=").append(AmbientMusic.debug());
        return out.toString();
    }

    private static void stopAll() {
        Minecraft mc = Minecraft.m_91087_();
        // Stops each live loop through the sound manager, then forgets them and their wants.
        for (Loop loop : new Loop[]{surf, sea, wind}) {
            if (loop != null) {
                mc.m_91106_().m_120399_(loop);
            }
        }
        surf = sea = wind = null;
        windWant = seaWant = surfWant = 0;
    }

    /** One-shot sounds, each on its own randomized timer. */
    private static void calls(Minecraft mc, ClientLevel level) {
        // Time of day within a 24000-tick day.
        long day = level.m_46468_() % 24000;
        // Gulls are heard by day and around dawn, but not from 12300 to 23500.
        boolean gullHours = day < 12300 || day > 23500;
        boolean nightHours = day > 13200 && day < 22800;
        WeatherType weather = WeatherType.of(level);
        // Sky visible from the player's eye position; most one-shots need it.
        boolean counters = level.m_45527_(BlockPos.m_274446_(mc.f_91074_.m_146892_()));
        boolean stormy = weather.rain() > 0.3F;

        // Plays the pending second call at 80% loudness when its countdown reaches zero.
        if (gullEcho > 0 && --gullEcho == 0) {
            gull(mc, 0.8F);
        }
        // A new interval of 160 to 579 ticks is drawn each time, even when the gull stays silent.
        if (--gullTimer <= 0) {
            gullTimer = 160 + RANDOM.m_188503_(420);
            // Needs gull hours, open sky, weather that is not severe and a combined surf and sea
            // want above 0.25; one call in three schedules an echo 20 to 59 ticks later.
            if (gullHours && counters && !weather.severe() && surfWant + seaWant > 0.25F) {
                gull(mc, 1);
                if (RANDOM.m_188503_(3) == 0) {
                    gullEcho = 20 + RANDOM.m_188503_(40);
                }
            }
        }

        if (--cricketTimer <= 0) {
            cricketTimer = 30 + RANDOM.m_188503_(70);
        }

        if (--bellTimer <= 0) {
            // The spawn dimension rings more often: every 600 to 1799 ticks, against 900 to 2099
            // elsewhere.
            boolean harbour = level.m_46472_().equals(SpawnZone.SPAWN);
            bellTimer = (harbour ? 600 : 900) + RANDOM.m_188503_(1200);
            if ((seaWant > 0.35F || harbour) && counters) {
                // Placed 30-40 blocks away in a random direction.
                double bearing = RANDOM.m_188500_() * Math.PI * 2;
                double reach = 30 + RANDOM.m_188500_() * 10;
                // Volume 3 and pitch 0.95 to 1.05.
                play(mc, FCSounds.BELL_FAR,
                        mc.f_91074_.m_20185_() + Math.cos(bearing) * reach,
                        mc.f_91074_.m_20186_(),
                        mc.f_91074_.m_20189_() + Math.sin(bearing) * reach,
                        3, 0.95F + RANDOM.m_188501_() * 0.1F);
            }
        }

        if (--creakTimer <= 0) {
            creakTimer = 70 + RANDOM.m_188503_(160);
        }

        if (--lapTimer <= 0) {
            // Water lapping at a random pile found by the wood scan.
            lapTimer = 30 + RANDOM.m_188503_(70);
            // No piles near the listener means no lapping, though the timer still resets.
            if (!PILES.isEmpty()) {
                BlockPos post = PILES.get(RANDOM.m_188503_(PILES.size()));
                // Volume 0.35 to 0.6, plus up to 0.2 more with wind.
                play(mc, FCSounds.LAP,
                        post.m_123341_() + 0.5, post.m_123342_() - 0.3, post.m_123343_() + 0.5,
                        0.35F + RANDOM.m_188501_() * 0.25F + weather.wind() * 0.2F,
                        0.85F + RANDOM.m_188501_() * 0.3F);
            }
        }

        // Looked up each tick; used for the rigging sound.
        Entity ship = nearestShip(mc, level);
        if (--ropeTimer <= 0) {
            // Reset each time it runs out.
            ropeTimer = 90 + RANDOM.m_188503_(170);
        }
        if (--riggingTimer <= 0) {
            // Every 120 to 339 ticks; with a ship nearby it plays always in wind above 0.2, or one
            // time in three otherwise.
            riggingTimer = 120 + RANDOM.m_188503_(220);
            if (ship != null && (weather.wind() > 0.2F || RANDOM.m_188503_(3) == 0)) {
                // Rigging noise above the nearest ship.
                play(mc, FCSounds.RIGGING,
                        ship.m_20185_(), ship.m_20186_() + 3.5, ship.m_20189_(),
                        0.25F + weather.wind() * 0.35F,
                        0.9F + RANDOM.m_188501_() * 0.25F);
            }
        }

        // At wind 0 the next interval is 220 to 639 ticks; at wind 1 it is 70 to 489.
        if (--gustTimer <= 0) {
            // Stronger wind brings gusts more often.
            gustTimer = 220 + RANDOM.m_188503_(420) - Math.round(weather.wind() * 150);
            if (counters && windWant > 0.3F) {
                double bearing = RANDOM.m_188500_() * Math.PI * 2;
                // From 8 blocks away on a random bearing and 3 blocks up, louder as windWant
                // rises.
                play(mc, FCSounds.GUST,
                        mc.f_91074_.m_20185_() + Math.cos(bearing) * 8, mc.f_91074_.m_20186_() + 3,
                        mc.f_91074_.m_20189_() + Math.sin(bearing) * 8,
                        0.25F + windWant * 0.4F, 0.85F + RANDOM.m_188501_() * 0.3F);
            }
        }
    }

    /**
     * Returns the closest ShipEntity within 24 blocks of the player, or null when there is none.
     */
    private static Entity nearestShip(Minecraft mc, ClientLevel level) {
        Entity best = null;
        // Squared distance, so the comparison needs no square root.
        double bestDistance = 24 * 24;
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof ShipEntity)) {
                continue;
            }
            double distance = entity.m_20280_(mc.f_91074_);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Plays one gull call with its volume scaled by loudness.
     */
    private static void gull(Minecraft mc, float loudness) {
        // Prefer a real gull within 70 blocks; otherwise a random point above
        // and around the listener.
        Vec3 bird = GullFlocks.nearBird(mc.f_91074_.m_20182_(), 70);
        if (bird != null) {
            play(mc, GULL, bird.f_82479_, bird.f_82480_, bird.f_82481_,
                    (0.8F + RANDOM.m_188501_() * 0.3F) * loudness,
                    0.92F + RANDOM.m_188501_() * 0.16F);
            return;
        }
        // Fallback point 12 to 32 blocks away on a random bearing and 8 to 18 blocks up.
        double bearing = RANDOM.m_188500_() * Math.PI * 2;
        double reach = 12 + RANDOM.m_188500_() * 20;
        play(mc, GULL,
                mc.f_91074_.m_20185_() + Math.cos(bearing) * reach,
                mc.f_91074_.m_20186_() + 8 + RANDOM.m_188500_() * 10,
                mc.f_91074_.m_20189_() + Math.sin(bearing) * reach,
                (0.7F + RANDOM.m_188501_() * 0.3F) * loudness, 0.92F + RANDOM.m_188501_() * 0.16F);
    }

    private static void cricket(Minecraft mc, ClientLevel level) {
        double bearing = RANDOM.m_188500_() * Math.PI * 2;
        double reach = 5 + RANDOM.m_188500_() * 9;
        int x = (int) Math.floor(mc.f_91074_.m_20185_() + Math.cos(bearing) * reach);
        int z = (int) Math.floor(mc.f_91074_.m_20189_() + Math.sin(bearing) * reach);
        if (!level.m_7232_(x >> 4, z >> 4)) {
            return;
        }
        BlockPos top = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z);
        if (!level.m_6425_(top.m_7495_()).m_76178_()) {
            return;
        }
        play(mc, CRICKET, x + 0.5, top.m_123342_() + 0.2, z + 0.5,
                0.35F + RANDOM.m_188501_() * 0.25F, 0.95F + RANDOM.m_188501_() * 0.1F);
    }

    /**
     * Starts a single, non-looping ambient sound at a world position, fading linearly with
     * distance.
     */
    private static void play(Minecraft mc, SoundEvent sound, double x, double y, double z, float volume, float pitch) {
        mc.m_91106_().m_120367_(new SimpleSoundInstance(sound.m_11660_(), SoundSource.AMBIENT, volume, pitch,
                RANDOM, false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }
}
