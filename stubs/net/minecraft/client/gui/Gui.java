// Stand-in for the host: the in-game HUD; keeps the chat panel, the action bar message and its tick count.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/**
 * Titles get no display timer and stay until they are cleared, and rendering draws nothing.
 */
public class Gui {
    protected final Minecraft f_92986_;
    private ChatComponent f_92988_;
    protected int f_92989_;
    protected Component f_92990_;
    protected int f_92991_;
    protected boolean f_92992_;

    public Gui(Minecraft minecraft) {
        this.f_92986_ = minecraft;
        this.f_92988_ = new ChatComponent(minecraft);
    }

    public ChatComponent m_93076_() { return f_92988_; }
    public int m_93079_() { return f_92989_; }

    public void m_93063_(Component message, boolean animateColor) {
        this.f_92990_ = message;
        this.f_92991_ = 60;
        this.f_92992_ = animateColor;
    }

    protected Component f_93001_;
    protected Component f_93002_;

    public void m_168711_(Component title) { this.f_93001_ = title; }
    public void m_168713_(Component subtitle) { this.f_93002_ = subtitle; }
    public void m_93006_() { this.f_93001_ = null; this.f_93002_ = null; }

    public void m_193832_(boolean paused) {
        // Counts down even while paused, unlike the game.
        if (f_92991_ > 0) f_92991_--;
        if (!paused) f_92989_++;
    }

    public void m_280421_(GuiGraphics graphics, float partialTick) {}
}
