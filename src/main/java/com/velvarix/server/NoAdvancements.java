/*
 * Strips every advancement with a non-null m_138320_ from the server's advancement list, once at
 * server start and again whenever datapacks sync to all players. The list is reached by
 * reflection, and strip does nothing if it cannot be found.
 */
package com.velvarix.server;

import com.velvarix.VelvaRix;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Removes every advancement that has a parent from the server's advancement list,
 * once when the server has started and again on each datapack sync to all players.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class NoAdvancements {

    private NoAdvancements() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerStarted(ServerStartedEvent event) {
        strip(event.getServer());
        // After stripping, sets the game rule GameRules.f_46153_ to false for this server.
        event.getServer().m_129900_().m_46170_(GameRules.f_46153_).m_46246_(false, event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player marks a sync sent to the whole player list; a sync to a single player is
        // left alone.
        if (event.getPlayer() == null) strip(event.getPlayerList().m_7873_());
    }

    private static void strip(MinecraftServer server) {
        ServerAdvancementManager manager = server.m_129889_();
        AdvancementList list = list(manager);
        if (list == null) return;

        Set<ResourceLocation> toRemove = new HashSet<>();
        // Ids are gathered in full before the single removal call below.
        for (Advancement advancement : manager.m_136028_()) {
            if (advancement.m_138320_() != null) toRemove.add(advancement.m_138327_());
        }
        // When nothing matched, nothing is removed and no log line is written.
        if (toRemove.isEmpty()) return;

        list.m_139335_(toRemove);
        VelvaRix.LOGGER.info("[VelvaRix] vanilla advancements removed: {}", toRemove.size());
    }

    private static AdvancementList list(ServerAdvancementManager manager) {
        // Takes the first declared field typed AdvancementList. Null comes back without a warning
        // when no such field exists, and with a warning when access fails.
        for (Field field : ServerAdvancementManager.class.getDeclaredFields()) {
            if (field.getType() != AdvancementList.class) continue;
            try {
                field.setAccessible(true);
                return (AdvancementList) field.get(manager);
            } catch (ReflectiveOperationException | RuntimeException failed) {
                VelvaRix.LOGGER.warn("[VelvaRix] cannot reach the advancement list: {}",
                        failed.toString());
                return null;
            }
        }
        return null;
    }
}
