/*
 * Draws a scripted cinematic over the live world and turns keys and clicks into answers for the
 * script's pending question. Each frame the render method reads script time, camera view and
 * effects from Cinema, then layers its output in a fixed order: post-processing, black fade,
 * abyss, murk, white fade, letterbox bars, cards, captions, one subtitle, the choice menu and the
 * skip hint. The choice menu records the row under the mouse in a field, and the key and click
 * handlers read that field to answer. The skip hint shares two timestamps with the input handlers.
 */
package com.velvarix.client.cinema;

import com.velvarix.client.widget.Marked;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/** The content is the Minecraft world itself; grade, letterbox and type are
 *  drawn over it. Keys never go to gameplay. */
@OnlyIn(Dist.CLIENT)
public class CinemaScreen extends Screen {
    /**
     * Font location applied to the speaker label and to the typed caption title.
     */
    private static final ResourceLocation SMALLCAPS = new ResourceLocation("velvarix", "smallcaps");
    /**
     * Seconds Escape must be held to skip; the hint's ring shows held time divided by this.
     */
    private static final float HOLD = 1.1f;

    /**
     * Millisecond time Escape went down; -1 while it is up.
     */
    private long holdStart = -1;
    /**
     * Starts far in the past so the skip hint is hidden until the first input.
     */
    private long lastInput = -100_000;
    /**
     * Index of the choice row under the mouse as of the last draw, or -1; click, Enter and Space
     * answer with it.
     */
    private int hovered = -1;
    /**
     * Entrance ramp of the choice menu from 0 to 1; it rises 0.08 per drawn frame, so about 13
     * frames, and resets when no question is pending.
     */
    private float chooseIn;
    /**
     * Static buffer sized like the script's grade table; it is refilled by gradeAt each frame
     * before it is handed to CinemaPost.
     */
    private static final float[] GRADE = new float[CinemaScript.GRADE.length];

    public CinemaScreen() {
        super(Component.m_237115_("scene.velvarix.title_card"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // no blur, no tint: the level is handled by CinemaPost
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        lastInput = System.currentTimeMillis();
        CinemaScript.Ask ask = Cinema.pendingAsk();
        // Keys 1 to 9 pick options 0 to 8, so key 3 answers option 2; a digit past the option
        // count falls through.
        if (ask != null && key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
            int pick = key - GLFW.GLFW_KEY_1;
            if (pick < ask.options().size()) {
                Cinema.answer(pick);
                return true;
            }
        }
        // Enter and Space only answer when the mouse is over a row.
        if (ask != null && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) && hovered >= 0) {
            Cinema.answer(hovered);
            return true;
        }
        return true;
    }

    @Override
    public void m_94757_(double x, double y) {
        // any mouse movement counts as input and brings back the skip hint
        lastInput = System.currentTimeMillis();
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        lastInput = System.currentTimeMillis();
        if (Cinema.pendingAsk() != null && hovered >= 0) {
            Cinema.answer(hovered);
            return true;
        }
        return true;
    }

    /**
     * Smoothstep on a clamped input: ease(0.25) = 0.0625 * 2.5 = 0.15625, and ease(0.5) = 0.5.
     */
    private static float ease(float u) {
        u = Mth.m_14036_(u, 0, 1);
        return u * u * (3 - 2 * u);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        CinemaScript s = Cinema.script();
        if (s == null) return;
        Minecraft.m_91087_();
        // While loading, the frame is black plus a loading card, whose time wraps every 100
        // seconds.
        if (Cinema.loading()) {
            g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF000000);
            CinemaCards.loading(g, this.f_96547_, this.f_96543_, this.f_96544_,
                (System.currentTimeMillis() % 100000) / 1000f);
            return;
        }
        if (CinemaRecorder.recordingSound()) {
            // sound pass of a recording: black frame with a notice
            g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF000000);
            g.m_280137_(this.f_96547_, "Идёт запись звука фильма, картинка снимается отдельно",
                this.f_96543_ / 2, this.f_96544_ / 2 - 4, 0xFF8A8F98);
            return;
        }
        float t = Cinema.time(partial);
        float clock = Cinema.clock(partial);
        CinemaCamera.View view = Cinema.view(partial);
        CinemaScript.Shot shot = view.shot;

