/*
 * Shows a panel that lists the trusted players who have known names, with one remove button per
 * visible row and a back button below. Initialisation rebuilds the buttons from a fresh `guests()`
 * list each time. Drawing re-reads that list for the scroll bar and the empty-list sentence.
 * Scrolling changes `scroll` and then re-runs initialisation so the buttons shift. Removing a
 * guest sends a command and then returns to the parent screen.
 */
package com.velvarix.client.screen;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Everyone the owner has trusted, with a button to remove each of them.
 *
 * <p>It reads {@link ClientProgress#get()}.</p>
 *
 * <p>Remove sends {@code /velvarix untrust <name>}, the existing command, rather than a verb of its
 * own.</p>
 */
@OnlyIn(Dist.CLIENT)
public class GuestsScreen extends Screen implements ScreenTrail.OwnEscape {
    private static final int PANEL_PADDING = 8;
    private static final int PANEL_WIDTH_MAX = 376;
    private static final int ROW_H = 22;
    private static final int VISIBLE = 8;

    private final Screen parent;
    private final ScrollBar bar = new ScrollBar();
    private int panelX, panelY, panelHeight;

    /** How many rows are scrolled away. */
    private int scroll;

    /**
     * Caps the width at 376 and leaves a 6-pixel margin on each side of a narrow screen.
     */
    private int panelWidth() {
        return Math.min(PANEL_WIDTH_MAX, f_96543_ - 12);
    }

    public GuestsScreen(Screen parent) {
        super(Component.m_237115_("guests.velvarix.title"));
        this.parent = parent;
    }

    private List<Entry> guests() {
        List<Entry> out = new ArrayList<>();
        PlayerProgress progress = ClientProgress.get();
        for (UUID id : progress.trusted()) {
            // Guests without a known name are left out.
            String name = progress.trustedName(id);
            if (name != null && !name.isBlank()) out.add(new Entry(id, name));
        }
        // Sorts without regard to case, so "alex" and "Bob" come in alphabetical order and keep
        // the same positions across rebuilds.
        out.sort(Comparator.comparing(e -> e.name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    private record Entry(UUID id, String name) { }

    @Override
    protected void m_7856_() {
        m_169413_();
        List<Entry> guests = guests();
        // An empty roster still holds one visible row, to say the sentence.
        int rows = Math.min(Math.max(guests.size(), 1), VISIBLE);
        // Uses 24 pixels above the rows, 24 for the back button and 16 of padding. For example, 3
        // guests give 24 + 66 + 24 + 16 = 130, and 20 guests are capped at 8 rows, giving 240.
        panelHeight = 24 + rows * ROW_H + 24 + 16;
        panelX = f_96543_ / 2 - panelWidth() / 2;
        panelY = Logo.fitTop(f_96544_, panelHeight + 14) + 14; // room for the logo above the panel

        int leftX = panelX + PANEL_PADDING;
        int wide = panelWidth() - PANEL_PADDING * 2;
        int y = panelY + PANEL_PADDING + 24;

        // Clamps a scroll left over from a longer list so no slot is left empty. With 10 guests
        // and 8 rows the limit is 2, and after removals down to 8 guests it becomes 0.
        scroll = Math.min(scroll, Math.max(0, guests.size() - rows));
        // Stops early when there are fewer guests than rows. An empty roster keeps one row but
        // gets no buttons.
        for (int i = 0; i < rows && i + scroll < guests.size(); i++) {
            Entry entry = guests.get(i + scroll);
            m_142416_(new OceanButton(leftX, y + i * ROW_H, wide, 20,
                    Component.m_237110_("guests.velvarix.remove", entry.name),
                    b -> run("velvarix untrust " + entry.name))
                    .withIcon(0xFFE3654F, 0xFFB84A38));
        }

        // Sits 4 pixels below the last row slot, so it also moves down as the visible row count
        // grows.
        m_142416_(new OceanButton(leftX, y + rows * ROW_H + 4, wide, 20,
                Component.m_237115_("gui.back"), b -> m_7379_()).noIcon());
    }

    private void run(String command) {
        var mc = f_96541_;
        // Without a player or a connection nothing is sent and the screen stays open.
        if (mc == null || mc.f_91074_ == null || mc.f_91074_.f_108617_ == null) return;
        mc.f_91074_.f_108617_.m_246623_(command);
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
        FCScreenStyle.panel(g, panelX, panelY, panelWidth(), panelHeight);
        Logo.crown(g, f_96543_ / 2, panelY, f_96539_);

        List<Entry> all = guests();
        int rows = Math.min(Math.max(all.size(), 1), VISIBLE);
        int listTop = panelY + PANEL_PADDING + 24;
        bar.draw(g, panelX + panelWidth() - PANEL_PADDING + 1, listTop, listTop + rows * ROW_H, all.size(), rows, scroll);
        if (all.isEmpty()) {
            Layout.drawCentered(g, f_96547_, Component.m_237115_("guests.velvarix.empty"),
                    f_96543_ / 2, panelY + PANEL_PADDING + 24 + 4, panelWidth() - PANEL_PADDING * 2,
                    0xFF9DB0C0);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Uses only the sign of the wheel delta, so each wheel event moves one row, and scrolling
        // up lowers `scroll`.
        return scrollBy(-(int) Math.signum(delta));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A nonzero step means the scroll bar took the click. Zero passes the click on to the
        // buttons.
        int step = bar.clicked(mouseX, mouseY);
        if (step != 0) return scrollBy(step);
        return super.m_6375_(mouseX, mouseY, button);
    }

    private boolean scrollBy(int rows) {
        int before = scroll;
        // Once there are 8 or more guests this limit matches the one used in initialisation, and
        // with fewer it is 0.
        int max = Math.max(0, guests().size() - VISIBLE);
        scroll = Math.max(0, Math.min(scroll + rows, max));
        // The event counts as handled even when `scroll` is already at a bound and nothing is
        // rebuilt.
        if (scroll != before) m_6575_(f_96541_, f_96543_, f_96544_); // rebuild the visible rows
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }
}
