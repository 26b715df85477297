/*
 * Wires the mod's data into reload and datapack sync. Each reload adds the species and locations
 * listeners. Each sync builds one content packet and sends it to the joining player, or to every
 * listed player when the event names none.
 */
package com.velvarix.data;

import com.velvarix.location.LocationEditor;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CSyncContent;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class FCDataListeners {
    private FCDataListeners() {}

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        event.addListener(VelvaRixReloadListener.species());
        event.addListener(VelvaRixReloadListener.locations());
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // The location editor's apply runs before S2CSyncContent.current() is called, so the
        // snapshot is taken after it.
        LocationEditor.get(event.getPlayerList().m_7873_()).apply();

        S2CSyncContent packet = S2CSyncContent.current();
        ServerPlayer target = event.getPlayer();
        // A null player means the sync covers the whole player list, not one join.
        if (target != null) {
            FCNetwork.toPlayer(target, packet);
        } else {
            event.getPlayerList().m_11314_().forEach(p -> FCNetwork.toPlayer(p, packet));
        }
    }

    public static void syncAll(MinecraftServer server) {
        S2CSyncContent packet = S2CSyncContent.current();
        server.m_6846_().m_11314_().forEach(p -> FCNetwork.toPlayer(p, packet));
    }
}
