package com.velvarix.entity.tide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Live tidespawn, indexed by harbour. Only filled on the server.
 */
public final class TideRegistry
{
    /**
     * Concurrent map and key sets let entities join and leave while another caller iterates.
     */
    private static final Map<ResourceLocation, Set<TidespawnEntity>> MOBS = new ConcurrentHashMap<>();

    private TideRegistry() {}

    static void add(TidespawnEntity mob)
    {
        // Client-side mobs and mobs without a harbour are never indexed.
        if (mob.m_9236_().m_5776_() || mob.harbour() == null) return;
        MOBS.computeIfAbsent(mob.harbour(), k -> ConcurrentHashMap.newKeySet()).add(mob);
    }

    /**
     * The harbour is passed in separately, so a caller can remove the entry under the key it was
     * stored with.
     */
    static void remove(TidespawnEntity mob, ResourceLocation harbour)
    {
        if (harbour == null) return;
        Set<TidespawnEntity> set = MOBS.get(harbour);
        if (set != null) set.remove(mob);
    }

    /**
     * The first live warden found for a harbour. Any further live wardens of the same harbour are
     * discarded.
     */
    public static TideWardenEntity warden(ResourceLocation harbour)
    {
        Set<TidespawnEntity> set = MOBS.get(harbour);
        if (set == null) return null;

        TideWardenEntity first = null;
        for (TidespawnEntity mob : set)
        {
            // Dead or removed entries may still sit in the set, so they are skipped here rather
            // than trusted.
            if (!(mob instanceof TideWardenEntity warden)
                    || !warden.m_6084_()
                    || warden.m_213877_()) continue;

            if (first == null) first = warden;
            else warden.m_146870_();
        }
        return first;
    }

    /** Number of live tidespawn in this harbour, not counting its warden. */
    public static int mobs(ResourceLocation harbour)
    {
        Set<TidespawnEntity> set = MOBS.get(harbour);
        if (set == null) return 0;
        int count = 0;
        for (TidespawnEntity mob : set)
        {
            // The warden is not counted.
            if (!mob.m_6084_() || mob.m_213877_() || mob instanceof TideWardenEntity) continue;
            count++;
        }
        return count;
    }

    /**
     * Live tidespawn in this harbour, warden included. Callers that only want a count use
     * {@link #mobs}.
     */
    public static List<TidespawnEntity> of(ResourceLocation harbour)
    {
        Set<TidespawnEntity> set = MOBS.get(harbour);
        if (set == null) return List.of();
        List<TidespawnEntity> out = new ArrayList<>();
        // Returns a fresh list, so callers may change it without touching the registry.
        for (TidespawnEntity mob : set) if (mob.m_6084_() && !mob.m_213877_()) out.add(mob);
        return out;
    }

    public static void clear()
    {
        // Drops every harbour's entry; live entities are not touched.
        MOBS.clear();
    }
}
