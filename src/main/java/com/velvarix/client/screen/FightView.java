/*
 * Draws the fight part of the catch screen and turns clicks and keys into hit packets for the
 * server. Every value it shows is read each call from numbered FishingHudState channels, and all
 * layout is recomputed from the screen size and the tutorial and HUD heights, so nothing is cached
 * between frames. render paints the header, the stage, the gauges and the hint in that order, and
 * the stage hands off to one painter per minigame mode. The painters store the value they drew in
 * drawnValue, and press later scores against it. tick runs once per game tick to count down the
 * flash and banner timers and to notice mode switches.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.FishingHudState;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.fishing.minigame.FightMinigame;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SFishingHit;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The fight half of the catch screen: a stage for the current minigame mode, a header with
 * the fish's heft and error allowance, the line and tension gauges, and a hint line below.
 *
 * Everything is drawn from the HUD state channels, and input goes back to the server as
 * {@link C2SFishingHit}.
 */
@OnlyIn(Dist.CLIENT)
final class FightView {
    /**
     * Bar and band colours. BAND is the unlit surge window, a darkened BAND_LIT, and GLASS is the
     * stage backdrop at reduced alpha.
     */
    private static final int BAR_RIM = 0xFF12485C;
    private static final int BAR_TRACK = 0xFF2E93AC;
    private static final int BAR_DONE = 0xFFB4C3CF;
    private static final int BAND = Ink.darken(0xFFF0737F, 0.28f);
    private static final int BAND_LIT = 0xFFF0737F;
    private static final int GLASS = Ink.alpha(0xFF131C26, 0.19f);

    /**
     * stageH clamps the stage height between STAGE_SHORT and STAGE_TALL. Two gauges of GAUGE_H
     * each enter the layout sums in belowStage, fits and howTo, so these must change together.
     */
    private static final int STAGE_TALL = 96;
    private static final int STAGE_SHORT = 56;
    private static final int GAUGE_H = 13;
    /** Game ticks the mode banner stays highlighted after a switch. */
    private static final int BANNER_TICKS = 12;

    /**
     * The owning screen supplies the width, the height, and the tutorial and HUD room that bound
     * the layout.
     */
    private final CatchScreen screen;

    /** Mode last seen, and ticks left on its banner highlight. */
    private FightMinigame.Mode shownMode = FightMinigame.Mode.NONE;
    private int bannerTicks;

    /**
     * Ticks left on the red miss tint. A timing miss sets it to 5 and a circle miss sets it to 4,
     * and render fades it through alpha missFlash * 6.
     */
    private int missFlash;
    /**
     * Grow animation for each of the two circle marks. A hit sets the entry to 1 and thrash decays
     * it; two entries suffice because the mark count is clamped to 0..2.
     */
    private final float[] pop = new float[2];
    /** The sweep or ring value from the last render, for the press handler to score against. */
    private float drawnValue = -1f;

    FightView(CatchScreen screen) {
        this.screen = screen;
    }

    /**
     * Width and height are read from the screen on every call, so the layout follows a resize
     * without any notification.
     */
    private int width() {
        return screen.f_96543_;
    }

    private int height() {
        return screen.f_96544_;
    }

    /**
     * Screen width minus 120, clamped to 200..360. For example a width of 400 gives 280, 300 gives
     * 200, and 600 gives 360.
     */
    private int stageW() {
        return Math.min(360, Math.max(200, width() - 120));
    }

    private int stageX() {
        return width() / 2 - stageW() / 2;
    }

    /** Whether the tutorial strip is showing. */
    private boolean teaching() {
        return screen.tutorialHeightPublic() > 0;
    }

    /**
     * The stage and gauges must end 12 px above the tutorial strip when it shows, otherwise 6 px
     * above the HUD room.
     */
    private int bottomLimit() {
        return teaching() ? tutorialTop() - 12 : height() - screen.hudRoomPublic() - 6;
    }

    /**
     * Space needed under the stage: a 20 px gap, a gauge, 16 px, and a gauge, for 62. Without a
     * tutorial the 25 px hint line is added, for 87.
     */
    private int belowStage() {
        int gauge = 20 + GAUGE_H + 16 + GAUGE_H;
        int copy = teaching() ? 0 : 9 + 16;
        return gauge + copy;
    }

    /**
     * Whatever is left after a 30 px top margin and the space below. With height 300, HUD room 40
     * and no tutorial, 254 - 30 - 87 = 137 clamps to 96.
     */
    private int stageH() {
        return Mth.m_14045_(bottomLimit() - 30 - belowStage(), STAGE_SHORT, STAGE_TALL);
    }

