package com.velvarix.altar;

/**
 * The five permanent perks the altar teaches. An upgrade is a ladder: each
 * level raises its {@link #valueAt} value, and each next level costs more
 * essence than the last.
 */
public enum AltarUpgrade {
    /**
     * The name string is the NBT key, so renaming it orphans saved levels. Declaration order fixes
     * the network layout.
     */
    DEEP_CALL("deep_call", 5, 250),
    QUICK_BITE("quick_bite", 5, 180),
    STEADY_HAND("steady_hand", 5, 200),
    ABUNDANCE("abundance", 5, 320),
    FORTUNE("fortune", 5, 280);

    private final String name;
    private final int maxLevel;
    private final int baseCost;

    AltarUpgrade(String name, int maxLevel, int baseCost) {
        this.name = name;
        this.maxLevel = maxLevel;
        this.baseCost = baseCost;
    }

    /** Stable id used in the NBT save. */
    public String getName() {
        return name;
    }

    public int maxLevel() {
        return maxLevel;
    }

    public String translationKey() {
        return "altar.velvarix." + name;
    }

    public String descriptionKey() {
        return "altar.velvarix." + name + ".desc";
    }

    /**
     * Essence to climb from {@code currentLevel} to the next. The cost grows by
     * a factor of 2.1 per level.
     */
    public int costTo(int currentLevel) {
        // Level 0 costs baseCost; for DEEP_CALL level 1 costs 250*2.1 = 525 and level 4 costs
        // about 250*19.45 = 4862. The result is truncated toward zero by the int cast.
        return (int) (baseCost * Math.pow(2.1, currentLevel));
    }

    /**
     * The value this upgrade grants at {@code level}: a fixed step per level.
     * Level 0 is zero everywhere.
     */
    public float valueAt(int level) {
        // The value is linear in level, with no clamp here; callers pass stored levels, which
        // setLevel keeps within 0..maxLevel.
        return switch (this) {
            case DEEP_CALL -> level * 0.06f;   // up to 0.30 at max level
            case QUICK_BITE -> level * 0.09f;  // up to 0.45
            case STEADY_HAND -> level * 0.08f; // up to 0.40
            case ABUNDANCE -> level * 0.05f;   // up to 0.25
            case FORTUNE -> level * 0.12f;     // up to 0.60
        };
    }
}
