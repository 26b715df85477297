package com.velvarix.client;

import com.velvarix.cosmetic.Appearance;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/** What players wear and what the local player owns, as the server reported it. */
public final class ClientAppearances {
    /**
     * Shared fallback returned for unknown players; callers must not modify it.
     */
    private static final Appearance DEFAULT = new Appearance();
    private static final Map<UUID, Appearance> LOOKS = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered so owned items keep the server's order; not thread-safe, unlike the looks
     * map.
     */
    private static final Set<String> OWNED = new LinkedHashSet<>();

    private ClientAppearances() {
    }

    /** Record what {@code player} wears, for rendering them. */
    public static void put(UUID player, Appearance appearance) {
        LOOKS.put(player, appearance);
    }

    /** What {@code player} wears, or the default look if they are unknown. */
    public static Appearance get(UUID player) {
        return LOOKS.getOrDefault(player, DEFAULT);
    }

    /** Our own look. */
    public static Appearance self() {
        var player = Minecraft.m_91087_().f_91074_;
        return player == null ? DEFAULT : get(player.m_20148_());
    }

    public static void setOwned(Set<String> ids) {
        OWNED.clear();
        // Replaces the whole set; an empty input leaves the player owning nothing.
        OWNED.addAll(ids);
    }

    public static Set<String> owned() {
        // The live set is returned, not a copy, so it changes on the next update.
        return OWNED;
    }

    public static boolean owns(String id) {
        return OWNED.contains(id);
    }

    public static void clear() {
        LOOKS.clear();
        OWNED.clear();
    }
}
