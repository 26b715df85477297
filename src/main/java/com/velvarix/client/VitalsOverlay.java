package com.velvarix.client;

import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Vitals;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Health, armour, hunger, air and experience drawn as pixel icons around the hotbar.
 *
 * Hearts and armour sit on the left wing, hunger and air on the right wing, one
 * above the other, and the experience bar runs between the hotbar and the rows.
 * A recent hit brightens and lowers the hearts, and low health makes them pulse.
 */
@OnlyIn(Dist.CLIENT)
public final class VitalsOverlay implements IGuiOverlay {

    public static final VitalsOverlay INSTANCE = new VitalsOverlay();
    private VitalsOverlay() {}

    /**
     * Each icon is 9 wide but steps only 8, so neighbours overlap by one pixel and ten of them
     * span 81.
     */
    private static final int ICON = 9, PITCH = 8, SLOTS = 10;   // 10 icons overlap into the 81-unit row
    private static final int ROW_W = SLOTS * PITCH + 1;         // the full vanilla row
    private static final int ROW_GAP = 10;                      // rows stack
    private static final int XP_H = 9, INSET = 3;

    private static final int HEART_BODY = -1812885, HEART_LIT = -22346;
    private static final int SHIELD_BODY = -866468, SHIELD_LIT = -7269;
    private static final int EMPTY_BODY = -14997964, EMPTY_LIT = -14273466;
    private static final int ARMOUR_BODY = -5653813, ARMOUR_LIT = -1445386;
    private static final int FOOD_BODY = -2059436, FOOD_LIT = -14708, FOOD_LOW = -3184043;
    private static final int XP = -6494101, XP_DEEP = -12616408, XP_TEXT = -3278938;
    private static final int TRACK = -16050656, OUTLINE = -16513270;

    /** The top of the hotbar, less the inset the bars keep from it. */
    private static int hotbarTop(int h) { return h - HotbarOverlay.height() - INSET; }

    /**
     * The experience bar sits 2 above the inset hotbar top and is XP_H tall.
     */
    private static int xpTop(int h) { return hotbarTop(h) - 2 - XP_H; }

    /** The y of the lowest heart row, just above the experience bar. */
    private static int heartsTop(int h) { return xpTop(h) - 2 - ICON; }

    /**
     * Rows needed for max health plus absorption, ten hearts per row, clamped to 1..4. Example: 40
     * max and 10 absorption give 25 hearts, so 3 rows.
     */
    private static int heartRows(LocalPlayer p) {
        int health = Mth.m_14167_(p.m_21233_()) + Mth.m_14167_(p.m_6103_());
        return Mth.m_14045_(Mth.m_14167_(Mth.m_14167_(health / 2.0F) / 10.0F), 1, 4);
    }

    /**
     * Extra heart rows stack closer together: one pixel tighter per extra row,
     * but never closer than 4.
     */
    private static int rowStep(int rows) {
        // Two rows keep the full gap of 10; three rows give 9 and four give 8, so the floor of 4
        // is never reached while rows are clamped to 4.
        return rows > 1 ? Math.max(ROW_GAP - (rows - 2), 4) : ROW_GAP;
    }

