// Stand-in for the host: net.minecraft.client.renderer.PostPass, one program of a post chain between two targets.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Only keeps program and targets; Minecraft's pass also draws with aux inputs.
 */
public class PostPass implements AutoCloseable {
    private final EffectInstance effect;
    private final RenderTarget inTarget;
    private final RenderTarget outTarget;

    public PostPass(ResourceManager manager, String name, RenderTarget in, RenderTarget out) throws IOException {
        this.effect = new EffectInstance(manager, name);
        this.inTarget = in;
        this.outTarget = out;
    }

    public EffectInstance m_110074_() {
        return effect;
    }

    @Override
    public void close() {
        effect.close();
    }
}
