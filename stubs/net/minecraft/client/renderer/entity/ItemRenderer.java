// Stand-in for the host: net.minecraft.client.renderer.entity.ItemRenderer, resolves item models and sends their quads to the buffers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class ItemRenderer {
    private static ModelManager models() {
        return Minecraft.m_91087_().m_91304_();
    }

    private BakedModel itemModel(ItemStack stack) {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return models().m_119422_(new ModelResourceLocation(key.m_135827_(), key.m_135815_(), "inventory"));
    }

    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        BakedModel model = itemModel(stack);
        ClientLevel clientLevel = level instanceof ClientLevel c ? c : null;
        BakedModel resolved = model.m_7343_().m_173464_(model, stack, clientLevel, entity, seed);
        return resolved == null ? models().m_119409_() : resolved;
    }

    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.m_41619_()) return;
        pose.m_85836_();
        model = model.applyTransform(context, pose, leftHand);
        pose.m_252880_(-0.5F, -0.5F, -0.5F);
        if (model.m_7521_()) {
            IClientItemExtensions.of(stack).getCustomRenderer().m_108829_(stack, context, pose, buffers, light, overlay);
        } else {
            for (RenderType type : model.getRenderTypes(stack, true)) {
                m_115189_(model, stack, light, overlay, pose, m_115222_(buffers, type, true, stack.m_41790_()));
            }
        }
        pose.m_85849_();
    }

    /**
     * isItem and foil are ignored and the plain buffer for the type is returned, so no enchantment
     * glint is drawn; the real method layers a glint buffer when foil is true.
     */
    public static VertexConsumer m_115222_(MultiBufferSource buffers, RenderType type, boolean isItem, boolean foil) {
        return buffers.m_6299_(type);
    }

    /** Sends every quad of the model (all faces and the unculled ones) to the consumer. */
    public void m_115189_(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose, VertexConsumer out) {
        RandomSource random = RandomSource.m_216327_();
        for (Direction side : Direction.values()) {
            random.m_188584_(42L);
            quads(pose.m_85850_(), out, model.m_213637_(null, side, random), light, overlay);
        }
        random.m_188584_(42L);
        quads(pose.m_85850_(), out, model.m_213637_(null, null, random), light, overlay);
    }

    private static void quads(PoseStack.Pose pose, VertexConsumer out, List<BakedQuad> quads, int light, int overlay) {
        // Every quad gets the color 1, 1, 1, so tint indexes are ignored; the real renderer colors
        // tinted quads from the item colors.
        for (BakedQuad quad : quads) out.m_85987_(pose, quad, 1.0F, 1.0F, 1.0F, light, overlay);
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                          MultiBufferSource buffers, Level level, int seed) {
        m_269491_(null, stack, context, false, pose, buffers, level, light, overlay, seed);
    }

    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                          PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
        if (stack.m_41619_()) return;
        BakedModel model = m_174264_(stack, level, entity, seed);
        m_115143_(stack, context, leftHand, pose, buffers, light, overlay, model);
    }
}
