package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.velvarix.client.ClientAppearances;
import com.velvarix.client.ClientSkins;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.item.DiveSuitItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws a player with the fisherman skin chosen for them, on an inflated copy
 * of the player model posed like the vanilla one, and hides the body parts a
 * worn dive suit covers.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public class FishermanSkinLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** Inflates the cubes so the layer sits just over the vanilla model. */
    private static final CubeDeformation INFLATION = new CubeDeformation(0.28F);

    /** Model layers for the wide and slim rigs. */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(VelvaRix.id("fisherman"), "main");
    /**
     * Both rigs are inflated by INFLATION so they draw just over the vanilla model.
     */
    public static final ModelLayerLocation LAYER_SLIM = new ModelLayerLocation(VelvaRix.id("fisherman_slim"), "main");

    /**
     * own follows the renderer's arm width; wide and thin serve players whose chosen skin has a
     * fixed width.
     */
    private final PlayerModel<AbstractClientPlayer> own;
    private final PlayerModel<AbstractClientPlayer> wide;
    private final PlayerModel<AbstractClientPlayer> thin;
    private final boolean slim;

    /** Arm visibility saved by beforeRender and restored by afterRender. */
    private static boolean leftArmShown;
    /**
     * Static state is shared by every layer, which holds only while each Pre is followed by its
     * Post before the next player is drawn.
     */
    private static boolean rightArmShown;
    /** Whether the current frame needs the arms put back once it is drawn. */
    private static boolean armsHidden;

    public FishermanSkinLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> rig,
            ModelPart root, ModelPart wideRoot, ModelPart slimRoot, boolean slim) {
        super(rig);
        this.own = new PlayerModel<>(root, slim);
        this.wide = new PlayerModel<>(wideRoot, false);
        this.thin = new PlayerModel<>(slimRoot, true);
        this.slim = slim;
    }

    @SubscribeEvent
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        if (event.getEntity() instanceof AbstractClientPlayer player) {
            PlayerModel<AbstractClientPlayer> rig = event.getRenderer().m_7200_();
            // The model name "slim" picks out the slim rig.
            beforeRender(player, rig, "slim".equals(player.m_108564_()));
            hideUnderSuit(player, rig);
        }
    }

    /**
     * Hide the parts a worn dive suit covers: the hat layer under the helmet,
     * the torso, jacket, arms and sleeves under the chest piece, and the
     * trouser layers under the leggings.
     */
    public static void hideUnderSuit(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> rig) {
        if (player.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof DiveSuitItem) {
            // Only the hat layer is hidden under the helmet; the head itself stays visible.
            rig.f_102809_.f_104207_ = false;
        }
        if (player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof DiveSuitItem) {
            // These flags stay off until something turns them back on; afterRender puts back only
            // the arms.
            rig.f_102810_.f_104207_ = false;
            rig.f_103378_.f_104207_ = false;
            rig.f_102812_.f_104207_ = false;
            rig.f_102811_.f_104207_ = false;
            rig.f_103374_.f_104207_ = false;
            rig.f_103375_.f_104207_ = false;
        }
        if (player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof DiveSuitItem) {
            rig.f_103376_.f_104207_ = false;
            rig.f_103377_.f_104207_ = false;
        }
    }

    /** Put the arms back for the next player drawn. */
    @SubscribeEvent
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        // Called for every player; it does nothing unless beforeRender hid the arms.
        afterRender(event.getRenderer().m_7200_());
    }

    /**
     * When the chosen skin's arm width differs from the renderer's, hide the
     * vanilla arms and sleeves; the layer draws its own arms instead.
     */
    public static void beforeRender(AbstractClientPlayer player,
                                    PlayerModel<AbstractClientPlayer> rig, boolean entitySlim) {
        Boolean picked = ClientSkins.slim(player.m_20148_());
        // With no skin chosen, or one matching the renderer's width, the vanilla arms are left
        // alone.
        if (picked == null || picked == entitySlim) return;

        // Saved before hiding, so afterRender puts back whatever state they had, not simply true.
        leftArmShown = rig.f_102812_.f_104207_;
        rightArmShown = rig.f_102811_.f_104207_;

        rig.f_102812_.f_104207_ = false;
        rig.f_102811_.f_104207_ = false;
        rig.f_103374_.f_104207_ = false;
        rig.f_103375_.f_104207_ = false;
        // Sleeves are hidden but only the arms are put back later.
        armsHidden = true;
    }

    public static void afterRender(PlayerModel<AbstractClientPlayer> rig) {
        if (!armsHidden) return;
        armsHidden = false;
        rig.f_102812_.f_104207_ = leftArmShown;
        rig.f_102811_.f_104207_ = rightArmShown;
    }

    public static LayerDefinition createLayer(boolean slim) {
        // 64x64 is the standard player skin texture size.
        return LayerDefinition.m_171565_(PlayerModel.m_170825_(INFLATION, slim), 64, 64);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Invisible players are not drawn by this layer.
        if (player.m_20145_()) return;

        // Players showing their own skin need no layer.
        Appearance appearance = ClientAppearances.get(player.m_20148_());
        if (appearance.ownSkin()) return;

        PlayerModel<AbstractClientPlayer> own = m_117386_();
        Boolean picked = ClientSkins.slim(player.m_20148_());
        // A null pick means no width was chosen, so the renderer's own width is used.
        PlayerModel<AbstractClientPlayer> rig = picked == null
                ? this.own : picked ? thin : wide;

        // Copy the vanilla pose so the animations carry over to the rig.
        own.m_102872_(rig);
        rig.f_102809_.m_104315_(rig.f_102808_);
        rig.f_103378_.m_104315_(rig.f_102810_);
        rig.f_103374_.m_104315_(rig.f_102812_);
        rig.f_103375_.m_104315_(rig.f_102811_);
        rig.f_103376_.m_104315_(rig.f_102814_);
        rig.f_103377_.m_104315_(rig.f_102813_);

        rig.f_102808_.f_104207_ = own.f_102808_.f_104207_;
        // Each outer layer follows its base part's visibility on the vanilla model.
        rig.f_102809_.f_104207_ = own.f_102808_.f_104207_;
        rig.f_102810_.f_104207_ = own.f_102810_.f_104207_;
        rig.f_103378_.f_104207_ = own.f_102810_.f_104207_;
        // When beforeRender hid the vanilla arms, use the visibility they had before.
        boolean left = armsHidden ? leftArmShown : own.f_102812_.f_104207_;
        boolean right = armsHidden ? rightArmShown : own.f_102811_.f_104207_;
        rig.f_102812_.f_104207_ = left;
        rig.f_103374_.f_104207_ = left;
        rig.f_102811_.f_104207_ = right;
        rig.f_103375_.f_104207_ = right;
        rig.f_102814_.f_104207_ = own.f_102814_.f_104207_;
        rig.f_103376_.f_104207_ = own.f_102814_.f_104207_;
        rig.f_102813_.f_104207_ = own.f_102813_.f_104207_;
        rig.f_103377_.f_104207_ = own.f_102813_.f_104207_;
        // Run again because the visibility was just copied over the rig.
        FishermanSkinLayer.hideUnderSuit(player, rig);

        // A translucent, non-culled render type, so the inflated layer blends over the vanilla
        // model.
        VertexConsumer skin = buffer.m_6299_(RenderType.m_110458_(ClientSkins.texture(player.m_20148_())));
        rig.m_7695_(pose, skin, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
