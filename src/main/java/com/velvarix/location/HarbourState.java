/*
 * Keeps the harbour's persistent per-world record, fetched once per level by get and written back
 * by m_7176_. Hunt spots and rings are cached against the arrival position they were measured
 * from: their getters return null unless the caller's arrival matches, and both setters first run
 * remeasure, which wipes both caches when the arrival changes. Crate, sheep and enchant spots and
 * the one-shot flags do not depend on that arrival. Each public mutator that actually changes
 * state calls m_77762_ so that the change is persisted.
 */
package com.velvarix.location;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Harbour facts that must survive a restart: the measured hunt and rings, the
 * crate rows and spots, and the one-shot teardown and furnishing flags.
 */
public final class HarbourState extends SavedData {
    /**
     * Key under which the level's data storage files this state; changing it makes existing worlds
     * start from an empty state.
     */
    private static final String NAME = "velvarix_harbour";

    private boolean tornDown;
    /**
     * Arrival that the hunt and rings were measured from; null means nothing is measured yet, so
     * every cache lookup misses.
     */
    private BlockPos measuredFrom;
    private final List<BlockPos> hunt = new ArrayList<>();
    private final List<Vec3> rings = new ArrayList<>();
    /**
     * Tells rings that were measured and found absent apart from rings that were never measured,
     * since both leave the list empty.
     */
    private boolean ringsKnown;
    private BlockPos crateRow;
    private BlockPos sheepSpot;
    private BlockPos enchantSpot;
    private boolean enchantBuilt;
    private final List<BlockPos> crateSpots = new ArrayList<>();
    private boolean crateSpotsMigrated;
    private boolean furnished;

    private HarbourState() {
    }

    /**
     * Returns the level's single instance: load builds it from saved data, and the private
     * constructor makes an empty one when none exists.
     */
    public static HarbourState get(ServerLevel level) {
        return level.m_8895_()
                .m_164861_(HarbourState::load, HarbourState::new, NAME);
    }

    /**
     * Missing booleans read as false and missing positions stay null, so an empty tag gives the
     * same state as the constructor.
     */
    private static HarbourState load(CompoundTag tag) {
        HarbourState state = new HarbourState();
        state.tornDown = tag.m_128471_("TornDown");
        if (tag.m_128441_("MeasuredFrom")) {
            state.measuredFrom = NbtUtils.m_129239_(tag.m_128469_("MeasuredFrom"));
        }
        // 10 is the compound tag type; a missing key or a list of another type reads as empty, so
        // the cast only ever sees compounds.
        for (Tag entry : tag.m_128437_("Hunt", 10)) {
            state.hunt.add(NbtUtils.m_129239_((CompoundTag) entry));
        }
        if (tag.m_128441_("CrateRow")) {
            state.crateRow = NbtUtils.m_129239_(tag.m_128469_("CrateRow"));
        }
        if (tag.m_128441_("SheepSpot")) {
            state.sheepSpot = NbtUtils.m_129239_(tag.m_128469_("SheepSpot"));
        }
        if (tag.m_128441_("EnchantSpot")) {
            state.enchantSpot = NbtUtils.m_129239_(tag.m_128469_("EnchantSpot"));
        }
        state.enchantBuilt = tag.m_128471_("EnchantBuilt");
        for (Tag entry : tag.m_128437_("CrateSpots", 10)) {
            state.crateSpots.add(NbtUtils.m_129239_((CompoundTag) entry));
        }
        state.crateSpotsMigrated = tag.m_128471_("CrateSpotsMigrated");
        state.furnished = tag.m_128471_("Furnished");
        // Rings written as an empty list mean none exist, distinct from no key at all.
        state.ringsKnown = tag.m_128441_("Rings");
        for (Tag entry : tag.m_128437_("Rings", 10)) {
            CompoundTag ring = (CompoundTag) entry;
            state.rings.add(new Vec3(ring.m_128459_("X"), ring.m_128459_("Y"), ring.m_128459_("Z")));
        }
        return state;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("TornDown", tornDown);
        if (measuredFrom != null) {
            tag.m_128365_("MeasuredFrom", NbtUtils.m_129224_(measuredFrom));
        }
        if (crateRow != null) {
            tag.m_128365_("CrateRow", NbtUtils.m_129224_(crateRow));
        }
        if (sheepSpot != null) {
            tag.m_128365_("SheepSpot", NbtUtils.m_129224_(sheepSpot));
        }
        if (enchantSpot != null) {
            tag.m_128365_("EnchantSpot", NbtUtils.m_129224_(enchantSpot));
        }
        tag.m_128379_("EnchantBuilt", enchantBuilt);
        ListTag spotTag = new ListTag();
        for (BlockPos at : crateSpots) {
            spotTag.add(NbtUtils.m_129224_(at));
        }
        tag.m_128365_("CrateSpots", spotTag);
        tag.m_128379_("CrateSpotsMigrated", crateSpotsMigrated);
        tag.m_128379_("Furnished", furnished);
        ListTag huntTag = new ListTag();
        for (BlockPos at : hunt) {
            huntTag.add(NbtUtils.m_129224_(at));
        }
        // An empty hunt and a missing key both load as an empty list, so skipping the key loses
        // nothing.
        if (!hunt.isEmpty()) {
            tag.m_128365_("Hunt", huntTag);
        }
        if (ringsKnown) {
            ListTag ringTag = new ListTag();
            for (Vec3 at : rings) {
                CompoundTag ring = new CompoundTag();
                ring.m_128347_("X", at.f_82479_);
                ring.m_128347_("Y", at.f_82480_);
                ring.m_128347_("Z", at.f_82481_);
                ringTag.add(ring);
            }
            tag.m_128365_("Rings", ringTag);
        }
        return tag;
    }

