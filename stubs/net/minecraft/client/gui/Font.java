// Stand-in for the host: the text renderer; measures text by its length (6 px a codepoint), draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures every codepoint as 6 px wide, where the game reads each glyph's advance from its font
 * set. The font-set lookup and the glyph-filter flag passed in are ignored. The draw methods
 * render nothing and only return the x where the text ends.
 */
public class Font {
    public final int f_92710_ = 9;
    // Also read as the line height by the mod.
    public final int f_92713_ = f_92710_;
    public final int f_92714_ = f_92710_;
    private final Function<ResourceLocation, FontSet> fonts;
    private final StringSplitter splitter = new StringSplitter((codepoint, style) -> StringSplitter.ADVANCE);

    public Font(Function<ResourceLocation, FontSet> fonts, boolean filterFishyGlyphs) {
        this.fonts = fonts;
    }

    public int m_92895_(String text) { return text == null ? 0 : Math.round(splitter.m_92353_(text)); }
    public int m_92852_(FormattedText text) { return Math.round(splitter.m_92384_(text)); }
    public int m_92724_(FormattedCharSequence text) { return Math.round(splitter.m_92336_(text)); }

    public String m_92834_(String text, int width) { return splitter.m_92364_(text, width, Style.f_131099_); }
    public FormattedText m_92854_(FormattedText text, int width) { return splitter.m_92389_(text, width, Style.f_131099_); }

    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText line : splitter.m_92414_(text, width, Style.f_131099_))
            out.add(Language.m_128107_().m_5536_(line));
        return out;
    }

    public StringSplitter m_92865_() { return splitter; }

    /** Draws into a buffer (nothing is drawn); gives the x where the text ends. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                         DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                         DisplayMode mode, int background, int light) {
        return (int) x + m_92852_(text) + (shadow ? 1 : 0);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
