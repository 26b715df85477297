// Stand-in for the host: the guardian, a hostile water mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Guardian extends Monster {
    public Guardian(EntityType<? extends Guardian> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    @Override
    public boolean m_6040_() { return true; }
}
