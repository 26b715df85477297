package com.velvarix.client;

import com.velvarix.client.sound.UiSound;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.net.s2c.S2CAnnounce;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shows staff announcements and live-stream mentions as a banner at the top of
 * the screen.
 *
 * Stream mentions get a LIVE treatment: the copy opens with the broadcaster and
 * points to the click-to-watch line in the chat.
 *
 * The banner is drawn on the HUD when no screen is open, and through a
 * {@code ScreenEvent.Render.Post} hook otherwise, so it reads over the hotbar
 * and over open screens alike.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class AnnounceBanner {

    /**
     * The banner lives 11 s in all: it pops in over the first 260 ms and fades over the last 700
     * ms, so LIFETIME must stay above POP plus FADE.
     */
    private static final long LIFETIME = 11_000L;
    private static final long POP = 260L;
    private static final long FADE = 700L;

    private static final int STREAM_RED = 0xFFE5484D;

    private static S2CAnnounce current;
    private static long shownAt;

    private AnnounceBanner() {}

    /**
     * A new packet replaces any banner still showing and restarts its clock; there is no queue.
     */
    public static void show(S2CAnnounce packet) {
        current = packet;
        shownAt = System.currentTimeMillis();
        UiSound.play(UiSound.REWARD);
    }

    /** HUD: shown over the world and the gameplay HUD, not over GUI screens. */
    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        // The same draw runs from two hooks, so each checks for a banner first.
        if (current == null) return;
        // With a screen open the banner is drawn from the ScreenEvent hook instead.
        if (Minecraft.m_91087_().f_91080_ != null) return;

        GuiGraphics g = event.getGuiGraphics();
        draw(g, g.m_280182_());
    }

    /** Over open screens. */
    @SubscribeEvent
    public static void onScreen(ScreenEvent.Render.Post event) {
        if (current == null) return;

        GuiGraphics g = event.getGuiGraphics();
        // The z lift is pushed and popped here so it never leaks into later rendering of the
        // screen.
        g.m_280168_().m_85836_();
        // Lifted so the banner lands on top of the screen's widgets.
        g.m_280168_().m_252880_(0.0F, 0.0F, 650.0F);
        draw(g, event.getScreen().f_96543_);
        g.m_280168_().m_85849_();
    }

    private static void draw(GuiGraphics g, int width) {
        // Read once into a local, since draw may clear current when the banner expires.
        S2CAnnounce shown = current;
        if (shown == null) return;

        long age = System.currentTimeMillis() - shownAt;
        // Expiry happens lazily here, on the first frame past LIFETIME, not on a timer.
        if (age > LIFETIME) { current = null; return; }

        // Pops in, then fades out.
        float pop = Ink.easeOut(
                Mth.m_14036_(age / (float) POP, 0F, 1F));
        // Example: at age 10 650 ms alpha is 350 / 700 = 0.5; pop is 1 by then, so the product is
        // 0.5.
        float alpha = Mth.m_14036_(
                age > LIFETIME - FADE ? (LIFETIME - age) / (float) FADE : 1F, 0F, 1F) * pop;
        // Nearly invisible frames are skipped so a faint box does not flicker at the ends.
        if (alpha <= 0.02F) return;

        Font font = Minecraft.m_91087_().f_91062_;
        boolean stream = shown.kind == S2CAnnounce.Kind.STREAM;
        int tint = stream ? STREAM_RED : 0xFFF5C542;
        int text = 0xFFE9F1F6;

        Component head = stream
                ? Component.m_237113_("● LIVE  ")
                        .m_7220_(Component.m_237113_(shown.author))
                        .m_7220_(Component.m_237113_(" ведёт стрим"))
                : Component.m_237113_("ОБЪЯВЛЕНИЕ");
        Component body =
                Component.m_237113_(shown.text);
        Component foot = stream
                ? Component.m_237113_(
                        "Ссылка в чате (T), нажми «▶ Смотреть»")
                : null;

        // Width tracks the body text plus 28 px of padding, kept between 220 and 360, but never
        // wider than the screen minus 12 px a side; a very narrow screen wins over the 220 floor.
        int w = Math.min(width - 24, Math.max(220, Math.min(360, font.m_92852_(body) + 28)));
        // The body shows at most three wrapped lines and always reserves at least one.
        int lines = Mth.m_14045_(
                font.m_92923_(body, w - 20).size(), 1, 3);
        int h = 22 + lines * 10 + (foot != null ? 11 : 0);
        int x = (width - w) / 2;
        // Slides down from 12 px above the top edge to y = 6 as pop goes from 0 to 1.
        int y = Math.round(6F - (1F - pop) * 18F);

        Surface.hud(g, x, y, w, h, tint, alpha);

        // A coloured bar along the top edge carries the kind at a glance.
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 3,
                Ink.alpha(tint, 0.9F * alpha));

        // The pulsing red dot for a live stream is the universal "on air" signal.
        if (stream && (age / 500L) % 2L == 0L) {
            // The dot is on for 500 ms and off for 500 ms, counted from when the banner was shown.
            g.m_280509_(x + 9, y + 9, x + 13, y + 13,
                    Ink.alpha(STREAM_RED, alpha));
        }

        Layout.drawCentered(g, font, head, x + w / 2, y + 7, w - 20,
                HudStyle.fade(tint, alpha));
        Layout.drawWrapped(g, font, body, x + 10, y + 19, w - 20, lines,
                HudStyle.fade(text, alpha));
        if (foot != null) {
            Layout.drawCentered(g, font, foot, x + w / 2, y + 20 + lines * 10, w - 20,
                    HudStyle.fade(0xFF6C7F91, alpha));
        }
    }
}
