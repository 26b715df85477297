package com.velvarix.cosmetic;

import com.velvarix.VelvaRix;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CSkin;
import com.velvarix.server.db.SkinStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sends skins of offline players (such as those on a leaderboard) on request.
 *
 * <p>{@link Looks#onLogin} already covers everyone online. A uuid is sent at
 * most once per session.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SkinShare {

    /**
     * Per viewer, the uuids already sent this session. Emptied at logout, so a rejoin resends.
     */
    private static final Map<UUID, Set<UUID>> SENT = new ConcurrentHashMap<>();

    private SkinShare() {
    }

    /** Sends the skins not already sent this session, skipping online players. */
    public static void send(ServerPlayer player, Collection<String> uuids) {
        Set<UUID> sent = SENT.computeIfAbsent(player.m_20148_(), k -> ConcurrentHashMap.newKeySet());

        List<UUID> wanted = new ArrayList<>();
        for (String raw : uuids) {
            if (raw == null || raw.isEmpty()) continue;
            try {
                UUID uuid = UUID.fromString(raw);
                // online players already received their skin at login
                if (player.f_8924_.m_6846_().m_11259_(uuid) != null) continue;
                // Marked as sent before the load, so a repeated request during a slow load is not
                // loaded twice; a failed load is not retried this session.
                if (sent.add(uuid)) wanted.add(uuid);
            } catch (IllegalArgumentException ignored) {
                // not a uuid, skipped
            }
        }
        if (wanted.isEmpty()) return;

        // The store is read off the server thread, and sending goes back to it through execute.
        CompletableFuture
                .supplyAsync(() -> SkinStore.loadAll(wanted), Util.m_183991_())
                .thenAccept(skins -> player.f_8924_.execute(() -> {
                    // the player disconnected while the skins were loading
                    if (player.m_9232_()) return;
                    for (SkinStore.Skin skin : skins) {
                        FCNetwork.toPlayer(player,
                                new S2CSkin(skin.uuid(), skin.hash(), skin.hd(), skin.png()));
                    }
                }))
                .exceptionally(error -> {
                    VelvaRix.LOGGER.debug("[VelvaRix] could not share top skins", error);
                    return null;
                });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().m_20148_());
    }
}
