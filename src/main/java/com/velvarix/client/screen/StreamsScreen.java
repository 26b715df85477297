/*
 * Draws a client-side board of live streams from ClientStreams and lets the player register a
 * channel and go live or offline with chat commands. Each frame, render sorts the streams and lays
 * out one full-width lead card plus a grid of smaller cards inside a clipped, scrollable band.
 * While drawing, it records clickable rectangles in hits, which the click handler then checks. The
 * widget setup method places the channel box and buttons and stores their positions in fields, and
 * the bottom bar reads those fields to draw its badges beside them. refresh and render both
 * recompute contentH, which bounds scroll.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientStreams;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.sound.UiSound;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.social.Streams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The streams board: the biggest audience gets the full-width lead card, the rest tile below it
 * in one or two columns, and the streamer controls are pinned to the bottom.
 */
@OnlyIn(Dist.CLIENT)
public class StreamsScreen extends Screen implements VelvaRixScreen, ScreenTrail.OwnBack {

    private static final int TWITCH = 0xFF9146FF;

    private static final int TWITCH_SOFT = 0xFFB98CFF;

    private static final int TWITCH_DEEP = 0xFF2A1A4A;

    private static final int LIVE = 0xFFFF4D5E;

    private static final int GOLD = 0xFFFFC857;

    /**
     * Top edge of the scrolling list, just below the header rule drawn at y 59.
     */
    private static final int TOP = 66;

    private static final int GAP = 8;

    /**
     * Heights of the lead card, each grid card and the pinned streamer bar, all in GUI pixels.
     */
    private static final int FEATURE_H = 112;

    private static final int CARD_H = 74;

    private static final int BAR_H = 48;

    private final Screen parent;
    /**
     * Clickable rectangle with half-open bounds: x and y are inside, x + w and y + h are not. A
     * 10-wide hit at x 5 accepts 5 through 14.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean in(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
    /**
     * Rebuilt on every render and read by the click handler. It holds only what the last frame
     * drew.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Pixels scrolled down into the list, kept between 0 and contentH minus listH().
     */
    private int scroll;

    /**
     * Total pixel height of all cards. It is 0 when nothing is live.
     */
    private int contentH;
    private EditBox channel;

    /**
     * Channel-box position and badge x positions set by the widget setup and read by streamerBar.
     * They stay 0 until that setup has run.
     */
    private int fieldX;

    private int fieldY;
    private int fieldW;

    private int stepTwo;

    private int stepThree;

    public StreamsScreen(Screen parent) {
        super(Component.m_237115_("streams.velvarix.title"));
        this.parent = parent;
    }

    private int margin() {
        // Side margin grows with width but never drops below 14. At width 720 it is 20, and at
        // width 400 it is 14 because 400 / 36 is 11.
        return Math.max(14, f_96543_ / 36);
    }

    /** Top of the streamer bar, pinned to the bottom of the screen. */
    private int barY() {
        // With a height of 480 the bar starts at 422: 10 pixels above the bottom edge, less the
        // bar's own 48.
        return f_96544_ - BAR_H - 10;
    }

