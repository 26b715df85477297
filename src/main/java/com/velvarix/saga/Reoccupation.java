package com.velvarix.saga;

import com.velvarix.data.VelvaRixData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Occupies a location again a fixed delay after it was scheduled. Pending entries live in memory only.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Reoccupation {

    /** 72 in-game days of 24,000 ticks. */
    private static final long DELAY_TICKS = 1728000L;

    /**
     * Absolute game time in the dimension's own clock, when the zone is due.
     */
    private record Pending(ResourceKey<Level> dimension, ResourceLocation zone, long at) { }

    /**
     * Guarded by the class lock; schedule and the tick loop both take it.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private Reoccupation() { }

    /** Schedules the zone's return in {@code level}; a zone already pending is re-armed from now. */
    public static synchronized void schedule(ServerLevel level, ResourceLocation zone) {
        // A zone holds at most one entry, whatever dimension it was scheduled in before.
        PENDING.removeIf(p -> p.zone().equals(zone));
        PENDING.add(new Pending(level.m_46472_(), zone, level.m_46467_() + DELAY_TICKS));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Tick count modulo 20, so due entries fire up to a second late.
        if (server == null || server.m_129921_() % 20 != 0) return;    // checked once a second
        List<Pending> due = new ArrayList<>();
        synchronized (Reoccupation.class) {
            if (PENDING.isEmpty()) return;
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                ServerLevel level = server.m_129880_(p.dimension());
                // Entries for a missing dimension are dropped for good, not kept for later.
                if (level == null) { it.remove(); continue; }             // dimension gone: nothing to host
                if (level.m_46467_() < p.at()) continue;                  // not due yet
                it.remove();
                due.add(p);
            }
        }
        // Occupy outside the lock.
        for (Pending p : due) {
            ServerLevel level = server.m_129880_(p.dimension());
            if (level == null) continue;                                  // dimension gone: nothing to host
            VelvaRixData.location(p.zone()).ifPresent(l -> Occupation.occupy(level, l));
        }
    }
}
