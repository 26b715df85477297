package com.velvarix.client.screen;

import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A one-field prompt: a title, a text box, two buttons.
 */
@OnlyIn(Dist.CLIENT)
public class TextPromptScreen extends Screen implements ScreenTrail.OwnEscape {
    /** Padding between the panel edge and its content. */
    private static final int PAD = 10;

    private final Screen parent;
    private final Component hint;
    private final Component send;
    private final Component note;
    private final int max;
    private final Consumer<String> onSend;
    private EditBox box;
    private int px, py, pw, ph;

    public TextPromptScreen(Screen parent, Component title, Component hint,
                            Component send, Component note, int max,
                            Consumer<String> onSend) {
        super(title);
        this.parent = parent;
        this.hint = hint;
        this.send = send;
        this.note = note;
        this.max = max;
        this.onSend = onSend;
    }

    @Override
    protected void m_7856_() {
        // Typing survives the window being resized under it: the
        // EditBox is rebuilt, the text goes back in.
        String typed = box == null ? "" : box.m_94155_();
        this.m_169413_();

        // The panel is at most 380 wide, and keeps an 8 px border on each side on narrow windows.
        pw = Math.min(f_96543_ - 16, 380);
        // Extra height only when there is a note to show between the box and the buttons.
        ph = note == null ? 78 : 96;
        px = (f_96543_ - pw) / 2;
        // The panel is placed 14 px lower so the crown drawn above it still fits on screen.
        py = Logo.fitTop(f_96544_, ph + 14) + 14;   // crown above the panel

        int x = px + PAD, w = pw - PAD * 2;
        // Box at the top, optional note below it, buttons at the bottom.
        box = new EditBox(f_96547_, x + 4, py + 14, w - 8, 12, f_96539_);
        box.m_94182_(false);
        // The length limit is set before the text goes back in, so restored text is held to max.
        box.m_94199_(max);
        box.m_94144_(typed);
        box.m_94202_(0xFFE9F1F6);
        // The hint is shown greyed inside the empty field.
        box.m_257771_(hint.m_6881_().m_130938_(s -> s.m_178520_(0x6C7F91)));
        m_142416_(box);
        m_264313_(box);

        int bw = Math.max(90, f_96547_.m_92852_(send) + 20);
        m_142416_(new OceanButton(x + w - bw, py + ph - PAD - 18, bw, 18, send,
                b -> submit()).noIcon().tinted(0xFF74D69A));
        // Cancel sits 6 px to the left of the send button, which is right-aligned.
        m_142416_(new OceanButton(x + w - bw - 96, py + ph - PAD - 18, 90, 18,
                Component.m_237115_("gui.cancel"), b -> m_7379_()).noIcon().subtle());
    }

    private void submit() {
        String text = box.m_94155_().trim();
        // Text that is empty or only spaces does nothing and leaves the prompt open; onSend only
        // ever gets trimmed, non-empty text.
        if (text.isEmpty()) return;
        onSend.accept(text);
        // Closes all screens after sending.
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // 257 and 335 are the GLFW codes for the main Enter key and the keypad Enter key.
        if (key == 257 || key == 335) { // enter
            submit();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        // Drawn after the panel so the crown stays on top of its top edge.
        Logo.crown(g, f_96543_ / 2, py, f_96539_);

        int x = px + PAD, w = pw - PAD * 2;
        Surface.well(g, x, py + 10, w, 18);      // behind the text box
        if (note != null) {
            Layout.drawWrapped(g, f_96547_, note, x, py + 34, w, 2, 0xFF6C7F91);
        }
        // Widgets, including the text box, are drawn last.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }
}
