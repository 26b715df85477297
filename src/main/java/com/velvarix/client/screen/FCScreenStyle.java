package com.velvarix.client.screen;

import com.velvarix.client.widget.Batch;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.fish.FishStack;
import com.velvarix.fish.Rarity;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.TackleItem;
import com.velvarix.sea.SeaSpot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The VelvaRix screen look: shared colours, metrics and drawing helpers for the screens. */
@OnlyIn(Dist.CLIENT)
public final class FCScreenStyle {
    public static final int PANEL = 0xFF0E141D;
    public static final int PANEL_EDGE = 0xFF24303F;
    public static final int PANEL_INNER = 0xFF0A1017;
    public static final int SLOT = 0xFF04070A;
    public static final int SLOT_EDGE = 0xFF24303F;

    public static final int TEXT = 0xE9F1F6;
    public static final int TEXT_DIM = 0x9DB0C0;
    public static final int TEXT_FAINT = 0x6C7F91;
    public static final int ACCENT = 0x6FD0DD;
    public static final int COIN = 0xF5C542;
    public static final int COIN_DIM = 0x7A6634;
    public static final int FISHER = 0xE58CFF;
    public static final int FISHER_DIM = 0x6E5A80;
    public static final int GOOD = 0x74D69A;
    public static final int BAD = 0xF0737F;

    public static final int PIP_ON = 0xFF6FD0DD;
    public static final int PIP_OFF = 0xFF24303F;

    public static final int ROW_GAP = 4;
    public static final int NEUTRAL = 0x4C6076;
    public static final int LINE = 9;
    public static final int LINE_STRIDE = 12;
    public static final int PIP_STRIDE = 7;

    private FCScreenStyle() {}

