package com.velvarix.item;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps fishing rods two-handed: while a rod is in the main hand the offhand
 * item is moved into the inventory, and a rod cannot be swapped into the
 * offhand unless the main hand receives a whetstone in exchange.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class RodGrip {
    private RodGrip() {}

    private static boolean rod(ItemStack stack) {
        return stack.m_41720_() instanceof FishingRodItem;
    }

    /** Moves the offhand item into the inventory while a rod is held in the main hand. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Runs once every 5 ticks to keep the per-tick cost low.
        if (player.f_19797_ % 5 != 0) return;
        // Spectators are left alone.
        if (player.m_5833_()) return;
        if (!rod(player.m_21205_())) return;
        ItemStack off = player.m_21206_();
        if (off.m_41619_()) return;
        // Skip while another container menu is open.
        if (player.f_36096_ != player.f_36095_) return;
        // The offhand is emptied before the copy is inserted, so the add cannot merge the item
        // back into the offhand slot.
        ItemStack moving = off.m_41777_();
        player.m_150109_().f_35976_.set(0, ItemStack.f_41583_);
        // The add shrinks the copy by what fit; it must end empty for the move to count.
        if (player.m_150109_().m_36054_(moving) && moving.m_41619_()) {
            // The whole stack fit; push the change to the client.
            player.f_36095_.m_38946_();
            player.m_5661_(Component.m_237115_("message.velvarix.rod_two_hands")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
            return;
        }
        // Put back whatever did not fit into the offhand.
        player.m_150109_().f_35976_.set(0, moving);
    }

    /** A rod may only go to the offhand in exchange for a whetstone. */
    @SubscribeEvent
    public static void onSwap(net.minecraftforge.event.entity.living.LivingSwapItemsEvent.Hands event) {
        if (!rod(event.getItemSwappedToOffHand())) return;
        // The swap is allowed only when a whetstone goes to the main hand in return.
        if (event.getItemSwappedToMainHand().m_150930_(
                com.velvarix.registry.FCItems.WHETSTONE.get())) return;
        event.setCanceled(true);
    }
}
