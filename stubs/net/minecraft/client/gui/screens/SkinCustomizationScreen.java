// Stand-in for the host: a vanilla options screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

public class SkinCustomizationScreen extends Screen {
    protected final Screen f_96281_;
    protected final Options f_96282_;

    public SkinCustomizationScreen(Screen lastScreen, Options options) {
        super(Component.m_237115_("options.skinCustomisation.title"));
        this.f_96281_ = lastScreen;
        this.f_96282_ = options;
    }

    /**
     * Options are never saved on leaving here, unlike the game's options sub-screens.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(f_96281_); }
}
