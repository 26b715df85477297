package com.velvarix.world;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The VelvaRix seabed model, evaluated for one world column at a time from its
 * position alone: floor height, boulders, surface material and plants.
 */
public final class Seabed {
       private Seabed() {
       }

       /** Sea surface. */
       public static final int SEA_TOP = 62;
       /** Shallowest water depth over the floor. */
       public static final int SHALLOW = 10;
       /** Deepest water depth over the floor. */
       public static final int DEEP = 28;
       /** Top y of the old flat floor. */
       public static final int LEGACY_FLOOR = -11;

       // ---------------------------------------------------------------------
       // Noise: cheap, dependency-free value noise.
       // ---------------------------------------------------------------------

       /** Mixes x, z and a salt into one uniform double in [0,1). */
       private static double hash(int x, int z, int salt) {
               // Multiplying by odd 64-bit constants spreads x, z and salt across all bits, and
               // the xor-shift rounds mix high bits into low ones.
               long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 1609587929392839161L;
               h ^= h >>> 33;
               h *= 0xFF51AFD7ED558CCDL;
               h ^= h >>> 33;
               h *= 0xC4CEB9FE1A85EC53L;
               h ^= h >>> 33;
               // The top 53 bits divided by 2^53 give a double that is at least 0 and below 1.
               return (h >>> 11) / (double) (1L << 53);
       }

       private static double smooth(double t) {
               // Smoothstep: 0 at 0, 1 at 1, with zero slope at both ends, so the blend has no
               // creases at cell edges.
               return t * t * (3 - 2 * t);
       }

       /** Value noise in [-1,1]: bilinear interpolation of hashed lattice corners. */
       private static double noise(double x, double z, int salt) {
               int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
               double fx = smooth(x - x0), fz = smooth(z - z0);
               double v00 = hash(x0, z0, salt), v10 = hash(x0 + 1, z0, salt);
               double v01 = hash(x0, z0 + 1, salt), v11 = hash(x0 + 1, z0 + 1, salt);
               double bottom = v00 + (v10 - v00) * fx;
               double top = v01 + (v11 - v01) * fx;
               // Maps the [0,1) blend onto [-1,1).
               return (bottom + (top - bottom) * fz) * 2 - 1;
       }

       /** Fractal sum of {@link #noise} octaves, normalised back to [-1,1]. */
       private static double fbm(double x, double z, int salt, int octaves) {
               double sum = 0, amp = 1, norm = 0, f = 1;
               for (int i = 0; i < octaves; i++) {
                       // Each octave gets its own salt, so layers are not copies of one another at
                       // a new scale.
                       sum += noise(x * f, z * f, salt + i * 101) * amp;
                       norm += amp;
                       amp *= 0.5;
                       // A lacunarity of 2.03 instead of 2 keeps the lattice points of different
                       // octaves from lining up.
                       f *= 2.03;
               }
               // Dividing by the summed amplitudes keeps the result in [-1,1]; with 3 octaves norm
               // is 1.75.
               return sum / norm;
       }

       // ---------------------------------------------------------------------
       // Floor height
       // ---------------------------------------------------------------------

       /**
        * Sea-floor top y at {@code (x, z)}. The water depth averages about 19
        * blocks and is clamped between {@value #SHALLOW} and {@value #DEEP}.
        */
       public static int floorY(int x, int z) {
               double basin = fbm(x / 140.0, z / 140.0, 11, 3); // broad depth departures
               double ripple = fbm(x / 26.0, z / 26.0, 23, 2); // small relief on top
               // Example: basin 0.5 and ripple -0.4 give 19 + 4 - 1 = 22, so the floor top is 62 -
               // 22 = 40.
               double depth = 19 + basin * 8 + ripple * 2.5;
               int d = (int) Math.round(Math.max(SHALLOW, Math.min(DEEP, depth)));
               return SEA_TOP - d;
       }

       // ---------------------------------------------------------------------
       // Micro-relief: scattered boulders
       // ---------------------------------------------------------------------

       /**
        * Extra height to add above the floor for boulders in this column (0 = plain).
        * Sparse, high-frequency, and only where a second, broader field agrees.
        */
       public static int boulder(int x, int z) {
               double n = noise(x / 5.0, z / 5.0, 41);
               double gate = fbm(x / 60.0, z / 60.0, 43, 2);
               // Both gates must pass: the broad field above 0.25 and the fine noise above 0.62.
               if (gate < 0.25 || n < 0.62) {
                       return 0;
               }
               return n > 0.86 ? 3 : n > 0.74 ? 2 : 1;
       }

       // ---------------------------------------------------------------------
       // Region masks and surface materials
       // ---------------------------------------------------------------------

       /** Surface block of the floor, chosen by region noise and water depth. */
       public static BlockState surface(int x, int z, int depth) {
               double mask = fbm(x / 34.0, z / 34.0, 59, 2);
               double patch = noise(x / 7.0, z / 7.0, 61);
               // Shallow water and the mask highs are sand, the mask lows bare
               // stone; the rest is gravel with scattered patches of other ground.
               if (depth <= 13 && mask > -0.15) {
                       return Blocks.f_49992_.m_49966_();
               }
               if (mask > 0.45) {
                       return Blocks.f_49992_.m_49966_();
               }
               if (mask < -0.5) {
                       return Blocks.f_50069_.m_49966_();
               }
               if (patch > 0.7) {
                       return Blocks.f_50129_.m_49966_();
               }
               if (mask > 0.15 && patch < -0.3) {
                       return Blocks.f_50493_.m_49966_();
               }
               return Blocks.f_49994_.m_49966_();
       }

       /**
        * The ground written beneath the surface block, {@code below} being the
        * distance under the floor top.
        */
       public static BlockState under(BlockState top, int below) {
               // Three or more blocks down is always stone, whatever the surface.
               if (below >= 3) {
                       return Blocks.f_50069_.m_49966_();
               }
               if (top.m_60713_(Blocks.f_49992_)) {
                       return Blocks.f_49992_.m_49966_();
               }
               if (top.m_60713_(Blocks.f_50069_)) {
                       return Blocks.f_50069_.m_49966_();
               }
               return Blocks.f_50493_.m_49966_();
       }

       // ---------------------------------------------------------------------
       // Kelp and seagrass
       // ---------------------------------------------------------------------

       /**
        * Plant code for this column: 0 for bare floor, 1 for seagrass, 2 for tall
        * seagrass, and 3 or more for a kelp column that many blocks minus two high.
        * A meadow mask gates seagrass patches; kelp grows in deeper water where the
        * mask is low.
        */
       public static int plant(int x, int z, int depth) {
               double meadow = fbm(x / 22.0, z / 22.0, 71, 2);
               double r = hash(x, z, 73);
               // Meadow seagrass wins over kelp; r below 0.04 gives tall seagrass, so about 4 in
               // 22 meadow plants are tall.
               if (meadow > 0.2 && r < 0.22) {
                       return r < 0.04 ? 2 : 1;
               }
               if (depth < 14 || meadow >= -0.25 || r >= 0.06) {
                       return 0;
               }
               // Example: depth 20 and a hash of 0.5 give 3 + 7 = 10, a kelp column eight blocks
               // high.
               int tall = 3 + (int) (hash(x, z, 79) * Math.max(1, depth - 6));
               // Capping at depth - 3 keeps kelp at depth - 5 blocks at most, below the sea
               // surface.
               return Math.min(depth - 3, tall);
       }

       /** Vanilla water state. */
       public static BlockState water() {
               return Blocks.f_49990_.m_49966_();
       }
}
