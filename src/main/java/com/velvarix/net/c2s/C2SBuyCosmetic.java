/*
 * Handles a client request to buy a catalogue cosmetic, on the server thread. The handler refuses
 * unknown or non-purchasable items and items the player already owns. It then picks the currency
 * and charges the discounted price. Only after a successful charge does it grant the item,
 * broadcast the appearance, sync the capability, play a sound and report the purchase. Every
 * refusal goes through deny, which messages the player and records the same key with Explain.
 */
package com.velvarix.net.c2s;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.AppearanceSync;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.CosmeticDef;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.economy.Discount;
import com.velvarix.economy.Premium;
import com.velvarix.net.s2c.S2CSuccess;
import com.velvarix.server.Explain;
import com.velvarix.server.db.Stats;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

/**
 * Buy a shop cosmetic with coins or pearls (PREMIUM-source items always cost pearls). The
 * client asks; the server checks ownership, the price, and the wallet.
 */
public class C2SBuyCosmetic {
    /**
     * Catalogue id sent by the client; it is checked against Catalogue and Wardrobe before
     * anything is charged.
     */
    private final String cosmeticId;
    /**
     * Only a request: a PREMIUM-source item is charged in pearls even when this is false.
     */
    private final boolean withPearls;

    public C2SBuyCosmetic(String cosmeticId, boolean withPearls) {
        this.cosmeticId = cosmeticId;
        this.withPearls = withPearls;
    }

    /**
     * Reads the fields in the order encode writes them; changing one side without the other breaks
     * decoding.
     */
    public C2SBuyCosmetic(FriendlyByteBuf buf) {
        this.cosmeticId = buf.m_130277_();
        this.withPearls = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(cosmeticId);
        buf.writeBoolean(withPearls);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work is queued so the catalogue lookups and wallet changes run on the server thread
        // rather than the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            CosmeticDef def = Catalogue.get(cosmeticId);
            if (def == null || !def.purchasable()) {
                deny(sp, "message.velvarix.cosmetic_unavailable");
                return;
            }
            UUID id = sp.m_20148_();
            if (Wardrobe.owns(id, cosmeticId)) {
                deny(sp, "message.velvarix.cosmetic_owned");
                return;
            }
            // Pearls when the client asks for them; PREMIUM-source items are always paid in pearls.
            boolean pearls = withPearls || def.source() == CosmeticDef.Source.PREMIUM;
            if (pearls) {
                // A zero or negative price in the chosen currency means the item can't be bought
                // that way. For example, a pearl purchase of an item with premiumPrice 0 is
                // refused as unavailable instead of being granted free.
                if (def.premiumPrice() <= 0) {
                    deny(sp, "message.velvarix.cosmetic_unavailable");
                    return;
                }
                long price = Discount.price(sp, def.premiumPrice());
                // Premium.spend both decides and charges here; a false result stops the handler
                // before the grant.
                if (!Premium.spend(sp, price, "cosmetic", cosmeticId)) {
                    deny(sp, "message.velvarix.need_premium");
                    return;
                }
            } else {
                PlayerProgress progress = FCCapabilities.get(sp);
                if (def.coinPrice() <= 0) {
                    deny(sp, "message.velvarix.cosmetic_unavailable");
                    return;
                }
                long price = Discount.price(progress, def.coinPrice());
                // Coins are checked, then deducted and added to COINS_SPENT; the grant below runs
                // only after one of the two branches has charged.
                if (progress.coins() < price) { deny(sp, "message.velvarix.need_coins"); return; }
                progress.addCoins(-price);
                Stats.add(sp, Stats.Key.COINS_SPENT, price);
            }
            Wardrobe.grant(id, cosmeticId);
            AppearanceSync.broadcast(sp);
            FCCapabilities.sync(sp);
            sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.6f, 1.2f);
            // The shown price is worked out again through Discount.price, and the currency that
            // wasn't used is reported as 0.
            S2CSuccess.bought(sp, Component.m_237115_(def.translationKey())
                            .m_130948_(def.rarity().color()),
                    pearls ? 0L : Discount.price(sp, def.coinPrice()),
                    pearls ? Discount.price(sp, def.premiumPrice()) : 0L);
            sp.m_5661_(Component.m_237110_("message.velvarix.cosmetic_bought",
                    Component.m_237115_(def.translationKey()).m_130948_(def.rarity().color()))
                    .m_130940_(ChatFormatting.GREEN), true);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Shows the key in red to the player and logs the same key through Explain for later lookup.
     */
    private static void deny(ServerPlayer sp, String translationKey) {
        sp.m_5661_(Component.m_237115_(translationKey)
                .m_130940_(ChatFormatting.RED), true);
        Explain.record(sp, Component.m_237115_(translationKey));
    }
}
