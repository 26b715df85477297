package com.velvarix.client.widget;

import com.velvarix.VelvaRix;
import com.velvarix.client.ClientUiAudit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Text layout for client screens, keeping every string inside the width it
 * is given.
 *
 * <ul>
 *   <li>{@link #drawLeft} / {@link #drawRight} — a single line in a known
 *       column, anchored at the left edge, or at the right edge and growing
 *       leftwards.</li>
 *   <li>{@link #drawCentered} — a single line centred on its measured
 *       width.</li>
 *   <li>{@link #drawFitted} — a single line centred in a box it must never
 *       leave.</li>
 *   <li>{@link #drawWrapped} — body copy wrapped to a width and a line
 *       budget. Text past the budget is drawn one scale step smaller if that
 *       fits, otherwise the last line is cut with an ellipsis.</li>
 * </ul>
 *
 * <p>Text that has to be cut is reported to {@link ClientUiAudit} and gets an
 * overflow tooltip.
 */
@OnlyIn(Dist.CLIENT)
public final class Layout {
    private static final String ELLIPSIS = "…";

    private Layout() {}

    /** Draw {@code text} starting at {@code x}, cut to {@code maxWidth}.
     *  Returns the width actually drawn, so a caller can lay the next piece
     *  of text immediately after it. */
    public static int drawLeft(GuiGraphics g, Font font, Component text,
                               int x, int y, int maxWidth, int color) {
        return draw(g, font, text, x, y, maxWidth, color, Align.LEFT);
    }

    /** Draw {@code text} ending at {@code right}, cut so it can never reach
     *  past it. Returns the width actually drawn. */
    public static int drawRight(GuiGraphics g, Font font, Component text,
                                int right, int y, int maxWidth, int color) {
        return draw(g, font, text, right, y, maxWidth, color, Align.RIGHT);
    }

    /** Draw {@code text} centred on {@code centreX}, cut so it is never wider
     *  than {@code maxWidth}. */
    public static void drawCentered(GuiGraphics g, Font font, Component text,
                                    int centreX, int y, int maxWidth, int color) {
        draw(g, font, text, centreX, y, maxWidth, color, Align.CENTRE);
    }

    /**
     * Draw {@code text} letter by letter with {@code tracking} extra pixels
     * between glyphs.
     *
     * <p>Returns the advance of the drawn string. A string that cannot fit in
     * {@code maxWidth} falls back to {@link #draw}'s shrink-or-ellipsis path
     * without tracking.
     */
    public static int tracked(GuiGraphics g, Font font, Component text, int x, int y,
                              int maxWidth, int colour, int tracking) {
        String plain = text.getString();
        if (plain.isEmpty()) return 0;
        // Advance is the plain width plus one tracking gap between each pair of glyphs, none after
        // the last: five letters at 6px each with tracking 2 gives 30 + 2 * 4 = 38.
        int full = font.m_92895_(plain) + tracking * (plain.length() - 1);
        // Too wide once tracked, so tracking is dropped entirely and the shrink-or-ellipsis path
        // takes over; the return is then the untracked width actually drawn.
        if (full > maxWidth) return draw(g, font, text, x, y, maxWidth, colour, Align.LEFT);

        int cursor = x;
        // Each glyph is measured on its own, so any pair kerning the whole string would have had
        // is lost; the returned width is the precomputed total, not the cursor travel.
        for (int i = 0; i < plain.length(); i++) {
            String glyph = plain.substring(i, i + 1);
            g.m_280056_(font, glyph, cursor, y, colour, false);
            cursor += font.m_92895_(glyph) + tracking;
        }
        return full;
    }

    /** The advance {@link #tracked} would produce, for measuring a string in
     *  a table before deciding where the next column starts. */
    public static int trackedWidth(Font font, Component text, int tracking) {
        String plain = text.getString();
        // Must stay the same formula as in tracked, or tables measured with this will misplace the
        // next column.
        return plain.isEmpty() ? 0 : font.m_92895_(plain) + tracking * (plain.length() - 1);
    }

    private static final Set<String> SHRANK = ConcurrentHashMap.newKeySet();

    private enum Align { LEFT, RIGHT, CENTRE }

    /** Record text that had to give with
     *  {@link com.velvarix.client.ClientUiAudit}, and log it once per
     *  distinct string, for at most 500 strings. */
    private static void report(FormattedText text, int wouldBeAt) {
        String message = text.getString();
        ClientUiAudit.note(message, wouldBeAt);
        // The audit note is made every time; only the log line is deduplicated. Once the set holds
        // 500 entries, new strings are still added but never logged, so the set keeps growing with
        // each distinct string.
        if (!SHRANK.add(message) || SHRANK.size() > 500) return;

        // A null current screen means the text is being drawn on the HUD.
        Screen screen = Minecraft.m_91087_().f_91080_;
        VelvaRix.LOGGER.warn("[VelvaRix] text does not fit {}px on {}: \"{}\"",
                wouldBeAt, screen == null ? "HUD" : screen.getClass().getSimpleName(), message);
    }

    /** Resolved text: the sequence to draw, the scale it is drawn at, its
     *  width at that scale, and whether it was cut. */
    private record Fitted(FormattedCharSequence text, float scale, int width, boolean cut) {}

    /**
     * Size {@code text} into {@code maxWidth}: full size if it fits, one
     * scale-step smaller if that fits, and only then an ellipsis.
     *
     * <p>The step comes from {@link #smaller}, which keeps the shrunk text on
     * whole framebuffer pixels.
     */
    private static Fitted fit(Font font, FormattedText text, int maxWidth) {
        // Width is measured at full size in GUI pixels; every later comparison is against this
        // value.
        int full = font.m_92852_(text);
        if (full <= maxWidth) {
            return new Fitted(Language.m_128107_().m_5536_(text), 1.0f, full, false);
        }
        float step = smaller();
        // A step of 0 means no smaller crisp scale exists, so the shrink is skipped and the text
        // goes straight to the ellipsis.
        if (step > 0f && full * step <= maxWidth) {
            // Stored width is the rounded scaled width, e.g. 120px at 0.75 gives 90, which is what
            // the caller anchors on.
            return new Fitted(Language.m_128107_().m_5536_(text), step,
                    Math.round(full * step), false);
        }

        // Reporting happens only on the ellipsis path; shrunk text is not counted as overflowing.
        report(text, maxWidth);
        FormattedCharSequence cut = ellipsis(font, text, maxWidth);
        // Cut text is never wider than maxWidth, even if the ellipsis alone is wider than the
        // room.
        return new Fitted(cut, 1f, Math.min(maxWidth, font.m_92724_(cut)), true);
    }

    /** One whole framebuffer pixel per GUI pixel less than the current GUI
     *  scale, as a scale factor; 0 when that would leave fewer than two. */
    private static float smaller() {
        // GUI scale is floored at 1 so the division below never goes by zero or a fraction.
        double scale = Math.max(1, Minecraft.m_91087_().m_91268_().m_85449_());
        double down = Math.floor(scale) - 1.0;
        // At GUI scale 4 this gives 3/4 = 0.75; at scale 3 or below it gives 0, since fewer than
        // two framebuffer pixels per GUI pixel would make the text unreadable.
        return down < 2 ? 0f : (float) (down / scale);
    }

    private static FormattedCharSequence ellipsis(Font font, FormattedText text, int maxWidth) {
        // The ellipsis takes the outer style of a Component so it matches colour and weight; plain
        // FormattedText gets the empty style.
        Style style = text instanceof Component c ? c.m_7383_() : Style.f_131099_;
        int room = maxWidth - font.m_92895_(ELLIPSIS);
        // When the ellipsis alone fills the width, only the ellipsis is drawn, which may still be
        // wider than maxWidth.
        if (room <= 0) {
            return Language.m_128107_().m_5536_(FormattedText.m_130762_(ELLIPSIS, style));
        }
        FormattedText head = font.m_92854_(text, room);
        return Language.m_128107_().m_5536_(
                FormattedText.m_130773_(head, FormattedText.m_130762_(ELLIPSIS, style)));
    }

    /** Draw a {@link #fit}-sized sequence at {@code x},{@code y} (top-left of
     *  the full-size box), scaled only if it shrank. */
    private static void drawFit(GuiGraphics g, Font font,
                                Fitted fitted, int x, int y, int color) {
        if (fitted.scale() >= 1f) {
            g.m_280649_(font, fitted.text(), x, y, color, false);
            return;
        }
        // Centre the shrunk text vertically within the full-size line.
        int lift = Math.round((font.f_92710_ - font.f_92710_ * fitted.scale()) / 2f);
        // Push and pop must stay paired, or the scale leaks into everything drawn after.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y + lift, 0f);
        g.m_280168_().m_85841_(fitted.scale(), fitted.scale(), 1f);
        g.m_280649_(font, fitted.text(), 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /** A wrapped block after fitting: the rows to draw, and a last row
     *  already cut to the available width if the block had to shorten. */
    private record Wrapped(List<FormattedCharSequence> rows,
                           FormattedCharSequence tail,
                           int tailWidth) {}

    private static Wrapped wrap(Font font, Component text, int maxWidth, int maxLines) {
        // Splitting uses the empty style as the base, so wrapping follows only the styles inside
        // the text.
        List<FormattedText> split = font.m_92865_()
                .m_92414_(text, maxWidth, Style.f_131099_);

        List<FormattedCharSequence> rows = new ArrayList<>();
        if (split.size() <= maxLines) {
            // Every row was wrapped at maxWidth, so every row fits by
            // construction.
            for (FormattedText row : split) rows.add(Language.m_128107_().m_5536_(row));
            return new Wrapped(rows, null, 0);
        }

        // The line budget ran out. Keep the rows that fit and join the rest
        // into one last line, cut with an ellipsis.
        report(text, maxWidth);
        // All but the last budgeted row are kept as wrapped; the last row holds everything left
        // over.
        for (int i = 0; i < maxLines - 1; i++) {
            rows.add(Language.m_128107_().m_5536_(split.get(i)));
        }
        List<FormattedText> rest = new ArrayList<>();
        for (int i = maxLines - 1; i < split.size(); i++) {
            // Rows are joined with a single space, because the splitter removed the break between
            // them.
            if (!rest.isEmpty()) rest.add(FormattedText.m_130775_(" "));
            rest.add(split.get(i));
        }
        FormattedCharSequence tail = ellipsis(font, FormattedText.m_130768_(rest), maxWidth);
        return new Wrapped(rows, tail, font.m_92724_(tail));
    }

    /**
     * Draw {@code text} wrapped to {@code maxWidth}, as at most
     * {@code maxLines} rows starting at {@code x},{@code y}.
     *
     * <p>If the text fits in {@code maxLines} it is drawn left-aligned at full
     * size. Otherwise it is shrunk first and only then ended with an ellipsis
     * on the last row.
     *
     * @return the height of the block plus a 3px gap, so a caller can place
     *         whatever follows without guessing at the line height.
     */
    public static int drawWrapped(GuiGraphics g, Font font, Component text,
                                  int x, int y, int maxWidth, int maxLines,
                                  int color) {
        // A zero or negative budget draws nothing and takes no height.
        if (maxWidth <= 0 || maxLines <= 0) return 0;

        // The shrink is tried first; it returns -1 when the text already fits in maxLines, or when
        // shrinking does not help.
        int smaller = smallerWrap(g, font, text, x, y, maxWidth, maxLines, color, false);
        if (smaller >= 0) return smaller;

        Wrapped wrapped = wrap(font, text, maxWidth, maxLines);
        final int step = font.f_92710_;
        for (int i = 0; i < wrapped.rows().size(); i++) {
            g.m_280649_(font, wrapped.rows().get(i), x, y + i * step, color, false);
        }
        // Height is rows used times line height plus the 3px gap, so short text takes less than
        // the full budget.
        if (wrapped.tail() == null) return wrapped.rows().size() * step + 3;

        int end = y + wrapped.rows().size() * step;
        g.m_280649_(font, wrapped.tail(), x, end, color, false);
        // The cut hides the rest of the text; the hover gives it back.
        OverflowTips.mark(g, x, y, maxWidth, maxLines * step, text);
        // A cut block always reports the full budget of maxLines rows.
        return maxLines * step + 3;
    }

    /**
     * Centred analogue of {@link #drawWrapped}, for narrow cards.
     */
    public static int drawWrappedCentered(GuiGraphics g, Font font, Component text,
                                          int centreX, int y, int maxWidth,
                                          int maxLines, int color) {
        if (maxWidth <= 0 || maxLines <= 0) return 0;

        int smaller = smallerWrap(g, font, text, centreX, y, maxWidth, maxLines, color, true);
        if (smaller >= 0) return smaller;

        Wrapped wrapped = wrap(font, text, maxWidth, maxLines);
        final int step = font.f_92710_;
        for (int i = 0; i < wrapped.rows().size(); i++) {
            FormattedCharSequence row = wrapped.rows().get(i);
            // Rows are centred the same way as originFor, so odd widths bias left by half a pixel
            // rather than right.
            g.m_280649_(font, row, centreX - Math.max(0, font.m_92724_(row) - 1) / 2,
                    y + i * step, color, false);
        }
        if (wrapped.tail() == null) return wrapped.rows().size() * step + 3;

        int end = y + wrapped.rows().size() * step;
        g.m_280649_(font, wrapped.tail(), centreX - Math.max(0, wrapped.tailWidth() - 1) / 2, end, color, false);
        // The cut hides the rest of the text; the hover gives it back.
        OverflowTips.mark(g, centreX - maxWidth / 2, y, maxWidth, maxLines * step, text);
        return maxLines * step + 3;
    }

    /**
     * Draw the block one scale step smaller when it overflows
     * {@code maxLines} at full size but fits once shrunk.
     *
     * @return the height used plus a 3px gap, or {@code -1} if the shrink
     *         path does not apply and nothing was drawn.
     */
    private static int smallerWrap(GuiGraphics g, Font font, Component text,
                                   int x, int y,
                                   int maxWidth, int maxLines, int color, boolean centred) {
        // This full-size split repeats the one in wrap; text that fits at full size is left to the
        // caller.
        if (font.m_92865_().m_92414_(text, maxWidth, Style.f_131099_).size() <= maxLines) return -1;
        float step = smaller();
        if (step <= 0f) return -1;
        // Width and line budget both grow by 1/step in scaled space: at 0.75, 100px and 3 lines
        // become 133px and 4 lines.
        int wide    = (int) Math.floor(maxWidth / step);
        int budget  = (int) Math.floor(maxLines / step);
        List<FormattedText> split = font.m_92865_().m_92414_(text, wide, Style.f_131099_);
        if (split.size() > budget) return -1;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(step, step, 1f);
        for (int i = 0; i < split.size(); i++) {
            FormattedCharSequence row = Language.m_128107_().m_5536_(split.get(i));
            int rx = centred ? -Math.max(0, font.m_92724_(row) - 1) / 2 : 0;
            // Row positions are in unscaled units, since the pose scale shrinks them along with
            // the glyphs.
            g.m_280649_(font, row, rx, i * font.f_92710_, color, false);
        }
        g.m_280168_().m_85849_();
        // Returned height is in GUI pixels after scaling, plus the same 3px gap.
        return Math.round(split.size() * font.f_92710_ * step) + 3;
    }

    private static int draw(GuiGraphics g, Font font, Component text,
                            int anchor, int y, int maxWidth, int color, Align align) {
        // A zero or negative width draws nothing, reports nothing and returns 0.
        if (maxWidth <= 0) return 0;

        Fitted fitted = fit(font, text, maxWidth);
        int drawX = originFor(anchor, fitted.width(), align);
        drawFit(g, font, fitted, drawX, y, color);
        if (fitted.cut()) {
            // The hidden end comes back through a tooltip over the drawn text.
            OverflowTips.mark(g, drawX, y - 1, fitted.width(), font.f_92710_ + 1, text);
        }
        return fitted.width();
    }

    /**
     * The left edge of a string {@code width} wide at {@code anchor}.
     *
     * <p>Centred text starts at {@code anchor - (width - 1) / 2}, so odd
     * widths do not sit a pixel off-centre.
     */
    private static int originFor(int anchor, int width, Align align) {
        return switch (align) {
            case LEFT  -> anchor;
            case RIGHT -> anchor - width;
            case CENTRE -> anchor - Math.max(0, width - 1) / 2;
        };
    }

    /**
     * A {@code label ... value} row: value right-anchored at {@code x+width},
     * label truncated to fit beside it.
     */
    public static void row(GuiGraphics g, Font font, Component label, Component value,
                           int x, int y, int width, int labelColor, int valueColor) {
        final int gap = 6;
        // The value is held at least 20px short of the row width, which leaves the label some
        // room; a value wider than that is cut too.
        int valueBudget = Math.min(font.m_92852_(value), Math.max(0, width - 20));
        int drawn = drawRight(g, font, value, x + width, y, valueBudget, valueColor);
        // The label gets what the value leaves, less a 6px gap; a zero or negative remainder draws
        // no label.
        drawLeft(g, font, label, x, y, width - drawn - gap, labelColor);
    }

    /** Draw {@code text} left-aligned at {@code x}, shrunk or cut to
     *  {@code width}. */
    public static void drawFittedLeft(GuiGraphics g, Font font, Component text,
                                      int x, int y, int width, int color) {
        draw(g, font, text, x, y, width, color, Align.LEFT);
    }

    /** Shrink-then-ellipsise horizontally, then centre in the box. */
    public static void drawFitted(GuiGraphics g, Font font, Component text,
                                  int x, int y, int width, int height, int color) {
        if (width <= 0) return;

        Fitted fitted = fit(font, text, width);
        // One pixel below the font height is left out, so glyphs sit visually centred rather than
        // above the blank bottom row.
        int lineHeight = font.f_92710_ - 1;
        drawFit(g, font, fitted,
                x + (width - fitted.width()) / 2,
                y + (height - lineHeight) / 2, color);
        if (fitted.cut()) OverflowTips.mark(g, x, y, width, height, text);
    }

    // ---- page geometry --------------------------------------------------

    /** The narrowest the sidebar gets. */
    public static final int SIDEBAR_MIN = 64;

    public static int contentX(int screenW, int maxSidebar, int margin) {
        return sidebarFor(screenW, maxSidebar) + margin * 2;
    }

    /** The sidebar's width: a fifth of the screen, clamped between
     *  {@link #SIDEBAR_MIN} and {@code maxSidebar}. */
    public static int sidebarFor(int screenW, int maxSidebar) {
        // If maxSidebar is below SIDEBAR_MIN the clamp result follows Mth.clamp ordering, so
        // maxSidebar should be at least 64.
        return Mth.m_14045_(screenW / 5, SIDEBAR_MIN, maxSidebar);
    }

    /**
     * The width a screen lays its cards out in: from {@code contentX} to the
     * right margin, never less than 80.
     */
    public static int contentWidth(int screenW, int contentX, int margin) {
        return Math.max(80, screenW - contentX - margin);
    }

    // ---- pagination -------------------------------------------------------

    /** How many {@code rowHeight} rows fit between {@code top} and
     *  {@code bottom}. Never less than one. */
    public static int rowsThatFit(int top, int bottom, int rowHeight) {
        // rowHeight must not be zero. A negative span still yields one row.
        return Math.max(1, (bottom - top) / rowHeight);
    }

    /** {@code scroll} pinned into {@code [0, max(0, total - visible)]}. */
    public static int clampScroll(int scroll, int total, int visible) {
        // When everything is visible, the range collapses to 0.
        return Math.max(0, Math.min(scroll, Math.max(0, total - visible)));
    }

    /**
     * A fraction bar: {@code background}, then {@code fill} over the fraction,
     * clamped to {@code [0, 1]}.
     */
    public static void bar(GuiGraphics g, int x, int y, int width, int height,
                           float fraction, int background, int fill) {
        if (width <= 0) return;
        float clamped = Math.max(0f, Math.min(1f, fraction));
        g.m_280509_(x, y, x + width, y + height, background);
        // The fill is drawn over the background, so a fraction of 0 leaves a zero-width fill and
        // only background shows.
        g.m_280509_(x, y, x + Math.round(width * clamped), y + height, fill);
    }

    // ---- display-size text ----------------------------------------------

    /**
     * Draw text larger than default, at the scale {@link #crisp} resolves
     * {@code scale} to, so the glyphs land on whole framebuffer pixels.
     */
    public static void display(GuiGraphics g, Font font, Component text,
                               int x, int y, float scale, int colour, int shadow) {
        float sharp = crisp(scale);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(sharp, sharp, 1f);
        g.m_280614_(font, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /** The largest scale up to {@code requested} that sits on whole
     *  framebuffer pixels at the current GUI scale, and never below one
     *  framebuffer pixel per GUI pixel. */
    public static float crisp(float requested) {
        double gui = Math.max(1.0, Minecraft.m_91087_().m_91268_().m_85449_());
        // Rounds down to whole framebuffer pixels, at least one: requested 1.6 at GUI scale 3
        // gives floor(4.8) = 4, so 4/3.
        double steps = Math.max(1.0, Math.floor(requested * gui));
        return (float) (steps / gui);
    }

    /** Width of {@code text} as {@link #display} draws it. */
    public static int displayWidth(Font font, Component text, float scale) {
        return Math.round(font.m_92852_(text) * crisp(scale));
    }

    public static int displayHeight(Font font, float scale) {
        return Math.round(font.f_92710_ * crisp(scale));
    }

    /** Width a caption occupies for layout purposes, at most
     *  {@code maxWidth}. */
    public static int widthOf(Font font, Component text, int maxWidth) {
        if (maxWidth <= 0) return 0;
        return Math.min(maxWidth, font.m_92852_(text));
    }
}
