/*
 * Draws a block entity's stored item as two copies of its FIXED item model, crossed at 90 degrees.
 * The pair is centred on the block, turned by the entity's yaw and scaled to 0.62. Nothing is
 * drawn when the contents are empty.
 */
package com.velvarix.client.render;

import com.velvarix.block.entity.BottleBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Suspends the bottle's contents. Two crossed copies, so the silhouette does not vanish when seen edge-on. */
@OnlyIn(Dist.CLIENT)
public class BottleRenderer implements BlockEntityRenderer<BottleBlockEntity> {

    private final ItemRenderer items;

    public BottleRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.m_234447_();
    }

    @Override
    public void m_6922_(BottleBlockEntity bottle, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        ItemStack stack = bottle.contents();

        if (stack.m_41619_()) {
            return;
        }

        pose.m_85836_();
        // Moves to the block centre, 0.05 up. The later 0.50 raise comes after the scaling, so it
        // adds only 0.31 blocks, making 0.36 in total.
        pose.m_85837_(0.5D, 0.05D, 0.5D);
        pose.m_252781_(Axis.f_252436_.m_252977_(bottle.yaw()));
        pose.m_85841_(0.62F, 0.62F, 0.62F);
        pose.m_85837_(0.0D, 0.50D, 0.0D);

        // The second copy is turned 90 degrees about Y from the first, and each copy's rotation is
        // undone before the next is drawn.
        for (int i = 0; i < 2; i++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(i * 90.0F));
            items.m_269128_(stack, ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_,
                    pose, buffers, bottle.m_58904_(), 0);
            pose.m_85849_();
        }

        pose.m_85849_();
    }
}
