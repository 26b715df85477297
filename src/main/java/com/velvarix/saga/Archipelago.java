package com.velvarix.saga;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The clearance of every zone: how many of the camps were
 * broken and whether the warden is down. A cove freed once
 * stays freed.
 */
public class Archipelago extends SavedData {

    private static final String NAME = "velvarix_archipelago";

    public static final class Holding {
        private int campsCleared;
        private boolean wardenDown;
        /** Whether the zone has been raised. */
        private boolean raised;
        /** Was ever freed (survives re-occupation). */
        private boolean everFreed;
        /** When the cove falls again; 0 while not freed. */
        private long freeUntil;
        /** Harbour works completed. */
        private final EnumSet<HarbourWork> works = EnumSet.noneOf(HarbourWork.class);
        /** Payments toward unfinished works: {coins, salvage}. */
        private final java.util.Map<HarbourWork, int[]> paid =
                new java.util.HashMap<>();
        /** Recorded cairn positions; saved with the world. */
        private final List<BlockPos> cairns = new ArrayList<>();
        /**
         * Whether cairn positions are recorded for this zone; once tracked,
         * the list is authoritative (possibly empty).
         */
        private boolean tracked;

        /** The recorded cairns on this zone. */
        public List<BlockPos> cairns() {
            return Collections.unmodifiableList(cairns);
        }

        /** Whether this zone tracks its cairns itself. */
        public boolean tracked() {
            return tracked;
        }

        public int campsCleared() {
            return campsCleared;
        }

        public boolean wardenDown() {
            return wardenDown;
        }

        public boolean raised() {
            return raised;
        }

        /** When the cove falls again; 0 while not freed. */
        public long freeUntil() {
            return freeUntil;
        }

        /** Harbour works completed on this zone. */
        public Set<HarbourWork> works() {
            return Collections.unmodifiableSet(works);
        }

        /** Payments toward one unfinished work: {coins, salvage}. */
        public int[] paid(HarbourWork work) {
            // Returns a fresh zero pair for unpaid works; writing into it has no effect on the
            // record.
            return paid.getOrDefault(work, new int[]{0, 0});
        }
    }

    private final Map<ResourceLocation, Holding> holdings = new HashMap<>();
    /** Names credited with freeing each zone. */
    private final Map<ResourceLocation, Set<String>> liberators = new HashMap<>();

    public static Archipelago get(ServerLevel level) {
        // Always reads the overworld's storage whatever level is passed, so every dimension shares
        // one record.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(Archipelago::load, Archipelago::new, NAME);
    }

