// Stand-in for the host: a mob with an age (baby or adult).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int f_146731_;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_6084_()) {
            if (f_146731_ < 0) f_146731_++;
            else if (f_146731_ > 0) f_146731_--;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // ForcedAge is neither written nor read here, unlike the game.
        tag.m_128405_("Age", f_146731_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_146731_ = tag.m_128451_("Age");
    }
}
