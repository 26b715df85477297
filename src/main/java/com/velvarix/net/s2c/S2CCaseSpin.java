/*
 * Sends a case-opening animation to the client: a numeric kind, a strip of item stacks, the index
 * of the winning stack and a text label. encode writes kind, the counted stacks, the winner index
 * and the label in that order, the buffer constructor reads them back the same way, and handle
 * opens CaseSpinScreen on the client main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.screen.CaseSpinScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a case spin — a strip of item stacks, the winning
 * index and a label line.
 */
public class S2CCaseSpin {

    public static final int STRIP = 40;

    public final int kind;
    public final List<ItemStack> strip;
    /**
     * Index into strip of the winning stack.
     */
    public final int winner;
    public final Component label;

    public S2CCaseSpin(int kind, List<ItemStack> strip, int winner,
                       Component label) {
        this.kind = kind;
        this.strip = strip;
        this.winner = winner;
        this.label = label;
    }

    public S2CCaseSpin(FriendlyByteBuf buf) {
        this.kind = buf.m_130242_();
        // The decoded strip holds at most 64 stacks, whatever count arrives.
        int n = Math.min(buf.m_130242_(), 64);
        this.strip = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            strip.add(buf.m_130267_());
        }
        // The winner index is read only after all strip stacks, matching its place in encode.
        this.winner = buf.m_130242_();
        this.label = buf.m_130238_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(kind);
        buf.m_130130_(strip.size());
        for (ItemStack s : strip) {
            buf.m_130055_(s);
        }
        buf.m_130130_(winner);
        buf.m_130083_(label);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CaseSpinScreen.show(this)));
        ctx.get().setPacketHandled(true);
    }
}
