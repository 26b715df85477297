/*
 * A station block that, on right-click, pushes the player's progress to their client and then
 * tells the client to open the travel screen. It uses StationBlock with a fixed 10 by 10 pixel,
 * full-height shape and adds a single tooltip line.
 */
package com.velvarix.block;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2COpenTravel;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Legacy travel helm: right-clicking syncs the player's progress and opens the
 *  travel screen. */
public class HelmBlock extends StationBlock {
    /**
     * Pixel box 3 to 13 on x and z, the full 16 px tall.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 16, 13);

    public HelmBlock(BlockBehaviour.Properties p) { super(p, SHAPE); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // The client only reports success; the sync and the open message are sent from the server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // Progress is sent before the open message, so the client receives it first.
            FCCapabilities.sync(sp);
            FCNetwork.toPlayer(sp, new S2COpenTravel());
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_5871_(ItemStack stack, @org.jetbrains.annotations.Nullable net.minecraft.world.level.BlockGetter level,
                        java.util.List<Component> tip, net.minecraft.world.item.TooltipFlag flag) {
        // The tooltip is this one gray line only.
        tip.add(Component.m_237115_("tooltip.velvarix.helm_legacy").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
