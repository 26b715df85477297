package com.velvarix.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A block item that, used on a water surface, places its block down at the
 * bottom of the water rather than where the player looks.
 */
public class TrapBlockItem extends BlockItem {

    /** How many blocks down the search for the bottom goes at most. */
    private static final int MAX_SINK = 32;

    public TrapBlockItem(Block block, Properties props) {
        super(block, props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Find the water source block the player is looking at.
        ItemStack stack = player.m_21120_(hand);
        // Source blocks only, so a ray through flowing water ends on a still surface block or
        // misses.
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.m_6662_() != HitResult.Type.BLOCK) return InteractionResultHolder.m_19098_(stack);
        if (!level.m_6425_(hit.m_82425_()).m_192917_(Fluids.f_76193_)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        BlockPos spot = seabed(level, hit.m_82425_());
        if (spot == null) return InteractionResultHolder.m_19098_(stack);

        // The hit is on the top face of the bottom water block itself, so placement targets that
        // block and relies on water counting as replaceable.
        BlockHitResult placed = new BlockHitResult(Vec3.m_82512_(spot), Direction.UP, spot, false);
        InteractionResult result = m_40576_(new BlockPlaceContext(
                new UseOnContext(level, player, hand, stack, placed)));
        // Success swings the arm on the client only; any failed placement passes the use on.
        return result.m_19077_()
                ? InteractionResultHolder.m_19092_(stack, level.m_5776_())
                : InteractionResultHolder.m_19098_(stack);
    }

    /**
     * Walks down at most MAX_SINK steps while the block below is water. It stops at the lowest
     * water block, or 32 blocks down in deeper water, and returns an immutable copy.
     */
    private static BlockPos seabed(Level level, BlockPos from) {
        BlockPos.MutableBlockPos at = from.m_122032_();
        for (int i = 0; i < MAX_SINK; i++) {
            BlockPos below = at.m_7495_();
            if (!level.m_6425_(below).m_192917_(Fluids.f_76193_)) break;
            at.m_122184_(0, -1, 0);
        }
        // The lowest water block reached, if it is still water.
        return level.m_6425_(at).m_192917_(Fluids.f_76193_) ? at.m_7949_() : null;
    }
}
