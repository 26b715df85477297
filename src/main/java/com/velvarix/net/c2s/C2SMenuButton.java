package com.velvarix.net.c2s;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/**
 * Presses a button on the sender's open menu; the server resolves
 * what the button means.
 */
public class C2SMenuButton {

    private final int containerId;
    private final int buttonId;

    public C2SMenuButton(int containerId, int buttonId) {
        this.containerId = containerId;
        this.buttonId = buttonId;
    }

    public C2SMenuButton(FriendlyByteBuf buf) {
        this.containerId = buf.m_130242_();
        this.buttonId = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(containerId);
        buf.m_130130_(buttonId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A spectator's presses are ignored.
            if (player == null || player.m_5833_()) return;

            AbstractContainerMenu menu = player.f_36096_;
            // Ignore presses meant for a menu that is no longer the open one.
            if (menu.f_38840_ != this.containerId || !menu.m_6875_(player)) return;

            // The player is marked active before the button acts.
            player.m_9243_();
            if (menu.m_6366_(player, this.buttonId)) {
                // Changes are sent to the client only when the menu reports the press was handled.
                menu.m_38946_();
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
