package com.velvarix.client.screen;

import com.velvarix.client.ClientDeathReport;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.render.IslanderRenderer;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SRespawnAt;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * The death screen: the cause of death, the player's figure, and a choice of
 * respawning at the harbour or, when the player has one, on their island.
 */
@OnlyIn(Dist.CLIENT)
public class FCDeathScreen extends Screen implements ScreenTrail.OwnBack, ScreenTrail.OwnEscape {

    /** Ticks before either button becomes clickable. */
    private static final int ARM_TICKS = 18;

    /** Ticks the fade-in takes. */
    private static final float FADE_TICKS = 14f;

    /** Side margin for everything written on the overlay. */
    private static final int MARGIN = 24;

    /** Button height and the widest a button gets. */
    private static final int BUTTON_H = 26;
    private static final int BUTTON_W_MAX = 220;

    /** Room kept under the buttons for the key hint. */
    private static final int HINT_H = 17;

    /** Height kept for the death report text above the buttons. */
    private static final int TEXT_H = 30;

    /**
     * Not used anywhere in this class.
     */
    private static final int POOL = 8;

    /** Figure height as a multiple of its render scale. */
    private static final float FIGURE_SPAN = 2.3f;

    /** Largest figure scale, and the smallest still worth drawing. */
    private static final int FIGURE_MAX = 70;
    private static final int FIGURE_MIN = 14;

    /** Z offset so the figure draws over the overlay. */
    private static final float FIGURE_DEPTH = 300f;

    /** Accent colour for the title, rule and glows, faded in with the screen. */
    private static final int TINT = 0xFFE2727C;

    private int ticks;
    private OceanButton harbour;
    private OceanButton island;

    /** Layout positions, computed in init. */
    private int titleY;
    private int ruleY;
    /** Scissor band the figure is drawn in, and where its feet stand. */
    private int clipTop;
    private int clipBottom;
    private int feetY;
    /** Scale the figure is rendered at; 0 when there is no room for it. */
    private int figureScale;
    private int textTop;
    private int buttonY;

    public FCDeathScreen() {
        super(Component.m_237115_("death.velvarix.title"));
    }

    @Override
    protected void m_7856_() {
        boolean hasIsland = ClientDeathReport.island();

        // Top to bottom: title, rule, figure, death text, buttons, key hint.
        buttonY = f_96544_ - MARGIN - HINT_H - BUTTON_H;
        // The 16 between text and buttons is a fixed gap; the text block sits in the TEXT_H above
        // it.
        textTop = buttonY - 16 - TEXT_H;

        titleY = Math.max(MARGIN, f_96544_ / 8);
        ruleY = titleY + Layout.displayHeight(f_96547_, titleScale()) + 8;

        // The figure gets whatever is left between the rule and the text.
        int areaTop = ruleY + 12;
        int areaBottom = textTop - 12;
        // Short screens can make room negative, which drops the scale below FIGURE_MIN and hides
        // the figure.
        int room = areaBottom - areaTop - 8;
        // A scale is about a third of the figure's height, e.g. room 161 gives 161 / 2.3 = 70.
        figureScale = Math.min(FIGURE_MAX, (int) (room / FIGURE_SPAN));

        // Too small to be worth drawing.
        if (figureScale < FIGURE_MIN) figureScale = 0;

        int figureH = Math.round(figureScale * FIGURE_SPAN);
        // The feet sit at the bottom of the figure centred in the room; with no figure they land
        // at areaTop.
        feetY = areaTop + Math.max(0, room - figureH) / 2 + figureH;

        clipTop = ruleY + 2;
        clipBottom = areaBottom;

        int gap = 12;
        // Buttons side by side, centred as a group.
        int wide = Math.min(BUTTON_W_MAX, (f_96543_ - MARGIN * 2 - gap) / (hasIsland ? 2 : 1));
        int span = hasIsland ? wide * 2 + gap : wide;
        int left = (f_96543_ - span) / 2;

        // The harbour is always offered; the island only when the player has one.
        harbour = new OceanButton(left, buttonY, wide, BUTTON_H,
                Component.m_237115_("death.velvarix.to_harbour"),
                b -> respawn(false)).noIcon().tinted(0xFF6FD0DD);
        m_142416_(harbour);

        if (hasIsland) {
            island = new OceanButton(left + wide + gap, buttonY, wide, BUTTON_H,
                    Component.m_237115_("death.velvarix.to_island"),
                    b -> respawn(true)).noIcon().tinted(0xFF74D69A);
            m_142416_(island);
        } else {
            // Cleared so a resize that removes the island option leaves no stale button for arm()
            // to touch.
            island = null;
        }

        // init also runs on resize, so the buttons stay disarmed until the delay is over.
        arm(ticks >= ARM_TICKS);
    }

