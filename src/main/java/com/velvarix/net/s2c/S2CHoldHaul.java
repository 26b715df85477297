/*
 * Carries a haul reveal from server to client: a display name, an item stack to show and a pearl
 * amount. encode and the buffer constructor handle the three fields in the same order, and handle
 * passes the packet to ClientPacketHandler.revealHaul on the client.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class S2CHoldHaul {

    public final Component name;
    public final ItemStack shown;
    /**
     * pearls uses the same write and read calls as the pearl and price fields of the Fish Pass
     * packet.
     */
    public final long pearls;

    public S2CHoldHaul(Component name, ItemStack shown, long pearls) {
        this.name = name;
        this.shown = shown;
        this.pearls = pearls;
    }

    /**
     * Reads the name, the stack and then the pearls, in the order encode writes them.
     */
    public S2CHoldHaul(FriendlyByteBuf buf) {
        this.name = buf.m_130238_();
        this.shown = buf.m_130267_();
        this.pearls = buf.m_130258_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130083_(name);
        buf.m_130055_(shown);
        buf.m_130103_(pearls);
    }

    /**
     * Queued onto the client's work queue rather than run on the network thread, and only on the
     * client.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.revealHaul(this)));
        ctx.get().setPacketHandled(true);
    }
}
