package com.velvarix.client.render;

import com.velvarix.client.ClientAppearances;
import com.velvarix.client.ClientSkins;
import com.velvarix.corpse.CorpseEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The corpse, drawn as the player it belonged to, lying on its back.
 *
 * <p>It uses the same player model as the living render, wide or slim to match the skin, so
 * the second layer comes along. The model has no notion of being prone, so it is rotated here
 * and the limbs are posed by hand.
 *
 * <p>As it ages its colour drains, and the last stage swaps the skin and model for a skeleton's.
 */
@OnlyIn(Dist.CLIENT)
public class CorpseRenderer extends EntityRenderer<CorpseEntity> {

    private static final ResourceLocation BONES =
            new ResourceLocation("textures/entity/skeleton/skeleton.png");

    private final PlayerModel<LivingEntity> wide;
    private final PlayerModel<LivingEntity> slim;
    private final HumanoidModel<LivingEntity> skeleton;

    public CorpseRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.wide = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        this.slim = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
        this.skeleton = new HumanoidModel<>(context.m_174023_(ModelLayers.f_171236_));
        // Shadow radius in blocks.
        this.f_114477_ = 0.6F; // shadow radius
    }

    @Override
    public ResourceLocation m_5478_(CorpseEntity corpse) {
        // With no owner, the stock default skin is used and the custom and appearance checks are
        // skipped.
        UUID owner = corpse.owner();
        // A custom skin, or an appearance that isn't the player's own, comes from ClientSkins.
        if (owner != null
                && (ClientSkins.custom(owner) != null || !ClientAppearances.get(owner).ownSkin())) {
            return ClientSkins.texture(owner);
        }
        // The connection is null while no world is joined, so the player list is only read when
        // one exists.
        PlayerInfo info = owner == null || Minecraft.m_91087_().m_91403_() == null
                ? null : Minecraft.m_91087_().m_91403_().m_104949_(owner);
        if (info != null) return info.m_105337_();
        // Not in the player list: fall back to the default skin picked from the UUID.
        return owner == null ? DefaultPlayerSkin.m_118626_()
                : DefaultPlayerSkin.m_118627_(owner);
    }

    private boolean slimFor(CorpseEntity corpse) {
        UUID owner = corpse.owner();
        // A custom skin's own arm width wins over the player list.
        Boolean custom = owner == null ? null : ClientSkins.slim(owner);
        if (custom != null) return custom;
        PlayerInfo info = owner == null || Minecraft.m_91087_().m_91403_() == null
                ? null : Minecraft.m_91087_().m_91403_().m_104949_(owner);
        String model = info != null ? info.m_105336_()
                : owner == null ? "default" : DefaultPlayerSkin.m_118629_(owner);
        return "slim".equals(model);
    }

    @Override
    public void m_7392_(CorpseEntity corpse, float yaw, float partial,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        int state = corpse.stage();
        // Stage 2 is the skeleton: its model and texture replace the player's, whatever the skin.
        HumanoidModel<LivingEntity> model = state == 2 ? skeleton
                : slimFor(corpse) ? slim : wide;
        ResourceLocation texture = state == 2 ? BONES : m_5478_(corpse);

        pose.m_85836_();
        // The order below matters: turn to the body's yaw, shift back along it, then tip 90
        // degrees onto the back, so the corpse lies out from its foot end.
        pose.m_85837_(0.0, 0.26, 0.0);                 // laid just above the ground plane
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - corpse.m_146908_()));
        pose.m_85837_(0.0, 0.0, -0.9);
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        // 0.9375 is the scale the living player render uses, so the corpse matches a standing
        // player in size.
        pose.m_85841_(0.9375F, 0.9375F, 0.9375F);
        // The model is built upside down in its own space; flip it and lift it back into place.
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        // 1.501 rather than 1.5 lifts the body a hair so it doesn't sink into the ground.
        pose.m_85837_(0.0, -1.501, 0.0);

        // rest must run before parts: rest resets every scale to 1 and parts then shrinks the worn
        // ones.
        rest(model, corpse.m_19879_());
        parts(model, corpse);

        // Past the first stage the colour drains to a pale, greenish wash.
        float tone = state == 0 ? 1.0F : 0.72F;
        // Stage 1 gives the tint (0.684, 0.78, 0.612), pale and greenish; stage 0 is untinted.
        float green = state == 0 ? 1.0F : 0.78F;
        VertexConsumer consumer = buffers.m_6299_(model.m_103119_(texture));
        model.m_7695_(pose, consumer, light, OverlayTexture.f_118083_,
                tone * 0.95F, green, tone * 0.85F, 1.0F);

        pose.m_85849_();
        // Called after popping the pose, so the name tag is placed upright at the entity.
        super.m_7392_(corpse, yaw, partial, pose, buffers, light);
    }

    /**
     * Lays the limbs as if the body had simply stopped.
     *
     * <p>The shared model may still hold another entity's animation, so the pose is written out
     * rather than assumed: arms spread limp, legs slightly splayed.
     */
    private static void rest(HumanoidModel<LivingEntity> model, int seed) {
        // Visibility, scale and rotation are all reset, since the model is shared and may hold
        // another entity's state.
        for (ModelPart part : parts(model)) {
            part.f_104207_ = true;
            part.f_233553_ = 1.0F;
            part.f_233554_ = 1.0F;
            part.f_233555_ = 1.0F;
            part.f_104203_ = 0.0F;
            part.f_104204_ = 0.0F;
            part.f_104205_ = 0.0F;
        }
        // Clears the riding, crouching and young flags a previous entity may have left on the
        // shared model.
        model.f_102610_ = false;
        model.f_102817_ = false;
        model.f_102609_ = false;

        // Seed 0 gives 0.25 radians, seed 4 gives 0.49. A negative id gives a negative remainder,
        // so those corpses spread their arms less.
        float splay = 0.25F + (seed % 5) * 0.06F;
        model.f_102811_.f_104205_ = splay;
        model.f_102812_.f_104205_ = -splay;

        model.f_102813_.f_104205_ = 0.08F;
        model.f_102814_.f_104205_ = -0.08F;

        // The head is turned by an amount taken from the seed, so corpses don't all lie alike.
        model.f_102808_.f_104204_ = (seed % 7 - 3) * 0.12F;
        model.f_102809_.m_104315_(model.f_102808_);

        // The skin's second-layer parts copy their base limbs' pose, or they would float apart
        // from them.
        if (model instanceof PlayerModel<?> player) {
            player.f_103378_.m_104315_(model.f_102810_);
            player.f_103375_.m_104315_(model.f_102811_);
            player.f_103374_.m_104315_(model.f_102812_);
            player.f_103377_.m_104315_(model.f_102813_);
            player.f_103376_.m_104315_(model.f_102814_);
        }
    }

    /**
     * Takes each part to the size its wear has reached; a fraction near zero is hidden.
     */
    private static void parts(HumanoidModel<LivingEntity> model, CorpseEntity corpse) {
        // Order matches the indices of partScale.
        ModelPart[] list = {model.f_102812_, model.f_102811_, model.f_102814_,
                model.f_102813_, model.f_102808_, model.f_102810_};
        // Index 4 is the head, so the hat takes the head's scale.
        for (int i = 0; i < list.length; i++) {
            float scale = corpse.partScale(i);
            scale(list[i], scale);
            // The hat layer follows the head.
            if (i == 4) scale(model.f_102809_, scale);
        }
        // Each outer layer takes the scale of its limb's index in the list above; index 4 has no
        // outer layer but the hat.
        if (model instanceof PlayerModel<?> player) {
            scale(player.f_103374_, corpse.partScale(0));
            scale(player.f_103375_, corpse.partScale(1));
            scale(player.f_103376_, corpse.partScale(2));
            scale(player.f_103377_, corpse.partScale(3));
            scale(player.f_103378_, corpse.partScale(5));
        }
    }

    private static void scale(ModelPart part, float scale) {
        // Parts at 0.01 or below are hidden rather than drawn as a speck.
        part.f_104207_ = scale > 0.01F;
        part.f_233553_ = scale;
        part.f_233554_ = scale;
        part.f_233555_ = scale;
    }

    private static Iterable<ModelPart> parts(HumanoidModel<LivingEntity> model) {
        return java.util.List.of(model.f_102808_, model.f_102809_, model.f_102812_, model.f_102813_,
                model.f_102810_, model.f_102811_, model.f_102814_);
    }

    @Override
    protected boolean m_6512_(CorpseEntity corpse) {
        // The tag shows only while the corpse is looked at.
        return corpse == Minecraft.m_91087_().f_91076_;
    }

    @Override
    protected void m_7649_(CorpseEntity corpse, Component name, PoseStack pose,
                           MultiBufferSource buffers, int light) {
        int seconds = corpse.secondsLeft();
        Component tag = Component.m_237110_("corpse.velvarix.tag", name,
                String.format("%d:%02d", seconds / 60, seconds % 60), corpse.stacks());
        super.m_7649_(corpse, tag, pose, buffers, light);
    }

}
