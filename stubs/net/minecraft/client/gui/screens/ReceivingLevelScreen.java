// Stand-in for the host: the "Loading terrain" screen while joining.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() { super(Component.m_237115_("multiplayer.downloadingTerrain")); }

    @Override public boolean m_6913_() { return false; }
    @Override public boolean m_7043_() { return false; }
}
