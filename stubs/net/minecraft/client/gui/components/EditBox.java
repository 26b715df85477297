// Stand-in for the host: a one-line text field holding its text, cursor, selection, length limit, filter and responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget implements Renderable {
    private final Font f_94092_;
    private String f_94093_ = "";
    private int f_94094_ = 32;
    private int f_94095_;
    private boolean f_94096_ = true;
    private boolean f_94098_ = true;
    private int f_94100_;
    private int f_94101_;
    private int f_94102_;
    private int f_94103_ = 14737632;
    private Consumer<String> f_94089_;
    private Predicate<String> f_94090_ = Objects::nonNull;
    private Component f_256941_;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.f_94092_ = font;
        if (previous != null) m_94144_(previous.m_94155_());
    }

    public void m_94151_(Consumer<String> responder) { this.f_94089_ = responder; }
    public void m_94153_(Predicate<String> filter) { this.f_94090_ = filter; }
    public void m_94120_() { f_94095_++; }

    public void m_94144_(String text) {
        if (!f_94090_.test(text)) return;
        f_94093_ = text.length() > f_94094_ ? text.substring(0, f_94094_) : text;
        m_94201_();
        m_94208_(f_94100_);
        m_94174_(text);
    }

    public String m_94155_() { return f_94093_; }

    public String m_94173_() {
        int start = Math.min(f_94100_, f_94101_), end = Math.max(f_94100_, f_94101_);
        return f_94093_.substring(start, end);
    }

    public void m_94164_(String text) {
        int start = Math.min(f_94100_, f_94101_), end = Math.max(f_94100_, f_94101_);
        int room = f_94094_ - f_94093_.length() + (end - start);
        String insert = filterText(text);
        if (room < insert.length()) insert = insert.substring(0, Math.max(0, room));
        String result = new StringBuilder(f_94093_).replace(start, end, insert).toString();
        if (!f_94090_.test(result)) return;
        f_94093_ = result;
        m_94192_(start + insert.length());
        m_94208_(f_94100_);
        m_94174_(f_94093_);
    }

    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) out.append(c);
        return out.toString();
    }

    private static boolean allowed(char c) { return c != 167 && c >= ' ' && c != 127; }

    private void m_94174_(String text) {
        if (f_94089_ != null) f_94089_.accept(text);
    }

    public void m_94176_(int words) {
        if (f_94093_.isEmpty()) return;
        if (f_94101_ != f_94100_) m_94164_("");
        else m_94180_(m_94184_(words) - f_94100_);
    }

    public void m_94180_(int chars) {
        if (f_94093_.isEmpty()) return;
        if (f_94101_ != f_94100_) {
            m_94164_("");
            return;
        }
        // Steps by chars, as m_94188_ does, so a surrogate pair can be split; the real field moves
        // by code points.
        int to = Math.max(0, Math.min(f_94093_.length(), f_94100_ + chars));
        int start = Math.min(to, f_94100_), end = Math.max(to, f_94100_);
        if (start == end) return;
        String result = new StringBuilder(f_94093_).delete(start, end).toString();
        if (!f_94090_.test(result)) return;
        f_94093_ = result;
        m_94196_(start);
        m_94174_(f_94093_);
    }

    public int m_94184_(int words) {
        int pos = f_94100_;
        boolean back = words < 0;
        for (int i = 0; i < Math.abs(words); i++) {
            if (back) {
                while (pos > 0 && f_94093_.charAt(pos - 1) == ' ') pos--;
                while (pos > 0 && f_94093_.charAt(pos - 1) != ' ') pos--;
            } else {
                int len = f_94093_.length();
                pos = f_94093_.indexOf(' ', pos);
                if (pos == -1) pos = len;
                else while (pos < len && f_94093_.charAt(pos) == ' ') pos++;
            }
        }
        return pos;
    }

    public void m_94188_(int delta) { m_94196_(f_94100_ + delta); }

    public void m_94192_(int pos) { f_94100_ = Math.max(0, Math.min(f_94093_.length(), pos)); }

    public void m_94196_(int pos) {
        m_94192_(pos);
        if (!Screen.m_96638_()) m_94208_(f_94100_);
    }

    public void m_94198_() { m_94196_(0); }
    public void m_94201_() { m_94196_(f_94093_.length()); }

    /**
     * Only clamps here; the real field also scrolls f_94102_ to keep the cursor in view. In this
     * stub f_94102_ stays 0, so m_5716_ maps a click as if the text were shown from its first
     * char.
     */
    public void m_94208_(int pos) { f_94101_ = Math.max(0, Math.min(f_94093_.length(), pos)); }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!m_94204_()) return false;
        boolean ctrl = Screen.m_96637_() && !Screen.m_96638_() && !Screen.m_96639_();
        if (ctrl && key == 65) { m_94201_(); m_94208_(0); return true; }
        Minecraft mc = Minecraft.m_91087_();
        if (ctrl && key == 67) { if (mc != null) mc.f_91068_.m_90911_(m_94173_()); return true; }
        if (ctrl && key == 86) { if (f_94098_ && mc != null) m_94164_(mc.f_91068_.m_90876_()); return true; }
        if (ctrl && key == 88) {
            if (mc != null) mc.f_91068_.m_90911_(m_94173_());
            if (f_94098_) m_94164_("");
            return true;
        }
        switch (key) {
            case 259 -> { if (f_94098_) { if (Screen.m_96637_()) m_94176_(-1); else m_94180_(-1); } return true; }
            case 261 -> { if (f_94098_) { if (Screen.m_96637_()) m_94176_(1); else m_94180_(1); } return true; }
            case 262 -> { if (Screen.m_96637_()) m_94196_(m_94184_(1)); else m_94188_(1); return true; }
            case 263 -> { if (Screen.m_96637_()) m_94196_(m_94184_(-1)); else m_94188_(-1); return true; }
            case 268 -> { m_94198_(); return true; }
            case 269 -> { m_94201_(); return true; }
            default -> { return false; }
        }
    }

    public boolean m_94204_() { return m_94213_() && m_93696_() && f_94098_; }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!m_94204_() || !allowed(c)) return false;
        if (f_94098_) m_94164_(Character.toString(c));
        return true;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        int inner = (int) Math.floor(mouseX) - m_252754_() - (f_94096_ ? 4 : 0);
        String shown = f_94092_.m_92834_(f_94093_.substring(f_94102_), m_94210_());
        m_94196_(f_94092_.m_92834_(shown, inner).length() + f_94102_);
    }

    @Override public void m_7435_(net.minecraft.client.sounds.SoundManager sounds) {}

    /**
     * Draws nothing, so f_94103_, f_256941_ and f_94095_ are only stored; the real field draws its
     * text, blinking cursor, selection and, when the text is empty, the hint.
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237110_("narration.edit_box", new Object[]{m_94155_()}));
    }

    public void m_94199_(int length) {
        f_94094_ = length;
        if (f_94093_.length() > length) {
            f_94093_ = f_94093_.substring(0, length);
            m_94174_(f_94093_);
        }
    }

    public void m_94182_(boolean bordered) { f_94096_ = bordered; }
    public void m_94202_(int color) { f_94103_ = color; }
    public void m_94186_(boolean editable) { f_94098_ = editable; }
    public int m_94210_() { return f_94096_ ? m_5711_() - 8 : m_5711_(); }
    public void m_257771_(Component hint) { f_256941_ = hint; }
    public boolean m_94213_() { return f_93624_; }
}
