/*
 * Tracks each server player's move into and out of the open sea's far waters, and acts only when
 * that state changes. Once a second it checks OpenSea.inFarWaters plus one further player check,
 * and compares the result with the OUT set. Entering sends a title, a subtitle and a sound, and
 * the first entry after each login also sends an explanation to the feed. Leaving shows an
 * action-bar note if the player is still at sea. Logging out clears the player from both sets.
 */
package com.velvarix.sea;

/**
 * Announces the far waters of the open sea. Going out brings a title card,
 * a sound and, once per session, an explanation in the feed; coming back
 * shows a short note above the hotbar.
 */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "velvarix")
public final class FarWaters {

    /**
     * Players last seen in far waters; a concurrent set.
     */
    private static final java.util.Set<java.util.UUID> OUT =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Players already sent the explanation this login.
     */
    private static final java.util.Set<java.util.UUID> TOLD =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    private FarWaters() {}

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || !(event.player instanceof net.minecraft.server.level.ServerPlayer player)) return;
        // Runs on one tick in twenty, the ones with remainder 7.
        if (player.f_19797_ % 20 != 7) return; // once a second, staggered

        boolean far = OpenSea.inFarWaters(player) && !player.m_5833_();
        boolean was = OUT.contains(player.m_20148_());
        // Returns unless the state flipped, so the title and sound do not repeat every second.
        if (far == was) return;

        if (far) {
            OUT.add(player.m_20148_());
            // Timings in ticks: 10 to fade in, 50 shown, 20 to fade out.
            player.f_8906_.m_9829_(new net.minecraft.network.protocol.game
                    .ClientboundSetTitlesAnimationPacket(10, 50, 20));
            player.f_8906_.m_9829_(new net.minecraft.network.protocol.game
                    .ClientboundSetTitleTextPacket(
                            net.minecraft.network.chat.Component
                                    .m_237115_("sea.velvarix.far.title")
                                    .m_130938_(s -> s.m_178520_(0x9FD8FF))));
            player.f_8906_.m_9829_(new net.minecraft.network.protocol.game
                    .ClientboundSetSubtitleTextPacket(
                            net.minecraft.network.chat.Component.m_237110_(
                                    "sea.velvarix.far.sub",
                                    java.lang.Math.round(25.0f))));
            player.m_6330_(net.minecraft.sounds.SoundEvents.f_12650_,
                    net.minecraft.sounds.SoundSource.AMBIENT, 1f, 0.8f);
            // Set.add is false when the id is already present, so the explanation goes out once
            // per login.
            if (TOLD.add(player.m_20148_())) {
                com.velvarix.feed.FeedKind.INFO.send(player,
                        net.minecraft.network.chat.Component.m_237110_(
                                "sea.velvarix.far.about",
                                java.lang.Math.round(25.0f)));
            }
        } else {
            OUT.remove(player.m_20148_());
            // Only shown when the player left the far waters but is still on the open sea.
            if (OpenSea.at(player)) {
                player.m_5661_(net.minecraft.network.chat.Component
                        .m_237115_("sea.velvarix.far.back")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
            }
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onLogout(net.minecraftforge.event.entity.player
            .PlayerEvent.PlayerLoggedOutEvent event) {
        OUT.remove(event.getEntity().m_20148_());
        TOLD.remove(event.getEntity().m_20148_());
    }
}
