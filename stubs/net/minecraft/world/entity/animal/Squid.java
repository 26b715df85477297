// Stand-in for the host: the squid, which swims along a movement vector.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Squid extends WaterAnimal {
    private float tx, ty, tz;

    public Squid(EntityType<? extends Squid> type, Level level) {
        super(type, level);
    }

    public void m_29958_(float x, float y, float z) {
        this.tx = x;
        this.ty = y;
        this.tz = z;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Applies the vector unscaled; the game's squid scales it by a pulsing swim speed.
        if (m_20069_() && !m_9236_().f_46443_) m_20334_(tx, ty, tz);
    }

    @Override
    public void m_7023_(Vec3 input) { m_6478_(MoverType.SELF, m_20184_()); }
}
