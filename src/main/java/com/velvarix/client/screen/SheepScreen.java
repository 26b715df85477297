/*
 * Builds and draws a daily-reward screen: a framed panel with a mirrored pixel sheep (or a posed
 * 3D rig when "elk" is available), a speech bubble with wrapped text and a gift preview, and
 * either a claim button or a countdown bar. measure() computes every panel and bubble coordinate
 * from the screen width, the font and ready(); m_7856_ must run it before anything is drawn.
 * Drawing reads those fields plus ClientProgress each frame. m_86600_ reruns m_7856_ whenever
 * ready() no longer matches whether a widget exists, which swaps the button and the bubble text
 * when the cooldown ends or a claim lands.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.render.Rig;
import com.velvarix.client.widget.CrateArt;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Crate;
import com.velvarix.progression.DailyReward;
import com.velvarix.registry.FCItems;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * The Kind Sheep daily-reward screen.
 *
 * <ul>
 *   <li><b>Talk</b> — a speech bubble with the Sheep's line for the state the player
 *   is in.</li>
 *   <li><b>Give</b> — the day's gift, spelled out before it is claimed.</li>
 *   <li><b>Wait</b> — while the cooldown runs this shows a countdown instead of a
 *   button.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public class SheepScreen extends Screen implements ScreenTrail.OwnEscape {

    /** Pixel-art Kind Sheep, 18×14, drawn mirrored. */
    private static final String[] SHEEP = {
            "......WWWWWW......",
            "....WWWWWWWWWW....",
            "...WWWWWWWWWWWW...",
            "..WWWWWWWWWWWWWW..",
            "..WWWWWWWWWWWWWW..",
            "FFFFFF.WWWWWWWWWW.",
            "FEFFEF.WWWWWWWWWW.",
            "FFFFFF.WWWWWWWWWW.",
            "FFFFFF.WWWWWWWWWW.",
            ".FFFF..WWWWWWWWWW.",
            "..WWWWWWWWWWWWWW..",
            "...WWWWWWWWWWWW...",
            "....DD..DD..DD....",
            "....DD..DD..DD...."
    };

    /**
     * Palette used by the frame, bubble, portrait and button; all are opaque ARGB.
     */
    private static final int WOOL = 0xFFE6DAC4;
    private static final int WOOL_LIT = 0xFFF2EADB;
    private static final int WOOL_SHADE = 0xFFC8B698;
    private static final int PINK = 0xFFB0845C;
    private static final int PINK_HOT = 0xFFD39A5C;
    private static final int PINK_DEEP = 0xFF6E4A30;
    private static final int PLUM = 0xFF3B2A1E;
    private static final int PLUM_SOFT = 0xFF7A5E48;
    private static final int GRASS = 0xFF6BAE5C;
    private static final int GRASS_DARK = 0xFF4B8441;
    private static final int PAPER = 0xFFF3ECDD;
    private static final int FACE = 0xFF6B4A44;

    /**
     * PAD insets the portrait and button from the panel sides; PX is the screen size of one
     * portrait cell, so the 18×14 grid becomes 72×56.
     */
    private static final int PAD = 16;
    private static final int PX = 4;

    /**
     * GIFT_H is the height of the gift strip inside the bubble; FOOT_H is the band at the panel
     * bottom that holds the button or the countdown.
     */
    private static final int GIFT_H = 26;
    private static final int FOOT_H = 34;

    /**
     * Panel and bubble bounds are recomputed by measure() and only read elsewhere.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    private int bubbleX;
    private int bubbleY;
    private int bubbleW;
    private int bubbleH;

    /**
     * Wrapped bubble text, capped at six lines by measure(); empty until the first measure().
     */
    private List<FormattedCharSequence> lines = List.of();

    public SheepScreen() {
        super(Component.m_237115_("daily.velvarix.title"));
    }

    /**
     * Re-evaluated on every call against the current clock, so it can flip between frames without
     * any event.
     */
    private boolean ready() {
        return ClientProgress.get().dailyReady(System.currentTimeMillis());
    }

    private int portraitW() {
        return SHEEP[0].length() * PX;
    }

    private int portraitH() {
        return SHEEP.length * PX;
    }

    /**
     * Worked sizes for a wide screen with three wrapped lines: panelW 440, bubbleW 440-32-72-18 =
     * 318, wrap width 298, bubbleH 12+33+6+26+10 = 87, body max(56, 87) = 87, panelH
     * 24+87+12+34+10 = 167.
     */
    private void measure() {
        panelW = Math.min(440, f_96543_ - 32);

        bubbleX = 0;
        bubbleW = panelW - PAD * 2 - portraitW() - 18;

        // The text depends on ready(), so the bubble must be re-measured whenever readiness
        // changes.
        Component line = Component.m_237115_(ready()
                ? "kindsheep.velvarix.screen_ready"
                : "kindsheep.velvarix.screen_wait");
        lines = f_96547_.m_92923_(line, bubbleW - 20);
        // Capping the lines caps bubbleH at 54 + 6×11 = 120, keeping the panel height bounded for
        // long translations.
        if (lines.size() > 6) {
            lines = lines.subList(0, 6);
        }

        bubbleH = 12 + lines.size() * 11 + 6 + GIFT_H + 10;

        int body = Math.max(portraitH(), bubbleH);
        panelH = 24 + body + 12 + FOOT_H + 10;
        panelX = f_96543_ / 2 - panelW / 2;
        // The vertical position comes from FCScreenStyle.topFor, given the screen height, the
        // panel height and 24.
        panelY = FCScreenStyle.topFor(f_96544_, panelH, 24);

        bubbleX = panelX + PAD + portraitW() + 18;
        // The bubble is centred inside the body band; when the portrait is taller (56 > bubbleH)
        // it is pushed down by half the difference.
        bubbleY = panelY + PAD + 8 + (body - bubbleH) / 2;
    }

    /**
     * Top of the foot band: FOOT_H tall, ending 10 px above the panel bottom.
     */
    private int footTop() {
        return panelY + panelH - 10 - FOOT_H;
    }

    // ───────────────────────────────────────────────── init / tick

    @Override
    protected void m_7856_() {
        // Runs on every rebuild: widgets are cleared and layout redone first, so a rebuild never
        // stacks a second button.
        m_169413_();
        measure();
        if (!ready()) {
            // No claim button until the gift is ready.
            return;
        }
        // Button is at most 200 px wide, centred on the screen, 5 px into the foot band.
        int w = Math.min(200, panelW - PAD * 2);
        m_142416_(new WoolButton(f_96543_ / 2 - w / 2, footTop() + 5, w, 22,
                Component.m_237115_("daily.velvarix.claim_big"),
                b -> claim()));
    }

    /**
     * Does nothing unless f_96541_, its f_91074_ and that object's f_108617_ are all non-null;
     * otherwise it sends the daily command string and calls m_7379_.
     */
    private void claim() {
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91074_.f_108617_ == null) {
            return;
        }
        f_96541_.f_91074_.f_108617_.m_246623_("velvarix daily");
        m_7379_();
    }

    @Override
    public void m_86600_() {
        // Rebuild when the button's presence no longer matches the ready state.
        if (ready() == m_6702_().isEmpty()) {
            m_7856_();
        }
    }

    // ───────────────────────────────────────────────── render

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Backdrop first, then a translucent fill over the whole screen, then the panel; super
        // draws the widgets last so the button sits on top.
        m_280273_(g);
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x8C150E13);

        frame(g);
        sheep(g);
        bubble(g);
        // The countdown occupies the foot band only when there is no button.
        if (!ready()) {
            timer(g);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void frame(GuiGraphics g) {
        int x = panelX;
        int y = panelY;
        int w = panelW;
        int h = panelH;

        Surface.shadow(g, x, y, w, h, 4);
        Surface.plate(g, x, y, w, h, WOOL);
        Surface.keyline(g, x, y, w, h, PINK_DEEP);
        // One-pixel highlight line just inside the top edge.
        g.m_280509_(x + 2, y + 1, x + w - 2, y + 2, WOOL_LIT);

        // Wool fringe along the top edge.
        int step = 10;
        // Tufts are 10 px apart and centred: for w = 440, count = 43 and start = x + (440-430)/2 =
        // x+5.
        int count = Math.max(1, (w - 4) / step);
        int start = x + (w - count * step) / 2;
        // Half-widths per row give each tuft a rounded cap 4, 8, then 10 px wide, drawn upward
        // from 4 px above the panel top.
        int[] half = {2, 4, 5, 5, 5};
        for (int i = 0; i < count; i++) {
            int cx = start + i * step + step / 2;
            for (int row = 0; row < half.length; row++) {
                g.m_280509_(cx - half[row], y - 4 + row, cx + half[row], y - 3 + row,
                        row == 0 ? WOOL_SHADE : row < 2 ? WOOL_LIT : WOOL);
            }
        }

        // The grass along the bottom edge.
        g.m_280509_(x + 1, y + h - 5, x + w - 1, y + h - 1, GRASS_DARK);
        // A blade every 2 px with a height from 3 to 5 set by modular arithmetic on i: i = 10
        // gives 70%5 = 0, tall 5; i = 4 gives 12%4 = 0, tall 4; i = 2 gives tall 3.
        for (int i = 2; i < w - 2; i += 2) {
            int tall = 2 + (i * 7 % 5 == 0 ? 3 : i * 3 % 4 == 0 ? 2 : 1);
            // Every third blade (i/2 divisible by 3) uses the darker green.
            g.m_280509_(x + i, y + h - 5 - tall, x + i + 1, y + h - 5, i / 2 % 3 == 0 ? GRASS_DARK : GRASS);
        }

        // Title plate above the panel.
        int tw = f_96547_.m_92852_(f_96539_) + 28;
        int tx = f_96543_ / 2 - tw / 2;
        // Starting 10 px above the panel makes the title plate straddle the top edge and the
        // fringe.
        int ty = y - 10;
        Surface.plate(g, tx, ty, tw, 18, WOOL_LIT);
        Surface.keyline(g, tx, ty, tw, 18, PINK_DEEP);
        g.m_280614_(f_96547_, f_96539_, f_96543_ / 2 - f_96547_.m_92852_(f_96539_) / 2, ty + 5, PLUM, false);

        // Streak badge in the top-right corner.
        Component streak = Component.m_237110_("daily.velvarix.streak", ClientProgress.get().dailyStreak());
        int cw = f_96547_.m_92852_(streak) + 12;
        // Badge is right-aligned 16 px in from the panel's right edge, sized to the streak text
        // plus 6 px on each side.
        Surface.plate(g, x + w - 16 - cw, y + 8, cw, 13, PINK);
        g.m_280614_(f_96547_, streak, x + w - 16 - cw + 6, y + 11, PAPER, false);
    }

    // ───────────────────────────────────────── the Sheep

    /** Draws the elk rig if one is available, the pixel portrait otherwise. */
    private void sheep(GuiGraphics g) {
        int x = panelX + PAD + PX;
        // Portrait is centred vertically on the bubble, not on the panel.
        int y = bubbleY + bubbleH / 2 - portraitH() / 2;
        Rig rig = Rig.get("elk");
        if (rig != null) {
            float cx = x + portraitW() / 2f;
            float feet = y + portraitH() + 2;
            // Shadow ellipse radius is half the portrait width plus 4, so 40.
            int rx = portraitW() / 2 + 4;
            for (int k = -2; k <= 2; k++) {
                // Row half-widths follow an ellipse: k = 0 gives 40, k = ±1 gives 37, k = ±2 gives
                // 26; alpha fades from 0.22 to 0.12 outward.
                int half = Math.round(rx * (float) Math.sqrt(1 - (k / 2.6) * (k / 2.6)));
                int fy = Math.round(feet) + k;
                g.m_280509_(Math.round(cx) - half, fy, Math.round(cx) + half, fy + 1,
                        Ink.alpha(PINK_DEEP, 0.22f - Math.abs(k) * 0.05f));
            }
            elk(g, rig, cx, feet);
            // Returns so the pixel portrait is not also drawn under the rig.
            return;
        }
        // Vertical bob of up to 1.5 px driven by Ink.time(); it is applied between m_85836_ and
        // m_85849_ so only the portrait cells move.
        float bob = Mth.m_14031_(Ink.time() * 2.2f) * 1.5f;
        g.m_280509_(x - 2, y + portraitH() + 3, x + portraitW() + 2, y + portraitH() + 5, Ink.alpha(PINK_DEEP, 0.35f));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, bob, 0.0F);
        for (int row = 0; row < SHEEP.length; row++) {
            String line = SHEEP[row];
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                if (c == '.') {
                    continue;
                }
                int colour = switch (c) {
                    // Wool cells alternate: one in three (by row + col) uses the light tone, the
                    // rest PINK; 'D' and any other letter fall to the default colour.
                    case 'W' -> (row + col) % 3 == 0 ? WOOL_LIT : PINK;
                    case 'F' -> FACE;
                    case 'E' -> 0xFF101418;
                    default -> 0xFF3A2A28;
                };
                // Columns are mirrored: col 0 is drawn at mx 17, so the face in the leftmost
                // columns ends up on the right, facing the bubble.
                int mx = line.length() - 1 - col;
                g.m_280509_(x + mx * PX, y + row * PX, x + (mx + 1) * PX, y + (row + 1) * PX, colour);
            }
        }
        g.m_280168_().m_85849_();
    }

    /** The elk beside the bubble, slowly turning and wagging her tail. */
    private void elk(GuiGraphics g, Rig rig, float cx, float feet) {
        // Scales the model so its height spans the portrait height plus 2 px, standing on the same
        // feet line as the shadow.
        float scale = (portraitH() + 2) / rig.height;
        float time = Ink.time();
        g.m_280168_().m_85836_();
        // The Z offset of 150 lifts the model in front of the flat GUI layers drawn before it.
        g.m_280168_().m_252880_(cx, feet, 150.0F);
        g.m_280168_().m_85841_(scale, -scale, -scale);
        g.m_280168_().m_252781_(Axis.f_252529_.m_252977_(8));
        // Fixed 8° tilt, then a turn starting at -120° that advances 28° per unit of Ink.time(),
        // so the rig spins continuously.
        g.m_280168_().m_252781_(Axis.f_252436_.m_252977_(-120 + time * 28));
        Lighting.m_166384_();
        // Geometry is queued into these buffers and ended via m_109911_ before Lighting is
        // switched back, so it is drawn under the model lighting set just above.
        MultiBufferSource.BufferSource buffers = f_96541_.m_91269_().m_110104_();
        float wag = time;
        // The idle clip is used only if the rig has one; otherwise null is passed to pose.
        String idle = rig.has("idle") ? "idle" : null;
        Matrix4f[] world = rig.pose(idle, time, null, 0, 0, (node, name, q) -> {
            // Tail nodes sway about Y by up to 0.25 rad; head nodes nod about X by up to 0.06 rad,
            // with "headpiece" nodes excluded because they also start with "head".
            if (name.startsWith("tail")) {
                q.rotateY(Mth.m_14031_(wag * 5) * 0.25f);
            } else if (name.startsWith("head") && !name.startsWith("headpiece")) {
                q.rotateX(Mth.m_14031_(wag * 1.6f) * 0.06f);
            }
        });
        rig.render(g.m_280168_(), buffers, world, 15728880, OverlayTexture.f_118083_, 0xFFFFFFFF);
        buffers.m_109911_();
        Lighting.m_84931_();
        g.m_280168_().m_85849_();
    }

    // ───────────────────────────────────────── the speech bubble

    private void bubble(GuiGraphics g) {
        int x = bubbleX;
        int y = bubbleY;
        Surface.shadow(g, x, y, bubbleW, bubbleH, 2);
        Surface.plate(g, x, y, bubbleW, bubbleH, PAPER);
        Surface.keyline(g, x, y, bubbleW, bubbleH, WOOL_SHADE);

        // The triangle that makes it a speech bubble and not a sign.
        int tail = y + bubbleH / 2;
        g.m_280509_(x - 4, tail - 3, x, tail + 3, PAPER);
        g.m_280509_(x - 8, tail - 1, x - 4, tail + 2, PAPER);
        g.m_280509_(x - 4, tail - 4, x, tail - 3, WOOL_SHADE);
        g.m_280509_(x - 4, tail + 3, x, tail + 4, WOOL_SHADE);

        // Start offset and 11 px line step match the 12 + lines×11 that measure() reserved.
        int ty = y + 12;
        for (FormattedCharSequence line : lines) {
            g.m_280649_(f_96547_, line, x + 10, ty, PLUM, false);
            ty += 11;
        }

        // The gift, spelled out.
        PlayerProgress progress = ClientProgress.get();
        boolean ready = ready();
        // Ready shows the streak a claim now would reach; otherwise it previews tomorrow as max(1,
        // streak) + 1, so streak 0 or 1 shows day 2 and streak 4 shows day 5.
        int streak = ready ? DailyReward.nextStreak(progress) : Math.max(1, progress.dailyStreak()) + 1;
        DailyReward.Day day = DailyReward.dayFor(streak);
        long coins = DailyReward.coinsFor(streak, day);

        int gx = x + 8;
        // The gift strip is anchored to the bubble bottom, in the space measure() added after the
        // text.
        int gy = y + bubbleH - GIFT_H - 8;
        int gw = bubbleW - 16;
        // Tinted fill and hot outline mark a gift that can be claimed now.
        Surface.plate(g, gx, gy, gw, GIFT_H, ready ? Ink.mix(WOOL_LIT, PINK, 0.25f) : WOOL_LIT);
        Surface.keyline(g, gx, gy, gw, GIFT_H, ready ? PINK_HOT : WOOL_SHADE);

        int iconX = gx + 6;
        int iconY = gy + 5;
        switch (day.kind()) {
            case COINS -> Icons.coin(g, iconX + 4, iconY + 5);
            case PEARLS -> Icons.pearl(g, iconX + 4, iconY + 5);
            // Crate days always show the art of Crate.cheapest(); kinds not matched here draw the
            // stack from itemFor.
            case CRATE -> CrateArt.block(g, Crate.cheapest(), iconX, iconY, 16);
            default -> g.m_280480_(itemFor(day), iconX, iconY);
        }

        Component when = Component.m_237115_(ready
                ? "kindsheep.velvarix.gift_today" : "kindsheep.velvarix.gift_tomorrow");
        Component what = Component.m_237115_(day.titleKey());
        // Coins show a grouped number with a plus sign; other kinds show the day's item count.
        Component amount = day.kind() == DailyReward.Kind.COINS
                ? Component.m_237113_("+" + format(coins))
                : Component.m_237110_("daily.velvarix.amount_items", day.amount());

        int textX = iconX + 22;
        int textY = gy + 9;
        // "When" is clipped to a third of the strip; Layout.drawLeft returns the width used, which
        // positions the title.
        int used = Layout.drawLeft(g, f_96547_, when, textX, textY, gw / 3, PLUM_SOFT);
        int amountW = f_96547_.m_92852_(amount);
        // Title width is whatever remains between it and the right-aligned amount, with 8 px gaps
        // on both sides of the amount.
        Layout.drawLeft(g, f_96547_, what, textX + used + 6, textY, gx + gw - 8 - amountW - 8 - (textX + used + 6), PLUM);
        g.m_280614_(f_96547_, amount, gx + gw - 8 - amountW, textY,
                day.kind() == DailyReward.Kind.COINS ? 0xFF9C7418 : 0xFF7E5197, false);
    }

    // ───────────────────────────────────────── the wait

    /** Countdown to the next gift, with a bar for the elapsed part of the day. */
    private void timer(GuiGraphics g) {
        PlayerProgress progress = ClientProgress.get();
        // Clamped at zero so a passed deadline reads as 0 rather than negative before the next
        // rebuild.
        long left = Math.max(0, progress.dailyNextAt() - System.currentTimeMillis());
        int y = footTop();
        Layout.drawCentered(g, f_96547_,
                Component.m_237110_("daily.velvarix.next_short", Units.durationMillis(left)),
                f_96543_ / 2, y + 6, panelW - PAD * 2, PLUM);

        // Bar is at most 240 px and keeps two PADs of margin on each side.
        int barW = Math.min(240, panelW - PAD * 4);
        int bx = f_96543_ / 2 - barW / 2;
        // Fraction of a 24-hour day that has passed.
        float elapsed = 1f - left / 86_400_000f;
        Surface.plate(g, bx, y + 19, barW, 6, WOOL_SHADE);
        // For 6 hours left, elapsed is 0.75 and a 240 px bar fills round(238 × 0.75) = 179 px;
        // more than 24 hours left gives a negative fraction, clamped to 0, so nothing is filled.
        int fill = Math.round((barW - 2) * Mth.m_14036_(elapsed, 0f, 1f));
        if (fill > 0) {
            g.m_280509_(bx + 1, y + 20, bx + 1 + fill, y + 24, PINK_HOT);
        }
    }

    private static ItemStack itemFor(DailyReward.Day day) {
        return switch (day.kind()) {
            // Maps item-type reward kinds to a display stack; BOOST always shows the LUCK boost
            // item and any other kind gets ItemStack.f_41583_.
            case GROUNDBAIT -> new ItemStack(FCItems.GROUNDBAIT.get());
            case RICH_BAIT -> new ItemStack(FCItems.GROUNDBAIT_RICH.get());
            case SALVAGE -> new ItemStack(FCItems.SALVAGE.get());
            case BOOST -> new ItemStack(FCItems.BOOSTS.get(BoostType.LUCK).get());
            default -> ItemStack.f_41583_;
        };
    }

    private static String format(long value) {
        return Units.grouped(value);
    }

    // ───────────────────────────────────────── input / lifecycle

    @Override
    public boolean m_7043_() {
        // Returns false for this screen regardless of state.
        return false;
    }

    /** The claim button, in pink with a dark drop edge. */
    private static final class WoolButton extends Button {
        private WoolButton(int x, int y, int w, int h, Component label, OnPress press) {
            super(x, y, w, h, label, press, f_252438_);
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Lit when m_274382_() is true, or when Ink reports keyboard focus and m_93696_() is
            // true.
            boolean lit = m_274382_() || (Ink.keyboardFocus() && m_93696_());
            float pulse = 0f;
            int x = m_252754_();
            int y = m_252907_();
            // A PINK_DEEP plate 2 px lower peeks out under the face as the drop edge.
            Surface.plate(g, x, y + 2, f_93618_, f_93619_, PINK_DEEP);
            Surface.plate(g, x, y, f_93618_, f_93619_, lit ? PINK_HOT : Ink.mix(PINK, PINK_HOT, pulse * 0.4f));
            Surface.keyline(g, x, y, f_93618_, f_93619_, PINK_DEEP);
            g.m_280509_(x + 2, y + 1, x + f_93618_ - 2, y + 2, 0x33FFFFFF);

            // The font comes from Minecraft.m_91087_() because this static nested class has no
            // access to the screen's font field.
            Font font = Minecraft.m_91087_().f_91062_;
            Component label = m_6035_();
            // Label is centred horizontally; for the 22 px button its top is at (22-8)/2+1 = 8.
            g.m_280614_(font, label, x + f_93618_ / 2 - font.m_92852_(label) / 2,
                    y + (f_93619_ - 8) / 2 + 1, PAPER, false);
        }
    }
}
