package com.velvarix.client.ocean;

import com.velvarix.VelvaRix;
import com.velvarix.VelvaRixConfig;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.render.FishModel;
import com.velvarix.client.render.FishPlans;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.Rarity;
import com.velvarix.item.DiveSuit;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.registry.FCItems;
import com.velvarix.sea.OpenSea;
import com.velvarix.sound.FCSounds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only ambient fish that swim, school, flee and occasionally leap
 * around the player in the ocean dimensions.
 */
@OnlyIn(Dist.CLIENT)
public final class WildFish {

    private static final int MAX = 26;
    private static final double RANGE = 26;
    private static final double DEPTH_MIN = 1.2;
    private static final double DEPTH_MAX = 4.5;
    private static final double SCHOOL_RANGE = 4.0, CROWDING = 0.9, SPOOK_RANGE = 3.2;
    private static final float TURN_LIMIT = 9f;
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static final List<Swimmer> SCHOOL = new ArrayList<>();
    private static final boolean SCRIPTED = System.getenv("VELVARIX_SCRIPT") != null;

    private WildFish() {}

    private static final class Swimmer {
        double x, y, z, lastX, lastY, lastZ;
        float yaw, turn, speed, scale, wobble;
        int spooked;
        com.velvarix.fish.FishSpecies look;
        /** Arc jump: ticks into the leap, total ticks (-1 = swimming). */
        int leap = -1, leapDur;
        /** Launch point, peak height and surface height of the jump. */
        double lx, ly, lz, peak, surface;
        /** Body pitch while airborne, following the slope of the arc. */
        float pitch, lastPitch;
    }

    /** Ticks until the next leap attempt. */
    private static int leapIn = 200;

    /** The fish currently on the line — moved by the line, not the AI. */
    private static Swimmer hooked;