        // dissolve or whip into this shot, and a whip leading into the next one
        float dissolve = 0, whip = 0;
        boolean freeze = false;
        // Incoming transition strength falls from 1 to 0 over inLen; with inLen 0.5 and local
        // 0.125, k = 0.25 and a dissolve is 1 - 0.156 = 0.84. A dissolve also sets freeze.
        if (shot != null && shot.inLen > 0 && view.local < shot.inLen) {
            float k = view.local / shot.inLen;
            if ("dissolve".equals(shot.in)) { dissolve = 1 - ease(k); freeze = true; }
            else if ("whip".equals(shot.in)) whip = 1 - ease(k);
        }
        CinemaScript.Shot next = shot != null ? s.shotAfter(shot) : null;
        // An outgoing whip ramps up during the last inLen seconds before the next shot starts,
        // from 0 to 1 at next.t0, and the stronger of the two whips is kept.
        if (next != null && "whip".equals(next.in) && next.inLen > 0 && next.t0 - t < next.inLen) {
            whip = Math.max(whip, ease(1 - (next.t0 - t) / next.inLen));
        }

        s.gradeAt(t, GRADE);
        // Flash is passed on at 35 percent of the effect's value.
        float flash = CinemaFx.flash(t) * 0.35f;
        float blur = 0;
        // Each active blur eases from args[0] to args[1]; a zero-length effect uses its end value,
        // and overlapping blurs keep the largest.
        for (CinemaScript.Fx f : s.fx) {
            if (!f.kind().equals("blur") || t < f.t0() || t > f.t1()) continue;
            float u = f.t1() <= f.t0() ? 1 : (t - f.t0()) / (f.t1() - f.t0());
            blur = Math.max(blur, (float) Mth.m_14139_(ease(u), f.args()[0], f.args()[1]));
        }

        CinemaPost.apply(g, this.f_96543_, this.f_96544_, GRADE, view.focus,
            shot != null ? shot.dof : 1, dissolve, freeze, whip, flash, clock, blur);

        // fade and white overlays from effects and from the shot's own transition
        float black = 0, white = 0;
        for (CinemaScript.Fx f : s.fx) {
            if (t < f.t0() || t > f.t1()) continue;
            float u = f.t1() <= f.t0() ? 1 : (t - f.t0()) / (f.t1() - f.t0());
            // Fade and white effects interpolate the same way; overlapping ones keep the strongest
            // value.
            if (f.kind().equals("fade")) black = Math.max(black, (float) Mth.m_14139_(ease(u), f.args()[0], f.args()[1]));
            if (f.kind().equals("white")) white = Math.max(white, (float) Mth.m_14139_(ease(u), f.args()[0], f.args()[1]));
        }
        // A shot's own fade or white entrance starts at full strength and eases out over inLen.
        if (shot != null && shot.inLen > 0 && view.local < shot.inLen) {
            float k = 1 - ease(view.local / shot.inLen);
            if ("fade".equals(shot.in)) black = Math.max(black, k);
            if ("white".equals(shot.in)) white = Math.max(white, k);
        }

        CinemaCards.flares(g, this.f_96543_, this.f_96544_, s, t, clock);
        CinemaCards.lensRain(g, this.f_96543_, this.f_96544_, s, t, clock);

        // Strength becomes the alpha byte over black, so 0.5 gives 127 << 24.
        if (black > 0.001f) g.m_280509_(0, 0, this.f_96543_, this.f_96544_, (int) (Mth.m_14036_(black, 0, 1) * 255) << 24);

        // Abyss effects get their local time and length and sit above the black fade but below
        // murk and white.
        for (CinemaScript.Fx f : s.fx)
            if (f.kind().equals("abyss") && t >= f.t0() && t <= f.t1())
                CinemaCards.abyss(g, this.f_96543_, this.f_96544_, t - f.t0(), f.t1() - f.t0(), clock, f.args());

        // murk: full-screen tinted overlay, colour optionally given as third argument
        for (CinemaScript.Fx f : s.fx) {
            if (!f.kind().equals("murk") || t < f.t0() || t > f.t1()) continue;
            float u = f.t1() <= f.t0() ? 1 : (t - f.t0()) / (f.t1() - f.t0());
            float k = Mth.m_14036_((float) Mth.m_14139_(ease(u), f.args()[0], f.args()[1]), 0, 1);
            // A third argument is cast to int and only its low 24 bits are used as the tint.
            int colour = f.args().length > 2 ? (int) f.args()[2] : 0x0A2A30;
            if (k > 0.001f) g.m_280509_(0, 0, this.f_96543_, this.f_96544_, (int) (k * 255) << 24 | (colour & 0xFFFFFF));
        }

