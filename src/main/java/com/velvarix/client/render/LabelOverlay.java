package com.velvarix.client.render;

import com.velvarix.client.ClientCorpse;
import com.velvarix.client.WreckLabel;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Draws the labels that float over spots in the world, on the HUD, under the hotbar: the wreck
 * the course sends the player to ({@link WreckLabel}) and the player's own corpse
 * ({@link ClientCorpse}). Each is projected through {@link WorldLabels} at the HUD's scale.
 *
 * <p>After joining a world the labels fade in, so the first frames, projected before the camera
 * has settled, do not flash at the wrong place.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class LabelOverlay implements IGuiOverlay {
    public static final LabelOverlay INSTANCE = new LabelOverlay();

    /** How long the labels take to fade in after joining. */
    private static final long FADE_IN_MS = 400L;

    /** When the labels were first drawn in this world; 0 before that. */
    private static long since;

    private LabelOverlay() {}

    /** Called on leaving a world: the next one fades its labels in again. */
    public static void forget() {
        since = 0L;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !WorldLabels.available(g)) return;
        long now = Util.m_137550_();
        if (since == 0L) since = now;
        float alpha = Mth.m_14036_((now - since) / (float) FADE_IN_MS, 0f, 1f);
        if (alpha <= 0.01f) return;

        WorldLabels.begin(g);
        g.m_280246_(1f, 1f, 1f, alpha);
        try {
            WreckLabel.render(g, mc);
            ClientCorpse.render(g, mc);
        } finally {
            g.m_280246_(1f, 1f, 1f, 1f);
            WorldLabels.end(g);
        }
    }
}
