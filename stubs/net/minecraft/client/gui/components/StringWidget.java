// Stand-in for the host: a one-line text label.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractStringWidget {
    public StringWidget(Component message, Font font) {
        this(0, 0, font.m_92852_(message), font.f_92710_, message, font);
    }

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message, font);
        this.f_93623_ = false;
    }

    /**
     * Draws nothing; the real label draws its text.
     */
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
