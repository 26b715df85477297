/*
 * Dispatches curio stand requests to Curios by action number; unknown actions do nothing. Action 3
 * turns arg into a Rarity by its ordinal, and values outside the enum are ignored.
 */
package com.velvarix.net.c2s;

import com.velvarix.economy.Curios;
import com.velvarix.fish.Rarity;
import com.velvarix.item.CaseItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Everything the curio stand can ask: its state (0), buy a pet case (1), buy a scroll
 * case (2), or merge by the rarity given in {@code arg} (3).
 */
public class C2SCurio {

    public final int action;
    public final int arg;

    public C2SCurio(int action, int arg) {
        this.action = action;
        this.arg = arg;
    }

    public C2SCurio(FriendlyByteBuf buf) {
        this.action = buf.m_130242_();
        this.arg = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.m_130130_(arg);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before queuing and captured by the lambda; the null check runs inside
        // it.
        ServerPlayer sp = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sp == null) return;
            switch (action) {
                case 0 -> Curios.sendState(sp);
                case 1 -> Curios.buy(sp, CaseItem.Kind.PETS);
                case 2 -> Curios.buy(sp, CaseItem.Kind.SCROLLS);
                case 3 -> {
                    var all = Rarity.values();
                    // Example: arg 0 merges by the first Rarity, while a negative arg or one equal
                    // to the number of rarities is skipped.
                    if (arg >= 0 && arg < all.length) Curios.merge(sp, all[arg]);
                }
                default -> {}
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