    /** Centred on the screen, as far as the space above the gauges allows. */
    private int stageTop() {
        // Aims to end the stage just above mid-screen, then pulls it up so the gauges still fit,
        // never above y 24. Continuing the example: wanted is 150 - 96 - 6 = 48, the fit limit is
        // 254 - 96 - 87 = 71, so the top is 48.
        int wanted = Math.max(30, height() / 2 - stageH() - 6);
        return Math.max(24, Math.min(wanted, bottomLimit() - stageH() - belowStage()));
    }

    /**
     * The gain gauge sits 20 px under the stage, which leaves room for its label drawn 11 px above
     * it.
     */
    private int gaugeTop() {
        return stageTop() + stageH() + 20;
    }

    /**
     * Whether the shortest stage and the gauges would still fit above a tutorial strip of
     * the given height.
     */
    boolean fits(int tut) {
        // Repeats the layout for a tutorial of height tut, where belowStage is 62 and the shortest
        // stage must still start at y 24 or lower. With height 240, HUD room 40 and tut 60, bottom
        // is 128 and 128 - 62 - 56 = 10, so it does not fit.
        int bottom = height() - screen.hudRoomPublic() - tut - 12;
        return (bottom - 62 - STAGE_SHORT) >= 24;
    }

    private int tutorialTop() {
        return height() - screen.hudRoomPublic() - screen.tutorialHeightPublic();
    }

    /**
     * Once per game tick. It counts down both timers, then compares the channel-7 mode with
     * shownMode. On a switch it clears drawnValue, so a press before the next render falls back to
     * the channel value. A switch into any mode but NONE restarts the banner and plays a cue,
     * pitched 1.3 for CIRCLES and 0.8 otherwise.
     */
    void tick() {
        if (missFlash > 0) {
            missFlash--;
        }
        if (bannerTicks > 0) {
            bannerTicks--;
        }
        FightMinigame.Mode mode = FightMinigame.Mode.of(FishingHudState.channel(7));
        if (mode != shownMode) {
            shownMode = mode;
            drawnValue = -1f;
            if (mode != FightMinigame.Mode.NONE) {
                bannerTicks = BANNER_TICKS;
                sound(SoundEvents.f_12209_.m_203334_(), mode == FightMinigame.Mode.CIRCLES ? 1.3f : 0.8f);
            }
        }
    }

    /** Pointer or key press. Returns whether the stage used it. */
    boolean press(double mouseX, double mouseY) {
        // The mode is read fresh from the channel rather than from shownMode, so a press that
        // lands before tick has seen a switch is still judged in the new mode.
        FightMinigame.Mode mode = FightMinigame.Mode.of(FishingHudState.channel(7));
        switch (mode) {
            case SURGE, PULSE -> {
                // Score against the position drawn on screen, which is what the player aimed at.
                float seen = drawnValue >= 0f ? drawnValue
                    : Mth.m_14036_(FishingHudState.channel(11, 0f), 0, 1);
                // The window is floored at 0.02 so the division below cannot be by zero. SURGE
                // divides by half the window because its band is centred on the target, and PULSE
                // by the whole window because the annulus spans target ± window. So error ≤ 1
                // means inside. For example seen 0.55, target 0.5 and window 0.2 in SURGE give
                // 0.05 / 0.1 = 0.5.
                float target = FishingHudState.channel(12);
                float window = Math.max(0.02f, FishingHudState.channel(13));
                float error = Math.abs(seen - target) / (mode == FightMinigame.Mode.SURGE ? window * 0.5f : window);
                // The packet carries only index 0 and the seen value. The local error drives just
                // the sound and the tint.
                FCNetwork.toServer(new C2SFishingHit(0, seen));
                // Higher pitch for a cleaner hit.
                sound(SoundEvents.f_12210_.m_203334_(), 1.5f - Mth.m_14036_(error, 0, 2) * 0.4f);
                if (error > 1f) {
                    missFlash = 5;
                }
                return true;
            }
            case CIRCLES -> {
                // Only the eligible mark can be hit.
                int next = Math.round(FishingHudState.channel(15));
                int count = Mth.m_14045_(Math.round(FishingHudState.channel(14)), 0, 2);
                if (next < 0 || next >= count) {
                    return true; // no eligible mark, but the press is still consumed
                }
                // The hit test uses the plain radius and not the popped size, which matches the
                // hover test in thrash. A hit sends the mark index and plays a cue that rises 0.15
                // per index. A miss sends nothing and only tints the screen.
                int radius = markRadius();
                double dx = mouseX - markX(next);
                double dy = mouseY - markY(next);
                if (dx * dx + dy * dy <= (double) radius * radius) {
                    pop[next] = 1f;
                    FCNetwork.toServer(new C2SFishingHit(next));
                    sound(SoundEvents.f_11871_, 1f + next * 0.15f);
                } else {
                    missFlash = 4;
                }
                return true;
            }
            // Returning false leaves the press to the caller when no minigame is active.
            default -> {
                return false;
            }
        }
    }

