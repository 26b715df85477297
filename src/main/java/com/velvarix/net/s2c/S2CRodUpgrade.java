/*
 * Tells the client that a rod tier was gained so it can show the upgrade card. encode writes the
 * optional previous tier and then the new tier, the buffer constructor reads them back in that
 * order, and handle passes the packet to RodUpgradeCard.show on the client's main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.RodUpgradeCard;
import com.velvarix.item.RodTier;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to player: a rod tier was just gained - show the upgrade card.
 * {@code from} is null when there was no previous tier.
 */
public class S2CRodUpgrade {

    public final RodTier from;
    public final RodTier to;

    public S2CRodUpgrade(RodTier from, RodTier to) {
        this.from = from;
        this.to = to;
    }

    public S2CRodUpgrade(FriendlyByteBuf buf) {
        // A leading boolean marks whether from follows. When it is false, nothing more is read for
        // from and it stays null; to is always read.
        boolean has = buf.readBoolean();
        this.from = has ? buf.m_130066_(RodTier.class) : null;
        this.to = buf.m_130066_(RodTier.class);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.from != null);
        if (this.from != null) buf.m_130068_(this.from);
        buf.m_130068_(this.to);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT, () -> () -> RodUpgradeCard.show(this)));
        ctx.get().setPacketHandled(true);
    }
}
