/*
 * Shows the pond's stocked fish in a scrolling list of rows, each tinted by the species' rarity
 * and marked by whether it can breed, under a header with the stocked total, the cap and the
 * minutes until the next change. Each new screen sends a pond_get request. The static listener
 * stores the reply in the shared static tag and, if a PondScreen is showing, re-runs its init so
 * the layout and scroll are rebuilt for the new row count. Init must run before render, because
 * render and the scroll handlers read the panel bounds it sets.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ClientActs;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishSpecies;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The pond: the fish in it and the stocked count, as the server last sent
 * them.
 */
@OnlyIn(Dist.CLIENT)
public class PondScreen extends Screen implements ScreenTrail.OwnEscape {

    private static final int PAD = 10;
    private static final int ROW = 18;

    private final Screen parent;
    private final ScrollBar bar = new ScrollBar();
    /**
     * Static, so the latest reply outlives any one screen: a reopened screen draws it at once
     * until the new reply replaces it.
     */
    private static CompoundTag last = new CompoundTag();
    /**
     * Client clock time when last arrived; render subtracts the time since then from the countdown
     * the server sent.
     */
    private static long lastAt;

    public PondScreen(Screen parent) {
        super(Component.m_237115_("pond.velvarix.title"));
        this.parent = parent;
        ClientActs.send("pond_get", new CompoundTag());
    }

    static {
        // Registered once, when the class is first loaded, so a single handler serves every
        // instance.
        ClientActs.on("pond", tag -> {
            last = tag;
            lastAt = Util.m_137550_();
            Screen s = Minecraft.m_91087_().f_91080_;
            // Re-initialising at the current size clears and rebuilds the widgets and clamps
            // scroll to the new row count.
            if (s instanceof PondScreen p) p.m_6575_(Minecraft.m_91087_(), p.f_96543_, p.f_96544_);
        });
    }

    private int px, py, pw, ph, top, bottom, scroll;

    private ListTag fish() {
        return last.m_128437_("fish", 10);
    }

    /**
     * Whole rows that fit between top and bottom, never below 1, so clamping and drawing always
     * have a page size.
     */
    private int visible() {
        return Math.max(1, (bottom - top) / ROW);
    }

    @Override
    protected void m_7856_() {
        // Init runs again on resize and on each reply; clearing first keeps the Done button from
        // being added twice.
        m_169413_();
        pw = Math.min(f_96543_ - 16, 420);
        ph = Math.min(f_96544_ - 24, 300);
        px = (f_96543_ - pw) / 2;
        // Leave room for the crown above the panel.
        py = Logo.fitTop(f_96544_, ph + 14) + 14;
        top = py + 34;
        // Leaves 52px under the list for the help text and the Done button.
        bottom = py + ph - PAD - 52;
        scroll = Layout.clampScroll(scroll, fish().size(), visible());

        m_142416_(new OceanButton(px + pw - PAD - 90, py + ph - PAD - 18, 90, 18,
                Component.m_237115_("gui.done"), b -> m_7379_()).noIcon().subtle());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        FCScreenStyle.panel(graphics, px, py, pw, ph);
        Logo.crown(graphics, f_96543_ / 2, py, f_96539_);

        int x = px + PAD;
        int w = pw - PAD * 2;

        // Time left until the next change, counted down since the data arrived.
        long next = Math.max(0, last.m_128454_("next") - (Util.m_137550_() - lastAt));
        // The cap key doubles as the loaded marker. Minutes are rounded up and held to at least 1:
        // 90,000 ms left gives (90,000 + 59,999) / 60,000 = 2, and 0 ms still shows 1.
        Component head = last.m_128441_("cap")
                ? Component.m_237110_("pond.velvarix.head",
                        last.m_128451_("total"), last.m_128451_("cap"),
                        Math.max(1, (next + 59_999) / 60_000))
                : Component.m_237115_("events.velvarix.loading");
        Layout.drawLeft(graphics, f_96547_, head, x, py + PAD, w, 0xFFE9F1F6);

        Surface.section(graphics, f_96547_, Component.m_237115_("pond.velvarix.sec_fish"),
                x, py + 24, w, 0xFF6FD0DD);

        ListTag fish = fish();
        // The empty note waits for loaded data, so an unanswered request shows only the loading
        // header.
        if (fish.isEmpty() && last.m_128441_("cap")) {
            Layout.drawWrapped(graphics, f_96547_, Component.m_237115_("pond.velvarix.empty_ui"),
                    x + 4, top + 4, w - 8, 3, 0xFF6C7F91);
        }

        int rowW = w - 7 - 4;
        for (int i = 0; i < visible() && i + scroll < fish.size(); i++) {
            CompoundTag row = fish.m_128728_(i + scroll);
            int ry = top + i * ROW;
            // An id with no known species keeps its row, drawn in grey under its raw id.
            FishSpecies species = VelvaRixData.species(new ResourceLocation(row.m_128461_("s"))).orElse(null);
            int breeds = row.m_128451_("n");

            // OR-ing 0xFF000000 forces full alpha onto the rarity tint.
            Surface.card(graphics, x, ry, rowW, ROW - 2,
                    species == null ? 0xFF46586A : 0xFF000000 | species.rarity().tint(),
                    0f, false);
            Component name = species == null ? Component.m_237113_(row.m_128461_("s"))
                    : Component.m_237115_(species.nameKey());
            graphics.m_280614_(f_96547_, name, x + 6, ry + 4,
                    species == null ? 0xFF9DB0C0 : 0xFF000000 | species.rarity().tint(), false);

            // Two or more counts as a breeding pair; fewer shows the needs-pair text in grey.
            Component state = Component.m_237110_(breeds >= 2
                    ? "pond.velvarix.breeds" : "pond.velvarix.needs_pair", breeds);
            Layout.drawRight(graphics, f_96547_, state, x + rowW - 6, ry + 4, rowW / 2,
                    breeds >= 2 ? 0xFF74D69A : 0xFF6C7F91);
        }
        bar.draw(graphics, x + w - 7, top, bottom, fish.size(), visible(), scroll);

        Layout.drawWrapped(graphics, f_96547_,
                Component.m_237110_("pond.velvarix.how_ui", last.m_128451_("capSpecies")),
                x, py + ph - PAD - 46, w - 100, 4, 0xFF6C7F91);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Moves one row per wheel notch, whatever the size of the delta; the event is always
        // consumed.
        scroll = Layout.clampScroll(scroll - (int) Math.signum(delta), fish().size(), visible());
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // A nonzero step from the bar moves the list; otherwise the click goes on to the Done
        // button.
        int step = bar.clicked(mx, my);
        if (step != 0) {
            scroll = Layout.clampScroll(scroll + step, fish().size(), visible());
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7043_() {
        // False keeps the game running while the screen is open.
        return false;
    }

    @Override
    public void m_7379_() {
        // Returns to the screen this one was opened from instead of closing to the game.
        Minecraft.m_91087_().m_91152_(parent);
    }
}
