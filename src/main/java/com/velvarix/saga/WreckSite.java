package com.velvarix.saga;

import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Today's wreck site: one fishing location, picked from the world day, so every server and client
 * agrees on it without anything being sent.
 */
public final class WreckSite {

    /** Multiplier for today's wreck site. */
    public static final int MULTIPLIER = 3;

    private WreckSite() {}

    /** Returns the location id for today's wreck, or {@code null} when no locations are
     *  loaded yet. */
    public static ResourceLocation today(Level level) {
        // The pick depends on this list's order, so every side must sort its locations the same
        // way.
        List<FishingLocation> pool = VelvaRixData.sortedLocations();
        if (pool.isEmpty()) return null;
        // floorDiv keeps days whole and consistent even for negative game time.
        long day = Math.floorDiv(level.m_46468_(), 24_000L);
        // Mix the day number so consecutive days spread over the locations.
        long mixed = day * 0x5851F42D4C957F2DL + 0x14057B7EF767814FL;
        // The shift drops the low bits of the product, and floorMod keeps the index in 0..size-1
        // even when mixed is negative.
        int i = Math.floorMod(mixed >> 17, pool.size());
        return pool.get(i).id();
    }

    /** {@code true} when {@code zone} is today's wreck. */
    public static boolean isToday(Level level, ResourceLocation zone) {
        if (zone == null) return false;
        return zone.equals(today(level));
    }

    /** Today's wreck's name as a translatable {@link Component}, or an empty one when there is
     *  none. */
    public static Component name(Level level) {
        ResourceLocation id = today(level);
        // Returns an empty component if there is no wreck today or its id no longer resolves to a
        // location.
        return id == null ? Component.m_237119_()
                : VelvaRixData.location(id)
                        .map(l -> Component.m_237115_(l.nameKey()))
                        .orElse(Component.m_237119_());
    }
}
