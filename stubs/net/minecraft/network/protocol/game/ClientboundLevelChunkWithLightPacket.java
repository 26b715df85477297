// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket, a chunk's contents and light.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    public ClientboundLevelChunkWithLightPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /**
     * The light and chunk contents are ignored here, while the game's packet sends both.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleLevelChunkWithLight(this); }
}
