/*
 * Keeps the status of the configured server for the client. tick() drives everything: it calls
 * PINGER.m_105453_ every time and starts refresh() when the clock passes nextPing and no lookup is
 * running. refresh() resolves and pings on a worker and hands the result back to the game thread.
 * isOnline(), players(), maxPlayers() and isPending() read the stored ServerData, and reset()
 * drops it and schedules an immediate ping.
 */
package com.velvarix.client;

import com.velvarix.VelvaRixConfig;
import com.mojang.logging.LogUtils;

import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;

import org.slf4j.Logger;

/**
 * Pings the configured server on an interval and keeps its player counts.
 */
public final class ServerStatus {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ServerStatusPinger PINGER = new ServerStatusPinger();
    /**
     * Added to the Util.m_137550_ reading, so refreshes start at least 30000 clock units apart.
     */
    private static final long INTERVAL = 30000L;

    private static ServerData data;
    private static long nextPing;
    private static boolean resolving;

    private ServerStatus() {}

    public static void tick() {
        PINGER.m_105453_();
        long now = Util.m_137550_();
        // The resolving flag stops a second lookup from starting while one is in flight. Example:
        // with nextPing at 0 and the clock at 100000, nextPing becomes 130000 and refresh() runs.
        if (now >= nextPing && !resolving) {
            nextPing = now + INTERVAL;
            refresh();
        }
    }

    private static void refresh() {
        // The host name is resolved and the ping sent on a worker; the result is stored on the game thread.
        final String address = VelvaRixConfig.serverAddress();
        // Everything before the first colon is taken as the host, so "host:25565" resolves "host";
        // an address without a colon is used whole.
        final String host = address.contains(":") ? address.substring(0, address.indexOf(':')) : address;
        resolving = true;
        CompletableFuture.supplyAsync(() -> {
            // A name that does not resolve yields null, which clears data on the game thread and
            // makes isOnline() false.
            try { InetAddress.getByName(host); } catch (Exception e) { return null; }
            ServerData pinged = new ServerData("VelvaRix", address, false);
            try {
                // Only reached once the name has resolved.
                PINGER.m_105459_(pinged, () -> {});
                return pinged;
            } catch (Exception e) {
                LOGGER.debug("VelvaRix could not ping {}", address, e);
                return null;
            }
        }, Util.m_183992_()).thenAcceptAsync(pinged -> {
            // Cleared whether or not the ping worked, so the next interval can try again.
            resolving = false;
            data = pinged;
        }, Minecraft.m_91087_());
    }

    public static boolean isOnline() {
        // A ServerData whose f_263840_ is still null means the ping was sent but no answer has
        // been stored yet.
        return data != null && data.f_263840_ != null;
    }

    public static int players() {
        return isOnline() ? data.f_263840_.f_271178_() : 0;
    }

    public static int maxPlayers() {
        return isOnline() ? data.f_263840_.f_271503_() : 0;
    }

    public static boolean isPending() {
        // Pending covers both a lookup in progress and a sent ping with no answer yet.
        return resolving || data != null && data.f_263840_ == null;
    }

    /**
     * resolving is left as it is, so a refresh already in flight can still store its result after
     * a reset.
     */
    public static void reset() {
        data = null;
        nextPing = 0L;
        PINGER.m_105465_();
    }
}
