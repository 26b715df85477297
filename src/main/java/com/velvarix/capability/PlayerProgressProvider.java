/*
 * Attaches one PlayerProgress to a player. Capability lookups hand out that same instance, and
 * saving and loading go through its own serialize and deserialize.
 */
package com.velvarix.capability;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/** Holds one player's {@link PlayerProgress} on the player and saves it with them. */
public final class PlayerProgressProvider implements ICapabilitySerializable<CompoundTag> {
    private final PlayerProgress progress = new PlayerProgress();
    /**
     * The optional always yields the one progress object, so every lookup edits the same data.
     */
    private final LazyOptional<PlayerProgress> optional = LazyOptional.of(() -> progress);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Any other capability gets an empty optional; the side is ignored.
        return FCCapabilities.PLAYER_PROGRESS.orEmpty(cap, optional);
    }

    @Override
    public CompoundTag serializeNBT() {
        return progress.serialize();
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        progress.deserialize(tag);
    }
}
