// Stand-in for the host: net.minecraft.network.protocol.Packet, a protocol message: written to a buffer, handled by a listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/**
 * This stub only handles packets; in the game a packet also writes itself to a buffer.
 */
public interface Packet<T extends PacketListener> {
    void m_5797_(T listener);
}
