/*
 * Draws the capture panel at the top of the HUD while the player is at sea and a capture is
 * running: title and elapsed clock, the capturer line, a row of wave sockets, a status and tally
 * line, and a progress meter. render hands drawing to drawHud through HudScale.draw, which
 * supplies the width and height used for layout. The meter value passes through ease, which keeps
 * static state between frames, so every call shares one displayed bar.
 */
package com.velvarix.client;

import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.net.s2c.S2CSeaState;
import com.velvarix.sea.SeaSpot;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The HUD panel for capturing a sea spot: the clock, who is capturing, the
 * waves and the progress of the current one.
 */
@OnlyIn(Dist.CLIENT)
public final class CaptureOverlay implements IGuiOverlay {

    public static final CaptureOverlay INSTANCE = new CaptureOverlay();

    private CaptureOverlay() {
    }

    public static final int CAPTURE = -2581249;
    private static final int FIGHT = -1019009;
    private static final int CLEAR = -9120102;
    /**
     * Compared against squared distance, so the panel shows to non-capturers within 64 blocks of
     * the cache.
     */
    private static final double SEEN_FROM = 64;
    /**
     * Displayed bar, time of the last eased frame and the phase it was eased for; only ease reads
     * or writes them.
     */
    private static float shownBar;
    private static long lastFrame;
    private static boolean shownFighting;

    /** The bar the board moves to, not the one the server reports. */
    private static float ease(float target, boolean fighting) {
        long now = Util.m_137550_();
        // Elapsed time in 60 fps frames, capped at 8 so a long pause (or the first call, with
        // lastFrame at 0) settles the bar quickly rather than overshooting.
        float steps = Math.min(8, Math.max(0, now - lastFrame) / 16.6F);
        lastFrame = now;
        // On a phase change the bar jumps: to empty when a fight starts, straight to the target
        // when it ends, so it never slides between unrelated meanings.
        if (fighting != shownFighting) {
            shownFighting = fighting;
            shownBar = fighting ? 0.0F : target;
        }
        // Each frame keeps 86% of the remaining gap; over 2 frames from 0 toward 1 the bar reaches
        // 1 - 0.86² ≈ 0.26.
        shownBar += (target - shownBar) * (1.0F - (float) Math.pow(0.86F, steps));
        return shownBar;
    }

