// Stand-in for the host: net.minecraft.server.level.ChunkMap, which players see which chunks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    /** Players in this level within view distance of the chunk. */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean onlyOnEdge) {
        List<ServerPlayer> list = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            int dx = Math.abs((player.m_20183_().m_123341_() >> 4) - pos.f_45578_);
            int dz = Math.abs((player.m_20183_().m_123343_() >> 4) - pos.f_45579_);
            int distance = Math.max(dx, dz);
            // View distance is fixed at 10 here; the game uses the server's setting.
            if (onlyOnEdge ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE) list.add(player);
        }
        return list;
    }
}
