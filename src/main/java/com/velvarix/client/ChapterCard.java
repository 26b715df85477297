/*
 * Shows a timed HUD card when the player's chapter advances or a new endless Tidefall wave starts,
 * and logs the same change to the feed. tick polls ClientProgress on each call and compares the
 * chapter index and wave with the last values seen. The first reading only records a baseline, so
 * nothing is announced on join. A rise stores what to show and the wall-clock time, and render
 * draws the card for 6000 ms from then. reset clears the baseline so the next tick takes a fresh
 * one.
 */
package com.velvarix.client;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.feed.FeedKind;
import com.velvarix.saga.Chapter;
import com.velvarix.saga.Tidefall;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Watches the chapter index on the client and puts a card up when it advances. Keys off
 * {@link ClientProgress}.
 *
 * Also fires when a new Tidefall wave begins.
 */
@OnlyIn(Dist.CLIENT)
public final class ChapterCard implements IGuiOverlay {

    public static final ChapterCard INSTANCE = new ChapterCard();

    /**
     * Milliseconds, since times come from System.currentTimeMillis.
     */
    private static final int LIFETIME = 6000;
    private static final int FADE_IN = 400;
    /**
     * alpha falls from 1 at 5100 ms to 0 at 6000 ms.
     */
    private static final int FADE_OUT = 900;

    /**
     * MIN_VALUE marks that no baseline has been taken yet.
     */
    private static int seen = Integer.MIN_VALUE;
    private static int seenWave = Integer.MIN_VALUE;

    private static Chapter showing;
    /**
     * 0 shows a chapter card; above 0 shows the wave card.
     */
    private static int showingWave;
    private static long raised;

    private static final int CARD_W = 184;
    private static final int CARD_H = 28;

    private ChapterCard() {}

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        PlayerProgress progress = ClientProgress.get();
        Chapter now = progress.chapter();
        int index = now.ordinal();
        // Wave is 0 whenever Tidefall is not endless.
        int wave = Tidefall.endless(progress) ? Tidefall.waveOf(progress.tidespawnKills()) : 0;

        if (seen == Integer.MIN_VALUE) {
            // First sight of the player - no point announcing the chapter they were last in.
            seen = index;
            seenWave = wave;
            return;
        }

        // Only a higher index announces. The wave is recorded here too, so a wave rise in the same
        // tick gets no second card.
        if (index > seen) {
            seen = index;
            seenWave = wave;
            showing = now;
            showingWave = 0;
            raised = System.currentTimeMillis();
            remember(now, 0);
            return;
        }

        seen = index;

        // Announce each new Tidefall wave once.
        if (seenWave == Integer.MIN_VALUE) {
            seenWave = wave;
            return;
        }
        // A drop leaves seenWave at its old high; e.g. with seenWave 3, falling to 0 and returning
        // to 3 announces nothing, and only 4 does.
        if (wave <= seenWave) {
            return;
        }
        seenWave = wave;
        showing = now;
        showingWave = wave;
        raised = System.currentTimeMillis();
        remember(now, wave);
    }

    public static void reset() {
        seen = Integer.MIN_VALUE;
        seenWave = Integer.MIN_VALUE;
        showing = null;
        showingWave = 0;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        if (showing == null) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Skipped while the GUI is hidden or passageLocked() is true, but the wall clock keeps
        // running, so the card can expire unseen.
        if (mc.f_91066_.f_92062_ || ClientEvents.passageLocked()) {
            return;
        }

        long age = System.currentTimeMillis() - raised;
        if (age > LIFETIME) {
            showing = null;
            return;
        }

        float in = Ink.easeOut(Mth.m_14036_(age / (float) FADE_IN, 0f, 1f));
        // E.g. age 5550 gives (6000 - 5550) / 900 = 0.5.
        float alpha = Mth.m_14036_(age > LIFETIME - FADE_OUT
                ? (LIFETIME - age) / (float) FADE_OUT
                : 1f, 0f, 1f);

        boolean endless = showingWave > 0;

        Component eyebrow = endless
                ? Component.m_237110_("tidefall.velvarix.wave", showingWave)
                : Component.m_237110_("chapter.velvarix.act", showing.ordinal() + 1);
        Component title = endless
                ? Component.m_237110_("tidefall.velvarix.title", showingWave)
                : Component.m_237115_(showing.titleKey());

        int y = RightColumn.reserve(CARD_H);
        int restX = width - 6 - CARD_W;
        // Slides from just off the right edge to restX as in goes 0 to 1; at width 480, restX =
        // 480 - 6 - 184 = 290.
        int x = Math.round(Mth.m_14179_(in, width + 4, restX));

        // The shared HUD card (shadowed dark panel + accent rail).
        Surface.hud(g, x, y, CARD_W, CARD_H, 0xFF6FD0DD, alpha);
        Layout.drawLeft(g, mc.f_91062_, eyebrow, x + 8, y + 5, CARD_W - 14, HudStyle.fade(0xFF6FD0DD, alpha));
        Layout.drawLeft(g, mc.f_91062_, title, x + 8, y + 16, CARD_W - 14, HudStyle.fade(0xFFE9EEF1, alpha));
    }

    /**
     * Logs the chapter or wave change to the feed so it can be read again later.
     */
    private static void remember(Chapter chapter, int wave) {
        // Kills still needed for the next wave: killsFor(wave + 1) minus the current kill count.
        Component task = wave > 0
                ? Component.m_237110_("tidefall.velvarix.task",
                        Tidefall.killsFor(wave + 1) - ClientProgress.get().tidespawnKills())
                : Component.m_237115_(chapter.taskKey());

        Component head = wave > 0
                ? Component.m_237110_("tidefall.velvarix.title", wave)
                : Component.m_237115_(chapter.titleKey());

        FeedOverlay.log(com.velvarix.feed.FeedKind.CHAPTER,
                head.m_6881_().m_7220_(Component.m_237113_(": ")).m_7220_(task));
    }

    /**
     * Always 0: the card reserves its space through {@link RightColumn} while rendering.
     */
    public static int occupiedBottom(int screenHeight) {
        return 0;
    }

    /**
     * Reports the screen width; the card has no left edge of its own.
     */
    public static int leftEdge(int screenWidth) {
        return screenWidth;
    }
}
