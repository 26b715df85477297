/*
 * Maps the slider's 0 to 1 position f_93577_ onto min..max, snaps it to step, and keeps the
 * message text matched to that value. m_5695_ rebuilds the text from label plus either the display
 * function or a default format, and m_5697_ sends the snapped value to onChange. Rendering fills
 * water in proportion to the unsnapped position, puts the bobber at the fill edge, then draws the
 * text on top.
 */
package com.velvarix.client.widget;

import com.velvarix.client.ocean.RenderUtil;

import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/**
 * A slider drawn as a tube on a plank: water fills up to the drag point and a bobber
 * marks the handle. Values snap to the step; whole-number steps are shown as integers,
 * and an optional display function formats the value instead.
 */
public class OceanSlider extends AbstractSliderButton {
    private final Component label;
    private final double min, max, step;
    private final DoubleConsumer onChange;
    private DoubleFunction<Component> display;

    public OceanSlider(int x, int y, int width, int height, Component label, double min, double max,
                       double step, double current, DoubleConsumer onChange) {
        // The super constructor takes the start position as a fraction. A current outside the
        // range starts at an end: min 0, max 10 and current 15 give 1.5, which is clamped to 1.
        super(x, y, width, height, Component.m_237119_(), clamp01((current - min) / (max - min)));
        this.label = label;
        this.min = min;
        this.max = max;
        this.step = step;
        this.onChange = onChange;
        this.m_5695_();
    }

    private static double clamp01(double v) {
        return v < 0D ? 0D : Math.min(v, 1D);
    }

    public OceanSlider withDisplay(DoubleFunction<Component> display) {
        this.display = display;
        this.m_5695_();
        return this;
    }

    public double actualValue() {
        double raw = this.min + this.f_93577_ * (this.max - this.min);
        // Snapping rounds to the nearest multiple of step counted from zero, not from min, and a
        // step of zero or less leaves the value unsnapped. With min 0, max 10, step 4 and position
        // 1, raw is 10. 10 / 4 rounds to 3, giving 12, which the clamp below brings back to 10.
        if (this.step > 0D) raw = Math.round(raw / this.step) * this.step;
        return Math.max(this.min, Math.min(this.max, raw));
    }

    @Override
    protected void m_5695_() {
        Component value = this.display != null
                ? this.display.apply(actualValue())
                : Component.m_237113_(this.step >= 1D ? String.valueOf((int) actualValue())
                : String.format(Locale.ROOT, "%.2f", actualValue()));
        this.m_93666_(Component.m_237119_().m_7220_(this.label).m_7220_(Component.m_237113_(": ")).m_7220_(value));
    }

    @Override
    protected void m_5697_() {
        this.onChange.accept(actualValue());
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        float t = OceanTheme.time();
        float x = this.m_252754_(), y = this.m_252907_(), w = this.f_93618_, h = this.f_93619_;
        float opacity = this.f_93625_;
        graphics.m_280262_();
        RenderUtil.begin();
        Matrix4f m = graphics.m_280168_().m_85850_().m_252922_();

        OceanTheme.plank(m, x, y, w, h, 0F, opacity);
        float tx = x + 3, ty = y + 3, tw = w - 6, th = h - 6;
        RenderUtil.rect(m, tx, ty, tw, th, RenderUtil.withAlpha(0xFF0A1A2B, opacity));
        // The fill follows the raw position rather than actualValue, so the water moves smoothly
        // between steps. tw 94 at position 0.5 gives 47.
        float fill = Math.round(tw * (float) this.f_93577_);
        if (fill > 0) OceanTheme.water(m, tx, ty, fill, th, th - 2, t, opacity);
        RenderUtil.outline(m, tx, ty, tw, th, 1, RenderUtil.withAlpha(0xFF04070A, opacity));
        // bobber handle at the drag point
        float hx = RenderUtil.snap(tx + Math.max(3, Math.min(fill, tw - 3)));
        float hy = RenderUtil.snap(y + h - 6);
        OceanTheme.bobber(m, hx, hy, this.m_198029_() ? 3 : 2, opacity);
        if (this.m_198029_())
            RenderUtil.outline(m, x - 1, y - 1, w + 2, h + 2, 1,
                    RenderUtil.withAlpha(0xFFFFE08A, opacity));

        RenderUtil.end();
        // label and value text fitted over the widget
        Layout.drawFitted(graphics, OceanTheme.font(), m_6035_(), this.m_252754_() + 5, this.m_252907_(),
                this.f_93618_ - 10, this.f_93619_, OceanTheme.TEXT);
    }
}
