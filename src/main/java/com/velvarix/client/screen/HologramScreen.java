/*
 * Lets the player browse the hologram boards held by ClientHolograms and edit one of them, with a
 * list on the left and an editor on the right. The chosen board's id is kept in a static field, so
 * reopening the screen returns to it. Its typed lines live in the lines array and its other
 * settings in the draft record. The scale, gap, style and flag buttons replace the draft after
 * first folding in the typed text, then rebuild every widget. Each rebuild reruns init, which
 * keeps the draft while its id still matches the selection and reloads it otherwise. Each tick
 * compares the client list by reference with the list the layout was built from, and a new list
 * brings a rebuild.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ClientHolograms;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.location.Hologram;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SHologramEdit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The hologram panel: every board the server lists on the left, the chosen one's editor on the
 * right. Edits are kept here as a draft until saved; adding, moving, deleting and clearing go to
 * the server at once. The server checks the permission and sends the new list back, which this
 * screen picks up as it arrives.
 */
@OnlyIn(Dist.CLIENT)
public class HologramScreen extends Screen {
    private static final int PAD = 10;
    private static final int ROW_H = 18;
    private static final int LIST_W = 150;

    /** The id of the board being edited, kept across reopenings; 0 for none. */
    private static int selectedId;

    /**
     * The panel's rectangle in screen pixels, worked out again on every init.
     */
    private int px, py, pw, ph;
    /**
     * Index of the first board shown in the list; the wheel moves it one row per notch.
     */
    private int scroll;
    /** The list the layout was built from, to notice a new one. */
    private List<Hologram> built = List.of();

    // The draft of the chosen board.
    private Hologram draft;
    /**
     * Typed text for each line slot. The array outlives rebuilds, so new edit boxes start from
     * what was typed rather than from the board.
     */
    private final String[] lines = new String[Hologram.MAX_LINES];
    /**
     * Every edit box of the current layout. Tick uses it to tick them, and render uses it to draw
     * a well behind each one.
     */
    private final List<EditBox> boxes = new ArrayList<>();
    private EditBox colour;

    public HologramScreen() {
        super(Component.m_237115_("hologram.velvarix.panel.title"));
    }

    @Override
    protected void m_7856_() {
        // Rebuilds come through init as well, so the boxes from the old layout are dropped before
        // new ones are added.
        boxes.clear();
        built = ClientHolograms.all();
        // The panel is capped at 480 by 290 and keeps an 8 pixel margin at each side of narrow
        // screens.
        pw = Math.min(f_96543_ - 16, 480);
        ph = Math.min(f_96544_ - 40, 290);
        px = (f_96543_ - pw) / 2;
        py = Logo.fitTop(f_96544_, ph);

        // The chosen board, if it still exists; a fresh choice loads its draft.
        Hologram chosen = ClientHolograms.byId(selectedId);
        if (chosen == null) {
            draft = null;
        } else if (draft == null || draft.id() != chosen.id()) {
            load(chosen);
        }

        int listX = px + PAD;
        int by = py + ph - PAD - 18;
        // The add and clear buttons share the list's width. With LIST_W at 150, each is (150 - 4)
        // / 2 = 73 pixels wide with a 4 pixel gap.
        m_142416_(new OceanButton(listX, by, (LIST_W - 4) / 2, 18,
                Component.m_237115_("hologram.velvarix.panel.add"),
                b -> FCNetwork.toServer(C2SHologramEdit.add())).noIcon().tinted(0xFF74D69A));
        m_142416_(new OceanButton(listX + (LIST_W + 4) / 2, by, (LIST_W - 4) / 2, 18,
                Component.m_237115_("hologram.velvarix.panel.clear"),
                b -> ConfirmScreen.ask(this, Component.m_237115_("hologram.velvarix.panel.clear_ask"), List.of(),
                        () -> FCNetwork.toServer(C2SHologramEdit.clear()))).noIcon().danger());

        if (draft != null) editor();
    }