    /** Beyond this distance fish are drawn with the simple body. */
    private static final double DETAIL_RANGE = 12.0;

    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null || !enabled(level)) {
            SCHOOL.clear();
            return;
        }
        Vec3 eye = minecraft.f_91074_.m_20182_();
        // A fish leaves when it has no species, strays past RANGE or is out of water while
        // swimming; the hooked fish is exempt, and a fish mid-leap may be in air.
        SCHOOL.removeIf(s -> s != hooked && (s.look == null
                || eye.m_82531_(s.x, s.y, s.z) > RANGE * RANGE || (s.leap < 0 && !water(level, s.x, s.y, s.z))));
        for (Swimmer s : SCHOOL) {
            // The hooked fish copies its current position into the last-tick fields, so render
            // interpolation has no motion to blend; moveHooked alone places it.
            if (s == hooked) { // pinned on the line: keep render interpolation frozen
                s.lastX = s.x; s.lastY = s.y; s.lastZ = s.z; s.leap = -1; continue;
            }
            if (s.leap >= 0) { leapStep(level, s); continue; }
            swim(level, s, eye);
        }
        // Rare breach: one visible nearby fish clears the surface.
        if (--leapIn <= 0) {
            // The next breach is rolled 140 to 439 ticks away, and no fish leaps while the
            // player's eyes are under water.
            leapIn = 140 + RANDOM.m_188503_(300);
            if (minecraft.f_91074_ != null && !minecraft.f_91074_.m_5842_()) startLeap(level, eye);
        }
        if (SCRIPTED && level.m_46467_() % 100 == 0)
            VelvaRix.LOGGER.info("[VelvaRix] wild fish: {} near, location {}", SCHOOL.size(), ClientProgress.hereZone());
        // Low detail and the spawn zone cap the school at 8 fish; elsewhere the cap is MAX, 26.
        int cap = VelvaRixConfig.lowDetail() ? 8 : (level.m_46472_().equals(SpawnZone.SPAWN) ? 8 : MAX);
        // At most one fish is added per tick, with a one-in-three chance, so the school fills
        // gradually.
        if (SCHOOL.size() < cap && RANDOM.m_188503_(3) == 0) {
            Swimmer fish = spawn(level, eye);
            if (fish != null) SCHOOL.add(fish);
        }
    }

    private static boolean enabled(ClientLevel level) {
        return level.m_46472_().equals(LocationManager.OCEAN)
                || level.m_46472_().equals(LocationManager.ISLANDS)
                || level.m_46472_().equals(SpawnZone.SPAWN)
                || level.m_46472_().equals(OpenSea.SEA);
    }

    private static Swimmer spawn(ClientLevel level, Vec3 eye) {
        double angle = RANDOM.m_188500_() * Math.PI * 2.0D;
        LocalPlayer rider = Minecraft.m_91087_().f_91074_;
        // A player under water in a dive suit gets fish on a ring 3 to 10 blocks out; otherwise
        // the ring is 6 to 20.
        double ring = rider != null && rider.m_5842_() && DiveSuit.tier(rider) > 0
                ? 3.0D + RANDOM.m_188500_() * 7.0D
                : 6.0D + RANDOM.m_188500_() * 14.0D;
        double x = eye.f_82479_ + Math.cos(angle) * ring;
        double z = eye.f_82481_ + Math.sin(angle) * ring;
        int surface = surfaceAt(level, x, z);
        // Columns whose top block is not water are skipped, and this tick spawns nothing.
        if (surface == Integer.MIN_VALUE) return null;
        // Fish start 1.2 to 4.5 blocks below the water column's surface.
        double depth = surface - DEPTH_MIN - RANDOM.m_188500_() * (DEPTH_MAX - DEPTH_MIN);
        LocalPlayer diver = Minecraft.m_91087_().f_91074_;
        if (diver != null && diver.m_5842_()) {
            // Diving: spawn around the player's own depth so a descent finds fish.
            depth = eye.f_82480_ + DEPTH_MIN + (RANDOM.m_188500_() - 0.5D) * 5.0D;
        }
        if (!water(level, x, depth, z)) return null;
        // Schooling: most new fish copy the species of an existing one.
        FishSpecies look = !SCHOOL.isEmpty() && RANDOM.m_188503_(3) != 0
                ? SCHOOL.get(RANDOM.m_188503_(SCHOOL.size())).look : look();
        if (look == null) return null;
        Swimmer fish = new Swimmer();
        fish.x = fish.lastX = x;
        fish.y = fish.lastY = depth;
        fish.z = fish.lastZ = z;
        fish.yaw = RANDOM.m_188501_() * 360.0f;
        fish.speed = 0.018f + RANDOM.m_188501_() * 0.05f;
        fish.scale = 0.55f + RANDOM.m_188501_() * 0.5f;
        fish.wobble = RANDOM.m_188501_() * 100.0f;
        fish.look = look;
        return fish;
    }

    /** Rarely, a nearby fish clears the surface in a short arc. */
    private static void startLeap(ClientLevel level, Vec3 eye) {
        List<Swimmer> near = new ArrayList<>();
        for (Swimmer s : SCHOOL) {
            if (s == hooked || s.leap >= 0) continue;
            double d = Math.hypot(s.x - eye.f_82479_, s.z - eye.f_82481_);
            // Only fish 6 to 24 blocks away horizontally may breach: close enough to see, not
            // right beside the player.
            if (d < 6 || d > 24) continue;
            int surf = surfaceAt(level, s.x, s.z);
            // The fish must be within SPOOK_RANGE, 3.2, below the water's top; a deeper fish is
            // left alone.
            if (surf == Integer.MIN_VALUE || surf + 0.9 - s.y > SPOOK_RANGE) continue;
            near.add(s); // close enough to the surface to breach
        }
        if (near.isEmpty()) return;
        Swimmer fish = near.get(RANDOM.m_188503_(near.size()));
        // Arc length grows with size, e.g. scale 0.8 gives 2.0 + 1.12 = 3.12 blocks; leapStep
        // repeats this formula, so the two must stay equal.
        double dist = 2.0 + fish.scale * 1.4;
        double ex = fish.x - Math.sin(Math.toRadians(fish.yaw)) * dist;
        double ez = fish.z + Math.cos(Math.toRadians(fish.yaw)) * dist;
        // The landing spot, one arc length ahead along the yaw, must be water at the fish's depth,
        // or the leap is dropped.
        if (!water(level, ex, fish.y, ez)) return;
        fish.surface = surfaceAt(level, fish.x, fish.z) + 0.89;
        fish.leap = 0;
        fish.leapDur = 14 + RANDOM.m_188503_(7);
        fish.lx = fish.x; fish.ly = fish.y; fish.lz = fish.z;
        // Peak height above the surface also grows with scale, e.g. scale 0.8 gives surface +
        // 1.34.
        fish.peak = fish.surface + 0.7 + fish.scale * 0.8;
    }

    /** One tick of the jump arc; fires the splash on exit/entry. */
    private static void leapStep(ClientLevel level, Swimmer s) {
        s.lastX = s.x; s.lastY = s.y; s.lastZ = s.z;
        s.lastPitch = s.pitch;
        double wasY = s.y;
        s.leap++;
        // t runs from 1/leapDur up to 1, so sin(PI t) rises from near the launch depth to the peak
        // at the midpoint and back to ly at the end.
        double t = s.leap / (double) s.leapDur;
        double dist = 2.0 + s.scale * 1.4;
        double dx = -Math.sin(Math.toRadians(s.yaw)), dz = Math.cos(Math.toRadians(s.yaw));
        s.x = s.lx + dx * dist * t;
        s.z = s.lz + dz * dist * t;
        s.y = s.ly + (s.peak - s.ly) * Math.sin(Math.PI * t);
        // Analytic arc slope: positive while climbing, negative while falling.
        double dy = (s.peak - s.ly) * Math.PI * Math.cos(Math.PI * t);
        s.pitch = (float) Math.toDegrees(Math.atan2(dy, dist));
        // Splashes fire only on the tick y crosses the surface, upward with the louder thrash,
        // downward with the plop, so each leap makes exactly two.
        if (wasY < s.surface && s.y >= s.surface) splash(level, s, 0.55f, true);
        if (wasY >= s.surface && s.y < s.surface) splash(level, s, 0.45f, false);
        // Once the arc ends the fish swims again with zero pitch and is spooked for 30 ticks, so
        // it dashes away from the landing.
        if (s.leap >= s.leapDur) { s.leap = -1; s.pitch = 0; s.spooked = 30; }
    }

    private static void splash(ClientLevel level, Swimmer s, float loud, boolean out) {
        for (int i = 0; i < 10; i++)
            level.m_7106_(ParticleTypes.f_123769_,
                    s.x + (RANDOM.m_188500_() - 0.5) * 0.6, s.surface + 0.05, s.z + (RANDOM.m_188500_() - 0.5) * 0.6,
                    (RANDOM.m_188500_() - 0.5) * 0.2, 0.15 + RANDOM.m_188500_() * 0.1, (RANDOM.m_188500_() - 0.5) * 0.2);
        for (int i = 0; i < 4; i++)
            level.m_7106_(ParticleTypes.f_123795_,
                    s.x, s.surface - 0.3, s.z, 0, 0.05, 0);
        SoundEvent ev = out ? FCSounds.THRASH
                : FCSounds.PLOP;
        Minecraft.m_91087_().m_91106_().m_120367_(
                new SimpleSoundInstance(ev, SoundSource.AMBIENT,
                        loud * (0.6f + s.scale * 0.4f), 1.05f + RANDOM.m_188501_() * 0.25f - s.scale * 0.2f,
                        RANDOM, s.x, s.surface, s.z));
    }

    private static void swim(ClientLevel level, Swimmer fish, Vec3 eye) {
        fish.lastX = fish.x;
        fish.lastY = fish.y;
        fish.lastZ = fish.z;
        float want = steer(fish, eye);
        // Yaw changes in small capped steps toward the wanted heading instead
        // of jumping to it, with an occasional random nudge.
        float delta = Mth.m_14177_(want - fish.yaw);
        // Turning moves 18% of the way to the wanted heading each tick, capped at 9 degrees, with
        // a random nudge one tick in 24.
        fish.turn = Mth.m_14036_(delta * 0.18f, -TURN_LIMIT, TURN_LIMIT);
        if (RANDOM.m_188503_(24) == 0) fish.turn += (RANDOM.m_188501_() - 0.5f) * 5f;
        fish.yaw += fish.turn;

        // A spooked fish moves 2.6 times its speed until the counter runs out.
        double dash = fish.spooked > 0 ? 2.6 : 1.0;
        if (fish.spooked > 0) fish.spooked--;
        double nx = fish.x - Math.sin(Math.toRadians(fish.yaw)) * fish.speed * dash;
        double nz = fish.z + Math.cos(Math.toRadians(fish.yaw)) * fish.speed * dash;
        // Depth bobs with a slow sine offset by each fish's own wobble phase, so neighbours do not
        // bob in step.
        double ny = fish.y + Mth.m_14031_((fish.wobble + level.m_46467_()) * 0.06f) * 0.004f;
        // A step that would leave water is refused: the fish stays put this tick and turns 25
        // degrees plus a random kick instead.
        if (!water(level, nx, ny, nz)) {
            fish.turn = (RANDOM.m_188501_() - 0.5f) * 40f;
            fish.yaw += 25f; // turn away from land / air
            return;
        }
        fish.x = nx;
        fish.y = ny;
        fish.z = nz;
    }

    /** Flee the player, otherwise school with neighbours of the same species. */
    private static float steer(Swimmer fish, Vec3 eye) {
        double away = eye.m_82531_(fish.x, fish.y, fish.z);
        LocalPlayer rider = Minecraft.m_91087_().f_91074_;
        // A player under water in a dive suit frightens fish only within 1.2 blocks. That value is
        // already squared, so it is squared again below, while SPOOK_RANGE is not.
        double sr = rider != null && rider.m_5842_() && DiveSuit.tier(rider) > 0 ? 1.2 * 1.2 : SPOOK_RANGE;
        if (away < sr * sr) {
            // Fleeing heads straight away from the player horizontally and keeps the fish spooked
            // for 18 ticks.
            fish.spooked = 18;
            return heading(fish.x - eye.f_82479_, fish.z - eye.f_82481_);
        }
        double cx = 0, cz = 0, sepx = 0, sepz = 0, aliX = 0, aliZ = 0;
        int n = 0;
        for (Swimmer other : SCHOOL) {
            if (other == fish || other.look != fish.look) continue; // schools by species
            double d2 = (other.x - fish.x) * (other.x - fish.x) + (other.z - fish.z) * (other.z - fish.z);
            if (d2 > SCHOOL_RANGE * SCHOOL_RANGE) continue;
            n++;
            cx += other.x - fish.x;
            cz += other.z - fish.z;
            // alignment: swim the same way as the neighbours
            aliX += -Math.sin(Math.toRadians(other.yaw));
            aliZ += Math.cos(Math.toRadians(other.yaw));
            // Neighbours closer than CROWDING push back harder when nearer, using distance clamped
            // at 0.2. Nearly coincident fish are skipped, since they give no direction.
            if (d2 < CROWDING * CROWDING && d2 > 1.0e-4D) {
                double push = 1.0D / Math.max(0.2D, Math.sqrt(d2));
                sepx -= (other.x - fish.x) * push;
                sepz -= (other.z - fish.z) * push;
            }
        }
        // With no same-species neighbour in range, or with the pulls cancelling out, the fish
        // keeps its yaw.
        if (n == 0) return fish.yaw;
        // The pull toward the school centre is averaged, but alignment and separation are summed,
        // so they grow with neighbour count.
        double vx = cx / n * 0.35 + aliX * 0.8 + sepx * 1.6;
        double vz = cz / n * 0.35 + aliZ * 0.8 + sepz * 1.6;
        if (vx * vx + vz * vz < 1.0e-5) return fish.yaw;
        return heading(vx, vz);
    }

    public static boolean isHooked() {
        // Also checks membership, because a hooked fish dropped from the school by clear() or
        // grab() no longer counts.
        return hooked != null && SCHOOL.contains(hooked);
    }

    public static Vec3 hookedAt(float pt) {
        if (hooked == null) return null;
        return new Vec3(
                Mth.m_14139_(pt, hooked.lastX, hooked.x),
                Mth.m_14139_(pt, hooked.lastY, hooked.y),
                Mth.m_14139_(pt, hooked.lastZ, hooked.z));
    }

    /** Drag the pinned fish along with the line. */
    public static void moveHooked(Vec3 at, float yaw) {
        if (hooked == null) return;
        hooked.x = at.f_82479_; hooked.y = at.f_82480_; hooked.z = at.f_82481_; hooked.yaw = yaw;
    }

    /** Line snapped: free him to swim normally again. Caught: remove. */
    public static void unhook(boolean caughtIt) {
        if (hooked == null) return;
        // A fish that got away is spooked for 60 ticks, so it bolts once freed.
        if (caughtIt) SCHOOL.remove(hooked);
        else hooked.spooked = 60;
        hooked = null;
    }

    /** The species of the fish along the look ray, leaving it in the water. */
    public static FishSpecies peek(Vec3 eye, Vec3 look, double maxRange) {
        Swimmer best = aimed(eye, look, maxRange);
        return best == null ? null : best.look;
    }

    /** Takes the fish along the look ray out of the water and returns its species. */
    public static FishSpecies grab(Vec3 eye, Vec3 look, double maxRange) {
        Swimmer best = aimed(eye, look, maxRange);
        if (best == null) return null;
        SCHOOL.remove(best);
        return best.look;
    }

    /** Pins the fish along the look ray to the line and returns its species. */
    public static FishSpecies hook(Vec3 eye, Vec3 look, double maxRange) {
        Swimmer best = aimed(eye, look, maxRange);
        if (best == null) return null;
        hooked = best; // pinned: the reel moves him, steer() can't
        return best.look;
    }

    /** Closest fish along the look ray, or null. */
    private static Swimmer aimed(Vec3 eye, Vec3 look, double maxRange) {
        Swimmer best = null;
        // Starting at maxRange makes this both the range limit and the nearest-so-far distance, so
        // a later hit counts only if it is closer.
        double bestT = maxRange;
        for (Swimmer fish : SCHOOL) {
            if (fish == hooked) continue;
            // The hit radius grows with size, e.g. scale 1.0 gives 0.7 blocks.
            double r = 0.35 + fish.scale * 0.35;
            double dx = fish.x - eye.f_82479_, dy = fish.y - eye.f_82480_, dz = fish.z - eye.f_82481_;
            // t is the distance along the ray to the point nearest the fish; this assumes look is
            // unit length.
            double t = dx * look.f_82479_ + dy * look.f_82480_ + dz * look.f_82481_;
            if (t < 0 || t > bestT) continue;
            double px = eye.f_82479_ + look.f_82479_ * t - fish.x;
            double py = eye.f_82480_ + look.f_82480_ * t - fish.y;
            double pz = eye.f_82481_ + look.f_82481_ * t - fish.z;
            if (px * px + py * py + pz * pz > r * r) continue;
            bestT = t;
            best = fish;
        }
        return best;
    }

    /** Yaw (degrees, Minecraft convention) pointing along the given xz vector. */
    private static float heading(double vx, double vz) {
        // Minecraft yaw faces +z at 0 degrees and -x at 90, hence atan2(-vx, vz); swim() steps
        // along (-sin yaw, cos yaw).
        return (float) Math.toDegrees(Math.atan2(-vx, vz));
    }

    private static boolean water(ClientLevel level, double x, double y, double z) {
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        return level.m_6425_(pos).m_205070_(FluidTags.f_13131_);
    }

    /** Y of the topmost block in a column if it is water, otherwise Integer.MIN_VALUE. */
    private static int surfaceAt(ClientLevel level, double x, double z) {
        BlockPos top = level.m_5452_(
                Heightmap.Types.WORLD_SURFACE,
                BlockPos.m_274561_(x, 0, z));
        BlockPos under = top.m_7495_();
        // The heightmap gives the first position above the top block, so the block below is
        // tested; a column with any non-water top yields Integer.MIN_VALUE.
        return level.m_6425_(under).m_205070_(FluidTags.f_13131_) ? under.m_123342_() : Integer.MIN_VALUE;
    }

    /** Which fish haunts this water: weighted by the location's table and
     *  the species' rarity. */
    private static FishSpecies look() {
        FishingLocation item = VelvaRixData.location(ClientProgress.hereZone()).orElse(null);
        if (item == null || item.fish().isEmpty()) {
            // No table for this location: any common fish haunts any water.
            List<FishSpecies> all = VelvaRixData.allSpecies().stream()
                    .filter(f -> f.rarity() == Rarity.COMMON).toList();
            return all.isEmpty() ? null : all.get(RANDOM.m_188503_(all.size()));
        }
        float total = 0;
        for (FishingLocation.Entry entry : item.fish()) {
            FishSpecies species = VelvaRixData.species(entry.species()).orElse(null);
            if (species != null) total += entry.weight() * species.rarity().weightFactor();
        }
        // Weighted draw: each entry counts as weight times rarity factor. Unknown species add
        // nothing and are skipped in both passes, so the totals agree.
        float pick = RANDOM.m_188501_() * total;
        for (FishingLocation.Entry entry : item.fish()) {
            FishSpecies species = VelvaRixData.species(entry.species()).orElse(null);
            if (species == null) continue;
            pick -= entry.weight() * species.rarity().weightFactor();
            if (pick <= 0) return species;
        }
        // Reached only when the total is zero or float rounding leaves pick above zero.
        return null;
    }

    public static void render(PoseStack poseStack, Vec3 camera, float partialTick,
                              MultiBufferSource buffers, Frustum frustum) {
        if (SCHOOL.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        for (Swimmer fish : SCHOOL) {
            double x = Mth.m_14139_(partialTick, fish.lastX, fish.x);
            double y = Mth.m_14139_(partialTick, fish.lastY, fish.y);
            double z = Mth.m_14139_(partialTick, fish.lastZ, fish.z);
            // Frustum gate: fish outside the view stop paying render cost.
            if (frustum != null && !frustum.m_113029_(
                    new AABB(x - 0.6, y - 0.6, z - 0.6,
                             x + 0.6, y + 0.6, z + 0.6))) continue;
            double d2 = (x - camera.f_82479_) * (x - camera.f_82479_) + (y - camera.f_82480_) * (y - camera.f_82480_) + (z - camera.f_82481_) * (z - camera.f_82481_);
            poseStack.m_85836_();
            poseStack.m_85837_(x - camera.f_82479_, y - camera.f_82480_, z - camera.f_82481_);
            // Subtracting 90 degrees turns the model, whose length runs along x, onto the swim
            // heading.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-fish.yaw - 90f));
            float time = level.m_46467_() % 24000L + partialTick + fish.wobble;
            // Swimming sway, plus the arc pitch while leaping.
            poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(time * 0.18f) * 7f + (fish.leap < 0 && fish.pitch == 0f ? 0f : Mth.m_14179_(partialTick, fish.lastPitch, fish.pitch))));
            poseStack.m_85841_(fish.scale, fish.scale, fish.scale);
            int light = LevelRenderer.m_109541_(level, BlockPos.m_274561_(x, y, z));
            // Close fish get the detailed model when one exists; the rest the simple body.
            if (d2 > DETAIL_RANGE * DETAIL_RANGE || !detailed(poseStack, buffers, light, fish.look, time))
                FishBody.render(poseStack, buffers, light, fish.look, Mth.m_14031_(time * 0.35f) * 0.45f);
            poseStack.m_85849_();
        }
    }

    private static ItemStack displayStack;

    public static float bodyLength(com.velvarix.fish.FishSpecies look) { return FishBody.length(look); }

    /** Draw a species at the current pose origin, in the given swim phase:
     *  the detailed model if there is one, the simple body otherwise. */
    public static void drawSwimming(PoseStack pose, MultiBufferSource buffers, int light,
                                    com.velvarix.fish.FishSpecies look, float time) {
        if (!detailed(pose, buffers, light, look, time))
            FishBody.render(pose, buffers, light, look, Mth.m_14031_(time * 0.35f) * 0.45f);
    }

    private static boolean detailed(PoseStack poseStack, MultiBufferSource buffers, int light,
                                    com.velvarix.fish.FishSpecies look, float time) {
        if (look == null) return false;
        String id = look.id().toString();
        BakedModel model = FishModel.detailed(id);
        if (model == null) return false;
        FishPlans.Plan plan = FishPlans.of(id);
        // A plan length of zero or less would divide by zero below, so the simple body is drawn.
        if (plan.len() <= 0) return false; // no usable plan for this model
        // One shared item stack is created lazily and passed to the model renderer.
        if (displayStack == null) displayStack = new ItemStack(FCItems.FISH.get());
        float modelLen = plan.len() / 16f; // model pixels -> blocks
        // The model is scaled so its length matches the simple body's length, e.g. a 16 pixel plan
        // for a 0.5 block body gives grow 0.5.
        float grow = FishBody.length(look) / modelLen;
        poseStack.m_85836_();
        // The model is turned 180 degrees with a slight tail-beat yaw, facing the way the simple
        // body does.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180f + Mth.m_14031_(time * 0.35f) * 8f));
        poseStack.m_85841_(grow, grow, grow);
        // Shift by the plan's offset (in model pixels) so that point sits at the pose origin.
        poseStack.m_252880_(-plan.cx() / 16f, -plan.cy() / 16f, -plan.cz() / 16f);
        VertexConsumer face = buffers.m_6299_(Sheets.m_110790_());
        Minecraft.m_91087_().m_91291_().m_115189_(model, displayStack, light, OverlayTexture.f_118083_,
                poseStack, face);
        poseStack.m_85849_();
        return true;
    }

    public static void clear() { hooked = null; SCHOOL.clear(); }
}
