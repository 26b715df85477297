package com.velvarix.social;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

/**
 * A weekly job the whole clan works towards together.
 *
 * <p>Orders are drawn deterministically from the company id and the week, so
 * the board rolls over on its own each week.
 */
public final class CompanyOrder {

    public enum Kind {
        /**
         * Each kind holds: id, target at level 1, target increase per level above 1, and base
         * reward.
         */
        FISH("fish", 120, 40, 900),
        RARE("rare", 12, 4, 1_400),
        VALUE("value", 20_000, 6_000, 1_100),
        CAMPS("camps", 6, 2, 1_600),
        TOGETHER("together", 40, 15, 1_300),
        DEPOSIT("deposit", 10_000, 4_000, 700);

        private final String id;
        private final int base;
        private final int perLevel;
        /** Base reward on completion. */
        private final long reward;

        Kind(String id, int base, int perLevel, long reward) {
            this.id = id; this.base = base; this.perLevel = perLevel; this.reward = reward;
        }

        public String id() { return id; }
        public String translationKey() { return "order.velvarix." + id; }
        public String detailKey() { return "order.velvarix." + id + ".detail"; }
        /** Target scaled to the clan's level. */
        public long target(int clanLevel) {
            // Example: FISH at level 3 gives 120 + 40 * 2 = 200.
            return base + (long) perLevel * Math.max(0, clanLevel - 1);
        }
        /**
         * Adds a quarter of the base per level above 1, with integer division. FISH at level 2
         * gives 900 + 225 = 1125; at level 5 it gives 1800.
         */
        public long reward(int clanLevel) { return reward + reward * Math.max(0, clanLevel - 1) / 4; }

        public static Kind byId(String id) {
            for (Kind kind : values()) if (kind.id.equals(id)) return kind;
            // Unknown ids load as FISH instead of failing.
            return FISH;
        }
    }

    private final Kind kind;
    private final long target;
    private long progress;
    private boolean done;

    public CompanyOrder(Kind kind, long target) { this.kind = kind; this.target = target; }

    public Kind kind() { return kind; }
    public long target() { return target; }
    public long progress() { return progress; }
    public boolean done() { return done; }

    /** Advances the order; true the moment it completes. */
    public boolean add(long amount) {
        // Returns true only once; once done, later calls change nothing.
        if (done || amount <= 0) return false;
        // Progress is clamped to the target, so overflowing input never exceeds it.
        progress = Math.min(target, progress + amount);
        if (progress >= target) { done = true; return true; }
        return false;
    }

    /** The week number used for generation — whole weeks since the epoch. */
    public static long week() {
        // floorDiv keeps weeks whole even for times before the epoch.
        return Math.floorDiv(System.currentTimeMillis(), 7L * 24 * 60 * 60 * 1000);
    }

    /**
     * Draws the week's three orders: always {@link Kind#TOGETHER}, plus two
     * other distinct kinds.
     */
    public static CompanyOrder[] draw(java.util.UUID clan, long week, int clanLevel) {
        // The same clan and week always give the same seed, so a redraw gives the same board. Only
        // the high 64 bits of the id are used.
        RandomSource random =
                RandomSource.m_216335_(clan.getMostSignificantBits() ^ week * 0x9E3779B97F4A7C15L);
        Kind[] kinds = Kind.values();
        List<Kind> pool = new ArrayList<>(List.of(kinds));
        CompanyOrder[] out = new CompanyOrder[3];
        // TOGETHER always among them; the other two drawn apart.
        pool.remove(Kind.TOGETHER);
        out[0] = new CompanyOrder(Kind.TOGETHER, Kind.TOGETHER.target(clanLevel));
        for (int i = 1; i < 3; i++) {
            // Removing each pick keeps the two drawn kinds distinct.
            Kind kind = pool.remove(random.m_188503_(pool.size()));
            out[i] = new CompanyOrder(kind, kind.target(clanLevel));
        }
        return out;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Kind", kind.id);
        tag.m_128356_("Target", target);
        tag.m_128356_("Progress", progress);
        tag.m_128379_("Done", done);
        return tag;
    }

    public static CompanyOrder load(CompoundTag tag) {
        CompanyOrder order = new CompanyOrder(Kind.byId(tag.m_128461_("Kind")),
                Math.max(1, tag.m_128454_("Target")));
        order.progress = tag.m_128454_("Progress");
        order.done = tag.m_128471_("Done");
        return order;
    }
}