    /** The editor's widgets for the draft. */
    private void editor() {
        int x = editX();
        int w = editW();
        int y = py + 30;
        for (int i = 0; i < Hologram.MAX_LINES; i++) {
            // The loop variable changes each pass, so the responder lambda needs its own copy of
            // the slot index.
            int index = i;
            EditBox box = field(x, y, w, Hologram.MAX_LINE_LENGTH, lines[i], "hologram.velvarix.panel.line");
            box.m_94151_(text -> lines[index] = text);
            y += 20;
        }
        y += 4;
        // The editor splits into three columns with 4 pixel gaps. With w at 300, third is 97, and
        // the last button takes 300 - 202 = 98 so the row fills exactly.
        int third = (w - 8) / 3;
        m_142416_(new OceanButton(x, y, third, 16,
                Component.m_237110_("hologram.velvarix.panel.scale", String.format(Locale.ROOT, "%.1f", draft.scale())),
                b -> change(draft.scale() + (m_96638_() ? -0.1F : 0.1F), draft.gap())).noIcon().subtle());
        m_142416_(new OceanButton(x + third + 4, y, third, 16,
                Component.m_237110_("hologram.velvarix.panel.gap", String.format(Locale.ROOT, "%.2f", draft.gap())),
                b -> change(draft.scale(), draft.gap() + (m_96638_() ? -0.05F : 0.05F))).noIcon().subtle());
        m_142416_(new OceanButton(x + (third + 4) * 2, y, w - (third + 4) * 2, 16,
                Component.m_237115_(draft.style().translationKey()),
                b -> restyle(draft.style().next())).noIcon().subtle());
        y += 20;
        // The colour is typed as six hex digits. It is read back only when edited() builds the
        // record.
        colour = field(x, y, third, 6, String.format(Locale.ROOT, "%06X", draft.colour()), "hologram.velvarix.panel.colour");
        m_142416_(new OceanButton(x + third + 4, y, third, 16,
                Component.m_237115_(draft.shadow() ? "hologram.velvarix.panel.shadow_on" : "hologram.velvarix.panel.shadow_off"),
                b -> flags(!draft.shadow(), draft.background())).noIcon().subtle());
        m_142416_(new OceanButton(x + (third + 4) * 2, y, w - (third + 4) * 2, 16,
                Component.m_237115_(draft.background() ? "hologram.velvarix.panel.back_on" : "hologram.velvarix.panel.back_off"),
                b -> flags(draft.shadow(), !draft.background())).noIcon().subtle());

        int by = py + ph - PAD - 18;
        // The bottom row has four buttons. With w at 300, quarter is (300 - 12) / 4 = 72, and the
        // last button takes what remains.
        int quarter = (w - 12) / 4;
        // The id is captured now, so delete and move target this board even if the draft changes
        // before the click.
        int id = draft.id();
        m_142416_(new OceanButton(x, by, quarter, 18, Component.m_237115_("hologram.velvarix.panel.delete"),
                b -> ConfirmScreen.ask(this, Component.m_237110_("hologram.velvarix.panel.delete_ask", draft.label()),
                        List.of(), () -> {
                            FCNetwork.toServer(C2SHologramEdit.delete(id));
                            // Clearing the selection means the next init finds no chosen board and
                            // shows the pick prompt.
                            selectedId = 0;
                            draft = null;
                        })).noIcon().danger());
        m_142416_(new OceanButton(x + quarter + 4, by, quarter, 18, Component.m_237115_("hologram.velvarix.panel.move"),
                b -> FCNetwork.toServer(C2SHologramEdit.moveHere(id))).noIcon().subtle());
        m_142416_(new OceanButton(x + (quarter + 4) * 2, by, quarter, 18, Component.m_237115_("gui.done"),
                b -> m_7379_()).noIcon().subtle());
        m_142416_(new OceanButton(x + (quarter + 4) * 3, by, w - (quarter + 4) * 3, 18,
                Component.m_237115_("hologram.velvarix.panel.save"),
                b -> FCNetwork.toServer(C2SHologramEdit.update(edited()))).noIcon().tinted(0xFF74D69A));
    }

