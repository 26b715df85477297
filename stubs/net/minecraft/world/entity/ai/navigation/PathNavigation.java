// Stand-in for the host: walks a mob toward a point or an entity in a straight line (no path search).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    private Vec3 target;
    private Entity targetEntity;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        // Always true here, whereas the game's navigation returns false when it finds no path.
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) {
        if (entity == null) return false;
        this.targetEntity = entity;
        this.target = entity.m_20182_();
        this.speedModifier = speed;
        return true;
    }

    public void m_26517_(double speed) { this.speedModifier = speed; }

    public boolean m_26571_() { return target == null; }

    public void m_26573_() {
        this.target = null;
        this.targetEntity = null;
    }

    public void m_7638_() {
        if (target == null) return;
        if (targetEntity != null) {
            if (targetEntity.m_213877_()) { m_26573_(); return; }
            // Tracks the entity each tick and, unlike the game's path, never completes on arrival.
            target = targetEntity.m_20182_();
        }
        double dx = target.f_82479_ - f_26494_.m_20185_(), dz = target.f_82481_ - f_26494_.m_20189_();
        double dy = target.f_82480_ - f_26494_.m_20186_();
        double reach = Math.max(0.5, f_26494_.m_20205_() * 0.75);
        if (dx * dx + dz * dz < reach * reach && Math.abs(dy) < 2.0 && targetEntity == null) {
            m_26573_();
            return;
        }
        f_26494_.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_, speedModifier);
    }
}
