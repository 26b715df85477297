package com.velvarix.client;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The crate realm's toggle, on the client: which of the two sides the player
 * has flipped to. The server's answer arrives over {@link ClientActs}.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientCrateRealm {

    private static final String CHANNEL = "crate_realm";

    private static boolean story;

    static {
        // Runs once when the class loads, so the server's answer overwrites the local flip
        // whenever it arrives.
        ClientActs.on(CHANNEL, tag -> story = tag.m_128471_("story"));
    }

    private ClientCrateRealm() {
    }

    /** True on the sea side - the default. */
    public static boolean sea() {
        return !story;
    }

    /** Flip the side locally right away and tell the server. */
    public static void flip() {
        // The flip is applied before the server confirms; a later server answer on the channel
        // replaces it.
        story = !story;
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("story", story);
        ClientActs.send(CHANNEL, tag);
    }

    /**
     * Clearing on logout makes the next session start on the sea side until the server says
     * otherwise.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only in-memory state is reset
        story = false;
    }
}
