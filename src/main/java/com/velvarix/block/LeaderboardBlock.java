package com.velvarix.block;

import com.velvarix.block.entity.LeaderboardBlockEntity;
import com.velvarix.registry.FCBlockEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A wall leaderboard, three blocks wide and three high. The base cell (bottom centre,
 * {@code PART=false}) holds the {@link LeaderboardBlockEntity} that the renderer draws the whole
 * board from; the other eight cells ({@code PART=true}) only give it a body to click and stand
 * against. Right-clicking any cell steps the board to the next chart (sneaking: the previous one);
 * breaking any cell takes the whole board down.
 */
public class LeaderboardBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /** False for the base cell, true for the rest of the footprint. */
    public static final BooleanProperty PART = BooleanProperty.m_61465_("part");

    // The panel stands a little in front of the block centre, toward the facing (see the renderer).
    private static final VoxelShape SOUTH = Block.m_49796_(0, 0, 9, 16, 16, 12);
    private static final VoxelShape NORTH = Block.m_49796_(0, 0, 4, 16, 16, 7);
    private static final VoxelShape EAST = Block.m_49796_(9, 0, 0, 12, 16, 16);
    private static final VoxelShape WEST = Block.m_49796_(4, 0, 0, 7, 16, 16);

    /** Set while a board is taken down, so the cells it removes do not start another search. */
    private static boolean clearing;

    public LeaderboardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(FACING, Direction.NORTH).m_61124_(PART, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, PART);
    }

    /**
     * Every cell of a board whose base is {@code base}, base first: one block either side across
     * the facing, three rows up.
     */
    public static List<BlockPos> footprint(BlockPos base, Direction facing) {
        Direction side = facing.m_122427_();
        List<BlockPos> cells = new ArrayList<>(9);
        cells.add(base);
        for (int up = 0; up < 3; up++) {
            for (int across = -1; across <= 1; across++) {
                if (up == 0 && across == 0) continue;
                cells.add(base.m_5484_(side, across).m_6630_(up));
            }
        }
        return cells;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The base is drawn by its block-entity renderer; the other cells draw nothing.
        return state.m_61143_(PART) ? RenderShape.INVISIBLE : RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.m_61143_(FACING)) {
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            default -> NORTH;
        };
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return state.m_61143_(PART) ? null : new LeaderboardBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the base ticks, and only on the server, where the rows are queried.
        return level.f_46443_ || state.m_61143_(PART) ? null : m_152132_(type, (BlockEntityType) FCBlockEntities.LEADERBOARD.get(),
                (l, p, s, be) -> LeaderboardBlockEntity.serverTick(l, p, s, (LeaderboardBlockEntity) be));
    }

    /** Faces the player, and only where the whole 3×3 footprint is free. */
    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction facing = context.m_8125_().m_122424_();
        Level level = context.m_43725_();
        for (BlockPos cell : footprint(context.m_8083_(), facing)) {
            if (cell.equals(context.m_8083_())) continue;
            if (!level.m_8055_(cell).m_60629_(context)) return null;
        }
        return m_49966_().m_61124_(FACING, facing).m_61124_(PART, false);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (level.m_5776_() || state.m_61143_(PART)) return;
        BlockState part = state.m_61124_(PART, true);
        for (BlockPos cell : footprint(pos, state.m_61143_(FACING))) {
            if (!cell.equals(pos)) level.m_7731_(cell, part, 3);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        BlockPos base = baseOf(level, pos, state);
        if (base != null && level.m_7702_(base) instanceof LeaderboardBlockEntity board) {
            board.cycleBoard(player.m_36341_() ? -1 : 1);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A cell that becomes another block takes the rest of its board with it.
        if (!clearing && !newState.m_60713_(this)) {
            BlockPos base = baseOf(level, pos, state);
            if (base != null) {
                clearing = true;
                try {
                    for (BlockPos cell : footprint(base, state.m_61143_(FACING))) {
                        if (!cell.equals(pos) && level.m_8055_(cell).m_60713_(this)) {
                            level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
                        }
                    }
                } finally {
                    clearing = false;
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    /**
     * The base of the board the cell at {@code pos} belongs to: the cell itself when it is the
     * base, else the base cell with the same facing whose footprint holds {@code pos}; null if
     * none is found.
     */
    @Nullable
    private BlockPos baseOf(Level level, BlockPos pos, BlockState state) {
        if (!state.m_61143_(PART)) return pos;
        Direction facing = state.m_61143_(FACING);
        Direction side = facing.m_122427_();
        for (int up = 0; up < 3; up++) {
            for (int across = -1; across <= 1; across++) {
                BlockPos base = pos.m_5484_(side, across).m_6625_(up);
                BlockState at = level.m_8055_(base);
                if (at.m_60713_(this) && !at.m_61143_(PART) && at.m_61143_(FACING) == facing
                        && footprint(base, facing).contains(pos)) {
                    return base;
                }
            }
        }
        return null;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
}
