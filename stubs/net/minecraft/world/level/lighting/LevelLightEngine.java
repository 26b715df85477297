// Stand-in for the host: net.minecraft.world.level.lighting.LevelLightEngine; light is worked out from the blocks when asked.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private static final int RANGE = 14;
    protected final BlockGetter f_164445_;
    private final LayerLightEventListener blockLight;
    private final LayerLightEventListener skyLight;

    public LevelLightEngine(BlockGetter level, boolean blockLight, boolean skyLight) {
        this.f_164445_ = level;
        this.blockLight = blockLight ? this::blockLightAt : pos -> 0;
        this.skyLight = skyLight ? this::skyLightAt : pos -> 0;
    }

    public LayerLightEventListener m_75814_(LightLayer layer) {
        return layer == LightLayer.BLOCK ? blockLight : skyLight;
    }

    public int m_75831_(BlockPos pos, int darkening) {
        return Math.max(skyLight.m_7768_(pos) - darkening, blockLight.m_7768_(pos));
    }

    /**
     * Does nothing here; the game records the section as empty or not for both light layers.
     */
    public void m_6191_(SectionPos pos, boolean empty) {
    }

    /** The brightest emitter nearby, less one per block of distance (occlusion is not traced). */
    private int blockLightAt(BlockPos pos) {
        int best = f_164445_.m_8055_(pos).m_60791_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -RANGE; dx <= RANGE && best < 15; dx++) {
            for (int dy = -RANGE; dy <= RANGE; dy++) {
                int rest = RANGE - Math.abs(dx) - Math.abs(dy);
                if (rest < 0) continue;
                for (int dz = -rest; dz <= rest; dz++) {
                    int distance = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (distance == 0) continue;
                    cursor.m_122178_(pos.m_123341_() + dx, pos.m_123342_() + dy, pos.m_123343_() + dz);
                    int emitted = f_164445_.m_8055_(cursor).m_60791_();
                    if (emitted - distance > best) best = emitted - distance;
                }
            }
        }
        return Math.max(0, best);
    }

    /** Full sky light when nothing that blocks light stands above the spot, else none. */
    private int skyLightAt(BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = pos.m_123342_() + 1; y < f_164445_.m_151558_(); y++) {
            cursor.m_122178_(pos.m_123341_(), y, pos.m_123343_());
            if (f_164445_.m_8055_(cursor).m_60815_()) return 0;
        }
        return 15;
    }
}
