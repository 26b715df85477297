package com.velvarix.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps VelvaRix screens fitting. Whenever a VelvaRix screen opens and the
 * current gui scale cannot fit it, the scale is lowered on the fly — and
 * restored once no VelvaRix screen is open. The player's options are never
 * touched.
 *
 * <p>A VelvaRix screen can ask for more room by implementing {@link Roomy}.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class GuiFit {

    public interface Roomy {
        int minGuiWidth();
        int minGuiHeight();
    }

    /** The smallest gui size every VelvaRix screen is fitted to. */
    public static final int MIN_W = 480;
    public static final int MIN_H = 300;

    private static boolean lowered;

    private GuiFit() {}

    private static boolean ours(Screen screen) {
        return screen != null && screen.getClass().getName().startsWith("com.velvarix.");
    }

    private static int fitting(Minecraft mc, Screen screen) {
        Window w = mc.m_91268_();
        int scale = (int) w.m_85449_();
        while (scale > 1 && (w.m_85441_() / scale < MIN_W || w.m_85442_() / scale < MIN_H)) scale--;
        if (screen instanceof Roomy roomy) {
            // A Roomy screen's extra demands may lower the scale further, but never below 2.
            while (scale > 2 && (w.m_85441_() / scale < roomy.minGuiWidth()
                    || w.m_85442_() / scale < roomy.minGuiHeight())) scale--;
        }
        return scale;
    }

    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!ours(event.getNewScreen())) return;
        int want = fitting(mc, event.getNewScreen());
        // The scale is only ever lowered here, never raised; the lowered flag records that a
        // restore is owed.
        if (want < (int) mc.m_91268_().m_85449_()) {
            mc.m_91268_().m_85378_(want);
            lowered = true;
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91268_() == null) return;
        Screen screen = mc.f_91080_;

        // Rechecked every tick, which catches window resizes while our screen is open; the screen
        // is re-initialised at the new scaled size so its layout matches.
        if (ours(screen)) {
            int want = fitting(mc, screen);
            if (want < (int) mc.m_91268_().m_85449_()) {
                mc.m_91268_().m_85378_(want);
                screen.m_6574_(mc, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
                lowered = true;
            }
        } else if (lowered) {
            // Leaving VelvaRix screens entirely: restore the player's scale.
            lowered = false;
            // The flag is cleared first, and then the window is resized to recompute the gui scale
            // from the player's own options.
            mc.m_5741_();
        }
    }
}
