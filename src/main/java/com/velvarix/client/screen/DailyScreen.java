package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.CrateArt;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Crate;
import com.velvarix.progression.DailyReward;
import com.velvarix.registry.FCItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Daily-login screen.
 *
 * Shows a week of daily reward cards around the current streak day, and a claim
 * button while a reward is ready; otherwise a countdown to the next one.
 * <p>
 * A {@link ScreenTrail.OwnEscape} screen: closing it returns to the parent screen.
 */
@OnlyIn(Dist.CLIENT)
public class DailyScreen extends Screen implements ScreenTrail.OwnEscape {

    /** Card width bounds, card height and the gap between cards. */
    private static final int CARD_W_IDEAL = 78, CARD_W_MIN = 50, CARD_H = 112, GAP = 6;

    private static final int PAD = 12, HEAD = 24, FOOT = 34;

    private final Screen parent;
    /** Width of one day card. */
    private int cardW;
    protected int topOfPanel() { return panelY; }
    protected int bottomOfPanel() { return panelY + panelH; }

    public DailyScreen(Screen parent) {
        super(Component.m_237115_("daily.velvarix.title"));
        this.parent = parent;
    }

    /** Extra space kept free above the panel; none here. */
    protected int headroom() { return 0; }
    /** Palette hooks: subclasses can reuse this layout with other colours and frame. */
    protected int accent() { return 0xFFF2C75C; }
    protected int accentDeep() { return 0xFFA87A22; }
    protected int cardFill() { return 0xFF131C26; }
    protected int cardEdge() { return 0xFF24303F; }

    private int panelW, panelX, panelY, panelH;

    /** Draws the panel and the title crown above it. */
    protected void frame(GuiGraphics g, int x, int y, int w, int h) {
        FCScreenStyle.panel(g, x, y, w, h);
        Logo.crown(g, x + w / 2, y, f_96539_);
    }

    private void measure() {
        // Room for seven cards after the side margins and six gaps; each card gets a seventh,
        // clamped between 50 and 78 pixels.
        int usable = f_96543_ - 2 * HEAD - 6 * GAP;
        cardW = Mth.m_14045_(usable / 7, CARD_W_MIN, CARD_W_IDEAL);
        // The panel width follows the chosen card width, so on very narrow windows cards stay at
        // 50 and the panel can overflow the screen.
        panelW = 7 * cardW + 6 * GAP + 2 * PAD;
        panelH = CARD_H + HEAD + FOOT + 22;
        panelX = f_96543_ / 2 - panelW / 2;
        int avail = f_96544_ - headroom();
        // Fits the panel plus 14 pixels above it for the crown, then shifts it below the headroom.
        panelY = Logo.fitTop(avail, panelH + 14) + 14 + headroom();
    }

    @Override
    protected void m_7856_() {
        // Init also runs from tick, so existing widgets are cleared first to avoid duplicate claim
        // buttons.
        m_169413_();
        measure();

        // The claim button only exists while a reward is ready.
        if (!ClientProgress.get().dailyReady(System.currentTimeMillis())) return;
        int bw = Math.min(220, panelW - 2 * PAD);
        OceanButton claim = new OceanButton(f_96543_ / 2 - bw / 2, panelY + panelH - PAD - 22,
                bw, 22,
                Component.m_237115_("daily.velvarix.claim_big"), b -> claim())
                .withIcon(accentDeep(), accent())
                .tinted(accent());
        m_142416_(claim);
    }

