// Stand-in for the host: net.minecraft.client.renderer.blockentity.ChestRenderer, a chest's bottom, lid and lock posed by facing and lid angle.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LidBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public class ChestRenderer<T extends BlockEntity & LidBlockEntity> implements BlockEntityRenderer<T> {
    /**
     * Only the plain chest sprites exist here; the real renderer also picks trapped, ender and
     * Christmas sprites.
     */
    private static final Material SINGLE = chest("normal");
    private static final Material LEFT = chest("normal_left");
    private static final Material RIGHT = chest("normal_right");
    private final ModelPart lid;
    private final ModelPart bottom;
    private final ModelPart lock;

    public ChestRenderer(BlockEntityRendererProvider.Context context) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // One single-chest mesh serves all chest types here; the real renderer has separate meshes
        // for each half of a double chest.
        root.m_171599_("bottom", CubeListBuilder.m_171558_().m_171514_(0, 19).m_171481_(1.0F, 0.0F, 1.0F, 14.0F, 10.0F, 14.0F), PartPose.f_171404_);
        root.m_171599_("lid", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(1.0F, 0.0F, 0.0F, 14.0F, 5.0F, 14.0F),
                PartPose.m_171419_(0.0F, 9.0F, 1.0F));
        root.m_171599_("lock", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(7.0F, -2.0F, 14.0F, 2.0F, 4.0F, 1.0F),
                PartPose.m_171419_(0.0F, 9.0F, 0.0F));
        ModelPart part = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
        this.bottom = part.m_171324_("bottom");
        this.lid = part.m_171324_("lid");
        this.lock = part.m_171324_("lock");
    }

    private static Material chest(String name) {
        return new Material(Sheets.f_110740_, new ResourceLocation("minecraft", "entity/chest/" + name));
    }

    @Override
    public void m_6922_(T chest, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        boolean placed = chest.m_58904_() != null;
        BlockState state = chest.m_58900_();
        ChestType type = placed && state.m_61138_(ChestBlock.f_51479_) ? state.m_61143_(ChestBlock.f_51479_) : ChestType.SINGLE;
        Direction facing = placed && state.m_61138_(ChestBlock.f_51478_) ? state.m_61143_(ChestBlock.f_51478_) : Direction.SOUTH;
        pose.m_85836_();
        pose.m_252880_(0.5F, 0.5F, 0.5F);
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
        pose.m_252880_(-0.5F, -0.5F, -0.5F);
        // Openness comes from this chest alone; the real renderer combines it with the other half
        // of a double chest.
        float open = 1.0F - chest.m_6683_(partialTicks);
        open = 1.0F - open * open * open;
        VertexConsumer consumer = getMaterial(chest, type).m_119194_(buffers, RenderType::m_110452_);
        lid.f_104203_ = -(open * ((float) Math.PI / 2F));
        lock.f_104203_ = lid.f_104203_;
        lid.m_104301_(pose, consumer, light, overlay);
        lock.m_104301_(pose, consumer, light, overlay);
        bottom.m_104301_(pose, consumer, light, overlay);
        pose.m_85849_();
    }

    /** Forge: the sprite to draw this chest with. */
    protected Material getMaterial(T blockEntity, ChestType chestType) {
        return chestType == ChestType.LEFT ? LEFT : chestType == ChestType.RIGHT ? RIGHT : SINGLE;
    }
}
