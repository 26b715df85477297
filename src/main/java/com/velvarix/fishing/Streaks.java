package com.velvarix.fishing;

import com.velvarix.fishing.minigame.MinigameType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * How well a fisher is playing this session: a combo count and the last minigame played.
 *
 * Kept in memory only, so a restart clears it.
 */
public final class Streaks {
    private static final Map<UUID, Integer> COMBO = new ConcurrentHashMap<>();
    private static final Map<UUID, MinigameType> LAST = new ConcurrentHashMap<>();

    private Streaks() {}

    public static int combo(ServerPlayer player) {
        return COMBO.getOrDefault(player.m_20148_(), 0);
    }

    public static void setCombo(ServerPlayer player, int combo) {
        // Zero or negative values remove the entry, so the map holds only positive combos.
        if (combo <= 0) COMBO.remove(player.m_20148_());
        else COMBO.put(player.m_20148_(), combo);
    }

    public static MinigameType lastGame(ServerPlayer player) {
        // Null when no game has been recorded for this player.
        return LAST.get(player.m_20148_());
    }

    public static void setLastGame(ServerPlayer player, MinigameType type) {
        LAST.put(player.m_20148_(), type);
    }

    /**
     * Clears both maps for the player.
     */
    public static void forget(ServerPlayer player) {
        UUID id = player.m_20148_();
        COMBO.remove(id);
        LAST.remove(id);
    }
}
