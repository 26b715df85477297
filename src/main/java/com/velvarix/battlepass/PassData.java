/*
 * Keeps every player's Battle Pass record in one saved-data object on the server, keyed by UUID.
 * get fetches or creates that object under a fixed name, and of hands out a player's Entry,
 * creating a blank one on first access. Saving and loading convert the whole map to and from a
 * Players compound with one child per UUID string. Entry holds season progress, two 256-level
 * claim bitsets, the period quest counters and the charm perk store, and resetSeason clears only
 * the season part.
 */
package com.velvarix.battlepass;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player Battle Pass state: season + premium flag (reset on a season change), both tracks' claim
 * bitmasks, and the rolling daily/weekly counters. One NBT compound per player.
 */
public final class PassData extends SavedData {
    /**
     * If this name changes, get creates a new empty store instead of reading the existing one.
     */
    private static final String NAME = "velvarix_battlepass";

    /** Everything the Pass knows about one player. */
    public static final class Entry {
        public int season;
        public int xp;
        public boolean premium;
        /** Claim bitmasks: bit n = level n claimed. */
        public final long[] base = new long[4];
        /**
         * Four longs give 256 bits per track, so valid levels are 0 to 255.
         */
        public final long[] paid = new long[4];

        /** The day/week these quest counters were rolled for. */
        public long day = Long.MIN_VALUE;
        /**
         * Long.MIN_VALUE means no period has been rolled yet, so it differs from any real day or
         * week number.
         */
        public long week = Long.MIN_VALUE;
        /** quest id -> progress in the current period. */
        public final Map<String, Integer> progress = new HashMap<>();
        /** Quest ids finished in the current period. */
        public final Set<String> done = new HashSet<>();

        // quest counters
        public final Set<String> spots = new HashSet<>();
        public String species = "";
        public float masterKg;
        public int chain;
        public double chainX;
        public double chainZ;
        public int aliveSeconds;
        /**
         * Follows the same sentinel rule as day and week; load restores it only when the key is
         * present.
         */
        public long survivedDay = Long.MIN_VALUE;

        // the perk store: charms grant these.
        /** Size-charm expiry and scale. */
        public long sizeUntil;
        public float size;
        /** Breath-charm expiry. */
        public long breathUntil;
        /**
         * Saved alongside the perks and left untouched by resetSeason.
         */
        public int doubles;
        public int coupons;

        public boolean claimed(int level, boolean paid) {
            long[] bits = paid ? this.paid : base;
            // level >> 6 picks the long and level & 63 picks the bit inside it, so level 70 reads
            // word 1, bit 6. A level outside 0..255 indexes past the array and throws.
            return (bits[level >> 6] & (1L << (level & 63))) != 0;
        }

        public void claim(int level, boolean paid) {
            long[] bits = paid ? this.paid : base;
            // Setting a bit that is already set changes nothing, so claiming twice is harmless.
            bits[level >> 6] |= 1L << (level & 63);
        }

        /**
         * A quest with no recorded progress counts as 0.
         */
        public int get(PassQuest quest) { return progress.getOrDefault(quest.id(), 0); }

        /** New season: xp, premium flag and claims reset, owned perks stay. */
        void resetSeason(int season) {
            // Day and week stamps, quest progress and perk fields all remain, so a season change
            // in mid-period keeps the current quests.
            this.season = season;
            this.xp = 0;
            this.premium = false;
            java.util.Arrays.fill(base, 0);
            java.util.Arrays.fill(paid, 0);
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("Season", season);
            t.m_128405_("Xp", xp);
            t.m_128379_("Premium", premium);
            t.m_128388_("Base", base);
            t.m_128388_("Paid", paid);
            t.m_128356_("Day", day);
            t.m_128356_("Week", week);
            CompoundTag p = new CompoundTag();
            progress.forEach(p::m_128405_);
            t.m_128365_("Progress", p);
            // Sets are flattened to comma-joined strings that split reverses on load, so an id
            // must not contain a comma.
            t.m_128359_("Done", String.join(",", done));
            t.m_128359_("Spots", String.join(",", spots));
            t.m_128359_("Species", species);
            t.m_128350_("MasterKg", masterKg);
            t.m_128405_("Chain", chain);
            t.m_128347_("ChainX", chainX);
            t.m_128347_("ChainZ", chainZ);
            t.m_128405_("Alive", aliveSeconds);
            t.m_128356_("Survived", survivedDay);
            t.m_128356_("SizeUntil", sizeUntil);
            t.m_128350_("Size", size);
            t.m_128356_("BreathUntil", breathUntil);
            t.m_128405_("Doubles", doubles);
            t.m_128405_("Coupons", coupons);
            return t;
        }

