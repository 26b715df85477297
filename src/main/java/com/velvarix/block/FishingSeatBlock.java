/*
 * A waterloggable seat block that mounts the clicking player on a SeatEntity spawned at its
 * position. The Style passed to the constructor fixes the rider height and the collision shape, a
 * square seat box joined with an optional back rest that turns with the facing. Clicks reuse an
 * occupied seat entity by refusing, clear empty leftover ones, then spawn and mount a fresh one.
 * Removing the block unseats riders and discards every seat entity in its space.
 */
package com.velvarix.block;

import com.velvarix.entity.SeatEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A seat to fish from. Right-clicking spawns a {@link SeatEntity} on the block
 * and mounts the player on it. Each {@link Style} sets the rider height and the
 * collision shape, some with a back rest.
 */
public class FishingSeatBlock extends HorizontalDirectionalBlock implements SimpleWaterloggedBlock {
    public static final float BITE_BONUS = 0.08f;

    /**
     * Each style gives the seat top height in pixels, whether it has a back rest, and the square
     * footprint from and to in pixels, used for both x and z.
     */
    public enum Style {
        DECK(7, true, 1, 15),
        CRATE(10, false, 2.5, 13.5),
        BARREL(12, false, 3, 13),
        FOLDING(6, false, 3, 13),
        BENCH(6, false, 0.5, 15.5),
        CAPTAIN(8, true, 1.5, 14.5);

        private final double seatTop;
        private final boolean back;
        // horizontal extents of the seat, in pixels
        private final double from, to;
        Style(double seatTop, boolean back, double from, double to) {
            this.seatTop = seatTop;
            this.back = back;
            this.from = from;
            this.to = to;
        }
        /** Rider height in blocks, handed to {@link SeatEntity}. */
        public double rideHeight() { return seatTop / 16.0; }

        /** Collision box of the seat itself. */
        private VoxelShape seatShape() {
            // The footprint is square; CRATE spans 2.5 to 13.5 on x and z and rises 10 px.
            return Block.m_49796_(from, 0, from, to, seatTop, to);
        }

        /** An 8px tall, 2px thick back rest on the side opposite the facing; empty
         * when the style has none. */
        private VoxelShape backShape(Direction facing) {
            // An empty shape leaves the seat box unchanged when the two are joined.
            if (!back) return Shapes.m_83040_();
            // The rest rises 8 px above the seat top, so DECK goes from 7 to 15 and CAPTAIN from 8
            // to 16.
            double top = seatTop + 8;
            return switch (facing) {
                case SOUTH -> Block.m_49796_(from, seatTop, from, to, top, from + 2);
                case WEST -> Block.m_49796_(to - 2, seatTop, from, to, top, to);
                case EAST -> Block.m_49796_(from, seatTop, from, from + 2, top, to);
                // NORTH, and any value not listed, puts the rest at the high z edge (to minus 2 to
                // to); each case places it on the edge opposite the facing.
                default -> Block.m_49796_(from, seatTop, to - 2, to, top, to);
            };
        }
    }

    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    private final Style style;

    public FishingSeatBlock(BlockBehaviour.Properties p, Style style) {
        super(p);
        this.style = style;
        m_49959_(m_49965_().m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(WATERLOGGED, false));
    }

    public Style style() { return style; }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(f_54117_, WATERLOGGED);
    }

    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        // The shape depends on the style and facing only, never on waterlogging.
        return Shapes.m_83110_(style.seatShape(), style.backShape(s.m_61143_(f_54117_)));
    }

    @Override
    public @Nullable BlockState m_5573_(BlockPlaceContext ctx) {
        // Only a water source counts, since flowing water reports a different fluid type; placing
        // into flowing water leaves the seat dry.
        boolean wet = ctx.m_43725_().m_6425_(ctx.m_8083_()).m_76152_() == Fluids.f_76193_;
        return m_49966_()
                .m_61124_(f_54117_, ctx.m_8125_().m_122424_())
                .m_61124_(WATERLOGGED, wet);
    }

    @Override
    public FluidState m_5888_(BlockState s) {
        // A waterlogged seat reports a still water source; otherwise the default fluid state of
        // the block is used.
        return s.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(s);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // A sneaking or secondary-use click passes, letting the held item act instead.
        if (player.m_36341_()) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        // A player already riding something is not moved to this seat.
        if (player.m_20159_()) return InteractionResult.PASS;

        // An occupied seat stays as it is; empty leftover seats are removed.
        List<SeatEntity> existing = level.m_45976_(SeatEntity.class, new AABB(pos));
        // The first occupied seat found ends the click with nothing spawned; empty seats checked
        // before it have already been discarded.
        for (SeatEntity s : existing) {
            if (!s.m_20197_().isEmpty()) return InteractionResult.CONSUME;
            s.m_146870_();
        }

        // The seat sits at the style's ride height, for example DECK at 7/16 = 0.4375 blocks.
        SeatEntity seat = new SeatEntity(level, pos, style.rideHeight());
        // The seat faces the block's facing.
        seat.m_146922_(state.m_61143_(f_54117_).m_122435_());
        // The seat is added to the level before the player mounts it.
        level.m_7967_(seat);
        player.m_20329_(seat);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState s, Level l, BlockPos p, BlockState ns, boolean m) {
        // Seats are cleared only on the server and only when the block becomes a different block,
        // not on a state change such as waterlogging.
        if (!s.m_60713_(ns.m_60734_()) && !l.m_5776_()) {
            for (SeatEntity seat : l.m_45976_(SeatEntity.class, new AABB(p))) {
                seat.m_20153_(); // unseat riders before removing the seat
                seat.m_146870_();
            }
        }
        super.m_6810_(s, l, p, ns, m);
    }

    /** Whether the player is riding a seat. */
    public static boolean seated(Player p) {
        // True only when the player's current vehicle is a SeatEntity, whichever seat block it
        // came from.
        return p.m_20202_() instanceof SeatEntity;
    }
}
