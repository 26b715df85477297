/*
 * Supplies the attribute set for six mod entity types when the mod event bus posts the
 * attribute-creation event. Each entry pairs a registered entity type from FCEntities with the
 * builder returned by that entity class's static attributes(), finished by m_22265_.
 */
package com.velvarix.registry;

import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.entity.tide.TideWardenEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.entity.titan.KrakenEntity;
import com.velvarix.entity.titan.LeviathanEntity;
import com.velvarix.entity.titan.MegalodonEntity;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Attribute suppliers for every mob — without these the entities cannot spawn. */
@Mod.EventBusSubscriber(modid = "velvarix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FCAttributes {
    private FCAttributes() {}

    /**
     * Runs on the mod bus, as the class annotation selects; the get() calls read FCEntities'
     * registry objects, so those entity types must already be registered by the time this event
     * fires.
     */
    @SubscribeEvent
    public static void onCreateAttributes(EntityAttributeCreationEvent event) {
        event.put(FCEntities.TIDESPAWN.get(), TidespawnEntity.attributes().m_22265_());
        event.put(FCEntities.TIDE_WARDEN.get(), TideWardenEntity.attributes().m_22265_());
        event.put(FCEntities.KRAKEN.get(), KrakenEntity.attributes().m_22265_());
        event.put(FCEntities.LEVIATHAN.get(), LeviathanEntity.attributes().m_22265_());
        event.put(FCEntities.MEGALODON.get(), MegalodonEntity.attributes().m_22265_());
        event.put(FCEntities.ISLANDER.get(), IslanderEntity.attributes().m_22265_());
    }
}
