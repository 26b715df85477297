/*
 * Carries a crate reward preview for one block position: whether it is an inspect view, the
 * selected crate, a key count and, for each crate, its reward rows. Crates travel as ordinals and
 * come back through Crate.byOrdinal, and the buffer constructor rebuilds the map as an EnumMap.
 * entries returns a crate's rows or an empty list, and handle opens the preview through
 * ClientPacketHandler on the client.
 */
package com.velvarix.net.s2c;

/**
 * Preview of crate contents at a spot, listing the possible rewards of each crate.
 */
public class S2CCratePreview {

    /**
     * One reward row: an icon stack, a label, and two ints carried as given for percent and
     * rarity.
     */
    public record Entry(net.minecraft.world.item.ItemStack icon, net.minecraft.network.chat.Component label,
                        int percent, int rarity) {}

    public final net.minecraft.core.BlockPos spot;
    public final boolean inspect;
    public final com.velvarix.economy.Crate selected;
    public final int keys;
    public final java.util.Map<com.velvarix.economy.Crate, java.util.List<Entry>> crates;

    public S2CCratePreview(net.minecraft.core.BlockPos spot, boolean inspect,
                           com.velvarix.economy.Crate selected, int keys,
                           java.util.Map<com.velvarix.economy.Crate, java.util.List<Entry>> crates) {
        this.spot = spot;
        this.inspect = inspect;
        this.selected = selected;
        this.keys = keys;
        this.crates = crates;
    }

    public S2CCratePreview(net.minecraft.network.FriendlyByteBuf buf) {
        this.spot = buf.m_130135_();
        this.inspect = buf.readBoolean();
        // Crates travel as ordinals, so the enum's constant order must match on both sides;
        // reordering Crate changes which crate a number decodes to.
        this.selected = com.velvarix.economy.Crate.byOrdinal(buf.m_130242_());
        this.keys = buf.m_130242_();
        // An EnumMap iterates in enum order, so after decoding the crates come out in Crate order
        // whatever order the sender's map used.
        this.crates = new java.util.EnumMap<>(com.velvarix.economy.Crate.class);
        int n = buf.m_130242_();
        for (int i = 0; i < n; i++) {
            com.velvarix.economy.Crate crate = com.velvarix.economy.Crate.byOrdinal(buf.m_130242_());
            int rn = buf.m_130242_();
            var list = new java.util.ArrayList<Entry>(rn);
            for (int j = 0; j < rn; j++) {
                list.add(new Entry(buf.m_130267_(), buf.m_130238_(),
                        buf.m_130242_(), buf.m_130242_()));
            }
            // If the same ordinal appears twice, the later list replaces the earlier one.
            crates.put(crate, list);
        }
    }

    public void encode(net.minecraft.network.FriendlyByteBuf buf) {
        buf.m_130064_(spot);
        buf.writeBoolean(inspect);
        // selected must be non-null, since its ordinal is taken here.
        buf.m_130130_(selected.ordinal());
        buf.m_130130_(keys);
        buf.m_130130_(crates.size());
        for (var entry : crates.entrySet()) {
            buf.m_130130_(entry.getKey().ordinal());
            buf.m_130130_(entry.getValue().size());
            for (Entry row : entry.getValue()) {
                buf.m_130055_(row.icon());
                buf.m_130083_(row.label());
                buf.m_130130_(row.percent());
                buf.m_130130_(row.rarity());
            }
        }
    }

    public java.util.List<Entry> entries(com.velvarix.economy.Crate crate) {
        // A crate missing from the map yields an empty immutable list, not null.
        return crates.getOrDefault(crate, java.util.List.of());
    }

    public void handle(java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                net.minecraftforge.api.distmarker.Dist.CLIENT,
                () -> () -> com.velvarix.client.ClientPacketHandler.openCratePreview(this)));
        ctx.get().setPacketHandled(true);
    }
}
