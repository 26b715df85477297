/*
 * Turns a store offer id into a purchase confirmation. ask() looks up the offer and fills
 * ConfirmScreen with its name, description, icon and price. It passes a callback that sends the
 * buy request to the server.
 */
package com.velvarix.client;

import com.velvarix.client.screen.ConfirmScreen;
import com.velvarix.economy.Store;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SBuyOffer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Отправка офера из UI. Открывает {@link ConfirmScreen}. */
@OnlyIn(Dist.CLIENT)
public final class ClientStore {

    private ClientStore() {
    }

    /** Запросить подтверждение покупки оффера по id. */
    public static void ask(String id) {
        Store.Offer offer = Store.byId(id);
        // An unknown id or a missing player does nothing, and no screen opens.
        if (offer == null || Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        boolean pearls = offer.currency() == Store.Currency.PEARLS;
        long price = Prices.of(offer.price());
        // The current screen is passed as the parent. The price fills only the slot matching the
        // offer's currency, and the other is 0: a pearl offer sends (0, price), and any other
        // sends (price, 0).
        ConfirmScreen.purchase(Minecraft.m_91087_().f_91080_,
                Component.m_237115_(offer.translationKey()),
                List.of(Component.m_237115_(offer.descriptionKey())),
                offer.icon(),
                pearls ? 0L : price,
                pearls ? price : 0L,
                () -> FCNetwork.toServer(new C2SBuyOffer(offer.id())));
    }
}
