package com.velvarix.net.c2s;

import com.velvarix.economy.Goods;
import com.velvarix.entity.tide.IslanderEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Buys offer {@code index} from {@link Goods}, provided an islander in
 * reach sells it; {@link Goods#buy} does the purchase itself.
 */
public class C2SIslanderBuy {

    /** How far the seller may stand from the buyer. */
    private static final double REACH = 8.0;

    private final int index;

    public C2SIslanderBuy(int index) {
        this.index = index;
    }

    public C2SIslanderBuy(FriendlyByteBuf buf) {
        this.index = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(index);
    }

    /**
     * Whether {@code role} sells this offer: by shelf, and the
     * quartermaster also sells backpacks.
     */
    public static boolean sells(IslanderEntity.Role role,
                                Goods.Offer offer) {
        if (offer == null || role == null) return false;
        // A null shelf, as for the keeper, never matches a real shelf, so a keeper sells only what
        // the quartermaster rule allows, and that rule is for the quartermaster only.
        if (offer.shelf() == shelfFor(role)) return true;
        return role == IslanderEntity.Role.QUARTERMASTER
                && offer.id().startsWith("backpack_");
    }

    /** The shelf a role sells from; {@code null} for the keeper. */
    public static Goods.Shelf shelfFor(
            IslanderEntity.Role role) {
        return switch (role) {
            case NETMAKER -> Goods.Shelf.TACKLE;
            case QUARTERMASTER -> Goods.Shelf.GEAR;
            case COOK -> Goods.Shelf.DRINK;
            case KEEPER -> null;
        };
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer buyer = ctx.get().getSender();
            if (buyer == null) return;

            var offer = Goods.byIndex(index);
            // An index that matches no offer is dropped without reply.
            if (offer == null) return;

            // Some islander in reach who is not penned must sell this offer.
            boolean present = buyer.m_9236_().m_6443_(
                    IslanderEntity.class,
                    buyer.m_20191_().m_82400_(REACH),
                    e -> !e.penned())
                    .stream()
                    .anyMatch(e -> sells(e.role(), offer));
            // With no seller in reach the packet is ignored without telling the buyer.
            if (!present) return;

            Goods.buy(buyer, index);
        });
        ctx.get().setPacketHandled(true);
    }
}
