// Stand-in for the host: a vanilla controls screen.
package net.minecraft.client.gui.screens.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ControlsScreen extends Screen {
    private final Screen lastScreen;

    public ControlsScreen(Screen lastScreen, Options options) {
        super(Component.m_237115_("controls.title"));
        this.lastScreen = lastScreen;
    }

    /**
     * Options are never saved on leaving, unlike the game's controls screen.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(lastScreen); }
}