    private EditBox field(int x, int y, int w, int max, String value, String hint) {
        EditBox box = new EditBox(f_96547_, x + 4, y + 4, w - 8, 10, Component.m_237119_());
        // The edit box draws no border of its own. Render paints a well and keyline 4 pixels
        // outside it, which is why the box is inset by 4.
        box.m_94182_(false);
        box.m_94199_(max);
        box.m_94144_(value == null ? "" : value);
        box.m_94202_(0xFFE9F1F6);
        box.m_257771_(Component.m_237115_(hint).m_130938_(s -> s.m_178520_(0x6C7F91)));
        boxes.add(box);
        // The box is registered both in boxes and as a screen widget, so it is ticked, drawn and
        // receives input.
        return m_142416_(box);
    }

    /** Takes a board as the draft. */
    private void load(Hologram board) {
        draft = board;
        // Slots past the board's line count are filled with empty strings, so no text from an
        // earlier board is left behind.
        for (int i = 0; i < lines.length; i++) lines[i] = i < board.lines().size() ? board.lines().get(i) : "";
    }

    /** The draft with the typed lines and colour; blank lines at the end are dropped. */
    private Hologram edited() {
        List<String> text = new ArrayList<>();
        for (String line : lines) text.add(line == null ? "" : line);
        while (text.size() > 1 && text.get(text.size() - 1).isBlank()) text.remove(text.size() - 1);
        int rgb = draft.colour();
        if (colour != null) {
            try {
                // The text is parsed as base 16, so "FF8800" becomes 0xFF8800.
                rgb = Integer.parseInt(colour.m_94155_().trim(), 16);
            } catch (NumberFormatException ignored) {
                // An unreadable colour keeps the board's own.
            }
        }
        return new Hologram(draft.id(), draft.dimension(), draft.x(), draft.y(), draft.z(), text,
                draft.scale(), draft.gap(), rgb, draft.shadow(), draft.background(), draft.style());
    }

    private void change(float scale, float gap) {
        // The draft is taken through edited() first so typed lines and colour are not lost when
        // the rebuild recreates the boxes.
        Hologram now = edited();
        draft = new Hologram(now.id(), now.dimension(), now.x(), now.y(), now.z(), now.lines(), scale, gap,
                now.colour(), now.shadow(), now.background(), now.style());
        m_232761_();
    }

    private void restyle(Hologram.Style style) {
        Hologram now = edited();
        draft = new Hologram(now.id(), now.dimension(), now.x(), now.y(), now.z(), now.lines(), now.scale(),
                now.gap(), now.colour(), now.shadow(), now.background(), style);
        m_232761_();
    }

    private void flags(boolean shadow, boolean background) {
        Hologram now = edited();
        draft = new Hologram(now.id(), now.dimension(), now.x(), now.y(), now.z(), now.lines(), now.scale(),
                now.gap(), now.colour(), shadow, background, now.style());
        m_232761_();
    }

    private int editX() {
        return px + PAD + LIST_W + PAD;
    }

    private int editW() {
        return pw - PAD * 3 - LIST_W;
    }

    private int listTop() {
        return py + 30;
    }

    private int rowsShown() {
        // Rows fit between the list top and the bottom buttons, and there is always at least one.
        // With ph at 290 this gives (290 - 10 - 24 - 30) / 18 = 12 rows.
        return Math.max(1, (py + ph - PAD - 24 - listTop()) / ROW_H);
    }

