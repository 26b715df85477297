package com.velvarix.client;

import com.velvarix.client.widget.Ink;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * A cooldown read-out on the golden apple next to the hotbar: a shade that
 * drains as it comes back, plus the seconds left, and a short flash once it is
 * ready again.
 */
@OnlyIn(Dist.CLIENT)
public final class AppleCooldown implements IGuiOverlay {

    public static final AppleCooldown INSTANCE = new AppleCooldown();

    private static final int SIZE = 22;
    /** How long the badge flashes once the apple is ready, so the edge is not missed. */
    private static final long FLASH_MS = 900L;

    /**
     * cooling and readyAt are per-instance state, so the single INSTANCE must be the one
     * registered.
     */
    private boolean cooling;
    private long readyAt;

    private AppleCooldown() {}

    public void render(ForgeGui gui,
                       GuiGraphics g,
                       float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        float left = mc.f_91074_.m_36335_()
                .m_41521_(Items.f_42437_, partialTick);
        long now = System.currentTimeMillis();

        // The flash starts only on the frame cooling turns off, so an apple that was never cooling
        // shows nothing.
        if (left > 0F) {
            cooling = true;
        } else if (cooling) {
            // Just came back: start the flash.
            cooling = false;
            readyAt = now;
        }

        // The flash lasts FLASH_MS after the cooldown ends, then the badge hides until the next
        // cooldown.
        boolean flash = !cooling && now - readyAt < FLASH_MS;
        if (!cooling && !flash) return;

        // Right of the hotbar, centred on its height.
        int x = width / 2 + HotbarOverlay.width() / 2 + 6;
        int y = height - HotbarOverlay.height() - 3
                + (HotbarOverlay.height() - SIZE) / 2;

        // While flashing, the green edge fades from full alpha to zero over the flash.
        int edge = flash
                ? Ink.alpha(
                        0xFF6FE07A,
                        1F - (now - readyAt) / (float) FLASH_MS)
                : 0xFFE6A92A;

        g.m_280509_(x - 1, y - 1, x + SIZE + 1, y + SIZE + 1,
                0xFF04070A);
        g.m_280509_(x, y, x + SIZE, y + SIZE, edge);
        g.m_280509_(x + 1, y + 1, x + SIZE - 1, y + SIZE - 1,
                0xF00C1826);

        g.m_280480_(new ItemStack(Items.f_42437_),
                x + 3, y + 3);

        // The shade and seconds label only apply while cooling; the flash frame stops after the
        // icon.
        if (!cooling) return;

        g.m_280168_().m_85836_();
        // Lifted above the item icon so the shade and label cover it.
        g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);

        // Drains from the top as the cooldown runs down.
        int inner = SIZE - 2;
        // left is the fraction still to wait, so a full cooldown shades all 20 inner rows.
        int shade = Math.round(inner * left);
        g.m_280509_(x + 1, y + 1, x + SIZE - 1, y + 1 + shade,
                0xB0000000);

        Font font = mc.f_91062_;
        // Converts the fraction to seconds on a 600-tick cooldown at 20 ticks a second, e.g. 0.5
        // gives 15; it shows at least 1 so it never reads 0 while cooling.
        String seconds = Math.max(1, Math.round(left * 600F / 20F)) + "с";
        int pw = font.m_92895_(seconds) + 6;
        int px = x + SIZE + 2;
        int py = y + 5;
        g.m_280509_(px - 1, py - 1, px + pw + 1, py + 13,
                0xFF04070A);
        g.m_280509_(px, py, px + pw, py + 12,
                0xF00C1826);
        g.m_280509_(px, py + 11, px + pw, py + 12, edge);
        g.m_280056_(font, seconds, px + 3, py + 2, 0xFFFFE7A8, false);

        g.m_280168_().m_85849_();
    }
}
