/*
 * Shows a two-card purchase panel for the full and lite fish pass, built from the pass state held
 * by ClientFishPass. Layout runs first; if no state has arrived it asks for it and adds only a
 * back button, and render rebuilds the widgets once the state appears. Each card has an activate
 * button and four voucher terms. Each button opens a confirmation through ConfirmScreen.purchase,
 * whose callback sends the chosen action and term and returns to the parent screen.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientFishPass;
import com.velvarix.client.Prices;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.net.c2s.C2SFishPass;
import com.velvarix.net.s2c.S2CFishPass;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Choose between the full and the lite fish pass, activated now or bought as vouchers. */
@OnlyIn(Dist.CLIENT)
public class FishPassBuyScreen extends Screen {
    private static final int PAD = 10;
    private final Screen parent;
    /**
     * Panel rectangle, computed during layout and read by render so the cards drawn there line up
     * with the buttons placed here.
     */
    private int px, py, pw, ph;
    /**
     * True only when layout ran with state present; render uses it to tell whether the widgets
     * must be rebuilt.
     */
    private boolean built;

    public FishPassBuyScreen(Screen parent) {
        super(Component.m_237115_("gui.velvarix.fishpass.choose"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The panel is capped at 460x196 and shrinks on small windows; on a 500-wide window pw =
        // min(484, 460) = 460.
        pw = Math.min(f_96543_ - 16, 460);
        ph = Math.min(f_96544_ - 36, 196);
        px = (f_96543_ - pw) / 2;
        py = Logo.fitTop(f_96544_, ph);

        // With no state yet, the screen only requests it and offers a back button, and render
        // draws the loading text instead of cards.
        S2CFishPass state = ClientFishPass.get();
        built = state != null;
        if (state == null) {
            ClientFishPass.request();
            m_142416_(new OceanButton(px + pw - PAD - 64, py + ph - 20, 64, 14,
                    Component.m_237115_("gui.back"), b -> m_7379_()).noIcon().subtle());
            return;
        }

        // Two equal card columns with an 8 px gap; for pw = 460 each card is (460 - 20 - 8) / 2 =
        // 216 px wide.
        int cw = (pw - PAD * 2 - 8) / 2;
        for (int k = 0; k < 2; k++) {
            boolean lite = k == 1;
            int x = px + PAD + k * (cw + 8);
            // The activate button sits 62 px above the panel bottom, and the voucher row sits 20
            // px below it.
            int y = py + ph - 62;
            long price = lite ? state.litePrice() : state.price();
            int days = lite ? state.liteDays() : state.days();
            // Activation goes through the shorter confirm overload, which passes term 1 along with
            // the BUY or BUY_LITE action.
            OceanButton now = new OceanButton(x + 6, y, cw - 12, 16, Component.m_237115_(
                    "gui.velvarix.fishpass.activate"),
                    b -> confirm(lite ? C2SFishPass.Action.BUY_LITE : C2SFishPass.Action.BUY,
                            lite, false, price, days))
                    .noIcon().tinted(lite ? 0xFF6FD0DD : 0xFF9C7BEE);
            boolean afford = state.balance() >= Prices.of(price);
            // Activation needs enough balance, and the lite pass also stays disabled while the
            // full pass is active.
            now.f_93623_ = afford && (!lite || !state.active());
            m_142416_(now);
            int labelW = f_96547_.m_92852_(Component.m_237115_(
                    "gui.velvarix.fishpass.voucher_label")) + 6;
            // The four term buttons share what is left after the label and margins, with 4 px
            // steps; with cw = 216 and a 50 px label, tw = (216 - 12 - 50 - 12) / 4 = 35.
            int tw = (cw - 12 - labelW - 12) / 4;
            for (int term = 0; term < 4; term++) {
                int t = term;
                int tDays = termDays(days, t);
                // Each term's price is a fixed share of the card's base price; see termPrice for
                // the numbers.
                long tPrice = termPrice(price, t);
                OceanButton item = new OceanButton(x + 6 + labelW + t * (tw + 4), y + 20, tw, 16,
                        Component.m_237110_("gui.velvarix.fishpass.term", tDays),
                        b -> confirm(lite ? C2SFishPass.Action.BUY_LITE_ITEM
                                : C2SFishPass.Action.BUY_ITEM, lite, true, tPrice, tDays, t))
                        .noIcon().subtle();
                // Voucher buttons check only affordability, not whether a pass is already active.
                item.f_93623_ = state.balance() >= Prices.of(tPrice);
                item.m_257544_(Tooltip.m_257550_(
                        Component.m_237110_("gui.velvarix.fishpass.term_tip",
                                tDays, Units.grouped(Prices.of(tPrice)))));
                m_142416_(item);
            }
        }
        // Same back button and position as in the loading layout, so it stays in place after the
        // rebuild.
        m_142416_(new OceanButton(px + pw - PAD - 64, py + ph - 20, 64, 14,
                Component.m_237115_("gui.back"), b -> m_7379_()).noIcon().subtle());
    }

    /** Voucher terms: fixed day counts, each priced as a fraction of the base price. */
    private static final int[] TERM_DAYS = {1, 3, 7, 14};
    /**
     * Indexed in parallel with TERM_DAYS: term 2 means 7 days at 30% of the base price.
     */
    private static final float[] TERM_PRICE = {0.06f, 0.15f, 0.30f, 0.55f};

    /**
     * The term index is clamped to 0..3, so any index picks a table entry and never goes out of
     * range.
     */
    private static int termDays(int base, int term) { return TERM_DAYS[Math.max(0, Math.min(3, term))]; }
    private static long termPrice(long base, int term) {
        // With base 1000 the four terms cost 60, 150, 300 and 550; the floor of 1 keeps a tiny
        // base such as 5 (0.3 rounds to 0) from giving a free voucher.
        return Math.max(1L, Math.round(base * TERM_PRICE[Math.max(0, Math.min(3, term))]));
    }

    private void confirm(C2SFishPass.Action action, boolean lite, boolean asItem, long price, int days) {
        confirm(action, lite, asItem, price, days, 1);
    }

    private void confirm(C2SFishPass.Action action, boolean lite, boolean asItem,
                         long price, int days, int term) {
        // The dialog title names the chosen pass, and its two lines give the day count and a note
        // saying whether the purchase is a voucher or an immediate activation.
        ConfirmScreen.purchase(this,
                Component.m_237115_(lite ? "gui.velvarix.fishpass.lite"
                        : "gui.velvarix.fishpass.full"),
                List.of(Component.m_237110_("gui.velvarix.fishpass.days",
                                Units.count(days, "day")),
                        Component.m_237115_(asItem
                                ? "gui.velvarix.fishpass.as_item_note"
                                : "gui.velvarix.fishpass.now_note")),
                ItemStack.f_41583_, 0L, Prices.of(price),
                () -> {
                    ClientFishPass.send(action, term);
                    // After sending, control goes straight back to the parent screen instead of
                    // this one, which would show outdated state.
                    f_96541_.m_91152_(parent);
                });
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Covers state that arrives after a layout that had none: rebuilding reruns layout, which
        // then adds the real buttons.
        if (!built && ClientFishPass.get() != null) {
            m_232761_(); // state arrived while the loading screen was up
        }
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, px + pw / 2, py);
        Layout.drawLeft(g, f_96547_, f_96539_, px + PAD, py + 9, pw - PAD * 2, 0xFFE9F1F6);

        S2CFishPass state = ClientFishPass.get();
        if (state != null) {
            // Card geometry must match the layout method exactly, or the text would not line up
            // with the buttons.
            int cw = (pw - PAD * 2 - 8) / 2;
            for (int k = 0; k < 2; k++) {
                boolean lite = k == 1;
                int x = px + PAD + k * (cw + 8);
                int y = py + 24;
                Surface.card(g, x, y, cw, ph - 50, lite ? 0xFF6FD0DD : 0xFF9C7BEE, 0.0F, false);
                Layout.drawLeft(g, f_96547_,
                        Component.m_237115_(lite ? "gui.velvarix.fishpass.lite"
                                : "gui.velvarix.fishpass.full"),
                        x + 6, y + 6, cw - 12, lite ? 0xFF6FD0DD : 0xFFCFBBFF);
                long price = lite ? state.litePrice() : state.price();
                int days = lite ? state.liteDays() : state.days();
                Layout.drawLeft(g, f_96547_, Component.m_237110_(
                                "gui.velvarix.fishpass.price_days",
                                Units.grouped(Prices.of(price)), Units.count(days, "day")),
                        x + 6, y + 18, cw - 12, 0xFFE58CFF);
                Layout.drawWrapped(g, f_96547_, Component.m_237115_(lite
                                ? "gui.velvarix.fishpass.lite_desc"
                                : "gui.velvarix.fishpass.full_desc"),
                        x + 6, y + 31, cw - 12, 6, 0xFF9DB0C0);
                // For the lite card, an active full pass takes priority and shows a message that
                // lite is included; otherwise the lite days left are shown, or nothing.
                Component status = lite
                        ? (state.active() ? Component.m_237115_(
                                "gui.velvarix.fishpass.lite_in_full")
                        : (state.liteActive()
                                ? Component.m_237110_("gui.velvarix.fishpass.left",
                                        state.liteDaysLeft()) : Component.m_237119_()))
                        : (state.active() ? Component.m_237110_(
                                "gui.velvarix.fishpass.left", state.daysLeft()) : Component.m_237119_());
                Layout.drawLeft(g, f_96547_, status, x + 6, py + ph - 76, cw - 12, 0xFF74D69A);
                // The label sits at the voucher row's y (py + ph - 62 + 20), 4 px lower to centre
                // it in the 16 px buttons.
                g.m_280614_(f_96547_, Component.m_237115_(
                                "gui.velvarix.fishpass.voucher_label"),
                        x + 6, py + ph - 62 + 20 + 4, 0xFF9DB0C0, false);
            }
        } else {
            Layout.drawCentered(g, f_96547_, Component.m_237115_(
                    "gui.velvarix.fishpass.loading"),
                    px + pw / 2, py + ph / 2 - 4, pw - PAD * 2, 0xFF6C7F91);
        }
        // The widgets are drawn last so the buttons appear over the panel and cards.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() { f_96541_.m_91152_(parent); }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean m_7043_() { return false; }
}