    public BlockPos crateRow() {
        return crateRow;
    }

    public void setCrateRow(BlockPos at) {
        // Passing null clears the row, and it then stays out of the saved tag.
        crateRow = at == null ? null : at.m_7949_();
        m_77762_();
    }

    /** A copy of the crate spots, in the order they were added. */
    public List<BlockPos> crateSpots() {
        return List.copyOf(crateSpots);
    }

    public boolean addCrateSpot(BlockPos at) {
        // Duplicates are refused with false and leave the state unmarked; adding the same position
        // twice returns true, then false.
        if (crateSpots.contains(at)) {
            return false;
        }
        crateSpots.add(at.m_7949_());
        m_77762_();
        return true;
    }

    public boolean removeCrateSpot(BlockPos at) {
        // Only a removal that found the position marks the state for saving.
        boolean gone = crateSpots.remove(at);
        if (gone) {
            m_77762_();
        }
        return gone;
    }

    /** Whether the crate spots were already migrated. */
    public boolean crateSpotsMigrated() {
        return crateSpotsMigrated;
    }

    public void markCrateSpotsMigrated() {
        crateSpotsMigrated = true;
        m_77762_();
    }

    public BlockPos enchantSpot() {
        return enchantSpot;
    }

    public boolean enchantBuilt() {
        return enchantBuilt;
    }

    public void setEnchantSpot(BlockPos at, boolean built) {
        enchantSpot = at == null ? null : at.m_7949_();
        enchantBuilt = built;
        m_77762_();
    }

    public BlockPos sheepSpot() {
        return sheepSpot;
    }

    public void setSheepSpot(BlockPos at) {
        sheepSpot = at == null ? null : at.m_7949_();
        m_77762_();
    }

    /**
     * Whether this world's harbour has been furnished.
     * One-way: once set it stays set.
     */
    public boolean furnished() {
        return furnished;
    }

    /**
     * Returns early when already set, so repeat calls do not mark the state again; markTornDown
     * below follows the same pattern.
     */
    public void markFurnished() {
        if (furnished) {
            return;
        }
        furnished = true;
        m_77762_();
    }

    public boolean tornDown() {
        return tornDown;
    }

    public void markTornDown() {
        if (tornDown) {
            return;
        }
        tornDown = true;
        m_77762_();
    }

    /** Re-arm the one-shot teardown. */
    public void resetTeardown() {
        // Clearing the flag lets the teardown run once more; an already re-armed state is left
        // unmarked.
        if (!tornDown) {
            return;
        }
        tornDown = false;
        m_77762_();
    }

    /**
     * False while nothing is measured, so every cache lookup misses until a setter records an
     * arrival.
     */
    private boolean measuredFrom(BlockPos arrival) {
        return measuredFrom != null && measuredFrom.equals(arrival);
    }

    /** The cached hunt spots, or null if they must be re-measured. */
    public BlockPos[] hunt(BlockPos arrival, int count) {
        // The size check catches a caller that now wants a different number of spots: with 5
        // cached and 6 requested, the result is null and the caller must measure again.
        if (measuredFrom(arrival) && hunt.size() == count) {
            return hunt.toArray(new BlockPos[0]);
        }
        return null;
    }

    public void setHunt(BlockPos arrival, BlockPos[] spots) {
        // A different arrival also clears the rings, so the cached rings never belong to another
        // arrival than the hunt.
        remeasure(arrival);
        hunt.clear();
        for (BlockPos at : spots) {
            hunt.add(at.m_7949_());
        }
        m_77762_();
    }

    /**
     * The cached rings, or null if they must be re-measured. Rings measured and
     * found absent are an empty list.
     */
    public List<Vec3> rings(BlockPos arrival) {
        // Null means the rings must be measured; an empty list means they were measured and none
        // were found.
        if (measuredFrom(arrival) && ringsKnown) {
            return List.copyOf(rings);
        }
        return null;
    }

    public void setRings(BlockPos arrival, List<Vec3> found) {
        remeasure(arrival);
        rings.clear();
        rings.addAll(found);
        ringsKnown = true;
        m_77762_();
    }

    /**
     * The same arrival keeps both caches, so setting the hunt after the rings at one arrival keeps
     * the rings. This method does not mark the state; the setter that calls it does.
     */
    private void remeasure(BlockPos arrival) {
        if (measuredFrom(arrival)) {
            return;
        }
        measuredFrom = arrival.m_7949_();
        hunt.clear();
        rings.clear();
        ringsKnown = false;
    }

    /** Drop every measurement so each is re-measured on its next arrival. */
    public void forgetMeasurements() {
        // Clears ringsKnown as well, so an empty ring list is not mistaken for a finished
        // measurement.
        measuredFrom = null;
        hunt.clear();
        rings.clear();
        ringsKnown = false;
        m_77762_();
    }
}
