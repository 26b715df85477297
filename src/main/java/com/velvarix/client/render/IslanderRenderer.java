package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.velvarix.client.ClientAppearances;
import com.velvarix.client.ClientHeart;
import com.velvarix.client.ClientQuests;
import com.velvarix.client.anim.PuppetModel;
import com.velvarix.client.anim.PuppetPlayerModel;
import com.velvarix.client.anim.PuppetPose;
import com.velvarix.client.cinema.Cinema;
import com.velvarix.client.cinema.CinemaFade;
import com.velvarix.client.cinema.CinemaHeld;
import com.velvarix.client.screen.NpcDialogScreen;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.FishermanSkin;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.npc.Heart;
import com.velvarix.npc.Story;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;

import org.joml.Matrix4f;

/**
 * Renderer for every islander of the tide.
 *
 * The texture is picked by {@link #baseTexture(int)} from the islander's
 * face — {@link FishermanSkin} for crowd folk, the per-line skin for each
 * story islander, the per-member skin for the heart family, and Elena's own.
 * Actors that puppet a player body swap to a wide or slim player model.
 */
@OnlyIn(Dist.CLIENT)
public class IslanderRenderer extends HumanoidMobRenderer<IslanderEntity, HumanoidModel<IslanderEntity>> {

    /** The humanoid body every islander wears. */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(VelvaRix.id("islander"), "main");

    /** Wide-armed player body for actors. */
    public static final ModelLayerLocation ACTOR_WIDE =
            new ModelLayerLocation(VelvaRix.id("actor_wide"), "main");

    /** Slim-armed player body for actors. */
    public static final ModelLayerLocation ACTOR_SLIM =
            new ModelLayerLocation(VelvaRix.id("actor_slim"), "main");

    /** The {@link #ACTOR_WIDE} body. */
    private final PuppetPlayerModel<IslanderEntity> wide;

    /** The {@link #ACTOR_SLIM} body. */
    private final PuppetPlayerModel<IslanderEntity> slim;

    /** True while rendering a GUI preview; name tags are then hidden. */
    public static boolean inGui;

    /** Role line colour. */
    private static final int ROLE_COLOUR = 0xFF8FD3E8;

    /** The mainland skins, in {@link Story.Line} order. */
    private static final ResourceLocation[] STORY_SKINS = Arrays.stream(Story.Line.values())
            .map(line -> VelvaRix.id("textures/entity/npc/" + line.id() + ".png"))
            .toArray(ResourceLocation[]::new);

    /** The family skins, in {@link Heart.Who} order. */
    private static final ResourceLocation[] HEART_SKINS = Arrays.stream(Heart.Who.values())
            .map(who -> VelvaRix.id("textures/entity/npc/heart/" + who.id() + ".png"))
            .toArray(ResourceLocation[]::new);

    private static final ResourceLocation ELENA =
            VelvaRix.id("textures/entity/npc/heart/elena.png");

