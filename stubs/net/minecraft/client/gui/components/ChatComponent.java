// Stand-in for the host: the chat panel; keeps the received messages and the lines the player sent.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;

public class ChatComponent {
    private static final int MAX_HISTORY = 100;
    private final Minecraft f_93757_;
    private final List<String> f_93758_ = new ArrayList<>();
    private final List<GuiMessage> f_93759_ = new ArrayList<>();
    private int f_93761_;
    private boolean f_93762_;

    public ChatComponent(Minecraft minecraft) { this.f_93757_ = minecraft; }

    /**
     * Draws nothing here, unlike the real panel, which draws the messages.
     */
    public void m_280165_(GuiGraphics graphics, int tickCount, int mouseX, int mouseY) {}

    public void m_93785_(Component message) { m_240964_(message, null, GuiMessageTag.m_240701_()); }

    public void m_240964_(Component message, MessageSignature signature, GuiMessageTag tag) {
        f_93759_.add(0, new GuiMessage(f_93757_.f_91065_.m_93079_(), message, signature, tag));
        while (f_93759_.size() > MAX_HISTORY) f_93759_.remove(f_93759_.size() - 1);
    }

    public void m_93795_(boolean clearSentHistory) {
        f_93759_.clear();
        if (clearSentHistory) f_93758_.clear();
    }

    public void m_93783_(String message) {
        if (f_93758_.isEmpty() || !f_93758_.get(f_93758_.size() - 1).equals(message)) f_93758_.add(message);
    }

    public void m_93769_() {
        f_93761_ = 0;
        f_93762_ = false;
    }

    public void m_205360_(int lines) {
        f_93761_ = Mth.m_14045_(f_93761_ + lines, 0, Math.max(0, f_93759_.size() - m_93816_()));
    }

    public void m_93810_() { m_93769_(); }

    public boolean m_93772_() { return f_93757_.f_91080_ instanceof net.minecraft.client.gui.screens.ChatScreen; }

    /**
     * Always null here; the real panel returns the style under the mouse, so clicks and hovers on
     * chat text do nothing in this stub.
     */
    public Style m_93800_(double mouseX, double mouseY) { return null; }

    public int m_93813_() { return Mth.m_14107_(f_93757_.f_91066_.m_232113_().m_231551_() * 280.0 + 40.0); }
    public int m_93818_() {
        double h = m_93772_() ? f_93757_.f_91066_.m_232117_().m_231551_() : f_93757_.f_91066_.m_232116_().m_231551_();
        return Mth.m_14107_(h * 160.0 + 20.0);
    }
    public double m_93815_() { return f_93757_.f_91066_.m_232110_().m_231551_(); }
    /**
     * Uses a fixed 9-pixel line; the real panel scales the line height by the line-spacing option.
     */
    public int m_93816_() { return m_93818_() / 9; }
}
