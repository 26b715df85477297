package com.velvarix.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where the next line of the top of the screen may be written.
 *
 * <p>HUD elements stacked from the top claim their lines here; the cursor is reset at the
 * start of each GUI frame.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class TopStack {

    private static final int TOP = 4;
    private static final int GAP = 3;

    private static int cursor = TOP;

    private TopStack() {
    }

    @SubscribeEvent
    public static void onFrame(RenderGuiEvent.Pre event) {
        // Reset at the start of every GUI frame; lines claimed last frame do not carry over.
        cursor = TopStack.TOP;
    }

    /** Y at which the next claimed line begins. */
    public static int peek() {
        // Reads the cursor without claiming space; TargetFrame uses it to sit below the lines
        // already claimed this frame.
        return cursor;
    }

    /** Claim the next line's space; returns its y. */
    public static int reserve(int height) {
        int y = cursor;
        // Each claim adds its height plus GAP: from 4, a 10-high line moves the cursor to 17.
        cursor += height + GAP;
        return y;
    }
}
