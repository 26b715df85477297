/*
 * Registers PlayerProgress as a capability type, which FCCapabilities.PLAYER_PROGRESS then
 * resolves through its token.
 */
package com.velvarix.capability;

import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Mod-bus registration of the capability type. */
public final class FCCapabilityRegistrar {
    private FCCapabilityRegistrar() {}

    @SubscribeEvent
    public static void register(RegisterCapabilitiesEvent event) {
        event.register(PlayerProgress.class);
    }
}
