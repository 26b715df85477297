package com.velvarix.client.screen;

import com.velvarix.client.widget.OceanCycler;
import com.velvarix.client.widget.OceanSlider;
import com.velvarix.client.widget.OceanToggle;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.OptionEnum;

/**
 * Small factories that build the ocean themed widgets from vanilla options, so the config
 * screens stay declarative and the mapping from option to widget lives in one place.
 */
public final class OceanOptions {

    private OceanOptions() {}

    /** An integer option as a draggable slider. */
    public static AbstractWidget intSlider(int x, int y, int width, Component name,
            OptionInstance<Integer> option, int min, int max) {
        // The slider reports a double; it is truncated to int, so the step of 1 keeps the stored
        // values whole.
        return new OceanSlider(x, y, width, 20, name, min, max, 1, option.m_231551_(),
            value -> option.m_231514_((int) value));
    }

    /** A 0.0 to 1.0 option as a slider showing whole percent. */
    public static AbstractWidget percentSlider(int x, int y, int width, Component name,
            OptionInstance<Double> option) {
        // The stored value is 0 to 1, while the slider works in 0 to 100; for example 0.37 is
        // shown as 37 and written back as 0.37.
        return new OceanSlider(x, y, width, 20, name, 0, 100, 1, option.m_231551_() * 100,
            value -> option.m_231514_(value / 100)).withDisplay(value -> Component.m_237113_((int) value + "%"));
    }

    /**
     * A double option on a slider with caller-chosen bounds and step, whose values are written
     * back unchanged.
     */
    public static AbstractWidget doubleSlider(int x, int y, int width, Component name,
            OptionInstance<Double> option, double min, double max, double step) {
        return new OceanSlider(x, y, width, 20, name, min, max, step, option.m_231551_(),
            option::m_231514_);
    }

    /** A boolean option as a themable toggle button. */
    public static AbstractWidget toggle(int x, int y, int width, Component name,
            OptionInstance<Boolean> option) {
        return new OceanToggle(x, y, width, 20, name, option::m_231551_, option::m_231514_);
    }

    /** An enum or any {@link OptionEnum} option as a cycler. */
    public static <T extends OptionEnum> AbstractWidget cycler(int x, int y, int width,
            Component name, OptionInstance<T> option, T[] values) {
        // List.of rejects null elements, so the values array must not contain null.
        return new OceanCycler<>(x, y, width, 20, name, List.of(values),
            option::m_231551_, option::m_231514_, OptionEnum::m_216301_);
    }

    /** An option over arbitrary values, named by a function. */
    public static <T> AbstractWidget cyclerOf(int x, int y, int width, Component name,
            OptionInstance<T> option, T[] values, Function<T, Component> naming) {
        return new OceanCycler<>(x, y, width, 20, name, List.of(values),
            option::m_231551_, option::m_231514_, naming);
    }

    /**
     * Maps a boolean to the standard on and off labels.
     */
    public static Component onOff(boolean value) {
        return value ? CommonComponents.f_130653_ : CommonComponents.f_130654_;
    }
}
