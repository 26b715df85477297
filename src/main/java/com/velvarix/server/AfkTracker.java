package com.velvarix.server;

import com.velvarix.fishing.FishingManager;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CAfk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Knows who is only standing there.
 *
 * <p>"Away" here means the player has done nothing the game can see for a minute: no chat, no
 * interaction, no movement, no fishing. The cast line is part of it so that a quiet fisherman
 * with the bobber on the surface is never listed as away.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class AfkTracker {

    public static final int AFTER_SECONDS = 60;

    private record Seen(double x, double y, double z, float yaw, float pitch, long activeAt) {}

    /**
     * Plain HashMaps are used, so these maps must only be touched from the server thread, which is
     * where these events arrive.
     */
    private static final Map<UUID, Seen> SEEN = new HashMap<>();
    /** Who is actually being told: only the ones we have announced. */
    private static final Map<UUID, Boolean> AFK = new HashMap<>();

    private AfkTracker() {}

    public static boolean afk(ServerPlayer player) {
        return AFK.getOrDefault(player.m_20148_(), false);
    }

    /** Anything at all, and you are here again. */
    private static void active(ServerPlayer player) {
        // activeAt is counted in server ticks; idle seconds are derived by dividing by 20.
        long now = player.f_8924_.m_129921_();
        SEEN.put(player.m_20148_(), new Seen(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_(), now));
        // A zero count tells every client that this player is no longer away.
        if (AFK.remove(player.m_20148_()) != null) {
            FCNetwork.toAll(player.f_8924_, S2CAfk.single(player.m_20148_(), 0));
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // The check runs every 10 ticks, i.e. twice a second, to keep the cost low.
        if (player.f_19797_ % 10 != 0) return;

        long now = player.f_8924_.m_129921_();
        Seen seen = SEEN.get(player.m_20148_());
        // With no record yet the player counts as moved, which creates the first record. This also
        // guarantees seen is non-null below.
        boolean moved = seen == null
                || Math.abs(seen.x() - player.m_20185_()) > 0.05
                || Math.abs(seen.z() - player.m_20189_()) > 0.05
                || Math.abs(seen.y() - player.m_20186_()) > 0.6
                || Math.abs(seen.yaw() - player.m_146908_()) > 2
                || Math.abs(seen.pitch() - player.m_146909_()) > 2
                || FishingManager.sessionOf(player) != null;

        if (moved) {
            active(player);
            return;
        }

        // For example 1,300 idle ticks gives 65 seconds, which is past the 60-second threshold.
        long idle = (now - seen.activeAt()) / 20;
        if (idle < AFTER_SECONDS) return;

        // Re-announce occasionally so the number keeps climbing without spamming every tick.
        if (!AFK.containsKey(player.m_20148_()) || player.f_19797_ % 100 == 0) {
            AFK.put(player.m_20148_(), true);
            // At least 1, because 0 is reserved for "back".
            FCNetwork.toAll(player.f_8924_, S2CAfk.single(player.m_20148_(), (int) Math.max(1, idle)));
        }
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        active(event.getPlayer());
    }

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) active(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        active(player);
        // Tell the newcomer everybody who is currently away, or the list only fills up as
        // people do things the newcomer cannot see.
        Map<UUID, Integer> now = new HashMap<>();
        long tick = player.f_8924_.m_129921_();
        AFK.forEach((uuid, v) -> {
            Seen s = SEEN.get(uuid);
            // Away players with no seen record are skipped rather than sent as 0.
            if (s != null) now.put(uuid, (int) Math.max(1, (tick - s.activeAt()) / 20));
        });
        FCNetwork.toPlayer(player, new S2CAfk(now, true));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Both entries are dropped, so a returning player starts fresh as active.
        SEEN.remove(player.m_20148_());
        if (AFK.remove(player.m_20148_()) != null) {
            FCNetwork.toAll(player.f_8924_, S2CAfk.single(player.m_20148_(), 0));
        }
    }
}
