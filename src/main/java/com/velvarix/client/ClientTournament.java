/*
 * Keeps the last tournament snapshot from the server and draws it as a panel near the right edge
 * of the screen. accept stores the packet with its arrival time, forget drops it, and render does
 * nothing unless a running snapshot is held. render measures every line first and derives the
 * panel size from them. It then reserves vertical space through RightColumn and draws the title
 * and clock, one row per top entry and the wrapped footer.
 */
package com.velvarix.client;

import com.velvarix.Units;
import com.velvarix.client.widget.Surface;
import com.velvarix.net.s2c.S2CTournament;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The tournament panel in the corner of the screen while one runs: the clock, the top
 * entries and where you stand.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientTournament {

    private ClientTournament() {}

    private static final int PAD = 7;
    private static final int ROW = 11;
    private static final int MIN_W = 110;
    private static final int MAX_W = 180;
    private static final int[] MEDAL = {-866468, -3616552, -3110322};

    /**
     * The last snapshot, replaced whole by accept; null before any packet arrives and after
     * forget.
     */
    private static S2CTournament state;
    /**
     * Wall-clock time of the last accept, which the countdown in render is measured from.
     */
    private static long receivedAt;

    public static void accept(S2CTournament packet) {
        state = packet;
        receivedAt = System.currentTimeMillis();
    }

    public static void forget() {
        state = null;
    }

    private static Component kg(float value) {
        return Units.kg(value, 2);
    }

    public static void render(GuiGraphics g, int screenW) {
        if (state == null || !state.running) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;
        Font font = mc.f_91062_;

        // Count down from the last packet by wall clock rather than in ticks, so the clock is smooth.
        int left = (int) Math.max(0L, state.secondsLeft - (System.currentTimeMillis() - receivedAt) / 1000L);
        // Minutes and zero-padded seconds: with secondsLeft 125 and 3.4 s since the packet,
        // integer division gives 3 s, left is 122 and the clock reads 2:02.
        String clock = (left / 60) + ":" + String.format("%02d", left % 60);

        Component title = Component.m_237115_("tournament.velvarix.hud.title");
        Component own = state.ownPlace > 0
                ? Component.m_237110_("tournament.velvarix.hud.own", state.ownPlace, state.players, kg(state.ownKg))
                : Component.m_237115_("tournament.velvarix.hud.own_none");

        // Size to the longest line, capped so one long name cannot run the panel off the screen.
        Component note = state.top.isEmpty() ? Component.m_237115_("tournament.velvarix.hud.empty") : own;
        int width = font.m_92852_(title) + 8 + font.m_92895_("59:59");
        for (S2CTournament.Row row : state.top) {
            width = Math.max(width, 10 + font.m_92895_(row.name()) + 8 + font.m_92852_(kg(row.kg())));
        }
        width = Math.max(width, Math.min(font.m_92852_(note), 166));
        // Clamps to at least 96 and at most the smaller of MAX_W and half the screen, minus both
        // margins: on a 300-pixel screen the cap is 150 - 14 = 136, so a measured 200 becomes 136.
        width = Math.max(96, Math.min(width, Math.min(MAX_W, screenW / 2) - PAD * 2));

        // Wrap the footer rather than truncate it.
        List<FormattedCharSequence> noteLines = font.m_92923_(note, width);

        // With three entries and a one-line footer: 7 + 11 + 3 + 33 + 4 + 11 + 7 - 2 = 74 pixels.
        int height = PAD + ROW + 3 + state.top.size() * ROW + (state.top.isEmpty() ? 0 : 4)
                + noteLines.size() * ROW + PAD - 2;
        int width0 = width + PAD * 2;

        int x = Math.max(2, screenW - 6 - width0);
        int y = RightColumn.reserve(height);
        Surface.hud(g, x, y, width0, height, -866468, 1.0f);
        int left0 = x + PAD;
        int right = x + width0 - PAD;
        g.m_280614_(font, title, left0, y + PAD, -866468, false);
        // The clock switches colour once fewer than 300 seconds remain.
        g.m_280056_(font, clock, right - font.m_92895_(clock), y + PAD,
                left < 300 ? -871337 : -1445386, false);

        int ty = y + PAD + ROW + 3;
        for (int i = 0; i < state.top.size(); i++) {
            S2CTournament.Row row = state.top.get(i);
            Component weight = kg(row.kg());
            // Right-aligned: the weight and the clock share one column.
            int kgX = right - font.m_92852_(weight);
            // A small square marker before the name, coloured by place from MEDAL, the same colour
            // as that row's weight.
            g.m_280509_(left0, ty + 1, left0 + 6, ty + 7, MEDAL[i]);
            g.m_280056_(font, row.name(), left0 + 10, ty, -1445386, false);
            g.m_280614_(font, weight, kgX, ty, MEDAL[i], false);
            ty += ROW;
        }
        if (!state.top.isEmpty()) {
            // Separate the entries from the footer.
            g.m_280509_(left0, ty, right, ty + 1, 1089073654);
            ty += 4;
        }
        // The footer colour differs between a player with a place and one without.
        int rankColor = state.ownPlace > 0 ? -9449251 : -6442816;
        for (FormattedCharSequence line : noteLines) {
            g.m_280649_(font, line, left0, ty, rankColor, false);
            ty += ROW;
        }
    }
}
