package com.velvarix.block;

import com.velvarix.client.Tutorial;
import com.velvarix.client.screen.RigScreen;
import com.velvarix.item.FishingRodItem;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * The rod bench beside every altar and in the home workshop: right-clicking it with a rod at hand
 * opens the rig screen, where line, hook and bait are fitted. The screen is client-side; the
 * fitting itself goes to the server through its own packets.
 */
public class RodBenchBlock extends StationBlock {
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 14, 16);

    public RodBenchBlock(BlockBehaviour.Properties p) { super(p, SHAPE); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks pass so the screen opens once per click.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Like the rig key: a rod in either hand or on the hotbar, else a gray hint.
        if (!rodAtHand(player)) {
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237115_("message.velvarix.rig_needs_rod")
                        .m_130940_(ChatFormatting.GRAY), true);
            }
            return InteractionResult.m_19078_(level.m_5776_());
        }
        if (level.m_5776_()) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                Minecraft.m_91087_().m_91152_(new RigScreen());
                Tutorial.markRigOpened();
            });
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }

    private static boolean rodAtHand(Player player) {
        if (player.m_21205_().m_41720_() instanceof FishingRodItem) return true;
        if (player.m_21206_().m_41720_() instanceof FishingRodItem) return true;
        for (int slot = 0; slot < 9; slot++) {
            if (player.m_150109_().m_8020_(slot).m_41720_() instanceof FishingRodItem) return true;
        }
        return false;
    }
}
