package com.velvarix.client;

import com.velvarix.client.screen.VelvaRixLoadingOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Puts the VelvaRix loading screen in place of the vanilla one. The mod is built before the
 * vanilla loading overlay exists, so {@link #arm} only starts watching: on every frame, once a
 * vanilla loading overlay is showing, {@link VelvaRixLoadingOverlay#install} wraps it. The watch
 * ends for good when install refuses (the screen is turned off in the config, or installing
 * failed).
 */
@OnlyIn(Dist.CLIENT)
public final class LoadingScreenInstaller {

    private static boolean armed;

    private LoadingScreenInstaller() {}

    /** Starts watching for the loading overlay; a second call does nothing. Physical client only. */
    public static void arm() {
        if (armed) return;
        armed = true;
        // The armed flag keeps this listener from being added twice, which would run install twice
        // per frame.
        MinecraftForge.EVENT_BUS.addListener(LoadingScreenInstaller::onRenderTick);
    }

    private static void onRenderTick(TickEvent.RenderTickEvent event) {
        // START only, so the check runs once per frame; after a refusal nothing is checked again.
        if (event.phase != TickEvent.Phase.START || VelvaRixLoadingOverlay.refused()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Only a vanilla overlay is replaced; once wrapped, the overlay is no longer a LoadingOverlay.
        if (mc != null && mc.m_91265_() instanceof LoadingOverlay) {
            VelvaRixLoadingOverlay.install();
        }
    }
}
