package com.velvarix.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A slot of the player's main inventory in the band a backpack opens ({@link Backpacks#locked}).
 * While its row is locked nothing can be put in; what is there can still be taken out.
 */
public class LockedSlot extends Slot {
    private final Player owner;

    public LockedSlot(Player owner, Container container, int index, int x, int y) {
        super(container, index, x, y);
        this.owner = owner;
    }

    public Player owner() {
        return owner;
    }

    /** Whether this slot's row is locked for its owner right now. */
    public boolean locked() {
        // The row test is asked on every call, so a row that unlocks while the menu is open takes
        // items again at once.
        return Backpacks.locked(owner, m_150661_());
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        // Only putting items in is refused; taking out stays with the base slot, so items in a row
        // that becomes locked can still be retrieved.
        return !locked() && super.m_5857_(stack);
    }
}
