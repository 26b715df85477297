package com.velvarix.client;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.location.SpawnZone;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/** The fish hunt: a small right-column panel, shown only in spawn, with how many of the eight hunt fish the player has
 *  found, as a count and a row of fish pips.
 *
 *  Once all eight are found the panel lingers a few seconds and then steps aside. On the first sight of a world it just
 *  remembers the count: an already complete hunt is not shown again. */
@OnlyIn(Dist.CLIENT)
public final class HuntOverlay implements IGuiOverlay {
    public static final HuntOverlay INSTANCE = new HuntOverlay();

    private static final int MARGIN = 6;
    private static final int PAD = 7;
    private static final int ROW = 11;
    private static final int PIP = 11;
    private static final int PIP_GAP = 3;
    private static final int BRACKET = 0xFF6FD0DD;
    private static final int COL_TITLE = 0xFF6FD0DD;
    private static final int COL_TEXT = 0xFFE6F2FF;
    private static final int COL_DIM = 0xFF8FA6BC;
    private static final int PIP_FOUND = 0xFF6FE3A0;
    private static final int PIP_DONE = 0xFFF5C542;
    private static final int PIP_EMPTY = 0x40FFFFFF;
    private static final long DONE_LINGER_MS = 5000L;

    private HuntOverlay() {}

    /** Last count seen, or -1 before the first sight of this world. */
    private static int lastFound = -1;
    /** When the count reached all eight, or 0 if it was already complete at first sight. */
    private static long completedAt;

    /** Forget across worlds, so the next one re-learns the count silently. */
    public static void reset() { lastFound = -1; completedAt = 0L; }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        // Only in spawn, and not behind an open screen.
        if (!mc.f_91073_.m_46472_().equals(SpawnZone.SPAWN)) return;
        if (mc.f_91080_ != null) return;

        PlayerProgress progress = ClientProgress.get();
        int found = progress.huntFound();
        // Work is only done when the count changes, so the linger start is set once per
        // completion.
        if (found != lastFound) {
            boolean firstLook = lastFound < 0;
            lastFound = found;
            // Completed while watching: start the linger. Already complete at first sight: nothing to show.
            if (found >= 8) completedAt = firstLook ? 0L : Util.m_137550_();
        }

        boolean done = found >= 8;
        // A completed hunt stays visible for 5 seconds after completion, then the panel is skipped
        // entirely, without reserving column space.
        if (done && Util.m_137550_() - completedAt > DONE_LINGER_MS) return;

        Font font = mc.f_91062_;
        Component title = Component.m_237115_("hunt.velvarix.hud_title");
        Component count = Component.m_237110_("hunt.velvarix.progress", new Object[]{found, 8});
        Component note = Component.m_237115_(done ? "hunt.velvarix.hud_done" : "hunt.velvarix.hud_hint");

        // The panel is sized to fit the pip row at least.
        int pipsW = 8 * (PIP + PIP_GAP) - PIP_GAP, content = Math.max(Math.max(font.m_92852_(title) + 8 + font.m_92852_(count), pipsW), font.m_92852_(note));
        // The third-of-screen cap never goes below 90, and the pip row's 109 pixels beat both
        // limits.
        content = Math.max(pipsW, Math.min(content, Math.max(90, width / 3 - 14))); // capped to a third of the screen, but never narrower than the pips
        // The panel grows by 15 pixels when done to make room for the note line below the pips.
        int panelW = content + PAD * 2, panelH = 36 + (done ? 15 : 0);
        // Kept at least 2 pixels from the left edge when the screen is narrower than the panel.
        int panelX = Math.max(2, width - MARGIN - panelW);
        int panelY = RightColumn.reserve(panelH);

        // A completed hunt rims the panel in the done colour.
        Surface.hud(g, panelX, panelY, panelW, panelH, done ? PIP_DONE : BRACKET, 1f);

        int left = panelX + PAD, right = panelX + panelW - PAD;
        int y = panelY + PAD;
        // The count is right-aligned first so the title can take whatever width is left, less a
        // 6-pixel gap.
        int countW = Layout.drawRight(g, font, count, right, y, content / 2, done ? PIP_DONE : COL_TEXT);
        Layout.drawLeft(g, font, title, left, y, content - countW - 6, COL_TITLE);

        y += ROW;
        // One fish pip per species, centred in the panel.
        int pipX = left + Math.max(0, (content - pipsW) / 2);
        for (int i = 0; i < 8; i++) {
            int px = pipX + i * (PIP + PIP_GAP);
            // Pips light from the left, one per fish found, so a count above 8 simply lights all
            // of them.
            boolean lit = i < found;
            pip(g, px, y, lit ? (done ? PIP_DONE : PIP_FOUND) : PIP_EMPTY, lit);
        }

        y += 15;
        if (done) Layout.drawLeft(g, font, note, left, y, content, PIP_DONE);
    }

    /** The fish shape of one pip, 11 by 7 pixels. */
    private static final String[] FISH = {
            "....####...",
            "..#######.#",
            ".#########.",
            "#####.####.",
            ".#########.",
            "..#######.#",
            "....####...",
    };

    /**
     * Draws one pixel per '#' in the shape, so the pip is 11 by 7 pixels at (x, y).
     */
    private static void pip(GuiGraphics g, int x, int y, int colour, boolean lit) {
        // A lit pip wears its colour with a lighter belly; an unlit one is a faint outline of the fish.
        int body = lit ? colour : 0x33FFFFFF;
        int belly = lit ? Ink.lighten(colour, 0.35f) : 0x22FFFFFF;
        for (int row = 0; row < FISH.length; row++) {
            String line = FISH[row];
            for (int col = 0; col < line.length(); col++) {
                if (line.charAt(col) != '#') continue;
                // Rows 4 and below form the belly, drawn in the lighter shade.
                int c = row >= 4 ? belly : body;
                g.m_280509_(x + col, y + row, x + col + 1, y + row + 1, c);
            }
        }
        // the eye
        g.m_280509_(x + 7, y + 2, x + 8, y + 3, lit ? 0xFF0C1826 : 0x55000000);
        // a glint on lit pips only
        if (lit) g.m_280509_(x + 8, y + 1, x + 9, y + 2, 0xCCFFFFFF);
    }
}
