package com.velvarix.client.widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Hover-to-read for clipped text. Callers {@code mark} each too-long label's rect
 * during render; one post-render listener draws the full string in a tooltip box when
 * the cursor rests on a marked rect. The registry clears every frame.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class OverflowTips {
    private record Spot(int x0, int y0, int x1, int y1, Component full) {
    }

    private static final List<Spot> SPOTS = new ArrayList<>();
    // cap so the registry can't grow unbounded (only the topmost hit is drawn anyway)
    private static final int LIMIT = 256;

    private OverflowTips() {
    }

    /** Records a truncated label's rect, transforming its corners through the GUI
     *  matrix so marks stay aligned wherever widgets translate. */
    public static void mark(GuiGraphics g, int x, int y, int w, int h, Component full) {
        // Marks are ignored when no screen is open, at the cap, or for null text.
        if (Minecraft.m_91087_().f_91080_ == null || SPOTS.size() >= LIMIT || full == null) return;
        Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        Vector4f a = matrix.transform(new Vector4f(x, y, 0, 1));
        Vector4f b = matrix.transform(new Vector4f(x + w, y + h, 0, 1));
        // Corners are ordered after transforming, so a flipping or mirroring matrix still yields a
        // valid min/max rect.
        SPOTS.add(new Spot(Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y)), full));
    }

    @SubscribeEvent
    public static void onRenderPre(ScreenEvent.Render.Pre event) {
        // Cleared before each screen render so only marks from the current frame are tested.
        SPOTS.clear();
    }

    /**
     * Lowest priority so the tooltip is drawn after other post-render listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPost(ScreenEvent.Render.Post event) {
        if (SPOTS.isEmpty()) return;
        int mx = event.getMouseX();
        int my = event.getMouseY();
        // Walks newest first so the last-marked, topmost label wins, and stops at the first hit.
        for (int i = SPOTS.size() - 1; i >= 0; i--) {
            Spot s = SPOTS.get(i);
            if (mx < s.x0() || mx >= s.x1() || my < s.y0() || my >= s.y1()) continue;
            GuiGraphics g = event.getGuiGraphics();
            Font font = Minecraft.m_91087_().f_91062_;
            // Tooltip wraps at half the screen width, kept between 120 and 260px.
            int maxW = Math.max(120, Math.min(260, event.getScreen().f_96543_ / 2));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 450.0F); // above every widget
            g.m_280245_(font, font.m_92923_(s.full(), maxW), mx, my);
            g.m_280168_().m_85849_();
            break;
        }
        // Cleared again so marks made outside a screen render don't linger into the next one.
        SPOTS.clear();
    }
}
