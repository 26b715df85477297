// Stand-in for the host: the screen shown while a local world is prepared.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() { super(Component.m_237119_()); }

    @Override public boolean m_6913_() { return false; }
}
