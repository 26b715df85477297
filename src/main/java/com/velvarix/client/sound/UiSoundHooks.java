package com.velvarix.client.sound;

import com.velvarix.client.screen.VelvaRixScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Plays the open/close sounds for any {@link VelvaRixScreen}, so no screen
 * needs its own wiring.
 *
 * The close sound is deferred one tick and played only if no other screen
 * took the closed one's place.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class UiSoundHooks {

    private UiSoundHooks() { }

    private static boolean closingOurs;

    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        // only when opened from no screen, so switching between screens stays quiet
        Screen next = event.getNewScreen();
        // A canceled opening never shows a screen, so it makes no sound.
        if (next instanceof VelvaRixScreen
                && Minecraft.m_91087_().f_91080_ == null
                && !event.isCanceled()) {
            UiSound.play(UiSound.OPEN);
        }
    }

    @SubscribeEvent
    public static void onClosing(ScreenEvent.Closing event) {
        if (event.getScreen() instanceof VelvaRixScreen) {
            // Only a flag is set here; if another screen replaces this one in the same tick, the
            // tick handler sees it and stays quiet.
            closingOurs = true;
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // The flag is cleared on the first END tick after closing, whether or not the sound plays.
        if (event.phase != TickEvent.Phase.END || !closingOurs) return;
        closingOurs = false;
        if (Minecraft.m_91087_().f_91080_ == null) {
            UiSound.play(UiSound.CLOSE);
        }
    }
}
