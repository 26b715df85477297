package com.velvarix.client.cinema;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Fading cinema puppets in and out. The alpha comes from the script's
 * {@code actorfade} effects and is applied by scaling the alpha of every
 * vertex through a wrapped buffer source.
 */
@OnlyIn(Dist.CLIENT)
public final class CinemaFade {
    private CinemaFade() {}

    /**
     * The entity's alpha at time {@code t}: each started {@code actorfade}
     * effect on its actor (args: from, to) is smoothstepped over its span,
     * the last one in the script winning. 1 for entities that aren't actors.
     */
    public static float alpha(Entity e, float t) {
        CinemaScript s = Cinema.script();
        String key = Cinema.actorKey(e);
        if (s == null || key == null) {
            return 1f;
        }
        String on = "@" + key;
        float a = 1f;
        boolean started = false;
        CinemaScript.Fx first = null;
        for (CinemaScript.Fx f : s.fx) {
            // Fades must have from and to args; the others are ignored.
            if (!f.kind().equals("actorfade") || !on.equals(f.on()) || f.args().length < 2) {
                continue;
            }
            // Tracks the earliest fade, including any not started yet, for the pre-start value.
            if (first == null || f.t0() < first.t0()) {
                first = f;
            }
            if (t < f.t0()) {
                continue;
            }
            started = true;
            // A zero or negative span jumps straight to the end value.
            float u = f.t1() <= f.t0() ? 1f
                    : Mth.m_14036_((t - f.t0()) / (f.t1() - f.t0()), 0f, 1f);
            u = u * u * (3f - 2f * u);
            // Each started fade overwrites a, so the last matching fade in list order wins, not
            // the latest-starting one.
            a = (float) Mth.m_14139_(u, f.args()[0], f.args()[1]);
        }
        // Before the first fade starts, its starting alpha holds.
        if (!started && first != null) {
            a = (float) first.args()[0];
        }
        // Clamped, so args outside 0..1 can't push alpha out of range.
        return Mth.m_14036_(a, 0f, 1f);
    }

    /**
     * Wraps a buffer source: the skin's body render types are drawn as
     * translucent with the given alpha; every other type is dropped below
     * half alpha and passed through unchanged otherwise.
     */
    public static MultiBufferSource buffers(MultiBufferSource base, ResourceLocation skin, float alpha) {
        RenderType body = RenderType.m_110458_(skin);
        RenderType body2 = RenderType.m_110473_(skin);
        // Both body types redirect to the translucent type, because an opaque type would ignore
        // the scaled alpha.
        return type -> type == body || type == body2
                ? new Faded(base.m_6299_(RenderType.m_110473_(skin)), alpha)
                // A mostly faded puppet draws nothing else.
                : alpha < 0.5f ? NONE : new Faded(base.m_6299_(type), 1f);
    }

    /**
     * Discards all vertex data; fed to every non-body type below half alpha.
     */
    private static final VertexConsumer NONE = new VertexConsumer() {
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) { return this; }
        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a2) { return this; }
        @Override
        public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override
        public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override
        public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override
        public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        @Override
        public void m_5752_() {}
        @Override
        public void m_7404_(int r, int g, int b, int a2) {}
        @Override
        public void m_141991_() {}
    };

    /** Every vertex's alpha byte, multiplied on the way through. */
    private record Faded(VertexConsumer to, float alpha) implements VertexConsumer {
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            to.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Example: alpha 0.4 turns a = 255 into round(102.0) = 102.
            to.m_6122_(r, g, b, Math.round(a * alpha));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            to.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            to.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            to.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            to.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            to.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            to.m_7404_(r, g, b, Math.round(a * alpha));
        }

        @Override
        public void m_141991_() {
            to.m_141991_();
        }
    }
}