    /** A key is the click at the eligible mark, for the player who is not using the mouse. */
    boolean key() {
        // In CIRCLES the synthetic press lands on the eligible mark's centre, inside its radius.
        // The other modes ignore the coordinates, so (0, 0) serves.
        FightMinigame.Mode mode = FightMinigame.Mode.of(FishingHudState.channel(7));
        if (mode == FightMinigame.Mode.CIRCLES) {
            int next = Math.round(FishingHudState.channel(15));
            return press(markX(next), markY(next));
        }
        return press(0, 0);
    }

    /**
     * The pitch is clamped to 0.5..2 before the UI sound is queued on the client sound manager, so
     * the callers' pitch formulas cannot leave that range.
     */
    private void sound(SoundEvent sound, float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(
            SimpleSoundInstance.m_119755_(sound, Mth.m_14036_(pitch, 0.5f, 2f), 0.5f));
    }

    /** Click radius in screen pixels, from the smoothed fraction (scales with the stage). */
    private int markRadius() {
        // The radius is never below 10 px. For example a fraction of 0.12 on a 96 px stage gives
        // round(11.52) = 12.
        float fraction = FishingHudState.channel(11);
        return Math.max(10, Math.round(fraction * stageH()));
    }

    /**
     * Mark i takes its x from channel 16 + 2i and its y from the next channel, both as fractions
     * of the stage. The y span runs from 22 px below the stage top to 24 px above its bottom, so a
     * 96 px stage gives offsets of 22..72.
     */
    private int markX(int index) {
        return stageX() + Math.round(FishingHudState.channel(16 + index * 2) * stageW());
    }

    private int markY(int index) {
        return stageTop() + 22 + Math.round(FishingHudState.channel(16 + index * 2 + 1) * (stageH() - 46));
    }

