// Stand-in for the host: net.minecraft.client.renderer.RenderType, a named vertex format + state; one instance per texture, drawing is a no-op.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps format, mode, size and shards, but unlike Minecraft the crumbling and sort-on-upload flags
 * passed in are not stored.
 */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, Map<ResourceLocation, RenderType>> BY_TEXTURE = new ConcurrentHashMap<>();
    private static final RenderType SOLID = plain("solid", DefaultVertexFormat.f_85811_, 2097152);
    private static final RenderType CUTOUT_MIPPED = plain("cutout_mipped", DefaultVertexFormat.f_85811_, 131072);
    private static final RenderType CUTOUT = plain("cutout", DefaultVertexFormat.f_85811_, 131072);
    private static final RenderType TRANSLUCENT = plain("translucent", DefaultVertexFormat.f_85811_, 2097152);
    private static final RenderType TRIPWIRE = plain("tripwire", DefaultVertexFormat.f_85811_, 262144);
    private static final RenderType LIGHTNING = plain("lightning", DefaultVertexFormat.f_85815_, 256);
    private static final RenderType LINE_STRIP = plain("line_strip", DefaultVertexFormat.f_85815_, 256);
    private static final RenderType DEBUG_QUADS = plain("debug_quads", DefaultVertexFormat.f_85815_, 256);
    private static final RenderType GUI_OVERLAY = plain("gui_overlay", DefaultVertexFormat.f_85815_, 256);
    private static final RenderType TRANSLUCENT_NO_CRUMBLING = plain("translucent_no_crumbling", DefaultVertexFormat.f_85811_, 262144);

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    /**
     * These fixed types get no shards at all and all use quad mode, whereas Minecraft's have
     * shader, texture and other state, and its line strip type uses line-strip mode with normals.
     */
    private static RenderType plain(String name, VertexFormat format, int bufferSize) {
        return m_173215_(name, format, VertexFormat.Mode.QUADS, bufferSize, false, false, CompositeState.m_110628_().m_110691_(false));
    }

    /**
     * Each name and texture pair is built once and cached, as Minecraft does, but every textured
     * type here shares one format and holds just a texture shard, where Minecraft gives each its
     * own shader and other state.
     */
    private static RenderType textured(String name, ResourceLocation texture) {
        Function<ResourceLocation, RenderType> make = t -> m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256, true, false, CompositeState.m_110628_().m_173290_(new TextureStateShard(t, false, false)).m_110691_(true));
        return BY_TEXTURE.computeIfAbsent(name, n -> new ConcurrentHashMap<>()).computeIfAbsent(texture, make);
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType m_110446_(ResourceLocation texture) {
        return textured("entity_solid", texture);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return textured("entity_cutout", texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return textured("entity_translucent_emissive", texture);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return textured("eyes", texture);
    }

    public static RenderType m_110497_(ResourceLocation texture) {
        return textured("text", texture);
    }

    public static RenderType m_110451_() {
        return SOLID;
    }

    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    public static RenderType m_110475_() {
        return TRANSLUCENT_NO_CRUMBLING;
    }

    public static RenderType m_110502_() {
        return LIGHTNING;
    }

    public static RenderType m_110504_() {
        return LINE_STRIP;
    }

    public static RenderType m_269058_() {
        return DEBUG_QUADS;
    }

    public static RenderType m_286086_() {
        return GUI_OVERLAY;
    }

    public static List<RenderType> m_110506_() {
        return ImmutableList.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);
    }

    public int m_110507_() {
        return bufferSize;
    }

    public VertexFormat m_110508_() {
        return format;
    }

    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::m_110185_),
                    () -> state.states.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + super.toString() + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        final List<RenderStateShard> states;

        private CompositeState(List<RenderStateShard> states) {
            this.states = states;
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return states.toString();
        }

        public static class CompositeStateBuilder {
            private final java.util.LinkedHashMap<Class<?>, RenderStateShard> shards = new java.util.LinkedHashMap<>();

            private CompositeStateBuilder put(Class<?> kind, RenderStateShard shard) {
                shards.put(kind, shard);
                return this;
            }

            public CompositeStateBuilder m_173290_(EmptyTextureStateShard shard) {
                return put(EmptyTextureStateShard.class, shard);
            }

            public CompositeStateBuilder m_173292_(ShaderStateShard shard) {
                return put(ShaderStateShard.class, shard);
            }

            public CompositeStateBuilder m_110685_(TransparencyStateShard shard) {
                return put(TransparencyStateShard.class, shard);
            }

            public CompositeStateBuilder m_110663_(DepthTestStateShard shard) {
                return put(DepthTestStateShard.class, shard);
            }

            public CompositeStateBuilder m_110661_(CullStateShard shard) {
                return put(CullStateShard.class, shard);
            }

            public CompositeStateBuilder m_110675_(OutputStateShard shard) {
                return put(OutputStateShard.class, shard);
            }

            public CompositeStateBuilder m_110687_(WriteMaskStateShard shard) {
                return put(WriteMaskStateShard.class, shard);
            }

            /**
             * The outline flag is ignored. Minecraft fills every unset slot with a default shard
             * in a fixed order; here only the shards set appear, in the order first set.
             */
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(List.copyOf(shards.values()));
            }
        }
    }
}