    /**
     * Top of the heart block, including the armour row when the player has
     * armour. Hotbar-name lift: see {@link #itemNameLift}.
     */
    public static int top(int h) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // With no player the height is reckoned as one heart row plus an armour row.
        if (p == null) return heartsTop(h) - ROW_GAP;
        int rows = heartRows(p), step = rowStep(rows);
        // Higher heart rows step upward from the lowest row, so the block top is rows-1 steps
        // above it.
        int hearts = heartsTop(h) - (rows - 1) * step;
        return p.m_21230_() > 0 ? hearts - ROW_GAP : hearts;
    }

    /**
     * How far the held item's name must be lifted so it clears the vitals rows;
     * 0 in creative or spectator, where the rows are not drawn.
     */
    public static int itemNameLift(Minecraft mc, int h) {
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return 0;
        // Bottom of the held item's name line; the lift is how far that runs past two pixels above
        // the vitals block.
        int nameBottom = h - 59 + 10;
        return Math.max(0, nameBottom - (top(h) - 2));
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float pt, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Nothing is drawn with no player or while the GUI is hidden.
        if (p == null || mc.f_91066_.f_92062_) return;
        if (p.m_5833_() || p.m_7500_()) return;

        int hotbarW = HotbarOverlay.width();
        // Both wings sit INSET inside the hotbar edges; the right wing ends flush at the right
        // inset.
        int left = width / 2 - hotbarW / 2 + INSET;
        // The right wing holds hunger and air, one above the other.
        int foodX = width / 2 - hotbarW / 2 + hotbarW - INSET - ROW_W;

        int rows = heartRows(p), step = rowStep(rows);
        // armorY is the top heart row, and the armour row goes one ROW_GAP above it.
        int bottom = heartsTop(height), armorY = bottom - (rows - 1) * step;
        g.m_286007_(() -> {
            hearts(g, p, left, bottom, rows, step);
            if (p.m_21230_() > 0) armour(g, p, left, armorY - ROW_GAP);
            food(g, p, foodX, bottom);
            air(g, p, foodX, bottom - ROW_GAP);
            experience(g, mc, p, left, xpTop(height), hotbarW - 2 * INSET);
        });
    }

    // ---------- hearts ----------

    /**
     * The heart rows: an empty heart as the frame in every slot, then health
     * and absorption halves drawn over it from the left.
     *
     * Wither, poison and freezing recolour the hearts, low health makes them
     * pulse, a recent hit brightens and lowers them, and regeneration bobs
     * single hearts in turn.
     */
    private void hearts(GuiGraphics g, LocalPlayer p, int left, int bottom, int rows, int step) {
        // A floor of 1 keeps the health clamp and the heart count valid when max health reads 0.
        float maxHealth = Math.max(1.0F, p.m_21233_());
        int health = Mth.m_14167_(Mth.m_14036_(p.m_21223_(), 0.0F, maxHealth));
        int absorb = Mth.m_14167_(p.m_6103_());
        int slots = SLOTS * rows;
        // One slot per two points of max health plus absorption, capped at the drawn rows.
        // Example: 20 max and 4 absorption give 12 hearts.
        int half = Math.min(slots, Mth.m_14167_((Mth.m_14167_(maxHealth) + absorb) / 2.0F));

        int body = HEART_BODY, lit = HEART_LIT;
        // Only the first matching effect recolours: wither ahead of poison, poison ahead of
        // freezing.
        if (p.m_21023_(MobEffects.f_19615_)) { body = -10791578; lit = -7436640; }
        else if (p.m_21023_(MobEffects.f_19614_)) { body = -6632613; lit = -2953062; }
        else if (p.m_146890_()) { body = -9449251; lit = -5706509; }

        // At 30% health or less the hearts pulse.
        float ratio = (float) health / Math.max(1, Mth.m_14167_(maxHealth));
        // Example: 6 of 20 health gives 0.30, which already pulses.
        if (ratio <= 0.30F) {
            float t = Ink.breathe(Ink.time() * 5.0F);
            body = Ink.mix(body, lit, 0.25F + 0.25F * t);
        }

        // Every heart draws lower and brighter for a moment after a hit.
        boolean struck = p.f_20916_ > 10 - 3;
        // The hit state lasts while the hurt timer is above 7, so the first few ticks of a hit.
        if (struck) { body = Ink.lighten(body, 0.45F); lit = 0xFFFFFFFF; }

        boolean mending = p.m_21023_(MobEffects.f_19605_);
        // The regeneration bob moves one heart in fourteen each 90 ms step, so the lift walks
        // along the row.
        long beat = Util.m_137550_() / 90L;

        for (int i = 0; i < half; i++) {
            int row = i / SLOTS, col = i % SLOTS;
            int x = left + col * PITCH;
            int y = bottom - row * step + (struck ? 1 : 0)
                    + (mending && (i + beat) % 14L == 0L ? -1 : 0);

            // The empty heart is drawn first in every slot so the filled halves show over a frame.
            Vitals.draw(g, Vitals.HEART, x, y, EMPTY_BODY, EMPTY_LIT, 0, ICON);

            // Half-heart index 2i is the left half and 2i+1 the right; the column ranges split the
            // icon at 5 pixels.
            int a = slot(i * 2, health, absorb);
            int b = slot(i * 2 + 1, health, absorb);
            if (a != 0) Vitals.draw(g, Vitals.HEART, x, y,
                    a == 1 ? body : SHIELD_BODY, a == 1 ? lit : SHIELD_LIT, 0, ICON / 2 + 1);
            if (b != 0) Vitals.draw(g, Vitals.HEART, x, y,
                    b == 1 ? body : SHIELD_BODY, b == 1 ? lit : SHIELD_LIT, ICON / 2 + 1, ICON);
        }
    }

    /** 0 empty, 1 health, 2 absorption - for one half heart. */
    private static int slot(int half, int health, int shield) {
        // Health halves come first, then absorption fills the halves after them.
        if (half < health) return 1;
        if (half < health + shield) return 2;
        return 0;
    }

    // ---------- armour ----------

    private void armour(GuiGraphics g, LocalPlayer p, int left, int y) {
        int armour = Mth.m_14045_(p.m_21230_(), 0, 20);
        for (int i = 0; i < SLOTS; i++) {
            int x = left + i * PITCH;
            Vitals.draw(g, Vitals.SHIELD, x, y, EMPTY_BODY, EMPTY_LIT, 0, ICON);
            // Two armour points fill one icon; an odd last point draws only the left half.
            if (i * 2 + 1 < armour) Vitals.draw(g, Vitals.SHIELD, x, y, ARMOUR_BODY, ARMOUR_LIT, 0, ICON);
            else if (i * 2 < armour) Vitals.draw(g, Vitals.SHIELD, x, y, ARMOUR_BODY, ARMOUR_LIT, 0, ICON / 2 + 1);
        }
    }

    // ---------- food ----------

    /**
     * The hunger row, filling from the right end of the wing. At 6 or less it
     * pulses, and with no saturation left single icons twitch in turn.
     */
    private void food(GuiGraphics g, LocalPlayer p, int foodX, int bottom) {
        int level = Mth.m_14045_(p.m_36324_().m_38702_(), 0, 20);
        int fill = level <= 6
                ? Ink.mix(FOOD_LOW, FOOD_BODY, 0.5F + 0.5F * Ink.breathe(Ink.time() * 4.0F))
                : FOOD_BODY;

        // True only when saturation is gone and hunger is below full; at full hunger nothing
        // twitches.
        boolean saturated = p.m_36324_().m_38722_() <= 0.0F && level < 20;
        long beat = Util.m_137550_() / 110L;

        for (int i = 0; i < SLOTS; i++) {
            // Index 0 is drawn at the right end, so hunger fills right to left.
            int x = foodX + (SLOTS - 1 - i) * PITCH;
            int y = bottom + ((saturated && (i + beat) % 13L == 0L) ? 1 : 0);
            Vitals.draw(g, Vitals.MEAT, x, y, EMPTY_BODY, EMPTY_LIT, 0, ICON);
            if (i * 2 + 1 < level) Vitals.draw(g, Vitals.MEAT, x, y, fill, FOOD_LIT, 0, ICON);
            else if (i * 2 < level) Vitals.draw(g, Vitals.MEAT, x, y, fill, FOOD_LIT, ICON / 2, ICON);
        }
    }

    /**
     * The air row above the hunger: shown while the head is in water or air is
     * missing, counting down from the right, with the last bubble drawn popping.
     * When {@link MaskView} draws its gauge, that replaces the bubbles.
     */
    private void air(GuiGraphics g, LocalPlayer p, int foodX, int y) {
        if (MaskView.gauge(g, Minecraft.m_91087_(), foodX, y, ROW_W)) return;
        int air = p.m_20146_(), max = Math.max(1, p.m_6062_());
        // Bubbles hide only when air is full and the eyes are out of water.
        if (air >= max && !p.m_204029_(FluidTags.f_13131_)) return;
        air = Mth.m_14045_(air, 0, max);

        // Full bubbles lag two air units behind, so the leading bubble shows as popping. Example:
        // 150 of 300 air gives 5 full and no popping one.
        int full = Mth.m_14165_((double) ((air - 2) * SLOTS) / max);
        int half = Mth.m_14165_((double) (air * SLOTS) / max) - full;

        for (int i = 0; i < full + half; i++) {
            int bx = foodX + (SLOTS - 1 - i) * PITCH;
            if (i < full)
                Vitals.draw(g, Vitals.BUBBLE, bx, y, -9449251, -5706509, 0, ICON);
            else
                Vitals.draw(g, Vitals.BUBBLE_POP, bx, y, -13724756, -9449251, 0, ICON);
        }
    }

    // ---------- experience ----------

    /** The eased progress shown, the last level shown, and when it changed. */
    private float xpShown = -1.0F;
    private int xpLevelShown = -1;
    private long xpLevelAt;

    /**
     * Clearing the eased state lets the next frame snap to the current progress with no level-up
     * flash.
     */
    public static void reset() {
        INSTANCE.xpShown = -1.0F;
        INSTANCE.xpLevelShown = -1;
        INSTANCE.xpLevelAt = 0L;
    }

    private void experience(GuiGraphics g, Minecraft mc, LocalPlayer p, int x, int y, int w) {
        int level = p.f_36078_;
        float target = Mth.m_14036_(p.f_36080_, 0.0F, 1.0F);
        // A negative value marks no prior frame, so the bar starts at the real progress without
        // easing.
        if (this.xpShown < 0.0F) this.xpShown = target;
        // A large drop means a level rolled over, so the bar refills from empty instead of sliding
        // back.
        if (target < this.xpShown - 0.5F) this.xpShown = 0.0F;   // rolled over a level
        // Each frame closes a fifth of the remaining gap.
        this.xpShown += (target - this.xpShown) * 0.2F;
        if (this.xpLevelShown != level) { this.xpLevelShown = level; this.xpLevelAt = Util.m_137550_(); }
        // Level-up flash fades linearly over 900 ms after the shown level changes.
        float levelUp = Mth.m_14036_(1.0F - (Util.m_137550_() - this.xpLevelAt) / 900.0F, 0.0F, 1.0F);

        // Track, outline, teal corners - one bar.
        g.m_280509_(x, y, x + w, y + XP_H, TRACK);
        outline(g, x, y, w, XP_H, OUTLINE);
        int accent = -9449251;
        g.m_280509_(x + 1, y + 1, x + 4, y + 2, accent);
        g.m_280509_(x + 1, y + 1, x + 2, y + 4, accent);
        g.m_280509_(x + w - 4, y + XP_H - 2, x + w - 1, y + XP_H - 1, accent);
        g.m_280509_(x + w - 2, y + XP_H - 4, x + w - 1, y + XP_H - 1, accent);

        // The fill spans the inner width between the 1-pixel outline.
        int end = x + 1 + Math.round((w - 2) * this.xpShown);
        if (end > x + 1) {
            g.m_280024_(x + 1, y + 1, end, y + XP_H - 1, XP, XP_DEEP);
            g.m_280509_(x + 1, y + 1, end, y + 2, Ink.alpha(0xFFFFFF, 0.16F));
            g.m_280509_(x + 1, y + XP_H - 2, end, y + XP_H - 1, Ink.alpha(0x000000, 0.22F));
        }

        if (levelUp > 0.0F)
            g.m_280509_(x + 1, y + 1, x + w - 1, y + XP_H - 1, Ink.alpha(0xFFFFFF, levelUp * 0.30F));

        // Level 0 draws no number.
        if (level <= 0) return;
        String number = String.valueOf(level);
        int nx = x + (w - mc.f_91062_.m_92895_(number)) / 2, ny = y;
        // Eight offset copies in the outline colour frame the number before it is drawn on top.
        for (int ox = -1; ox <= 1; ox++)
            for (int oy = -1; oy <= 1; oy++)
                if (ox != 0 || oy != 0)
                    g.m_280056_(mc.f_91062_, number, nx + ox, ny + oy, OUTLINE, false);
        g.m_280056_(mc.f_91062_, number, nx, ny, levelUp > 0.4F ? 0xFFFFFFFF : XP_TEXT, false);
    }

    private static void outline(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.m_280509_(x, y, x + w, y + 1, c);
        g.m_280509_(x, y + h - 1, x + w, y + h, c);
        g.m_280509_(x, y, x + 1, y + h, c);
        g.m_280509_(x + w - 1, y, x + w, y + h, c);
    }
}
