package com.velvarix.client;

import com.velvarix.client.render.WorldLabels;
import com.velvarix.client.widget.Surface;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A small floating label above the wreck found by {@link CourseTarget#findWreck},
 *  shown while the course's boat step is pending; its wording depends on whether the
 *  piers are still pending. Does nothing off the course or out of range. */
@OnlyIn(Dist.CLIENT)
public final class WreckLabel {
    private WreckLabel() {}

    public static void render(GuiGraphics g, Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null || !CourseTarget.boatPending(mc)) return;
        boolean pier = CourseTarget.piersPending(mc);
        BlockPos w = CourseTarget.findWreck(mc);
        if (w == null) return;
        // The label floats 2.2 blocks above the wreck block's position.
        Vec3 over = Vec3.m_82539_(w).m_82520_(0, 2.2, 0);
        // Squared distance compared with 48 squared, so no square root is needed.
        if (mc.f_91074_.m_20238_(over) > 48 * 48) return;
        WorldLabels.Spot spot = WorldLabels.project(over);
        // A null spot means the point could not be projected to the screen, for example because it
        // lies behind the camera.
        if (spot == null) return;

        Font font = mc.f_91062_;
        Component head = Component.m_237115_(pier
                ? "wreck.velvarix.label" : "wreck.velvarix.label_done");
        Component how = Component.m_237115_(pier
                ? "wreck.velvarix.label_how" : "wreck.velvarix.label_done_how");
        int w2 = Math.max(font.m_92852_(head), font.m_92852_(how));
        // Centres the wider of the two lines on the projected point, and the pair starts 10 pixels
        // above it.
        int x = Math.round(spot.x() - w2 / 2f);
        int y = Math.round(spot.y() - 10f);
        int accent = pier ? 0xFFF2C75C : 0xFF7FD6C2;
        Surface.plate(g, x - 5, y - 4, w2 + 10, 25, 0xC00B141C);
        g.m_280509_(x - 3, y + 20, x + w2 + 3, y + 21, accent);
        g.m_280614_(font, head, x + (w2 - font.m_92852_(head)) / 2, y, 0xFFFFE9C8, false);
        g.m_280614_(font, how, x + (w2 - font.m_92852_(how)) / 2, y + 10, accent, false);
    }
}
