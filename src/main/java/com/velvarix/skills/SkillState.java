package com.velvarix.skills;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Everything the sheet remembers about one player, serialized in one compound so the packet and
 * the saved data share a single schema.
 *
 * <p><b>Level is derived, never stored.</b> It is computed from {@code xp} on demand.
 */
public final class SkillState {

    /** Enough levels to max every node. */
    public static final int MAX_LEVEL = maxPoints();

    /** Number of talent slots. */
    public static final int SLOTS = 3;

    /**
     * Sum of all node caps: 5+5+5+5+6+2+5+5+3+5+5 = 51, so level can earn exactly enough points to
     * max the tree.
     */
    private static int maxPoints() {
        int raw = 0;
        for (SkillNode n : SkillNode.values()) raw += n.max();
        return raw;
    }

    /** XP cost of the level you are standing in. */
    public static long toNext(int level) {
        // Cost grows linearly: level 0 costs 30, level 1 costs 42, so reaching level 2 takes 72 xp
        // in total.
        return 30 + 12L * level;
    }

    public long xp;

    public final Map<SkillNode, Integer> nodes = new EnumMap<>(SkillNode.class);
    public final Map<Talent, Integer> talents = new EnumMap<>(Talent.class);
    /** Oldest first; each talent at most once. */
    public final List<Talent> equipped = new ArrayList<>();

    /** Rolls since the last tier-3-or-better talent. */
    public int pity;
    public int rolls;

    // ---------------------------------------------------------------- derived

    public int level() {
        long left = xp;
        int level = 0;
        // Capped at MAX_LEVEL, so extra xp beyond the last level accumulates in xpInLevel without
        // raising the level.
        while (level < MAX_LEVEL && left >= toNext(level)) {
            left -= toNext(level);
            level++;
        }
        return level;
    }

    /** XP into the current level, for the bar. */
    public long xpInLevel() {
        // Same walk as level(); both loops must stay in step or the bar and the level disagree.
        long left = xp;
        int level = 0;
        while (level < MAX_LEVEL && left >= toNext(level)) {
            left -= toNext(level);
            level++;
        }
        return left;
    }

    public int spent() {
        int s = 0;
        for (int v : nodes.values()) s += v;
        return s;
    }

    /** Earned minus spent. Never negative. */
    public int points() {
        // Clamped because loaded node levels can exceed what the current level earns.
        return Math.max(0, level() - spent());
    }

    public int level(SkillNode node) {
        return nodes.getOrDefault(node, 0);
    }

    public boolean unlocked(SkillNode node) {
        SkillNode parent = node.parent();
        // A node opens once its parent has at least one point, not when the parent is maxed.
        return parent == null || level(parent) > 0;
    }

    // ------------------------------------------------------------- aggregates

    /**
     * The whole sheet, reduced to one number per stat: learned nodes plus equipped talents.
     */
    public float total(SkillStat stat) {
        float t = 0;
        for (Map.Entry<SkillNode, Integer> e : nodes.entrySet()) {
            if (e.getKey().stat() == stat) t += e.getKey().perLevel() * e.getValue();
        }
        for (Talent tl : equipped) {
            // An equipped talent with no star entry counts as one star.
            if (tl.stat() == stat) t += tl.amount(talents.getOrDefault(tl, 1));
        }
        return t;
    }

    // --------------------------------------------------------------- nbt/net

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Xp", xp);

        CompoundTag nodeTag = new CompoundTag();
        nodes.forEach((n, v) -> nodeTag.m_128405_(n.id(), v));
        tag.m_128365_("Nodes", nodeTag);

        CompoundTag talentTag = new CompoundTag();
        talents.forEach((t, v) -> talentTag.m_128405_(t.id(), v));
        tag.m_128365_("Talents", talentTag);

        ListTag slots = new ListTag();
        for (Talent t : equipped) slots.add(StringTag.m_129297_(t.id()));
        tag.m_128365_("Equipped", slots);

        tag.m_128405_("Pity", pity);
        tag.m_128405_("Rolls", rolls);
        return tag;
    }

    public static SkillState load(CompoundTag tag) {
        SkillState s = new SkillState();
        s.xp = tag.m_128454_("Xp");

        CompoundTag nodeTag = tag.m_128469_("Nodes");
        for (String key : nodeTag.m_128431_()) {
            SkillNode n = SkillNode.byId(key);
            // Unknown ids are dropped and levels are clamped to the node's cap, so saved data
            // cannot exceed the tree.
            if (n != null) s.nodes.put(n, Math.min(n.max(), nodeTag.m_128451_(key)));
        }

        CompoundTag talentTag = tag.m_128469_("Talents");
        for (String key : talentTag.m_128431_()) {
            Talent t = Talent.byId(key);
            // Stars are capped at five, matching the cap applied when rolling.
            if (t != null) s.talents.put(t, Math.min(5, talentTag.m_128451_(key)));
        }

        // 8 is the string tag type
        ListTag slots = tag.m_128437_("Equipped", 8);
        // Stops at SLOTS entries, so a saved list longer than the slot count is truncated oldest
        // first.
        for (int i = 0; i < slots.size() && s.equipped.size() < SLOTS; i++) {
            Talent t = Talent.byId(slots.m_128778_(i));
            // A slot can only hold a talent you own, once.
            if (t != null && s.talents.containsKey(t) && !s.equipped.contains(t)) s.equipped.add(t);
        }
        s.pity = tag.m_128451_("Pity");
        s.rolls = tag.m_128451_("Rolls");
        return s;
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130079_(save());
    }

    public static SkillState read(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        // A packet without a tag yields an empty sheet rather than failing.
        return tag == null ? new SkillState() : load(tag);
    }
}