    /** Title scale by screen size, shrunk so the title fits between the margins. */
    private float titleScale() {
        float wanted = f_96543_ >= 640 && f_96544_ >= 300 ? 3f : f_96543_ >= 420 ? 2.5f : 2f;
        int room = f_96543_ - MARGIN * 2;
        int natural = f_96547_.m_92852_(f_96539_);
        if (natural <= 0) return wanted;
        // Never below 1x.
        return Math.max(1f, Math.min(wanted, (float) room / natural));
    }

    private void arm(boolean live) {
        if (harbour != null) harbour.f_93623_ = live;
        if (island != null) island.f_93623_ = live;
    }

    @Override
    public void m_86600_() {
        ticks++;
        // Equality fires once, and init's own check covers screens rebuilt after the delay.
        if (ticks == ARM_TICKS) arm(true);
    }

    private void respawn(boolean toIsland) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        FCNetwork.toServer(new C2SRespawnAt(toIsland));
        // Respawn locally as well if the client still sees the player as dead.
        if (f_96541_.f_91074_.m_21223_() <= 0f || !f_96541_.f_91074_.m_6084_()) {
            f_96541_.f_91074_.m_7583_();
        }
        // The report is cleared so the next death does not show this one's cause.
        ClientDeathReport.clear();
        f_96541_.m_91152_(null);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The fade uses partial ticks, so it moves smoothly between ticks and stays at 1 after
        // FADE_TICKS.
        float in = Ink.easeOut(Mth.m_14036_((ticks + partialTick) / FADE_TICKS, 0f, 1f));

        backdrop(g, in);

        float scale = titleScale();
        int titleW = Layout.displayWidth(f_96547_, f_96539_, scale);
        int titleX = (f_96543_ - titleW) / 2;
        int titleH = Layout.displayHeight(f_96547_, scale);

        // The glow behind the title pulses slowly.
        float pulse = 0.86f + 0.14f * Ink.breathe(Ink.time() * 1.4f);
        halo(g, titleX, titleY, titleW, titleH, in * pulse);
        Layout.display(g, f_96547_, f_96539_, titleX, titleY, scale,
                Ink.alpha(TINT, in), Ink.alpha(0xFF1A0A0E, in * 0.8f));

        // A rule growing out from the centre, fading towards both ends.
        int ruleHalf = Math.round(Math.min(f_96543_ / 2 - MARGIN, 190) * in);
        // On the first frame in is 0, so the rule is skipped until it has width.
        if (ruleHalf > 0) {
            across(g, f_96543_ / 2 - ruleHalf, f_96543_ / 2, ruleY, ruleY + 1, 0f, in * 0.7f);
            across(g, f_96543_ / 2, f_96543_ / 2 + ruleHalf, ruleY, ruleY + 1, in * 0.7f, 0f);
        }

        figure(g, mouseX, mouseY, in);

        writing(g);

