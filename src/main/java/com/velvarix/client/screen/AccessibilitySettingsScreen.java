/*
 * Builds the accessibility options screen on top of OceanSettingsScreen. collectOptions registers
 * one factory per setting, each a lambda that takes x, y and a width and returns an OceanOptions
 * widget bound to an option read from the client's Options object. The narrator cycler goes
 * through wideOption and every other setting through option.
 */
package com.velvarix.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.NarratorStatus;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Accessibility options, laid out by the shared {@link OceanSettingsScreen}. */
public class AccessibilitySettingsScreen extends OceanSettingsScreen {

    /**
     * Passes the parent screen and this screen's title key straight to OceanSettingsScreen.
     */
    public AccessibilitySettingsScreen(Screen lastScreen) {
        super(lastScreen, Component.m_237115_("velvarix.options.accessibility"));
    }

    @Override
    protected void collectOptions() {
        // The Options instance is fetched once here and captured by every lambda below, so each
        // widget factory reads its option from this same object when it is invoked.
        Options options = Minecraft.m_91087_().f_91066_;

        // The cycler is given every NarratorStatus value, and NarratorStatus::m_91621_ is applied
        // per value.
        wideOption((x, y, w) -> OceanOptions.cyclerOf(x, y, w,
            Component.m_237115_("options.narrator"), options.m_231930_(), NarratorStatus.values(),
            NarratorStatus::m_91621_));
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
            Component.m_237115_("options.showSubtitles"), options.m_231825_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w,
            Component.m_237115_("options.accessibility.text_background_opacity"),
            options.m_232104_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
            Component.m_237115_("options.accessibility.background_for_chat_only"),
            options.m_231827_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w,
            Component.m_237115_("options.screenEffectScale"), options.m_231924_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w,
            Component.m_237115_("options.fovEffectScale"), options.m_231925_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w,
            Component.m_237115_("options.damageTiltStrength"), options.m_269326_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w,
            Component.m_237115_("options.glintSpeed"), options.m_267805_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w,
            Component.m_237115_("options.glintStrength"), options.m_267782_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
            Component.m_237115_("options.autoJump"), options.m_231812_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
            Component.m_237115_("options.hideLightningFlashes"), options.m_231935_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
            Component.m_237115_("options.darkMojangStudiosBackgroundColor"),
            options.m_231838_()));
        // This is the only setting built with doubleSlider, and it is the only one that takes the
        // three extra numbers 0.5, 10.0 and 0.5 in that order.
        option((x, y, w) -> OceanOptions.doubleSlider(x, y, w,
            Component.m_237115_("options.notifications.display_time"),
            options.m_264038_(), 0.5, 10.0, 0.5));
    }
}
