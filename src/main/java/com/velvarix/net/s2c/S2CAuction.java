/*
 * Builds and sends an auction house view: the open lots flattened into Lot records, item stacks
 * waiting to be claimed, the viewer's coin and pearl balances, the server time and an open flag.
 * On the server the list constructor runs first, and withPearls and withOpen may be chained after
 * it because that constructor does not set those two fields. encode and the buffer constructor
 * share one field order: open, now, the balances, the counted lots, then the counted claims.
 * handle passes the result to AuctionScreen on the client main thread.
 */
package com.velvarix.net.s2c;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the auction house snapshot — open lots plus the
 * viewer's pending claims.
 */
public class S2CAuction {

    /**
     * A flat copy of an economy lot. bidder is null when nobody has bid, and nextBid holds the
     * number the server lot computed when the snapshot was built.
     */
    public record Lot(long id, java.util.UUID seller, String sellerName,
                      net.minecraft.world.item.ItemStack item, long start,
                      long buyout, long bid, java.util.UUID bidder,
                      String bidderName, long endsAt, long nextBid,
                      boolean pearls) { }

    public final java.util.List<Lot> lots;
    public final java.util.List<net.minecraft.world.item.ItemStack> claims;
    /** The viewer's coin balance. */
    public final long coins;
    /** The viewer's pearl balance. */
    public long pearls;
    /** Server time when the snapshot was taken. */
    public final long now;
    /** Set by {@link #withOpen()}. */
    public boolean open;

    /**
     * Returns this so the call can chain onto the constructor, as in new S2CAuction(lots, claims,
     * coins, now).withPearls(p).withOpen().
     */
    public S2CAuction withPearls(long balance) {
        this.pearls = balance;
        return this;
    }

    public S2CAuction withOpen() {
        this.open = true;
        return this;
    }

    /**
     * Copies each source lot's fields into a Lot here, calling nextBid() once per lot. The claims
     * list is stored as passed, pearls starts at 0 and open starts at false.
     */
    public S2CAuction(java.util.List<com.velvarix.economy.Auction.Lot> source,
                      java.util.List<net.minecraft.world.item.ItemStack> claims,
                      long coins, long now) {
        this.lots = new java.util.ArrayList<>();
        for (com.velvarix.economy.Auction.Lot l : source) {
            lots.add(new Lot(l.id, l.seller, l.sellerName, l.item, l.start,
                    l.buyout, l.bid, l.bidder, l.bidderName, l.endsAt,
                    l.nextBid(), l.pearls));
        }
        this.claims = claims;
        this.coins = coins;
        this.now = now;
    }

    public S2CAuction(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.now = buf.readLong();
        this.coins = buf.readLong();
        this.pearls = buf.readLong();
        // At most 2000 lots are read, whatever count arrives.
        int n = Math.min(buf.m_130242_(), 2000);
        this.lots = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            long id = buf.readLong();
            java.util.UUID seller = buf.m_130259_();
            String sellerName = buf.m_130136_(32);
            net.minecraft.world.item.ItemStack item = buf.m_130267_();
            long start = buf.readLong();
            long buyout = buf.readLong();
            long bid = buf.readLong();
            // A boolean comes before the optional bidder uuid; when it is false no uuid follows
            // and bidder decodes as null.
            java.util.UUID bidder = buf.readBoolean() ? buf.m_130259_() : null;
            String bidderName = buf.m_130136_(32);
            long ends = buf.readLong();
            long next = buf.readLong();
            boolean inPearls = buf.readBoolean();
            lots.add(new Lot(id, seller, sellerName, item, start, buyout,
                    bid, bidder, bidderName, ends, next, inPearls));
        }
        // Claims come after all lots, counted the same way, with at most 500 read.
        int c = Math.min(buf.m_130242_(), 500);
        this.claims = new java.util.ArrayList<>();
        for (int i = 0; i < c; i++) {
            claims.add(buf.m_130267_());
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.writeLong(now);
        buf.writeLong(coins);
        buf.writeLong(pearls);
        buf.m_130130_(lots.size());
        for (Lot l : lots) {
            buf.writeLong(l.id());
            buf.m_130077_(l.seller());
            buf.m_130072_(l.sellerName(), 32);
            buf.m_130055_(l.item());
            buf.writeLong(l.start());
            buf.writeLong(l.buyout());
            buf.writeLong(l.bid());
            // Presence flag for the optional bidder, matching the boolean the read side checks
            // before reading a uuid.
            buf.writeBoolean(l.bidder() != null);
            if (l.bidder() != null) {
                buf.m_130077_(l.bidder());
            }
            buf.m_130072_(l.bidderName(), 32);
            buf.writeLong(l.endsAt());
            buf.writeLong(l.nextBid());
            buf.writeBoolean(l.pearls());
        }
        buf.m_130130_(claims.size());
        for (net.minecraft.world.item.ItemStack s : claims) {
            buf.m_130055_(s);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.velvarix.client.screen.AuctionScreen.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
