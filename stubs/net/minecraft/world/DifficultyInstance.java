// Stand-in for the host: the local difficulty at a place: the base difficulty raised by world age and time spent in the chunk.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = effective(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    /** Peaceful is 0; otherwise the base id times a factor growing from 0.75 with the world's age, the time spent in the chunk and the moon. */
    private static float effective(Difficulty base, long levelTime, long inhabited, float moon) {
        if (base == Difficulty.PEACEFUL) return 0.0F;
        // The game counts age only after the first 72000 ticks.
        float age = clamp01(levelTime / 1440000.0F) * 0.25F;
        float local = clamp01(inhabited / 3600000.0F) * 0.5F + clamp01(moon) * 0.25F;
        if (base == Difficulty.EASY) local *= 0.5F;
        return base.m_19028_() * (0.75F + age + local);
    }

    private static float clamp01(float f) { return Math.max(0.0F, Math.min(1.0F, f)); }
}
