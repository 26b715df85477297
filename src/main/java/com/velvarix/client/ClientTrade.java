package com.velvarix.client;

import com.velvarix.client.screen.PlayerActionsScreen;
import com.velvarix.client.screen.TradeScreen;
import com.velvarix.duel.Duels;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2STrade;
import com.velvarix.net.s2c.S2CTrade;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client state for player-to-player trading: invitations, the open session and the trade key.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientTrade {

    /** How long an invitation stays in the menu before it is quietly forgotten. */
    private static final long INVITE_MS = 30_000L;

    /** Players who have invited us, keyed by id, valued by their expiry. */
    private static final Map<Integer, Long> INVITES = new HashMap<>();

    /** The current session, downloaded whole. Null when we are not trading. */
    private static S2CTrade current;
    /** When {@link #current} arrived, for interpolating its countdown. */
    private static long stateAt;
    /**
     * Set once we have cancelled; {@code STATE} packets are ignored until the session closes
     * or a new approach starts.
     */
    private static boolean leaving;

    /**
     * Holds only static state; never instantiated.
     */
    private ClientTrade() {}

    public static S2CTrade current() { return current; }

    /**
     * The countdown in ticks, continuous between the packets that set it, or -1 when there is none.
     */
    public static float countdownNow() {
        if (current == null || current.countdown < 0) return -1f;
        // Milliseconds divided by 50 gives ticks at 20 per second; 1000 ms after the packet, a
        // countdown of 60 reads 40.
        float passed = (Util.m_137550_() - stateAt) / 50f;
        return Math.max(0f, current.countdown - passed);
    }

    /**
     * We have cancelled: the session is hidden at once rather than waiting for the
     * {@code CLOSED} that follows.
     */
    public static void cancelled() {
        leaving = true;
        current = null;
    }

    /**
     * An expired entry still in the map counts as no invitation, since expiry is only purged once
     * per tick.
     */
    public static boolean invitedBy(int id) {
        Long until = INVITES.get(id);
        return until != null && until > Util.m_137550_();
    }

    public static void accept(S2CTrade packet) {
        Minecraft mc = Minecraft.m_91087_();
        switch (packet.kind) {
            case INVITE -> INVITES.put(packet.partnerId, Util.m_137550_() + INVITE_MS);
            case STATE -> {
                // After our own cancel, a late STATE would reopen the screen we just hid.
                if (leaving) return;
                current = packet;
                stateAt = Util.m_137550_();
                // Once a session is live, pending invitations are dropped.
                INVITES.clear();
                // An already open trade screen is refreshed in place so its input state survives.
                if (mc.f_91080_ instanceof TradeScreen open) open.refresh();
                else mc.m_91152_(new TradeScreen());
            }
            case CLOSED -> {
                current = null;
                // CLOSED ends the cancel, so the next session's STATE is accepted again.
                leaving = false;
                if (mc.f_91080_ instanceof TradeScreen open) open.closeQuietly();
                if (mc.f_91074_ != null) {
                    // The reason is a translation key formatted with the partner; shown on the
                    // action bar, green on success.
                    mc.f_91074_.m_5661_(Component.m_237110_(packet.reason, packet.partner)
                            .m_130940_(packet.success ? ChatFormatting.GREEN : ChatFormatting.GRAY), true);
                }
            }
            // Any other kind is ignored.
            default -> {}
        }
    }

    public static void send(C2STrade.Action action, int partnerId, long amount) {
        FCNetwork.toServer(new C2STrade(action, partnerId, amount));
    }

    /** Whether the player is in combat or in the duel arena, where no trade is offered. */
    public static boolean busyFighting(Minecraft mc) {
        if (ClientPvp.inCombat()) return true;
        return mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(Duels.ARENA);
    }

    /** What a press of the key would open a menu on, in plain reach, or null. */
    public static Player target() {
        Minecraft mc = Minecraft.m_91087_();
        // No target while any screen is open, so the key cannot stack menus.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return null;
        if (busyFighting(mc)) return null;
        // Only a player directly under the crosshair counts.
        if (!(mc.f_91077_ instanceof EntityHitResult hit)) return null;
        if (!(hit.m_82443_() instanceof Player other) || other == mc.f_91074_) return null;
        // Spectators and invisible players are not offered.
        if (other.m_5833_() || other.m_20145_()) return null;
        // Reach is 6 blocks, measured between entities.
        if (mc.f_91074_.m_20270_(other) > 6.0) return null;
        return other;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a player, all trade state is reset, covering leaving a world without a logout
        // event.
        if (mc.f_91074_ == null) {
            INVITES.clear();
            current = null;
            leaving = false;
            return;
        }
        // Expired invitations are purged here; the menu forgets them without a message.
        INVITES.values().removeIf(until -> until < Util.m_137550_());

        // Drain every queued press of the trade key.
        boolean pressed = false;
        while (FCKeys.TRADE.m_90859_()) pressed = true;
        if (!pressed) return;

        // A boarding offer takes priority over trading on the same key.
        if (ClientSeaShips.boardOffered()) {
            ClientActs.send("board", new CompoundTag());
            return;
        }

        Player other = target();
        if (other == null) return;
        // A fresh approach forgives the previous one for having been cancelled.
        leaving = false;

        // An open invitation from this player is answered directly; otherwise the actions menu opens.
        if (invitedBy(other.m_19879_())) {
            // Answering with REQUEST and amount 0 accepts the open invitation.
            send(C2STrade.Action.REQUEST, other.m_19879_(), 0);
        } else {
            mc.m_91152_(new PlayerActionsScreen(other));
        }
        // If the trade key shares its binding with another key, swallow that key's presses too.
        if (FCKeys.TRADE.m_90850_(mc.f_91066_.f_92093_)) {
            while (mc.f_91066_.f_92093_.m_90859_()) {}
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaves the leaving flag; the tick handler clears it once the player is gone.
        INVITES.clear();
        current = null;
    }
}
