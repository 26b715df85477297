// Stand-in for the host: a text label wrapped to several lines.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class MultiLineTextWidget extends AbstractStringWidget {
    public MultiLineTextWidget(Component message, Font font) {
        this(0, 0, message, font);
    }

    public MultiLineTextWidget(int x, int y, Component message, Font font) {
        // Sized as one unwrapped line; the real widget sizes itself by its wrapped lines.
        super(x, y, font.m_92852_(message), font.f_92710_, message, font);
        this.f_93623_ = false;
    }

    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
