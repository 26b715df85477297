package com.velvarix.client;

import com.velvarix.client.sound.UiSound;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.net.s2c.S2CSuccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// A short toast confirming a success, with an optional money line.
// On the HUD it is routed into the right column; over an open screen it
// is drawn in the top right corner.
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class SuccessToast implements IGuiOverlay {

    public static final SuccessToast INSTANCE = new SuccessToast();

    /**
     * All in milliseconds. The toast lives 3.2 s, slides in over 180 ms and fades out during its
     * final 500 ms.
     */
    private static final long LIFETIME = 3200;
    private static final long POP = 180;  // slide-in duration
    private static final long FADE = 500;

    private static S2CSuccess current;
    private static long shownAt;

    private SuccessToast() {}

    public static void show(S2CSuccess packet) {
        // A new success replaces the one showing and restarts its timer. Toasts never queue.
        current = packet;
        shownAt = System.currentTimeMillis();
        Minecraft.m_91087_();
        UiSound.play(packet.kind == S2CSuccess.Kind.SOLD ? UiSound.COINS : UiSound.REWARD);
    }

    // HUD copy in the right column when no screen is open; screens get
    // their own copy from the screen event below.
    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        renderInColumn(g, width, height);
    }

    public static void renderInColumn(GuiGraphics g, int width, int height) {
        // Draws on the HUD only while no screen is open, because an open screen draws its own
        // copy.
        if (Minecraft.m_91087_().f_91080_ != null || current == null) return;
        // Reserves room in the right column every frame the toast exists, including a last frame
        // that draw() drops once expired.
        draw(g, width, RightColumn.reserve(height(current, width)));
    }

    @SubscribeEvent
    public static void onScreenDrawn(ScreenEvent.Render.Post event) {
        if (current == null) return;
        GuiGraphics g = event.getGuiGraphics();
        int width = event.getScreen().f_96543_;
        int height = event.getScreen().f_96544_;
        // The whole toast is scaled by the HUD scale, so the usable width shrinks to width / s and
        // it sits 6 scaled pixels from the top.
        float s = HudScale.total(width, height);
        g.m_280168_().m_85836_();
        // Pushed forward so it draws above the screen's own content.
        g.m_280168_().m_252880_(0.0F, 0.0F, 600.0F);
        g.m_280168_().m_85841_(s, s, 1.0F);
        draw(g, Math.round(width / s), 6);
        g.m_280168_().m_85849_();
    }

    // --- one card, two placements ---

    private static int cardWidth(Font font, S2CSuccess shown, int width) {
        Component money = money(shown);
        int content = Math.max(font.m_92852_(shown.title),
            Math.max(font.m_92852_(shown.detail),
                money == null ? 0 : Icons.walletWidth(font, Math.abs(amount(shown)), shown.pearls != 0) + 14));
        // Clamped between 130 and 240, and never wider than the screen less 16. On very narrow
        // screens the upper bound falls below 130, and Mth.clamp then yields that smaller value.
        return Mth.m_14045_(content + 36, 130, Math.min(240, width - 16));
    }

    private static int detailLines(Font font, S2CSuccess shown, int width) {
        // At most two lines of detail.
        return Mth.m_14045_(font.m_92923_(shown.detail, cardWidth(font, shown, width) - 29).size(), 1, 2);
    }

    private static int height(S2CSuccess shown, int width) {
        int extra = (detailLines(Minecraft.m_91087_().f_91062_, shown, width) - 1) * 10;
        // 30 pixels for the title and one detail line, plus 10 for a money row and 10 for a second
        // detail line, so at most 50.
        return (money(shown) == null ? 30 : 40) + extra;
    }

    private static void draw(GuiGraphics g, int width, int top) {
        S2CSuccess shown = current;
        if (shown == null) return;
        long age = System.currentTimeMillis() - shownAt;
        // Expiry is checked only while drawing. A toast stays current while nothing is drawn, and
        // the first draw after it expires clears it.
        if (age > LIFETIME) { current = null; return; }

        float pop = Ink.easeOut(Mth.m_14036_(age / (float) POP, 0, 1));
        float alpha = age > LIFETIME - FADE ? (LIFETIME - age) / (float) FADE : 1.0F;
        // Multiplied by the slide-in, so the card also fades in during its first 180 ms.
        alpha = Mth.m_14036_(alpha, 0, 1) * pop;
        if (alpha <= 0.02F) return;

        Font font = Minecraft.m_91087_().f_91062_;
        Component money = money(shown);
        int w = cardWidth(font, shown, width);
        int lines = detailLines(font, shown, width);
        int h = height(shown, width);

        // Starts 24 pixels right of its resting place and eases in as pop reaches 1.
        int x = Math.round(width - 6 - w + (1 - pop) * 24);
        int y = top;

        // The kind picks the tint for the keyline, underline and badge.
        int tint = shown.kind == S2CSuccess.Kind.SOLD ? 0xFFF5C542
            : (shown.kind == S2CSuccess.Kind.RENEWED ? 0xFFE58CFF : 0xFF74D69A);
        Surface.hud(g, x, y, w, h, tint, alpha);
        g.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, Ink.alpha(tint, 0.7F * alpha));

        badge(g, x + 8, y + 5, tint, alpha);

        int textX = x + 23;
        int inner = w - 29;
        Layout.drawLeft(g, font, shown.title, textX, y + 5, inner, HudStyle.fade(tint, alpha));
        // Detail is left-aligned and wrapped.
        Layout.drawWrapped(g, font, shown.detail, textX, y + 16, inner,
            lines, HudStyle.fade(0xFFE9F1F6, alpha));
        int moneyY = y + 27 + (lines - 1) * 10;
        if (money != null) {
            int mx = Layout.drawLeft(g, font, money, textX, moneyY, 12, HudStyle.fade(0xFF9DB0C0, alpha));
            Icons.wallet(g, font, Math.abs(amount(shown)), shown.pearls != 0,
                textX + mx + 2, moneyY, HudStyle.fade(shown.pearls != 0 ? 0xFFE58CFF : 0xFFF5C542, alpha));
        }
    }

    // --- little glyphs instead of words ---

    /** The amount that moved: pearls if any, otherwise coins. */
    private static long amount(S2CSuccess shown) {
        // If pearls are non-zero, coins are ignored even if also non-zero.
        return shown.pearls != 0 ? shown.pearls : shown.coins;
    }

    /** Just the sign of the amount; the number itself is drawn by
     *  {@link Icons#wallet}. Null when nothing moved. */
    private static Component money(S2CSuccess shown) {
        long amount = amount(shown);
        if (amount == 0) return null;
        return Component.m_237113_(amount > 0 ? "+" : "-");
    }

    // Pixel pattern of the tick drawn inside the badge.
    private static final String[] TICK = {
        "........",
        "......##",
        ".....##.",
        "##..##..",
        ".####...",
        "..##....",
        "........",
    };

    private static void badge(GuiGraphics g, int x, int y, int tint, float alpha) {
        int size = 11;
        int fill = HudStyle.fade(Ink.alpha(tint, 0.20F), alpha);
        g.m_280509_(x + 1, y, x + size - 1, y + size, fill);
        g.m_280509_(x, y + 1, x + 1, y + size - 1, fill);
        g.m_280509_(x + size - 1, y + 1, x + size, y + size - 1, fill);

        int ink = HudStyle.fade(tint, alpha);
        // Each '#' fills one pixel, offset 2 pixels into the 11-pixel badge.
        for (int row = 0; row < TICK.length; row++) {
            String line = TICK[row];
            for (int col = 0; col < line.length(); col++) {
                if (line.charAt(col) == '#') g.m_280509_(x + 2 + col, y + 2 + row, x + 3 + col, y + 3 + row, ink);
            }
        }
    }
}
