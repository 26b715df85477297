/*
 * Edits a 24x16 clan flag held as a byte array of palette indices and sends a copy to the server
 * on save. Layout derives the cell size and the side column from the panel size, and both render
 * and the mouse handlers reuse those numbers for hit tests. Brush, fill, pattern, emblem and clear
 * each push a clone onto a bounded undo stack before changing the array, and undo swaps a snapshot
 * back in. A brush stroke is tracked from press through drag to release. When editing is not
 * allowed, every editing control is disabled and clicks on the canvas or palette are ignored.
 */
package com.velvarix.client.screen;

import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SClanFlag;
import com.velvarix.social.ClanFlag;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The clan flag design studio: a 24x16 pixel canvas with a brush, fill,
 * colour picker, and undo buffer, flanked by a palette, quick-set presets,
 * and a waving preview. Only players allowed to edit can change and submit it.
 */
@OnlyIn(Dist.CLIENT)
public class FlagEditorScreen extends Screen {
    private static final int PAD = 10;
    private static final int SWATCH = 14;
    private static final int BUTTON_H = 16;

    private final Screen parent;
    private final boolean canEdit;

    /**
     * Changed in place by the brush and fill, and replaced as a whole by undo and clear.
     */
    private byte[] flag;
    /**
     * Newest snapshot is at the head; each entry is a clone, so later edits never change it.
     */
    private final Deque<byte[]> undo = new ArrayDeque<>();
    private int primary = 2;        // left-click colour
    private int secondary = 0;      // right-click colour
    private enum Tool { BRUSH, FILL, PICK }
    private Tool tool = Tool.BRUSH;
    /**
     * The pattern and emblem indices advance modulo their list lengths, so starting at -1 makes
     * the first press apply entry 0.
     */
    private int pattern = -1;       // -1 = no pattern applied yet
    private int emblem = -1;

    private int panelX, panelY, panelW, panelH;
    private int cell;
    private int canvasX, canvasY;
    private int paletteY;
    private int sideX, sideW;

    public FlagEditorScreen(Screen parent, byte[] current, boolean canEdit) {
        super(Component.m_237115_("company.velvarix.flag.title"));
        this.parent = parent;
        this.canEdit = canEdit;
        // A valid incoming flag is cloned so edits never touch the caller's array; anything
        // invalid starts from a blank flag.
        this.flag = ClanFlag.valid(current) ? current.clone() : ClanFlag.blank(11);
    }

