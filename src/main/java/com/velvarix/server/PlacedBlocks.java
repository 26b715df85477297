/*
 * Keeps a set of block positions, packed to longs with m_121878_, as saved data for one level. get
 * loads it from, or creates it in, that level's data storage under NAME. add and remove mark it
 * changed only when the set changes, and m_7176_ writes the set as one long array under KEY that
 * load reads back.
 */
package com.velvarix.server;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Saved data: a set of block positions. Stored per dimension:
 * each SavedData belongs to one level's DataStorage.
 */
public class PlacedBlocks extends SavedData {

    private static final String NAME = "velvarix_placed";
    private static final String KEY = "Positions";

    private final Set<Long> positions = new HashSet<>();

    public static PlacedBlocks get(ServerLevel level) {
        DimensionDataStorage storage = level.m_8895_();
        return storage.m_164861_(PlacedBlocks::load, PlacedBlocks::new, NAME);
    }

    private PlacedBlocks() {}

    private static PlacedBlocks load(CompoundTag tag) {
        PlacedBlocks data = new PlacedBlocks();
        // Repeated values in the saved array collapse into one entry.
        for (long packed : tag.m_128467_(KEY)) {
            data.positions.add(packed);
        }
        return data;
    }

    public void add(BlockPos pos) {
        if (positions.add(pos.m_121878_())) {
            m_77762_();
        }
    }

    public void remove(BlockPos pos) {
        if (positions.remove(pos.m_121878_())) {
            m_77762_();
        }
    }

    /**
     * Takes an already packed value, which must use the same m_121878_ packing to match.
     */
    public boolean contains(long pos) {
        return positions.contains(pos);
    }

    public boolean contains(BlockPos pos) {
        return positions.contains(pos.m_121878_());
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        long[] packed = new long[positions.size()];
        int i = 0;
        // Order follows set iteration, and load does not depend on it.
        for (long p : positions) {
            packed[i++] = p;
        }
        tag.m_128388_(KEY, packed);
        return tag;
    }
}
