// Stand-in for the host: net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider, makes a block entity renderer from the shared context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context);

    /**
     * Only the item renderer and font can be read back here; the real context also hands out the
     * other dispatchers and the model set, and bakes model layers.
     */
    class Context {
        private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final EntityRenderDispatcher entityRenderer;
        private final EntityModelSet modelSet;
        private final Font font;

        public Context(BlockEntityRenderDispatcher blockEntities, BlockRenderDispatcher blocks, ItemRenderer items,
                       EntityRenderDispatcher entities, EntityModelSet models, Font font) {
            this.blockEntityRenderDispatcher = blockEntities;
            this.blockRenderDispatcher = blocks;
            this.itemRenderer = items;
            this.entityRenderer = entities;
            this.modelSet = models;
            this.font = font;
        }

        public ItemRenderer m_234447_() {
            return itemRenderer;
        }

        public Font m_173586_() {
            return font;
        }
    }
}
