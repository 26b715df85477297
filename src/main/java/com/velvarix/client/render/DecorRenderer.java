package com.velvarix.client.render;

import com.velvarix.block.DecorBlock;
import com.velvarix.block.entity.DecorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Draws a free-placed decor piece where it sits.
 *
 * <p>A free piece is rotated to any angle rather than snapped to four. The block model is asked
 * for facing north, and the real rotation is then laid over the top — pivoting about the centre
 * of the bottom face.
 */
@OnlyIn(Dist.CLIENT)
public class DecorRenderer implements BlockEntityRenderer<DecorBlockEntity> {

    public DecorRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void m_6922_(DecorBlockEntity decor, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        BlockState state = decor.m_58900_();
        // Only free pieces are drawn here; snapped ones come from the block model as usual.
        if (!(state.m_60734_() instanceof DecorBlock)
                || !state.m_61143_(DecorBlock.FREE)) return;

        draw(state, decor.yaw(), decor.scale(), pose, buffers, light, overlay);
    }

    /**
     * Draws the piece at its normal size, turned by {@code yaw}.
     */
    public static void draw(BlockState state, float yaw, PoseStack pose,
                            MultiBufferSource buffers, int light, int overlay) {
        draw(state, yaw, 1.0F, pose, buffers, light, overlay);
    }

    /**
     * Draws the piece turned by {@code yaw}; {@code scale} grows it about the centre of its
     * bottom face, so it stays on the floor as it grows.
     */
    public static void draw(BlockState state, float yaw, float scale, PoseStack pose,
                            MultiBufferSource buffers, int light, int overlay) {
        // Asking for the non-free north model keeps the baked facing from being added to the free
        // yaw.
        BlockState model = state.m_61124_(DecorBlock.FREE, false).m_61124_(DecorBlock.f_54117_,
                Direction.NORTH);

        pose.m_85836_();
        // Scale and yaw happen about the bottom-face centre, (0.5, 0, 0.5), so the piece stays on
        // the floor while it turns or grows.
        pose.m_85837_(0.5, 0.0, 0.5);
        if (scale != 1.0F) pose.m_85841_(scale, scale, scale);
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        pose.m_85837_(-0.5, 0.0, -0.5);
        Minecraft.m_91087_().m_91289_().renderSingleBlock(model, pose, buffers,
                light, overlay, ModelData.EMPTY, null);
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(DecorBlockEntity decor) {
        // The piece is drawn when its own cell is off screen, since a scaled or turned piece may
        // reach past its cell.
        return true; // drawn even when its own cell is off screen
    }

    @Override
    public int m_142163_() {
        // View distance in blocks.
        return 96;
    }
}
