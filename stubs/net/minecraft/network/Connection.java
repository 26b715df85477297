// Stand-in for the host: net.minecraft.network.Connection, one end of an in-process connection: packets sent are
// handled by the other end's listener; disconnecting records the reason.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class Connection {
    private PacketListener listener;
    private Connection peer;
    private boolean connected = true;
    private Component disconnectedReason;

    public Connection() {}

    /** Joins two ends so that what one sends the other handles. */
    public static void pair(Connection a, Connection b) {
        a.peer = b;
        b.peer = a;
    }

    public void m_129505_(PacketListener listener) { this.listener = listener; }

    public PacketListener m_129538_() { return listener; }

    /** Sends a packet: handled at once by the other end's listener when both ends are open. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_129512_(Packet<?> packet) {
        if (!connected || peer == null || !peer.connected || peer.listener == null) return;
        ((Packet) packet).m_5797_(peer.listener);
    }

    public void m_129507_(Component reason) {
        if (!connected) return;
        connected = false;
        disconnectedReason = reason;
        if (peer != null) peer.m_129507_(reason);
    }

    public boolean m_129536_() { return connected; }

    public Component m_129539_() { return disconnectedReason; }
}
