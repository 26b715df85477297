package com.velvarix.social;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * The sign of a <em>Fish Pass</em> — a violet-to-cyan gradient tag with a
 * hover tooltip, marking a pass-holder in chat and the tab list.
 */
public final class PassMark {

    private PassMark() {}

    public static final String TEXT = "[FP]";

    // The gradient's end colours.
    private static final int FROM = 0xC97DFF; // 201,125,255
    private static final int TO   = 0x5FE0FF;  //  95,224,255

    /** The colour at {@code index} of the tag, interpolated across its length. */
    public static int colour(int index) {
        // Spreads t from 0 to 1 over the four characters: index 0 is FROM, index 3 is TO, and
        // index 1 is one third of the way.
        float t = TEXT.length() <= 1 ? 0f : (float) index / (TEXT.length() - 1);
        // Red runs from 201 toward 95; at t = 1/3 that gives 201 − 106/3 ≈ 165.67, which rounds to
        // 166.
        int r = Math.round(((FROM >> 16) & 0xFF) + (((TO >> 16) & 0xFF) - ((FROM >> 16) & 0xFF)) * t);
        int g = Math.round(((FROM >> 8) & 0xFF) + (((TO >> 8) & 0xFF) - ((FROM >> 8) & 0xFF)) * t);
        int b = Math.round((FROM & 0xFF) + ((TO & 0xFF) - (FROM & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** A small-font "FP" tag, one end colour per letter, with the pass hover. */
    public static net.minecraft.network.chat.MutableComponent small() {
        net.minecraft.network.chat.MutableComponent out = Component.m_237119_();
        String letters = "FP"; // the sign's letters — the tag's brackets are not part of it
        for (int i = 0; i < letters.length(); i++) {
            // With only two letters, the gradient reduces to its two end colours.
            int colour = i == 0 ? FROM : TO;
            out.m_7220_(Component.m_237113_(String.valueOf(letters.charAt(i)))
                    .m_130948_(Style.f_131099_.m_178520_(colour).m_131150_(Prefixes.FONT_SMALL)
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237115_("rank.velvarix.fishpass")))));
        }
        return out;
    }

    /** The chat tag: a hoverable gradient "[FP]". */
    public static net.minecraft.network.chat.MutableComponent chat() {
        MutableComponent out = Component.m_237119_();
        // One shared hover style; each character only adds its own colour on top of it.
        Style hover = Style.f_131099_.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                Component.m_237115_("rank.velvarix.fishpass")));
        for (int i = 0; i < TEXT.length(); i++) {
            out.m_7220_(Component.m_237113_(String.valueOf(TEXT.charAt(i)))
                    .m_130948_(hover.m_178520_(colour(i))));
        }
        return out;
    }
}
