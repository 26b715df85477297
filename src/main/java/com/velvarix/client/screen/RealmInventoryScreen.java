package com.velvarix.client.screen;

import com.velvarix.client.ClientLoadouts;
import com.velvarix.client.render.IslanderRenderer;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.combat.Loadouts;
import com.velvarix.combat.Realm;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SLoadout;
import com.velvarix.server.ItemGuard;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The realm inventory window, with three modes chosen by tabs:
 * <ul>
 *   <li><b>Realm inventory</b> — your live inventory beside the stored
 *       inventory of the other realm; clicking a cell moves it across.</li>
 *   <li><b>Stash</b> ({@link #stash(Screen)}) — the stash tabs beside your
 *       inventory (or the sea stow, on the sea tab while in the story realm).</li>
 *   <li><b>Prizes</b> ({@link #prizes(Screen)}) — the prize crate beside your
 *       inventory.</li>
 * </ul>
 *
 * <p>Everything here is client-side; the server validates every move.</p>
 */
@OnlyIn(Dist.CLIENT)
public class RealmInventoryScreen extends Screen {

    // ----- Geometry ---------------------------------------------------------
    /** Width of one inventory panel. */
    private static final int PW = 176;
    /** The gap between the two panels. */
    private static final int GAP = 12;
    private static final int PAD = 10;
    private static final int DOLL_Y = 20;               // top of the doll and armour column, from the panel top
    /** Top of the main inventory rows, measured from the panel top. */
    private static final int MAIN_Y = 98;
    private static final int HOT_Y = 156;               // the hotbar row
    private static final int BASE_H = 180;                       // through the gap under the hot dock
    private static final int LOOSE_H = 30;                       // the stow row, when there is one

    private static final int STASH_GRID_Y = 42;                  // under the tabs and the "Stash" head
    private static final int STASH_ROWS = 6;                     // 54 cells

    // ----- Screen -----------------------------------------------------------
    private final Screen parent;

    /** The mode is static, so the window reopens where it was left. */
    private static int mode;                                     // 0 = realm inventory, 1 = stash, 2 = prizes
    private static int tab;                                      // which stash tab is shown

    /** Where the window and its sections sit, in one coordinate space. */
    private int x;
    private int y;
    private int w;
    private int h;
    private int leftX;                                            // the left panel
    private int rightX;                                          // the right panel
    private int panelY;                                          // the panels' top
    private int panelH;
    private int noteY;                                           // the hint line, below it

    private long cooldownUntil;
    private int builtFor = -1;                                   // what these widgets were built for

    /** The prize crate shows a 63-cell field; the rest is counted below it. */
    private static final int PRIZE_ROWS = 7;

    private record Cell(ItemStack stack, int index, boolean locked) {}

    /**
     * One inventory, in one column.
     *
     * <p>{@code placed} holds cells at their vanilla slot numbers; stored
     * items without a free slot number go to {@code loose}.</p>
     */
    private static final class View {
        final Map<Integer, Cell> placed = new HashMap<>();
        /** Stored items with no vanilla slot: shown as a run. */
        final List<Cell> loose = new ArrayList<>();
        final boolean live;
        /** Which realm's name and colours belong to this one. */
        final Realm realm;
        View(boolean live, Realm realm) { this.live = live; this.realm = realm; }
    }

    public RealmInventoryScreen(Screen parent) {
        super(Component.m_237115_("inventory.velvarix.realm_window"));
        this.parent = parent;
    }

    // ----- What's being shown -----------------------------------------------

    private Realm here() { return ClientLoadouts.current(); }
    private Realm other() { return here().other(); }

    /** Realm transfers are allowed only in the spawn zone or the islands dimension. */
    private boolean canTransfer() {
        if (f_96541_ == null || f_96541_.f_91073_ == null) return false;
        var dim = f_96541_.f_91073_.m_46472_();
        return dim.equals(SpawnZone.SPAWN) || dim.equals(LocationManager.ISLANDS);
    }

    /** On the sea stash tab while in the story realm, the sea stow is the source. */
    private boolean seaSource() {
        return mode == 1 && tab == Loadouts.Tab.SEA.ordinal() && here() == Realm.STORY;
    }

    private boolean active() {
        // The crate is reachable anywhere. The realm tab needs the transfer dimensions, and the
        // stash tab needs a stash to be nearby.
        if (mode == 2) return true;                       // the crate is always reachable
        return mode == 0 ? canTransfer() : ClientLoadouts.stashHere();
    }

    /** The view shown in the right panel for the current mode. */
    private View rightView() {
        if (mode == 0) return stored(other());
        if (mode == 2) return live();
        // The sea stow replaces the live inventory only on the sea tab while in the story realm.
        return seaSource() ? stored(Realm.SEA) : live();
    }

    // ----- Content ----------------------------------------------------------

    private View live() {
        var view = new View(true, here());
        if (f_96541_ == null || f_96541_.f_91074_ == null) return view;
        var inv = f_96541_.f_91074_.m_150109_();
        for (int slot = 0; slot <= 40; slot++) {
            var stack = inv.m_8020_(slot);
            // Nothing is locked in the prize view.
            boolean locked = mode == 2 ? false : mode == 0
                    ? (Realm.isGear(stack) || Loadouts.shared(stack))
                    : ItemGuard.essential(stack);
            view.placed.put(slot, new Cell(stack, slot, locked));
        }
        return view;
    }

    private View stored(Realm realm) {
        var view = new View(false, realm);
        var list = ClientLoadouts.of(realm);
        for (int i = 0; i < list.size(); i++) {
            var stack = list.get(i);
            if (stack.m_41619_()) continue;

            // Stored gear is locked only when it is bound to a realm other than the one you are
            // in, so gear bound here can be pulled back.
            boolean locked = mode == 0
                    ? Realm.isGear(stack) && Loadouts.boundTo(stack, realm) != here()
                    : ItemGuard.essential(stack);
            var cell = new Cell(stack, i, locked);
            int at = ClientLoadouts.slotOf(realm, i);
            // A stored item gets its vanilla slot only when the slot is in range 0..40 and not
            // already taken. A second item claiming the same slot, or one with a negative slot,
            // goes to the loose row instead.
            if (at >= 0 && at <= 40 && !view.placed.containsKey(at)) view.placed.put(at, cell);
            else view.loose.add(cell);
        }
        return view;
    }

    private List<Cell> stashCells() {
        var out = new ArrayList<Cell>();
        var list = ClientLoadouts.stashTab(tab);
        // Stash cells are never locked.
        for (int i = 0; i < list.size(); i++)
            if (!list.get(i).m_41619_()) out.add(new Cell(list.get(i), i, false));
        return out;
    }

    // ----- The window -------------------------------------------------------

    /** A fingerprint of everything the widget layout depends on; when it
     *  changes, the render pass rebuilds the widgets. */
    private int key() {
        // The key mixes every input the layout depends on. Mode and tab give mode*10+tab, so mode
        // 1 with tab 2 is 12, and being in the sea realm adds 1000. The loose bit changes panel
        // height, and the stash sizes and crate count change button labels. Any of these changing
        // forces a rebuild on the next frame.
        int k = mode * 10 + tab + (here() == Realm.SEA ? 1000 : 0);
        // The loose row changes the panel height, so it must trigger a rebuild.
        k = (k * 2) + (rightView().loose.isEmpty() && (mode == 1 || live().loose.isEmpty()) ? 0 : 1);
        // Each stash tab's size is folded in with a multiplier of 131, so moving an item between
        // tabs changes the key even when the total stays the same.
        for (int i = 0; i < 3; i++) k = k * 131 + ClientLoadouts.stashTab(i).size();
        // The prize count is shown on the tab and the take-all button.
        k = k * 31 + ClientLoadouts.crateCount();
        return k;
    }

    @Override
    protected void m_7856_() {
        builtFor = key();

        boolean loose = !rightView().loose.isEmpty();
        panelH = BASE_H + (loose ? LOOSE_H : 0);
        // With the constants above, the width is 2*176+12+20 = 384. Without a loose row the height
        // is 28+180+6+30+6+16+10 = 276, and a loose row adds 30.
        w = 2 * PW + GAP + 2 * PAD;
        // Title strip, panel, note lines and the button row at the foot.
        h = 28 + panelH + 6 + 30 + 6 + 16 + PAD;
        x = (f_96543_ - w) / 2;
        // The window is kept at least 4 pixels from the top when the screen is shorter than the
        // window.
        y = Math.max(4, (f_96544_ - h) / 2);
        leftX = x + PAD;
        rightX = leftX + PW + GAP;
        panelY = y + 28;
        noteY = panelY + panelH + 6;

        // Three mode tabs across the top: other realm, stash, prizes.
        int bw = (w - PAD * 2 - 8) / 3;
        int prizes = ClientLoadouts.crateCount();
        var p = new OceanButton(x + PAD + 2 * (bw + 4), y + 8, bw, 14,
                prizes > 0
                    ? Component.m_237110_("inventory.velvarix.realm_tab_prizes_n", prizes)
                    : Component.m_237115_("inventory.velvarix.realm_tab_prizes"),
                b -> { mode = 2; m_232761_(); })
                .noIcon();
        // The prize tab is gold while selected, and a brighter gold while prizes are waiting on
        // another tab.
        if (mode == 2) p.tinted(0xFFF2C75C);
        else if (prizes > 0) p.tinted(0xFFF5C542);
        m_142416_(p);
        var a = new OceanButton(x + PAD, y + 8, bw, 14,
                Component.m_237115_("inventory.velvarix.realm_tab_other"),
                b -> { mode = 0; m_232761_(); }).noIcon();
        var s = new OceanButton(x + PAD + bw + 4, y + 8, bw, 14,
                Component.m_237115_("inventory.velvarix.realm_tab_stash"),
                b -> { mode = 1; m_232761_(); }).noIcon();
        if (mode == 0) a.tinted(0xFFF2C75C);
        else if (mode == 1) s.tinted(0xFFF2C75C);
        m_142416_(a);
        m_142416_(s);

        if (mode == 1) {
            // One chip per stash tab, inside the left panel.
            var tabs = Loadouts.Tab.values();
            int tbw = 50, tx = leftX + 8;
            for (var t : tabs) {
                var chip = new OceanButton(tx + t.ordinal() * (tbw + 4), panelY + 20, tbw, 14,
                        Component.m_237115_("stash.velvarix.tab_short." + t.id()),
                        b -> { tab = t.ordinal(); m_232761_(); }).noIcon();
                if (tab == t.ordinal()) chip.tinted(tabInk(t));
                else chip.subtle();
                m_142416_(chip);
            }
        }

        if (mode == 2) {
            int half = (w - PAD * 2 - 4) / 2;
            m_142416_(new OceanButton(x + PAD, y + h - 10 - 16, half, 16,
                    Component.m_237115_("gui.back"), b -> m_7379_()).noIcon().subtle());
            var all = new OceanButton(x + PAD + half + 4, y + h - 10 - 16, half, 16,
                    Component.m_237110_("crate.velvarix.take_all", prizes),
                    b -> FCNetwork.toServer(new C2SLoadout(6, 0, "")))
                    .noIcon().tinted(0xFFF2C75C);
            // Take-all is disabled when the crate is empty, but it is still shown so the layout
            // stays the same.
            all.f_93623_ = prizes > 0;
            m_142416_(all);
        } else if (mode == 0 && ClientLoadouts.inHarbour()) {
            int half = (w - PAD * 2 - 4) / 2;
            m_142416_(new OceanButton(x + PAD, y + h - 10 - 16, half, 16, Component.m_237115_("gui.back"),
                    b -> m_7379_()).noIcon().subtle());
            m_142416_(new OceanButton(x + PAD + half + 4, y + h - 10 - 16, half, 16,
                    Component.m_237110_("inventory.velvarix.swap_to",
                            Component.m_237115_(other().translationKey() + ".inventory")),
                    b -> FCNetwork.toServer(new C2SLoadout(4, 0, "")))
                    .noIcon().tinted(realmInk(other())));
        } else {
            m_142416_(new OceanButton(x + PAD, y + h - 10 - 16, w - PAD * 2, 16, Component.m_237115_("gui.back"),
                    b -> m_7379_()).noIcon().subtle());
        }
    }

    // ----- Geometry ---------------------------------------------------------

    /** Where a vanilla inventory slot sits inside a panel: armour in a column
     *  beside the doll, the off-hand beside the boots, then the main rows and
     *  the hotbar. */
    private static int[] slotPos(int px, int py, int slot) {
        // Armour runs from head at the top, slot 39 at DOLL_Y, down to slot 36 at DOLL_Y+54. The
        // off-hand sits 72 pixels to the right on the same row as slot 36.
        if (slot >= 36 && slot <= 39)               // armour, head at the top
            return new int[]{px + 8, py + DOLL_Y + (39 - slot) * 18};
        if (slot == 40) return new int[]{px + 8 + 8 * 9, py + DOLL_Y + 3 * 18}; // off-hand, level with the boots
        if (slot < 9)                               // hot dock
            return new int[]{px + 8 + slot * 18, py + HOT_Y};
        // Slots 9..35 fill three main rows. For example, slot 9 lands in column 0 at MAIN_Y, and
        // slot 35 lands in column 8 at MAIN_Y+36.
        return new int[]{px + 8 + (slot % 9) * 18, py + MAIN_Y + (slot / 9 - 1) * 18};
    }

    private static int[] loosePos(int px, int py, int k) {
        // The loose row sits below BASE_H and draws at most nine cells. The label says how many
        // there are in total.
        return new int[]{px + 8 + k * 18, py + BASE_H + 10};
    }

    private static boolean over(int[] p, double mx, double my) {
        // The hit box is 18x18, starting one pixel before the 16x16 item, so adjacent cells at an
        // 18-pixel pitch neither overlap nor leave gaps.
        return mx >= p[0] - 1 && mx < p[0] + 17 && my >= p[1] - 1 && my < p[1] + 17;
    }

    // ----- Painting ---------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // The widgets are rebuilt here rather than on each change, because the stash and crate
        // contents arrive from the server between frames without the screen being told.
        if (builtFor != key()) m_232761_();
        m_280273_(g);
        FCScreenStyle.panel(g, x, y, w, h);

        Cell hover = null;
        boolean hoverOther = false;

        if (mode == 0) {
            var left = live();
            var right = rightView();
            var a = inventory(g, left, leftX, mx, my, true);
            var b = inventory(g, right, rightX, mx, my, false);
            if (a != null) hover = a;
            if (b != null) { hover = b; hoverOther = true; }

            // Exchange arrow in the gap between the two panels.
            Layout.drawCentered(g, f_96547_, Component.m_237113_("⇄"),
                    leftX + PW + GAP / 2, panelY + 98 + 30, 12,
                    active() ? 0xFFF5C542 : 0xFF6C7F91);
        } else if (mode == 2) {
            var a = prizes(g, leftX, mx, my);
            var b = inventory(g, rightView(), rightX, mx, my, true);
            // In the prize tab the crate is the far side, so its tooltip uses the faraway hints.
            if (a != null) { hover = a; hoverOther = true; }
            if (b != null) hover = b;
            // Prizes only move one way: from the crate into the inventory.
            Layout.drawCentered(g, f_96547_, Component.m_237113_("→"),
                    leftX + PW + 6, panelY + 98 - 8, 12, 0xFFF5C542);
        } else {
            var a = stash(g, leftX, mx, my);
            // The right panel is marked as "on you" unless it shows the sea stow.
            var b = inventory(g, rightView(), rightX, mx, my, !seaSource());
            if (a != null) { hover = a; hoverOther = true; }
            if (b != null) hover = b;
            Layout.drawCentered(g, f_96547_, Component.m_237113_("⇄"),
                    leftX + PW + 6, panelY + 90, 12, active() ? 0xFFF5C542 : 0xFF6C7F91);
        }

        // The mode's note, under the panels.
        Layout.drawWrapped(g, f_96547_,
                mode == 2 && ClientLoadouts.crateCount() > 0
                    ? Component.m_237115_("crate.velvarix.box_note") : noteText(),
                x + PAD, noteY, w - PAD * 2, 3,
                active() ? 0xFF9DB0C0 : 0xFFF0737F);

        super.m_88315_(g, mx, my, partial);

        // The tooltip goes last so it draws over the widgets.
        if (hover != null && !hover.stack().m_41619_())
            tooltip(g, hover, hoverOther, mx, my);
    }

    /** A panel's background card with a coloured strip along its top edge. */
    private void card(GuiGraphics g, int px, int ink) {
        g.m_280509_(px - 2, panelY - 2, px + PW + 2, panelY + panelH, 0x50000000);
        g.m_280509_(px - 2, panelY - 2, px + PW + 2, panelY, ink);
    }

    // ----- Drawing one inventory --------------------------------------------

    private Cell inventory(GuiGraphics g, View view, int px, int mx, int my, boolean deep) {
        int py = panelY;
        int ink = realmInk(view.realm);
        card(g, px, ink);

        // Named by the realm it belongs to, in that realm's colour.
        var name = Component.m_237115_(view.realm.translationKey() + ".inventory");
        Layout.drawLeft(g, f_96547_, name, px + 6, py + 5, PW - 12, ink);

        // The doll, right of the armour column.
        FCScreenStyle.inset(g, px + 8 + 18, py + DOLL_Y - 1, 50, 72);
        figure(g, view, px + 8 + 18 + 25, py + DOLL_Y + 66, mx, my);

        // Where this inventory lives, and whether it is on you or waiting.
        int ix = px + 100;
        int iw = 72;
        int iy = py + DOLL_Y;
        iy += Layout.drawWrapped(g, f_96547_,
                Component.m_237115_("inventory.velvarix.where_" + view.realm.id()),
                ix, iy, iw, 4, 0xFF9DB0C0);
        var activity = Component.m_237115_(deep ? "inventory.velvarix.state_on"
                : "inventory.velvarix.state_waiting");
        Layout.drawWrapped(g, f_96547_, activity, ix, iy, iw, 2, deep ? 0xFFF5C542 : 0xFF6C7F91);

        Cell hover = null;
        for (int slot = 0; slot <= 40; slot++) {
            int[] pos = slotPos(px, py, slot);
            FCScreenStyle.slot(g, pos[0], pos[1]);
            var cell = view.placed.get(slot);
            // Empty armour and off-hand slots show the vanilla placeholder sprite.
            if ((cell == null || cell.stack().m_41619_()) && slot >= 36)
                emptyIcon(g, pos, slot);
            boolean h = over(pos, mx, my);
            if (h) { FCScreenStyle.slotHover(g, pos[0], pos[1]); if (cell != null) hover = cell; }
            if (cell != null) drawCell(g, cell, pos[0], pos[1], view.realm);
        }

        if (!view.loose.isEmpty()) {
            Layout.drawLeft(g, f_96547_,
                    Component.m_237110_("inventory.velvarix.loose", view.loose.size()),
                    px + 8, py + BASE_H, PW - 16, 0xFF6C7F91);
            for (int k = 0; k < Math.min(9, view.loose.size()); k++) {
                var pos = loosePos(px, py, k);
                FCScreenStyle.slot(g, pos[0], pos[1]);
                if (over(pos, mx, my)) { FCScreenStyle.slotHover(g, pos[0], pos[1]); hover = view.loose.get(k); }
                drawCell(g, view.loose.get(k), pos[0], pos[1], view.realm);
            }
        }
        return hover;
    }

    /** The vanilla empty-slot sprite for an armour or off-hand slot, drawn faded. */
    private void emptyIcon(GuiGraphics g, int[] pos, int slot) {
        var atlas = InventoryMenu.f_39692_;
        // ARMOUR_ICONS is ordered from slot 36 to slot 39, so the index is slot minus 36.
        var loc = slot == 40 ? InventoryMenu.f_39697_ : ARMOUR_ICONS[slot - 36];
        var sprite = f_96541_.m_91258_(atlas).apply(loc);
        RenderSystem.enableBlend();
        // The faded alpha must be reset afterwards, or every later draw this frame would also be
        // faded.
        RenderSystem.setShaderColor(1, 1, 1, 0.35f);
        g.m_280159_(pos[0], pos[1], 0, 16, 16, sprite);
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    private static final ResourceLocation[] ARMOUR_ICONS = {
            InventoryMenu.f_39696_, InventoryMenu.f_39695_, InventoryMenu.f_39694_, InventoryMenu.f_39693_};

    /**
     * The player, turning with the cursor.
     *
     * <p>For a stored view, the player's armour, off-hand and held slot are
     * temporarily swapped for the stored items for the one render call, and
     * put back afterwards.</p>
     */
    private void figure(GuiGraphics g, View view, int cx, int feet, int mx, int my) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        var inv = f_96541_.f_91074_.m_150109_();
        // Only the armour, off-hand and currently held slot are swapped, because those are the
        // only items the rendered figure shows.
        ItemStack[] armour = new ItemStack[4];
        ItemStack off = inv.f_35976_.get(0);
        int sel = inv.f_35977_;
        ItemStack held = inv.f_35974_.get(sel);
        // The live view draws the player as they are. A stored view borrows the real inventory
        // lists just for the render call below.
        if (!view.live) {
            for (int i = 0; i < 4; i++) {
                armour[i] = inv.f_35975_.get(i);
                Cell c = view.placed.get(36 + i);
                inv.f_35975_.set(i, c == null ? ItemStack.f_41583_ : c.stack());
            }
            Cell o = view.placed.get(40);
            inv.f_35976_.set(0, o == null ? ItemStack.f_41583_ : o.stack());
            Cell hc = view.placed.get(sel);
            inv.f_35974_.set(sel, hc == null ? ItemStack.f_41583_ : hc.stack());
        }
        // The scissor box keeps the figure inside the 50x72 inset drawn behind it. The figure is
        // pushed to z 200 so it draws above the panel.
        g.m_280588_(cx - 24, feet - 66, cx + 24, feet + 5);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 200);
        IslanderRenderer.inGui = true;
        try {
            InventoryScreen.m_274545_(g, cx, feet, 30, cx - mx, feet - 50 - my, f_96541_.f_91074_);
        } finally {
            IslanderRenderer.inGui = false;
            g.m_280168_().m_85849_();
            g.m_280618_();
            // Put back exactly what was taken.
            if (!view.live) {
                for (int i = 0; i < 4; i++) inv.f_35975_.set(i, armour[i]);
                inv.f_35976_.set(0, off);
                inv.f_35974_.set(sel, held);
            }
        }
    }

    /** The non-empty cells of the prize crate, keeping their crate index. */
    private List<Cell> prizeCells() {
        var out = new ArrayList<Cell>();
        var crate = ClientLoadouts.crate();
        for (int i = 0; i < crate.size(); i++)
            if (!crate.get(i).m_41619_()) out.add(new Cell(crate.get(i), i, false));
        return out;
    }

    private Cell prizes(GuiGraphics g, int px, int mx, int my) {
        int py = panelY;
        card(g, px, 0xFFF5C542);
        Layout.drawLeft(g, f_96547_, Component.m_237115_("crate.velvarix.box_title"),
                px + 6, py + 5, PW - 12, 0xFFF5C542);

        var cells = prizeCells();
        int gy = py + 20;
        g.m_280024_(px + 4, gy, px + PW - 4, gy + PRIZE_ROWS * 18,
                0x30F5C542, 0x00F5C542);
        FCScreenStyle.slotGrid(g, px + 8, gy, 9, PRIZE_ROWS);

        Cell hover = null;
        // At most 9*7 = 63 prizes are drawn. The count line reports the rest.
        int shown = Math.min(cells.size(), 9 * PRIZE_ROWS);
        for (int i = 0; i < shown; i++) {
            int[] pos = {px + 8 + (i % 9) * 18, gy + (i / 9) * 18};
            if (over(pos, mx, my)) { FCScreenStyle.slotHover(g, pos[0], pos[1]); hover = cells.get(i); }
            drawCell(g, cells.get(i), pos[0], pos[1], Realm.SEA);
        }
        if (cells.isEmpty()) {
            Layout.drawCentered(g, f_96547_, Component.m_237115_("crate.velvarix.box_empty"),
                    px + PW / 2, gy + PRIZE_ROWS * 9 - 4, PW - 16, 0xFF6C7F91);
        }
        int ty = gy + PRIZE_ROWS * 18 + 4;
        var count = cells.size() > shown
                ? Component.m_237110_("crate.velvarix.box_more", cells.size(), cells.size() - shown)
                : Component.m_237110_("crate.velvarix.box_count", cells.size());
        Layout.drawLeft(g, f_96547_, count, px + 8, ty, PW - 16, 0xFF9DB0C0);
        return hover;
    }

    private Cell prizeAt(double mx, double my) {
        var cells = prizeCells();
        int gy = panelY + 20;
        // The bounds and positions here must match prizes(), or clicks would hit a different prize
        // from the one drawn.
        for (int i = 0; i < Math.min(cells.size(), 9 * PRIZE_ROWS); i++) {
            var pos = new int[]{leftX + 8 + (i % 9) * 18, gy + (i / 9) * 18};
            if (over(pos, mx, my)) return cells.get(i);
        }
        return null;
    }

    private Cell stash(GuiGraphics g, int px, int mx, int my) {
        int py = panelY;
        // The card takes the selected tab's colour.
        Loadouts.Tab t = Loadouts.Tab.values()[tab];
        int ink = tabInk(t);
        card(g, px, ink);
        Layout.drawLeft(g, f_96547_, Component.m_237115_("stash.velvarix.title"), px + 6, py + 5, PW - 12, 0xFFF5C542);

        var cells = stashCells();
        Cell hover = null;
        int gy = py + STASH_GRID_Y;
        FCScreenStyle.slotGrid(g, px + 8, gy, 9, STASH_ROWS);
        for (int i = 0; i < Math.min(cells.size(), 9 * STASH_ROWS); i++) {
            int[] pos = {px + 8 + (i % 9) * 18, gy + (i / 9) * 18};
            if (over(pos, mx, my)) { FCScreenStyle.slotHover(g, pos[0], pos[1]); hover = cells.get(i); }
            drawCell(g, cells.get(i), pos[0], pos[1], t == Loadouts.Tab.SEA ? Realm.SEA : Realm.STORY);
        }
        if (cells.isEmpty())
            Layout.drawCentered(g, f_96547_, Component.m_237115_("stash.velvarix.empty"),
                    px + PW / 2, gy + STASH_ROWS * 9 - 4, PW - 16, 0xFF6C7F91);

        // The tab's heading and how full it is.
        int ty = gy + STASH_ROWS * 18 + 4;
        Layout.drawLeft(g, f_96547_, Component.m_237115_("stash.velvarix.head." + t.id()),
                px + 8, ty, PW - 16, ink);
        Layout.drawLeft(g, f_96547_,
                Component.m_237110_("stash.velvarix.fill",
                        ClientLoadouts.stashTab(tab).size(), STASH_ROWS * 9),
                px + 8, ty + 11, PW - 16, 0xFF6C7F91);
        return hover;
    }

    // ----- Shared chrome ----------------------------------------------------

    private Component noteText() {
        if (mode == 2) return Component.m_237115_(ClientLoadouts.crateCount() > 0
                ? "crate.velvarix.box_note" : "crate.velvarix.box_empty_note");
        if (mode == 0) return canTransfer()
                ? Component.m_237115_("inventory.velvarix.realm_note_bound")
                : Component.m_237115_("inventory.velvarix.realm_note_away");
        if (!ClientLoadouts.stashHere()) return Component.m_237115_("stash.velvarix.note_away");
        return Component.m_237115_(seaSource() ? "stash.velvarix.note_sea" : "stash.velvarix.note");
    }

    private static int realmInk(Realm r) {
        return r == Realm.SEA ? 0xFF6FD0DD : 0xFF74D69A;
    }

    private static int tabInk(Loadouts.Tab t) {
        return t == Loadouts.Tab.SEA ? 0xFF6FD0DD : t == Loadouts.Tab.STORY ? 0xFF74D69A : 0xFFF5C542;
    }

    /**
     * Draws a cell's item and count; a locked cell gets a dark overlay and a
     * padlock (in the bound realm's colour for gear), and a shared item gets a
     * small corner mark.
     */
    private void drawCell(GuiGraphics g, Cell cell, int sx, int sy, Realm held) {
        var stack = cell.stack();
        if (stack.m_41619_()) return;

        g.m_280480_(stack, sx, sy);
        g.m_280370_(f_96547_, stack, sx, sy);

        var p = g.m_280168_();
        p.m_85836_();
        // The lock overlay is raised to z 260 so it draws over the item and its count.
        p.m_252880_(0, 0, 260);
        if (cell.locked()) {
            g.m_280509_(sx, sy, sx + 16, sy + 16, 0x80060A10);
            boolean elsewhere = Realm.isGear(stack);
            int c = elsewhere
                    ? Loadouts.boundTo(stack, held) == Realm.SEA ? 0xFF6FD0DD : 0xFF74D69A
                    : 0xFFF5C542;
            lock(g, sx + 10, sy + 1, c);
        } else if (Loadouts.shared(stack)) {
            g.m_280509_(sx + 12, sy + 1, sx + 15, sy + 4, 0xFFF5C542); // a mark, not a padlock
        }
        p.m_85849_();
    }

    /** A small padlock drawn from filled rectangles. */
    private static void lock(GuiGraphics g, int x, int y, int color) {
        // shackle
        g.m_280509_(x + 1, y, x + 4, y + 1, color);
        g.m_280509_(x, y + 1, x + 1, y + 3, color);
        g.m_280509_(x + 4, y + 1, x + 5, y + 3, color);
        // body
        g.m_280509_(x - 1, y + 3, x + 6, y + 7, color);
        g.m_280509_(x + 2, y + 4, x + 3, y + 6, 0xFF060A10);
    }

    // ----- Tooltips ---------------------------------------------------------

    /** The item's tooltip, followed by a hint saying where a click would move
     *  it, or why it cannot move (shown in red). */
    private void tooltip(GuiGraphics g, Cell cell, boolean faraway, int mx, int my) {
        var stack = cell.stack();
        List<Component> lines = new ArrayList<>(m_280152_(f_96541_, stack));
        String hint = null;
        // By default the hint names the realm on the other side of the click: here for a far cell,
        // the other realm for your own.
        Component other = Component.m_237115_((faraway ? here() : other()).translationKey() + ".inventory");
        if (mode == 2) {
            if (faraway) {
                // Tagged gear from the other realm is taken into that realm's inventory.
                Realm bound = Realm.isGear(stack) && Realm.tagged(stack) ? Realm.of(stack) : here();
                hint = bound != here() ? "crate.velvarix.tip_take_away" : "crate.velvarix.tip_take";
                other = Component.m_237115_((bound != here() ? here().other() : here()).translationKey() + ".inventory");
            }
        } else if (mode == 0) {
            if (Realm.isGear(stack)) {
                var bound = Loadouts.boundTo(stack, faraway ? other() : here());
                hint = faraway && bound == here() ? "inventory.velvarix.realm_tip_pull"
                        : "inventory.velvarix.realm_tip_bound_" + bound.id();
            }
            else if (Loadouts.shared(stack)) hint = "inventory.velvarix.realm_tip_shared";
            else if (canTransfer()) hint = faraway ? "inventory.velvarix.realm_tip_pull" : "inventory.velvarix.realm_tip_send";
            // Otherwise no hint: the note below already explains.
        } else if (ClientLoadouts.stashHere()) {
            if (faraway) {
                hint = tab == Loadouts.Tab.SEA.ordinal() ? "stash.velvarix.tip_out_sea" : "stash.velvarix.tip_out";
            } else if (cell.locked()) {
                hint = "stash.velvarix.tip_essential";
            } else {
                // Judged by the source realm, not the displayed tab.
                var to = Loadouts.Tab.of(stack, seaSource() ? Realm.SEA : Realm.STORY);
                hint = "stash.velvarix.tip_in";
                other = Component.m_237115_("stash.velvarix.tab." + to.id());
            }
        }
        if (hint != null) {
            // Hints whose key mentions "bound" or "essential" are refusals and draw red. All other
            // hints draw yellow.
            boolean no = hint.contains("bound") || hint.contains("essential");
            lines.add(Component.m_237110_(hint, other).m_130940_(no ? ChatFormatting.RED : ChatFormatting.YELLOW));
        }
        g.m_280666_(f_96547_, lines, mx, my);
    }

    // ----- Input ------------------------------------------------------------

    /** Which cell of the view lies under the cursor, if any. */
    private Cell cellAt(View view, int px, double mx, double my) {
        for (int slot = 0; slot <= 40; slot++)
            if (over(slotPos(px, panelY, slot), mx, my)) return view.placed.get(slot);
        for (int k = 0; k < Math.min(9, view.loose.size()); k++)
            if (over(loosePos(px, panelY, k), mx, my)) return view.loose.get(k);
        return null;
    }

    private Cell stashAt(double mx, double my) {
        var cells = stashCells();
        int gy = panelY + STASH_GRID_Y;
        // This must mirror the grid drawn in stash(), using the same origin, pitch and 54-cell
        // limit.
        for (int i = 0; i < Math.min(cells.size(), 9 * STASH_ROWS); i++) {
            var pos = new int[]{leftX + 8 + (i % 9) * 18, gy + (i / 9) * 18};
            if (over(pos, mx, my)) return cells.get(i);
        }
        return null;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (super.m_6375_(mx, my, button)) return true;
        if (button != 0 || !active() || f_96541_ == null || f_96541_.f_91074_ == null) return false;

        // One move at a time: each click sends a packet, so clicks are throttled.
        long now = Util.m_137550_();
        // Clicks during the cooldown are consumed so they do not reach anything else, but nothing
        // is sent.
        if (now < cooldownUntil) return true;

        // The prize crate: take one prize.
        if (mode == 2) {
            Cell won = prizeAt(mx, my);
            if (won != null) send(5, won, now);
            // A click on the crate panel that misses every prize is not consumed.
            return won != null;
        }

        if (mode == 1) {
            // A stash cell goes out of the selected tab.
            var kept = stashAt(mx, my);
            // The action code is 10 plus the tab index, so each stash tab has its own take-out
            // code.
            if (kept != null) { send(10 + tab, kept, now); return true; }

            // A cell of the source inventory goes into the stash.
            var theirs = cellAt(rightView(), rightX, mx, my);
            // An empty slot in the source panel consumes the click without sending. A miss returns
            // false.
            if (theirs == null || theirs.stack().m_41619_()) return theirs != null;
            if (!theirs.locked()) {  // essentials don't travel
                if (seaSource())
                    send(3, theirs, now);
                else {
                    var to = Loadouts.Tab.of(theirs.stack(), Realm.STORY);
                    send(2, theirs, now);
                    // The tab switches locally to where the server is expected to file the item,
                    // using the same Tab.of rule the tooltip uses.
                    tab = to.ordinal(); // show the tab the item lands in
                }
            }
            return true;
        }

        // Realm inventory: your cell goes to the other realm, theirs comes to you.
        Cell mine = cellAt(live(), leftX, mx, my);
        if (mine != null) {
            if (!mine.stack().m_41619_() && !mine.locked())
                send(1, mine, now);
            return true;
        }

        // In a stored view, empty slots have no cell, so clicks on them fall through and return
        // false.
        Cell theirs = cellAt(rightView(), rightX, mx, my);
        if (theirs != null) {
            if (!theirs.locked()) send(0, theirs, now);
            return true;
        }
        return false;
    }

    private void send(int action, Cell cell, long now) {
        FCNetwork.toServer(new C2SLoadout(action, cell.index(), id(cell.stack())));
        // A 200 ms cooldown is set per sent move, not per click. Clicks that send nothing leave it
        // unchanged.
        cooldownUntil = now + 200;
    }

    private static String id(ItemStack stack) {
        var key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item with no registry key is sent with an empty id. The server check is left to judge
        // it.
        return key == null ? "" : key.toString();
    }

    /** Opens the window on the prize crate. */
    public static RealmInventoryScreen prizes(Screen parent) {
        mode = 2;
        return new RealmInventoryScreen(parent);
    }

    /** Opens the window on the stash. */
    public static RealmInventoryScreen stash(Screen parent) {
        mode = 1;
        return new RealmInventoryScreen(parent);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override public boolean m_7043_() { return false; }
}
