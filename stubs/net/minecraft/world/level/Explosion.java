// Stand-in for the host: net.minecraft.world.level.Explosion, a blast and the blocks it is about to break.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public class Explosion {
    private final List<BlockPos> toBlow = new ArrayList<>();

    /**
     * Every argument is ignored here, unlike the game's explosion.
     */
    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire,
            BlockInteraction interaction) {
    }

    public List<BlockPos> m_46081_() { return toBlow; }

    public enum BlockInteraction {
        DESTROY
    }
}
