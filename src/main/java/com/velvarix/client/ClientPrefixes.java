package com.velvarix.client;

import com.velvarix.cosmetic.Appearance;
import com.velvarix.social.Prefixes;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Decorates player display names on the client with their prefix, taken from the
 * appearances the client knows.
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientPrefixes {

    private ClientPrefixes() {
    }

    @SubscribeEvent
    public static void onName(PlayerEvent.NameFormat event) {
        // This runs only in client-side levels, so the same event in a server level is left
        // untouched.
        if (!event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        Appearance appearance = ClientAppearances.get(event.getEntity().m_20148_());
        if (!Prefixes.has(appearance)) {
            return;
        }
        event.setDisplayname(Prefixes.decorate(appearance, event.getEntity().m_20148_(), event.getDisplayname()));
    }

    /** Point {@link Prefixes} at the client's appearance table. */
    public static void install() {
        // After this, Prefixes resolves appearances from the client's table; anything that ran
        // before it used the previous lookup.
        Prefixes.lookup = ClientAppearances::get;
    }

    /** Rebuild the display name of the given player, if they are in the loaded level. */
    public static void refresh(UUID fisher) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        Player player = level.m_46003_(fisher);
        if (player != null) {
            // The name is rebuilt so the NameFormat handler above runs again with the new
            // appearance.
            player.refreshDisplayName();
        }
    }
}
