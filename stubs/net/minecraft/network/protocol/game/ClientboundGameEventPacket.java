// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundGameEventPacket, a game state change (weather and the like) with a parameter.
package net.minecraft.network.protocol.game;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.protocol.Packet;

public class ClientboundGameEventPacket implements Packet<ClientGamePacketListener> {
    private final Type event;
    private final float param;

    public ClientboundGameEventPacket(Type event, float param) {
        this.event = event;
        this.param = param;
    }

    public static final Type f_132155_ = new Type(2);
    public static final Type f_132160_ = new Type(7);
    public static final Type f_132161_ = new Type(8);

    /** One kind of game event, by its protocol id. */
    public static final class Type {
        private static final Map<Integer, Type> BY_ID = new HashMap<>();
        final int id;

        public Type(int id) {
            this.id = id;
            BY_ID.put(id, this);
        }
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleGameEvent(this); }
}
