// Stand-in for the host: net.minecraft.server.level.ServerChunkCache, a server level's chunk source.
package net.minecraft.server.level;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap f_8325_;
    private final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
        this.lightEngine = new ThreadedLevelLightEngine(level, !ServerLevel.f_46429_.equals(level.m_46472_())
                && !ServerLevel.f_46430_.equals(level.m_46472_()));
    }

    public ThreadedLevelLightEngine m_7827_() { return lightEngine; }

    /** Every chunk is always at hand, so tickets change nothing. */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    @Nullable
    public LevelChunk m_7131_(int x, int z) { return level.m_6325_(x, z); }

    /**
     * Always true here; the game reports whether the chunk is loaded.
     */
    public boolean m_5563_(int x, int z) { return true; }

    public int m_8482_() { return level.chunkCount(); }

    /** Sends the packet to the players near the entity, not to the entity itself. */
    public void m_8445_(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player != entity && player.f_8906_ != null && player.m_20280_(entity) <= 160.0 * 160.0) player.f_8906_.m_9829_(packet);
        }
    }

}
