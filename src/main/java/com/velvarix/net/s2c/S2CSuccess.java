/*
 * Carries a confirmation of a finished deal or action from the server to one player. That player's
 * client shows it as a toast through SuccessToast.show on the main thread. The static helpers
 * build the title, the detail and the signed coin and pearl changes for each Kind, then send the
 * packet through FCNetwork. encode and the reading constructor must keep the same field order.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.SuccessToast;
import com.velvarix.net.FCNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A confirmation sent from the server to the player. The client shows it as a toast
 * (see {@link SuccessToast}).
 */
public class S2CSuccess {

    public enum Kind { SOLD, BOUGHT, RENEWED, DONE }

    public final Kind kind;
    public final Component title;
    public final Component detail;
    /** The change in coins this deal caused, to show it plainly. Zero when none. */
    public final long coins;
    /**
     * pearls follows the same rule as coins: it holds the signed change and is zero when none.
     */
    public final long pearls;

    public S2CSuccess(Kind kind, Component title, Component detail, long coins, long pearls) {
        this.kind = kind;
        this.title = title;
        this.detail = detail;
        this.coins = coins;
        this.pearls = pearls;
    }

    public S2CSuccess(FriendlyByteBuf buf) {
        // The kind goes out and comes back as an enum constant of Kind, before the two components
        // and the two amounts.
        this.kind = buf.m_130066_(Kind.class);
        this.title = buf.m_130238_();
        this.detail = buf.m_130238_();
        this.coins = buf.readLong();
        this.pearls = buf.readLong();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(kind);
        buf.m_130083_(title);
        buf.m_130083_(detail);
        buf.writeLong(coins);
        buf.writeLong(pearls);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SuccessToast.show(this)));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Sold passes coins through with its sign as given and sends no pearl change. The detail wraps
     * the item's name in a translated line.
     */
    public static void sold(ServerPlayer p, Component what, long coins) {
        FCNetwork.toPlayer(p, new S2CSuccess(Kind.SOLD,
                Component.m_237115_("success.velvarix.sold"),
                Component.m_237110_("success.velvarix.sold_detail", what), coins, 0));
    }

    /**
     * Costs are forced negative with -Math.abs, so passing 50 or -50 both show -50. The given
     * component is used directly as the detail.
     */
    public static void bought(ServerPlayer p, Component what, long coins, long pearls) {
        FCNetwork.toPlayer(p, new S2CSuccess(Kind.BOUGHT,
                Component.m_237115_("success.velvarix.bought"), what, -Math.abs(coins), -Math.abs(pearls)));
    }

    /**
     * Renewal costs only pearls, and they are forced negative the same way as in bought.
     */
    public static void renewed(ServerPlayer p, Component what, long pearls) {
        FCNetwork.toPlayer(p, new S2CSuccess(Kind.RENEWED,
                Component.m_237115_("success.velvarix.renewed"), what, 0, -Math.abs(pearls)));
    }

    /**
     * Done uses a title supplied by the caller and carries no currency change.
     */
    public static void done(ServerPlayer p, Component title, Component what) {
        FCNetwork.toPlayer(p, new S2CSuccess(Kind.DONE, title, what, 0, 0));
    }
}
