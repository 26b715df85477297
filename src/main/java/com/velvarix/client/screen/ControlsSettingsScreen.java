/*
 * Fills a settings screen with controls options: a wide button that opens KeyBindsScreen, sliders
 * and toggles bound to values in the game's Options, and a wide cycler for the attack indicator.
 * Each entry is passed as a factory that takes x, y and a width, so a widget is built only once it
 * is given a place.
 */
package com.velvarix.client.screen;

import com.velvarix.client.widget.OceanButton;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The controls group of Settings: a button into the Key Binds screen, then mouse,
 * movement toggles and the attack indicator.
 */
public class ControlsSettingsScreen extends OceanSettingsScreen {

    public ControlsSettingsScreen(Screen lastScreen) {
        super(lastScreen, Component.m_237115_("velvarix.options.controls"));
    }

    @Override
    protected void collectOptions() {
        // Every lambda below captures this one Options instance and binds its widget to one of its
        // values.
        Options options = Minecraft.m_91087_().f_91066_;

        // The button passes this screen to KeyBindsScreen and sets its own icon colours.
        wideOption((x, y, w) -> new OceanButton(x, y, w, 20, Component.m_237115_("velvarix.options.keybinds"),
                b -> f_96541_.m_91152_(new KeyBindsScreen(this))).withIcon(0xFFC9CFD6, 0xFF7C848C));
        // Both sensitivity values use percentSlider; the on/off options after them use toggle.
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w,
                Component.m_237115_("options.sensitivity"), options.m_231964_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w,
                Component.m_237115_("options.mouseWheelSensitivity"), options.m_232122_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
                Component.m_237115_("options.invertMouse"), options.m_231820_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
                Component.m_237115_("options.discrete_mouse_scroll"), options.m_231821_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
                Component.m_237115_("options.touchscreen"), options.m_231828_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
                Component.m_237115_("options.autoJump"), options.m_231812_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
                Component.m_237115_("options.sneak.toggle"), options.m_231831_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
                Component.m_237115_("options.sprint.toggle"), options.m_231832_()));
        // The cycler is given every AttackIndicatorStatus value as its choices.
        wideOption((x, y, w) -> OceanOptions.cycler(x, y, w,
                Component.m_237115_("options.attackIndicator"), options.m_232120_(), AttackIndicatorStatus.values()));
    }
}