    /**
     * The miss tint is drawn last so it covers everything painted before it. Its alpha is
     * missFlash * 6, which gives 30 at a timing miss and 24 at a circle miss.
     */
    void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        FightMinigame.Mode mode = FightMinigame.Mode.of(FishingHudState.channel(7));
        header(g, font);
        stage(g, font, mode, mouseX, mouseY, partialTick);
        gauges(g, font, partialTick);
        howTo(g, font, mode);
        // A miss tints the whole screen, fading over a few ticks.
        if (missFlash > 0) {
            g.m_280509_(0, 0, width(), height(), (missFlash * 6 << 24) | 0x00E4453F);
        }
    }

    private void header(GuiGraphics g, Font font) {
        // Heft bands: below 0.3 light, below 0.55 medium, below 0.8 heavy, otherwise monster. For
        // example 0.6 reads heavy.
        float heft = Mth.m_14036_(FishingHudState.channel(6), 0, 1);
        String heftKey = heft < 0.3f ? "light" : heft < 0.55f ? "medium" : heft < 0.8f ? "heavy" : "monster";
        int heftColour = heft < 0.3f ? 0xBFD8EA : heft < 0.55f ? 0xFFE9B8
            : heft < 0.8f ? 0xFFB86B : 0xE2727C;
        Component line = Component.m_237119_()
            .m_7220_(Component.m_237115_("fight.velvarix.fight").m_130948_(FishingHudState.rarity().color()))
            .m_7220_(Component.m_237113_("   ")).m_7220_(Units.kg(FishingHudState.weight(), 2))
            .m_7220_(Component.m_237113_("   "))
            .m_7220_(Component.m_237115_("hud.velvarix.heft." + heftKey).m_130938_(s -> s.m_178520_(heftColour)));
        // Errors against this fish's allowance, drawn as squares.
        // Rules are packed as base-10 digits: allowance, strikes needed, then strikes cleared.
        int errors = Math.round(FishingHudState.channel(20));
        int rules = Math.round(FishingHudState.channel(21));
        // For example rules 213 unpacks to allowed 3, needed 1 and cleared 2. Rules 0 gives
        // allowed 1 and no strike row, and everything from the hundreds upward counts as cleared.
        int allowed = rules > 0 ? rules % 10 : 1;
        int needed = (rules / 10) % 10;
        int cleared = rules / 100;
        int size = 7;
        int gap = 3;
        // Reserve the errors row up front and fit the heading into what is left.
        int right = stageX() + stageW() - 6;
        int top = stageTop() - 14;
        Component label = Component.m_237115_("hud.velvarix.errors");
        // The error label sits left of the squares, which take allowed * 10 px plus a 4 px gap.
        // With 3 allowed the squares span 30 px before the label.
        int labelX = right - allowed * (size + gap) - 4 - font.m_92852_(label);
        // A dark header band above the stage, with a thin light line along the stage's top edge.
        g.m_280509_(stageX(), top - 4, stageX() + stageW(), stageTop() - 1, 0xD8070D14);
        g.m_280509_(stageX(), stageTop() - 2, stageX() + stageW(), stageTop() - 1, 0x6679B4D8);
        int centre = width() / 2;
        // Twice the distance from the centre to the error label, so centred text of that width
        // cannot reach the label. It is never less than 40.
        int room = Math.max(40, (labelX - 6 - centre) * 2);
        if (font.m_92852_(line) > room) {
            // A centred heading would run into the errors row — re-centre it on the free
            // space to the left instead.
            centre = (stageX() + labelX - 6) / 2;
            room = Math.max(40, labelX - 6 - stageX() - 6);
        }
        Layout.drawCentered(g, font, line, centre, top, room, 0xE6F2FF);

        // The squares are right-aligned so the last one ends at right. A used square gets an X
        // from two diagonal pixel runs, and errors beyond the allowance add no squares.
        for (int i = 0; i < allowed; i++) {
            int bx = right - (allowed - i) * (size + gap);
            boolean used = i < errors;
            g.m_280509_(bx - 1, top - 1, bx + size + 1, top + size + 1, 0xFF04070A);
            g.m_280509_(bx, top, bx + size, top + size, used ? 0xFFE4453F : 0xFF24303F);
            if (used) {
                for (int k = 1; k < size - 1; k++) {
                    g.m_280509_(bx + k, top + k, bx + k + 1, top + k + 1, 0xFFFFD0D0);
                    g.m_280509_(bx + size - 1 - k, top + k, bx + size - k, top + k + 1, 0xFFFFD0D0);
                }
            }
        }

        g.m_280614_(font, label, labelX, top, 0x9DB0C0, false);
        // The clean-strike requirement, counted in the same square marks as the errors,
        // from the left edge of the stage.
        if (needed > 0) {
            int left = stageX();
            Component acts = Component.m_237115_("hud.velvarix.strikes_label");
            g.m_280614_(font, acts, left, top, 0x9DB0C0, false);
            int px = left + font.m_92852_(acts) + 4;
            // Cleared strikes are filled green with a highlight strip along their top.
            for (int i = 0; i < needed; i++) {
                int bx = px + i * (size + gap);
                boolean done = i < cleared;
                g.m_280509_(bx - 1, top - 1, bx + size + 1, top + size + 1, 0xFF04070A);
                g.m_280509_(bx, top, bx + size, top + size, done ? 0xFF74D69A : 0xFF24303F);
                if (done) {
                    g.m_280509_(bx + 1, top + 1, bx + size - 1, top + 2, 0xFFBDF2D2);
                }
            }
        }
    }

    /**
     * Backdrop first, then the mode painter, then the overlays on top: the timer bar, the
     * judgement word and the mode chip.
     */
    private void stage(GuiGraphics g, Font font, FightMinigame.Mode mode, int mouseX, int mouseY, float partialTick) {
        int x = stageX();
        int y = stageTop();
        int w = stageW();
        int h = stageH();
        g.m_280509_(x, y, x + w, y + h, GLASS);
        g.m_280509_(x, y, x + w, y + 1, 0x33FFFFFF);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0x33000000);

        switch (mode) {
            case SURGE -> rip(g, font, partialTick);
            case PULSE -> dive(g, font, partialTick);
            case CIRCLES -> thrash(g, font, mouseX, mouseY, partialTick);
            default -> rest(g, font);
        }

        // Time left in the current mode.
        if (mode != FightMinigame.Mode.NONE) {
            // Channel 8 is read with partialTick for smooth motion, and the bar turns red below
            // 0.3.
            float time = Mth.m_14036_(FishingHudState.channel(8, partialTick), 0, 1);
            int tw = Math.round((w - 8) * time);
            g.m_280509_(x + 4, y + h - 4, x + w - 4, y + h - 3, 0x33000000);
            g.m_280509_(x + 4, y + h - 4, x + 4 + tw, y + h - 3, time > 0.3f ? 0xFFE9EEF1 : 0xFFE4453F);
        }

        // Judgement flash at the top of the stage.
        float flash = Mth.m_14036_(FishingHudState.channel(9), 0, 1);
        // A judge of 2 or more is clean, 1 is scraped, and any other nonzero value is missed. 0
        // shows nothing. The word fades with flash and rises as flash falls: flash 0.5 lifts it 3
        // px.
        int judge = Math.round(FishingHudState.channel(10));
        if (flash > 0.01f && judge != 0) {
            int tint = judge >= 2 ? 0x8CF0C8 : judge == 1 ? 0xFFE9B8 : 0xE4453F;
            Component word = Component.m_237115_(judge >= 2 ? "hud.velvarix.pulse_clean"
                : judge == 1 ? "hud.velvarix.pulse_scraped" : "hud.velvarix.pulse_missed");
            // On the display face at a fixed scale, centred on the screen.
            float scale = 1.6f;
            int ww = Layout.displayWidth(font, word, scale);
            g.m_280168_().m_85836_();
            // The pose push and pop bracket the z shift, so later drawing is not lifted.
            g.m_280168_().m_252880_(0f, 0f, 200f); // draw above the stage
            Layout.display(g, font, word, width() / 2 - ww / 2, y - 2 + Math.round((1f - flash) * -6f),
                scale, (Math.round(flash * 255f) << 24) | tint, 0);
            g.m_280168_().m_85849_();
        }

        // Mode banner, highlighted briefly after a switch.
        if (mode != FightMinigame.Mode.NONE) {
            Component word = Component.m_237115_("hud.velvarix.act." + mode.name().toLowerCase(Locale.ROOT));
            // Fades from 1 to 0 over BANNER_TICKS and is smoothed by partialTick. For example
            // bannerTicks 6 at partialTick 0 gives 0.5, which is a white overlay at alpha 45.
            float fresh = bannerTicks > 0 ? Mth.m_14036_((bannerTicks - partialTick) / BANNER_TICKS, 0, 1) : 0f;
            int cw = font.m_92852_(word) + 12;
            int chipX = x + 6;
            int chipY = y + 6;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0f, 0f, 220f); // draw above the stage
            g.m_280509_(chipX, chipY, chipX + cw, chipY + 14, 0xCC04070A);
            g.m_280509_(chipX, chipY + 13, chipX + cw, chipY + 14, 0xFFE4453F);
            if (fresh > 0f) {
                g.m_280509_(chipX, chipY, chipX + cw, chipY + 14,
                    (Math.round(fresh * 90f) << 24) | 0xFFFFFF);
            }
            g.m_280614_(font, word, chipX + 6, chipY + 3, 0xFFFFE9B8, false);
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Paints the idle stage and clears drawnValue, so a press while resting scores against the
     * channel value.
     */
    private void rest(GuiGraphics g, Font font) {
        int x = stageX();
        int y = stageTop();
        int w = stageW();
        boolean winding = FishingHudState.channel(2) > 0.5f;
        float run = Mth.m_14036_(FishingHudState.channel(3), 0, 1);
        // Expanding rings, faster while the fish runs.
        long now = Util.m_137550_();
        for (int i = 0; i < 3; i++) {
            // Each ring's period in ms is 900 - run * 500, so 900 at rest and 400 at a full run.
            // The three rings are offset by a third of a cycle, grow from 10 to 50 px, and fade
            // from alpha 70 to 0.
            float phase = ((now / (900f - run * 500f)) + i * 0.33f) % 1f;
            int r = Math.round(10 + phase * 40);
            int alpha = Math.round((1f - phase) * 70);
            ring(g, x + w / 2, y + stageH() / 2, r, 1, (alpha << 24) | 0xBFD8EA);
        }
        // Text priority: a run first, then tiredness, then winding, then rest. The colour follows
        // the same order.
        float tired = Mth.m_14036_(FishingHudState.channel(22), 0f, 1.5f);
        Component word = Component.m_237115_(run > 0.05f ? "hud.velvarix.fight_run"
            : tired > 0.02f ? "hud.velvarix.fight_tired"
            : winding ? "hud.velvarix.winding" : "hud.velvarix.fight_rest");
        int colour = run > 0.05f ? 0xE4453F : tired > 0.02f ? 0x7CE3A4
            : winding ? 0xFFE9B8 : 0xBFD8EA;
        Layout.drawCentered(g, font, word, x + w / 2, y + stageH() / 2 - 4, w - 20, colour);
        // The current streak, once it reaches two.
        int streak = Math.round(FishingHudState.channel(23));
        if (streak >= 2) {
            Layout.drawCentered(g, font, Component.m_237110_("hud.velvarix.fight_streak", streak),
                x + w / 2, y + stageH() / 2 + 8, w - 20, 0xF2C75C);
        }
        // Nothing is measured while resting.
        drawnValue = -1f;
    }

    /**
     * Horizontal sweep bar. The drawn sweep is stored for press, and the inside test uses half the
     * window, as press does for SURGE.
     */
    private void rip(GuiGraphics g, Font font, float partialTick) {
        int x = stageX() + 16;
        int w = stageW() - 32;
        int h = 18;
        int y = stageTop() + stageH() / 2 - h / 2;
        int inner = w - 4;
        float sweep = Mth.m_14036_(FishingHudState.channel(11, partialTick), 0, 1);
        drawnValue = sweep;
        float target = Mth.m_14036_(FishingHudState.channel(12), 0, 1);
        float window = Mth.m_14036_(FishingHudState.channel(13), 0.02f, 1);
        boolean inside = Math.abs(sweep - target) <= window * 0.5f;

        capsule(g, x, y, w, h, BAR_RIM);
        capsule(g, x + 2, y + 2, inner, h - 4, 0xFF102B44);
        // The band is at least 6 px wide and is clamped inside the track. For example inner 200
        // and window 0.1 give 20 px, centred at inner * target.
        int winPx = Math.max(6, Math.round(inner * window));
        int winX = Mth.m_14045_(x + 2 + Math.round(inner * target) - winPx / 2, x + 2, x + 2 + inner - winPx);
        capsule(g, winX, y + 2, winPx, h - 4, inside ? BAND_LIT : BAND);
        g.m_280509_(winX + 2, y + 3, winX + winPx - 2, y + 4, 0x55FFFFFF);
        // The marker is a 3 px line that overhangs the bar by 6 px, with a wider cap above it. It
        // turns white while inside the band.
        int markX = x + 2 + Math.round(inner * sweep);
        int colour = inside ? 0xFFFFFFFF : 0xFFBFD8EA;
        g.m_280509_(markX - 1, y - 6, markX + 2, y + h + 6, colour);
        g.m_280509_(markX - 3, y - 9, markX + 4, y - 6, colour);
        Layout.drawCentered(g, font, Component.m_237115_("hud.velvarix.act.surge_how"),
            width() / 2, y + h + 14, w, 0xBFD8EA);
    }

    /**
     * Concentric rings. The growing ring's value is stored for press, and near uses the full
     * window, as press does for PULSE.
     */
    private void dive(GuiGraphics g, Font font, float partialTick) {
        int cx = width() / 2;
        int cy = stageTop() + stageH() / 2 - 8;
        int span = stageH() / 2 - 16;
        float target = Mth.m_14036_(FishingHudState.channel(12), 0, 1);
        float window = Math.max(0.02f, FishingHudState.channel(13));
        float ringValue = Mth.m_14036_(FishingHudState.channel(11, partialTick), 0, 1);
        drawnValue = ringValue;

        // The target ring sits at its radius; the window is the annulus around it, and the
        // growing ring is a hit when it lies inside that annulus.
        int targetR = Math.max(8, Math.round(span * target));
        // For example span 32, target 0.5 and window 0.1 give an outer edge of 19, an inner edge
        // of 13, an annulus 6 px thick and a target ring at 16.
        int windowOuter = Math.round(span * (target + window));
        int windowInner = Math.max(3, Math.round(span * Math.max(0f, target - window)));
        ring(g, cx, cy, windowOuter, Math.max(2, windowOuter - windowInner), 0x38FFE9B8);
        ring(g, cx, cy, targetR, 2, 0xFFE9EEF1);
        disc(g, cx, cy, 2, 0x66FFE9B8);

        // The growing ring is at least 3 px, so ring still has a hole to draw around. It turns
        // thicker and white when near.
        int r = Math.max(3, Math.round(span * ringValue));
        boolean near = Math.abs(ringValue - target) <= window;
        ring(g, cx, cy, r, near ? 3 : 2, near ? 0xFFFFFFFF : 0xFF3E9BE8);
        Layout.drawCentered(g, font, Component.m_237115_("hud.velvarix.act.pulse_how"),
            width() / 2, stageTop() + stageH() - 16, stageW() - 20, 0xBFD8EA);
    }

    /**
     * Circles are judged by the pointer position, so no drawn value is kept.
     */
    private void thrash(GuiGraphics g, Font font, int mouseX, int mouseY, float partialTick) {
        drawnValue = -1f;
        int count = Mth.m_14045_(Math.round(FishingHudState.channel(14)), 0, 2);
        int next = Math.round(FishingHudState.channel(15));
        int radius = markRadius();

        // A faint ring on the mark after the eligible one, so the player can read ahead.
        if (next + 1 < count) {
            ring(g, markX(next + 1), markY(next + 1), radius, 1, 0x40FFFFFF);
        }
        if (next >= 0 && next < count) {
            int cx = markX(next);
            int cy = markY(next);
            // Each frame shrinks the pop by partialTick * 0.08. At pop 1 the mark draws 6 px
            // larger than its hit radius.
            pop[next] = Math.max(0f, pop[next] - partialTick * 0.08f);
            int grown = radius + Math.round(pop[next] * 6);
            boolean hovered = (mouseX - cx) * (mouseX - cx) + (mouseY - cy) * (mouseY - cy) <= radius * radius;
            disc(g, cx, cy, grown, hovered ? 0x4457BCE8 : 0x2AFFFFFF);
            ring(g, cx, cy, grown, 2, 0xFFFFFFFF);
            // Approach ring closing in on the mark as its time runs out.
            float left = Mth.m_14036_(FishingHudState.channel(8, partialTick), 0, 1);
            // The approach ring goes from twice the mark size at full time to 2 px outside it at
            // none. With grown 12 that is 24 at left 1, 19 at left 0.5 and 14 at left 0. Its alpha
            // rises from 140 to 255 as time runs out, and it turns orange and then red.
            int approach = Math.round(Mth.m_14179_(1f - left, grown * 2f, grown + 2f));
            int urgency = left > 0.5f ? 0xFFFFFF : left > 0.25f ? 0xFFC46B : 0xE4453F;
            ring(g, cx, cy, approach, 1, (Math.round(Mth.m_14179_(left, 255f, 140f)) << 24) | urgency);
        }
        Layout.drawCentered(g, font, Component.m_237115_("hud.velvarix.act.circles_how"),
            width() / 2, stageTop() + stageH() - 16, stageW() - 20, 0xBFD8EA);
    }

    /**
     * Two gauges. The tension gauge sits GAUGE_H + 16 px under the gain gauge, as belowStage
     * assumes.
     */
    private void gauges(GuiGraphics g, Font font, float partialTick) {
        int x = stageX();
        int w = stageW();
        int inner = w - 4;
        int gainY = gaugeTop();
        int tensionY = gainY + GAUGE_H + 16;

        float gained = Mth.m_14036_(FishingHudState.progress(partialTick), 0, 1);
        float tension = Mth.m_14036_(FishingHudState.tension(partialTick), 0, 1);
        float lo = Mth.m_14036_(FishingHudState.channel(0), 0, 1);
        float hi = Mth.m_14036_(FishingHudState.channel(1), 0, 1);
        float run = Mth.m_14036_(FishingHudState.channel(3), 0, 1);

        // Line gained.
        capsule(g, x, gainY, w, GAUGE_H, BAR_RIM);
        capsule(g, x + 2, gainY + 2, inner, GAUGE_H - 4, BAR_TRACK);
        int done = Math.round(inner * gained);
        // A fill is drawn only when wider than 4 px, so the capsule's rounded ends have room.
        if (done > 4) {
            capsule(g, x + 2, gainY + 2, done, GAUGE_H - 4, BAR_DONE);
        }
        Layout.drawLeft(g, font, Component.m_237115_("hud.velvarix.gauge_line"), x, gainY - 11, w / 2, 0x8FA6BC);
        Layout.drawRight(g, font, Component.m_237113_(Math.round(gained * 100f) + "%"),
            x + w, gainY - 11, w / 2, 0xE6F2FF);

        // Tension: safe band, fill and needle.
        capsule(g, x, tensionY, w, GAUGE_H, BAR_RIM);
        capsule(g, x + 2, tensionY + 2, inner, GAUGE_H - 4, 0xFF3A1220);
        // The safe band runs from lo to hi and is at least 6 px wide. The fill is red above hi,
        // green within the band, and grey below lo.
        int bandX = x + 2 + Math.round(inner * lo);
        int bandR = x + 2 + Math.round(inner * hi);
        capsule(g, bandX, tensionY + 2, Math.max(6, bandR - bandX), GAUGE_H - 4, 0xFF1F6B4A);
        int fill = Math.round(inner * tension);
        boolean safe = tension >= lo && tension <= hi;
        if (fill > 4) {
            capsule(g, x + 2, tensionY + 3, fill, GAUGE_H - 6,
                tension > hi ? 0xFFE2727C : safe ? 0xFF42E08A : 0xFF8FA6BC);
        }
        // The needle.
        int needleX = x + 2 + fill;
        g.m_280509_(needleX - 1, tensionY - 3, needleX + 2, tensionY + GAUGE_H + 3, 0xFFFFFFFF);
        // While the fish runs, a pulse over the part of the gauge above the safe band.
        if (run > 0.01f) {
            // A sine on the system clock with a period of about 440 ms. Its alpha peaks at 90 +
            // run * 90, so 180 at a full run, over the track from hi to the end.
            int pulse = (int) ((Math.sin(Util.m_137550_() / 70.0) * 0.5 + 0.5) * (90f + run * 90f)) << 24;
            int from = x + 2 + Math.round(inner * hi);
            g.m_280509_(from, tensionY + 1, x + 2 + inner, tensionY + GAUGE_H - 1, pulse | 0xE4453F);
        }
        Layout.drawLeft(g, font, Component.m_237115_("hud.velvarix.gauge_tension"),
            x, tensionY - 11, w / 2, 0x8FA6BC);
    }

    private void howTo(GuiGraphics g, Font font, FightMinigame.Mode mode) {
        if (teaching()) {
            // The tutorial occupies this strip.
            return;
        }
        // 9 px below the second gauge. This is the 9 + 16 px that belowStage reserves only when no
        // tutorial shows.
        int y = gaugeTop() + GAUGE_H + 16 + GAUGE_H + 9;
        // Wrapped to at most two lines.
        Layout.drawWrappedCentered(g, font, Component.m_237115_("hud.velvarix.fight_how"),
            width() / 2, y, Math.min(stageW(), width() - 40), 2, 0x8FA6BC);
    }

    /**
     * Filled circle built from one span per row, with half-widths taken from the circle equation.
     * A radius of 0 or less draws nothing.
     */
    private static void disc(GuiGraphics g, int cx, int cy, int radius, int color) {
        if (radius <= 0) {
            return;
        }
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.sqrt((double) radius * radius - (double) dy * dy);
            g.m_280509_(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    /**
     * Each row is one span outside the hole and two spans across it. A radius not larger than the
     * thickness draws nothing, so callers floor their radii. For example radius 5 and thickness 2
     * give an inner 3, and rows with |dy| > 3 are single spans.
     */
    private static void ring(GuiGraphics g, int cx, int cy, int radius, int thickness, int color) {
        if (radius <= thickness) {
            return;
        }
        int inner = radius - thickness;
        for (int dy = -radius; dy <= radius; dy++) {
            int outerDx = (int) Math.sqrt((double) radius * radius - (double) dy * dy);
            // Rows beyond the hole are one full span; rows across it are a left and a right span.
            if (Math.abs(dy) > inner) {
                g.m_280509_(cx - outerDx, cy + dy, cx + outerDx + 1, cy + dy + 1, color);
            } else {
                int innerDx = (int) Math.sqrt((double) inner * inner - (double) dy * dy);
                g.m_280509_(cx - outerDx, cy + dy, cx - innerDx, cy + dy + 1, color);
                g.m_280509_(cx + innerDx + 1, cy + dy, cx + outerDx + 1, cy + dy + 1, color);
            }
        }
    }

    /**
     * A rectangle between two half-disc ends of radius h / 2, so h 13 gives 6 px caps. A zero or
     * negative size draws nothing.
     */
    private static void capsule(GuiGraphics g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int r = h / 2;
        g.m_280509_(x + r, y, x + w - r, y + h, color);
        for (int dy = 0; dy < h; dy++) {
            int off = dy - r;
            int dx = (int) Math.sqrt(Math.max(0, r * r - off * off));
            g.m_280509_(x + r - dx, y + dy, x + r, y + dy + 1, color);
            g.m_280509_(x + w - r, y + dy, x + w - r + dx, y + dy + 1, color);
        }
    }
}
