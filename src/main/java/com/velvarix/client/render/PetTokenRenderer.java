package com.velvarix.client.render;

import com.velvarix.cosmetic.PetType;
import com.velvarix.item.PetTokenItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a pet token item as the pet it holds, through {@link PetRenderer}.
 */
@OnlyIn(Dist.CLIENT)
public final class PetTokenRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * A single shared instance, made when the class is first used; the client must exist by then.
     */
    public static final PetTokenRenderer INSTANCE = new PetTokenRenderer();

    private PetTokenRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(final ItemStack stack, final ItemDisplayContext transform, final PoseStack pose,
                             final MultiBufferSource buffers, final int light, final int overlay) {
        // The token's item stack decides which pet is drawn.
        final PetType pet = PetTokenItem.pet(stack);
        // a token with no pet in it is drawn as a gull
        final PetType drawn = pet != null ? pet : PetType.GULL;

        // in an inventory slot the pet is drawn at full brightness
        final int shown = transform == ItemDisplayContext.GUI ? 15728880 : light;
        PetRenderer.drawAsItem(drawn, transform, pose, buffers, shown);
    }
}
