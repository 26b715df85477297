package com.velvarix.client.render;

import com.velvarix.entity.tide.TideKind;
import com.velvarix.entity.tide.TidespawnEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One renderer, four silhouettes. Each kind has its own model object (they differ in
 * layer definition), swapped into {@link MobRenderer#f_115290_} per entity.
 */
@OnlyIn(Dist.CLIENT)
public class TidespawnRenderer extends MobRenderer<TidespawnEntity, EntityModel<TidespawnEntity>> {

    private record Look(ResourceLocation vanilla, TideSkins.Palette palette,
                        float scale, float shadow) {}

    /**
     * Each kind repaints a different vanilla texture:
     * <ul>
     *   <li>Crawler → {@link TideModels.Crawler} (spider).</li>
     *   <li>Lurker → {@link TideModels.Lurker} (drowned).</li>
     *   <li>Brute → {@link TideModels.Brute} (ravager).</li>
     *   <li>Howler → {@link TideModels.Howler} (guardian).</li>
     * </ul>
     */
    private static final Map<TideKind, Look> LOOKS = new EnumMap<>(TideKind.class);
    static {
        LOOKS.put(TideKind.CRAWLER, new Look(
                new ResourceLocation("textures/entity/spider/spider.png"),
                new TideSkins.Palette(0x1E0F14, 0x8C2F36, 0xF08A5E, 0x7FF6FF, 0xE9D9B8),
                0.62F, 0.45F));
        LOOKS.put(TideKind.LURKER, new Look(
                new ResourceLocation("textures/entity/zombie/drowned.png"),
                new TideSkins.Palette(0x0B2226, 0x2F7466, 0xA9E4C8, 0x6FF0FF, 0xD8E6D0),
                1.0F, 0.35F));
        LOOKS.put(TideKind.BRUTE, new Look(
                new ResourceLocation("textures/entity/illager/ravager.png"),
                new TideSkins.Palette(0x1C2629, 0x5E7C6F, 0xD6CFAC, 0xFF9B5A, 0xF3ECD6),
                0.78F, 0.8F));
        LOOKS.put(TideKind.HOWLER, new Look(
                new ResourceLocation("textures/entity/guardian.png"),
                new TideSkins.Palette(0x160C2A, 0x57408E, 0xCDB0FF, 0xFFE36B, 0xF3E8FF),
                1.25F, 0.35F));
    }

    private final Map<TideKind, EntityModel<TidespawnEntity>> models = new EnumMap<>(TideKind.class);

    public TidespawnRenderer(EntityRendererProvider.Context context) {
        super(context, new TideModels.Lurker(context.m_174023_(ModelLayers.f_171136_)), 0.4F);
        // The lurker model passed to the superclass doubles as the LURKER entry, so one object
        // serves both.
        this.models.put(TideKind.LURKER, this.f_115290_);
        this.models.put(TideKind.CRAWLER,
                new TideModels.Crawler(context.m_174023_(ModelLayers.f_171245_)));
        this.models.put(TideKind.BRUTE,
                new TideModels.Brute<>(context.m_174023_(ModelLayers.f_171175_)));
        this.models.put(TideKind.HOWLER,
                new TideModels.Howler<>(context.m_174023_(ModelLayers.f_171183_)));
        // The layer draws with whatever model is current, so it follows the per-kind swap done in
        // render.
        this.m_115326_(new BreedLayer(this));
    }

    /** A translucent wash of the breed's tint over the finished body model. */
    private static final class BreedLayer
            extends RenderLayer<TidespawnEntity, EntityModel<TidespawnEntity>> {
        private final TidespawnRenderer parent;

        BreedLayer(TidespawnRenderer parent) {
            super(parent);
            this.parent = parent;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                            TidespawnEntity entity, float walk, float walkAmount, float partialTick,
                            float tick, float yaw, float pitch) {
            // Skipped for invisible entities, matching the rig path.
            if (entity.m_20145_()) return;
            // the breed tint at a strength that leaves the skin's own shading showing through
            int tint = entity.breed().tint();
            float r = (tint >> 16 & 0xFF) / 255F;
            float g = (tint >> 8 & 0xFF) / 255F;
            float b = (tint & 0xFF) / 255F;
            ResourceLocation texture = this.parent.m_5478_(entity);
            // Uses the same recoloured texture so the tint follows the skin's shapes; 0.28 alpha
            // keeps the shading visible.
            VertexConsumer wash = buffers.m_6299_(RenderType.m_110473_(texture));
            this.m_117386_()
                    .m_7695_(pose, wash, light, OverlayTexture.f_118083_, r, g, b, 0.28F);
        }
    }

    @Override
    public void m_7392_(TidespawnEntity entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        TideKind kind = entity.kind();
        // an authored rig is used when one is loaded; otherwise the vanilla repaint
        Rig rig = RIGS.containsKey(kind) ? Rig.get(RIGS.get(kind)) : null;
        if (rig != null && !entity.m_20145_()) {
            // shadow sized from the rig's width and the entity's width
            this.f_114477_ = Math.max(0.3F, rig.width * 0.35F) * Math.min(1.4F, entity.m_20205_());
            String id = RIGS.get(kind);
            RigDraw.draw(entity, rig, RigDraw.Clips.STANDARD, entity.m_20206_() * 1.05F,
                    partialTick, pose, buffers, light, -1,
                    BreedSkins.skin(id, entity.breed()),
                    BreedSkins.glow(id, entity.breed()));
            return;
        }
        EntityModel<TidespawnEntity> picked = this.models.get(kind);
        // The shared model field is swapped before the superclass draws, since one renderer serves
        // every kind; a kind without a model keeps the last one.
        if (picked != null) this.f_115290_ = picked;
        // LOOKS has every kind this renderer draws; a kind missing there would throw here.
        this.f_114477_ = LOOKS.get(kind).shadow() * entity.sizeScale();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    protected void m_7546_(TidespawnEntity entity, PoseStack pose, float partialTick) {
        TideKind kind = entity.kind();
        // size scale, capped, times the look's own scale
        float scale = Math.min(1.6F, 0.85F + entity.sizeScale() * 0.15F) * LOOKS.get(kind).scale();
        pose.m_85841_(scale, scale, scale);
        // the Howler bobs in the water above its shadow
        if (kind == TideKind.HOWLER) {
            // Partial tick is added so the bob is smooth between ticks; it lifts between 0.73 and
            // 0.97 blocks.
            float tick = entity.f_19797_ + partialTick;
            float hover = 0.85F + Mth.m_14031_(tick * 0.09F) * 0.12F;
            // the model space is flipped on Y, so the lift is negative and undone from scale
            pose.m_252880_(0.0F, -hover / scale, 0.0F);
        }
    }

    @Override
    protected float m_6441_(TidespawnEntity entity) {
        // the crawler flips fully over when it dies
        return entity.kind() == TideKind.CRAWLER ? 180.0F : 90.0F;
    }

    @Override
    public boolean m_6512_(TidespawnEntity entity) {
        return false;
    }

    @Override
    public ResourceLocation m_5478_(TidespawnEntity entity) {
        TideKind kind = entity.kind();
        Look look = LOOKS.get(kind);
        // Each kind's id is its own skin key, so each kind gets one generated texture.
        return TideSkins.get(kind.id(), look.vanilla(), look.palette());
    }

    /** The rig names for each tidespawn kind. */
    private static final Map<TideKind, String> RIGS = new EnumMap<>(TideKind.class);
    static {
        RIGS.put(TideKind.CRAWLER, "killer_crab");
        RIGS.put(TideKind.LURKER, "dream_eater");
        RIGS.put(TideKind.BRUTE, "ice_mob");
        RIGS.put(TideKind.HOWLER, "ripper");
    }
}
