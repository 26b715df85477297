package com.velvarix.client.widget;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Parses <code>"text [word]"</code> into two-tone text: bracketed words take an
 * accent colour, everything else the base.
 */
@OnlyIn(Dist.CLIENT)
public final class Marked {

    private Marked() {}

    /**
     * Builds the two-tone component. An unclosed bracket marks the rest of the
     * text; colours are used without their alpha byte.
     */
    public static MutableComponent of(String text, int base, int accent) {
        // An empty string yields an empty component; "a [b" gives "a " in the base colour and "b"
        // in the accent.
        MutableComponent out = Component.m_237119_();
        int at = 0;
        while (at < text.length()) {
            int open = text.indexOf('[', at);
            if (open < 0) {
                out.m_7220_(plain(text.substring(at), base));
                break;
            }
            if (open > at) {
                out.m_7220_(plain(text.substring(at, open), base));
            }
            int close = text.indexOf(']', open + 1);
            String marked = close < 0 ? text.substring(open + 1) : text.substring(open + 1, close);
            out.m_7220_(plain(marked, accent));
            // Resuming past the closing bracket drops both brackets from the output; with none
            // left, the loop ends.
            at = close < 0 ? text.length() : close + 1;
        }
        return out;
    }

    private static MutableComponent plain(String text, int colour) {
        // The alpha byte is masked off, so only the RGB part of the colour is applied.
        return Component.m_237113_(text).m_130938_(s -> s.m_178520_(colour & 0x00FFFFFF));
    }
}
