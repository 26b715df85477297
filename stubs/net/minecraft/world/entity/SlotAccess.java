// Stand-in for the host: a handle to one item slot (get and set).
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/**
 * Only set is declared here; the game's interface also has get.
 */
public interface SlotAccess {
    boolean m_142104_(ItemStack stack);
}
