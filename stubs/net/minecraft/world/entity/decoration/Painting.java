// Stand-in for the host: a painting of one variant.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Painting extends HangingEntity {
    private Holder<PaintingVariant> variant;

    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }

    public Painting(Level level, BlockPos pos, Direction facing, Holder<PaintingVariant> variant) {
        super(EntityType.f_20506_, level, pos);
        // The variant is not saved or loaded here, unlike the game's painting.
        this.variant = variant;
        m_6022_(facing);
    }
}
