/*
 * Draws the rainbow chest as an item by passing one scratch block entity to the game's block
 * entity render dispatcher, so the held or slotted item shares the placed chest's look. The single
 * instance is built eagerly in a static field, and its constructor reads the dispatcher and model
 * set from the Minecraft singleton.
 */
package com.velvarix.client.render;

import com.velvarix.block.entity.RainbowChestBlockEntity;
import com.velvarix.registry.FCBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The rainbow chest, in the hand and in the inventory grid.
 */
@OnlyIn(Dist.CLIENT)
public final class RainbowChestItemRenderer extends BlockEntityWithoutLevelRenderer {

    public static final RainbowChestItemRenderer INSTANCE = new RainbowChestItemRenderer();

    /**
     * Built on the first draw, then shared by every stack drawn afterwards.
     */
    private RainbowChestBlockEntity chest;

    private RainbowChestItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(final ItemStack stack, final ItemDisplayContext transform, final PoseStack pose,
                             final MultiBufferSource buffers, final int light, final int overlay) {
        if (chest == null) {
            // a scratch block entity, never placed in a level, made once and reused
            chest = new RainbowChestBlockEntity(BlockPos.f_121853_, FCBlocks.RAINBOW_CHEST.get().m_49966_());
        }
        // The stack and display context are ignored, so every rainbow chest stack looks the same;
        // light and overlay pass straight through.
        Minecraft.m_91087_().m_167982_().m_112272_(chest, pose, buffers, light, overlay);
    }
}