    /** The archipelago record, stored with the overworld. */
    public static Archipelago get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(Archipelago::load, Archipelago::new, NAME);
    }

    public Holding holding(ResourceLocation zone) {
        // Creates an empty holding on first lookup, so queries on unknown zones add them to the
        // saved record.
        return holdings.computeIfAbsent(zone, z -> new Holding());
    }

    public void resetAll() {
        holdings.clear();
        liberators.clear();
        m_77762_();
    }

    /** Whether the zone was ever freed; re-occupation does not revert this. */
    public boolean isFreed(ResourceLocation zone) {
        return holding(zone).everFreed;
    }

    /** Freed and with every harbour work completed. */
    public boolean isRestored(ResourceLocation zone) {
        Holding h = holding(zone);
        // Restored means every HarbourWork value is present; adding a new enum constant
        // un-restores zones saved before it.
        return h.everFreed && h.works.size() == HarbourWork.values().length;
    }

    public boolean hasWork(ResourceLocation zone, HarbourWork work) {
        return holding(zone).works.contains(work);
    }

    /** Zones ever freed, whether or not their works are complete. */
    public Set<ResourceLocation> freed() {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        holdings.forEach((zone, h) -> {
            if (h.everFreed) out.add(zone);
        });
        return out;
    }

    /** Zones freed with every harbour work complete. */
    public Set<ResourceLocation> restored() {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        holdings.forEach((zone, h) -> {
            if (h.everFreed && h.works.size() == HarbourWork.values().length)
                out.add(zone);
        });
        return out;
    }

    /** Names credited with freeing a zone; empty if none. */
    public Set<String> liberators(ResourceLocation zone) {
        return Collections.unmodifiableSet(
                liberators.getOrDefault(zone, Set.of()));
    }

    /** Marks the zone raised. Idempotent. */
    public void markRaised(ResourceLocation zone) {
        Holding h = holding(zone);
        // Skips marking dirty when already raised, avoiding a needless save.
        if (h.raised) return;
        h.raised = true;
        m_77762_();
    }

    /** Clears the raised flag, camp count, warden state and cairns. */
    public void rebuilt(ResourceLocation zone) {
        Holding h = holding(zone);
        h.raised = false;
        h.campsCleared = 0;
        h.wardenDown = false;
        h.cairns.clear();
        // Resetting marks the zone tracked so its now-empty cairn list is saved as authoritative.
        h.tracked = true;
        m_77762_();
    }

    /** One camp broken. Returns the running clearance. */
    public int clearCamp(ResourceLocation zone) {
        Holding h = holding(zone);
        h.campsCleared++;
        m_77762_();
        return h.campsCleared;
    }

    /** Records a cairn at this position. */
    public void addCairn(ResourceLocation zone, BlockPos at) {
        Holding h = holding(zone);
        h.tracked = true;
        // Stores an immutable copy so a mutable position passed in cannot change the record later.
        if (!h.cairns.contains(at)) h.cairns.add(at.m_7949_());
        m_77762_();
    }

    /** Forgets the cairn at this position; true if it was recorded. */
    public boolean dropCairn(ResourceLocation zone, BlockPos at) {
        Holding h = holding(zone);
        boolean was = h.cairns.remove(at);
        if (was) m_77762_();
        return was;
    }

    /**
     * Records an existing cairn if there is room for it. Returns true if the
     * cairn is recorded afterwards.
     */
    public boolean adoptCairn(ResourceLocation zone, BlockPos at, int room) {
        Holding h = holding(zone);
        if (h.cairns.contains(at)) return true;
        // room caps adoption only; addCairn records with no limit.
        if (h.cairns.size() >= room) return false;
        h.cairns.add(at.m_7949_());
        m_77762_();
        return true;
    }

    /** Clears the recorded cairns, keeping the zone tracked. */
    public void forgetCairns(ResourceLocation zone) {
        Holding h = holding(zone);
        h.tracked = true;
        h.cairns.clear();
        m_77762_();
    }

    /**
     * Returns a zone to occupation: the warden stands again, the camps and
     * raised state reset, the freedom lapses and the cairns are cleared.
     * The liberators are kept.
     */
    public void reoccupy(ResourceLocation zone) {
        Holding h = holding(zone);
        h.wardenDown = false;
        h.campsCleared = 0;
        h.raised = false;
        h.freeUntil = 0;
        h.cairns.clear();
        h.tracked = true;
        m_77762_();
    }

    /**
     * The warden falls: the zone is freed for FREE_MS and the credited
     * names are added to its liberators.
     */
    public boolean liberate(ResourceLocation zone, java.util.Set<String> credit) {
        Holding h = holding(zone);
        h.everFreed = true;
        h.wardenDown = true;
        // Wall-clock time, not game time: freedom keeps running while the server is stopped. For
        // example, freed at 1000 ms it lapses at 86,401,000 ms.
        h.freeUntil = System.currentTimeMillis() + FREE_MS;
        // liberate always returns true and clears the zone's cairns the same way reoccupy does.
        h.campsCleared = 0; // a re-win resets the camps
        h.raised = false;
        h.cairns.clear();
        h.tracked = true;
        // Names are added to any earlier liberators; a repeat win never removes credit.
        liberators.computeIfAbsent(zone, z -> new java.util.LinkedHashSet<>())
                .addAll(credit);
        m_77762_();
        return true;
    }

    /** Removes a name from every zone's liberators. */
    public void forgetLiberator(String name) {
        boolean changed = false;
        // Uses |= so every zone is visited even after a match.
        for (java.util.Set<String> names : liberators.values())
            changed |= names.remove(name);
        if (changed) m_77762_();
    }

    /**
     * Adds a payment toward one harbour work. Returns true when this payment
     * completes the work.
     */
    public boolean contribute(ResourceLocation zone, HarbourWork work,
                              long coins, int salvage,
                              long coinsNeeded, int salvageNeeded) {
        Holding h = holding(zone);
        // A completed work takes no further payment and never reports completion twice.
        if (h.works.contains(work)) return false;
        int[] pot = h.paid.computeIfAbsent(work, w -> new int[]{0, 0});
        // Coins arrive as a long and are capped at Integer.MAX_VALUE before storing, so a huge
        // payment saturates rather than wrapping negative.
        pot[0] = (int) Math.min(Integer.MAX_VALUE, pot[0] + coins);
        pot[1] += salvage;
        m_77762_();
        // Completion needs both pots at or above their targets; the pot is then dropped, so paid()
        // reads {0, 0} again for a finished work.
        if (pot[0] >= coinsNeeded && pot[1] >= salvageNeeded) {
            h.works.add(work);
            h.paid.remove(work);
            return true;
        }
        return false;
    }

    /** Forgets a zone's state and liberators. */
    public void reset(ResourceLocation zone) {
        holdings.remove(zone);
        liberators.remove(zone);
        m_77762_();
    }

    /** How long a freed cove stays free: one day of real time. */
    public static final long FREE_MS = 24L * 60 * 60 * 1000;

    public static Archipelago load(CompoundTag tag) {
        Archipelago data = new Archipelago();
        ListTag list = tag.m_128437_("Holdings", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("Zone"));
            // Entries with an unparsable zone id are skipped instead of failing the whole load.
            if (id == null) continue;
            Holding h = data.holding(id);
            h.campsCleared = entry.m_128451_("Camps");
            h.wardenDown = entry.m_128471_("Warden");
            h.raised = entry.m_128471_("Raised");
            // Older saves without "EverFreed" fall back to the warden flag, so a zone saved while
            // won counts as ever freed.
            h.everFreed = entry.m_128441_("EverFreed")
                    ? entry.m_128471_("EverFreed") : h.wardenDown;
            h.freeUntil = entry.m_128454_("FreeUntil");
            // A present "Cairns" list marks the zone as tracked, even if empty.
            h.tracked = entry.m_128441_("Cairns");
            for (long packed : entry.m_128467_("Cairns"))
                h.cairns.add(BlockPos.m_122022_(packed));
            // Freedom has lapsed: the warden returns and the camps reset.
            if (h.wardenDown && h.freeUntil <= System.currentTimeMillis()) {
                h.wardenDown = false;
                h.campsCleared = 0;
                h.raised = false;
                h.cairns.clear();
            }
            ListTag works = entry.m_128437_("Works", 8);
            for (int w = 0; w < works.size(); w++)
                HarbourWork.byId(works.m_128778_(w)).ifPresent(h.works::add);
            CompoundTag paid = entry.m_128469_("Paid");
            for (String key : paid.m_128431_())
                HarbourWork.byId(key).ifPresent(
                        work -> h.paid.put(work, paid.m_128465_(key)));
            ListTag names = entry.m_128437_("Liberators", 8);
            // Zones with no saved names get no liberators entry, matching the empty set
            // liberators() returns.
            if (!names.isEmpty()) {
                Set<String> set = data.liberators.computeIfAbsent(
                        id, z -> new java.util.LinkedHashSet<>());
                for (int n = 0; n < names.size(); n++)
                    set.add(names.m_128778_(n));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        holdings.forEach((id, h) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Zone", id.toString());
            entry.m_128405_("Camps", h.campsCleared);
            entry.m_128379_("Warden", h.wardenDown);
            entry.m_128379_("Raised", h.raised);
            entry.m_128379_("EverFreed", h.everFreed);
            entry.m_128356_("FreeUntil", h.freeUntil);
            // Untracked zones omit "Cairns" entirely; writing an empty array would make them load
            // as tracked.
            if (h.tracked)
                entry.m_128388_("Cairns",
                        h.cairns.stream().mapToLong(BlockPos::m_121878_).toArray());
            ListTag works = new ListTag();
            h.works.forEach(w -> works.add(StringTag.m_129297_(w.id())));
            entry.m_128365_("Works", works);
            CompoundTag paid = new CompoundTag();
            h.paid.forEach((work, pot) ->
                    paid.m_128385_(work.id(), pot));
            entry.m_128365_("Paid", paid);
            ListTag names = new ListTag();
            liberators.getOrDefault(id, Set.of())
                    .forEach(n -> names.add(StringTag.m_129297_(n)));
            entry.m_128365_("Liberators", names);
            list.add(entry);
        });
        tag.m_128365_("Holdings", list);
        return tag;
    }
}
