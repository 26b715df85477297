/*
 * Carries trade-window updates from server to client, with three kinds built by the invite, state
 * and closed factories. Each factory fills the fields its kind does not use with fixed defaults:
 * empty sides, countdown -1, zero coins and pearls, an empty reason and false. encode writes every
 * field whatever the kind, and the buffer constructor reads them back in the same order, so the
 * layout on the wire never depends on the kind. Side nests its own read and write for both
 * parties' offers. handle hands the result to ClientTrade on the client.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientTrade;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Relays trade-window updates. A single packet carries either an
 *  incoming invite, a live state snapshot, or a close notice. */
public class S2CTrade {

    /**
     * Tells the receiver which factory built the packet; the fields it does not use still travel
     * with their default values.
     */
    public enum Kind { INVITE, STATE, CLOSED }

    /** One side of the table: offered items with their slot indices, coins,
     *  pearls and whether that side is ready. */
    public record Side(List<ItemStack> items, List<Integer> slots,
                       long coins, long pearls, boolean ready) {
        /**
         * Reads the count, then an item and its slot for each entry, then coins, pearls and ready,
         * mirroring write step for step.
         */
        static Side read(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            List<ItemStack> items = new ArrayList<>(n);
            List<Integer> slots = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                items.add(buf.m_130267_());
                slots.add(buf.m_130242_());
            }
            // Java evaluates constructor arguments left to right, so coins are read before pearls
            // and pearls before ready, matching the order write uses.
            return new Side(items, slots, buf.m_130258_(), buf.m_130258_(), buf.readBoolean());
        }

        /**
         * items and slots are parallel lists, and item i is written with slots.get(i), so slots
         * needs at least as many entries as items or get throws.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(items.size());
            for (int i = 0; i < items.size(); i++) {
                buf.m_130055_(items.get(i));
                buf.m_130130_(slots.get(i));
            }
            buf.m_130103_(coins);
            buf.m_130103_(pearls);
            buf.writeBoolean(ready);
        }

        /**
         * Filler side with no items, zero coins and pearls and not ready; invite and closed use it
         * for both parties.
         */
        public static Side empty() {
            return new Side(List.of(), List.of(), 0, 0, false);
        }
    }

    public final Kind kind;
    public final String partner;
    public final int partnerId;
    public final Side mine;
    public final Side theirs;
    public final int countdown;  // -1 when there is none
    public final long myCoins;
    public final long myPearls;
    public final String reason;
    public final boolean success;

    /**
     * Private so that packets are only made through the three factories, which keep the unused
     * fields at their defaults.
     */
    private S2CTrade(Kind kind, String partner, int partnerId, Side mine, Side theirs,
                     int countdown, long myCoins, long myPearls, String reason, boolean success) {
        this.kind = kind;
        this.partner = partner;
        this.partnerId = partnerId;
        this.mine = mine;
        this.theirs = theirs;
        this.countdown = countdown;
        this.myCoins = myCoins;
        this.myPearls = myPearls;
        this.reason = reason;
        this.success = success;
    }

    /**
     * Only the sender's name and id mean anything here; countdown is -1 and both sides are empty.
     */
    public static S2CTrade invite(String from, int fromId) {
        return new S2CTrade(Kind.INVITE, from, fromId, Side.empty(), Side.empty(),
                -1, 0, 0, "", false);
    }

    /**
     * The only kind that carries real sides, a countdown and the viewer's own coin and pearl
     * totals.
     */
    public static S2CTrade state(String partner, int partnerId, Side mine, Side theirs,
                                 int countdown, long myCoins, long myPearls) {
        return new S2CTrade(Kind.STATE, partner, partnerId, mine, theirs,
                countdown, myCoins, myPearls, "", false);
    }

    /**
     * partnerId is -1; reason and success say how the trade ended.
     */
    public static S2CTrade closed(String partner, String reason, boolean success) {
        return new S2CTrade(Kind.CLOSED, partner, -1, Side.empty(), Side.empty(),
                -1, 0, 0, reason, success);
    }

    /**
     * Reads kind, partner, id, both sides, countdown, coins, pearls, reason and success, which is
     * exactly the order encode writes them.
     */
    public S2CTrade(FriendlyByteBuf buf) {
        this.kind = buf.m_130066_(Kind.class);
        this.partner = buf.m_130136_(32);
        this.partnerId = buf.m_130242_();
        this.mine = Side.read(buf);
        this.theirs = Side.read(buf);
        this.countdown = buf.m_130242_();
        this.myCoins = buf.m_130258_();
        this.myPearls = buf.m_130258_();
        this.reason = buf.m_130136_(96);
        this.success = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(kind);
        buf.m_130072_(partner, 32);
        buf.m_130130_(partnerId);
        mine.write(buf);
        theirs.write(buf);
        buf.m_130130_(countdown);
        buf.m_130103_(myCoins);
        buf.m_130103_(myPearls);
        buf.m_130072_(reason, 96);
        buf.writeBoolean(success);
    }

    /**
     * DistExecutor runs ClientTrade.accept only on the client dist, from the context's work queue,
     * and the packet is marked handled at once.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientTrade.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
