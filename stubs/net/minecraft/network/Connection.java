// Stand-in for the host: net.minecraft.network.Connection, one end of an in-process connection: packets sent are
// handled by the other end's listener; disconnecting records the reason.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public class Connection {
    private PacketListener listener;
    private Connection peer;
    private boolean connected = true;
    private Component disconnectedReason;

    public Connection() {}

    public void m_129505_(PacketListener listener) { this.listener = listener; }

    public void m_129507_(Component reason) {
        if (!connected) return;
        connected = false;
        disconnectedReason = reason;
        if (peer != null) peer.m_129507_(reason);
    }

    public boolean m_129536_() { return connected; }

    public Component m_129539_() { return disconnectedReason; }
}
