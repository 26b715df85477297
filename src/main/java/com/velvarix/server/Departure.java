package com.velvarix.server;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CDeparting;
import com.velvarix.net.s2c.S2CPvpState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Casting off: a voyage or a teleport starts only after
 * {@code pvp.castOffSeconds} seconds. While the countdown runs the player sees
 * it on their HUD and everyone around sees the rune circles. Taking damage,
 * walking away or getting into a fight cancels it; a player in combat cannot
 * start one at all.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Departure {

    /** Horizontal blocks the player may drift from where they started before it counts as walking away. */
    private static final double MOVED = 1.0;

    /** One countdown: where to, what to run at the end, where it started, ticks left of total. */
    private static final class Pending {
        final String destinationKey;
        final Runnable then;
        final Vec3 from;
        final ResourceKey<Level> level;
        final int total;
        int left;

        Pending(String destinationKey, Runnable then, Vec3 from, ResourceKey<Level> level, int total) {
            this.destinationKey = destinationKey;
            this.then = then;
            this.from = from;
            this.level = level;
            this.total = total;
            this.left = total;
        }
    }

    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private Departure() {}

    /**
     * Starts a departure to {@code destinationKey} (a lang key naming the place) and runs
     * {@code then} when it completes. Refused while the player is in combat; a new request
     * replaces one already running. With a cast-off time of 0 it runs at once.
     */
    public static void request(ServerPlayer player, String destinationKey, Runnable then) {
        if (player == null || then == null) return;
        if (SurvivalRules.refuseEscape(player)) return;
        int ticks = FCConfig.COMMON.departSeconds.get() * 20;
        if (ticks <= 0) {
            PENDING.remove(player.m_20148_());
            sendState(player);
            then.run();
            return;
        }
        PENDING.put(player.m_20148_(), new Pending(destinationKey == null ? "" : destinationKey, then,
                player.m_20182_(), player.m_9236_().m_46472_(), ticks));
        FCNetwork.toTracking(player, new S2CDeparting(player.m_20148_(), ticks, ticks));
        sendState(player);
    }

    /** Cancels the player's departure, if any, and tells them why with {@code key}. */
    public static void cancel(ServerPlayer player, String key) {
        if (player == null || PENDING.remove(player.m_20148_()) == null) return;
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.RED), true);
        FCNetwork.toTracking(player, new S2CDeparting(player.m_20148_(), 0, 0));
        sendState(player);
    }

    /** Sends the player their combat and departure timers for the HUD. */
    public static void sendState(ServerPlayer player) {
        if (player == null) return;
        Pending p = PENDING.get(player.m_20148_());
        FCNetwork.toPlayer(player, new S2CPvpState(SurvivalRules.combatTicksLeft(player),
                p == null ? 0 : p.left, p == null ? 0 : p.total, p == null ? "" : p.destinationKey));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        for (Map.Entry<UUID, Pending> entry : PENDING.entrySet()) {
            Pending p = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_()) {
                PENDING.remove(entry.getKey(), p);
                continue;
            }
            if (walkedAway(player, p)) {
                cancel(player, "pvp.velvarix.depart.cancel_moved");
                continue;
            }
            if (--p.left > 0) continue;
            // Removed before running, so the callback may start a new departure of its own.
            PENDING.remove(entry.getKey(), p);
            FCNetwork.toTracking(player, new S2CDeparting(player.m_20148_(), 0, 0));
            sendState(player);
            try {
                p.then.run();
            } catch (RuntimeException e) {
                VelvaRix.LOGGER.error("[VelvaRix] departure of {} to {} failed",
                        player.m_36316_().getName(), p.destinationKey, e);
            }
        }
    }

    /** Left the level, or drifted more than {@link #MOVED} blocks on foot; riding players are carried. */
    private static boolean walkedAway(ServerPlayer player, Pending p) {
        if (!player.m_9236_().m_46472_().equals(p.level)) return true;
        if (player.m_20159_()) return false;
        double dx = player.m_20185_() - p.from.f_82479_;
        double dz = player.m_20189_() - p.from.f_82481_;
        return dx * dx + dz * dz > MOVED * MOVED;
    }

    /** Damage that lands cancels the departure. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getAmount() > 0F) {
            cancel(player, "pvp.velvarix.depart.cancel_hurt");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().m_20148_());
    }
}
