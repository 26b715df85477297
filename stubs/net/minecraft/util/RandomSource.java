// Stand-in for the host: net.minecraft.util.RandomSource, a seedable pseudo-random source (48-bit LCG).
package net.minecraft.util;

import java.util.concurrent.atomic.AtomicLong;

public interface RandomSource {
    long m_188505_();

    int m_188503_(int bound);

    boolean m_188499_();

    float m_188501_();

    double m_188500_();

    void m_188584_(long seed);

    static RandomSource m_216327_() { return new Lcg(Lcg.SEEDS.addAndGet(0x5DEECE66DL * 181783497276652981L) ^ System.nanoTime()); }

    static RandomSource m_216335_(long seed) { return new Lcg(seed); }

    final class Lcg implements RandomSource {
        private static final AtomicLong SEEDS = new AtomicLong(8682522807148012L);
        private long seed;
        private boolean haveGaussian;

        Lcg(long seed) { m_188584_(seed); }

        /**
         * A plain field update; vanilla's LegacyRandomSource keeps the seed atomic and throws when
         * several threads use one source.
         */
        private int next(int bits) {
            seed = seed * 0x5DEECE66DL + 0xBL & (1L << 48) - 1;
            return (int) (seed >>> 48 - bits);
        }

        @Override public void m_188584_(long seed) {
            this.seed = (seed ^ 0x5DEECE66DL) & (1L << 48) - 1;
            this.haveGaussian = false;
        }

        @Override public long m_188505_() { return ((long) next(32) << 32) + next(32); }

        @Override public boolean m_188499_() { return next(1) != 0; }

        @Override public float m_188501_() { return next(24) * 5.9604645E-8f; }

        @Override public double m_188500_() { return (((long) next(26) << 27) + next(27)) * 1.110223E-16; }

        @Override
        public int m_188503_(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
            int bits, value;
            do {
                bits = next(31);
                value = bits % bound;
            } while (bits - value + (bound - 1) < 0);
            return value;
        }
    }
}
