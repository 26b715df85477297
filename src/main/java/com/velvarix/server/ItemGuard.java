package com.velvarix.server;

import com.velvarix.item.Essential;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Which items must stay with their player: the {@link Essential} kit (rods, the ice
 * auger, ...) is never traded, auctioned, stashed, left in a corpse or sent to the
 * other realm. Both sides ask it, so the client greys out what the server refuses.
 */
public final class ItemGuard {

    private ItemGuard() {}

    /** True for kit that may not leave the player; empty stacks are not essential. */
    public static boolean essential(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof Essential;
    }

    /** A fresh building tool as the store's build shelf hands it out: one of the item. */
    public static ItemStack buildTool(Item item) {
        return new ItemStack(item, 1);
    }
}
