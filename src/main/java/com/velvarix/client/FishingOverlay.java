/*
 * Draws the fishing HUD each frame as a Forge overlay, choosing one of three branches from
 * FishingHudState: a fading landed or lost notice, the cast meter while no line is active, or a
 * stack of gauges and chips while a line is out. The stack passes an integer y cursor upward. It
 * starts a fixed distance above the screen bottom. Each drawer that places something moves the
 * cursor above what it drew, so later widgets sit higher. FishingHudState.frame() runs before any
 * of its values are read in a frame. All chips, gauges and fades go through HudStyle.
 */
package com.velvarix.client;

import com.velvarix.fishing.CastMeter;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.RodTier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The in-world HUD for the fishing minigames, everything between the cast and
 * the catch. It reads {@link FishingHudState} and lerps the line gauge with the
 * partial tick on every frame.
 *
 * <p>Layout, bottom-anchored above the hotbar, bottom-up:</p>
 * <pre>
 *   [ line-tension gauge + chip ]            only while the line carries load
 *   [ phase chip / retrieve strip ]
 *   --- hotbar ---
 * </pre>
 */
@OnlyIn(Dist.CLIENT)
public final class FishingOverlay implements IGuiOverlay {

    /**
     * The single shared instance; the private constructor keeps it the only one.
     */
    public static final FishingOverlay INSTANCE = new FishingOverlay();

    /**
     * Widest the cast panel gets; on narrow screens it shrinks to width minus 32.
     */
    private static final int CAST_W = 200;
    /**
     * Inset of the rows and strips inside the cast panel, on each side.
     */
    private static final int CAST_PAD = 6;
    /**
     * Height in pixels of both the power strip and the accuracy strip.
     */
    private static final int CAST_BAR = 5;

    private FishingOverlay() {}

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns when there is no local player or when the f_92062_ option flag is set; in that
        // case nothing below runs, frame() included.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        // Runs before every branch, so the flash, active and phase reads below all see this
        // frame's state.
        FishingHudState.frame();

        // Cast charging draws even with no line out — it IS pre-cast UI.
        if (FishingHudState.flashTicks() > 0 && !FishingHudState.isActive()) {
            // The flash shows only while no line is active, and the return keeps the cast meter
            // from drawing under it.
            drawFlash(g, mc, width, height);
            return;
        }
        if (!FishingHudState.isActive()) {
            // With no active line, this is the only drawer; it draws nothing unless ClientCast
            // reports winding.
            drawCastMeter(g, mc, width, height, partialTick);
            return;
        }

        // The cursor starts 74 px above the screen bottom; for a screen height of 240 that is y
        // 166.
        int cursor = stackBase(height);

        // Line tension: appears once the line carries a noticeable load.
        cursor = drawLine(g, mc, width, cursor, partialTick);

