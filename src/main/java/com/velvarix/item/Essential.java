package com.velvarix.item;

import com.velvarix.feed.FeedKind;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A marker for kit that must stay in the player's inventory.
 */
public interface Essential {

    /**
     * Reaction to a drop attempt. On the server the drop is refused with an
     * explanation and {@code false} is returned; otherwise {@code true}.
     */
    default boolean refuseDrop(ItemStack stack, Player player) {
        // Client-side or with no player, the drop is allowed through; the server decides the
        // refusal.
        if (player == null || player.m_9236_().m_5776_()) return true;
        // The gray notice goes to the action bar.
        player.m_5661_(
                Component.m_237115_("message.velvarix.no_dropping")
                        .m_130940_(ChatFormatting.GRAY), true);
        if (player instanceof ServerPlayer sp) {
            FeedKind.ALERT.send(sp,
                    Component.m_237115_("message.velvarix.no_dropping"));
        }
        // force the client's local predicted drop off the cursor too
        resync(player);
        // Returning false tells the caller to cancel the drop.
        return false;
    }

    /**
     * Pushes the full state of the open menu, and of the inventory menu if
     * that is a different one, to the client.
     */
    private static void resync(Player player) {
        if (player instanceof ServerPlayer sp) {
            sp.f_36096_.m_182423_();
            // When no container is open the open menu is the inventory menu, so it is only
            // broadcast once.
            if (sp.f_36096_ != sp.f_36095_) sp.f_36095_.m_182423_();
        }
    }
}
