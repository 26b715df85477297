/*
 * Runs the client-side screen for a two-player trade, drawn from the latest server snapshot that
 * ClientTrade.current() returns. Clicks on the player's inventory or on their own offer grid,
 * typed coin and pearl amounts, the ready toggle and closing all become C2STrade packets sent
 * through ClientTrade; the screen never changes the offer itself. Typed amounts wait in a pending
 * field until typing pauses, and are flushed early before ready is toggled or Enter is pressed.
 * refresh() copies server state into the widgets, and the render pass redraws everything from the
 * snapshot on each frame.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientTrade;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.FitEditBox;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.net.c2s.C2STrade;
import com.velvarix.net.s2c.S2CTrade;
import com.velvarix.trade.Trades;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class TradeScreen extends Screen implements ScreenTrail.OwnEscape {
    /**
     * Fixed panel width; with CARD_W 159 and the 10-pixel margins the two cards sit at left+10 and
     * left+179, leaving a 10-pixel gap around the screen centre where the arrows are drawn.
     */
    private static final int W = 348;
    private static final int SLOT = 18;
    private static final int OFFER_COLS = 6;
    private static final int CARD_W = 159;
    private static final int CARD_H = 100;

    /**
     * Set in the setup method and read by every layout helper, so those helpers give wrong
     * positions if called before it runs.
     */
    private int left, top, panelH;

    private EditBox coinsBox, pearlsBox;
    private OceanButton ready, cancel;

    /**
     * Set by closeQuietly and never cleared, so once the screen is closing a later close request
     * sends no second cancel.
     */
    private boolean closing;

    /**
     * Width of the label column in the money rows: the wider of the two translated labels plus 16
     * pixels, limited to the range 40 to 79 so the field beside it keeps room inside the 159-pixel
     * card.
     */
    private int labelW() {
        int w = Math.max(f_96547_.m_92852_(Component.m_237115_("trade.velvarix.coins")),
                f_96547_.m_92852_(Component.m_237115_("trade.velvarix.pearls")));
        return Mth.m_14045_(w + 16, 40, 79);
    }

    /**
     * -1 means no pending edit; any value of 0 or more is an amount typed but not yet sent to the
     * server.
     */
    private long coinsTyped = -1, pearlsTyped = -1;
    /** Typed amounts are sent only once the player pauses typing. */
    private static final long TYPE_DELAY_MS = 350;
    private long typedAt;

    /** Flashes red when a personal item is clicked. */
    private long refusedAt;
    /**
     * -1 means no slot has been refused yet; compared with refusedAt to time the red flash in
     * inventory().
     */
    private int refusedSlot = -1;

    public TradeScreen() {
        super(Component.m_237115_("trade.velvarix.title"));
    }

    @Override
    protected void m_7856_() {
        top = 0;
        // First pass with top at 0 gives the panel height (244 + 30 = 274) that Logo.fitTop needs
        // to place the panel vertically.
        panelH = buttonsY() - 0 + 20 + 10;
        left = (f_96543_ - W) / 2;
        top = Logo.fitTop(f_96544_, panelH);
        // Recomputed against the final top because the buttons sit at top + 244.
        panelH = buttonsY() - top + 20 + 10; // buttons may have moved for a small screen

        // Edit boxes start right after the label column and fill the rest of the card minus 8
        // pixels of padding on each side, matching the plate drawn by money().
        int labelW = myCardX() + 8 + labelW();
        int fw = CARD_W - 16 - labelW();
        coinsBox = box(labelW, moneyY(), fw);
        pearlsBox = box(labelW, moneyY() + 17, fw);
        coinsBox.m_94151_(t -> typed(t, true));
        pearlsBox.m_94151_(t -> typed(t, false));

        int by = buttonsY();
        int rw = 150, cw = 110;
        // Centres the 150 + 6 + 110 = 266 pixel button pair on the screen.
        int x = f_96543_ / 2 - (rw + 6 + cw) / 2;
        ready = m_142416_(new OceanButton(x, by, rw, 20,
                Component.m_237115_("trade.velvarix.ready"), b -> toggleReady()).noIcon().tinted(0xFF74D69A));
        cancel = m_142416_(new OceanButton(x + rw + 6, by, cw, 20,
                Component.m_237115_("trade.velvarix.cancel"), b -> m_7379_()).noIcon().tinted(0xFFF0737F));

        // Fills the fresh widgets from the current snapshot, since a resize rebuilds them with
        // default text.
        refresh();
    }

    private EditBox box(int x, int y, int w) {
        // Inset 4 pixels across and 3 down, and narrowed by 8, so the text sits inside the
        // 15-pixel plate that money() draws behind it.
        EditBox box = new FitEditBox(f_96547_, x + 4, y + 3, w - 8, 10, Component.m_237119_());
        box.m_94182_(false);
        box.m_94199_(9);
        // Only digits or an empty string are accepted, so typed() can treat empty as 0 and
        // otherwise parse a plain number.
        box.m_94153_(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));
        box.m_94202_(0xFFE9F1F6);
        box.m_94144_("0");
        return m_142416_(box);
    }

    // ---------- layout ----------

    private int cardsY() {
        return top + 32;
    }

    private int myCardX() {
        return left + 10;
    }

    private int theirCardX() {
        return left + W - 10 - CARD_W;
    }

    private int offerY() {
        return cardsY() + 16;
    }

    private int moneyY() {
        // Two offer rows below offerY: 6 * 18 * 2 / 6 = 36 pixels, plus a 6-pixel gap.
        return offerY() + (OFFER_COLS * SLOT) * 2 / OFFER_COLS + 6;
    }

    private int inventoryTop() {
        return cardsY() + CARD_H + 20;
    }

    private int inventoryLeft() {
        // 81 is half of the 9 * 18 = 162 pixel grid, centring the inventory on the screen.
        return f_96543_ / 2 - 81;
    }

    private int buttonsY() {
        // Four rows of slots, the 4-pixel hotbar gap and 16 pixels for the usage hint, so buttons
        // land at top + 244.
        return inventoryTop() + (4 * SLOT) + 4 + 16;
    }

    // ---------- state ----------

    /** Called from {@link ClientTrade} when the server sends an update. */
    public void refresh() {
        S2CTrade s = ClientTrade.current();
        // ready doubles as the flag that the setup method has built the widgets.
        if (s == null || ready == null) return; // init has not run yet

        // Money boxes show the server's values until the player is editing them.
        if (!coinsBox.m_93696_() && coinsTyped < 0) coinsBox.m_94144_(Long.toString(s.mine.coins()));
        if (!pearlsBox.m_93696_() && pearlsTyped < 0) pearlsBox.m_94144_(Long.toString(s.mine.pearls()));

        ready.m_93666_(Component.m_237115_(s.mine.ready() ? "trade.velvarix.not_ready" : "trade.velvarix.ready"));
        ready.tinted(s.mine.ready() ? 0xFFF2B457 : 0xFF74D69A);
        // Ready is disabled when there is nothing to exchange.
        boolean empty = s.mine.items().isEmpty() && s.mine.coins() == 0 && s.mine.pearls() == 0
                && s.theirs.items().isEmpty() && s.theirs.coins() == 0 && s.theirs.pearls() == 0;
        // Setting this field to false stops the button taking clicks while it stays visible.
        ready.f_93623_ = !empty;
        // Once ready, the money fields are locked.
        boolean readyLocked = s.mine.ready();
        coinsBox.m_94186_(!readyLocked);
        pearlsBox.m_94186_(!readyLocked);
    }

    /**
     * Records a pending amount and restamps typedAt on each keystroke, so the periodic update only
     * sends once 350 ms pass with no new input.
     */
    private void typed(String text, boolean coins) {
        // Only the player's own edits count; values set from the server while unfocused are ignored.
        if (!(coins ? coinsBox : pearlsBox).m_93696_()) return;
        long value;
        try {
            value = text.isEmpty() ? 0 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            // A digit string too long for a long is dropped, leaving any earlier pending value as
            // it was.
            return;
        }
        if (coins) coinsTyped = value; else pearlsTyped = value;
        typedAt = Util.m_137550_();
    }

    @Override
    public void m_86600_() {
        // Forwards the periodic update to both edit boxes before deciding whether to flush.
        coinsBox.m_94120_();
        pearlsBox.m_94120_();
        if (Util.m_137550_() - typedAt < TYPE_DELAY_MS) return;
        // Coins and pearls are sent as separate packets, and each pending value resets to -1 so it
        // is sent once.
        if (coinsTyped >= 0) {
            ClientTrade.send(C2STrade.Action.COINS, 0, coinsTyped);
            coinsTyped = -1;
        }
        if (pearlsTyped >= 0) {
            ClientTrade.send(C2STrade.Action.PEARLS, 0, pearlsTyped);
            pearlsTyped = -1;
        }
    }

    private void toggleReady() {
        S2CTrade s = ClientTrade.current();
        if (s == null) return;
        // Pending money amounts are sent before the ready state.
        tickNow();
        // Sends 1 to become ready and 0 to withdraw, chosen from the snapshot rather than from the
        // button label.
        ClientTrade.send(C2STrade.Action.READY, 0, s.mine.ready() ? 0 : 1);
    }

    private void tickNow() {
        // Zeroing the timestamp makes the 350 ms check pass at once, so pending amounts leave
        // before whatever the caller sends next.
        typedAt = 0;
        m_86600_();
    }

    // ---------- input ----------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        S2CTrade s = ClientTrade.current();
        // Only left (0) and right (1) clicks are handled here; others, and clicks with no trade
        // snapshot, go to the widgets.
        if (s == null || (button != 0 && button != 1)) return super.m_6375_(mx, my, button);

        // A slot of our own offer: take it back.
        int mine = offerIndexAt(myCardX(), mx, my);
        // The grid index is checked against the offered count, so empty grid cells fall through to
        // the inventory check.
        if (mine >= 0 && mine < s.mine.items().size()) {
            ClientTrade.send(C2STrade.Action.UNOFFER, mine, button == 1 ? 1 : 0);
            return true;
        }

        // Player inventory: left-click puts the whole stack in, right-click puts one item in.
        int slot = inventorySlotAt(mx, my);
        if (slot >= 0 && f_96541_ != null && f_96541_.f_91074_ != null) {
            ItemStack stack = f_96541_.f_91074_.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) {
                if (Trades.personal(stack)) {
                    // Personal items can't be offered; tell the player right away.
                    refusedAt = Util.m_137550_();
                    refusedSlot = slot;
                    f_96541_.f_91074_.m_5661_(
                            Component.m_237115_("trade.velvarix.personal").m_130940_(ChatFormatting.RED), true);
                    f_96541_.m_91106_().m_120367_(SimpleSoundInstance
                            .m_119755_(SoundEvents.f_12209_.get(), 0.7f, 0.6f));
                    return true;
                }
                // The count is the total to offer from that slot: right-click on a stack of 5 with
                // 2 already offered sends min(5, 3) = 3, and once all 5 are offered it sends 5
                // again; left-click always sends the whole stack.
                long count = button == 1
                        ? Math.min(stack.m_41613_(), offered(s, slot) + 1)
                        : stack.m_41613_();
                ClientTrade.send(C2STrade.Action.OFFER, slot, count);
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    /**
     * s.mine.slots() and s.mine.items() run in parallel, entry i holding the inventory slot and
     * the stack offered from it; returns 0 when the slot is not in the offer.
     */
    private static int offered(S2CTrade s, int slot) {
        for (int i = 0; i < s.mine.slots().size(); i++)
            if (s.mine.slots().get(i) == slot) return s.mine.items().get(i).m_41613_();
        return 0;
    }

    /** The offer grid is centred on the card. */
    private int slotsX(int cardX) {
        // (159 - 6 * 18) / 2 = 25 pixels from the card edge.
        return cardX + (CARD_W - OFFER_COLS * SLOT) / 2;
    }

    /**
     * Returns a grid index from 0 to 11 whether or not an item is there; callers compare it with
     * the offered item count.
     */
    private int offerIndexAt(int cardX, double mx, double my) {
        int sx0 = slotsX(cardX);
        int col = Mth.m_14107_((mx - sx0) / SLOT);
        int row = Mth.m_14107_((my - offerY()) / SLOT);
        // The explicit mx and my checks catch points just left of or above the grid, whose floor
        // would give negative cells.
        if (mx < sx0 || my < offerY() || col < 0 || col >= OFFER_COLS || row >= 2) return -1;
        return row * OFFER_COLS + col;
    }

    /** The container slot under the cursor, or -1: hotbar is the last row. */
    private int inventorySlotAt(double mx, double my) {
        // Example: a point 20 pixels right of x0 and 40 below y0 gives column 1, row 2, so slot 9
        // + 18 + 1 = 28; the same column on the hotbar row gives slot 1.
        int x0 = inventoryLeft(), y0 = inventoryTop();
        if (mx < x0 || mx >= x0 + 9 * SLOT) return -1;
        int col = Mth.m_14107_((mx - x0) / SLOT);
        if (my >= y0 && my < y0 + 3 * SLOT) {
            int row = Mth.m_14107_((my - y0) / SLOT);
            return 9 + row * 9 + col; // the inventory proper
        }
        // The hotbar row starts 4 pixels below the third main row, and points in that gap return
        // -1.
        int hotbar = y0 + 3 * SLOT + 4;
        if (my >= hotbar && my < hotbar + SLOT) return col;
        return -1;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter: they send pending amounts now
        // and take focus off the box, which lets refresh() show server values again.
        if ((key == 257 || key == 335) && (coinsBox.m_93696_() || pearlsBox.m_93696_())) {
            tickNow();
            m_7522_(null);
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_7379_() {
        if (!closing) {
            // ClientTrade is told locally as well as through the packet.
            ClientTrade.send(C2STrade.Action.CANCEL, 0, 0);
            ClientTrade.cancelled();
        }
        closeQuietly();
    }

    /** Closes without sending a cancel packet. */
    public void closeQuietly() {
        closing = true;
        // Closes by opening no screen in place of this one.
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    /** The trade screen never pauses the game. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    // ---------- rendering ----------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float dt) {
        S2CTrade s = ClientTrade.current();
        // The background is drawn even without a snapshot, and then only the widgets are drawn
        // over it.
        m_280273_(g);
        if (s == null) {
            super.m_88315_(g, mx, my, dt);
            return;
        }
        Surface.panel(g, left, top, W, panelH);
        Logo.crown(g, left + W / 2, top);

        header(g, s);
        card(g, s.mine, myCardX(), Component.m_237115_("trade.velvarix.you_give"),
                true, 0xFF6FD0DD, mx, my);
        card(g, s.theirs, theirCardX(), Component.m_237110_("trade.velvarix.they_give", s.partner),
                false, 0xFFF2C75C, mx, my);

        arrows(g, s);
        inventory(g, s, mx, my);

        // Widgets, the buttons and edit boxes, are drawn over the panel and cards; the countdown
        // bar and tooltips come after so they sit above them.
        super.m_88315_(g, mx, my, dt);

        // ---------- on top of the widgets ----------
        countdown(g, s);
        tooltips(g, s, mx, my);
    }

    private void header(GuiGraphics g, S2CTrade s) {
        Component title = Component.m_237110_("trade.velvarix.with", s.partner);
        Layout.drawCentered(g, f_96547_, title, f_96543_ / 2, top + 8, W - 20, 0xE9F1F6);

        float left0 = ClientTrade.countdownNow();
        Component line;
        int color;
        // First match wins: a running countdown hides the waiting messages, and both-ready without
        // a countdown or neither-ready falls through to the idle line.
        if (left0 >= 0) {
            // left0 is divided by 20 to give seconds, and never shown below 1 while the countdown
            // runs.
            int sec = Math.max(1, Mth.m_14167_(left0 / 20f));
            line = Component.m_237110_("trade.velvarix.status.countdown", sec);
            color = 0xFFF2C75C;
        } else if (s.mine.ready() && !s.theirs.ready()) {
            line = Component.m_237110_("trade.velvarix.status.waiting", s.partner);
            color = 0x9DB0C0;
        } else if (!s.mine.ready() && s.theirs.ready()) {
            line = Component.m_237110_("trade.velvarix.status.their_ready", s.partner);
            color = 0xFF74D69A;
        } else {
            line = Component.m_237115_("trade.velvarix.status.idle");
            color = 0x6C7F91;
        }
        Layout.drawCentered(g, f_96547_, line, f_96543_ / 2, top + 19, W - 20, color);
    }

    private void card(GuiGraphics g, S2CTrade.Side side, int x, Component label,
                      boolean mine, int color, int mx, int my) {
        int y = cardsY();
        // The ready state drives both the fill amount and the highlight of the card surface.
        Surface.card(g, x, y, CARD_W, CARD_H, color, side.ready() ? 1f : 0f, side.ready());

        Component badge = Component.m_237115_(side.ready() ? "trade.velvarix.badge_ready" : "trade.velvarix.badge_wait");
        // The badge is drawn right-aligned first so its returned width can shrink the space left
        // for the title.
        int bw = Surface.chipRight(g, f_96547_, badge, x + CARD_W - 6, y + 3,
                side.ready() ? 0xFF74D69A : 0xFF4C6076);
        Layout.drawLeft(g, f_96547_, label, x + 8, y + 5, CARD_W - 16 - bw - 4,
                side.ready() ? 0xFFE9F1F6 : 0xFF9DB0C0);

        // Six columns, two rows of offered items.
        int sx0 = slotsX(x);
        // All 12 cells are drawn as empty slots first; only the first items().size() of them get
        // an item.
        for (int i = 0; i < OFFER_COLS * 2; i++) {
            int sx = sx0 + (i % OFFER_COLS) * SLOT + 1;
            int sy = offerY() + (i / OFFER_COLS) * SLOT + 1;
            FCScreenStyle.slot(g, sx, sy);
            if (i < side.items().size()) {
                ItemStack stack = side.items().get(i);
                g.m_280480_(stack, sx, sy);
                g.m_280370_(f_96547_, stack, sx, sy);
                // ready freezes the offer, so no highlight then
                if (mine && !side.ready()
                        && mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) {
                    g.m_280509_(sx, sy, sx + 16, sy + 16, 0x40F0737F);
                }
            }
        }

        // The money rows under the slots: coins first, pearls next.
        int my0 = moneyY();
        money(g, x, my0, true, side.coins(), mine ? coinsBox : null, side.ready());
        money(g, x, my0 + 17, false, side.pearls(), mine ? pearlsBox : null, side.ready());
    }

    /**
     * One money row: the icon, the label and the amount or its field.
     * {@code box == null} marks the other side, which only shows the amount.
     */
    private void money(GuiGraphics g, int cardX, int y, boolean coins, long value,
                       EditBox box, boolean readyLocked) {
        // The label column width matches the setup method, so the drawn plate lines up with the
        // edit box placed there.
        int x = cardX + 8;
        int lw = labelW();
        // chip
        if (coins) {
            Icons.coin(g, x, y + 3);
        } else {
            Icons.pearl(g, x, y + 3);
        }
        Component label = Component.m_237115_(coins ? "trade.velvarix.coins" : "trade.velvarix.pearls");
        Layout.drawLeft(g, f_96547_, label, x + 13, y + 4, lw - 15, coins ? 0xFFF5C542 : 0xFFE58CFF);
        // field
        int fx = cardX + 8 + lw;
        int fw = CARD_W - 16 - lw;
        boolean focus = box != null && box.m_93696_();
        Surface.plate(g, fx, y, fw, 15, focus ? 0xFF131C26 : 0xFF0A1017);
        Surface.keyline(g, fx, y, fw, 15, focus ? 0xFF6FD0DD : (readyLocked ? 0x33243040 : 0xFF24303F));
        // The live edit box is shown only on the player's own card while not ready; otherwise the
        // box is hidden and the amount is drawn as plain text, which is also how the partner's
        // side always appears.
        if (box != null && !readyLocked) {
            box.f_93624_ = true;
        } else {
            if (box != null) box.f_93624_ = false;
            Layout.drawLeft(g, f_96547_, Component.m_237113_(format(value)), fx + 4, y + 4,
                    fw - 8, value > 0 ? 0xE9F1F6 : 0xFF46586A);
        }
    }

    /** Cues of direction between the cards: what goes where. */
    private void arrows(GuiGraphics g, S2CTrade s) {
        // Arrows sit one slot below the top of the offer grid, 5 pixels above and below that line
        // at the screen centre between the cards.
        int cx = f_96543_ / 2, cy = offerY() + SLOT;
        // Money is part of the offer too: a lit arrow means that side gives something.
        boolean mine = !s.mine.items().isEmpty() || s.mine.coins() > 0 || s.mine.pearls() > 0;
        boolean theirs = !s.theirs.items().isEmpty() || s.theirs.coins() > 0 || s.theirs.pearls() > 0;
        // The upper arrow points right, toward the partner's card, and lights when the player
        // gives anything; the lower one points left for what the partner gives.
        arrow(g, cx, cy - 5, true, mine ? 0xFF6FD0DD : 0xFF34455A);
        arrow(g, cx, cy + 5, false, theirs ? 0xFFF2C75C : 0xFF34455A);
    }

    private static void arrow(GuiGraphics g, int cx, int cy, boolean right, int color) {
        // An 8-pixel shaft, then two columns behind the tip, 3 and 5 pixels tall, that form the
        // head.
        g.m_280509_(cx - 4, cy, cx + 4, cy + 1, color);
        int tip = right ? cx + 4 : cx - 4;
        int dir = right ? -1 : 1;
        g.m_280509_(tip + dir, cy - 1, tip + dir + 1, cy + 2, color);
        g.m_280509_(tip + dir * 2, cy - 2, tip + dir * 2 + 1, cy + 3, color);
    }

    /** The countdown progress bar under the header. */
    private void countdown(GuiGraphics g, S2CTrade s) {
        float left0 = ClientTrade.countdownNow();
        if (left0 < 0) return;
        long sec = Math.max(1, Mth.m_14167_(left0 / 20.0F));
        // The bar fills as left0 falls from 100 to 0; with 50 left it is half full, 154 of the 308
        // pixels, and anything above 100 is clamped to an empty bar.
        float progress = 1F - left0 / 100.0F;
        // Sits in the strip between the status line at top + 19 and the cards at top + 32.
        int bx = left + 20, by = top + 29, bw = W - 40;
        g.m_280509_(bx, by, bx + bw, by + 3, Ink.alpha(0xFFF2C75C, 0.20F));
        g.m_280509_(bx, by, bx + Math.round(bw * Mth.m_14036_(progress, 0.0F, 1.0F)), by + 3, 0xFFF2C75C);
        // thin highlight along the top
        g.m_280509_(bx, by, bx + Math.round(bw * Mth.m_14036_(progress, 0.0F, 1.0F)), by + 1, Ink.alpha(0xFFFFFFFF, 0.30F));
    }

    private void inventory(GuiGraphics g, S2CTrade s, int mx, int my) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        Inventory inv = f_96541_.f_91074_.m_150109_();
        int x0 = inventoryLeft(), y0 = inventoryTop();
        long now = Util.m_137550_();

        // Three rows of 9, a gap and the hotbar, all in one well under the cards.
        Surface.well(g, x0 - 4, y0 - 4, 9 * SLOT + 8, 3 * SLOT + 4 + SLOT + 8);

        // The player's money, right-aligned above the slots.
        int cw = Icons.walletWidth(f_96547_, s.myCoins, false);
        int pw = Icons.walletWidth(f_96547_, s.myPearls, true);
        // Pearls are aligned to the right edge and coins placed 10 pixels to their left; the title
        // width shrinks by both so it never runs under them.
        int rx = left + W - 12;
        Icons.wallet(g, f_96547_, s.myPearls, true, rx - pw, y0 - 15, 0x9DB0C0);
        Icons.wallet(g, f_96547_, s.myCoins, false, rx - pw - 10 - cw, y0 - 15, 0x9DB0C0);
        Component title = Component.m_237115_("trade.velvarix.your_items");
        Layout.drawLeft(g, f_96547_, title, left + 12, y0 - 15, Math.max(0, W - 24 - cw - pw - 20), 0x9DB0C0);

        for (int slot = 0; slot < 36; slot++) {
            int col = slot % 9;
            int x = x0 + col * SLOT + 1;
            // Slots 0 to 8 are drawn on the separate bottom row, and slots 9 to 35 fill rows 0 to
            // 2 above it, matching inventorySlotAt().
            int row = slot < 9 ? 3 : (slot - 9) / 9;
            int y = slot < 9 ? y0 + 3 * SLOT + 4 + 1 : y0 + row * SLOT + 1;
            FCScreenStyle.slot(g, x, y);

            ItemStack stack = inv.m_8020_(slot);
            if (stack.m_41619_()) continue;
            boolean bad = Trades.personal(stack);
            g.m_280480_(stack, x, y);
            g.m_280370_(f_96547_, stack, x, y);

            // Already offered: tinted, with the offered amount.
            int offering = offered(s, slot);
            // The pose is pushed 300 along the z axis so the tints and offered count draw over the
            // item just rendered, then popped before the next slot.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
            if (bad) {
                // Not tradeable: dimmed with a lock, flashing red right after a refused click.
                boolean shake = slot == refusedSlot && now - refusedAt < 400;
                g.m_280509_(x, y, x + 16, y + 16, shake ? 0x66F0737F : 0x8C05080B);
                lock(g, x + 10, y + 1, shake ? 0xFFF0737F : 0xFF6C7F91);
            } else if (offering > 0) {
                g.m_280509_(x, y, x + 16, y + 16, 0x5574D69A);
                // Shows how many of the stack are in the offer, such as -3.
                g.m_280056_(f_96547_, "-" + offering, x, y, 0xFF74D69A, false);
            }
            g.m_280168_().m_85849_();

            // Personal items get no hover highlight, since clicking them is refused.
            if (!bad && mx >= x && mx < x + 16 && my >= y && my < y + 16) {
                g.m_280509_(x, y, x + 16, y + 16, 0x30FFFFFF);
            }
        }

        // A short usage hint under the inventory.
        Layout.drawCentered(g, f_96547_, Component.m_237115_("trade.velvarix.how"),
                f_96543_ / 2, y0 + 4 * SLOT + 10, W - 24, 0x6C7F91);
    }

    /** A small closed padlock. */
    private static void lock(GuiGraphics g, int x, int y, int color) {
        // Shackle top, its two sides, then a 7 by 4 body with a dark keyhole cut in its middle.
        g.m_280509_(x + 1, y, x + 4, y + 1, color);
        g.m_280509_(x, y + 1, x + 1, y + 3, color);
        g.m_280509_(x + 4, y + 1, x + 5, y + 3, color);
        g.m_280509_(x - 1, y + 3, x + 6, y + 7, color);
        g.m_280509_(x + 2, y + 4, x + 3, y + 6, 0xFF05080B);
    }

    private void tooltips(GuiGraphics g, S2CTrade s, int mx, int my) {
        // One tooltip at a time; later checks take precedence.
        ItemStack hovered = ItemStack.f_41583_;

        int mine = offerIndexAt(myCardX(), mx, my);
        if (mine >= 0 && mine < s.mine.items().size()) hovered = s.mine.items().get(mine);

        int theirs = offerIndexAt(theirCardX(), mx, my);
        if (theirs >= 0 && theirs < s.theirs.items().size()) hovered = s.theirs.items().get(theirs);

        // Inventory is checked last, so it overrides either card; only this case can add the
        // personal-item line, because slot stays -1 over the cards.
        int slot = inventorySlotAt(mx, my);
        if (slot >= 0 && f_96541_ != null && f_96541_.f_91074_ != null) {
            hovered = f_96541_.f_91074_.m_150109_().m_8020_(slot);
        }

        if (hovered.m_41619_()) return;
        // Copied into a new list so an extra line can be appended.
        List<Component> lines = new ArrayList<>(m_280152_(f_96541_, hovered));
        // Explains why a personal item can't be offered.
        if (slot >= 0 && Trades.personal(hovered)) {
            lines.add(Component.m_237115_("trade.velvarix.personal_tip").m_130940_(ChatFormatting.RED));
        }
        g.m_280666_(f_96547_, lines, mx, my);
    }

    private static String format(long coins) {
        // Used for amounts drawn as text in money(), both coins and pearls.
        return Units.grouped(coins);
    }
}
