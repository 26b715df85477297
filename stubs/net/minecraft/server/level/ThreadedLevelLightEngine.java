// Stand-in for the host: net.minecraft.server.level.ThreadedLevelLightEngine, the server's light engine.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    public ThreadedLevelLightEngine(BlockGetter level, boolean skyLight) {
        super(level, true, skyLight);
    }

    /** Light is read from the blocks when asked, so a chunk is lit as soon as it is written. */
    public CompletableFuture<ChunkAccess> m_9353_(ChunkAccess chunk, boolean lit) {
        return CompletableFuture.completedFuture(chunk);
    }
}
