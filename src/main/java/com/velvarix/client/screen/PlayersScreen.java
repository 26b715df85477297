/*
 * Lists the names of other players from the client's player list, filtered by a search box, with a
 * paged column of buttons that each open a PlayerActionsScreen by name. Layout rebuilds
 * everything, including the name list, and runs again on every keystroke, wheel step and scrollbar
 * click, clamping scroll each time. Only rows in the visible window get buttons, and the render
 * method draws the matching cards with the same scroll and ROW spacing. Closing returns to the
 * parent screen.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ClientFriends;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Lists the other online players with a search box; each row opens the actions
 * dialog for that name.
 */
@OnlyIn(Dist.CLIENT)
public class PlayersScreen extends Screen implements ScreenTrail.OwnEscape {

    /**
     * ROW is the vertical spacing of list rows; each card is 18 tall, which leaves a 2 pixel gap.
     */
    private static final int PAD = 10, ROW = 20;

    private final Screen parent;
    private final ScrollBar bar = new ScrollBar();
    /**
     * Filtered and sorted names, rebuilt by collect on each layout.
     */
    private final List<String> names = new ArrayList<>();

    private EditBox search;
    /**
     * top and bottom bound the list area; scroll is the index of the first name shown.
     */
    private int px, py, pw, ph, top, bottom, scroll;

    public PlayersScreen(Screen parent) {
        super(Component.m_237115_("players.velvarix.title"));
        this.parent = parent;
    }

    private void collect() {
        names.clear();
        var mc = Minecraft.m_91087_();
        // Without a connection or a local player the list stays empty, which shows the alone or
        // nobody message.
        if (mc.m_91403_() == null || mc.f_91074_ == null) return;
        // The search text is trimmed and lower-cased once; empty text keeps every name.
        String want = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        for (PlayerInfo info : mc.m_91403_().m_105142_()) {
            String name = info.m_105312_().getName();
            // Leaves out the local player's own name.
            if (name.equals(mc.f_91074_.m_36316_().getName())) continue;
            if (want.isEmpty() || name.toLowerCase(Locale.ROOT).contains(want)) names.add(name);
        }
        // Sorts ignoring case, so "alice" comes before "Bob".
        names.sort(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * At least one row, so clamping and the row loops still work when the area is too short; with
     * ph 300 the area is 264 - 34 = 230 tall, giving 11 rows.
     */
    private int visible() { return Math.max(1, (bottom - top) / ROW); }

    @Override
    protected void m_7856_() {
        // Keeps the typed text because the search field is recreated below.
        String typed = search == null ? "" : search.m_94155_();
        m_169413_();
        pw = Math.min(f_96543_ - 16, 400);
        ph = Math.min(f_96544_ - 24, 300);
        px = (f_96543_ - pw) / 2;
        // Fits the panel with 14 extra pixels above it, then moves it down by those 14.
        py = Logo.fitTop(f_96544_, ph + 14) + 14;
        int x = px + PAD, w = pw - PAD * 2;

        search = new EditBox(f_96547_, x + 4, py + 14, w - 8, 12, Component.m_237115_("players.velvarix.search"));
        search.m_94182_(false);
        search.m_94199_(16);
        search.m_94144_(typed);
        search.m_94202_(0xFFE9F1F6);
        search.m_257771_(Component.m_237115_("players.velvarix.search").m_130938_(s -> s.m_178520_(0x6C7F91)));
        // Every text change reruns layout through m_6575_, so filtering and the button rows follow
        // each keystroke.
        search.m_94151_(s -> m_6575_(f_96541_, f_96543_, f_96544_));
        m_142416_(search);
        collect();

        top = py + 34;
        bottom = py + ph - PAD - 26;
        // Clamped after collect because a narrower filter can leave scroll past the end of the
        // list.
        scroll = Layout.clampScroll(scroll, names.size(), visible());
        // Row width leaves room for the 7 pixel scrollbar and a 4 pixel gap.
        int rw = w - 7 - 4;
        for (int i = 0; i < visible() && i + scroll < names.size(); i++) {
            final String name = names.get(i + scroll);
            int y = top + i * ROW;
            // Opens the actions dialog for this player.
            m_142416_(new OceanButton(x + rw - 96, y + 1, 92, 16, Component.m_237115_("players.velvarix.btn_open"),
                    b -> Minecraft.m_91087_().m_91152_(new PlayerActionsScreen(name))).noIcon().tinted(0xFF6FD0DD));
        }
        m_142416_(new OceanButton(px + pw - PAD - 90, py + ph - PAD - 18, 90, 18, Component.m_237115_("gui.done"),
                b -> m_7379_()).noIcon().subtle());
        m_264313_(search);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, f_96543_ / 2, py, f_96539_);

        int x = px + PAD, w = pw - PAD * 2;
        Surface.well(g, x, py + 10, w, 18);
        int rw = w - 7 - 4;

        if (names.isEmpty()) {
            boolean searching = search != null && !search.m_94155_().isBlank();
            Layout.drawWrapped(g, f_96547_, Component.m_237115_(
                    searching ? "players.velvarix.nobody" : "players.velvarix.alone"),
                    x + 4, top + 4, w - 8, 2, 0xFF6C7F91);
        }
        // Uses the same scroll window and ROW spacing as the buttons added in layout, so each card
        // lines up with its button.
        for (int i = 0; i < visible() && i + scroll < names.size(); i++) {
            String name = names.get(i + scroll);
            int y = top + i * ROW;
            // Friend status is checked per row by name, ignoring case.
            boolean friend = ClientFriends.friends().stream()
                    .anyMatch(f -> f.name().equalsIgnoreCase(name));
            Surface.card(g, x, y, rw, 18, friend ? 0xFF74D69A : 0xFF4C6076, 0, false);
            g.m_280056_(f_96547_, name, x + 8, y + 5, 0xFFE9F1F6, false);
            if (friend) Surface.chip(g, f_96547_, Component.m_237115_("players.velvarix.friend"), x + 14 + f_96547_.m_92895_(name), y + 3, 0xFF74D69A);
        }
        bar.draw(g, x + w - 7, top, bottom, names.size(), visible(), scroll);
        Layout.drawLeft(g, f_96547_, Component.m_237110_("players.velvarix.count", names.size()),
                x, py + ph - PAD - 14, w - 100, 0xFF6C7F91);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int before = scroll;
        // Moves one row per wheel event whatever the size of delta, lays out again only if scroll
        // changed, and always reports the event as handled.
        scroll = Layout.clampScroll(scroll - (int) Math.signum(delta), names.size(), visible());
        if (scroll != before) m_6575_(f_96541_, f_96543_, f_96544_);
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A nonzero step from the scrollbar moves scroll by that amount and lays out again;
        // otherwise the click goes on to the widgets.
        int step = bar.clicked(mouseX, mouseY);
        if (step != 0) { scroll = Layout.clampScroll(scroll + step, names.size(), visible()); m_6575_(f_96541_, f_96543_, f_96544_); return true; }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Closing shows the parent screen again.
     */
    @Override
    public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }
}