        // White is drawn after black, abyss and murk, so a white flash covers them.
        if (white > 0.001f) g.m_280509_(0, 0, this.f_96543_, this.f_96544_, (int) (Mth.m_14036_(white, 0, 1) * 255) << 24 | 0xF4F8FF);

        // anamorphic bars
        float scope = s.barsAt(t);
        // Bar height letterboxes to 2.39:1 scaled by the script's bar amount: at 854x480, (480 -
        // 357.3) / 2 rounds to 61. The floor of 3.5 percent of height keeps thin bars on screens
        // already wider than 2.39:1.
        int bar = Math.round(Math.max(0, (this.f_96544_ - this.f_96543_ / 2.39f) / 2) * scope);
        bar = Math.max(bar, Math.round(this.f_96544_ * 0.035f * scope));
        if (bar > 0) {
            g.m_280509_(0, 0, this.f_96543_, bar, 0xFF000000);
            g.m_280509_(0, this.f_96544_ - bar, this.f_96543_, this.f_96544_, 0xFF000000);
        }

        for (CinemaScript.Card c : s.cards) {
            if (t < c.t0() || t > c.t1()) continue;
            CinemaCards.card(g, this.f_96547_, this.f_96543_, this.f_96544_, c, t - c.t0(), c.t1() - c.t0(), clock);
        }

        for (CinemaScript.Caption c : s.captions) {
            if (t < c.t0() || t > c.t1()) continue;
            caption(g, c, t, bar);
        }

        CinemaScript.Sub current = null;
        // When subtitles overlap, the last one in the list wins.
        for (CinemaScript.Sub sub : s.subs)
            if (t >= sub.t0() && t <= sub.t1()) current = sub;
        if (current != null) subtitle(g, current, t, bar);

