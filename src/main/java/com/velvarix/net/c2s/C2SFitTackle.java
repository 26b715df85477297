/*
 * Fits a tackle piece from an inventory slot onto the player's rod. The server re-reads the piece,
 * TackleItem.apply decides whether it fits, and afterwards the inventory and capability data are
 * updated.
 */
package com.velvarix.net.c2s;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.item.TackleItem;
import com.velvarix.server.Explain;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Fit the tackle piece in the given inventory slot onto the rod the
 * player carries. Only the slot index comes from the wire: the piece is
 * re-read server-side.
 */
public class C2SFitTackle {

    private final int slot;

    public C2SFitTackle(int slot) {
        this.slot = slot;
    }

    public C2SFitTackle(FriendlyByteBuf buf) {
        this.slot = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.slot);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // The rod is checked before the slot, so a player without a rod gets the no_rod_to_rig
            // message even when the slot index is invalid.
            ItemStack rod = findRod(player);
            if (rod.m_41619_()) {
                deny(player, "message.velvarix.no_rod_to_rig");
                return;
            }
            // An out-of-range slot is dropped with no message and no Explain record.
            if (this.slot < 0 || this.slot >= player.m_150109_().m_6643_()) return;
            ItemStack tackle = player.m_150109_().m_8020_(this.slot);
            if (tackle.m_41720_() instanceof TackleItem piece) {
                // When apply returns false, it ends here with no message and nothing synced.
                if (!piece.apply(player, rod, tackle)) return;
                // If applying used up the stack, the slot is set to the empty stack.
                if (tackle.m_41619_()) player.m_150109_().m_6836_(this.slot, ItemStack.f_41583_);
                player.m_150109_().m_6596_();
                player.f_36096_.m_38946_();
                FCCapabilities.sync(player);
            } else {
                deny(player, "message.velvarix.rig_unchanged");
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /** The rod the tackle goes onto. */
    private static ItemStack findRod(ServerPlayer player) {
        return TackleItem.rodOf(player);
    }

    /**
     * The same key goes to the player and to Explain.record.
     */
    private static void deny(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.RED), true);
        Explain.record(player, Component.m_237115_(key));
    }
}
