/*
 * Routes one loadout, stash or crate request to Loadouts on the server's main thread, picking the
 * call by the integer mode. Every packet carries mode, index and an item string of at most 128
 * characters, written and read in that order. Modes that match no branch, such as 7 to 9 or 13, do
 * nothing.
 */
package com.velvarix.net.c2s;

import com.velvarix.combat.Loadouts;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Loadout, stash and crate moves; {@code mode} picks the action.
 */
public class C2SLoadout {

    public static final int PULL = 0;
    public static final int SEND = 1;
    public static final int STASH_IN = 2;
    public static final int STASH_SEA_IN = 3;
    public static final int SWAP = 4;
    public static final int CRATE_TAKE = 5;
    public static final int CRATE_ALL = 6;
    /** Modes STASH_OUT to STASH_OUT + 2 take from stash 0 to 2. */
    public static final int STASH_OUT = 10;

    private final int mode;
    private final int index;
    private final String item;

    public C2SLoadout(int mode, int index, String item) {
        this.mode = mode;
        this.index = index;
        this.item = item;
    }

    public C2SLoadout(FriendlyByteBuf buf) {
        this.mode = buf.m_130242_();
        this.index = buf.m_130242_();
        // The 128 limit must match the one in encode.
        this.item = buf.m_130136_(128);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(mode);
        buf.m_130130_(index);
        buf.m_130072_(item, 128);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            if (mode == PULL) {
                Loadouts.pull(player, index, item);
            } else if (mode == SEND) {
                Loadouts.send(player, index, item);
            } else if (mode == STASH_IN) {
                Loadouts.stashIn(player, index, item);
            } else if (mode == SWAP) {
                // SWAP uses neither index nor item.
                Loadouts.swapHere(player);
            } else if (mode == CRATE_TAKE) {
                Loadouts.crateTake(player, index, item);
            } else if (mode == CRATE_ALL) {
                // CRATE_ALL reuses crateTake, passing index -1 and an empty item in place of the
                // packet's values.
                Loadouts.crateTake(player, -1, "");
            } else if (mode == STASH_SEA_IN) {
                Loadouts.stashSeaIn(player, index, item);
            } else if (mode >= STASH_OUT && mode < STASH_OUT + 3) {
                Loadouts.stashOut(player, mode - STASH_OUT, index, item);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
