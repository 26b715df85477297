/*
 * A block whose entity logic runs in a static server tick. On the client, each animation tick
 * draws ambient particles by independent random chances. The item gets one gray tooltip line. The
 * block has a fixed outline and renders as an ordinary model.
 */
package com.velvarix.block;

import com.velvarix.block.entity.TideCairnBlockEntity;
import com.velvarix.registry.FCBlockEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Tide cairn. Its {@link TideCairnBlockEntity} ticks on the server; the block
 * itself gives off ambient particles.
 */
public class TideCairnBlock extends BaseEntityBlock {
    /**
     * The outline is 14 by 13 by 14 pixels, leaving a one-pixel margin on each side and three
     * pixels free on top.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(1, 0, 1, 15, 13, 15);

    public TideCairnBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock renders as invisible by default, so MODEL is needed for the cairn to be
        // drawn.
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TideCairnBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client. On the server, a ticker is returned only when the type
        // matches the registered cairn type.
        return level.f_46443_ ? null : m_152132_(type, (BlockEntityType) FCBlockEntities.TIDE_CAIRN.get(),
                (l, p, s, be) -> TideCairnBlockEntity.serverTick(l, p, s, (TideCairnBlockEntity) be));
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Ambient particles rising from the top of the cairn.
        double cx = pos.m_123341_() + 0.5;
        // The particle base sits 0.9 blocks up, just above the shape's 13-pixel top.
        double cy = pos.m_123342_() + 0.9;
        double cz = pos.m_123343_() + 0.5;
        // This has a 1 in 2 chance per call. It spawns within 0.4 of the centre on x and z and 0
        // to 0.3 above the base, drifting up at 0.02.
        if (random.m_188503_(2) == 0) {
            level.m_7106_(ParticleTypes.f_123745_, cx + (random.m_188500_() - 0.5) * 0.8, cy + random.m_188500_() * 0.3,
                    cz + (random.m_188500_() - 0.5) * 0.8, 0.0, 0.02, 0.0);
        }
        // This has a 1 in 3 chance, with a wider spread of 0.8 either way. It starts higher, from
        // 0.4 to 1.6 above the base, and rises at 0.03.
        if (random.m_188503_(3) == 0) {
            level.m_7106_(ParticleTypes.f_175827_, cx + (random.m_188500_() - 0.5) * 1.6,
                    cy + 0.4 + random.m_188500_() * 1.2, cz + (random.m_188500_() - 0.5) * 1.6,
                    0.0, 0.03, 0.0);
        }
        // This has a 1 in 14 chance. It spawns at the exact centre, 0.2 above the base, and rises
        // fastest, at 0.05.
        if (random.m_188503_(14) == 0) {
            level.m_7106_(ParticleTypes.f_235898_, cx, cy + 0.2, cz, 0.0, 0.05, 0.0);
        }
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        // The same gray line is added for every stack and flag, and the level, which may be null,
        // is not read.
        tooltip.add(Component.m_237115_("tooltip.velvarix.tide_cairn")
                .m_130940_(ChatFormatting.GRAY));
    }
}
