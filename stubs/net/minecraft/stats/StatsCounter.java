// Stand-in for the host: the values of a player's statistics.
package net.minecraft.stats;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    protected final Object2IntMap<Stat<?>> f_13013_ = Object2IntMaps();

    /**
     * Vanilla wraps this map with Object2IntMaps.synchronize; this stub's map is not synchronized.
     */
    private static Object2IntMap<Stat<?>> Object2IntMaps() {
        Object2IntOpenHashMap<Stat<?>> map = new Object2IntOpenHashMap<>();
        map.defaultReturnValue(0);
        return map;
    }

    /** increment */
    public void m_13023_(Player player, Stat<?> stat, int amount) {
        int value = (int) Math.min((long) m_13015_(stat) + (long) amount, Integer.MAX_VALUE);
        m_6085_(player, stat, value);
    }

    /** setValue */
    public void m_6085_(Player player, Stat<?> stat, int value) { f_13013_.put(stat, value); }

    /** getValue */
    public int m_13015_(Stat<?> stat) { return f_13013_.getInt(stat); }
}
