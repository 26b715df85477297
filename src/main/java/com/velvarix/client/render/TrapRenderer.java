/*
 * Draws a trap block entity's contents. Nothing is drawn while the trap reports zero filled or the
 * camera is more than 32 blocks from the block's centre. Otherwise the first non-empty stack spins
 * above the block, with a caption above that. The item and the caption share one bob offset
 * derived from level game time. Each is drawn in its own push/pop pose scope, so their
 * translations, rotations and scales leak neither into each other nor into the caller.
 */
package com.velvarix.client.render;

import com.velvarix.block.entity.TrapBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Traps show what is in them: the first caught item turns slowly above the
 * trap, and a floating caption carries the fill count.
 */
@OnlyIn(Dist.CLIENT)
public class TrapRenderer implements BlockEntityRenderer<TrapBlockEntity> {

    /**
     * Compared against a squared distance, so the real cutoff is 32 blocks (1024 squared).
     */
    private static final double SHOW_WITHIN = 32.0;
    private final ItemRenderer items;
    private final Font font;

    public TrapRenderer(BlockEntityRendererProvider.Context context) {
        items = context.m_234447_();
        font = context.m_173586_();
    }

    @Override
    public void m_6922_(TrapBlockEntity trap, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        int filled = trap.filled();
        // The level check also guards the game-time read used for the animation below.
        if (filled == 0 || trap.m_58904_() == null) return;

        Minecraft mc = Minecraft.m_91087_();
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        if (eye.m_82557_(Vec3.m_82512_(trap.m_58899_())) > SHOW_WITHIN * SHOW_WITHIN) return;

        // Show the first non-empty slot.
        ItemStack caught = ItemStack.f_41583_;
        // The loop stops at the first non-empty stack; if every slot is empty despite a non-zero
        // fill count, nothing spins but the caption still draws.
        for (int i = 0; i < trap.contents().getSlots() && caught.m_41619_(); i++) {
            caught = trap.contents().getStackInSlot(i);
        }

        // Bob and turn driven by game time.
        float t = trap.m_58904_().m_46467_() % 24000L + partial;
        // Amplitude 0.07 blocks, one full bob every 2π·9 ≈ 56.5 ticks.
        float bob = (float) Math.sin(t / 9.0F) * 0.07F;

        if (!caught.m_41619_()) {
            pose.m_85836_();
            pose.m_85837_(0.5, 1.35 + bob, 0.5);
            // 3 degrees per tick, so one full turn every 120 ticks.
            pose.m_252781_(Axis.f_252436_.m_252977_(t * 3.0F % 360));
            pose.m_85841_(0.55F, 0.55F, 0.55F);
            // Fixed display context at full brightness.
            items.m_269128_(caught, ItemDisplayContext.FIXED, 0xF000F0,
                    OverlayTexture.f_118083_, pose, buffers, trap.m_58904_(), 0);
            pose.m_85849_();
        }

        boolean full = trap.isFull();
        Component label = full
                ? Component.m_237115_("block.velvarix.trap.full_label")
                : Component.m_237110_("block.velvarix.trap.count_label",
                        filled, trap.kind().capacity());
        // Fully opaque ARGB values; the full colour differs from the partial one so a full trap
        // stands out.
        int colour = full ? 0xFFF2C75C : 0xFF74D69A;

        pose.m_85836_();
        pose.m_85837_(0.5, 1.9 + bob, 0.5);
        pose.m_252781_(mc.m_91290_().m_253208_());
        // Negative X and Y flip text space, where Y grows downward, into world space; 0.022 sets
        // the world size of one font unit.
        pose.m_85841_(-0.022F, -0.022F, 0.022F);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Shifts left by half the label width so the caption is centred over the block.
        float x = -font.m_92852_(label) / 2.0F;
        font.m_272077_(label, x, 0.0F, colour, false,
                matrix, buffers, Font.DisplayMode.NORMAL, 0x88061018, 0xF000F0);
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(TrapBlockEntity trap) {
        return true;
    }
}
