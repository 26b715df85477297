// Stand-in for the host: net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher, finds each block entity's renderer and runs it.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher implements ResourceManagerReloadListener {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();
    private boolean loaded;

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        // Renderers are built on first lookup here; the real dispatcher needs its reload listener
        // to have run already.
        if (!loaded) m_6213_(Minecraft.m_91087_().m_91098_());
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
    }

    public <E extends BlockEntity> boolean m_112272_(E blockEntity, PoseStack pose, MultiBufferSource buffers,
                                                     int light, int overlay) {
        BlockEntityRenderer<E> renderer = m_112265_(blockEntity);
        if (renderer == null) return true;
        renderer.m_6922_(blockEntity, 0.0F, pose, buffers, light, overlay);
        return false;
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        Minecraft mc = Minecraft.m_91087_();
        loaded = true;
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(this,
                mc.m_91289_(), mc.m_91291_(), mc.m_91290_(), mc.m_167973_(), mc.f_91062_);
        this.renderers = BlockEntityRenderers.m_173598_(context);
    }
}