    @Override
    protected void m_7856_() {
        panelW = Math.min(f_96543_ - 16, 440);
        panelH = Math.min(f_96544_ - 40, 270);
        panelX = (f_96543_ - panelW) / 2;
        panelY = Logo.fitTop(f_96544_, panelH);

        // The cell size is limited by both 58% of the panel width and the height left for the
        // canvas, with a minimum of 4 px. For a 440x270 panel: min(255 / 24, 206 / 16) = min(10,
        // 12) = 10, giving a 240x160 canvas.
        cell = Math.max(4, Math.min((int) (panelW * 0.58f) / 24, (panelH - 64) / 16));
        canvasX = panelX + PAD;
        canvasY = panelY + 28;
        sideX = canvasX + cell * 24 + 12;
        // The side column takes the rest of the panel; with a 440-wide panel and 10 px cells,
        // sideW = 440 - 10 - 10 - 252 = 168.
        sideW = panelX + panelW - PAD - sideX;
        paletteY = canvasY + 12;

        // The tool row starts below the 4x4 palette (4 rows of 17 px) plus a 6 px gap; addTool
        // repeats this formula.
        int toolsY = paletteY + (SWATCH + 3) * 4 + 6;
        int third = (sideW - 4) / 3;
        addTool(Tool.BRUSH, "company.velvarix.flag.brush", sideX, third);
        addTool(Tool.FILL, "company.velvarix.flag.fill", sideX + third + 2, third);
        addTool(Tool.PICK, "company.velvarix.flag.pick", sideX + (third + 2) * 2, sideW - (third + 2) * 2);

        int half = (sideW - 3) / 2;
        int presetY = toolsY + BUTTON_H + 5;
        m_142416_(new OceanButton(sideX, presetY, half, BUTTON_H,
                Component.m_237115_("company.velvarix.flag.pattern"), b -> {
            push();
            pattern = (pattern + 1) % ClanFlag.PATTERNS.length;
            ClanFlag.pattern(flag, pattern, primary, secondary);
        }).noIcon()).f_93623_ = canEdit;
        m_142416_(new OceanButton(sideX + half + 3, presetY, sideW - half - 3, BUTTON_H,
                Component.m_237115_("company.velvarix.flag.emblem"), b -> {
            push();
            emblem = (emblem + 1) % ClanFlag.EMBLEMS.length;
            ClanFlag.emblem(flag, emblem, primary);
        }).noIcon()).f_93623_ = canEdit;

        int footY = panelY + panelH - PAD - BUTTON_H;
        int bw = (panelW - PAD * 2 - 9) / 4;
        m_142416_(new OceanButton(panelX + PAD, footY, bw, BUTTON_H,
                Component.m_237115_("company.velvarix.flag.undo"), b -> {
            // Undo does nothing once the stack is empty; an edit that follows it pushes a fresh
            // snapshot.
            if (!undo.isEmpty()) flag = undo.pop();
        }).noIcon()).f_93623_ = canEdit;
        m_142416_(new OceanButton(panelX + PAD + (bw + 3), footY, bw, BUTTON_H,
                Component.m_237115_("company.velvarix.flag.clear"), b -> {
            push();
            // Clear fills the whole flag with the right-click colour.
            flag = ClanFlag.blank(secondary);
        }).noIcon()).f_93623_ = canEdit;
        m_142416_(new OceanButton(panelX + PAD + (bw + 3) * 2, footY, bw, BUTTON_H,
                Component.m_237115_("company.velvarix.flag.save"), b -> {
            // A clone is sent so that nothing done to this array afterwards changes what was sent.
            FCNetwork.toServer(new C2SClanFlag(flag.clone()));
            m_7379_();
        }).noIcon().tinted(0xFF74D69A)).f_93623_ = canEdit;
        m_142416_(new OceanButton(panelX + PAD + (bw + 3) * 3, footY,
                panelW - PAD * 2 - (bw + 3) * 3, BUTTON_H,
                Component.m_237115_("gui.back"), b -> m_7379_()).noIcon());
    }

    private void addTool(Tool which, String key, int x, int w) {
        // Must stay equal to toolsY in the layout method, or the tool buttons would drift from the
        // preset row below them.
        int y = paletteY + (SWATCH + 3) * 4 + 6;
        OceanButton button = new OceanButton(x, y, w, BUTTON_H, Component.m_237115_(key),
                b -> { tool = which; m_232761_(); }).noIcon();
        if (tool == which) button.tinted(0xFF6FD0DD);
        button.f_93623_ = canEdit;
        m_142416_(button);
    }

    private void push() {
        undo.push(flag.clone());
        // The oldest snapshot is dropped at the tail, so at most 40 undo steps are kept.
        if (undo.size() > 40) undo.removeLast();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, panelX, panelY, panelW, panelH);
        Logo.crown(g, panelX + panelW / 2, panelY);
        g.m_280614_(f_96547_, m_96636_(), panelX + PAD, panelY + PAD, 0xFFFFFFFF, false);

