// Stand-in for the host: makes a water mob swim to random spots in water.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class RandomSwimmingGoal extends RandomStrollGoal {
    public RandomSwimmingGoal(PathfinderMob mob, double speed, int interval) { super(mob, speed, interval); }

    @Override
    protected Vec3 m_7037_() {
        for (int i = 0; i < 10; i++) {
            Vec3 pos = super.m_7037_();
            if (!f_25725_.m_9236_().m_6425_(BlockPos.m_274446_(pos)).m_76178_()) return pos;
        }
        return null;
    }
}
