package com.velvarix.client;

import com.velvarix.client.screen.VelvaRixTitleScreen;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SSealChallenge;
import com.velvarix.security.Seal;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Challenges the server with a nonce and checks its signature for this player.
 *
 * <p>A missing or wrong answer, or a local world, disconnects the client.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientSeal {

    /** How long to wait for an answer to a challenge. */
    private static final long GRACE_MS = 15_000L;
    /** How long a verified connection stands before we ask again. */
    private static final long AGAIN_MS = 5 * 60_000L;

    private ClientSeal() {}

    private static byte[] pending;
    /** When the pending challenge was sent. */
    private static long askedAt;
    /** Last time the server's signature checked out on this connection; 0 until then. */
    private static long verifiedAt;
    /** Whether the tick check runs for this session. */
    private static boolean armed;

    /** On a remote server, send the first challenge; on a local world, only arm the check. */
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        Minecraft mc = Minecraft.m_91087_();
        // On a local world no challenge is sent; the first tick check then drops the session.
        if (mc.m_91091_()) {
            armed = true;
            // Back-dates the ask time as if the grace period had already run out.
            askedAt = Util.m_137550_() - GRACE_MS;
            pending = null;
            verifiedAt = 0L;
        } else {
            // Sent before arming; the tick check ignores everything until armed is set.
            ask();
            armed = true;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Disarms, so no check fires on the title screen after leaving.
        armed = false; pending = null; verifiedAt = 0L;
    }

    /** Send a fresh challenge. */
    private static void ask() {
        // A fresh nonce each time, so an earlier signature can't answer a new challenge.
        pending = Seal.nonce();
        askedAt = Util.m_137550_();
        FCNetwork.toServer(new C2SSealChallenge(pending));
    }

    /** Checks the server's signature over the pending nonce and this player's id. */
    public static void accept(byte[] signature) {
        Minecraft mc = Minecraft.m_91087_();
        // Ignores answers that arrive with no challenge pending, including duplicates after
        // success.
        if (mc.f_91074_ == null || pending == null) return;
        // The signature binds the nonce to this player's id, so one signed for another player
        // fails.
        if (Seal.verify(pending, mc.f_91074_.m_20148_(), signature)) {
            pending = null;
            verifiedAt = Util.m_137550_();
            return;
        }
        // Answered, and wrong.
        drop(mc);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !armed) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.m_91403_() == null) return;
        long now = Util.m_137550_();

        // Any local world is dropped as soon as both the player and the connection exist.
        if (mc.m_91091_()) { drop(mc); return; }

        if (pending != null) {
            // Asked and unanswered: give up after the grace period.
            if (now - askedAt > GRACE_MS) drop(mc);
            return;
        }
        // Re-check a verified connection periodically.
        if (verifiedAt > 0L && now - verifiedAt > AGAIN_MS) ask();
    }

    private static void drop(Minecraft mc) {
        // Disarms first, so later ticks can't call drop again during teardown.
        armed = false; pending = null;
        Component reason = Component.m_237115_("gui.velvarix.seal_refused").m_130940_(ChatFormatting.RED);

        // Close the connection, leave the level, then show the refusal over the mod's title screen.
        if (mc.m_91403_() != null) mc.m_91403_().m_104910_().m_129507_(reason);
        if (mc.f_91073_ != null) mc.f_91073_.m_7462_();
        mc.m_91399_();

        mc.m_91152_(new DisconnectedScreen(new VelvaRixTitleScreen(),
                Component.m_237115_("gui.velvarix.connect_lost"), reason));
    }
}
