// Stand-in for the host: a slider with a value from 0 to 1, moved by clicks, drags and arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237110_("gui.narrate.slider", new Object[]{m_6035_()}));
    }

    @Override public void m_5716_(double mouseX, double mouseY) { m_93585_(mouseX); }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Arrow keys always move the value here; the real slider moves it only after Enter or
        // Space switches it into an editing state, and handles those keys as well.
        if (key == 263 || key == 262) {
            float step = key == 263 ? -1.0F : 1.0F;
            m_93611_(f_93577_ + step / (f_93618_ - 8));
            return true;
        }
        return false;
    }

    private void m_93585_(double mouseX) {
        m_93611_((mouseX - (m_252754_() + 4)) / (f_93618_ - 8));
    }

    private void m_93611_(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, value));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        m_93585_(mouseX);
        super.m_7212_(mouseX, mouseY, dragX, dragY);
    }

    @Override public void m_7435_(net.minecraft.client.sounds.SoundManager sounds) {}

    @Override
    public void m_7691_(double mouseX, double mouseY) {
        super.m_7435_(net.minecraft.client.Minecraft.m_91087_().m_91106_());
    }

    protected abstract void m_5695_();
    protected abstract void m_5697_();
}
