/*
 * Cancels monster spawns at finalization in the SpawnZone.SPAWN and LocationManager.ISLANDS
 * dimensions, letting TidespawnEntity and TideWardenEntity through.
 */
package com.velvarix.server;

import com.velvarix.entity.tide.TideWardenEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Monster spawns are refused in the spawn and island dimensions, except for the
 * tidespawn and the tide warden.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class PeacefulZones {

    private PeacefulZones() {
    }

    /**
     * True for exactly two dimension keys; any other dimension allows every spawn.
     */
    private static boolean protectedZone(Level level) {
        return level.m_46472_().equals(SpawnZone.SPAWN)
                || level.m_46472_().equals(LocationManager.ISLANDS);
    }

    @SubscribeEvent
    public static void onCheckSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // A null spawn type leaves the event untouched, whatever the mob or dimension.
        if (event.getSpawnType() == null) return;
        Entity entity = event.getEntity();
        if (!protectedZone(entity.m_9236_())) return;

        // Only the MONSTER category is refused; other categories spawn normally in these
        // dimensions.
        if (entity.m_6095_().m_20674_() != MobCategory.MONSTER) return;
        // These two may still spawn here.
        if (entity instanceof TidespawnEntity
                || entity instanceof TideWardenEntity) return;

        event.setSpawnCancelled(true);
        event.setResult(Event.Result.DENY);
    }
}
