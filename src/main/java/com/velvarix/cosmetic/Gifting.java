/*
 * Checks a gift request in a fixed order and, only when every check passes, charges the giver
 * premium currency, adds the cosmetic to the recipient's wardrobe and broadcasts an announcement
 * to every online player. Each refusal except TOO_POOR is returned before Premium.spend is called,
 * and TOO_POOR comes from spend itself. announce runs only after the grant.
 */
package com.velvarix.cosmetic;

import com.velvarix.economy.Discount;
import com.velvarix.economy.Premium;
import com.velvarix.server.TestEconomy;
import com.velvarix.social.ChatChannel;
import com.velvarix.social.ChatRouter;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Pay premium currency to grant a cosmetic to another player. */
public final class Gifting {

    /**
     * Each value other than OK names the first check in give that failed.
     */
    public enum Result { OK, UNKNOWN, NOT_FOR_SALE, ALREADY_OWNED, TOO_POOR, SELF, TEST_APART }

    private Gifting() {}

    public static Result give(ServerPlayer giver, ServerPlayer recipient, String id) {
        if (giver.m_20148_().equals(recipient.m_20148_())) return Result.SELF;
        // Players kept apart by the test economy cannot gift each other.
        if (TestEconomy.apart(giver.m_20148_(), recipient.m_20148_())) return Result.TEST_APART;

        CosmeticDef def = Catalogue.get(id);
        if (def == null) return Result.UNKNOWN;
        if (!def.purchasable()) return Result.NOT_FOR_SALE;
        if (Wardrobe.owns(recipient.m_20148_(), id)) return Result.ALREADY_OWNED;

        // The giver's discount decides the price.
        long price = Discount.price(giver, def.premiumPrice());
        // A discounted price of zero or less is refused as not for sale, so a discount can never
        // turn the gift into a free grant.
        if (price <= 0L) return Result.NOT_FOR_SALE;
        if (!Premium.spend(giver, price, "gift", id)) return Result.TOO_POOR;

        // Granting only after spend returns true keeps a failed charge from still handing over the
        // item.
        Wardrobe.grant(recipient.m_20148_(), id);
        announce(giver, recipient, def);
        return Result.OK;
    }

    private static void announce(ServerPlayer giver, ServerPlayer recipient, CosmeticDef def) {
        MinecraftServer server = giver.f_8924_;
        Component body = Component.m_237110_("gift.velvarix.announce",
                Component.m_237113_(giver.m_36316_().getName()).m_130940_(ChatFormatting.WHITE),
                Component.m_237113_(recipient.m_36316_().getName()).m_130940_(ChatFormatting.WHITE),
                Component.m_237115_(def.translationKey()).m_130948_(def.rarity().color()))
                .m_130940_(ChatFormatting.LIGHT_PURPLE);
        Component line = ChatRouter.line(ChatChannel.GLOBAL,
                Component.m_237115_("gift.velvarix.tag"), body);
        // The same line goes to each player in the server's list.
        for (ServerPlayer player : server.m_6846_().m_11314_()) player.m_213846_(line);

        recipient.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7f, 1.4f);
        giver.m_6330_(SoundEvents.f_12211_.m_203334_(), SoundSource.PLAYERS, 0.6f, 1.2f);
    }
}
