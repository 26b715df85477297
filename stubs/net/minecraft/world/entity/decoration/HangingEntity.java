// Stand-in for the host: an entity hung on a block face (painting, item frame).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends Entity {
    protected BlockPos f_31698_;
    protected Direction f_31699_ = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) {
        this(type, level);
        this.f_31698_ = pos;
    }

    protected void m_6022_(Direction facing) {
        this.f_31699_ = facing;
        m_146922_(facing.m_122416_() * 90);
        this.f_19859_ = m_146908_();
        // The entity goes to the block's bottom centre; the game's hanging entity sits against the
        // wall face and sizes its box to its width and height.
        m_6034_(f_31698_.m_123341_() + 0.5, f_31698_.m_123342_(), f_31698_.m_123343_() + 0.5);
    }

    public Direction m_6350_() { return f_31699_; }

    @Override
    protected void m_8097_() {}

    @Override
    public boolean m_6087_() { return true; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("TileX", f_31698_.m_123341_());
        tag.m_128405_("TileY", f_31698_.m_123342_());
        tag.m_128405_("TileZ", f_31698_.m_123343_());
        tag.m_128344_("Facing", (byte) f_31699_.m_122411_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.f_31698_ = new BlockPos(tag.m_128451_("TileX"), tag.m_128451_("TileY"), tag.m_128451_("TileZ"));
        m_6022_(Direction.m_122376_(tag.m_128451_("Facing")));
    }
}