        // BITE ignores the cursor and draws near screen centre; any other phase adds nothing
        // beyond the line gauge.
        switch (FishingHudState.phase()) {
            case WAITING -> drawWaiting(g, mc, width, cursor);
            case APPROACH -> drawApproach(g, mc, width, cursor);
            case BITE -> drawBite(g, mc, width, height);
            default -> { }
        }
    }

    private static int stackBase(int height) {
        return height - 74;
    }

    // ---- cast charge --------------------------------------------------------

    /**
     * The cast meter: a power bar that sweeps while the rod is held, then, once
     * the power is locked, an accuracy strip where the bobber drifts side to
     * side. Shows the reach the current power gives and a hint for what the
     * current state is asking of you.
     */
    private void drawCastMeter(GuiGraphics g, Minecraft mc, int width, int height, float partialTick) {
        if (!ClientCast.winding(mc.f_91074_)) return;
        boolean locked = ClientCast.locked();
        // Adds partialTick to the player's tick count from m_21252_, so the sweep moves smoothly
        // between ticks.
        float held = mc.f_91074_.m_21252_() + partialTick;
        // Before the lock, power sweeps with the held time; after it, power freezes at the value
        // CastMeter gives for the lock moment.
        float power = locked
                ? CastMeter.power(ClientCast.lockedAt())
                : powerAt(held);
        float aimTicks = ClientCast.aimTicks(mc.f_91074_, partialTick);
        // Aim is -1 until the lock and is only read in locked branches.
        float aim = locked ? CastMeter.aim(aimTicks) : -1f;

        // The target band runs from just under 0.8 up to 1.0; inBand colours the hint, the reach
        // text, the band and the needle.
        float bandLo = 0.79999995f;
        float bandHi = 1.0f;
        boolean inBand = power >= bandLo && power <= bandHi;
        // The 0.25 limit is the same fraction used for the aim window width below, so the lit
        // window matches what counts as on target.
        boolean onTarget = locked && Math.abs(aim) <= 0.25f;

        // With width 300: w 200, x 50, inner 188; the panel's bottom edge sits 60 px above the
        // screen bottom.
        int w = Math.min(CAST_W, width - 32);
        int h = 52;
        int x = width / 2 - w / 2;
        int y = height - 60 - h;
        int inner = w - CAST_PAD * 2;
        int left = x + CAST_PAD;

        // What the state wants of you, in one glance.
        Component hint = Component.m_237115_(
                !locked ? "hud.velvarix.cast_hold"
                        : onTarget ? "hud.velvarix.cast_now" : "hud.velvarix.cast_aim");
        // The highlight colour means unlocked and in band, or locked and on target; any other case
        // is neutral.
        int hintColour = !locked
                ? inBand ? 0xFF6FC98A : 0xFF8E9BA4
                : onTarget ? 0xFF6FC98A : 0xFF8E9BA4;
        // Both chip colours switch to the highlight only when hintColour is the highlight;
        // otherwise they are neutral.
        HudStyle.chipCentered(g, width / 2, y - HudStyle.chipHeight() - 4, hint,
                hintColour == 0xFF6FC98A ? 0xFF6FC98A : 0xFF2A3B47,
                hintColour == 0xFF6FC98A ? 0xFF6FC98A : 0xFFE9EEF1);

        g.m_280509_(x, y, x + w, y + h, 0xC005080B);
        g.m_280509_(x, y + h - 1, x + w, y + h, locked ? 0xFF6FC98A : 0xFF6FD0DD); // the sweep light

        // --- drive power row ---
        int pTop = y + 6 - 2;
        // A 2 px side stripe in two segments: the upper one beside the power row, the lower one
        // beside the accuracy row, with the colours swapping when the lock happens.
        int pBot = y + 6 + 11 + 5 + 4;
        g.m_280509_(x, pTop, x + 2, pBot, locked ? 0xFF6FC98A : 0xFFE9EEF1);
        g.m_280509_(x, pBot, x + 2, y + h - 2, locked ? 0xFFE9EEF1 : HudStyle.fade(0xFF2A3B47, 0.5f));

        int row = y + CAST_PAD;
        var rodStack = mc.f_91074_.m_21211_();
        // Uses the tier's castRange when the stack from m_21211_ is a FishingRodItem, and 1.0
        // otherwise.
        float castRange = rodStack.m_41720_() instanceof FishingRodItem rod
                ? rod.tier().style().castRange() : 1.0f;
        // With castRange 1: power 0 gives round(8.84) = 9, power 0.5 gives round(17.42) = 17 and
        // power 1 gives 26.
        int reach = Math.round((0.34f + power * 0.66f) * 26.0f * castRange);
        g.m_280614_(mc.f_91062_, Component.m_237115_("hud.velvarix.cast_power"), left, row,
                locked ? 0xFF6FC98A : 0xFFE9EEF1, false);
        Component reachText = Component.m_237110_(
                "hud.velvarix.cast_reach", reach);
        // Right-aligned by subtracting the text width from the strip's right edge.
        g.m_280614_(mc.f_91062_, reachText, left + inner - mc.f_91062_.m_92852_(reachText), row,
                inBand ? 0xFF6FC98A : 0xFF8E9BA4, false);

        int pBar = row + 11;
        // The clamps keep the band inside the strip. With inner 188: lo is left + 150, hi is left
        // + 188.
        int lo = left + Math.round(inner * Mth.m_14036_(bandLo, 0.0f, 1.0f));
        int hi = left + Math.round(inner * Mth.m_14036_(bandHi, 0.0f, 1.0f));
        g.m_280509_(left, pBar, left + inner, pBar + CAST_BAR, 0x99000000);
        g.m_280509_(left, pBar, left + Math.round(inner * power), pBar + CAST_BAR, HudStyle.fade(0xFF6FD0DD, 0.55f));
        g.m_280509_(lo, pBar, hi, pBar + CAST_BAR, HudStyle.fade(0xFF6FC98A, inBand ? 0.85f : 0.45f));
        // Marks at 1/4, 1/2 and 3/4 of the strip, just below it, since pBar + 5 is the strip's
        // bottom.
        for (int i = 1; i < 4; i++) { // quarter ticks
            int mx = left + inner * i / 4;
            g.m_280509_(mx, pBar + 5, mx + 1, pBar + 5 + 2, 0xFF2A3B47);
        }
        int needle = left + Math.round(inner * power);
        needle(g, needle, pBar, inBand ? 0xFF6FC98A : 0xFFE9EEF1);

        // --- aim row ---
        int aTop = pBar + 5 + 8;
        g.m_280614_(mc.f_91062_, Component.m_237115_("hud.velvarix.cast_accuracy"), left, aTop,
                locked ? 0xFFE9EEF1 : 0xFF8E9BA4, false);
        int aBar = aTop + 11;
        int center = left + inner / 2;
        // The aim window is a quarter of the half-width on each side; with inner 188 that is
        // round(23.5) = 24 px.
        int zone = Math.round(inner / 2.0f * 0.25f);
        g.m_280509_(left, aBar, left + inner, aBar + CAST_BAR, 0x99000000);
        // The +1 on the right edge keeps the window symmetric around the 1 px centre line.
        g.m_280509_(center - zone, aBar, center + zone + 1, aBar + CAST_BAR,
                HudStyle.fade(0xFF6FC98A, !locked ? 0.25f : onTarget ? 0.85f : 0.45f));
        g.m_280509_(center, aBar - 1, center + 1, aBar + 5 + 1, locked ? 0xFFFFFFFF : 0xFF2A3B47);

        if (locked) {
            // Maps aim -1 to the left edge, 0 to the centre and 1 to the right edge.
            int bx = left + Math.round((aim + 1f) * 0.5f * inner);
            // Half the Mth value of aimTicks × 0.9 is rounded and added to the bobber's y, giving
            // a small wobble driven by aimTicks.
            float bob = Mth.m_14031_(aimTicks * 0.9f) * 0.5f;
            bobber(g, bx, aBar + Math.round(bob), onTarget);
        }
    }

    /**
     * Power is 0 for the first 3 ticks, then follows a 36-tick triangle of the raw charge. It
     * rises over 18 ticks and falls over 18. Charge 9 gives 0.5, 18 gives 1.0, 27 gives 0.5 and 36
     * gives 0. The wave is not shifted by the 3-tick dead zone, so power jumps from 0 to 3/18 ≈
     * 0.17 at charge 3.
     */
    private static float powerAt(float charge) {
        if (charge < 3f) return 0f;
        float half = 18f;
        float phase = charge % (half * 2);
        return phase < half ? phase / half : 2f - phase / half;
    }

    /**
     * A 1 px stem spanning the bar plus 2 px above and below, capped by 3 px and 5 px rows that
     * form an arrowhead above the strip.
     */
    private static void needle(GuiGraphics g, int x, int bar, int colour) {
        g.m_280509_(x, bar - 2, x + 1, bar + 5 + 2, colour);
        g.m_280509_(x - 1, bar - 3, x + 2, bar - 2, colour);
        g.m_280509_(x - 2, bar - 4, x + 3, bar - 3, colour);
    }

    /** A minecraft bobber riding the aim strip, red-topped, brighter on target. */
    private static void bobber(GuiGraphics g, int cx, int bar, boolean onTarget) {
        int top = bar - 3;
        g.m_280509_(cx, top - 2, cx + 1, top, 0xFF2A2A2A);              // fishing line
        g.m_280509_(cx - 1, top, cx + 2, top + 1, onTarget ? 0xFFFF6B6B : 0xFFD8434F); // red top
        g.m_280509_(cx - 2, top + 1, cx + 3, top + 4, onTarget ? 0xFFFF6B6B : 0xFFD8434F);
        g.m_280509_(cx - 2, top + 4, cx + 3, top + 7, 0xFFF1F1F1);      // white body
        g.m_280509_(cx - 1, top + 7, cx + 2, top + 8, 0xFFF1F1F1);
        // Drawn last, over the first row of the white body.
        g.m_280509_(cx - 2, top + 4, cx + 3, top + 5, 0xFF2A2A2A);      // the dark band
    }

    private int drawLine(GuiGraphics g, Minecraft mc, int width, int cursor, float partialTick) {
        // Load is interpolated with partialTick, so the gauge moves between ticks.
        float load = FishingHudState.lineLoad(partialTick);
        if (load <= 0.01f) return cursor; // a light pull stays invisible — no warning noise

        // Above 0.66 is danger, above 0.35 uses the middle colour, and anything lower uses the
        // neutral colour.
        boolean danger = load > 0.66f;
        int colour = danger ? 0xFFE2727C : load > 0.35f ? 0xFF79B4D8 : 0xFF2A3B47;
        int w = 70;
        int x = width / 2 - w / 2;
        int y = cursor;
        // In danger, the gauge shifts 1 px sideways every other pair of ticks of the player's
        // f_19797_ counter, making it shake.
        int jx = danger && mc.f_91074_.f_19797_ / 2 % 2 == 0 ? 1 : 0;
        HudStyle.gauge(g, x + jx, y, w, 3, load, colour);
        // The next widget goes 6 px above the gauge's top.
        cursor = y - 6;

        // Between 0.01 and 0.35 only the bare gauge shows, with no chip.
        if (load > 0.35f) {
            int cy = cursor - HudStyle.chipHeight();
            HudStyle.chipCentered(g, width / 2, cy,
                    danger ? Component.m_237115_("hud.velvarix.line_breaking")
                            : Component.m_237115_("hud.velvarix.line_tight"),
                    colour, danger ? 0xFFE2727C : 0xFFE9EEF1);
            cursor = cy - 4;
        }
        return cursor;
    }

    private void drawWaiting(GuiGraphics g, Minecraft mc, int width, int cursor) {
        // Shows the retrieve strip only for a SPINNING-style rod from m_21205_ while m_20202_() is
        // null; otherwise it shows the soaking chip.
        if (mc.f_91074_.m_21205_().m_41720_() instanceof FishingRodItem rod
                && rod.tier().style() == RodTier.Style.SPINNING
                && mc.f_91074_.m_20202_() == null) {
            drawRetrieve(g, mc, width, cursor);
            return;
        }
        int cy = cursor - HudStyle.chipHeight();
        HudStyle.chipCentered(g, width / 2, cy,
                Component.m_237115_("hud.velvarix.soaking"), 0xFF2A3B47, 0xFF8E9BA4);
    }

    /**
     * The spinning-rod retrieve: a marker on a strip with a green window in the
     * middle, a line-pressure readout under it and a cue label.
     */
    private void drawRetrieve(GuiGraphics g, Minecraft mc, int width, int cursor) {
        float p = FishingHudState.progress();
        float press = FishingHudState.tension();
        boolean green = p >= 0.3f && p <= 0.7f;

        int w = 150;
        int x = width / 2 - w / 2;
        // The strip sits 8 px above the cursor; its backdrop reaches from 4 px above it to 14 px
        // below it.
        int y = cursor - 8;
        g.m_280509_(x - 4, y - 4, x + w + 4, y + 14, 0xC005080B);
        // The strip, with the green window in the middle.
        g.m_280509_(x, y, x + w, y + 5, 0x99000000);
        g.m_280509_(x + Math.round(w * 0.3f), y, x + Math.round(w * 0.7f), y + 5,
                HudStyle.fade(0xFF6FC98A, green ? 0.9f : 0.45f));
        // Clamped, so progress outside 0 to 1 pins the 2 px marker at a strip end.
        int mx = x + Math.round(w * Mth.m_14036_(p, 0.0f, 1.0f));
        g.m_280509_(mx - 1, y - 2, mx + 1, y + 7, 0xFFFFFFFF);
        // Line pressure under the strip.
        g.m_280509_(x, y + 8, x + w, y + 10, 0x66000000);
        g.m_280509_(x, y + 8, x + Math.round(w * Mth.m_14036_(press, 0.0f, 1.0f)), y + 10,
                HudStyle.fade(0xFF6FD0DD, 0.8f));

        String key = p > 0.7f ? "hud.velvarix.spin_fast"
                : p < 0.3f ? "hud.velvarix.spin_slow" : "hud.velvarix.spin_good";
        HudStyle.chipCentered(g, width / 2, y - 8 - HudStyle.chipHeight(),
                Component.m_237115_(key), green ? 0xFF6FC98A : 0xFF2A3B47, green ? 0xFF6FC98A : 0xFFE9EEF1);
    }

    private void drawApproach(GuiGraphics g, Minecraft mc, int width, int cursor) {
        // The approach fraction fills the gauge; above 0.78 the label switches to the close
        // wording and the text takes the highlight colour.
        float t = FishingHudState.approach();
        int w = 70;
        int x = width / 2 - w / 2;
        // The gauge sits 3 px above the cursor, and the chip sits 6 px above the gauge.
        int y = cursor - 3;
        int cy = y - 6 - HudStyle.chipHeight();
        HudStyle.gauge(g, x, y, w, 3, t, 0xFF6FC98A);
        HudStyle.chipCentered(g, width / 2, cy,
                Component.m_237115_(t > 0.78f ? "hud.velvarix.approach_close" : "hud.velvarix.approach"),
                0xFF6FC98A, t > 0.78f ? 0xFF6FC98A : 0xFFE9EEF1);
    }

    private void drawBite(GuiGraphics g, Minecraft mc, int width, int height) {
        Component c = Component.m_237115_("hud.velvarix.bite");
        // Blinks on a six-tick cycle: on for three ticks, off for three.
        boolean on = mc.f_91074_.f_19797_ / 3 % 2 == 0;
        // Uses the same y, height / 2 - 34, as the flash notice.
        HudStyle.chipCentered(g, width / 2, height / 2 - 34, c,
                on ? 0xFF79B4D8 : 0xFF2A3B47, on ? 0xFF79B4D8 : 0xFFE9EEF1);
    }

    /** The landed (or lost) notice, held centre-screen and fading out. */
    private void drawFlash(GuiGraphics g, Minecraft mc, int width, int height) {
        // Full strength with 20 or more ticks left, then a linear fade: 10 ticks left gives 0.5.
        float life = Mth.m_14036_(FishingHudState.flashTicks() / 20f, 0f, 1f);
        boolean good = FishingHudState.flashSuccess();
        int colour = good ? 0xFF6FC98A : 0xFFE2727C;
        Component text = Component.m_237115_(good ? "hud.velvarix.landed" : "hud.velvarix.lost");
        // The chip is centred by half its own width; the text is inset 5 px and 3 px inside it.
        int x = width / 2 - HudStyle.chipWidth(text) / 2;
        int y = height / 2 - 34;
        int w = HudStyle.chipWidth(text);
        int h = HudStyle.chipHeight();
        g.m_280509_(x, y, x + w, y + h, HudStyle.fade(0xC005080B, life));
        g.m_280509_(x, y + h - 1, x + w, y + h, HudStyle.fade(colour, life));
        g.m_280614_(mc.f_91062_, text, x + 5, y + 3, HudStyle.fade(colour, life), false);
    }
}