        // Choices and the skip hint are drawn last so nothing covers them.
        choices(g, mouseX, mouseY, partial, bar);
        skip(g, bar, partial);
    }

    /**
     * Translates the key and puts the player's name in place of {hero}, or an empty string when
     * there is no player.
     */
    private String line(String key) {
        Minecraft mc = Minecraft.m_91087_();
        String name = mc.f_91074_ != null ? mc.f_91074_.m_36316_().getName() : "";
        return Language.m_128107_().m_6834_(key).replace("{hero}", name);
    }

    private void subtitle(GuiGraphics g, CinemaScript.Sub sub, float t, int bar) {
        Minecraft mc = Minecraft.m_91087_();
        String name = mc.f_91074_ != null ? mc.f_91074_.m_36316_().getName() : "";
        String text = line(sub.key());
        // fade in over 0.18 s and out over the last 0.3 s
        float in = Mth.m_14036_((t - sub.t0()) / 0.18f, 0, 1);
        float out = Mth.m_14036_((sub.t1() - t) / 0.3f, 0, 1);
        float a = Math.min(in, out);
        // Example: a subtitle from 2 to 5 at t = 2.09 has in = 0.5, out = 1, so it draws at half
        // alpha.
        if (a <= 0.02f) return;
        int alpha = (int) (a * 255) << 24;

        // Text wraps to at most 520 pixels, keeping a 30-pixel margin on each side.
        int boxW = Math.min(520, this.f_96543_ - 60);
        java.util.List<net.minecraft.util.FormattedCharSequence> lines =
            this.f_96547_.m_92923_(Marked.of(text, 0xFFF2EEE4, 0xFFF2C75C), boxW);
        Component who = null;
        if (sub.who() != null && !sub.who().isEmpty()) {
            // the hero is named after the player unless a recording is being shot
            String label = sub.who().equals("hero") && !CinemaRecorder.shooting() ? name
                : Language.m_128107_().m_6834_("scene.velvarix.who." + sub.who());
            who = Component.m_237113_(label.toUpperCase(java.util.Locale.ROOT))
                .m_130948_(Style.f_131099_.m_131150_(SMALLCAPS));
        }

        // Eleven pixels per line plus one line for the label; two lines with a label are 33 high
        // and fit a 61-pixel bar centred, at y = height - 61 + 14.
        int blockH = lines.size() * 11 + (who != null ? 11 : 0);
        // inside the lower bar when it fits, otherwise just above it
        int y = bar >= blockH + 6 ? this.f_96544_ - bar + (bar - blockH) / 2 : this.f_96544_ - bar - blockH - 8;
        if (who != null) {
            int ww = this.f_96547_.m_92852_(who);
            // Each known speaker has its own label colour; any other speaker uses the default.
            int colour = switch (sub.who()) {
                case "elena" -> 0xF0B9A8;
                case "hank" -> 0xE8C46A;
                case "arthur" -> 0xC9D6E2;
                case "hero" -> 0x9FD4FF;
                case "voice" -> 0x7CF2A8;
                case "tim" -> 0xF5E08A;
                default -> 0xE8C46A;
            };
            g.m_280614_(this.f_96547_, who, (this.f_96543_ - ww) / 2, y, alpha | colour, true);
            y += 11;
        }
        for (net.minecraft.util.FormattedCharSequence l : lines) {
            int lw = this.f_96547_.m_92724_(l);
            int lx = (this.f_96543_ - lw) / 2;
            g.m_280649_(this.f_96547_, l, lx, y, alpha | 0xF2EEE4, true);
            y += 11;
        }
    }

    private void caption(GuiGraphics g, CinemaScript.Caption c, float t, int bar) {
        String text = line(c.key());
        // Text before the first "|" is the typed title and any remainder is the subtitle line.
        String[] parts = text.split("\\|", 2);
        float local = t - c.t0();
        float span = c.t1() - c.t0();
        // The caption fades out over its last 0.8 seconds.
        float out = Mth.m_14036_((span - local) / 0.8f, 0, 1);
        int x = Math.max(16, this.f_96543_ / 18);
        int y = this.f_96544_ - bar - 34;
        // Top-style captions sit 14 pixels below the upper bar instead of above the lower one.
        if ("top".equals(c.style())) y = bar + 14;

        // The rule under the title grows over 0.9 seconds to at most 160 pixels or a quarter of
        // the width.
        float rule = ease(local / 0.9f);
        int ruleW = (int) (Math.min(160, this.f_96543_ / 4) * rule);
        int alpha = (int) (out * 230) << 24;
        g.m_280509_(x, y + 12, x + ruleW, y + 13, alpha | 0xC9A55A);

        // The title types at 22 characters per second after a 0.3-second delay; at local 1.0 that
        // is 15 characters.
        int shown = Math.min(parts[0].length(), (int) (Math.max(0, local - 0.3f) * 22));
        if (shown > 0) {
            Component typed = Component.m_237113_(parts[0].substring(0, shown).toUpperCase(java.util.Locale.ROOT))
                .m_130948_(Style.f_131099_.m_131150_(SMALLCAPS));
            g.m_280614_(this.f_96547_, typed, x, y, (int) (out * 255) << 24 | 0xF2EEE4, false);
        }
        if (parts.length > 1) {
            // The second line fades in over 0.6 seconds once typing ends; an 11-character title
            // starts it at 0.8 seconds.
            float sub = Mth.m_14036_((local - 0.3f - parts[0].length() / 22f) / 0.6f, 0, 1) * out;
            if (sub > 0.02f)
                g.m_280056_(this.f_96547_, parts[1], x, y + 17, (int) (sub * 220) << 24 | 0xA9B6C2, false);
        }
    }

    private void choices(GuiGraphics g, int mouseX, int mouseY, float partial, int bar) {
        CinemaScript.Ask ask = Cinema.pendingAsk();
        // Resetting here makes the next question animate in again and stops stale rows from being
        // answered.
        if (ask == null) { hovered = -1; chooseIn = 0; return; }
        chooseIn = Math.min(1, chooseIn + 0.08f);
        float k = ease(chooseIn);
        int n = ask.options().size();
        int w = 0;
        for (CinemaScript.Option o : ask.options())
            w = Math.max(w, this.f_96547_.m_92895_(line(o.key())) + 46);
        w = Mth.m_14045_(w, 180, this.f_96543_ - 40);
        int rowH = 18, gap = 4;
        // Three options take 3 * 18 + 2 * 4 = 62 pixels; the block is centred 10 pixels below
        // mid-screen and slides up 8 pixels as the ramp completes.
        int total = n * rowH + (n - 1) * gap;
        int top = this.f_96544_ / 2 + 10 - total / 2 + (int) ((1 - k) * 8);
        int left = (this.f_96543_ - w) / 2;

        // Hover is recomputed every frame from the mouse position; the gap between rows means at
        // most one row matches.
        hovered = -1;
        for (int i = 0; i < n; i++) {
            int y = top + i * (rowH + gap);
            boolean over = mouseX >= left && mouseX < left + w && mouseY >= y && mouseY < y + rowH;
            if (over) hovered = i;
            int alpha = (int) (k * (over ? 235 : 200));
            g.m_280509_(left, y, left + w, y + rowH, alpha << 24 | 0x0A1017);
            g.m_280509_(left, y, left + 2, y + rowH, (int) (k * 255) << 24 | (over ? 0xF2C75C : 0xC9A55A));
            if (over) g.m_280509_(left + 2, y + rowH - 1, left + w, y + rowH, (int) (k * 140) << 24 | 0xC9A55A);
            String num = String.valueOf(i + 1);
            int capX = left + 9;
            g.m_280509_(capX, y + 4, capX + 11, y + rowH - 4, (int) (k * 255) << 24 | 0x24303F);
            g.m_280056_(this.f_96547_, num, capX + 6 - this.f_96547_.m_92895_(num) / 2, y + 5,
                (int) (k * 255) << 24 | 0xF2EEE4, false);
            g.m_280056_(this.f_96547_, line(ask.options().get(i).key()), left + 28, y + 5,
                (int) (k * 255) << 24 | (over ? 0xFFF6DC : 0xE7EFF5), false);
        }
        // The bar shows the share of the timeout left; partial / 20 adds the fraction of the
        // current tick at twenty ticks per second.
        if (ask.timeout() > 0) {
            float left01 = 1 - Mth.m_14036_((Cinema.pausedFor() + partial / 20f) / ask.timeout(), 0, 1);
            int ty = top + total + 8;
            g.m_280509_(left, ty, left + w, ty + 1, (int) (k * 90) << 24 | 0x7B8FA2);
            g.m_280509_(left, ty, left + (int) (w * left01), ty + 1, (int) (k * 230) << 24 | 0xE8C46A);
        }
    }

    private void skip(GuiGraphics g, int bar, float partial) {
        // While a recording is being shot there is neither a hint nor a hold-to-skip.
        if (CinemaRecorder.shooting()) return;
        long now = System.currentTimeMillis();
        // Escape is polled from the window each frame, which lets the hold time be measured;
        // holding it also counts as input.
        boolean down = InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(),
            GLFW.GLFW_KEY_ESCAPE);
        if (down) {
            if (holdStart < 0) holdStart = now;
            lastInput = now;
        } else {
            holdStart = -1;
        }
        float held = holdStart < 0 ? 0 : (now - holdStart) / 1000f;
        // Once held 1.1 seconds the hold is cleared before skipping, so a single hold fires once.
        if (held >= HOLD) {
            holdStart = -1;
            Cinema.skip();
            return;
        }
        // the hint shows after any input and fades out once input has been quiet for a while
        long quiet = 2200;
        // The hint stays full for 2.2 seconds after input, then fades over 0.6 seconds; 2500 ms of
        // quiet gives 0.5.
        float show = Mth.m_14036_(1 - (now - lastInput - quiet) / 600f, 0, 1);
        if (show <= 0.01f) return;
        Component hint = Component.m_237115_("cinema.velvarix.hold_skip");
        int tw = this.f_96547_.m_92852_(hint);
        // The hint is anchored at the right edge, centred in the top bar when the bar is taller
        // than 16 pixels, otherwise 14 pixels down.
        int cx = this.f_96543_ - 18, cy = bar > 16 ? bar / 2 : 14;
        int alpha = (int) (show * 200) << 24;
        g.m_280614_(this.f_96547_, hint, cx - 12 - tw, cy - 4, alpha | 0x9AA8B4, false);
        CinemaCards.ring(g, cx, cy, 6, held / HOLD, show);
    }
}
