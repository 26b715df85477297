/*
 * Draws a flat button from filled rectangles: a hairline frame, a body colour, light and shade
 * strips, an animated tinted underline and centred shadowed text. The tinted and primary setters
 * return the button, so they chain after construction. The hover field keeps the animation state
 * between render calls; each render first updates it and then derives every colour and size from
 * its eased value.
 */
package com.velvarix.client.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Flat button with a dark hairline frame and an eased hover underline.
 *
 * <p>A {@code tint} colours the hover underline; {@link #primary()} gives the
 * button a stronger base and brighter text.
 */
public class BlockButton extends Button
{
    private int tint = 0xFF6FD0DD;
    private boolean primary;
    /**
     * Kept between render calls so the underline grows or shrinks from where it was last frame
     * instead of jumping.
     */
    private float hover;

    public BlockButton(int x, int y, int width, int height, Component message, OnPress onPress)
    {
        super(x, y, width, height, message, onPress, Button.f_252438_);
    }

    public BlockButton tinted(int colour)
    {
        this.tint = colour;
        return this;
    }

    public BlockButton primary()
    {
        this.primary = true;
        return this;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick)
    {
        // Lit needs f_93623_ set; then either m_274382_() or, while Ink.keyboardFocus() holds,
        // m_93696_() is enough.
        boolean lit = (this.m_274382_() || (Ink.keyboardFocus() && this.m_93696_())) && this.f_93623_;
        this.hover = Ink.approach(this.hover, lit, 0.12f);
        float ease = Ink.easeOut(this.hover);

        final int x = this.m_252754_();
        final int y = this.m_252907_();
        final int w = this.f_93618_;
        final int h = this.f_93619_;

        /* Base plate colour. */
        final int base = this.primary ? Ink.mix(0xFF1A2431, 0xFF12485C, 0.55f)
                                      : 0xFF1A2431;
        // When f_93623_ is false the body gets a fixed colour and ignores both the tint and the
        // ease.
        final int body = this.f_93623_
                ? Ink.mix(base, Ink.mix(base, this.tint, 0.16f), ease)
                : 0xFF131C26;

        /* 1px hairline — the whole of the frame. */
        final int hairline = 0xFF04070A;
        /* Top and left inner light. */
        final int catch_ = Ink.alpha(0xFFFFFFFF,
                this.f_93623_ ? 0.10f + 0.05f * ease : 0.05f);
        final int shade = Ink.alpha(0xFF000000, 0.35f);

        // Each rectangle paints over the one before, so the full-size hairline survives only as a
        // 1px border, and the shade strips overlap the catch light at the bottom-left and
        // top-right corners.
        g.m_280509_(x, y, x + w, y + h, hairline);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, body);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, catch_);
        g.m_280509_(x + 1, y + 1, x + 2, y + h - 1, catch_);
        g.m_280509_(x + 1, y + h - 3, x + w - 1, y + h - 1, shade);
        g.m_280509_(x + w - 3, y + 1, x + w - 1, y + h - 1, shade);

        /* Hover/focus: a short tinted underline rather than a brightened face. */
        if (ease > 0.01f)
        {
            // Example: w = 100 and ease = 0.5 give run = round(94 × 0.5) = 47 and from = x + 50 −
            // 23, so the underline spans x+27 to x+74.
            int run = Math.round((w - 6) * ease);
            int from = x + w / 2 - run / 2;
            g.m_280509_(from, y + h - 2, from + run, y + h - 1,
                    Ink.alpha(this.tint, 0.45f * ease));
            g.m_280509_(from, y + h - 3, from + run, y + h - 2,
                    Ink.alpha(this.tint, 0.14f * ease));
        }

        Font font = Minecraft.m_91087_().f_91062_;
        int colour = !this.f_93623_ ? 0xFF46586A
                : this.primary ? Ink.mix(0xFFA8ECF3, 0xFFFFFFFF, 0.25f + 0.35f * ease)
                               : Ink.mix(0xFF9DB0C0, 0xFFE9F1F6, ease);
        int textW = font.m_92852_(this.m_6035_());
        int tx = x + (w - textW) / 2;
        // Centres an 8px line of text: h = 20 puts the text top at y + 6.
        int ty = y + (h - 8) / 2;
        g.m_280614_(font, this.m_6035_(), tx, ty, colour, true);
    }
}