    /** Top edge for a panel of {@code panelHeight}: vertically centred but never above {@code minTop}, and tall panels slide up to fit. A panel taller than the screen draws near the top edge (never negative). */
    public static int topFor(int screenHeight, int panelHeight, int minTop) {
        // Worked example: a 200px screen, a 120px panel and minTop 10 give centred 40 and lowest
        // 76, so the panel's top is 40. A 300px panel on the same screen gives lowest -104, which
        // is raised to 2, so the top is 2.
        int centred = Math.max(minTop, (screenHeight - panelHeight) / 2);
        int lowest = screenHeight - panelHeight - ROW_GAP;
        // The outer and inner floors of 2 keep the top on screen even when the panel is taller
        // than the screen.
        return Math.max(2, Math.min(centred, Math.max(2, lowest)));
    }

    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        Surface.panel(g, x, y, w, h);
    }

    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        Surface.well(g, x, y, w, h);
    }

    public static void slot(GuiGraphics g, int x, int y) {
        Surface.slot(g, x, y);
    }

    public static void slotHover(GuiGraphics g, int x, int y) {
        // The ring starts one pixel up and left and is 18px wide, so it sits just outside a 16px
        // item area on the 18px slot pitch that slotGrid uses.
        Surface.keyline(g, x - 1, y - 1, 18, 18, PIP_ON);
    }

    public static void slotGrid(GuiGraphics g, int x, int y, int cols, int rows) {
        // Every slot in the grid is drawn inside one Batch.draw call instead of one call per slot.
        Batch.draw(g, () -> {
            for (int row = 0; row < rows; row++)
                for (int col = 0; col < cols; col++)
                    Surface.slot(g, x + col * 18, y + row * 18);
        });
    }

    public static void playerInventory(GuiGraphics g, int x, int y) {
        Batch.draw(g, () -> {
            slotGrid(g, x, y, 9, 3);
            // The hotbar row starts 58px below the top of the main grid. Three rows of 18px take
            // 54px, which leaves a 4px gap.
            slotGrid(g, x, y + 58, 9, 1);
        });
    }

    /** A group/section header: title over an accent keyline spanning {@code w}. */
    public static void header(GuiGraphics g, Font font, net.minecraft.network.chat.Component title,
                              int x, int y, int w) {
        Surface.section(g, font, title, x, y, w, ACCENT);
    }

    /** A rarity-tinted body plate with a left accent stripe. {@code tint} is an opaque RGB; {@code dim} mutes the stripe. */
    public static void tierRow(GuiGraphics g, int x, int y, int w, int h, int tint, boolean hovered, boolean picked, boolean dim) {
        // The alpha byte is forced to opaque. Any high bits in tint are ORed in as they are and
        // are not masked here, unlike in buttonRow.
        int solid = 0xFF000000 | tint;
        Surface.card(g, x, y, w, h, solid, hovered ? 1f : 0f, picked);
        g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, dim ? Ink.alpha(solid, 0.45f) : solid);
    }

    /**
     * A flat clickable pill: tinted card, a highlight line along the top, a drop shadow and a recessed bottom. The pill lifts 1px while hovered and sinks 1px while the pointer is held. Returns that shift so the caller can move its label along. {@code dim} mutes the top highlight.
     */
    public static int buttonRow(GuiGraphics g, int x, int y, int w, int h, int tint, boolean hovered, boolean picked, boolean dim) {
        return buttonRow(g, x, y, w, h, tint, hovered, picked, dim, true);
    }

    /** {@link #buttonRow} with the trailing chevron optional. */
    public static int buttonRow(GuiGraphics g, int x, int y, int w, int h, int tint, boolean hovered, boolean picked, boolean dim, boolean chevron) {
        // The tint's own alpha byte is discarded and replaced with an opaque one, so a translucent
        // tint still draws a solid pill.
        int solid = 0xFF000000 | (tint & 0xFFFFFF);
        // Held means the mouse is over the pill and the button is down. A press that starts
        // elsewhere and is dragged over the pill also counts as held.
        boolean held = hovered && Minecraft.m_91087_().f_91067_.m_91560_();
        // The shift is +1 (sinks) while held, -1 (lifts) while only hovered, and 0 otherwise. It
        // is returned so the label moves with the pill.
        int shift = held ? 1 : (hovered ? -1 : 0);
        int top = y + shift;
        // The shadow is drawn at the unshifted y, so it stays put while the pill moves above it.
        // That is what makes the pill look like it lifts and sinks.
        g.m_280509_(x + 1, y + h, x + w - 1, y + h + 1, 0x66000000);
        Surface.card(g, x, top, w, h, solid, hovered ? 1f : 0f, picked);
        g.m_280509_(x + 2, top + h - 2, x + w - 2, top + h - 1,
                held ? 0x22000000 : 0x55000000);
        g.m_280509_(x + 2, top + 1, x + w - 2, top + 2,
                dim ? Ink.alpha(solid, 0.35f)
                        : (hovered ? Ink.alpha(Ink.lighten(solid, 0.2f), 0.95f)
                        : Ink.alpha(solid, 0.75f)));
        if (chevron) {
            net.minecraft.client.gui.Font font = Minecraft.m_91087_().f_91062_;
            // The chevron sits 9px in from the right edge, and (h - 8) / 2 centres an 8px-tall
            // glyph in the plate.
            g.m_280056_(font, "\u203A", x + w - 9, top + (h - 8) / 2,
                    hovered ? Ink.solid(solid) : 0xFF46586A, false);
        }
        return shift;
    }

    /** The rarity of {@code stack}, or {@code null} for an empty stack or a non-tiered item. */
    public static Rarity tierOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        net.minecraft.world.item.Item item = stack.m_41720_();
        // A fish is stamped into a stack, not a class, so its rarity lives on the stack.
        if (FishStack.isFish(stack)) return FishStack.rarity(stack);
        if (item instanceof FishingRodItem rod) return rod.tier().tier();
        if (item instanceof TackleItem.Line line) return line.type().tier();
        if (item instanceof TackleItem.Hook hook) return hook.type().tier();
        if (item instanceof TackleItem.Bait bait) return bait.type().tier();
        return null;
    }

    /** The tint a stack's rarity gives it, or {@link #NEUTRAL} for a non-tiered stack. */
    public static int tintOf(ItemStack stack) {
        Rarity tier = tierOf(stack);
        return tier == null ? NEUTRAL : tier.tint();
    }

    /** Top of the first line when a two-line block (at {@link #LINE_STRIDE}) is vertically centred in a {@code plateHeight} plate. */
    public static int twoLineTop(int plateHeight) {
        // The block is LINE_STRIDE + LINE = 21px tall. A 30px plate gives a top of 4. Any plate
        // under 21px gives 0 rather than a negative offset.
        return Math.max(0, (plateHeight - (LINE_STRIDE + LINE)) / 2);
    }

    /** Draw a gauge of {@code total} pip beads with {@code filled} of them lit. */
    public static void pips(GuiGraphics g, int x, int y, int filled, int total) {
        for (int i = 0; i < total; i++)
            bead(g, x + i * PIP_STRIDE, y, 5, i < filled ? PIP_ON : PIP_OFF, i < filled);
    }

    /** One beaded pip: a square with the corners knocked off, a centred {@code colour} core, and on a lit one a lighter top, darker bottom and a pale top-left glint. {@code size} is the bead's side. */
    public static void bead(GuiGraphics g, int x, int y, int size, int colour, boolean lit) {
        int dark = SLOT;
        // Two crossing dark rectangles, one taller and one wider, form a border with its corners
        // cut. The border spills 1px outside the size box on each side.
        g.m_280509_(x, y - 1, x + size, y + size + 1, dark);
        g.m_280509_(x - 1, y, x + size + 1, y + size, dark);
        g.m_280509_(x + 1, y, x + size - 1, y + size, colour);
        g.m_280509_(x, y + 1, x + size, y + size - 1, colour);
        if (lit) {
            g.m_280509_(x + 1, y, x + size - 1, y + 1, Ink.lighten(colour, 0.45f));
            g.m_280509_(x + 1, y + size - 1, x + size - 1, y + size, Ink.darken(colour, 0.30f));
            g.m_280509_(x + 1, y + 1, x + 2, y + 2, 0x99FFFFFF);
        }
    }

    /** Width of a {@link #pips} run of {@code total} pips (5px beads on a {@link #PIP_STRIDE} pitch), for right-anchoring. */
    public static int pipsWidth(int total) {
        // Worked example: 3 pips give 2 * 7 + 5 = 19px. The last bead adds only its 5px width, not
        // a full stride. The 1px dark border that bead draws outside the box is not counted.
        return total <= 0 ? 0 : (total - 1) * PIP_STRIDE + 5;
    }

    /** Difficulty read: three pips lit up to {@code level}, coloured by that level's tier (clamped 1..3). */
    public static void difficultyPips(GuiGraphics g, int x, int y, int level) {
        // Only the colour lookup is clamped to 1..3. The lit count still uses the raw level, so a
        // level of 0 or below lights nothing, and a level above 3 lights all three.
        int colour = SeaSpot.tierColour(Math.max(1, Math.min(3, level)));
        for (int i = 0; i < 3; i++) {
            boolean on = i < level;
            bead(g, x + i * PIP_STRIDE, y, 5, on ? colour : PIP_OFF, on);
        }
    }

    /** Larger difficulty read: the same three beads, centred on {@code centreX} over a translucent dark backing. */
    public static void difficultyPipsLarge(GuiGraphics g, int centreX, int y, int level) {
        final int size = 6;
        final int stride = size + 3;
        int colour = SeaSpot.tierColour(Math.max(1, Math.min(3, level)));
        // The run is stride * 2 + size = 24px wide, so the first bead starts 12px left of centreX.
        int x = centreX - (stride * 2 + size) / 2;
        // The backing pads the run by 3px on every side, which also covers the 1px border each
        // bead draws outside its box.
        g.m_280509_(x - 3, y - 3, x + stride * 2 + size + 3, y + size + 3, Ink.alpha(SLOT, 0.75f));
        for (int i = 0; i < 3; i++) {
            boolean on = i < level;
            bead(g, x + i * stride, y, size, on ? colour : PIP_OFF, on);
        }
    }

    /** A right-anchored {@link #pips} gauge ending at {@code right}. */
    public static void pipsRight(GuiGraphics g, int right, int y, int filled, int total) {
        pips(g, right - pipsWidth(total), y, filled, total);
    }

    /** Label + value block: muted micro label, then the value in {@code valueColour}. Callers own colour policy; this draws only. */
    public static void stat(GuiGraphics g, Font font, net.minecraft.network.chat.Component label,
                            net.minecraft.network.chat.Component value, int x, int y, int w, int valueColour) {
        // The value line starts 10px below the label.
        Layout.tracked(g, font, label, x, y, w, TEXT_FAINT, 1);
        Layout.drawLeft(g, font, value, x, y + 10, w, valueColour);
    }
}