        /**
         * Absent keys read as zero, false or empty, so a partial record still loads. Only day,
         * week and survivedDay check for presence, falling back to the Long.MIN_VALUE sentinel
         * rather than 0.
         */
        static Entry load(CompoundTag t) {
            Entry e = new Entry();
            e.season = t.m_128451_("Season");
            e.xp = t.m_128451_("Xp");
            e.premium = t.m_128471_("Premium");
            copy(t.m_128467_("Base"), e.base);
            copy(t.m_128467_("Paid"), e.paid);
            e.day = t.m_128441_("Day") ? t.m_128454_("Day") : Long.MIN_VALUE;
            e.week = t.m_128441_("Week") ? t.m_128454_("Week") : Long.MIN_VALUE;
            CompoundTag p = t.m_128469_("Progress");
            for (String k : p.m_128431_()) e.progress.put(k, p.m_128451_(k));
            split(t.m_128461_("Done"), e.done);
            split(t.m_128461_("Spots"), e.spots);
            e.species = t.m_128461_("Species");
            e.masterKg = t.m_128457_("MasterKg");
            e.chain = t.m_128451_("Chain");
            e.chainX = t.m_128459_("ChainX");
            e.chainZ = t.m_128459_("ChainZ");
            e.aliveSeconds = t.m_128451_("Alive");
            e.survivedDay = t.m_128441_("Survived") ? t.m_128454_("Survived") : Long.MIN_VALUE;
            e.sizeUntil = t.m_128454_("SizeUntil");
            e.size = t.m_128457_("Size");
            e.breathUntil = t.m_128454_("BreathUntil");
            e.doubles = t.m_128451_("Doubles");
            e.coupons = t.m_128451_("Coupons");
            return e;
        }

        private static void copy(long[] from, long[] to) {
            // Copies only the overlap: a shorter saved array leaves the remaining words zero, and
            // a longer one is cut to four.
            System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
        }
        private static void split(String s, Set<String> out) {
            if (s == null || s.isEmpty()) return;
            // Empty pieces from doubled or trailing commas are skipped.
            for (String part : s.split(",")) if (!part.isEmpty()) out.add(part);
        }
    }

    private final Map<UUID, Entry> players = new HashMap<>();

    public static PassData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PassData::load, PassData::new, NAME);
    }

    /**
     * Creates a blank Entry on first access, with season 0, xp 0 and no claims.
     */
    public Entry of(UUID player) { return players.computeIfAbsent(player, u -> new Entry()); }

    /**
     * A key that is not a valid UUID makes UUID.fromString throw IllegalArgumentException. Only
     * that player is skipped, so one bad key does not abort the whole load.
     */
    public static PassData load(CompoundTag tag) {
        PassData data = new PassData();
        CompoundTag all = tag.m_128469_("Players");
        for (String key : all.m_128431_()) {
            try {
                data.players.put(UUID.fromString(key), Entry.load(all.m_128469_(key)));
            } catch (IllegalArgumentException ignored) {}
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        // UUIDs are written as strings, the same form load parses back.
        players.forEach((id, e) -> all.m_128365_(id.toString(), e.save()));
        tag.m_128365_("Players", all);
        return tag;
    }

    // True if the key holds any numeric tag (type 99).
    static boolean has(CompoundTag tag, String key) { return tag.m_128425_(key, 99); }
}