    /**
     * Rebuilds the widgets. The channel box's text is read before the widgets are cleared, so the
     * new box keeps what the player typed.
     */
    @Override
    protected void m_7856_() {
        String typed = channel == null ? "" : channel.m_94155_();
        m_169413_();
        int m = margin();
        // The controls sit 22 pixels down inside the bar, under its label row.
        int y = barY() + 22;

        Component bind = Component.m_237115_("streams.velvarix.btn_bind");
        Component on = Component.m_237115_("streams.velvarix.btn_on");
        Component off = Component.m_237115_("streams.velvarix.btn_off");
        int bw = f_96547_.m_92852_(bind) + 14;
        int ow = f_96547_.m_92852_(on) + 14;
        int fw = f_96547_.m_92852_(off) + 14;
        // The step numbers lead the eye down the row, so each box starts past its badge.
        int x = m + 12;
        x += 14;
        // The field is a fifth of the width, clamped to 80..150. Width 600 gives 120, width 300
        // gives 80, and width 1000 gives 150.
        fieldW = Mth.m_14045_(f_96543_ / 5, 80, 150);
        fieldX = x;
        fieldY = y;
        // The editable text sits 5 pixels inside the 17-high well that streamerBar paints at
        // fieldX, fieldY.
        channel = new EditBox(f_96547_, x + 5, y + 5, fieldW - 10, 10, Component.m_237115_("streams.velvarix.channel_hint"));
        channel.m_94182_(false);
        channel.m_94199_(40);
        channel.m_94144_(typed);
        channel.m_94202_(0xFFE9F1F6);
        channel.m_257771_(Component.m_237115_("streams.velvarix.channel_hint")
                .m_130938_(st -> st.m_178520_(0x6C7F91)));
        m_142416_(channel);

        x += fieldW + 4;
        m_142416_(new OceanButton(x, y, bw, 17, bind, b -> {
            // Only a non-blank name after trimming sends the bind command. Pressing with an empty
            // box does nothing.
            String c = channel.m_94155_().trim();
            if (!c.isEmpty()) command("live channel " + c);
        }).noIcon().tinted(TWITCH_SOFT));

        // Each later button leaves 16 pixels of space and records that x for its badge, then steps
        // 14 past it, the same spacing used for badge 1.
        x += bw + 16;
        stepTwo = x;
        x += 14;
        m_142416_(new OceanButton(x, y, ow, 17, on, b -> command("live")).noIcon().tinted(LIVE));

        x += ow + 16;
        stepThree = x;
        x += 14;
        m_142416_(new OceanButton(x, y, fw, 17, off, b -> command("live off")).noIcon().subtle());
    }

