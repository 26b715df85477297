package com.velvarix.client.widget;

import com.velvarix.client.FCKeys;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A key cap: a small drawn key showing a binding's name. Names come from {@link FCKeys}.
 */
@OnlyIn(Dist.CLIENT)
public final class KeyCap {
    /** Height of a cap in GUI pixels. */
    public static final int H = 12;

    private KeyCap() {}

    /** What a cap prints: the rebindable key's name. */
    public static Component label(KeyMapping key) {
        InputConstants.Key in = key.getKey();
        // Mouse buttons 0 to 2 get the guide's own short names; other buttons fall back to the
        // mapping's translated name.
        if (in.m_84868_() == InputConstants.Type.MOUSE) {
            return switch (in.m_84873_()) {
                case 0 -> Component.m_237115_("guide.velvarix.key.lmb");
                case 1 -> Component.m_237115_("guide.velvarix.key.rmb");
                case 2 -> Component.m_237115_("guide.velvarix.key.mmb");
                default -> key.m_90863_();
            };
        }
        Component name = FCKeys.label(in);
        String s = name.getString();
        // One-to-two-letter keys are set in capitals; longer names keep their own casing.
        return s.length() <= 2 ? Component.m_237113_(s.toUpperCase(Locale.ROOT)) : name;
    }

    public static int width(Font font, Component label) {
        // Label width plus 7 for the border and padding, never narrower than a square cap.
        return Math.max(H, font.m_92852_(label) + 7);
    }

    /**
     * Draws one cap with its top-left at {@code (x, y)} and returns its width.
     */
    public static int draw(GuiGraphics g, Font font, int x, int y, Component label, int accent) {
        final int INK = 0xFF04070A;   // outline
        final int PANEL = 0xFF24303F; // face
        final int BASE = 0xFF131C26;  // darker bottom band
        final int LABEL = 0xFFE9F1F6; // label text
        int w = width(font, label);
        int h = H;
        // Outline with cut corners.
        g.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, INK);
        g.m_280509_(x, y + 1, x + w, y + h - 1, INK);
        g.m_280509_(x + 1, y, x + w - 1, y + 1, INK);
        // Face, a darker bottom band and an inner top highlight so the cap reads as a shape.
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 2, PANEL);
        // Drawn after the face, so the bottom band overwrites the face's lower row.
        g.m_280509_(x + 1, y + h - 3, x + w - 1, y + h - 1, BASE);
        g.m_280509_(x + 2, y + 1, x + w - 2, y + 2, Ink.alpha(-1, 0.16f));
        // Accent-tinted side edges.
        g.m_280509_(x + 1, y + 1, x + 2, y + h - 3, Ink.alpha(accent, 0.55f));
        g.m_280509_(x + w - 2, y + 1, x + w - 1, y + h - 3, Ink.alpha(accent, 0.55f));
        int tw = font.m_92852_(label);
        // The +1 rounds the centring of odd leftover widths toward the right.
        g.m_280614_(font, label, x + (w - tw + 1) / 2, y + 2, LABEL, false);
        return w;
    }

    /**
     * One piece of a row: plain text, or a label drawn as a key cap.
     */
    public record Part(Component text, boolean key) {
        public static Part key(KeyMapping mapping) {
            return new Part(label(mapping), true);
        }

        public static Part text(Component component) {
            return new Part(component, false);
        }

        /** A keycap holding anything but a bound key -- a launcher's +/-, say. */
        public static Part cap(Component label) {
            return new Part(label, true);
        }

        public static Part text(String key) {
            return new Part(Component.m_237115_(key), false);
        }
    }

    /** A row's width, for centring it. */
    public static int rowWidth(Font font, List<Part> parts) {
        int w = 0;
        for (int i = 0; i < parts.size(); i++) {
            Part p = parts.get(i);
            if (i > 0) {
                // The 4-pixel gap must match the one in row() so a centred row lands where it is
                // measured.
                w += 4;
            }
            w += p.key() ? width(font, p.text()) : font.m_92852_(p.text());
        }
        return w;
    }

    /** Draws a row left-justified at {@code (x, y)}, and returns its width. */
    public static int row(GuiGraphics g, Font font, int x, int y, List<Part> parts, int textColor, int accent) {
        int at = x;
        for (int i = 0; i < parts.size(); i++) {
            Part p = parts.get(i);
            if (i > 0) {
                at += 4;
            }
            if (p.key()) {
                at += draw(g, font, at, y, p.text(), accent);
            } else {
                // Text is offset 2 pixels down to sit on the cap's label line.
                g.m_280614_(font, p.text(), at, y + 2, textColor, false);
                at += font.m_92852_(p.text());
            }
        }
        return at - x;
    }
}
