// Stand-in for the host: item handler helpers; giveItemToPlayer puts the stack in the inventory and drops the rest.
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        giveItemToPlayer(player, stack, -1);
    }

    public static void giveItemToPlayer(Player player, ItemStack given, int preferredSlot) {
        if (given.m_41619_()) return;
        ItemStack stack = given.m_41777_();
        var inventory = player.m_150109_();
        if (preferredSlot >= 0 && preferredSlot < inventory.f_35974_.size()) {
            ItemStack there = inventory.m_8020_(preferredSlot);
            if (there.m_41619_()) {
                inventory.m_6836_(preferredSlot, stack.m_41777_());
                stack.m_41764_(0);
            } else if (ItemStack.m_150942_(there, stack)) {
                int move = Math.min(stack.m_41613_(), there.m_41741_() - there.m_41613_());
                if (move > 0) {
                    there.m_41769_(move);
                    stack.m_41774_(move);
                }
            }
        }
        // No pickup sound is played here, whereas Forge plays one when any of the stack went into
        // the inventory.
        if (!stack.m_41619_()) inventory.m_36054_(stack);
        if (!stack.m_41619_() && !player.m_9236_().m_5776_()) player.m_36176_(stack.m_41777_(), false);
    }
}
