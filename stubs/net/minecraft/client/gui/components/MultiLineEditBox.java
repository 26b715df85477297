// Stand-in for the host: a text area holding several lines of text with a character limit.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private int cursor;
    private int frame;
    private Consumer<String> valueListener = s -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void m_239313_(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        characterLimit = limit;
    }

    public void m_240159_(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        valueListener.accept(value);
    }

    public String m_239249_() { return value; }
    public void m_239213_() { frame++; }

    private void insert(String text) {
        int room = characterLimit - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        value = value.substring(0, cursor) + text + value.substring(cursor);
        cursor += text.length();
        valueListener.accept(value);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!f_93624_ || !m_93696_() || c == 167 || c < ' ' || c == 127) return false;
        insert(Character.toString(c));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!m_93696_()) return false;
        switch (key) {
            case 257, 335 -> { insert("\n"); return true; }
            case 259 -> {
                if (cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; valueListener.accept(value); }
                return true;
            }
            case 261 -> {
                if (cursor < value.length()) { value = value.substring(0, cursor) + value.substring(cursor + 1); valueListener.accept(value); }
                return true;
            }
            case 263 -> { cursor = Math.max(0, cursor - 1); return true; }
            case 262 -> { cursor = Math.min(value.length(), cursor + 1); return true; }
            case 268 -> { cursor = 0; return true; }
            case 269 -> { cursor = value.length(); return true; }
            // Reports Ctrl+A as handled but changes nothing, since this stub has no selection; the
            // real box selects all and also handles copy, cut and paste, which return false here.
            default -> { return Screen.m_96637_() && key == 65; }
        }
    }

    /**
     * Draws nothing, so placeholder and frame are unused; the real box draws its text, its cursor
     * and, when empty and unfocused, the placeholder.
     */
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237110_("gui.narrate.editBox", new Object[]{m_6035_(), value}));
    }
}
