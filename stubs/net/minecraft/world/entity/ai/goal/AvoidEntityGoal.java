// Stand-in for the host: makes a mob run from nearby entities of a kind.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob f_25015_;
    protected T f_25016_;
    protected final float f_25017_;
    private final double walkSpeed;
    private final double sprintSpeed;
    protected final Class<T> f_25020_;
    private Vec3 fleeTo;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> type, float distance, double walkSpeed, double sprintSpeed) {
        this.f_25015_ = mob;
        this.f_25020_ = type;
        this.f_25017_ = distance;
        this.walkSpeed = walkSpeed;
        this.sprintSpeed = sprintSpeed;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        T best = null;
        double bestD = Double.MAX_VALUE;
        // The game also filters candidates through targeting conditions, such as line of sight.
        for (T e : f_25015_.m_9236_().m_6443_(f_25020_, f_25015_.m_20191_().m_82377_(f_25017_, 3.0, f_25017_),
                e -> e != f_25015_ && e.m_6084_() && !(e.m_5833_()))) {
            double d = f_25015_.m_20280_(e);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        if (best == null) return false;
        this.f_25016_ = best;
        Vec3 away = f_25015_.m_20182_().m_82546_(best.m_20182_());
        Vec3 dir = away.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : away.m_82541_();
        // The flee point is a fixed 8 blocks straight away here, whereas the game picks a random
        // position up to 16 blocks away and needs a path to it.
        this.fleeTo = f_25015_.m_20182_().m_82549_(dir.m_82490_(8.0));
        return best.m_20238_(fleeTo) > best.m_20280_(f_25015_);
    }

    @Override
    public boolean m_8045_() { return !f_25015_.m_21573_().m_26571_(); }

    @Override
    public void m_8056_() { f_25015_.m_21573_().m_26519_(fleeTo.f_82479_, fleeTo.f_82480_, fleeTo.f_82481_, walkSpeed); }

    @Override
    public void m_8041_() { this.f_25016_ = null; }

    @Override
    public void m_8037_() {
        if (f_25016_ != null) f_25015_.m_21573_().m_26517_(f_25015_.m_20280_(f_25016_) < 49.0 ? sprintSpeed : walkSpeed);
    }
}
