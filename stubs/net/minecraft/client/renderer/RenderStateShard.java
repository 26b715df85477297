// Stand-in for the host: net.minecraft.client.renderer.RenderStateShard, a named piece of render state with setup/clear actions.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * Shards run their setup and clear actions, with fewer GL calls than Minecraft's in places.
 */
public abstract class RenderStateShard {
    private final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    protected static final ShaderStateShard f_173091_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final ShaderStateShard f_173101_ = new ShaderStateShard(GameRenderer::m_172820_);
    protected static final ShaderStateShard f_173104_ = new ShaderStateShard(GameRenderer::m_172811_);
    /**
     * Minecraft also sets an additive blend function here and restores the default one on clear.
     */
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency",
            RenderSystem::enableBlend, RenderSystem::disableBlend);
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency",
            () -> {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }, RenderSystem::disableBlend);
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always", 519);
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    protected static final OutputStateShard f_110127_ = new OutputStateShard("translucent_target", () -> {
    }, () -> {
    });

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void m_110185_() {
        setupState.run();
    }

    public void m_110188_() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setup, Runnable clear) {
            super("texture", setup, clear);
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Blur and mipmap are ignored; Minecraft sets them as the texture filter.
            super(() -> RenderSystem.setShaderTexture(0, texture), () -> {
            });
            this.texture = Optional.of(texture);
        }

        @Override
        public String toString() {
            return super.toString() + "[" + texture.get() + "]";
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> {
            });
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name, int function) {
            // Minecraft also sets the depth function here and resets it on clear.
            super("depth_test", () -> {
                if (function != 519) RenderSystem.enableDepthTest();
            }, () -> {
                if (function != 519) RenderSystem.disableDepthTest();
            });
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull", () -> {
                if (!cull) RenderSystem.disableCull();
            }, () -> {
                if (!cull) RenderSystem.enableCull();
            });
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            // Colour is ignored; Minecraft masks colour writes when it is false.
            super("write_mask_state", () -> {
                if (!depth) RenderSystem.depthMask(false);
            }, () -> {
                if (!depth) RenderSystem.depthMask(true);
            });
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }
    }
}