    /**
     * Sends the text as a command through the player's connection. If there is no player, the line
     * is dropped without notice.
     */
    private void command(String line) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.f_108617_.m_246623_(line);
    }

    @Override
    public void refresh() {
        // Recomputes the list height for the current stream count so scroll cannot point past the
        // end after streams drop off. Example: 4 streams in 2 columns gives rows = (3 + 1) / 2 = 2
        // and contentH = 112 + 8 + 2 * 82 - 8 = 276.
        int n = ClientStreams.live().size();
        // The 560 threshold must match the one in render, or the scroll range and the drawn grid
        // disagree.
        int cols = f_96543_ >= 560 ? 2 : 1;
        int rows = n > 1 ? (n - 1 + cols - 1) / cols : 0;
        contentH = n == 0 ? 0 : FEATURE_H + (rows > 0 ? GAP + rows * (CARD_H + GAP) - GAP : 0);
        scroll = Math.min(scroll, Math.max(0, contentH - listH()));
    }

    private int listH() {
        return Math.max(40, barY() - GAP - TOP);
    }

    private static List<Streams.Live> sorted() {
        // Biggest audience leads; equal audiences fall back to who went live first.
        List<Streams.Live> live = new ArrayList<>(ClientStreams.live());
        live.sort(Comparator.comparingInt(Streams.Live::viewers).reversed()
                .thenComparing(Streams.Live::since));
        return live;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Hits from the previous frame are discarded first, so clicks only land on what this frame
        // draws.
        hits.clear();
        m_280273_(g);

        int m = margin();
        FCScreenStyle.panel(g, m - 8, 4, f_96543_ - 2 * (m - 8), f_96544_ - 8);

        List<Streams.Live> live = sorted();
        header(g, m, live, mouseX, mouseY);

        int listTop = TOP;
        int listBottom = TOP + listH();
        if (live.isEmpty()) {
            empty(g, m, listTop, listBottom);
        } else {
            // Cards are clipped to the band between listTop and listBottom, and they scroll by
            // moving y up by scroll.
            g.m_280588_(0, listTop, f_96543_, listBottom);
            int y = listTop - scroll;
            int w = f_96543_ - 2 * m;

            // The lead screen is full width.
            card(g, live.get(0), m, y, w, FEATURE_H, mouseX, mouseY, true, listTop, listBottom);
            y += FEATURE_H + GAP;

            int cols = f_96543_ >= 560 ? 2 : 1;
            int cw = (w - GAP * (cols - 1)) / cols;
            // Grid cards start from index 1, because index 0 is the lead. With k = i - 1, the
            // column is k % cols and the row is k / cols. In two columns, i = 3 gives k = 2, which
            // is column 0 and row 1, so the card is 82 pixels below the first row.
            for (int i = 1; i < live.size(); i++) {
                int k = i - 1;
                card(g, live.get(i), m + (k % cols) * (cw + GAP), y + (k / cols) * (CARD_H + GAP),
                        cw, CARD_H, mouseX, mouseY, false, listTop, listBottom);
            }
            int rows = (live.size() - 1 + cols - 1) / cols;
            // Recomputed here with the same formula as refresh, so the scroll limit tracks the
            // list even between refresh calls.
            contentH = FEATURE_H + (rows > 0 ? GAP + rows * (CARD_H + GAP) - GAP : 0);

            g.m_280618_();
            if (contentH > listH()) {
                int railH = listH();
                // The knob's share of the rail matches the visible share of the content, with a
                // minimum of 16. For railH 200 and contentH 400 the knob is 100, and at full
                // scroll (200) ky is listTop + 100, so the knob ends at the rail's bottom.
                int knob = Math.max(16, railH * railH / contentH);
                int ky = listTop + (railH - knob) * scroll / Math.max(1, contentH - railH);
                g.m_280509_(f_96543_ - m + 4, listTop, f_96543_ - m + 6, listBottom, 0x30FFFFFF);
                g.m_280509_(f_96543_ - m + 4, ky, f_96543_ - m + 6, ky + knob, TWITCH);
                // The bottom fade is shown only while more content lies below the visible band.
                if (scroll < contentH - railH) {
                    g.m_280024_(m, listBottom - 14, f_96543_ - m, listBottom, 0, 0xB0070B10);
                }
            }
        }

        streamerBar(g, m, mouseX, mouseY);
        // Widgets are drawn last, on top of the bar's well and badges.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void header(GuiGraphics g, int m, List<Streams.Live> live, int mouseX, int mouseY) {
        // Mark: a broadcast screen on purple.
        int lx = m;
        int ly = 12;
        // Filled rectangles form an 18x16 screen with a stand and two white bars on a dark inset.
        g.m_280509_(lx, ly, lx + 18, ly + 16, TWITCH);
        g.m_280509_(lx + 2, ly + 16, lx + 6, ly + 20, TWITCH);
        g.m_280509_(lx + 3, ly + 3, lx + 15, ly + 13, 0xFF0E0A18);
        g.m_280509_(lx + 7, ly + 5, lx + 9, ly + 10, 0xFFFFFFFF);
        g.m_280509_(lx + 11, ly + 5, lx + 13, ly + 10, 0xFFFFFFFF);

        int tx = lx + 26;
        Layout.tracked(g, f_96547_, Component.m_237113_("VELVARIX MEDIA"), tx, 12, f_96543_ / 2, TWITCH_SOFT, 1);
        Component title = Component.m_237113_(Component.m_237115_("streams.velvarix.title").getString()
                .toUpperCase(Locale.ROOT));
        // Title at double scale.
        Layout.display(g, f_96547_, title, tx, 23, 2.0f, 0xFFE9F1F6, 0);

        // Back, top right.
        Component back = Component.m_237115_("gui.back");
        int bw = f_96547_.m_92852_(back) + 22;
        int bx = f_96543_ - m - bw;
        int by = 12;
        boolean bh = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + 16;
        int shift = FCScreenStyle.buttonRow(g, bx, by, bw, 16, 0x4C6076, bh, false, false, false);
        Layout.drawCentered(g, f_96547_, back, bx + bw / 2, by + 4 + shift, bw - 6, 0xFFE9F1F6);
        // Back uses the same route as the screen's own back handling: return to parent.
        hits.add(new Hit(bx, by, bw, 16, this::m_7379_));

        // Status pills, right-aligned to the left of the back button.
        int px = bx - 8;
        if (!live.isEmpty()) {
            int total = live.stream().mapToInt(Streams.Live::viewers).sum();
            // The viewer total is hidden when it sums to 0, so only the count pill remains.
            if (total > 0) {
                px = pill(g, px, 12, Component.m_237110_("streams.velvarix.viewers", total),
                        TWITCH_DEEP, 0xFFD9C6FF, false) - 6;
            }
        }
        // The count pill turns red and pulses only while something is live.
        pill(g, px, 12, Component.m_237110_("streams.velvarix.count", live.size()),
                live.isEmpty() ? 0xFF221B33 : 0xFF3A1016,
                live.isEmpty() ? 0xFF6C7F91 : 0xFFFFD6DA, !live.isEmpty());

        Layout.drawLeft(g, f_96547_, Component.m_237115_("streams.velvarix.lead"),
                m, 46, f_96543_ - 2 * m, 0xFF9DB0C0);
        Surface.rule(g, m, 59, f_96543_ - 2 * m);
    }

    private void empty(GuiGraphics g, int m, int top, int bottom) {
        // A dark CRT with an antenna, on air for nobody. The antenna leads into the screen's
        // centreline so the set reads as one object.
        int cx = f_96543_ / 2;
        // Centred in the list band and lifted 24 pixels to leave room for the two text lines under
        // the set.
        int cy = top + (bottom - top) / 2 - 24;
        int tw = 74;
        int th = 46;
        int x = cx - tw / 2;
        int y = cy - th / 2;

        // Ten steps of two 1x1 dots climb diagonally outward from cx above the set, forming a
        // V-shaped antenna.
        for (int i = 0; i < 10; i++) {
            g.m_280509_(cx - 2 - i, y - 2 - i, cx - 1 - i, y - 1 - i, 0xFF4C6076);
            g.m_280509_(cx + 1 + i, y - 2 - i, cx + 2 + i, y - 1 - i, 0xFF4C6076);
        }

        Surface.plate(g, x - 4, y - 4, tw + 8, th + 8, 0xFF1A2431);
        Surface.keyline(g, x - 4, y - 4, tw + 8, th + 8, 0xFF24303F);
        g.m_280509_(x, y, x + tw, y + th, 0xFF0B0F16);
        // Snow, reseeded every 90 ms so it flickers without changing on every frame.
        Random snow = new Random(Util.m_137550_() / 90L);
        for (int i = 0; i < 260; i++) {
            int sx = x + snow.nextInt(tw);
            int sy = y + snow.nextInt(th);
            // Grey level in 60..209, the same value in each channel.
            int v = 60 + snow.nextInt(150);
            g.m_280509_(sx, sy, sx + 1, sy + 1, 0xFF000000 | (v << 16) | (v << 8) | v);
        }
        Component off = Component.m_237113_("OFF AIR");
        g.m_280509_(cx - f_96547_.m_92852_(off) / 2 - 4, cy - 6, cx + f_96547_.m_92852_(off) / 2 + 4, cy + 6, 0xC0000000);
        g.m_280614_(f_96547_, off, cx - f_96547_.m_92852_(off) / 2, cy - 4, 0xFF9DB0C0, false);

        g.m_280509_(x + tw / 2 - 10, y + th + 4, x + tw / 2 + 10, y + th + 6, 0xFF34455A);

        Layout.drawCentered(g, f_96547_, Component.m_237115_("streams.velvarix.none"),
                cx, y + th + 14, f_96543_ - 2 * m, 0xFFFFFFFF);
        Layout.drawWrappedCentered(g, f_96547_, Component.m_237115_("streams.velvarix.none_hint"),
                cx, y + th + 28, Math.min(360, f_96543_ - 2 * m), 3, 0xFF6C7F91);
    }

    /**
     * Draws one stream card and registers its click areas. It returns early for cards wholly
     * outside the clip, so off-screen cards cost nothing and add no hits.
     */
    private void card(GuiGraphics g, Streams.Live l, int x, int y, int w, int h,
                      int mx, int my, boolean feature, int clipTop, int clipBottom) {
        if (y + h < clipTop || y > clipBottom) return;
        // The pointer must be inside the visible band before any hover or hit on this card counts.
        boolean visible = my >= clipTop && my < clipBottom;
        // The hit test wears the same clip the drawing does, or the watch buttons below the
        // visible list accept clicks while nothing is drawn on them.
        boolean hover = visible && mx >= x && mx < x + w && my >= y && my < y + h;

        // Every card uses the shared card shape and lights up its purple rim on hover.
        Surface.card(g, x, y, w, h, TWITCH, hover ? 1f : 0f, feature);
        if (hover) Surface.sheen(g, x, y, w, h, TWITCH, 0.6f);

        // The video: a 16:9 screen, capped at half the card width.
        int sh = h - 14;
        int sw = Math.round(sh * 16f / 9f);
        sw = Math.min(sw, w / 2 - 10);
        int sx = x + 7;
        int sy = y + 7;
        screen(g, l, sx, sy, sw, sh, feature, hover);

        // The broadcast.
        int tx = sx + sw + 12;
        int right = x + w - 10;
        ResourceLocation skin = skinOf(l.nick());
        int after;
        if (feature) {
            Component nick = Component.m_237113_(l.nick());
            // Scaled up on the lead card.
            Layout.display(g, f_96547_, nick, tx, y + 10, 1.5f, GOLD, 0);
            // after is the x where the in-game tag may start, 8 pixels past the drawn name.
            after = tx + Layout.displayWidth(f_96547_, nick, 1.5f) + 8;
        } else {
            Layout.drawFittedLeft(g, f_96547_, Component.m_237113_(l.nick()), tx, y + 9,
                    Math.max(10, right - tx - 60), GOLD);
            // Grid names are fitted to a width that leaves 60 pixels on the right, and after uses
            // the same cap so the tag does not overlap a long name.
            after = tx + Math.min(f_96547_.m_92895_(l.nick()), Math.max(10, right - tx - 60)) + 8;
        }
        // The in-game mark, shown only when the streamer is in this server's player list.
        if (skin != null) {
            Component here = Component.m_237115_("streams.velvarix.in_game");
            int hw = f_96547_.m_92852_(here) + 8;
            // The tag is skipped entirely when it would reach the card's right edge.
            if (after + hw < right) {
                int hy = feature ? y + 11 : y + 8;
                Surface.plate(g, after, hy, hw, 11, 0x4033D17A);
                Surface.keyline(g, after, hy, hw, 11, 0xA033D17A);
                g.m_280614_(f_96547_, here, after + 4, hy + 2, 0xFF7CF0AE, false);
            }
        }

        String titleText = l.title().isBlank()
                ? Component.m_237115_("streams.velvarix.no_title").getString() : l.title();
        int titleY = y + (feature ? 28 : 21);
        Layout.drawWrapped(g, f_96547_, Component.m_237113_(titleText), tx, titleY,
                right - tx, feature ? 3 : 2, 0xFFFFFFFF);

        Component watch = Component.m_237113_("\u25B6  ").m_7220_(Component.m_237115_("streams.velvarix.watch_button"));
        // The lead card's watch button is 10 pixels wider and 4 taller. It is anchored to the
        // card's bottom-right corner.
        int ww = f_96547_.m_92852_(watch) + (feature ? 26 : 16);
        int wh = feature ? 20 : 16;
        int wx = right - ww;
        int wy = y + h - wh - 8;
        if (!l.game().isBlank()) {
            // The game chip is limited to end 8 pixels before the watch button.
            chip(g, tx, wy + (wh - 13) / 2, Component.m_237113_(l.game()), 0xFFD9C6FF, wx - 8);
        }
        boolean bh = visible && mx >= wx && mx < wx + ww && my >= wy && my < wy + wh;
        Surface.shadow(g, wx, wy, ww, wh, 1);
        g.m_280024_(wx, wy, wx + ww, wy + wh, bh ? 0xFFA970FF : TWITCH, bh ? 0xFF8040F0 : 0xFF6A2FD0);
        Surface.keyline(g, wx, wy, ww, wh, bh ? 0xFFFFFFFF : TWITCH_SOFT);
        g.m_280509_(wx + 2, wy + 1, wx + ww - 2, wy + 2, 0x40FFFFFF);
        g.m_280614_(f_96547_, watch, wx + (ww - f_96547_.m_92852_(watch)) / 2, wy + (wh - 8) / 2, 0xFFFFFFFF, false);

        // The whole card opens the stream, the button is just where your eye lands.
        String url = Streams.url(l);
        if (visible) hits.add(new Hit(wx, wy, ww, wh, () -> open(url)));
        // The whole-card hit is clipped to the visible band. A card at y 50 with clipTop 66 and h
        // 74 gets a hit from 66 to 124, 58 high. It is added after the button's hit, and both open
        // the same url.
        if (visible) hits.add(new Hit(x, Math.max(y, clipTop), w, Math.min(y + h, clipBottom) - Math.max(y, clipTop), () -> open(url)));
    }

    /**
     * The video: a dark screen with scanlines, the streamer's face or initial inside a pulsing
     * rim, a pulsing LIVE plate, the viewer count and the time on air.
     */
    private void screen(GuiGraphics g, Streams.Live l, int x, int y, int w, int h,
                        boolean feature, boolean hover) {
        // Frame.
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF05030A);
        // Panel: dark purple down to near black.
        g.m_280024_(x, y, x + w, y + h, 0xFF24164A, 0xFF0A0614);
        // Glow is stronger while the card is hovered.
        Surface.softGlow(g, x + w / 2, y + h / 2, w / 2, h / 2, TWITCH, hover ? 0.55f : 0.35f);
        // Raster.
        int drift = (int) ((Util.m_137550_() / 60L) % 4L);
        for (int sy = y + drift; sy < y + h; sy += 4) {
            g.m_280509_(x, sy, x + w, sy + 1, 0x14FFFFFF);
        }

        // The streamer's face, drawn large and pixelated.
        int face = feature ? Math.min(44, h - 26) : Math.min(26, h - 22);
        int fx = x + (w - face) / 2;
        int fy = y + (h - face) / 2 - (feature ? 2 : 1);
        // glow swings between 0.1 and 1.0, so the rim's alpha moves between 20 and 200 over a sine
        // of time.
        float glow = 0.55f + 0.45f * (float) Math.sin(Util.m_137550_() / 300.0);
        Surface.keyline(g, fx - 2, fy - 2, face + 4, face + 4,
                (Math.round(200 * glow) << 24) | 0xFF4D5E);
        ResourceLocation skin = skinOf(l.nick());
        if (skin != null) {
            PlayerFaceRenderer.m_280354_(g, skin, fx, fy, face);
        } else {
            // Not on this server: the honest version is an initial placeholder, never some other
            // player's skin wearing this name.
            g.m_280024_(fx, fy, fx + face, fy + face, 0xFF6A3FC4, 0xFF3A2370);
            // An empty nick falls back to "?" so substring(0, 1) is never called on an empty
            // string.
            String initial = l.nick().isEmpty() ? "?" : l.nick().substring(0, 1).toUpperCase(Locale.ROOT);
            float s = feature ? 2.5f : 1.5f;
            int iw = Layout.displayWidth(f_96547_, Component.m_237113_(initial), s);
            Layout.display(g, f_96547_, Component.m_237113_(initial), fx + (face - iw) / 2,
                    fy + (face - Layout.displayHeight(f_96547_, s)) / 2 + 1, s, 0xFFFFFFFF, 0);
        }

        // LIVE plate, pulsing.
        float pulse = 0.7f + 0.3f * (float) Math.sin(Util.m_137550_() / 260.0);
        Component plate = Component.m_237113_("\u25CF LIVE");
        int pw = f_96547_.m_92852_(plate) + 8;
        g.m_280509_(x + 4, y + 4, x + 4 + pw, y + 15, (Math.round(255 * pulse) << 24) | 0xFF4D5E);
        g.m_280614_(f_96547_, plate, x + 8, y + 6, 0xFFFFFFFF, false);

        // Along the dark bar: viewer count on the left (only when the stream reports it), time
        // on air on the right.
        g.m_280024_(x, y + h - 14, x + w, y + h, 0, 0xC0000000);
        // Manual streams hide the viewer figure, since their count is not reported.
        if (!l.manual()) {
            Component eye = Component.m_237113_("\u25C9 " + Units.grouped(l.viewers()));
            g.m_280614_(f_96547_, eye, x + 4, y + h - 10, 0xFFFFB3BB, false);
        }
        // Minutes on air are clamped at 0 if since is in the future. 135 minutes prints as "2:15".
        long minutes = Math.max(0L, (System.currentTimeMillis() - l.since()) / 60000L);
        String time = (minutes / 60) + ":" + String.format(Locale.ROOT, "%02d", minutes % 60);
        g.m_280056_(f_96547_, time, x + w - f_96547_.m_92895_(time) - 4, y + h - 10, 0xFFE0E6F0, false);
    }

    /**
     * The streamer controls, pinned to the bottom: a label, a hint, and the three numbered steps
     * (channel field, go live, go offline).
     */
    private void streamerBar(GuiGraphics g, int m, int mouseX, int mouseY) {
        // Relies on fieldX, fieldY, fieldW, stepTwo and stepThree set by the widget setup. Before
        // that runs, all of them are 0.
        int x = m;
        int y = barY();
        int w = f_96543_ - 2 * m;
        int h = BAR_H;

        Surface.card(g, x, y, w, h, TWITCH, 0f, false);

        Layout.tracked(g, f_96547_, Component.m_237115_("streams.velvarix.for_streamers"),
                x + 10, y + 6, 140, TWITCH_SOFT, 1);
        // The label's width is capped at a third of the bar, and the hint text is fitted into the
        // rest.
        int labelW = Math.min(w / 3, Layout.trackedWidth(f_96547_, Component.m_237115_("streams.velvarix.for_streamers"), 1) + 10);
        Layout.drawFittedLeft(g, f_96547_, Component.m_237115_("streams.velvarix.footer2"),
                x + 10 + labelW + 6, y + 6, w - labelW - 26, 0xFF6C7F91);

        // The little 1 badge guards the field itself, so the eye reads left to right.
        stepMark(g, x + 12, fieldY + 2, "1");
        Surface.well(g, fieldX, fieldY, fieldW, 17);
        // The focus outline is drawn only while the channel box reports focus.
        if (channel != null && channel.m_93696_()) {
            Surface.focus(g, fieldX, fieldY, fieldW, 17, TWITCH_SOFT);
        }
        // The little 2 / 3 badges mark what the two buttons beside them do.
        stepMark(g, stepTwo, fieldY + 2, "2");
        stepMark(g, stepThree, fieldY + 2, "3");
    }

    /** Small numbered step badge. */
    private void stepMark(GuiGraphics g, int x, int y, String n) {
        g.m_280509_(x, y, x + 11, y + 13, TWITCH_DEEP);
        Surface.keyline(g, x, y, 11, 13, TWITCH_SOFT);
        g.m_280056_(f_96547_, n, x + 3, y + 3, 0xFFFFFFFF, false);
    }

    /** Opening a link goes through Mojang's own confirm-link screen first. */
    private void open(String url) {
        Minecraft mc = Minecraft.m_91087_();
        // The confirm screen returns here whatever the answer. The url is opened only when the
        // player accepts.
        mc.m_91152_(new ConfirmLinkScreen(yes -> {
            if (yes) Util.m_137581_().m_137646_(url);
            mc.m_91152_(this);
        }, url, true));
    }

    /**
     * The streamer's skin, borrowed from the player list of the current server. {@code null}
     * when there is no connection or they are not on it.
     */
    private static ResourceLocation skinOf(String nick) {
        // Looks the nick up in the current connection's player list. card and screen each call
        // this once per card per frame.
        ClientPacketListener connection =
                Minecraft.m_91087_().m_91403_();
        if (connection == null) return null;
        PlayerInfo info = connection.m_104938_(nick);
        return info == null ? null : info.m_105337_();
    }

    /**
     * Draws a text chip only if it fits before max. If it does not fit, it returns x unchanged.
     * Otherwise it returns the x for a next chip, 5 pixels past this one.
     */
    private int chip(GuiGraphics g, int x, int y, Component text, int colour, int max) {
        int w = f_96547_.m_92852_(text) + 10;
        if (x + w > max) return x;
        Surface.plate(g, x, y, w, 13, 0x50000000);
        Surface.keyline(g, x, y, w, 13, 0x40FFFFFF);
        g.m_280614_(f_96547_, text, x + 5, y + 3, colour, false);
        return x + w + 5;
    }

    /** A header pill right-aligned to {@code right}; returns its left edge. */
    private int pill(GuiGraphics g, int right, int y, Component text, int fill, int colour, boolean pulse) {
        // A pulsing pill grows 8 pixels to hold its dot, and the text shifts right by the same
        // amount.
        int dot = pulse ? 8 : 0;
        int w = f_96547_.m_92852_(text) + 16 + dot;
        int x = right - w;
        Surface.plate(g, x, y, w, 16, fill);
        Surface.keyline(g, x, y, w, 16, 0x50FFFFFF);
        if (pulse) {
            float k = 0.6f + 0.4f * (float) Math.sin(Util.m_137550_() / 260.0);
            g.m_280509_(x + 7, y + 6, x + 11, y + 10, (Math.round(255 * k) << 24) | 0xFF4D5E);
        }
        g.m_280614_(f_96547_, text, x + 8 + dot, y + 4, colour, false);
        return x;
    }

    /**
     * Widgets get the press first. Only if none of them takes it are the recorded hits checked.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        // A press outside the channel box clears its focus before the hit test runs.
        if (channel != null && channel.m_93696_() && !channel.m_5953_(mouseX, mouseY)) {
            channel.m_93692_(false);
        }
        // Only button 0 triggers hits. Rectangles are tried in the order drawn, and the first
        // match wins, with a click sound.
        if (button == 0) {
            for (Hit hit : hits) {
                if (hit.in(mouseX, mouseY)) {
                    UiSound.play(UiSound.CLICK);
                    hit.action.run();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each wheel notch moves 24 pixels whatever its size: positive delta scrolls up and negative
     * scrolls down. The result is clamped to 0..contentH - listH(), and the event is reported as
     * handled even at the ends.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int max = Math.max(0, contentH - listH());
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(delta) * 24));
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Replaces this screen with parent. The header's back hit calls this too.
     */
    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }
}
