package com.velvarix.client.widget;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A button that steps through a list of values: "Label: value". One click
 * moves to the next value and rewrites its own label.
 */
public class OceanCycler<T> extends OceanButton {

    private final Component label;
    private final List<T> values;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final Function<T, Component> naming;
    private T shown;

    public OceanCycler(int x, int y, int width, int height, Component label,
                       List<T> values, Supplier<T> getter, Consumer<T> setter,
                       Function<T, Component> naming) {
        // The no-op press handler means clicks act only through the overridden press method.
        super(x, y, width, height, text(label, naming, getter.get()), b -> {});
        this.label = label;
        this.values = values;
        this.getter = getter;
        this.setter = setter;
        this.naming = naming;
        this.shown = getter.get();
    }

    private static <T> Component text(Component label, Function<T, Component> naming, T value) {
        return Component.m_237119_().m_7220_(label).m_7220_(Component.m_237113_(": ")).m_7220_(naming.apply(value));
    }

    @Override
    public void m_5691_() {
        // A value not in the list gives index -1, so the next value is the first one; an empty
        // list throws here.
        int index = values.indexOf(getter.get());
        // floorMod wraps the last value round to the first.
        T next = values.get(Math.floorMod(index + 1, values.size()));
        setter.accept(next);
        refresh();
    }

    /** The getter decides the label: re-read it and rewrite the message when the value changed. */
    private void refresh() {
        T current = getter.get();
        // Compares by identity, so an equal but distinct value does not rewrite the label.
        if (current == shown) {
            return;
        }
        shown = current;
        m_93666_(text(label, naming, current));
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Picks up values changed elsewhere as well.
        refresh();
        super.m_87963_(graphics, mouseX, mouseY, partialTick);
    }
}
