/*
 * Draws the storage chest as an item by handing one shared StorageChestBlockEntity to the block
 * entity renderer taken from Minecraft. The stack and display context are ignored, so every chest
 * item renders the same way.
 */
package com.velvarix.client.render;

import com.velvarix.block.entity.StorageChestBlockEntity;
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

@OnlyIn(Dist.CLIENT)
public final class StorageChestItemRenderer extends BlockEntityWithoutLevelRenderer {
    public static final StorageChestItemRenderer INSTANCE = new StorageChestItemRenderer();
    private StorageChestBlockEntity chest;
    /**
     * The constructor is private, so INSTANCE is the only renderer, and both super arguments come
     * from the Minecraft client.
     */
    private StorageChestItemRenderer() { super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_()); }
    @Override public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // a single dummy block entity is reused to draw the item form
        if (chest == null) chest = new StorageChestBlockEntity(BlockPos.f_121853_, FCBlocks.STORAGE_CHEST.get().m_49966_());
        Minecraft.m_91087_().m_167982_().m_112272_(chest, pose, buffers, light, overlay);
    }
}
