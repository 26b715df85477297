/*
 * Draws the nine-slot hotbar as a framed plate centred at the bottom of the screen, with an
 * offhand box beside it whenever the offhand holds something. render first draws the plate, the
 * slot wells and a selection box, then draws the item stacks over them. The selection box eases
 * toward the selected slot using two static fields carried between calls, so its motion depends on
 * render running every frame. width() and height() use the same SLOT, GAP and PAD constants as the
 * drawing code, so the reported size matches what is drawn.
 */
package com.velvarix.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/** The bottom-centre hotbar frames, redrawn in the game's voice. */
@OnlyIn(Dist.CLIENT)
public final class HotbarOverlay implements IGuiOverlay {
    public static final HotbarOverlay INSTANCE = new HotbarOverlay();

    /**
     * With SLOT 20, GAP 2 and PAD 3 the width is 180 + 16 + 6 = 202 pixels, and the height is 20 +
     * 6 = 26.
     */
    public static int width() { return 9 * SLOT + 8 * GAP + PAD * 2; } // 9 slots + eight gutters + padding each side
    public static int height() { return SLOT + PAD * 2; }

    private HotbarOverlay() {}

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (mc.f_91074_.m_5833_()) return;
        LocalPlayer player = mc.f_91074_;
        int w = width();
        int h = height();
        int x = width / 2 - w / 2;
        // x centres the plate horizontally, so on a 480-wide screen x = 240 - 101 = 139, and y
        // lifts it BOTTOM pixels off the lower edge.
        int y = height - h - BOTTOM;
        ItemStack offhand = player.m_21206_();
        boolean offLeft = player.m_5737_() == HumanoidArm.RIGHT;
        int box = SLOT + PAD * 2;
        // The offhand box is one slot plus padding, 26 pixels wide, set a GAP away: for a
        // right-handed player ox = x - 28, otherwise it sits just past the plate's right edge.
        int ox = offLeft ? x - box - GAP : x + w + GAP;
        // Backings first; the items are drawn over them afterwards.
        g.m_286007_(() -> {
            frame(g, x, y, w, h);
            for (int i = 0; i < 9; i++) {
                int sx = x + PAD + i * (SLOT + GAP);
                int sy = y + PAD;
                g.m_280509_(sx, sy, sx + SLOT, sy + SLOT, SLOT_BODY);
                g.m_280509_(sx, sy, sx + SLOT, sy + 1, SLOT_EDGE);
                g.m_280509_(sx, sy, sx + 1, sy + SLOT, SLOT_EDGE);
            }
            // The selection box slides between slots rather than leaping.
            int target = player.m_150109_().f_35977_;
            long now = Util.m_137550_();
            // Elapsed time is counted in 60 Hz frames; a negative gap counts as zero, and a long
            // pause, including the first call while slideFrame is still 0, counts as at most six
            // frames.
            float frames = Math.min(6f, Math.max(0L, now - slideFrame) / 16.6f);
            slideFrame = now;
            if (slideAt < 0f || Math.abs(slideAt - target) > 8.5f) { slideAt = target; } // first frame: start on the selected slot
            // Each frame closes 45% of the remaining distance, so one frame moving from slot 0
            // toward slot 4 lands at 1.8; at the six-frame cap ease is about 0.97.
            float ease = 1f - (float) Math.pow(0.55, frames);
            slideAt += (target - slideAt) * ease;
            if (Math.abs(slideAt - target) < 0.01f) { slideAt = target; } // settle to the whole slot
            // slideAt is fractional during a slide, so the box position is rounded to a whole
            // pixel.
            int fx = Math.round(x + PAD + slideAt * (SLOT + GAP));
            int fy = y + PAD;
            // The glow and the outline reach 2 pixels past the 20-pixel slot on every side, giving
            // a 24-pixel square.
            g.m_280509_(fx - 2, fy - 2, fx + SLOT + 2, fy + SLOT + 2, SELECT_GLOW);
            outline(g, fx - 2, fy - 2, SLOT + 4, SLOT + 4, SELECT);
            if (!offhand.m_41619_()) {
                frame(g, ox, y, box, h);
                g.m_280509_(ox + PAD, y + PAD, ox + PAD + SLOT, y + PAD + SLOT, SLOT_BODY);
            }
        });
        for (int i = 0; i < 9; i++) {
            int sx = x + PAD + i * (SLOT + GAP);
            drawItem(g, mc, player.m_150109_().f_35974_.get(i), sx + 2, y + PAD + 2, i);
        }
        if (!offhand.m_41619_()) drawItem(g, mc, offhand, ox + PAD + 2, y + PAD + 2, -1);
    }

    /**
     * A value of -1 means no position yet; this field and slideFrame, the time of the previous
     * call in milliseconds, are shared by every render call.
     */
    private static float slideAt = -1f;
    private static long slideFrame;

    private static final int SLOT = 20;

    /**
     * Empty stacks draw nothing, and seed is the slot index, or -1 for the offhand. Callers pass x
     * and y inset by 2 so a 16-pixel item sits centred in the 20-pixel slot.
     */
    private void drawItem(GuiGraphics g, Minecraft mc, ItemStack stack, int x, int y, int seed) {
        if (stack.m_41619_()) return;
        g.m_280638_(mc.f_91074_, stack, x, y, seed);
        g.m_280370_(mc.f_91062_, stack, x, y);
    }

    private static void frame(GuiGraphics g, int x, int y, int w, int h) { // One contained frame: filling, rim, inner light and corner accents.
        g.m_280509_(x, y, x + w, y + h, BODY);
        outline(g, x, y, w, h, OUTLINE);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, BEVEL);  // inner light, top
        g.m_280509_(x + 1, y + 1, x + 2, y + h - 1, BEVEL);  // inner light, left
        g.m_280509_(x + 1, y + 1, x + 4, y + 2, HudStyle.EDGE);
        g.m_280509_(x + 1, y + 1, x + 2, y + 4, HudStyle.EDGE);
        g.m_280509_(x + w - 4, y + h - 2, x + w - 1, y + h - 1, HudStyle.EDGE);
        g.m_280509_(x + w - 2, y + h - 4, x + w - 1, y + h - 1, HudStyle.EDGE);
    }

    /**
     * All four strips are 1 pixel thick and lie inside the w by h rectangle, so the outline never
     * enlarges the area it frames.
     */
    private static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    private static final int
            PAD = 3,
            GAP = 2,
            BOTTOM = 3,
            BODY     = 0xE00C1826,     // plate fill
            OUTLINE  = 0xFF060D16,     // hard dark rim
            BEVEL    = 0x22FFFFFF,     // light catching the inner edge
            SLOT_BODY = 0x66091825,    // slot well
            SLOT_EDGE = 0x55000000,    // slot shadow, top and left
            SELECT   = 0xFFE9EEF1,     // selection outline
            SELECT_GLOW = 0x33FFE9B8;  // selection fill

}
