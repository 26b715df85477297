// Stand-in for the host: wanders to random dry spots.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { super(mob, speed); }

    @Override
    protected Vec3 m_7037_() {
        for (int i = 0; i < 10; i++) {
            Vec3 pos = super.m_7037_();
            BlockPos at = BlockPos.m_274446_(pos);
            // Accepts any spot with no fluid; the game picks through LandRandomPos instead.
            if (f_25725_.m_9236_().m_6425_(at).m_76178_()) return pos;
        }
        return null;
    }
}