    public static LayerDefinition createLayer() {
        return LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0f), 64, 64);
    }

    public IslanderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PuppetModel<>(ctx.m_174023_(LAYER)), 0.5f);
        this.wide = new PuppetPlayerModel<>(ctx.m_174023_(ACTOR_WIDE), false);
        this.slim = new PuppetPlayerModel<>(ctx.m_174023_(ACTOR_SLIM), true);
        // the local player's appearance, drawn on actors wearing a player body
        m_115326_(new ActorLookLayer(this));
        // held items go through CinemaHeld
        for (int index = 0; index < f_115291_.size(); index++) {
            if (f_115291_.get(index) instanceof ItemInHandLayer<IslanderEntity, HumanoidModel<IslanderEntity>> hand) {
                f_115291_.set(index, new CinemaHeld(this, hand));
            }
        }
    }

    /** The puppet player body layer, wide or slim. */
    public static LayerDefinition createActorLayer(boolean slim) {
        return LayerDefinition.m_171565_(
                PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64);
    }

    @Override
    public void m_7392_(IslanderEntity entity, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffer, int light) {
        // This runs before the fade check, so the held-item root is recorded even on frames where
        // the actor draws nothing.
        CinemaHeld.root(entity, pose);
        if (Cinema.isActor(entity)) {
            float alpha = CinemaFade.alpha(entity, Cinema.time(partial));
            // A nearly invisible actor is skipped outright. Below full opacity the buffers are
            // wrapped, so every layer drawn afterwards inherits the fade.
            if (alpha <= 0.01f) return;
            // The wrapping uses the same texture m_5478_ returns, so any cinema skin is faded too.
            if (alpha < 0.99f) buffer = CinemaFade.buffers(buffer, m_5478_(entity), alpha);
        }
        // A null here means the actor wears no player body, so the plain humanoid model draws as
        // usual. Otherwise the value picks slim or wide arms.
        Boolean slim = Cinema.playerSlim(entity);
        if (slim == null) {
            super.m_7392_(entity, yaw, partial, pose, buffer, light);
            return;
        }
        // the model field is swapped only while super draws
        HumanoidModel<IslanderEntity> keep = this.f_115290_;
        this.f_115290_ = slim ? this.slim : this.wide;
        try {
            super.m_7392_(entity, yaw, partial, pose, buffer, light);
        } finally {
            this.f_115290_ = keep;
        }
    }

    /** Actors are scaled by their cinema scale. */
    @Override
    protected void m_7546_(IslanderEntity entity, PoseStack pose, float partialTicks) {
        // Scaling is skipped at exactly 1 so that ordinary islanders leave the pose untouched.
        float grow = Cinema.isActor(entity) ? Cinema.actorScale(entity) : 1f;
        if (grow != 1f) pose.m_85841_(grow, grow, grow);
    }

    /** Draws the local player's appearance onto actors that wear a player body. */
    private static final class ActorLookLayer
            extends RenderLayer<IslanderEntity, HumanoidModel<IslanderEntity>> {
        private static final ResourceLocation WHITE =
                new ResourceLocation("textures/misc/white.png");

        ActorLookLayer(RenderLayerParent<IslanderEntity, HumanoidModel<IslanderEntity>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light,
                            IslanderEntity entity, float swing, float amount, float partial,
                            float age, float yaw, float pitch) {
            Boolean slim = Cinema.playerSlim(entity);
            // The layer only draws for actors in a player body, and it also stops when m_20145_
            // holds for the islander.
            if (slim == null || entity.m_20145_()) return;
            // The appearance needs the player body's parts, and the swap in m_7392_ makes the
            // parent model a PlayerModel only while that call is running.
            if (!(m_117386_() instanceof PlayerModel<?> body)) return;
            var mc = Minecraft.m_91087_();
            // With no local player there is no appearance to copy. When stockHero holds, the actor
            // keeps only its own skin.
            if (mc.f_91074_ == null || Cinema.stockHero()) return;
            Appearance look = ClientAppearances.get(mc.f_91074_.m_20148_());
            AppearanceLayer.renderAppearance(pose, buffer,
                    buffer.m_6299_(RenderType.m_110458_(WHITE)),
                    light, look, body, slim, AppearanceLayer.Motion.still(age));
        }
    }

    @Override
    public ResourceLocation m_5478_(IslanderEntity entity) {
        // the cinema skin first, otherwise the islander's own look
        ResourceLocation cinema = Cinema.skinFor(entity);
        if (cinema != null) return cinema;
        return baseTexture(entity.face());
    }

    /** The texture an islander's face implies, mainland looks win over crowd skins. */
    public static ResourceLocation baseTexture(int face) {
        // Face codes are banded: 150 is Elena, 120 upward indexes the family skins, 100 upward the
        // story skins. The family band is tested first, so if there were more than twenty story
        // lines, faces from 120 on would still resolve to family skins.
        if (face == 150) return ELENA;
        int index = face - 120;
        if (index >= 0 && index < HEART_SKINS.length) return HEART_SKINS[index];
        index = face - 100;
        if (index >= 0 && index < STORY_SKINS.length) return STORY_SKINS[index];
        FishermanSkin[] skins = FishermanSkin.values();
        // Any other face, negative ones included, wraps onto the crowd skins. With three skins,
        // face 7 and face -2 both pick index 1, because floorMod never returns a negative index.
        return skins[Math.floorMod(face, skins.length)].texture();
    }

    @Override
    protected void m_7523_(IslanderEntity entity, PoseStack pose, float bob, float body, float partial) {
        super.m_7523_(entity, pose, bob, body, partial);
        // then the puppet's own rotations
        PuppetPose.rotations(entity, pose, body, partial);
    }

    @Override
    public boolean m_5523_(IslanderEntity entity, Frustum frustum,
                           double x, double y, double z) {
        // hidden heart islanders are not drawn
        if (ClientHeart.hidden(entity.face())) return false;
        return super.m_5523_(entity, frustum, x, y, z);
    }

    @Override
    protected boolean m_6512_(IslanderEntity entity) {
        // actors never show their names
        if (Cinema.isActor(entity)) return false;
        return !inGui && entity.m_8077_();
    }

    /**
     * Two lines: the given name, and beneath it the role — or the islander's
     * own {@link IslanderEntity#title title} for scripted islanders. A quest
     * mark may float above the name.
     */
    @Override
    protected void m_7649_(IslanderEntity entity, Component name, PoseStack pose,
                           MultiBufferSource buffer, int light) {
        // Tags are also hidden while a dialog screen is open, so they do not float over the
        // conversation.
        if (inGui || Minecraft.m_91087_().f_91080_ instanceof NpcDialogScreen) return;

        double dist = f_114476_.m_114471_(entity);
        if (!ForgeHooksClient.isNameplateInRenderDistance(entity, dist)) return;

        Component role = entity.scripted()
                ? Component.m_237113_(entity.title().trim())
                : Component.m_237115_("islander.velvarix." + entity.role().id() + ".role");

        pose.m_85836_();
        pose.m_252880_(0f, entity.m_278726_() + 0.12f, 0f);
        pose.m_252781_(f_114476_.m_253208_());
        // The scale is negated on x and y because text runs right and down in screen space; 0.025
        // makes one font pixel about 1/40 of a block.
        pose.m_85841_(-0.025f, -0.025f, 0.025f);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        Font font = m_114481_();
        // centred
        float x = -font.m_92852_(name) / 2f;
        // The name is drawn at colour -1, which is opaque white.
        vanilla(font, name, x, -1, matrix, buffer);

        // the role, a size smaller, in its own colour
        pose.m_85836_();
        // 9.5 font units puts the role just under the nine-unit name line.
        pose.m_252880_(0f, 9.5f, 0f);
        pose.m_85841_(0.72f, 0.72f, 0.72f);
        matrix = pose.m_85850_().m_252922_();
        float rx = -font.m_92852_(role) / 2f;
        vanilla(font, role, rx, ROLE_COLOUR, matrix, buffer);
        pose.m_85849_();

        // the quest mark above the name
        int mark = entity.face() >= 100 ? ClientQuests.mark(entity.face()) : 0;
        if (mark > 0) {
            // This is 12 font units above the name; at 0.025 per unit it works out to 0.3 block.
            pose.m_252880_(0f, -12f, 0f);
            pose.m_85841_(1.6f, 1.6f, 1.6f);
            matrix = pose.m_85850_().m_252922_();
            Component glyph = Component.m_237113_(mark == 2 ? "!" : "?");
            vanilla(font, glyph, -font.m_92852_(glyph) / 2f, mark == 2 ? 0xFFF2C75C : 0xFFB9C3CC, matrix, buffer);
        }

        // This closes the outer push made before the name. Every push in this method is matched by
        // one pop.
        pose.m_85849_();
    }

    /** The vanilla tag's calling convention: a faint see-through pass, then
     *  the opaque line over it, both fullbright. */
    public static void vanilla(Font font, Component text, float x, int colour,
                                Matrix4f matrix, MultiBufferSource buffer) {
        // 0x00F000F0 packs full block and sky light, so both passes draw at fullbright.
        int r = 0x00F000F0;
        // The background opacity option is 0.25 by default. Its fraction is moved into the alpha
        // byte; at 0.25, 63 << 24 gives 0x3F000000.
        int opacity = (int) (Minecraft.m_91087_().f_91066_.m_92141_(0.25f) * 255f) << 24;
        // The see-through pass shows faint text through walls, and only this pass draws the
        // background box.
        font.m_272077_(text, x, 0f, 0x20FFFFFF, false, matrix, buffer, Font.DisplayMode.SEE_THROUGH, opacity, r);
        font.m_272077_(text, x, 0f, colour, false, matrix, buffer, Font.DisplayMode.NORMAL, 0, r);
    }
}
