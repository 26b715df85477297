package com.velvarix.client.screen;

import com.velvarix.VelvaRix;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The loading screen's background picture.
 *
 * It is drawn covering the window (scaled up, centre cropped) rather than stretched to it, so the
 * picture keeps its proportions however wide the window is.
 */
@OnlyIn(Dist.CLIENT)
public final class LoadingArt {
    private static final ResourceLocation ID = VelvaRix.id("loading_sea");
    private static final String PATH = "/assets/velvarix/textures/gui/loading_sea.png";

    /** The size of the picture, 1920x1080. */
    private static final int ART_W = 1920;
    private static final int ART_H = 1080;

    private static DynamicTexture texture;
    private static boolean failed;

    private LoadingArt() {
    }

    /**
     * Loads at most once: after a success the texture is reused, and after a failure it is never
     * retried.
     */
    private static boolean ready() {
        if (texture != null) return true;
        if (failed) return false;
        try (InputStream in = LoadingArt.class.getResourceAsStream(PATH)) {
            if (in == null) throw new IllegalStateException("no background at " + PATH);

            NativeImage image = NativeImage.m_85058_(in);
            texture = new DynamicTexture(image);
            // Registered under ID so the draw call below can find the texture by that name.
            Minecraft.m_91087_().m_91097_().m_118495_(ID, texture);
            return true;
        } catch (Exception e) {
            // A missing picture is only logged once; later calls report nothing to show.
            failed = true;
            VelvaRix.LOGGER.warn("[VelvaRix] the loading background could not be read: {}", e.toString());
            return false;
        }
    }

    /**
     * Draws the picture over the whole window, scaled so that both sides are covered and centred.
     *
     * @return {@code false} while there is nothing to show, so the caller draws its own backing
     */
    public static boolean cover(GuiGraphics graphics, int width, int height) {
        if (!ready()) return false;

        // The larger ratio covers both sides; a 1280x1024 window gives max(0.667, 0.948) = 0.948,
        // so 1820x1024 is drawn and about 270 pixels are cropped on each side.
        float scale = Math.max(width / (float) ART_W, height / (float) ART_H);
        int drawW = Math.round(ART_W * scale);
        int drawH = Math.round(ART_H * scale);
        // Negative when the picture overflows, which centres the crop.
        int x = (width - drawW) / 2;
        int y = (height - drawH) / 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280411_(ID, x, y, drawW, drawH, 0, 0, ART_W, ART_H, ART_W, ART_H);
        RenderSystem.disableBlend();
        return true;
    }
}
