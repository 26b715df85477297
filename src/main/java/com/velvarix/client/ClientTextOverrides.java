/*
 * Connects the server's text replacement table to TextOverrides. A packet applies the received
 * words, clear() applies an empty map, and a resource reload listener on the mod bus calls
 * reinstall() after every reload.
 */
package com.velvarix.client;

import com.velvarix.net.s2c.S2CTextOverrides;
import com.velvarix.text.TextOverrides;

import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Приемщик таблицы замен.
 *
 * <p>При перезагрузке ресурсов замены ставятся заново.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientTextOverrides {

    private ClientTextOverrides() {
    }

    /** Пришел словарь с сервера. */
    public static void accept(S2CTextOverrides packet) {
        TextOverrides.apply(packet.words);
    }

    /** Сбросить замены. */
    public static void clear() {
        // Applying an empty map removes all active replacements.
        TextOverrides.apply(Map.of());
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // A resource reload could replace the texts that were overridden, so the replacements are
        // reinstalled after each one.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                TextOverrides.reinstall());
    }
}
