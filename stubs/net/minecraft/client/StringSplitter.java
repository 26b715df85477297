// Stand-in for the host: measures and wraps text with a per-codepoint width.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures text by adding up a supplied width for each codepoint and wraps it greedily at spaces
 * and line breaks. Unlike the game's splitter, it measures section-sign formatting codes as
 * ordinary characters instead of skipping them.
 */
public class StringSplitter {
    public static final float ADVANCE = 6.0f;
    private final WidthProvider widths;

    public StringSplitter(WidthProvider widths) { this.widths = widths; }

    public float m_92353_(String text) {
        float w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp != '\n') w += widths.m_92515_(cp, Style.f_131099_);
            i += Character.charCount(cp);
        }
        return w;
    }

    public float m_92384_(FormattedText text) { return text == null ? 0 : m_92353_(text.getString()); }

    public float m_92336_(FormattedCharSequence text) {
        float[] w = {0};
        text.m_13731_((index, style, cp) -> { w[0] += widths.m_92515_(cp, style); return true; });
        return w[0];
    }

    /** The longest head of the text that fits the width. */
    public String m_92364_(String text, int width, Style style) {
        float w = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            float next = w + widths.m_92515_(cp, style);
            if (next > width) break;
            w = next;
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /**
     * Loses the text's styles, because the head is rebuilt as plain text; the game's splitter
     * keeps each styled part.
     */
    public FormattedText m_92389_(FormattedText text, int width, Style style) {
        return FormattedText.m_130775_(m_92364_(text.getString(), width, style));
    }

    /** The style of the character at the given width, or null past the end. */
    public Style m_92338_(FormattedCharSequence text, int x) {
        float[] w = {0};
        Style[] found = {null};
        text.m_13731_((index, style, cp) -> {
            w[0] += widths.m_92515_(cp, style);
            if (w[0] > x) { found[0] = style; return false; }
            return true;
        });
        return found[0];
    }

    /** Wraps the text at spaces (or inside a word longer than the width) and at line breaks, keeping its styles. */
    public List<FormattedText> m_92414_(FormattedText text, int width, Style style) {
        StringBuilder flat = new StringBuilder();
        List<Style> styles = new ArrayList<>();
        text.m_7451_((runStyle, run) -> {
            flat.append(run);
            for (int i = 0; i < run.length(); i++) styles.add(runStyle);
            return java.util.Optional.empty();
        }, style);
        String all = flat.toString();
        List<FormattedText> lines = new ArrayList<>();
        int start = 0;
        while (start <= all.length()) {
            int newline = all.indexOf('\n', start);
            int end = newline < 0 ? all.length() : newline;
            int pos = start;
            while (m_92353_(all.substring(pos, end)) > width && pos < end) {
                String head = m_92364_(all.substring(pos, end), Math.max(width, 1), style);
                int cut = head.isEmpty() ? Character.charCount(all.codePointAt(pos)) : head.length();
                int space = head.lastIndexOf(' ');
                if (space > 0 && pos + cut < end) cut = space;
                lines.add(slice(all, styles, pos, pos + cut));
                pos += cut;
                if (pos < end && all.charAt(pos) == ' ') pos++;
            }
            lines.add(slice(all, styles, pos, end));
            if (newline < 0) break;
            start = newline + 1;
        }
        return lines;
    }

    private static FormattedText slice(String all, List<Style> styles, int from, int to) {
        List<FormattedText> parts = new ArrayList<>();
        int i = from;
        while (i < to) {
            Style runStyle = styles.get(i);
            int j = i;
            while (j < to && styles.get(j) == runStyle) j++;
            parts.add(FormattedText.m_130762_(all.substring(i, j), runStyle));
            i = j;
        }
        return parts.size() == 1 ? parts.get(0) : FormattedText.m_130768_(parts);
    }

    public interface WidthProvider {
        float m_92515_(int codepoint, Style style);
    }
}
