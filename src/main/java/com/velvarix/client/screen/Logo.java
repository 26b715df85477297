package com.velvarix.client.screen;

import com.velvarix.VelvaRix;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The VelvaRix wordmark, drawn from a PNG image.
 *
 * The image is read from a plain classpath stream and registered as a {@link DynamicTexture}.
 */
@OnlyIn(Dist.CLIENT)
public final class Logo {
    private static final ResourceLocation ID = VelvaRix.id("logo_dynamic");
    private static final String PATH = "/assets/velvarix/textures/gui/logo.png";
    /** The sheet's own dimensions. */
    private static final int SHEET_W = 512;
    private static final int SHEET_H = 147;

    private static DynamicTexture texture;
    private static boolean failed;

    private Logo() {
    }

    /**
     * Loads at most once, like the loading background; a failure is never retried.
     */
    private static boolean ready() {
        if (texture != null) return true;
        if (failed) return false;

        try (InputStream in = Logo.class.getResourceAsStream(PATH)) {
            if (in == null) throw new IllegalStateException("no logo at " + PATH);

            NativeImage image = NativeImage.m_85058_(in);
            texture = new DynamicTexture(image);
            Minecraft.m_91087_().m_91097_().m_118495_(ID, texture);
            return true;
        } catch (Exception e) {
            // A missing image must not take the menu down with it; it is only logged once.
            failed = true;
            VelvaRix.LOGGER.warn("[VelvaRix] the wordmark could not be read: {}", e.toString());
            return false;
        }
    }

    /** The wordmark's height per unit of width. */
    public static float aspect() {
        return SHEET_H / (float) SHEET_W;
    }

    public static boolean failed() {
        return failed;
    }

    /**
     * @param centerX the horizontal centre, not the left edge
     * @param y       the top edge
     * @param width   the wordmark's width; height follows from {@link #aspect()}
     * @param alpha   0..1, clamped
     * @return the wordmark's height, also when nothing could be drawn
     */
    public static int draw(GuiGraphics graphics, int centerX, int y, int width, float alpha) {
        // The height is worked out before loading so callers can lay out around the wordmark even
        // when it is missing.
        int height = Math.round(width * aspect());
        if (!ready()) return height;

        int x = centerX - width / 2;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The tint carries the alpha and is reset after drawing so later draws are not faded.
        graphics.m_280246_(1, 1, 1, Mth.m_14036_(alpha, 0, 1));
        graphics.m_280411_(ID, x, y, width, height, 0, 0, SHEET_W, SHEET_H, SHEET_W, SHEET_H);
        graphics.m_280246_(1, 1, 1, 1);
        RenderSystem.disableBlend();
        return height;
    }

    /** The room kept above a panel for the wordmark. */
    public static final int ROOM = 40;

    /**
     * The top edge for a panel, centred in the space below {@link #ROOM}, kept at least 4 pixels
     * from the bottom and the top of the screen.
     */
    public static int fitTop(int screenH, int panelH) {
        // A 200-high screen with a 100-high panel gives (200-100-40)/2+40 = 70.
        int top = (screenH - panelH - ROOM) / 2 + ROOM;
        // Upper bound applied before the lower one, so when the panel is taller than the screen
        // the top still stays at 4.
        top = Math.min(top, screenH - panelH - 4);
        return Math.max(4, top);
    }

    /** The width a crowning wordmark is sized to, and the smallest height it is drawn at. */
    private static final int CROWN_W = 120;
    private static final int CROWN_MIN_H = 18;

    /**
     * The wordmark above a panel, shrunk to the space there and left out when it would be shorter
     * than {@link #CROWN_MIN_H}.
     */
    public static void crown(GuiGraphics graphics, int centerX, int panelTop) {
        // 120 wide gives a height of 35, shrunk to fit the space above the panel less a 6-pixel
        // gap.
        int h = Math.min(Math.round(CROWN_W * aspect()), panelTop - 6);
        if (h < CROWN_MIN_H) return;
        // Width follows the shrunk height so the proportions hold.
        int w = Math.round(h / aspect());
        // Pushed forward so it draws over what is already on screen.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0, 0, 50);
        draw(graphics, centerX, panelTop - 4 - h, w, 1f);
        graphics.m_280168_().m_85849_();
    }

    /** The wordmark with a title line under it, both above the panel. */
    public static void crown(GuiGraphics graphics, int centerX, int panelTop, Component title) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The title sits 11 above the panel and the wordmark is crowned 14 up, which is
        // TITLE_ROOM.
        graphics.m_280653_(font, title, centerX, panelTop - 11, -9449251);
        crown(graphics, centerX, panelTop - 14);
    }

    /** The room a title line takes above a panel. */
    public static final int TITLE_ROOM = 14;

    /** The wordmark bobbing gently up and down over time. */
    public static int drawFloating(GuiGraphics graphics, int centerX, int y, int width, float time) {
        // Bobs at most 2 pixels either way.
        int bob = Math.round(Mth.m_14031_(time * 1.4F) * 2.0F);
        return draw(graphics, centerX, y + bob, width, 1f);
    }
}
