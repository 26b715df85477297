// Stand-in for the host: the dolphin, a water animal that needs air now and then.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Dolphin extends WaterAnimal {
    public Dolphin(EntityType<? extends Dolphin> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_6040_() { return false; }

    @Override
    public int m_6062_() { return 4800; }
}
