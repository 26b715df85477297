package com.velvarix.client;

import com.velvarix.client.cinema.Cinema;
import com.velvarix.client.screen.OceanBackground;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Covers the screen with a deep-ocean backdrop while the client waits for the
 * opening, unless a cinematic is playing.
 */
@OnlyIn(Dist.CLIENT)
public final class OpeningCurtain implements IGuiOverlay {

    public static final OpeningCurtain INSTANCE = new OpeningCurtain();

    /** True once more than five seconds have passed since the given time. */
    static boolean joinExpired(long since) {
        // This 5 second window is separate from and much shorter than PATIENCE_MS, which is 30
        // seconds.
        return System.currentTimeMillis() - since > 5_000L;
    }

    /** How long the curtain waits before giving up, in milliseconds. */
    public static final long PATIENCE_MS = 30_000L;

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        // A playing cinematic takes precedence; the curtain stays hidden even while the opening is
        // still awaited.
        if (Cinema.active())
            return;
        if (!ClientPacketHandler.openingAwaited())
            return;
        // The solid fill sits beneath the ocean backdrop so nothing of the world shows through if
        // the backdrop leaves gaps.
        g.m_280509_(0, 0, width, height, 0xFF071019);
        OceanBackground.deep(g, width, height);
    }

    /** True while the client is still waiting for the opening. */
    public static boolean running() {
        return ClientPacketHandler.openingAwaited();
    }

    /** True once we have held for longer than the patience window. */
    static boolean expired(long since) {
        return System.currentTimeMillis() - since > PATIENCE_MS;
    }

    private OpeningCurtain() {
    }
}
