/*
 * Builds the sound page and saves VelvaRix's own settings when it closes. The master volume gets a
 * full-width slider, each other sound category gets a half-width slider, and a subtitle toggle
 * follows. After those come the VelvaRix ocean-sound toggle, ocean volume slider and music cycler,
 * all reading and writing static fields of VelvaRixSettings. Those settings are loaded before the
 * rows are registered and flushed on close, before the parent close logic runs.
 */
package com.velvarix.client.screen;

import com.velvarix.VelvaRixSettings;
import com.velvarix.client.sound.OceanMusic;
import com.velvarix.client.widget.OceanCycler;
import com.velvarix.client.widget.OceanSlider;
import com.velvarix.client.widget.OceanToggle;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

/** Vanilla volume sliders, the subtitle toggle, and VelvaRix's own sound choices. */
public class SoundSettingsScreen extends OceanSettingsScreen {

    public SoundSettingsScreen(Screen lastScreen) {
        super(lastScreen, Component.m_237115_("velvarix.options.sound"));
    }

    @Override
    protected void collectOptions() {
        Options options = Minecraft.m_91087_().f_91066_;

        // Master is added first as a wide row, and the loop below skips it so it does not appear
        // twice.
        wideOption((x, y, w) -> OceanOptions.percentSlider(x, y, w,
                Component.m_237115_("soundCategory.master"), options.m_246669_(SoundSource.MASTER)));
        for (SoundSource category : SoundSource.values()) {
            if (category == SoundSource.MASTER) {
                continue;
            }
            option((x, y, w) -> OceanOptions.percentSlider(x, y, w,
                    Component.m_237115_("soundCategory." + category.m_12676_()),
                    options.m_246669_(category)));
        }
        option((x, y, w) -> OceanOptions.toggle(x, y, w,
                Component.m_237115_("options.showSubtitles"), options.m_231825_()));

        // The settings must be loaded before the factories below read oceanSounds, oceanVolume and
        // music as starting values.
        VelvaRixSettings.ensureLoaded();
        option((x, y, w) -> new OceanToggle(x, y, w, 20,
                Component.m_237115_("velvarix.options.ocean_sounds"),
                () -> VelvaRixSettings.oceanSounds, v -> VelvaRixSettings.oceanSounds = v));
        // The slider works in whole percent from 0 to 100 while the field stores a 0 to 1
        // fraction. For example, a stored 0.35 starts the slider at 35 and shows "35%", and moving
        // it to 60 stores 0.6.
        option((x, y, w) -> new OceanSlider(x, y, w, 20,
                Component.m_237115_("velvarix.options.ocean_volume"),
                0, 100, 1, VelvaRixSettings.oceanVolume * 100.0,
                v -> VelvaRixSettings.oceanVolume = (float) (v / 100.0))
                .withDisplay(v -> Component.m_237113_((int) v + "%")));
        wideOption((x, y, w) -> new OceanCycler<>(x, y, w, 20,
                Component.m_237115_("velvarix.options.music"),
                List.of("random", "calm", "upbeat", "off"),
                () -> VelvaRixSettings.music,
                music -> {
                    VelvaRixSettings.music = music;
                    OceanMusic.stop();
                },
                music -> Component.m_237115_("velvarix.music." + music)));
    }

    /** VelvaRix's sound settings are saved when the screen closes. */
    @Override
    public void m_7379_() {
        // Flushing before the parent close writes the changed VelvaRix values while the screen is
        // still being torn down.
        VelvaRixSettings.flush();
        super.m_7379_();
    }
}