    private static final int W = 268;
    private static final int PAD = 8;
    private static final int NODE = 13;

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        HudScale.draw(g, width, height, (w, h) -> drawHud(gui, g, partialTick, w, h));
    }

    private void drawHud(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !ClientSea.atSea() || !ClientSea.capturing()) {
            return;
        }
        SeaSpot spot = ClientSea.active();
        BlockPos cache = ClientSea.cache();
        if (spot == null || cache == null) {
            return;
        }
        // Always shown to the capturer; to others only near the cache.
        boolean mine = mc.f_91074_.m_36316_().getName().equals(ClientSea.capturer());
        // Squared distance to the centre of the cache block versus 64² = 4096, which avoids a
        // square root.
        if (!mine && mc.f_91074_.m_20275_(cache.m_123341_() + 0.5, cache.m_123342_(), cache.m_123343_() + 0.5)
                > SEEN_FROM * SEEN_FROM) {
            return;
        }
        Font font = mc.f_91062_;
        S2CSeaState.Capture state = ClientSea.capture();

        // Panel is 268 wide but shrinks to leave 8 px each side on narrow screens.
        int w = Math.min(W, width - 16);
        int h = 60;
        int x = (width - w) / 2;
        int y = 6;
        Surface.hud(g, x, y, w, h, CAPTURE, 1.0F);

        int left = x + PAD;
        int right = x + w - PAD;
        int inner = w - PAD * 2;

        // Title and clock, with the spot and the capturer below.
        Component title = Component.m_237115_("capture.velvarix.title");
        Component clock = Component.m_237113_(clock(ClientSea.captureElapsed()));
        // The clock is drawn first so its measured width can bound the title, with a 6 px gap.
        int clockW = Layout.drawRight(g, font, clock, right, y + 6, 40, -6442816);
        Layout.drawLeft(g, font, title, left, y + 6, inner - clockW - 6, CAPTURE);
        Component who = Component.m_237110_(
                "capture.velvarix.who", Component.m_237115_(spot.nameKey()), ClientSea.capturer());
        Layout.drawLeft(g, font, who, left, y + 17, inner, -1445386);

        int nodesY = y + 30;
        int nodesW = nodes(g, font, left, nodesY, state);

        // The current wave, or the countdown to the next one.
        Component status;
        int statusColour;
        float bar;
        int barColour;
        // A fight on wave 0 falls to the countdown branch. Fighting, the bar fills as health
        // drops: health 0.25 gives 0.75.
        if (state.wave() != 0 && state.fighting()) {
            status = Component.m_237110_(
                    "capture.velvarix.wave", state.wave(), state.waves());
            statusColour = FIGHT;
            bar = 1.0F - Mth.m_14036_(state.health(), 0, 1);
            barColour = FIGHT;
        } else {
            // Clamped so the last wave never points past the total: wave 3 of 3 still shows 3.
            int next = Math.min(state.waves(), state.wave() + 1);
            status = Component.m_237110_(
                    "capture.velvarix.next_wave", next, ClientSea.captureSecondsLeft());
            statusColour = -866468;
            // Countdown fills over the final 6000 ms: 1500 ms left gives 0.75; anything beyond 6 s
            // leaves it empty.
            bar = 1.0F - Mth.m_14036_(ClientSea.captureMillisLeft() / 6000.0F, 0, 1);
            barColour = -866468;
        }
        Component tally = state.fighting()
                ? Component.m_237110_("capture.velvarix.left",
                state.left(), state.total())
                : Component.m_237115_("capture.velvarix.ready");
        // The tally is right-aligned first; the status then takes the width left between the
        // sockets and the tally.
        int tallyW = Layout.drawRight(g, font, tally, right, nodesY + 3,
                inner - nodesW - 60, state.fighting() ? -1445386 : CLEAR);
        Layout.drawLeft(g, font, status, left + nodesW + 8, nodesY + 3,
                inner - nodesW - tallyW - 16, statusColour);

        Surface.meter(g, left, y + h - 13, inner, 6, ease(bar, state.fighting()), barColour);
    }

    /** The waves as a row of numbered sockets; returns the row's width. */
    private static int nodes(GuiGraphics g, Font font, int x, int y,
                             S2CSeaState.Capture state) {
        int gap = 10;
        for (int i = 1; i <= state.waves(); i++) {
            int nx = x + (i - 1) * (NODE + gap);
            // With 3 waves on wave 2 fighting, socket 1 is done, 2 is current and 3 idle; once
            // wave 2's fight ends it counts as done.
            boolean done = i < state.wave() || (i == state.wave() && !state.fighting());
            boolean here = i == state.wave() && state.fighting();
            int fill = done ? CLEAR : here ? FIGHT : -14405569;
            // Each socket after the first draws the connector to its left, lit when this socket is
            // done or current.
            if (i > 1) {
                int lx = nx - gap;
                g.m_280509_(lx + 1, y + 6, nx - 1, y + 7, done || here ? Ink.alpha(fill, 0.8F) : -13351590);
            }
            g.m_280509_(nx, y, nx + NODE, y + NODE, -16513270);
            g.m_280509_(nx + 1, y + 1, nx + NODE - 1, y + NODE - 1, fill);
            g.m_280509_(nx + 1, y + 1, nx + NODE - 1, y + 2, Ink.lighten(fill, 0.35F));
            if (here) {
                float pulse = Ink.breathe(Ink.time() * 5.0F);
                Surface.keyline(g, nx - 1, y - 1, NODE + 2, NODE + 2, Ink.alpha(FIGHT, 0.4F + pulse * 0.5F));
            }
            String n = Integer.toString(i);
            g.m_280056_(font, n, nx + (NODE - font.m_92895_(n)) / 2 + 1, y + 3,
                    done || here ? -16513270 : -6442816, false);
        }
        // Row width for sockets and gaps: 3 waves give 3·13 + 2·10 = 59.
        return state.waves() * NODE + (state.waves() - 1) * gap;
    }

    /** mm:ss, two digits each. */
    private static String clock(long seconds) {
        // Negative input shows 00:00; 125 seconds gives 02:05.
        seconds = Math.max(0, seconds);
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
