/*
 * Keeps decorative gull entities alive only on the client, grouped into flocks in a shared list
 * that is tied to the current level. At the end of each client tick it checks the allowed
 * dimensions, cinema state and detail setting, moves every flock, and every 40 ticks drops lost
 * flocks and spawns or thins out one flock to match wanted(). A flock either drifts slowly or
 * eases into place behind the ship the player rides. Each gull copies the flock centre every tick
 * and circles it using its own radius, speed and phase. nearBird lets other code read bird
 * positions.
 */
package com.velvarix.client;

import com.velvarix.VelvaRixConfig;
import com.velvarix.client.cinema.Cinema;
import com.velvarix.entity.GullEntity;
import com.velvarix.entity.ShipEntity;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.sea.OpenSea;
import com.velvarix.weather.WeatherType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The birds over the water: client-only gull entities, circling in flocks.
 *
 * Two manners of flock. Wandering flocks drift out in their own directions;
 * a flock riding with the ship keeps station behind it.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class GullFlocks
{
    /**
     * This single random source serves both spawning and the periodic drift changes in steer.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** Flocks farther than this from the player are dropped. */
    private static final double FAR = 150.0D;

    private static final class Flock
    {
        final List<GullEntity> birds = new ArrayList<>();
        /**
         * The flock centre. steer copies it into every bird's cx, cy and cz.
         */
        double x, y, z;
        double dx, dz;          // the way it chooses to drift
        boolean followsShip;
        /**
         * The number of ticks this flock has been steered. Every 200th tick a wandering flock
         * picks a new drift.
         */
        int age;
    }

    private static final List<Flock> FLOCKS = new ArrayList<>();
    /**
     * The level the list belongs to. A different level empties the list without removing the
     * gulls, since those sit in the old level.
     */
    private static ClientLevel level;
    /**
     * A countdown to the next housekeeping pass. It starts at 0, so the first allowed tick runs
     * one.
     */
    private static int think;
    /**
     * Each new gull takes this ID and then lowers it, so IDs run -3,000,000, -3,000,001 and so on,
     * and none is reused while the class is loaded.
     */
    private static int nextId = -3_000_000;

    private GullFlocks() {}

    private static boolean ours(ClientLevel lvl)
    {
        ResourceKey<Level> key = lvl.m_46472_();
        return key.equals(LocationManager.OCEAN) || key.equals(LocationManager.ISLANDS)
            || key.equals(SpawnZone.SPAWN) || OpenSea.isSea(lvl);
    }

    /** The nearest gull within the given distance, or null. */
    public static Vec3 nearBird(Vec3 at, double within)
    {
        Vec3 best = null;
        // The limit is held squared, so a within of 10 compares against 100. A bird exactly at
        // that distance is not returned.
        double bestD = within * within;
        for (Flock f : FLOCKS)
            for (GullEntity g : f.birds)
            {
                double d = g.m_20182_().m_82557_(at);
                if (d < bestD) { bestD = d; best = g.m_20182_(); }
            }
        return best;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();

        // The level is compared before the null check, so leaving a world empties the list too.
        if (mc.f_91073_ != level) { FLOCKS.clear(); level = mc.f_91073_; }
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;

        boolean allowed = ours(mc.f_91073_) && !Cinema.active() && !VelvaRixConfig.lowDetail();
        // When gulls are not allowed, any existing ones are removed each tick.
        if (!allowed) { clear(mc.f_91073_); return; }

        Vec3 me = mc.f_91074_.m_20182_();
        // Steering runs every tick. Everything below runs only every 40 ticks.
        for (Flock f : FLOCKS) steer(f, mc, me);

        if (--think > 0) return;
        think = 40;

        // Drop flocks that have drifted away or lost their birds.
        for (int i = FLOCKS.size() - 1; i >= 0; i--)
        {
            Flock f = FLOCKS.get(i);
            // allMatch is true for an empty bird list, so a flock already emptied by drop is also
            // removed.
            if (Math.hypot(f.x - me.f_82479_, f.z - me.f_82481_) > FAR || f.birds.stream().allMatch(Entity::m_213877_))
            { drop(mc.f_91073_, f); FLOCKS.remove(i); }
        }

        // Each pass changes the flock count by at most one, either by spawning or by thinning.
        int want = wanted(mc);
        if (FLOCKS.size() < want)
        {
            // The first flock, or a missing ship flock while the player rides a ship, is asked to
            // follow the ship. spawn checks the ship again.
            spawn(mc, me, FLOCKS.isEmpty() || shipFlockWanted(mc));
        }
        else if (FLOCKS.size() > want && !FLOCKS.isEmpty())
        {
            // Thin out the most distant one by sending it away and letting go.
            Flock far = FLOCKS.get(0);
            // Picks the flock farthest away horizontally. On a tie the earliest one is kept.
            for (Flock f : FLOCKS)
                if (Math.hypot(f.x - me.f_82479_, f.z - me.f_82481_) > Math.hypot(far.x - me.f_82479_, far.z - me.f_82481_)) far = f;
            // Sets an outward drift of one hundredth of the offset per tick. A flock 60 blocks out
            // moves 0.6 blocks per tick and is dropped only once it is past 90.
            far.dx = (far.x - me.f_82479_) * 0.01D;
            far.dz = (far.z - me.f_82481_) * 0.01D;
            far.followsShip = false;
            if (Math.hypot(far.x - me.f_82479_, far.z - me.f_82481_) > 90.0D)
            { drop(mc.f_91073_, far); FLOCKS.remove(far); }
        }
    }

    /** How many flocks the moment calls for. */
    private static int wanted(Minecraft mc)
    {
        ClientLevel lvl = mc.f_91073_;
        // Time within the 24000-tick day. Daytime is below 12000 or above 23200, and dusk covers
        // 12000–13299 and 22301–23200. For example, 13000 falls in dusk and asks for 1 flock,
        // while deep night asks for 0.
        long time = lvl.m_46468_() % 24000L;
        boolean day = time < 12000L || time > 23200L;
        boolean dusk = !day && (time < 13300L || time > 22300L);
        WeatherType weather = WeatherType.of(lvl);

        if (weather.severe()) return 0;
        int n = day ? 3 : (dusk ? 1 : 0);
        // Rain heavier than 0.3 caps the count at one flock.
        if (weather.rain() > 0.3F) n = Math.min(n, 1);
        // None when the player is well below sea level.
        if (mc.f_91074_.m_20186_() < lvl.m_5736_() - 6) n = 0;
        return n;
    }

    private static boolean shipFlockWanted(Minecraft mc)
    {
        if (!(mc.f_91074_.m_20202_() instanceof ShipEntity)) return false;
        for (Flock f : FLOCKS) if (f.followsShip) return false;
        return true;
    }

    private static void spawn(Minecraft mc, Vec3 me, boolean ship)
    {
        ClientLevel lvl = mc.f_91073_;
        Flock f = new Flock();
        // The flock follows the ship only when the player is also riding a ship right now.
        f.followsShip = ship && mc.f_91074_.m_20202_() instanceof ShipEntity;

        // Try a handful of bearings, preferring spots over water.
        double best = -1.0D;
        for (int attempt = 0; attempt < 10; attempt++)
        {
            double a = RANDOM.m_188500_() * Math.PI * 2.0D;
            // The spawn distance is 18–28 blocks for a ship flock and 45–90 blocks otherwise.
            double d = f.followsShip ? (18.0D + RANDOM.m_188500_() * 10.0D) : (45.0D + RANDOM.m_188500_() * 45.0D);
            double x = me.f_82479_ + Math.cos(a) * d, z = me.f_82481_ + Math.sin(a) * d;
            int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
            if (!lvl.m_7232_(bx >> 4, bz >> 4)) continue;
            int top = lvl.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            boolean water = lvl.m_6425_(new BlockPos(bx, top - 1, bz)).m_205070_(FluidTags.f_13131_);
            // Water scores 2–3 and land scores 1–2, so any water spot beats every land spot.
            double score = (water ? 2.0D : 1.0D) + RANDOM.m_188500_();
            if (score > best) { best = score; f.x = x; f.z = z; }
        }
        // best stays -1 only when all 10 bearings landed in unloaded chunks, in which case no
        // flock is made.
        if (best < 0) return;

        // Clear of the canopy — out where there is sky.
        f.y = clearance(lvl, f.x, f.z, 18.0D) + 8.0D + RANDOM.m_188500_() * 10.0D;
        // The drift is at most 0.02 blocks per tick on each axis.
        f.dx = (RANDOM.m_188500_() - 0.5D) * 0.04D;
        f.dz = (RANDOM.m_188500_() - 0.5D) * 0.04D;

        // A ship flock has 3–5 birds and a wandering flock has 4–9.
        int count = f.followsShip ? 3 + RANDOM.m_188503_(3) : 4 + RANDOM.m_188503_(6);
        for (int i = 0; i < count; i++)
        {
            GullEntity g = new GullEntity(lvl);
            g.m_20234_(nextId--);
            g.cx = f.x; g.cy = f.y; g.cz = f.z;
            // The circling radius is 6–13 blocks for a ship flock and 9–23 blocks for a wandering
            // one.
            g.radius = (f.followsShip ? 6.0D : 9.0D) + RANDOM.m_188500_() * (f.followsShip ? 7.0D : 14.0D);
            // Most turn one way; a few circle against the flock.
            double sign = RANDOM.m_188503_(5) == 0 ? -1.0D : 1.0D;
            // Speed is divided by the radius, so the speed along the circle stays between 0.55 and
            // 0.9 whatever the radius. For example, 0.7 over a radius of 10 gives 0.07 per tick.
            // One bird in five on average gets a negative sign.
            g.speed = sign * (0.55D + RANDOM.m_188500_() * 0.35D) / g.radius;
            g.height = (RANDOM.m_188500_() - 0.5D) * 7.0D;
            g.phase = RANDOM.m_188500_() * Math.PI * 2.0D;
            g.angle = RANDOM.m_188500_() * Math.PI * 2.0D;
            g.start();
            lvl.m_104627_(g.m_19879_(), g);
            f.birds.add(g);
        }
        FLOCKS.add(f);
    }

    /** Where to circle: the highest surface around the spot, never below sea level. */
    private static double clearance(ClientLevel lvl, double x, double z, double r)
    {
        // Starting from sea level keeps the result from ever falling below it.
        int top = lvl.m_5736_();
        // Samples 12 bearings at the centre, at half the radius and at the full radius, skipping
        // unloaded chunks.
        for (int k = 0; k < 12; k++)
        {
            double a = k * Math.PI * 2.0D / 12.0D;
            for (double rr : new double[]{ 0.0D, r * 0.5D, r })
            {
                int bx = Mth.m_14107_(x + Math.cos(a) * rr), bz = Mth.m_14107_(z + Math.sin(a) * rr);
                if (!lvl.m_7232_(bx >> 4, bz >> 4)) continue;
                top = Math.max(top, lvl.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz));
            }
        }
        return top;
    }

    private static void steer(Flock f, Minecraft mc, Vec3 me)
    {
        f.age++;
        if (f.followsShip && mc.f_91074_.m_20202_() instanceof ShipEntity ship)
        {
            // Keep station behind and above the ship.
            Vec3 back = Vec3.m_82498_(0.0F, ship.m_146908_()).m_82490_(-8.0D);
            double tx = ship.m_20185_() + back.f_82479_, tz = ship.m_20189_() + back.f_82481_;
            // Each tick the centre closes 6% of the horizontal gap and 3% of the vertical gap to a
            // point 9 blocks above the ship.
            f.x += (tx - f.x) * 0.06D;
            f.z += (tz - f.z) * 0.06D;
            double ty = ship.m_20186_() + 9.0D;
            f.y += (ty - f.y) * 0.03D;
        }
        else
        {
            f.followsShip = false;       // a ship flock that loses its ship goes its own way
            f.x += f.dx; f.z += f.dz;
            // Now and then pick a new drift and height, so it does not fly dead straight.
            if (f.age % 200 == 0)
            {
                f.dx = (RANDOM.m_188500_() - 0.5D) * 0.04D;
                f.dz = (RANDOM.m_188500_() - 0.5D) * 0.04D;
                double want = clearance(mc.f_91073_, f.x, f.z, 18.0D) + 8.0D + RANDOM.m_188500_() * 10.0D;
                // A height change is held between -4 and +6 per re-pick. For example, with y at 70
                // and a wanted height of 80, y becomes 76.
                f.y += Mth.m_14008_(want - f.y, -4.0D, 6.0D);
            }
        }
        for (GullEntity g : f.birds) { g.cx = f.x; g.cy = f.y; g.cz = f.z; }
    }

    private static void drop(ClientLevel lvl, Flock f)
    {
        for (GullEntity g : f.birds)
            if (!g.m_213877_()) lvl.m_171642_(g.m_19879_(), Entity.RemovalReason.DISCARDED);
        // Emptying the list marks the flock for removal on the next housekeeping pass through
        // allMatch.
        f.birds.clear();
    }

    private static void clear(ClientLevel lvl)
    {
        for (Flock f : FLOCKS) drop(lvl, f);
        FLOCKS.clear();
    }
}
