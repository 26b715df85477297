/*
 * Sells a boost that reaches every online player. buy charges the buyer a discounted pearl price;
 * only if that succeeds does it give each player on the server's list the chosen boost at its
 * default magnitude for one hour, tagged with a source naming the buyer. announce then builds one
 * translated line with the buyer's name, the boost's name in its colour and the number of players
 * reached, wraps it as a global-channel chat line, and sends it with a sound to each online
 * player.
 */
package com.velvarix.economy;

import com.velvarix.social.ChatChannel;
import com.velvarix.social.ChatRouter;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * One player pays pearls to give a boost to everybody online, announced in global chat.
 */
public final class ServerBoost {

    private ServerBoost() {}

    /** One hour. */
    public static final long DURATION_MILLIS = 60L * 60_000L;

    public static final long PRICE = 900L;

    public static boolean buy(ServerPlayer buyer, BoostType type) {
        // Nothing is granted or announced when the spend fails, and the discount is applied before
        // the charge.
        if (!Premium.spend(buyer, Discount.price(buyer, PRICE), "server_boost", type.id())) return false;

        MinecraftServer server = buyer.f_8924_;
        int reached = 0;

        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Boosts.grant(p.m_20148_(), type, type.defaultMagnitude(),
                    DURATION_MILLIS, "server:" + buyer.m_36316_().getName());
            // This counts each listed player, the buyer included, so it is the player count taken
            // when the boosts were granted.
            reached++;
        }

        announce(server, buyer, type, reached);
        return true;
    }

    private static void announce(MinecraftServer server, ServerPlayer buyer, BoostType type, int reached) {
        Component line = Component.m_237110_("boost.velvarix.server_announce",
                Component.m_237113_(buyer.m_36316_().getName()).m_130940_(ChatFormatting.WHITE),
                Component.m_237115_(type.translationKey()).m_130940_(type.color()),
                reached).m_130940_(ChatFormatting.AQUA);

        Component full = ChatRouter.line(ChatChannel.GLOBAL,
                Component.m_237115_("boost.velvarix.server_tag"), line);

        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(full);
            p.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5F, 1.6F);
        }
    }
}
