// Stand-in for the host: connecting to a server; only the in-process server can be reached.
package net.minecraft.client.gui.screens;

import net.minecraft.client.ClientStart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;

    private ConnectScreen(Screen parent) {
        super(Component.m_237115_("connect.connecting"));
        this.parent = parent;
    }

    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.m_91399_();
        minecraft.m_91152_(screen);
        // Connecting is decided synchronously by ClientStart.reconnect, while the game's screen
        // connects on a separate thread and shows progress meanwhile.
        if (!ClientStart.reconnect(minecraft, address, data)) {
            minecraft.m_91152_(new DisconnectedScreen(parent, Component.m_237115_("connect.failed"),
                    Component.m_237110_("disconnect.genericReason", new Object[]{"Unknown host " + address})));
        }
    }

    @Override public boolean m_6913_() { return false; }
}
