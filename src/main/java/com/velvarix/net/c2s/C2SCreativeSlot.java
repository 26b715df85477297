/*
 * Applies a client-chosen stack to one slot of the sender's own inventory menu, after a series of
 * checks. The sender must pass sp.m_7500_(), the index must lie inside the menu's slot list, the
 * slot must be a BackpackSlot or TankSlot, and a non-empty stack must pass the slot's own test.
 * Failing any check drops the request silently.
 */
package com.velvarix.net.c2s;

import com.velvarix.inventory.BackpackSlot;
import com.velvarix.inventory.TankSlot;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: a creative-mode player sets the content of a backpack or tank slot. */
public class C2SCreativeSlot {

    private final int index;
    private final ItemStack stack;

    public C2SCreativeSlot(int index, ItemStack stack) {
        this.index = index;
        this.stack = stack;
    }

    public C2SCreativeSlot(FriendlyByteBuf buf) {
        this.index = buf.m_130242_();
        this.stack = buf.m_130267_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(index);
        buf.m_130055_(stack);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null || !sp.m_7500_()) return;
            InventoryMenu menu = sp.f_36095_;
            // The bounds check keeps m_38853_ from being asked for a slot index the menu doesn't
            // have.
            if (index < 0 || index >= menu.f_38839_.size()) return;
            Slot slot = menu.m_38853_(index);
            // Restricts the packet to these two slot types; other inventory slots can't be set
            // this way.
            if (!(slot instanceof BackpackSlot) && !(slot instanceof TankSlot)) return;
            // When stack.m_41619_() is true, the slot's m_5857_ test is skipped.
            if (!stack.m_41619_() && !slot.m_5857_(stack)) return;
            // Places stack.m_41777_() in the slot rather than the packet's own instance.
            slot.m_5852_(stack.m_41777_());
            menu.m_38946_(); // push the change to the client
        });
        ctx.get().setPacketHandled(true);
    }
}
