// Stand-in for the host: an entity's width and height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityDimensions {
    public final float f_20377_;
    public final float f_20378_;
    public final boolean f_20379_;

    public EntityDimensions(float width, float height, boolean fixed) {
        this.f_20377_ = width;
        this.f_20378_ = height;
        this.f_20379_ = fixed;
    }

    public static EntityDimensions m_20395_(float width, float height) { return new EntityDimensions(width, height, true); }

    public static EntityDimensions m_20398_(float width, float height) { return new EntityDimensions(width, height, false); }

    public AABB m_20393_(Vec3 at) { return m_20384_(at.f_82479_, at.f_82480_, at.f_82481_); }

    public AABB m_20384_(double x, double y, double z) {
        float w = f_20377_ / 2.0F;
        return new AABB(x - w, y, z - w, x + w, y + f_20378_, z + w);
    }

    public EntityDimensions m_20388_(float factor) { return m_20390_(factor, factor); }

    public EntityDimensions m_20390_(float w, float h) {
        return !f_20379_ && (w != 1.0F || h != 1.0F) ? m_20398_(f_20377_ * w, f_20378_ * h) : this;
    }

    @Override public boolean equals(Object o) {
        return o instanceof EntityDimensions d && d.f_20377_ == f_20377_ && d.f_20378_ == f_20378_ && d.f_20379_ == f_20379_;
    }

    @Override public int hashCode() { return Float.hashCode(f_20377_) * 31 + Float.hashCode(f_20378_); }

    @Override public String toString() { return "EntityDimensions w=" + f_20377_ + ", h=" + f_20378_ + ", fixed=" + f_20379_; }
}
