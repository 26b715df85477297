package com.velvarix.client.widget;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.sound.UiSound;
import com.mojang.blaze3d.platform.Window;

import java.util.function.LongSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The themed button: a shaded plate with an optional small fish icon beside
 * the label.
 *
 * <p>Hovering fades in a tinted underline; pressing sinks the plate by a
 * pixel.</p>
 */
public class OceanButton extends Button {

    private static final int TIGHT_PAD = 3;

    private int iconBody = 0xFF2E93AC;
    private int iconFin = 0xFF6FD0DD;
    private boolean icon = true;
    private float hover;
    private int tint = 0xFF6FD0DD;          // accent line colour
    private boolean quiet;                  // no plate; a faint wash on hover only
    private boolean outline;                // a tinted seam that reads without hover
    private boolean hoverOutline;           // the seam appears with the hover instead
    private int textTint;                   // 0: automatic; else a fixed label colour

    /** How long a refusal stays on screen; the shake and the bubble share it. */
    private static final long REFUSE_MS = 1800;
    private long refusedAt;
    private Component refusal;

    public OceanButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        // The default narration supplier from Button is passed through unchanged.
        super(x, y, width, height, message, onPress, f_252438_);
    }

    @Override
    public void m_7435_(SoundManager handler) {
        UiSound.play(UiSound.CLICK);
    }

    public OceanButton withIcon(int body, int fin) {
        this.iconBody = body;
        this.iconFin = fin;
        this.icon = true;
        return this;
    }

    public OceanButton noIcon() {
        this.icon = false;
        return this;
    }

    /** Tint of the accent line and seams. */
    public OceanButton tinted(int colour) {
        this.tint = colour;
        return this;
    }

    /**
     * Label only, no plate and no icon. Hover still fades in a wash and the
     * underline, so it reads as live.
     */
    public OceanButton subtle() {
        this.quiet = true;
        this.icon = false;
        return this;
    }

    /** Toggle quiet mode: no plate, a faint wash only while hovered. */
    public OceanButton quiet(boolean quiet) {
        this.quiet = quiet;
        return this;
    }

    /** A tinted seam around the whole button, shown at rest. */
    public OceanButton outlined() {
        this.outline = true;
        return this;
    }

    /**
     * A destructive command: quiet at rest, and on hover it lights with a red
     * seam and a red label.
     */
    public OceanButton danger() {
        this.quiet = true;
        this.icon = false;
        this.hoverOutline = true;
        this.tint = 0xFFF0737F;
        this.textTint = 0xFFF08A94;
        return this;
    }

    /** A fixed label colour, overriding the automatic text colour. */
    public OceanButton textColour(int colour) {
        this.textTint = colour;
        return this;
    }

    /**
     * Refuse with a reason shown on the button itself: a quick horizontal
     * shake, a red seam, and a short-lived bubble above the button.
     */
    public void refuse(Component why) {
        this.refusedAt = Util.m_137550_();
        this.refusal = why;
        // The returned instance is not used.
        Minecraft.m_91087_();
        UiSound.play(UiSound.ERROR);
    }

    /**
     * A press handler that runs {@code action} only when the player has at
     * least {@code coins}; otherwise the button refuses with the missing amount.
     */
    public static Button.OnPress costing(LongSupplier coins, Runnable action) {
        return b -> {
            PlayerProgress progress = ClientProgress.get();
            long need = coins.getAsLong();
            // Without progress data, the player counts as having unlimited coins, so the action
            // runs.
            long have = progress == null ? Long.MAX_VALUE : progress.coins();
            if (have < need) {
                // A plain Button has nowhere to show the refusal, so it just does nothing.
                if (b instanceof OceanButton ocean) {
                    ocean.refuseCoins(need - have);
                }
                return;
            }
            action.run();
        };
    }

    /** Refuse with the "need N more coins" line. */
    public void refuseCoins(long missing) {
        refuse(Component.m_237110_("gui.velvarix.need_coins",
                new Object[]{Units.grouped(Math.max(1, missing))}));
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean keys = Ink.keyboardFocus();
        // Lit when hovered, or when focused while navigating by keyboard.
        boolean lit = (m_274382_() || (keys && m_93696_())) && this.f_93623_;
        // Hover fades in or out by 0.12 per frame, so it takes about 8 frames.
        hover = Ink.approach(hover, lit, 0.12f);
        float ease = Ink.easeOut(hover);
        float refused = refusedFor();
        // Shake sideways during the first part of a refusal.
        int x = m_252754_() + (refused > 0.6f ? Math.round(Mth.m_14031_((1f - refused) * 60f) * 2f) : 0);
        int y = this.m_252907_();
        int w = this.f_93618_, h = this.f_93619_;
        // Held means hovered and active with a mouse button down, which sinks the plate, underline
        // and seams by one pixel.
        boolean held = this.m_274382_() && this.f_93623_ && Minecraft.m_91087_().f_91067_.m_91560_();
        int press = held ? 1 : 0;

        if (!quiet) {
            plate(g, x, y + press, w, h - press, ease, held);
        } else if (ease > 0.01f) {
            Surface.plate(g, x, y, w, h, Ink.alpha(tint, 0.07f * ease));
        }

        if (ease > 0.01f) {
            // The underline grows from the centre; at full hover it spans w - 4.
            int run = Math.round((w - 4) * ease);
            int from = x + w / 2 - run / 2;
            g.m_280509_(from, y + h - 1 + press, from + run, y + h + press, Ink.alpha(tint, 0.45f * ease));
            g.m_280509_(from, y + h - 2 + press, from + run, y + h - 1 + press, Ink.alpha(tint, 0.15f * ease));
        }

        if (outline && this.f_93623_) {
            // The resting seam sits 1 pixel outside the button at 45% strength and reaches full
            // strength with hover.
            Surface.keyline(g, x - 1, y - 1 + press, w + 2, h + 2 - press, Ink.alpha(tint, 0.45f + 0.55f * ease));
        } else if (hoverOutline && this.f_93623_ && ease > 0.01f) {
            Surface.keyline(g, x, y + press, w, h - press, Ink.alpha(tint, 0.9f * ease));
        }
        if (keys && m_93696_() && this.f_93623_) {
            Surface.focus(g, x, y, w, h, tint);
        }

        Font font = OceanTheme.font();
        Component message = this.m_6035_();
        int full = font.m_92852_(message);
        // The icon needs at least 84 pixels of width and 40 pixels of label slack, so it never
        // crowds the text.
        boolean showIcon = this.icon && w >= 84 && full <= w - 40;

        // The fish icon only when the label leaves room; dimmed when inactive.
        if (showIcon) {
            fish(g, x + 9, y + h / 2 - 3 + press, this.f_93623_ ? 1f : 0.45f);
        }

        // Padding drops to 20 with the icon, 8 when the label fits comfortably, else TIGHT_PAD.
        int pad = showIcon ? 20 : (full <= w - 16 ? 8 : TIGHT_PAD);
        // Inactive overrides any fixed text tint; a fixed tint brightens by 25% when lit.
        int colour = !this.f_93623_ ? 0xFF46586A
                : textTint != 0 ? (lit ? Ink.lighten(textTint, 0.25f) : textTint)
                : (lit ? 0xFFE9F1F6 : Ink.mix(0xFFE9F1F6, 0xFF9DB0C0, 0.35f));
        Layout.drawFitted(g, font, message, x + pad, y + press, w - pad * 2, h, colour);

        if (refused > 0) {
            Surface.keyline(g, x - 1, y - 1, w + 2, h + 2, Ink.alpha(0xFFF0737F, refused));
            refusalBubble(g, x, y, w, refused);
        }
    }

    /** Fraction of the refusal time left, 1 down to 0; zero is at rest. */
    private float refusedFor() {
        if (refusal == null) {
            return 0;
        }
        long age = Util.m_137550_() - refusedAt;
        if (age >= REFUSE_MS) {
            // Clearing the reason ends the refusal, so the seam and bubble stop at once.
            refusal = null;
            return 0;
        }
        return 1f - (float) age / REFUSE_MS;
    }

    /** The bubble that carries the refusal text. */
    private void refusalBubble(GuiGraphics g, int x, int y, int w, float left) {
        Font font = OceanTheme.font();
        int tw = font.m_92852_(refusal);
        int bw = tw + 10;
        int bx = x + w / 2 - bw / 2;
        int by = y - 15 - Math.round((1f - left) * 3f);   // settles as it empties
        // Keep it on screen.
        Window window = Minecraft.m_91087_().m_91268_();
        // Clamped to the GUI-scaled width; the max keeps the upper bound from dropping below 2
        // when the bubble is wider than the screen.
        bx = Mth.m_14045_(bx, 2, Math.max(2, window.m_85445_() - bw - 2));
        if (by < 2) {
            by = y + f_93619_ + 3;                        // no room above: drop below
        }
        // Stays opaque until the last third of the time, then fades to zero.
        float a = Math.min(1f, left * 3f);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 350);               // above the siblings
        g.m_280509_(bx, by, bx + bw, by + 12, Ink.alpha(0xFF2A0A10, 0.92f * a));
        Surface.keyline(g, bx, by, bw, 12, Ink.alpha(0xFFF0737F, a));
        g.m_280614_(font, refusal, bx + 5, by + 2, Ink.alpha(0xFFFFB3B9, a), false);
        g.m_280168_().m_85849_();
    }

    /** The whole plate drawn in one batch. */
    private void plate(GuiGraphics g, int x, int y, int w, int h, float ease, boolean held) {
        Batch.draw(g, () -> {
            // A disabled or held button is an unlit plate.
            int base = !this.f_93623_ ? 0xFF131C26 : (held ? 0xFF131C26 : Ink.mix(0xFF1A2431, Ink.mix(0xFF1A2431, tint, 0.16f), ease));
            int letter = Ink.alpha(0xFFFFFFFF, this.f_93623_ ? 0.10f + 0.05f * ease : 0.05f);
            int shade = Ink.alpha(0xFF000000, 0.35f);
            Surface.plate(g, x, y, w, h, 0xFF04070A);                 // seam
            Surface.gradientPlate(g, x + 1, y + 1, w - 2, h - 2,
                    Ink.lighten(base, held ? 0f : 0.10f), Ink.darken(base, 0.22f));
            g.m_280509_(x + 2, y + 1, x + w - 2, y + 2, letter);      // lit lip
            g.m_280509_(x + 2, y + h - 2, x + w - 2, y + h - 1, shade); // turned-under lip
        });
    }

    /** The small fish icon beside the label. */
    private void fish(GuiGraphics g, int x, int y, float opacity) {
        int b = Ink.fade(Ink.solid(iconBody), opacity);
        int f = Ink.fade(Ink.solid(iconFin), opacity);
        // an 8x6 fish, facing the label
        g.m_280509_(x + 2, y + 1, x + 7, y + 5, b); // body
        g.m_280509_(x + 1, y + 2, x + 2, y + 4, b);
        g.m_280509_(x + 7, y + 2, x + 8, y + 4, b); // nose
        g.m_280509_(x, y, x + 2, y + 1, f);         // tail
        g.m_280509_(x, y + 5, x + 2, y + 6, f);
        g.m_280509_(x, y + 1, x + 1, y + 5, f);
        g.m_280509_(x + 6, y + 2, x + 7, y + 3, 0xFF04070A); // eye
    }
}
