/*
 * Lets the user choose one entry of values: getter supplies the current entry and setter receives
 * a new choice. A click left of the label boundary steps to the next entry and wraps around. A
 * click further right maps its x position to a segment index. Rendering draws the label, then one
 * segment per entry with the current one tinted, and narration reads the label with the current
 * entry's name. values must be non-empty, since the index maths divides by its size.
 */
package com.velvarix.client.widget;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A row of equal segments where exactly one is active, for picking one value out of a
 * list. The active segment is highlighted; click a segment to choose it, click the
 * label side to cycle. Widget-shaped so it drops into any layout.
 */
public class OceanSegments<T> extends AbstractWidget {
    private final Component label;
    private final List<T> values;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final Function<T, Component> naming;

    public OceanSegments(int x, int y, int width, int height, Component label, List<T> values,
                         Supplier<T> getter, Consumer<T> setter, Function<T, Component> naming) {
        super(x, y, width, height, label);
        this.label = label;
        this.values = values;
        this.getter = getter;
        this.setter = setter;
        this.naming = naming;
    }

    /**
     * The label area is the smaller of half of m_5711_() and the label's m_92852_ measure plus 12.
     * Both click mapping and rendering split the widget at this boundary.
     */
    private int labelW() {
        Font font = OceanTheme.font();
        return Math.min(this.m_5711_() / 2, font.m_92852_(this.label) + 12);
    }

    private int segmentAt(double mouseX) {
        int left = this.m_252754_() + labelW();
        // The segment span is floored at 1 so the division below cannot be by zero when the
        // segment area is narrower than the entry count. With m_252754_() 0, label area 40,
        // m_5711_() 160 and three entries, each is 40. mouseX 125 then gives (125 - 40) / 40 =
        // 2.1, which is index 2, and the result is clamped to a valid index.
        int each = Math.max(1, (this.m_5711_() - labelW()) / this.values.size());
        return (int) Math.max(0, Math.min(this.values.size() - 1, (mouseX - left) / each));
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        T current = this.getter.get();
        T picked;
        if (mouseX < this.m_252754_() + labelW()) {
            // cycle through in order
            int at = this.values.indexOf(current);
            picked = this.values.get((at + 1 + this.values.size()) % this.values.size());
        } else {
            picked = this.values.get(segmentAt(mouseX));
        }
        // The comparison is by reference, so setter runs only when a different object is chosen.
        if (picked != current) this.setter.accept(picked);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = OceanTheme.font();
        int x = this.m_252754_(), y = this.m_252907_(), w = this.m_5711_(), h = this.m_93694_();
        Surface.plate(g, x, y, w, h, 0xFF131C26);
        Surface.keyline(g, x, y, w, h, OceanTheme.SURFACE_LIGHT);

        int lw = labelW();
        Layout.drawLeft(g, font, this.label, x + 6, y + (h - 8) / 2, lw - 8, OceanTheme.TEXT_DIM);

        T current = this.getter.get();
        int each = (w - lw) / this.values.size();
        for (int i = 0; i < this.values.size(); i++) {
            T value = this.values.get(i);
            int sx = x + lw + i * each;
            // The last segment runs to the right edge so the division remainder is not left blank.
            // With 121 pixels and three entries, the spans are 40, 40 and 41.
            int sw = i == this.values.size() - 1 ? (x + w - sx) : each;
            boolean on = value == current;
            boolean hover = this.m_274382_() && mouseX >= sx && mouseX < sx + sw;

            if (on) {
                g.m_280509_(sx + 1, y + 1, sx + sw - 1, y + h - 1, Ink.alpha(OceanTheme.ACCENT, 0.35F));
            } else if (hover) {
                g.m_280509_(sx + 1, y + 1, sx + sw - 1, y + h - 1, OceanTheme.SURFACE);
            }
            // A 1px divider sits at the left edge of every segment except the first.
            if (i > 0)
                g.m_280509_(sx, y + 3, sx + 1, y + h - 3, OceanTheme.SURFACE_LIGHT);

            Layout.drawCentered(g, font, this.naming.apply(value), sx + sw / 2, y + (h - 8) / 2, sw - 4,
                    on ? OceanTheme.TEXT_HOVER : OceanTheme.TEXT_DIM);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237119_().m_7220_(this.label)
                .m_130946_(": ").m_7220_(this.naming.apply(this.getter.get())));
    }
}
