// Stand-in for the host: net.minecraft.world.level.block.state.BlockState, one state of a block with what the game asks of it.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    /** An empty world, for shape questions asked without a level. */
    private static final BlockGetter EMPTY = new BlockGetter() {
        @Override public net.minecraft.world.level.block.entity.BlockEntity m_7702_(BlockPos pos) { return null; }

        @Override public BlockState m_8055_(BlockPos pos) { return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(); }

        @Override public FluidState m_6425_(BlockPos pos) { return net.minecraft.world.level.material.Fluids.f_76191_.m_76145_(); }

        @Override public int m_141928_() { return 384; }

        @Override public int m_141937_() { return -64; }
    };

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    private BlockBehaviour.Properties props() { return f_61112_.f_60439_; }

    public Block m_60734_() { return f_61112_; }

    public boolean m_60713_(Block block) { return f_61112_ == block; }

    public boolean m_204336_(TagKey<Block> tag) {
        return BuiltInRegistries.f_256975_.m_263177_(f_61112_).m_203656_(tag);
    }

    public boolean m_60795_() { return props().air; }

    public boolean m_247087_() { return props().replaceable; }

    /**
     * The placement context is ignored here. Minecraft also refuses replacement when the held item
     * is this block's own item.
     */
    public boolean m_60629_(net.minecraft.world.item.context.BlockPlaceContext context) { return props().replaceable; }

    /** Whether the block can stay here: a plant or fixture needs something under it, other blocks always can. */
    public boolean m_60710_(net.minecraft.world.level.LevelReader level, BlockPos pos) {
        // Minecraft's base check always returns true and single blocks override it. This stub
        // applies the rule above to every non-colliding block.
        if (props().hasCollision || props().air || props().fluid != null) return true;
        BlockState below = level.m_8055_(pos.m_7495_());
        return !below.m_60795_() && below.m_60819_().m_76178_() || !m_60819_().m_76178_();
    }

    public boolean m_60815_() { return props().canOcclude; }

    /** getDestroySpeed: the block's hardness; below 0 it can't be broken by hand. */
    public float m_60800_(BlockGetter level, BlockPos pos) { return props().destroyTime; }

    public boolean m_155947_() { return f_61112_ instanceof EntityBlock; }

    public int m_60791_() { return props().lightEmission.applyAsInt(this); }

    public RenderShape m_60799_() { return f_61112_.m_7514_(this); }

    public FluidState m_60819_() { return f_61112_.m_5888_(this); }

    public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_61112_.m_5940_(this, level, pos, context);
    }

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return m_60651_(level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_61112_.m_5939_(this, level, pos, context);
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return m_60742_(level, pos, CollisionContext.m_82749_());
    }

    /**
     * Only the shape's bounding box is tested, so a collision shape with gaps that still reaches
     * all six faces counts as full. Minecraft compares the shape itself with a full cube.
     */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        VoxelShape shape = m_60812_(level, pos);
        if (shape.m_83281_()) return false;
        AABB b = shape.m_83215_();
        return b.f_82288_ <= 0 && b.f_82289_ <= 0 && b.f_82290_ <= 0 && b.f_82291_ >= 1 && b.f_82292_ >= 1 && b.f_82293_ >= 1;
    }

    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return m_60815_() && m_60838_(level, pos);
    }

    public boolean m_280296_() {
        if (props().air || props().replaceable || !props().hasCollision) return false;
        VoxelShape shape = m_60812_(EMPTY, BlockPos.f_121853_);
        if (shape.m_83281_()) return false;
        AABB b = shape.m_83215_();
        double avg = ((b.f_82291_ - b.f_82288_) + (b.f_82292_ - b.f_82289_) + (b.f_82293_ - b.f_82290_)) / 3.0;
        return avg >= 0.7291666666666666 || b.f_82292_ - b.f_82289_ >= 1.0;
    }

    public boolean m_280555_() {
        return f_61112_ != net.minecraft.world.level.block.Blocks.f_50033_ && m_280296_();
    }

    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // Faces are judged from the bounding box here, unlike Minecraft, which tests the shape's
        // actual face.
        VoxelShape shape = m_60812_(level, pos);
        if (shape.m_83281_()) return false;
        AABB b = shape.m_83215_();
        boolean spanX = b.f_82288_ <= 0 && b.f_82291_ >= 1;
        boolean spanY = b.f_82289_ <= 0 && b.f_82292_ >= 1;
        boolean spanZ = b.f_82290_ <= 0 && b.f_82293_ >= 1;
        return switch (face) {
            case UP -> b.f_82292_ >= 1 && spanX && spanZ;
            case DOWN -> b.f_82289_ <= 0 && spanX && spanZ;
            case NORTH -> b.f_82290_ <= 0 && spanX && spanY;
            case SOUTH -> b.f_82293_ >= 1 && spanX && spanY;
            case WEST -> b.f_82288_ <= 0 && spanY && spanZ;
            case EAST -> b.f_82291_ >= 1 && spanY && spanZ;
        };
    }

    public long m_60726_(BlockPos pos) {
        long l = (long) (pos.m_123341_() * 3129871) ^ (long) pos.m_123343_() * 116129781L ^ (long) pos.m_123342_();
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }

    public BlockState m_60717_(Rotation rotation) { return f_61112_.m_6843_(this, rotation); }

}
