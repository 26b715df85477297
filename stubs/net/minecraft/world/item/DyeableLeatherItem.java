// Stand-in for the host: an item whose colour is kept in its display tag.
package net.minecraft.world.item;

/**
 * Only setting the colour exists here; the game also reads and clears it.
 */
public interface DyeableLeatherItem {
    default void m_41115_(ItemStack stack, int color) {
        stack.m_41698_("display").m_128405_("color", color);
    }
}