        // Buttons are drawn over the overlay and figure but before the hint.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Key hint under the buttons, shown once they are armed.
        if (ticks >= ARM_TICKS) {
            Layout.drawCentered(g, f_96547_, Component.m_237115_("death.velvarix.hint"),
                    f_96543_ / 2, buttonY + BUTTON_H + 8, f_96543_ - MARGIN * 2, 0x6C7F91);
        }
    }

    /** Dark overlay with a tinted wash fading in from the top and bottom, then a vignette. */
    private void backdrop(GuiGraphics g, float in) {
        g.m_280509_(0, 0, f_96543_, f_96544_, Ink.alpha(0xFF05070B, 0.90f * in));
        g.m_280024_(0, 0, f_96543_, f_96544_ / 3,
                Ink.alpha(0xFF3A0F16, 0.42f * in), Ink.alpha(0xFF3A0F16, 0f));
        g.m_280024_(0, f_96544_ - f_96544_ / 3, f_96543_, f_96544_,
                Ink.alpha(0xFF3A0F16, 0f), Ink.alpha(0xFF3A0F16, 0.34f * in));
        Surface.vignette(g, 0, 0, f_96543_, f_96544_, in);
    }

    // divider rule

    private static void across(GuiGraphics g, int x0, int x1, int y0, int y1, float from, float to) {
        int span = x1 - x0;
        if (span <= 0 || y1 <= y0) return;
        for (int i = 0; i < span; i++) {
            // Alpha runs linearly from one end to the other, one column at a time.
            float t = (i + 0.5f) / span;
            float a = from + (to - from) * t;
            // Columns that are almost transparent are skipped rather than filled.
            if (a <= 0.004f) continue;
            g.m_280509_(x0 + i, y0, x0 + i + 1, y1, Ink.alpha(TINT, a));
        }
    }

    private void halo(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        Surface.softGlow(g, x + w / 2, y + h / 2, w / 2 + 70, h / 2 + 26, TINT, alpha * 0.30f);
    }

    // the body

    /** The player's own model standing under the title, turned towards the cursor. */
    private void figure(GuiGraphics g, int mouseX, int mouseY, float in) {
        if (f_96541_ == null || f_96541_.f_91074_ == null || figureScale <= 0) return;

        int centreX = f_96543_ / 2;
        // Glow and a fading line under the feet.
        int spread = Math.round(figureScale * 1.1f);
        Surface.softGlow(g, centreX, feetY + 1, spread, 8, TINT, 0.30f * in);
        across(g, centreX - spread, centreX, feetY, feetY + 1, 0f, 0.45f * in);
        across(g, centreX, centreX + spread, feetY, feetY + 1, 0.45f * in, 0f);

        // Clear the death and hurt timers so the model draws upright and untinted;
        // they are put back afterwards.
        LivingEntity who = f_96541_.f_91074_;
        int deathTime = who.f_20919_;
        int hurtTime = who.f_20916_;
        who.f_20919_ = 0;
        who.f_20916_ = 0;

        int eye = feetY - Math.round(figureScale * 1.62f);
        // The arctangent keeps the turn bounded however far away the cursor is; 40 sets how
        // quickly it saturates.
        float turn = (float) Math.atan((centreX - mouseX) / 40f);
        float nod = (float) Math.atan((eye - mouseY) / 40f);
        // Save the rotations, then face the cursor; restored after rendering.
        float bodyRot = who.f_20883_;
        float yRot = who.m_146908_();
        float xRot = who.m_146909_();
        float headRotO = who.f_20886_;
        float headRot = who.f_20885_;
        // Body yaw 180 faces the model towards the viewer; the head follows the cursor-driven yaw.
        who.f_20883_ = 180f;
        who.m_146922_(180f + turn * 40f);
        who.m_146926_(-nod * 20f);
        who.f_20885_ = who.m_146908_();
        who.f_20886_ = who.m_146908_();

        // The scissor keeps a large figure from drawing over the title or the text below.
        g.m_280588_(0, clipTop, f_96543_, clipBottom);
        g.m_280168_().m_85836_();
        // Draw above the overlay.
        g.m_280168_().m_252880_(0, 0, FIGURE_DEPTH);
        // The finally blocks restore the flag, rotations, pose stack, scissor and timers even if
        // rendering throws.
        try {
            // Half a turn about Z to stand the model upright in the GUI.
            Quaternionf pose = new Quaternionf().rotateZ(3.1415927F);
            IslanderRenderer.inGui = true;
            // Show the figure even when the player is invisible.
            boolean hidden = who.m_20145_();
            // Invisibility is turned off just for this draw and put back in the inner finally.
            if (hidden) who.m_6842_(false);
            try {
                InventoryScreen.m_280432_(
                        g, centreX, feetY - 1, figureScale, pose, null, who);
            } finally {
                if (hidden) who.m_6842_(true);
            }
        } finally {
            IslanderRenderer.inGui = false;
            who.f_20883_ = bodyRot;
            who.m_146922_(yRot);
            who.m_146926_(xRot);
            who.f_20886_ = headRotO;
            who.f_20885_ = headRot;
            g.m_280168_().m_85849_();
            g.m_280618_();
            who.f_20919_ = deathTime;
            who.f_20916_ = hurtTime;
        }
    }

    // the text

    /** The cause of death, or a fallback when none was reported, and the killer with
     *  the damage dealt when known. */
    private void writing(GuiGraphics g) {
        int room = Math.min(f_96543_ - MARGIN * 2, 420);
        int y = textTop;

        Component cause = ClientDeathReport.present()
                ? ClientDeathReport.cause()
                : Component.m_237115_("death.velvarix.unknown");
        y += Layout.drawWrappedCentered(g, f_96547_, cause, f_96543_ / 2, y, room, 2, 0xE9F1F6) + 3;

        // The killer line only when there is a report and a named killer.
        if (!ClientDeathReport.present()) return;
        float damage = ClientDeathReport.damage();
        Component killer = ClientDeathReport.killer();
        // An empty name hides the whole killer line, damage included.
        if (killer.getString().isEmpty()) return;

        Component who = damage > 0f
                ? Component.m_237110_("death.velvarix.by_line", killer,
                damage == Math.floor(damage)
                        ? String.valueOf((int) damage) : String.format(Locale.ROOT, "%.1f", Mth.m_14036_(damage, 0f, 9999f)))
                : killer;
        Layout.drawCentered(g, f_96547_, who, f_96543_ / 2, y, room, 0x9DB0C0);
    }

    /** Escape doesn't close this screen. */
    @Override public boolean m_6913_() { return false; }

    /**
     * Returning false keeps the game running while the death screen is up.
     */
    @Override public boolean m_7043_() { return false; }
}
