/*
 * Keeps all of the vanilla chest's drawing and lid animation, and changes only the texture
 * material it looks up.
 */
package com.velvarix.client.render;

import com.velvarix.block.entity.RainbowChestBlockEntity;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Identical to the vanilla chest -- this class exists purely to swap in the rainbow sprite material.
 */
@OnlyIn(Dist.CLIENT)
public class RainbowChestRenderer extends ChestRenderer<RainbowChestBlockEntity> {

    /**
     * The sprite is looked up on the sheet named by the Sheets field, under
     * velvarix:entity/chest/rainbow.
     */
    public static final Material RAINBOW = new Material(Sheets.f_110740_,
            new ResourceLocation("velvarix", "entity/chest/rainbow"));

    public RainbowChestRenderer(final BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected Material getMaterial(final RainbowChestBlockEntity blockEntity, final ChestType chestType) {
        // chestType is ignored, so single chests and both halves of a double chest draw from this
        // one sprite.
        return RAINBOW;
    }
}
