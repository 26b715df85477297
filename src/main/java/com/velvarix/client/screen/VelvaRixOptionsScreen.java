/*
 * Builds the options hub by handing the base settings screen a series of (x, y, w) factories that
 * it calls to place each widget. The list starts with wide HUD-level and catch-mode toggles, then
 * sliders bound directly to the vanilla client options, and ends with buttons that open each
 * category sub-screen. The toggle buttons keep no state of their own. Each click changes the
 * shared setting first and then rebuilds its label from that setting.
 */
package com.velvarix.client.screen;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.HudLevel;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.fishing.CatchChoices;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SCatchChoice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

/**
 * The MC-style Options hub. Categories branch off to sub-screens
 * (Graphics / Sound / Controls / Chat / Skin / Language / Accessibility);
 * the top holds global quick toggles: HUD level, Catch mode, FOV,
 * Mouse Sensitivity, Brightness and Master Volume.
 */
public class VelvaRixOptionsScreen extends OceanSettingsScreen {

    public VelvaRixOptionsScreen(Screen lastScreen) {
        super(lastScreen, Component.m_237115_("velvarix.options.title"));
    }

    /**
     * Reads the current catch mode from client progress. When no progress is loaded yet, it falls
     * back to mode ordinal 0. It is called when the button is built and after every click, so the
     * text always reflects the stored value.
     */
    private static Component catchLabel() {
        PlayerProgress p = ClientProgress.get();
        CatchChoices.Mode m = CatchChoices.Mode.byOrdinal(p == null ? 0 : p.catchMode());
        return Component.m_237110_("catch.velvarix.mode", Component.m_237115_(m.translationKey()));
    }

    private static Component hudLabel() {
        return Component.m_237110_("velvarix.options.hud", HudLevel.mode().label());
    }

    @Override
    protected void collectOptions() {
        Options opt = Minecraft.m_91087_().f_91066_;

        // Each click advances HudLevel to its next mode and then re-reads hudLabel, so the button
        // shows the mode that was just applied.
        wideOption((x, y, w) -> {
            OceanButton b = new OceanButton(x, y, w, 20, hudLabel(), btn -> {
                HudLevel.set(HudLevel.mode().next());
                btn.m_93666_(hudLabel());
            }).noIcon();
            b.m_257544_(Tooltip.m_257550_(Component.m_237115_("velvarix.options.hud.hint")));
            return b;
        });
        // The catch-mode row is only added when client progress exists, because its click handler
        // both reads and writes that progress object.
        if (ClientProgress.get() != null) {
            wideOption((x, y, w) -> {
                OceanButton b = new OceanButton(x, y, w, 20, catchLabel(), btn -> {
                    // Progress is looked up again at click time rather than captured when the
                    // button is built, so the click acts on whatever object ClientProgress
                    // currently holds.
                    PlayerProgress p = ClientProgress.get();
                    int next = CatchChoices.Mode.byOrdinal(p.catchMode()).next().ordinal();
                    // The local progress is updated before the packet is sent and before
                    // relabelling, so catchLabel immediately reads the new mode. The server then
                    // receives the same ordinal in C2SCatchChoice.
                    p.setCatchMode(next);
                    FCNetwork.toServer(new C2SCatchChoice(2, next));
                    btn.m_93666_(catchLabel());
                }).noIcon();
                b.m_257544_(Tooltip.m_257550_(Component.m_237115_("catch.velvarix.mode_hint")));
                return b;
            });
        }

        // The FOV slider is an integer slider limited to 30 through 110 and writes into the
        // vanilla option object fetched from Options.
        option((x, y, w) -> OceanOptions.intSlider(x, y, w, Component.m_237115_("options.fov"),
                opt.m_231837_(), 30, 110));
        // These percent sliders operate on the client's Options instance taken at the top of
        // collectOptions, so changes apply to the live game settings.
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w, Component.m_237115_("options.sensitivity"),
                opt.m_231964_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w, Component.m_237115_("options.gamma"),
                opt.m_231927_()));
        option((x, y, w) -> OceanOptions.percentSlider(x, y, w,
                Component.m_237115_("soundCategory.master"), opt.m_246669_(SoundSource.MASTER)));

        // Each category button replaces the current screen with a sub-screen that is given this
        // screen as its parent, so leaving the sub-screen returns here.
        option((x, y, w) -> new OceanButton(x, y, w, 20, Component.m_237115_("velvarix.options.graphics"),
                b -> f_96541_.m_91152_(new GraphicsSettingsScreen(this))).withIcon(0xFF2C6BE6, 0xFFFFD65C));
        option((x, y, w) -> new OceanButton(x, y, w, 20, Component.m_237115_("velvarix.options.sound"),
                b -> f_96541_.m_91152_(new SoundSettingsScreen(this))).withIcon(0xFF37D6E0, 0xFFB6F4FA));
        option((x, y, w) -> new OceanButton(x, y, w, 20, Component.m_237115_("velvarix.options.controls"),
                b -> f_96541_.m_91152_(new ControlsSettingsScreen(this))).withIcon(0xFF4B3C6E, 0xFF6E5A96));
        option((x, y, w) -> new OceanButton(x, y, w, 20, Component.m_237115_("velvarix.options.chat"),
                b -> f_96541_.m_91152_(new ChatSettingsScreen(this))).withIcon(0xFFE3654F, 0xFFB84A38));
        option((x, y, w) -> new OceanButton(x, y, w, 20, Component.m_237115_("velvarix.options.skin"),
                b -> f_96541_.m_91152_(new SkinSettingsScreen(this))).withIcon(0xFFB59A67, 0xFF8B7443));
        option((x, y, w) -> new OceanButton(x, y, w, 20, Component.m_237115_("velvarix.options.language"),
                b -> f_96541_.m_91152_(new LanguageScreen(this))).withIcon(0xFF35C08A, 0xFF9BE8C6));
        option((x, y, w) -> new OceanButton(x, y, w, 20, Component.m_237115_("velvarix.options.accessibility"),
                b -> f_96541_.m_91152_(new AccessibilitySettingsScreen(this))).withIcon(0xFF4E9E5A, 0xFF75C083));
    }
}
