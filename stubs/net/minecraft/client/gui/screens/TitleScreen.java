// Stand-in for the host: the title screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.renderer.CubeMap;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class TitleScreen extends Screen {
    public static final CubeMap f_96716_ = new CubeMap(new ResourceLocation("textures/gui/title/background/panorama"));
    private final boolean fading;

    public TitleScreen() { this(false); }

    public TitleScreen(boolean fading) {
        super(Component.m_237115_("narrator.screen.title"));
        this.fading = fading;
    }

    @Override public boolean m_7043_() { return false; }
    @Override public boolean m_6913_() { return false; }
}
