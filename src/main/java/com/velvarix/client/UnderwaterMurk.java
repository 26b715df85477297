package com.velvarix.client;

import com.velvarix.client.render.Vignette;
import com.velvarix.item.DiveSuit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Darkens the screen while the player's eyes are under water in first
 * person. A dive suit's vision clears it; missing suit pieces make it a
 * little murkier again.
 */
@OnlyIn(Dist.CLIENT)
public final class UnderwaterMurk implements IGuiOverlay {
    private UnderwaterMurk() {}

    public static final UnderwaterMurk INSTANCE = new UnderwaterMurk();

    /** 0 – 1: 1 is opaque, 0 is clear. Lerped so entering and leaving water fades. */
    private float shown;

    /** How murky the water looks for the worn suit: fully murky without a
     *  suit, clearer with more vision, slightly darker for missing pieces. */
    private static float murk(DiveSuit.Worn worn) {
        // No suit or no pieces worn gives full murk.
        if (worn.suit() == null || worn.pieces() <= 0) return 1f;
        float v = worn.suit().vision();
        // Vision is capped at 22; for example vision 11 gives base 0.86 - 0.29 = 0.57.
        float k = Math.min(1f, v / 22f);
        float base = 0.86f - 0.58f * k;
        // Each missing piece adds murk; 2 of 4 pieces adds 0.06.
        float completeness = Math.min(1f, (float) worn.pieces() / worn.suit().parts());
        return Mth.m_14036_(base + (1f - completeness) * 0.12f, 0f, 1f);
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Nothing is drawn while the HUD is hidden.
        if (player == null || mc.f_91066_.f_92062_) return;

        boolean under = player.m_204029_(FluidTags.f_13131_)
                && !player.m_7500_()
                && !player.m_5833_()
                && mc.f_91066_.m_92176_().m_90612_();

        float want = under ? murk(DiveSuit.worn(player)) : 0f;
        // Murk jumps straight up on entering water and eases out by 12% of the gap per frame, so
        // the fade depends on frame rate.
        shown = want > shown ? want : shown + (want - shown) * 0.12f; // quick in, slow out
        // Below 0.01 the tint is skipped; the mask view still draws every frame.
        if (shown >= 0.01f) drawMurk(g, width, height);
        MaskView.render(g, mc, width, height);
    }

    private void drawMurk(GuiGraphics g, int width, int height) {
        // Deep, cool, flat tint over the whole screen.
        int rgb = 0x06181E;
        // Full murk gives alpha 205 of 255, so the screen is never fully black.
        int a = Math.round(205 * shown);
        g.m_280509_(0, 0, width, height, (a << 24) | rgb);
        // A darker ring at the screen edge.
        int ringA = Math.round(50 * shown);
        Vignette.ring(g, width, height, Math.min(width, height) / 2, ringA, 0x041014);
    }
}
