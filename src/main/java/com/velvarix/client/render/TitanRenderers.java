/*
 * Supplies three renderer classes for the titan entities. Each subclasses a vanilla renderer and
 * returns a fixed skin from tex() instead of the parent's texture. Each also overrides the
 * parent's scale hook with a larger uniform factor and adds one Glow layer built from a second
 * texture. Glow builds its RenderType once per layer instance and hands back that same object on
 * every call. The outer class only holds these types and the path helper and cannot be
 * instantiated.
 */
package com.velvarix.client.render;

import com.velvarix.entity.titan.KrakenEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.SquidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.DolphinRenderer;
import net.minecraft.client.renderer.entity.ElderGuardianRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.SquidRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renderers for the three titans. Each one reuses a vanilla mob model,
 * scales it up and lays an emissive glow layer on top.
 */
@OnlyIn(Dist.CLIENT)
public final class TitanRenderers {

    private TitanRenderers() {}

    /**
     * Every titan texture resolves under the velvarix namespace in textures/entity/titan, so
     * "kraken" maps to textures/entity/titan/kraken.png.
     */
    private static ResourceLocation tex(String name) {
        return new ResourceLocation("velvarix", "textures/entity/titan/" + name + ".png");
    }

    // Emissive layer drawn over the parent's model with its own texture.
    private static final class Glow<T extends Entity,
            M extends EntityModel<T>> extends EyesLayer<T, M> {
        /**
         * Built once in the constructor from the glow texture and returned on every call, so no
         * render type is created per frame.
         */
        private final RenderType type;
        Glow(RenderLayerParent<T, M> parent, ResourceLocation texture) {
            super(parent);
            type = RenderType.m_110488_(texture);
        }
        @Override public RenderType m_5708_() { return type; }
    }

    /** The squid titan. */
    public static final class Kraken extends SquidRenderer<KrakenEntity> {
        /**
         * Resolved once for the class, so every kraken shares the same skin whatever entity is
         * passed in.
         */
        private static final ResourceLocation SKIN = tex("kraken");

        public Kraken(EntityRendererProvider.Context context) {
            // The squid model is baked from the context's squid layer, so the kraken keeps squid
            // geometry and only its texture, scale and glow differ.
            super(context, new SquidModel(context.m_174023_(ModelLayers.f_171154_)));
            // Assigned after super(), so this value wins over any the parent constructor set.
            f_114477_ = 3.5F;
            m_115326_(new Glow<>(this, tex("kraken_glow")));
        }

        @Override
        protected void m_7546_(KrakenEntity kraken, PoseStack pose, float partial) {
            // Scales the whole model 7.5 times on every axis; super is not called, so this factor
            // replaces the parent's own scaling in this hook rather than multiplying onto it.
            pose.m_85841_(7.5F, 7.5F, 7.5F);
        }

        @Override
        public ResourceLocation m_5478_(KrakenEntity kraken) {
            return SKIN;
        }
    }

    /** The guardian titan. */
    public static final class Leviathan extends ElderGuardianRenderer {
        private static final ResourceLocation SKIN = tex("leviathan");

        public Leviathan(EntityRendererProvider.Context context) {
            super(context);
            f_114477_ = 3.0F;
            m_115326_(new Glow<>(this, tex("leviathan_glow")));
        }

        @Override
        protected void m_7546_(Guardian guardian, PoseStack pose, float partial) {
            // 4.8 replaces, rather than multiplies, whatever the elder guardian renderer applies
            // in this hook, since super is not called.
            pose.m_85841_(4.8F, 4.8F, 4.8F);
        }

        @Override
        public ResourceLocation m_5478_(Guardian guardian) {
            // Returned for any guardian this renderer draws, regardless of the entity's state.
            return SKIN;
        }
    }

    /** The shark titan. */
    public static final class Megalodon extends DolphinRenderer {
        private static final ResourceLocation SKIN = tex("megalodon");

        public Megalodon(EntityRendererProvider.Context context) {
            super(context);
            f_114477_ = 2.5F;
            m_115326_(new Glow<>(this, tex("megalodon_glow")));
        }

        @Override
        protected void m_7546_(Dolphin dolphin, PoseStack pose, float partial) {
            // Same absolute 4.8 factor as the leviathan, applied to the dolphin model.
            pose.m_85841_(4.8F, 4.8F, 4.8F);
        }

        @Override
        public ResourceLocation m_5478_(Dolphin dolphin) {
            return SKIN;
        }
    }
}
