// Stand-in for the host: the chunks the client has; here those the in-process server's level holds.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) { this.level = level; }

    public boolean m_5563_(int x, int z) { return level.serverLevel().m_7726_().m_5563_(x, z); }

    public LevelChunk m_62227_(int x, int z, boolean load) {
        return load || m_5563_(x, z) ? level.m_6325_(x, z) : null;
    }
}
