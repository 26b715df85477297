package com.velvarix.net.c2s;

import com.velvarix.economy.Auction;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Every auction action in one packet; {@code action} picks the kind:
 *
 * <ul>
 *   <li>{@code 0} — browse: send the auction data.</li>
 *   <li>{@code 1} — create: {@code a}, {@code b} and {@code c} go to {@link Auction#create}.</li>
 *   <li>{@code 2} — bid: {@code a} = listing id, {@code b} = the bid.</li>
 *   <li>{@code 3} — buyout: {@code a} = listing id.</li>
 *   <li>{@code 4} — cancel: {@code a} = listing id.</li>
 *   <li>{@code 5} — claim.</li>
 * </ul>
 */
public class C2SAuction {

    public final int action;
    public final long a;
    public final long b;
    public final int c;

    public C2SAuction(int action, long a, long b, int c) {
        this.action = action;
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public C2SAuction(FriendlyByteBuf buf) {
        this.action = buf.m_130242_();
        this.a = buf.readLong();
        this.b = buf.readLong();
        this.c = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.writeLong(a);
        buf.writeLong(b);
        buf.m_130130_(c);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before the work is queued; the null check happens inside the queued
        // task.
        ServerPlayer player = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (player == null) return;
            // An unknown action number is ignored without any reply.
            switch (action) {
                case 0 -> Auction.send(player);
                // The values are passed on unchanged; Auction.create is responsible for checking
                // them.
                case 1 -> Auction.create(player, a, b, c);
                // The bid and listing id come straight from the client, so Auction.bid has to
                // check them.
                case 2 -> Auction.bid(player, a, b);
                case 3 -> Auction.buyout(player, a);
                case 4 -> Auction.cancel(player, a);
                case 5 -> Auction.claim(player);
                default -> { }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
