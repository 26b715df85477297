/*
 * Carries the curio screen's data to the client: a here flag, a list of market names, two case
 * values and a merge value. encode writes the count and every name, then the two longs and merge,
 * and the buffer constructor reads them in that order. handle passes the result to
 * CurioScreen.accept on the client's main thread.
 */
package com.velvarix.net.s2c;

/** Everything the curio screen needs to draw; at most 8 market names are read. */
public class S2CCurio {

    public final boolean here;
    public final java.util.List<String> markets;
    public final long petCase, scrollCase;
    public final int merge;

    public S2CCurio(boolean here, java.util.List<String> markets,
                    long petCase, long scrollCase, int merge) {
        this.here = here; this.markets = markets;
        this.petCase = petCase; this.scrollCase = scrollCase; this.merge = merge;
    }

    public S2CCurio(net.minecraft.network.FriendlyByteBuf buf) {
        this.here = buf.readBoolean();
        int n = buf.m_130242_();
        this.markets = new java.util.ArrayList<>();
        // The loop bound is the smaller of the sent count and 8; a count of 3 reads three names,
        // and a count of 0 reads none.
        for (int i = 0; i < Math.min(n, 8); i++) this.markets.add(buf.m_130136_(128));
        // Both case values are fixed-width longs, matching writeLong in encode.
        this.petCase = buf.readLong();
        this.scrollCase = buf.readLong();
        this.merge = buf.m_130242_();
    }

    public void encode(net.minecraft.network.FriendlyByteBuf buf) {
        buf.writeBoolean(here);
        buf.m_130130_(markets.size());
        for (String m : markets) buf.m_130072_(m, 128);
        buf.writeLong(petCase);
        buf.writeLong(scrollCase);
        buf.m_130130_(merge);
    }

    public void handle(java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                net.minecraftforge.api.distmarker.Dist.CLIENT,
                () -> () -> com.velvarix.client.screen.CurioScreen.accept(this)));
        // Marks the packet handled right away, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
