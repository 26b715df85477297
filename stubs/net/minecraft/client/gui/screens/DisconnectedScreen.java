// Stand-in for the host: the screen shown after the connection was lost.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    public Screen parent() { return parent; }
    public Component reason() { return reason; }
    @Override public boolean m_6913_() { return false; }
}
