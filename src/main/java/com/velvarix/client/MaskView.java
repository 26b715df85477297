package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.client.widget.Ink;
import com.velvarix.item.DiveSuitItem;
import com.velvarix.item.OxygenTankItem;
import com.velvarix.item.Tanks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The dive helmet's visor overlay and the oxygen tank gauge.
 */
@OnlyIn(Dist.CLIENT)
public final class MaskView {

    private static final ResourceLocation TANK = VelvaRix.id("textures/gui/oxygen_tank.png");

    private MaskView() {
    }

    /** The visor treatment; a no-op unless a dive helmet is worn in first person. */
    public static void render(GuiGraphics g, Minecraft mc, int w, int h) {
        // Spectators see no visor.
        if (mc.f_91074_ == null || mc.f_91074_.m_5833_()) return;
        ItemStack head = mc.f_91074_.m_6844_(EquipmentSlot.HEAD);
        if (!(head.m_41720_() instanceof DiveSuitItem)) return;
        // In third person the helmet is visible on the model, so the overlay would be wrong.
        if (!mc.f_91066_.m_92176_().m_90612_()) return; // first-person view only

        // a faint tint over the whole view.
        g.m_280509_(0, 0, w, h, 0x149BD6E6);
        // glare fading down from the top of the visor
        g.m_280024_(0, 0, w, h / 5, 0x16FFFFFF, 0x00FFFFFF);
        // darkened side edges
        int steps = Math.max(12, w / 14);
        // The bands are 2 px wide and get fainter toward the centre. With steps = 14, band i=0 has
        // alpha 0x1A and band i=12 has round(26 × 2/14) = 4.
        for (int i = 0; i < steps; i += 2) {
            int a = Math.round(0x1A * (1 - (float) i / steps));
            g.m_280509_(i, 0, i + 2, h, a << 24 | 0x0A2A36);
            g.m_280509_(w - i - 2, 0, w - i, h, a << 24 | 0x0A2A36);
        }
    }

    /**
     * The oxygen gauge. Returns false and draws nothing without a helmet, with an empty tank,
     * or with a full tank out of the water.
     */
    public static boolean gauge(GuiGraphics g, Minecraft mc, int x, int y, int w) {
        // This reads the player without a null check, so the caller must only call it while a
        // player exists.
        if (!(mc.f_91074_.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof DiveSuitItem)) return false;
        ItemStack tank = Tanks.worn(mc.f_91074_);
        if (!(tank.m_41720_() instanceof OxygenTankItem t)) return false;
        int oxygen = OxygenTankItem.oxygen(tank);
        if (oxygen <= 0) return false;
        // An eternal tank always reads as full, so its bar is full and its tint is gold.
        float frac = t.eternal() ? 1 : (float) oxygen / t.capacity();
        // Out of water, the gauge shows only while the tank is below full, so it stays visible
        // while refilling.
        if (!mc.f_91074_.m_204029_(FluidTags.f_13131_) && frac >= 1f) return false;

        // The colour bands are: above 30% cyan, above 10% amber, otherwise red.
        int tint = t.eternal() ? 0xFFF2C75C
                : frac > 0.3f ? 0xFF6FD0DD : frac > 0.1f ? 0xFFF2B457 : 0xFFF0737F;
        g.m_280509_(x + 2, y, x + 3, y + 1, 0xFF9AA4AE);
        g.m_280509_(x + 1, y + 1, x + 4, y + 2, 0xFF6E7882);
        g.m_280509_(x, y + 2, x + 5, y + 9, 0xFF04070A);
        g.m_280509_(x + 1, y + 3, x + 4, y + 8, 0xFFC8D0D8);
        g.m_280509_(x + 1, y + 5, x + 4, y + 6, tint);

        // the clock sits at the right edge and the bar stops short of it.
        String clock = t.eternal() ? "" : clock(oxygen);
        // An empty clock measures 0 wide, which lets the bar use the full width for eternal tanks.
        int cw = mc.f_91062_.m_92895_(clock);
        if (!clock.isEmpty()) {
            g.m_280056_(mc.f_91062_, clock, x + w - cw, y + 1, tint, true);
        }

        int bx = x + 8;
        // With a clock, the bar ends 4 px before the text. For example, w = 100 with a 20 px clock
        // gives bw = 100 - 8 - 24 = 68.
        int bw = w - 8 - (cw > 0 ? cw + 4 : 0);
        int by = y + 2;
        g.m_280509_(bx - 1, by - 1, bx + bw + 1, by + 6, 0xFF04070A);
        g.m_280509_(bx, by, bx + bw, by + 5, 0xFF16222E);
        // The fill is capped at the bar width in case oxygen exceeds capacity.
        int fill = Math.round(bw * Math.min(1, frac));
        g.m_280509_(bx, by, bx + fill, by + 5, tint);
        g.m_280509_(bx, by, bx + fill, by + 1, Ink.alpha(0xFFFFFFFF, 0.35f));
        return true;
    }

    private static String clock(int seconds) {
        // minutes:seconds
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
