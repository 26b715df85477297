package com.velvarix.client.widget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

/**
 * Single-line {@link EditBox} whose placeholder always fits the box, ellipsising it
 * instead of letting a long hint run off the right edge.
 */
public class FitEditBox extends EditBox {
    private static final String ELLIPSIS = "\u2026";

    private final Font font;
    /** The full, unclipped hint; fitted against the live width on every change. */
    private Component fullHint;

    public FitEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
        this.font = font;
    }

    @Override
    public void m_257771_(Component hint) {
        // The unclipped hint is kept so later width changes fit from the full text, not from an
        // already ellipsised one.
        this.fullHint = hint;
        super.m_257771_(fit(hint));
    }

    @Override
    public void m_93674_(int width) {
        super.m_93674_(width);
        // A width change refits the stored full hint, so widening the box can bring back text that
        // an earlier fit had cut.
        if (fullHint != null) super.m_257771_(fit(fullHint));
    }

    /** Clips {@code hint} to the widget's text width and appends the ellipsis when it overflows. */
    private Component fit(Component hint) {
        if (hint == null) return null;
        // Two pixels are held back from the inner width so the fitted hint never touches the right
        // edge; a zero or negative room returns the hint as it is.
        int room = m_94210_() - 2;
        if (room <= 0 || font.m_92852_(hint) <= room) return hint;
        int dots = font.m_92895_(ELLIPSIS);
        // The head is clipped to the room left after the ellipsis, floored at zero so a very
        // narrow box still yields a (possibly empty) head.
        FormattedText head = font.m_92854_(hint, Math.max(0, room - dots));
        // Trailing spaces are dropped before the ellipsis, and the hint's style is copied onto the
        // new component.
        return Component.m_237113_(head.getString().stripTrailing() + ELLIPSIS)
                .m_130948_(hint.m_7383_());
    }
}
