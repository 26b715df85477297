/*
 * Builds the chat settings page from the client's own option objects. collectOptions hands each
 * entry to the inherited option or wideOption call as a factory taking x, y and width, so the base
 * screen decides where each widget sits. Each factory wraps one Options entry in an OceanOptions
 * widget, so the widget reads and changes that entry itself rather than a copy.
 */
package com.velvarix.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.NarratorStatus;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.ChatVisiblity;

/** Vanilla's chat options, re-dressed. The same option objects drive it, so their
 * behaviour survives the move to widgets. */
public class ChatSettingsScreen extends OceanSettingsScreen {

    public ChatSettingsScreen(Screen lastScreen) {
        super(lastScreen, Component.m_237115_("velvarix.options.chat"));
    }

    @Override
    protected void collectOptions() {
        // Every lambda below captures this one Options instance, so all widgets act on the same
        // client settings object.
        Options o = Minecraft.m_91087_().f_91066_;
        // Chat visibility takes a full row and is offered every ChatVisiblity constant from
        // values().
        wideOption((x, y, w) -> OceanOptions.cycler(x, y, w, Component.m_237115_("options.chat.visibility"),
                o.m_232090_(), ChatVisiblity.values()));
        // Opacity, text background opacity, scale, width and both chat heights all use
        // percentSlider on the option's own value.
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w, Component.m_237115_("options.chat.opacity"),
                o.m_232098_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w,
                Component.m_237115_("options.accessibility.text_background_opacity"),
                o.m_232104_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w, Component.m_237115_("options.chat.scale"),
                o.m_232110_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w, Component.m_237115_("options.chat.width"),
                o.m_232113_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w, Component.m_237115_("options.chat.height.focused"),
                o.m_232117_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w, Component.m_237115_("options.chat.height.unfocused"),
                o.m_232116_()));
        // Line spacing and instant delay use doubleSlider, which is also given three numbers: 0, 1
        // and 0.05 here, and 0, 6 and 0.1 for the delay.
        option((x, y, w) -> OceanOptions.doubleSlider(x, y, w, Component.m_237115_("options.chat.line_spacing"),
                o.m_232101_(), 0, 1, 0.05));
        option((x, y, w) -> OceanOptions.doubleSlider(x, y, w, Component.m_237115_("options.chat.delay_instant"),
                o.m_232118_(), 0, 6, 0.1));
        // The on/off options from here on each become a toggle bound to their own option.
        option((x, y, w) -> OceanOptions.toggle(x, y, w, Component.m_237115_("options.chat.color"), o.m_231814_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w, Component.m_237115_("options.chat.links"), o.m_231815_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w, Component.m_237115_("options.chat.links.prompt"),
                o.m_231816_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w, Component.m_237115_("options.autoSuggestCommands"),
                o.m_231813_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w, Component.m_237115_("options.hideMatchedNames"),
                o.m_231833_()));
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
                Component.m_237115_("options.accessibility.background_for_chat_only"),
                o.m_231827_()));
        // The narrator cycler also gets a method reference to apply to each NarratorStatus value,
        // which the chat-visibility cycler does not take.
        wideOption((x, y, w) -> OceanOptions.cyclerOf(x, y, w, Component.m_237115_("options.narrator"),
                o.m_231930_(), NarratorStatus.values(), NarratorStatus::m_91621_));
    }
}
