/*
 * Draws a trophy stand's stored fish. Up to three items sit across the block at x 0.24, 0.5 and
 * 0.76, the row turned to the block's FACING. When the player is within 7 blocks, a name and
 * weight plate appears under each one. m_6922_ does the distance checks and picks the facing, and
 * renderOne positions one slot inside nested pose scopes. renderPlate then writes its text in the
 * slot frame that renderOne leaves open. Nothing is drawn without a local player or past 48
 * blocks.
 */
package com.velvarix.client.render;

import com.velvarix.Units;
import com.velvarix.block.TrophyStandBlock;
import com.velvarix.block.entity.TrophyStandBlockEntity;
import com.velvarix.fish.FishStack;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Mounts up to three stored trophies side by side on the stand, turned to
 * the block's facing, with a name and weight plate when the player is close.
 */
@OnlyIn(Dist.CLIENT)
public class TrophyStandRenderer implements BlockEntityRenderer<TrophyStandBlockEntity> {

    /**
     * Both limits are squared because they are compared with a squared block distance: 49 and
     * 2304.
     */
    private static final double LABEL_DISTANCE_SQ = 7.0 * 7.0;
    private static final double RENDER_DISTANCE_SQ = 48.0 * 48.0;
    private static final double[] SLOT_X = {0.24, 0.5, 0.76};

    private final ItemRenderer items;
    private final Font font;

    public TrophyStandRenderer(BlockEntityRendererProvider.Context context) {
        items = context.m_234447_();
        font = context.m_173586_();
    }

    @Override
    public void m_6922_(TrophyStandBlockEntity stand, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player there is no position to measure distance from.
        if (mc.f_91074_ == null) return;
        double dist = mc.f_91074_.m_20183_().m_123331_(stand.m_58899_());
        if (dist > RENDER_DISTANCE_SQ) return;
        boolean labels = dist <= LABEL_DISTANCE_SQ;
        // Falls back to NORTH when the block state lacks the property.
        Direction facing = stand.m_58900_().m_61138_(TrophyStandBlock.FACING)
                ? stand.m_58900_().m_61143_(TrophyStandBlock.FACING)
                : Direction.NORTH;

        // The bound of 3 matches SLOT_X, and trophy i always lands in column SLOT_X[i], so an
        // empty middle slot leaves a gap instead of shifting the others.
        for (int i = 0; i < 3; i++) {
            ItemStack fish = stand.trophy(i);
            if (fish.m_41619_()) continue;
            renderOne(stand, fish, SLOT_X[i], facing, labels, pose, buffers, light);
        }
    }

    private void renderOne(TrophyStandBlockEntity stand, ItemStack fish, double x, Direction facing,
                           boolean labels, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Centre above the stand, turned to its facing, then shifted to the slot.
        pose.m_85837_(0.5, 0.82, 0.5);
        // Rotating before the slot shift makes the x offset follow the facing; for example, slot 0
        // moves -0.26 along the turned axis.
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
        pose.m_85837_(x - 0.5, 0, 0);

        // The inner scope keeps the item's rotations and scale off the plate drawn after it.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252403_.m_252977_(90.0F));
        // A slight tilt back.
        pose.m_252781_(Axis.f_252529_.m_252977_(12.0F));
        pose.m_85841_(0.62F, 0.62F, 0.62F);
        items.m_269128_(fish, ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_,
                pose, buffers, stand.m_58904_(), 0);
        pose.m_85849_();

        // Drawn after the inner pop, so the plate sits in the slot frame: turned with the stand,
        // but not tilted or scaled like the fish.
        if (labels) renderPlate(fish, pose, buffers, light);
        pose.m_85849_();
    }

    private void renderPlate(ItemStack fish, PoseStack pose, MultiBufferSource buffers, int light) {
        Component name = fish.m_41786_();
        // The weight is formatted as kilograms with two decimals.
        String weight = Units.kg(FishStack.weight(fish), 2).getString();
        pose.m_85836_();
        // Below and slightly in front of the trophy.
        pose.m_85837_(0.0, -0.26, 0.075);
        pose.m_252781_(Axis.f_252529_.m_252977_(0.0F));
        // Negative X and Y flip text space into world space; 0.0055 makes this text far smaller
        // than the trap caption's 0.022.
        pose.m_85841_(-0.0055F, -0.0055F, 0.0055F);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        font.m_272077_(name, -font.m_92852_(name) / 2.0F, 0, 0xFFE9C46A, false,
                matrix, buffers, Font.DisplayMode.NORMAL, 0, light);
        // The second line sits 10 font units below the name and is centred by its own width.
        font.m_271703_(weight, -font.m_92895_(weight) / 2.0F, 10, 0xFFDDE7EF, false,
                matrix, buffers, Font.DisplayMode.NORMAL, 0, light);
        pose.m_85849_();
    }

    @Override
    public int m_142163_() {
        return 64;
    }
}
