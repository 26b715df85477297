/*
 * Cancels each pre-render HUD overlay event while the current screen is an NpcDialogScreen,
 * checking afresh on every event and keeping no state, so overlays return as soon as that screen
 * is closed or replaced.
 */
package com.velvarix.client;

import com.velvarix.client.screen.NpcDialogScreen;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides every HUD overlay while an NPC dialogue screen is open.
 */
@net.minecraftforge.api.distmarker.OnlyIn(net.minecraftforge.api.distmarker.Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class DialogFocus {

    private DialogFocus() {}

    @SubscribeEvent
    public static void onOverlay(net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre event) {
        if (Minecraft.m_91087_().f_91080_ instanceof NpcDialogScreen)
            event.setCanceled(true);
    }
}
