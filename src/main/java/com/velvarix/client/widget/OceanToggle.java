/*
 * Shows label followed by one of two CommonComponents entries, chosen from getter at construction
 * and after each press. The press action handed to the superclass does nothing, and m_5691_ does
 * the work instead.
 */
package com.velvarix.client.widget;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * A two-state button: reads "Label: On"/"Label: Off", click flips. The ocean
 * furniture comes from {@link OceanButton}.
 */
public class OceanToggle extends OceanButton {
    private final Component label;
    private final BooleanSupplier getter;
    private final Consumer<Boolean> setter;

    public OceanToggle(int x, int y, int width, int height, Component label,
                       BooleanSupplier getter, Consumer<Boolean> setter) {
        super(x, y, width, height, text(label, getter.getAsBoolean()), b -> {});
        this.label = label;
        this.getter = getter;
        this.setter = setter;
    }

    private static Component text(Component label, boolean on) {
        return Component.m_237119_().m_7220_(label).m_7220_(Component.m_237113_(": "))
                .m_7220_(on ? CommonComponents.f_130653_ : CommonComponents.f_130654_);
    }

    @Override
    public void m_5691_() {
        boolean next = !this.getter.getAsBoolean();
        this.setter.accept(next);
        // The message is rebuilt from next rather than by reading getter again, so it shows the
        // value just sent to setter.
        this.m_93666_(text(this.label, next));
    }
}
