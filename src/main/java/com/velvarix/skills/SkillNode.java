package com.velvarix.skills;

import java.util.Locale;

/**
 * The leveled half of the tree: eleven nodes across three branches. Every node is linear and adds
 * a fixed amount of its stat per point, up to its own cap.
 */
public enum SkillNode {

    /**
     * Branch order follows declaration order, so reordering constants within a branch changes each
     * node's parent.
     */
    QUICK_BITE(Branch.FISHING, SkillStat.BITE, 0.02f, 5),
    INSTINCT(Branch.FISHING, SkillStat.LUCK, 0.015f, 5),
    MERCHANT(Branch.FISHING, SkillStat.VALUE, 0.02f, 5),
    TREASURE_HUNTER(Branch.FISHING, SkillStat.TREASURE, 0.01f, 5),

    VITALITY(Branch.COMBAT, SkillStat.HEALTH, 2f, 6),
    RECOVERY(Branch.COMBAT, SkillStat.REGEN, 1f, 2),
    GUARD(Branch.COMBAT, SkillStat.ARMOR, 1f, 5),
    STRENGTH(Branch.COMBAT, SkillStat.DAMAGE, 0.5f, 5),

    SEA_LEGS(Branch.MASTERY, SkillStat.SPEED, 0.03f, 3),
    SHARP_EYE(Branch.MASTERY, SkillStat.CRIT, 0.02f, 5),
    TRAPPER(Branch.MASTERY, SkillStat.TRAP, 0.03f, 5);

    private final Branch branch;
    private final SkillStat stat;
    /** Magnitude per point, in the stat's natural units. */
    private final float perLevel;
    private final int max;

    SkillNode(Branch branch, SkillStat stat, float perLevel, int max) {
        this.branch = branch;
        this.stat = stat;
        this.perLevel = perLevel;
        this.max = max;
    }

    public enum Branch {
        FISHING("fishing"), COMBAT("combat"), MASTERY("mastery");
        private final String id;
        Branch(String id) { this.id = id; }

        public String translationKey() {
            return "skill.velvarix.branch." + id;
        }
    }

    public Branch branch() {
        return branch;
    }

    public SkillStat stat() {
        return stat;
    }

    public float perLevel() {
        return perLevel;
    }

    public int max() {
        return max;
    }

    public String id() {
        // Lowercased with Locale.ROOT so ids stay stable under locales with unusual casing rules;
        // these ids are also the saved NBT keys.
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "skill.velvarix.node." + id();
    }

    /** The node above this one, if any — each branch is a spine, not free choices. */
    public SkillNode parent() {
        // Walks declaration order, remembering the last node of the same branch; the first node of
        // each branch gets null.
        SkillNode prev = null;
        for (SkillNode n : values()) {
            if (n == this) return prev;
            if (n.branch == this.branch) prev = n;
        }
        return null;
    }

    /**
     * Returns null for unknown ids, and callers skip or ignore the entry on null.
     */
    public static SkillNode byId(String id) {
        for (SkillNode n : values()) if (n.id().equals(id)) return n;
        return null;
    }
}