    @Override
    public void m_86600_() {
        for (EditBox box : boxes) box.m_94120_();
        // A new list from the server rebuilds the layout. The typed draft of the chosen board is
        // kept; its place follows the server's copy, which a move changes.
        if (ClientHolograms.all() != built) {
            Hologram server = draft == null ? null : ClientHolograms.byId(draft.id());
            // If the board is gone from the server's list, the draft is left alone here. Init then
            // finds no board for the selected id and drops the draft.
            if (server != null) draft = edited().movedTo(server.x(), server.y(), server.z());
            m_232761_();
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets take clicks first, so only clicks they ignore reach the list.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        List<Hologram> all = ClientHolograms.all();
        int x = px + PAD;
        if (mouseX < x || mouseX >= x + LIST_W || mouseY < listTop()) return false;
        int row = (int) ((mouseY - listTop()) / ROW_H);
        if (row >= rowsShown()) return false;
        int index = scroll + row;
        if (index < 0 || index >= all.size()) return false;
        Hologram board = all.get(index);
        selectedId = board.id();
        // Picking a row loads that board afresh, and any unsaved typing is discarded, even when
        // the same board is clicked again.
        load(board);
        m_232761_();
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int max = Math.max(0, ClientHolograms.all().size() - rowsShown());
        // Scrolling the wheel up gives a positive delta, which lowers the scroll index. The result
        // is clamped so the last page stays full.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, px + pw / 2, py);
        Layout.drawLeft(g, f_96547_, m_96636_(), px + PAD, py + 10, pw - PAD * 2, 0xFFE9F1F6);
        Surface.rule(g, px + PAD, py + 23, pw - PAD * 2);

        List<Hologram> all = ClientHolograms.all();
        int x = px + PAD;
        int y = listTop();
        if (all.isEmpty()) {
            Layout.drawWrapped(g, f_96547_, Component.m_237115_("hologram.velvarix.panel.empty"),
                    x, y + 4, LIST_W, 4, 0xFF9DB0C0);
        }
        // A list that has shrunk below the scroll index makes this count zero or negative, and
        // then no rows are drawn.
        int shown = Math.min(all.size() - scroll, rowsShown());
        for (int i = 0; i < shown; i++) {
            Hologram board = all.get(scroll + i);
            int ry = y + i * ROW_H;
            boolean picked = draft != null && board.id() == draft.id();
            // The hover band stops 2 pixels short of the next row, matching the gap between drawn
            // rows.
            boolean hover = mouseX >= x && mouseX < x + LIST_W && mouseY >= ry && mouseY < ry + ROW_H - 2;
            FCScreenStyle.tierRow(g, x, ry, LIST_W, ROW_H - 2, 0x6FD0DD, hover, picked, false);
            Layout.drawLeft(g, f_96547_, Component.m_237113_(board.label()), x + 5, ry + 4, LIST_W - 10,
                    picked ? 0xFFFFFFFF : 0xFFE9F1F6);
        }

        if (draft == null) {
            Layout.drawWrapped(g, f_96547_, Component.m_237115_("hologram.velvarix.panel.pick"),
                    editX(), listTop() + 4, editW(), 4, 0xFF9DB0C0);
        } else {
            Component where = Component.m_237110_("hologram.velvarix.panel.where", draft.id(),
                    draft.dimension().toString(), String.format(Locale.ROOT, "%.1f %.1f %.1f", draft.x(), draft.y(), draft.z()));
            Layout.drawRight(g, f_96547_, where, px + pw - PAD, py + 10, pw / 2, 0xFF9DB0C0);
            for (EditBox box : boxes) {
                // Each box was inset by 4 pixels, so its well is drawn 4 pixels out on each side
                // and 16 pixels tall.
                int bx = box.m_252754_() - 4, by = box.m_252907_() - 4, bw = box.m_5711_() + 8;
                Surface.well(g, bx, by, bw, 16);
                Surface.keyline(g, bx, by, bw, 16, box.m_93696_() ? 0xFF6FD0DD : Ink.alpha(0xFF24303F, 0.8f));
            }
        }
        // Widgets are drawn last, so they sit on top of the panel, the list and the wells.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running while this screen is open.
        return false;
    }
}