    /** Claim = run /velvarix daily, then close the screen. */
    private void claim() {
        // Any missing link to the player's connection makes the claim a no-op rather than a crash.
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91074_.f_108617_ == null) return;
        f_96541_.f_91074_.f_108617_.m_246623_("velvarix daily");
        m_7379_();
    }

    @Override
    public void m_86600_() {
        // Rebuild the widgets when readiness no longer matches whether the claim button exists.
        boolean ready = ClientProgress.get().dailyReady(System.currentTimeMillis());
        // The only widget is the claim button, so a non-empty widget list means it exists; init
        // runs again when that no longer matches readiness.
        if (ready != !m_6702_().isEmpty()) m_7856_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        m_280273_(g);
        // Darken the world behind the panel.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
        frame(g, panelX, panelY, panelW, panelH);

        PlayerProgress p = ClientProgress.get();
        long now = System.currentTimeMillis();
        boolean ready = p.dailyReady(now);
        // The week is anchored on the streak day that can be claimed, or on the
        // current streak while waiting for the next reward.
        int anchorStreak = ready ? DailyReward.nextStreak(p) : Math.max(1, p.dailyStreak());
        int anchor = DailyReward.slotFor(anchorStreak);
        Layout.drawCentered(g, f_96547_,
                Component.m_237110_("daily.velvarix.streak", p.dailyStreak()),
                f_96543_ / 2, panelY + PAD, panelW - 2 * PAD, 0x9DB0C0);
        Surface.rule(g, panelX + PAD, panelY + PAD + 13, panelW - 2 * PAD);

        int rowY = panelY + PAD + HEAD;
        // Seven cards: the week that contains the anchor day.
        int startStreak = anchorStreak - anchor;
        for (int i = 0; i < 7; i++) {
            int cx = panelX + PAD + i * (cardW + GAP);
            int offset = i - anchor;
            int streak = startStreak + i;
            // Day labels use streak - 1, so the label shows the streak number itself.
            card(g, cx, rowY, streak - 1, DailyReward.dayFor(streak), offset, streak, ready);
        }

        // The countdown takes the footer only while no reward is ready; otherwise the claim button
        // sits there.
        if (!ready) {
            footer(g, p, now);
        }
        super.m_88315_(g, mouseX, mouseY, pt);
    }

    private void footer(GuiGraphics g, PlayerProgress p, long now) {
        // Clamped so a due time already passed shows zero rather than a negative duration.
        long left = Math.max(0L, p.dailyNextAt() - now);
        int y = panelY + panelH - PAD - 22;
        Layout.drawWrappedCentered(g, f_96547_,
                Component.m_237110_("daily.velvarix.next_in", Units.durationMillis(left)),
                f_96543_ / 2, y, panelW - 2 * PAD, 2, 0x74D69A);
        int bw = Math.min(200, panelW - 2 * PAD * 2);
        // How far through the cooldown you are: ≈0 a second after claiming, 1 when due.
        float frac = 1f - (left / (float) (24L * 60 * 60 * 1000));
        Layout.bar(g, f_96543_ / 2 - bw / 2, y + 12, bw, 3, frac, 0xFF0A1017, Ink.alpha(0xFF74D69A, .8f));
    }

    /**
     * One day card: day label, reward icon, amount, title, coins where a pearl or crate
     * day also pays them, and a state chip at the bottom.
     */
    private void card(GuiGraphics g, int cx0, int cy0, int index, DailyReward.Day day, int offset,
                      int streak, boolean ready) {
        int w = cardW;
        int mid = cx0 + w / 2;

        // offset 0 is the anchor day: claimable when ready, already claimed otherwise.
        boolean today = ready && offset == 0;
        // When not ready the anchor is the current streak, which has already been claimed.
        boolean claimed = !ready && offset == 0;
        boolean past = offset < 0;
        boolean done = past || claimed;
        boolean future = offset > 0;

        // One shared pulse drives both the glow band and the fill of the claimable card.
        float breathe = Ink.breathe(Ink.time() * 3f);
        int fill;
        int edge;
        if (today) {
            fill = Ink.mix(cardFill(), accentDeep(), 0.16f + 0.1f * breathe);
            edge = accent();
        } else if (claimed) {
            fill = Ink.mix(cardFill(), 0xFF74D69A, 0.12f);
            edge = 0xFF74D69A;
        } else if (past) {
            fill = 0xFF0A1017;
            edge = Ink.alpha(0xFF74D69A, .4f);
        } else {
            fill = cardFill();
            edge = cardEdge();
        }
        // A soft glow band behind the claimable card only:
        if (today) {
            g.m_280509_(cx0-2, cy0-2, cx0+w+2, cy0+CARD_H+2,
                    Ink.alpha(accent(), 0.10f + 0.1f*breathe));
        }
        Surface.plate(g, cx0, cy0, w, CARD_H, fill);
        Surface.keyline(g, cx0, cy0, w, CARD_H, edge);

        // Top strip in the edge colour.
        g.m_280509_(cx0 + 1, cy0 + 1, cx0 + w - 1, cy0 + 3, edge);

        int iw = w - 6;

        int fg = past ? 0x6C7F91 : 0xE9F1F6;
        int sub = past ? 0x6C7F91 : 0x9DB0C0;
        int y = cy0 + PAD - 4;

        Layout.drawCentered(g, f_96547_,
                Component.m_237110_("daily.velvarix.day", index + 1),
                mid, y, iw, today ? accent() : sub);
        y += 14;

        // Coins and pearls get their own icons, crates their crate art, the rest the item itself.
        int slot = mid - 8;
        Surface.slot(g, slot, y);
        switch (day.kind()) {
            case COINS   -> Icons.coin(g, mid - 4, y + 5);
            case PEARLS  -> Icons.pearl(g, mid - 4, y + 5);
            case CRATE   -> CrateArt.block(g, Crate.cheapest(), slot, y, 16);
            default      -> g.m_280480_(itemFor(day), slot, y);
        }
        y += 22;

        // Coins are computed per streak, not per slot, so the same day kind can pay more in later
        // weeks.
        long coins = DailyReward.coinsFor(streak, day);
        Component head = day.kind() == DailyReward.Kind.COINS
                ? Component.m_237110_("daily.velvarix.amount_coins", format(coins))
                : Component.m_237110_("daily.velvarix.amount_items", day.amount());
        int headCol = day.kind() == DailyReward.Kind.PEARLS || day.kind() == DailyReward.Kind.CRATE
                ? 0xFFE58CFF
                : day.kind() == DailyReward.Kind.COINS ? 0xFFF5C542 : 0xE9F1F6;
        Layout.drawCentered(g, f_96547_, head, mid, y, iw, past ? 0x6C7F91 : headCol);
        y += 11;
        // Wraps rather than clipping on narrow cards.
        y += Layout.drawWrappedCentered(g, f_96547_, Component.m_237115_(day.titleKey()), mid, y, iw, 2, fg);

        // Pearl and crate days can also pay coins.
        if ((day.kind() == DailyReward.Kind.PEARLS || day.kind() == DailyReward.Kind.CRATE) && coins > 0) {
            Component cost = Component.m_237110_(
                    "daily.velvarix.amount_coins", format(coins));
            Layout.drawCentered(g, f_96547_, cost, mid, y + 1, iw, past ? 0x6C7F91 : 0xFFF5C542);
        }

        // The state chip sits at the bottom of the card.
        Component state;
        int tone;
        if (today) { state = Component.m_237115_("daily.velvarix.today"); tone = accent(); }
        else if (done) { state = Component.m_237115_("daily.velvarix.got"); tone = 0xFF74D69A; }
        else if (offset == 1) { state = Component.m_237115_("daily.velvarix.tomorrow"); tone = 0x9DB0C0; }
        else {
            // Past offsets are caught by done above, so this branch only sees offsets of 2 or
            // more.
            state = Component.m_237110_("daily.velvarix.in_days", offset);
            tone = 0x6C7F91;
        }
        int chipY = cy0 + CARD_H - 16;
        // Future chips use a faint neutral fill whatever their text tone.
        g.m_280509_(cx0 + 4, chipY, cx0 + w - 4, chipY + 12,
                Ink.alpha(future ? 0xFF24303F : tone, future ? 0.25f : 0.16f));
        Layout.drawCentered(g, f_96547_, state, mid, chipY + 2, w - 10, tone);
    }

    /** The item shown for reward kinds that are not drawn as icons. */
    private static ItemStack itemFor(DailyReward.Day day) {
        return switch (day.kind()) {
            case GROUNDBAIT -> new ItemStack(FCItems.GROUNDBAIT.get());
            case RICH_BAIT -> new ItemStack(FCItems.GROUNDBAIT_RICH.get());
            case SALVAGE -> new ItemStack(FCItems.SALVAGE.get());
            case BOOST -> new ItemStack(FCItems.BOOSTS.get(BoostType.LUCK).get());
            // Coins, pearls and crates are drawn elsewhere, so they fall through to the empty
            // stack here.
            default -> ItemStack.f_41583_;
        };
    }

    private static String format(long v) { return Units.grouped(v); }

    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }
}