        // Canvas
        int cw = cell * 24;
        int ch = cell * 16;
        // One-pixel frame around the canvas.
        g.m_280509_(canvasX - 1, canvasY - 1, canvasX + cw + 1, canvasY + ch + 1, 0xFF24303F);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 24; x++) {
                int colour = 0xFF000000 | ClanFlag.PALETTE[ClanFlag.get(flag, x, y)];
                g.m_280509_(canvasX + x * cell, canvasY + y * cell,
                        canvasX + (x + 1) * cell, canvasY + (y + 1) * cell, colour);
            }
        }
        // Faint grid lines are drawn only when cells are at least 6 px; smaller cells would be
        // mostly line.
        if (cell >= 6) {
            for (int x = 1; x < 24; x++) {
                g.m_280509_(canvasX + x * cell, canvasY, canvasX + x * cell + 1, canvasY + ch, 0x18000000);
            }
            for (int y = 1; y < 16; y++) {
                g.m_280509_(canvasX, canvasY + y * cell, canvasX + cw, canvasY + y * cell + 1, 0x18000000);
            }
        }
        // Hover ring
        int hx = (mouseX - canvasX) / Math.max(1, cell);
        int hy = (mouseY - canvasY) / Math.max(1, cell);
        if (canEdit && mouseX >= canvasX && mouseY >= canvasY && hx < 24 && hy < 16) {
            int x0 = canvasX + hx * cell;
            int y0 = canvasY + hy * cell;
            g.m_280509_(x0, y0, x0 + cell, y0 + 1, 0xFFFFFFFF);
            g.m_280509_(x0, y0 + cell - 1, x0 + cell, y0 + cell, 0xFFFFFFFF);
            g.m_280509_(x0, y0, x0 + 1, y0 + cell, 0xFFFFFFFF);
            g.m_280509_(x0 + cell - 1, y0, x0 + cell, y0 + cell, 0xFFFFFFFF);
        }

        // Palette, with the two drawing colours shown big beside it
        g.m_280614_(f_96547_, Component.m_237115_("company.velvarix.flag.colours"),
                sideX, canvasY, 0xFF9DB0C0, false);
        for (int i = 0; i < 16; i++) {
            int sx = sideX + (i % 4) * (SWATCH + 3);
            int sy = paletteY + (i / 4) * (SWATCH + 3);
            // White marks the left-click colour and light blue the right-click colour; if both are
            // the same index, white wins.
            int ring = i == primary ? 0xFFFFFFFF : i == secondary ? 0xFF8FD3E8 : 0xFF24303F;
            g.m_280509_(sx - 1, sy - 1, sx + SWATCH + 1, sy + SWATCH + 1, ring);
            g.m_280509_(sx, sy, sx + SWATCH, sy + SWATCH, 0xFF000000 | ClanFlag.PALETTE[i]);
        }
        int chosenX = sideX + (SWATCH + 3) * 4 + 6;
        // The large two-colour preview is drawn only if its 30 px fit inside the side column.
        if (chosenX + 30 <= sideX + sideW) {
            g.m_280509_(chosenX + 8, paletteY + 8, chosenX + 30, paletteY + 30, 0xFF8FD3E8); // secondary behind
            g.m_280509_(chosenX + 9, paletteY + 9, chosenX + 29, paletteY + 29, 0xFF000000 | ClanFlag.PALETTE[secondary]);
            g.m_280509_(chosenX - 1, paletteY - 1, chosenX + 21, paletteY + 21, 0xFFFFFFFF); // primary in front
            g.m_280509_(chosenX, paletteY, chosenX + 20, paletteY + 20, 0xFF000000 | ClanFlag.PALETTE[primary]);
        }

        // Places the hint below the palette and the tool and preset rows; the height it uses then
        // positions the waving preview.
        int hintY = paletteY + 68 + 6 + 42 + 2;
        int used = Layout.drawWrapped(g, f_96547_, Component.m_237115_(
                        canEdit ? "company.velvarix.flag.hint" : "company.velvarix.flag.view_only"),
                sideX, hintY, sideW, 4, 0xFF9DB0C0);

        // Waving preview: the flag's own colours, each column offset by a sine wave
        waving(g, sideX, hintY + used + 8, partialTick);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void waving(GuiGraphics g, int x, int y, float partialTick) {
        // Preview pixel size from the side width, from 1 to 3; sideW = 168 gives (160 / 24) = 6,
        // clamped to 3.
        int px = Math.max(1, Math.min(3, (sideW - 8) / 24));
        int bottom = panelY + panelH - PAD - BUTTON_H - 6;
        // The preview is skipped when it would overlap the footer buttons.
        if (y + 16 * px + 6 > bottom) return;
        // Uses the player's tick count plus partial tick for smooth motion, and a fixed 0 when
        // there is no player.
        float time = (f_96541_.f_91074_ == null ? 0 : f_96541_.f_91074_.f_19797_) + partialTick;
        g.m_280509_(x, y - 2, x + 2, y + 16 * px + 14, 0xFF7A5230); // the pole
        for (int cx = 0; cx < 24; cx++) {
            // The amplitude grows with the column, so column 0 stays at the pole and column 23
            // moves by up to about 3 px.
            int wave = Math.round(Mth.m_14031_(time * 0.25f - cx * 0.5f)
                    * (cx / 24f) * 3);
            for (int cy = 0; cy < 16; cy++) {
                int colour = 0xFF000000 | ClanFlag.PALETTE[ClanFlag.get(flag, cx, cy)];
                g.m_280509_(x + 2 + cx * px, y + cy * px + wave,
                        x + 2 + (cx + 1) * px, y + (cy + 1) * px + wave, colour);
            }
        }
    }

    // -------- drawing --------

    private int painting = -1; // button currently held for drag-paint

    /**
     * Returns null outside the 24x16 grid; the negative side is checked before dividing, since
     * truncation would map it to cell 0.
     */
    private int[] cellAt(double mouseX, double mouseY) {
        if (mouseX < canvasX || mouseY < canvasY) return null;
        int x = (int) ((mouseX - canvasX) / cell);
        int y = (int) ((mouseY - canvasY) / cell);
        return x < 24 && y < 16 ? new int[]{x, y} : null;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons never paint onto the canvas behind them.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        // Only left (0) and right (1) clicks edit, and only when editing is allowed.
        if (!canEdit || (button != 0 && button != 1)) return false;

        // Palette picks set the active colour for that mouse button
        for (int i = 0; i < 16; i++) {
            int sx = sideX + (i % 4) * (SWATCH + 3);
            int sy = paletteY + (i / 4) * (SWATCH + 3);
            if (mouseX >= sx && mouseX < sx + SWATCH && mouseY >= sy && mouseY < sy + SWATCH) {
                if (button == 0) primary = i; else secondary = i;
                return true;
            }
        }

        int[] at = cellAt(mouseX, mouseY);
        if (at == null) return false;
        int colour = button == 0 ? primary : secondary;
        switch (tool) {
            case PICK -> {
                int picked = ClanFlag.get(flag, at[0], at[1]);
                // Picking reads a colour without changing the flag, so no undo snapshot is pushed.
                if (button == 0) primary = picked; else secondary = picked;
            }
            case FILL -> { push(); fill(at[0], at[1], colour); }
            // The snapshot is pushed once at press time, so a whole dragged brush stroke undoes in
            // one step.
            default -> { push(); painting = button; ClanFlag.set(flag, at[0], at[1], colour); }
        }
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dragging paints only with the button that started a brush stroke; dragging off the
        // canvas just skips those cells.
        if (painting == button && tool == Tool.BRUSH) {
            int[] at = cellAt(mouseX, mouseY);
            if (at != null) ClanFlag.set(flag, at[0], at[1], button == 0 ? primary : secondary);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Ends the stroke only for the button that started it.
        if (painting == button) painting = -1;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /** Iterative flood fill keyed on the clicked cell's colour. */
    private void fill(int x, int y, int colour) {
        int from = ClanFlag.get(flag, x, y);
        // When the target already has the new colour, nothing would change, and the filled cells
        // would keep matching and being pushed forever.
        if (from == colour) return;
        // An explicit stack instead of recursion; neighbours off the grid or of another colour are
        // dropped when popped.
        Deque<int[]> todo = new ArrayDeque<>();
        todo.push(new int[]{x, y});
        while (!todo.isEmpty()) {
            int[] p = todo.pop();
            if (p[0] < 0 || p[1] < 0 || p[0] >= 24 || p[1] >= 16) continue;
            if (ClanFlag.get(flag, p[0], p[1]) != from) continue;
            ClanFlag.set(flag, p[0], p[1], colour);
            todo.push(new int[]{p[0] + 1, p[1]});
            todo.push(new int[]{p[0] - 1, p[1]});
            todo.push(new int[]{p[0], p[1] + 1});
            todo.push(new int[]{p[0], p[1] - 1});
        }
    }

    /**
     * Closing returns to the parent screen without saving.
     */
    @Override
    public void m_7379_() { f_96541_.m_91152_(parent); }

    @Override
    public boolean m_7043_() { return false; }
}
