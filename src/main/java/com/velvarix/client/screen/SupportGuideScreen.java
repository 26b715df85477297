/*
 * Draws a support guide with offer cards in a grid, an optional how-to strip, a site button and a
 * footer line. m_7856_ rebuilds the offer list. m_88315_ clears the hit list, then records a Hit
 * rectangle for each card button and for the site button as it draws them. m_6375_ runs the first
 * recorded hit under a left click, so clicks use the rectangles from the most recent draw. m_7379_
 * shows the parent screen again.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ClientFishPass;
import com.velvarix.client.ClientPacketHandler;
import com.velvarix.client.ClientPass;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.sound.UiSound;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The support guide: four offer cards (name, price, what each one gives,
 * and a button that opens its screen), an optional three-step how-to
 * strip, and a link to the donation site.
 */
@OnlyIn(Dist.CLIENT)
public class SupportGuideScreen extends Screen implements VelvaRixScreen {
    private static final String SITE = "https://donate.example/support";

    private static final int GOLD = 0xFFF2C75C;
    private static final int PEARL = 0xFFE58CFF;

    private final Screen parent;

    /**
     * The id builds the translation keys ending in .name, .price, .gives and .open; tint has no
     * alpha byte, and a null badge means no badge is drawn.
     */
    private record Offer(String id, ItemStack icon, int tint, String badge,
                         Runnable open) {}
    /**
     * Hit test over a half-open rectangle: the left and top edges count, the right and bottom
     * edges do not.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean in(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Filled by m_7856_; the cards are drawn in this order, left to right, then row by row.
     */
    private final List<Offer> offers = new ArrayList<>();
    /**
     * Rebuilt on every draw, so it only holds what the last frame showed.
     */
    private final List<Hit> hits = new ArrayList<>();

    public SupportGuideScreen(Screen parent) {
        super(Component.m_237115_("support.velvarix.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        Minecraft mc = Minecraft.m_91087_();
        // Clearing first keeps repeated runs from adding the cards twice.
        offers.clear();
        offers.add(new Offer("fishpass", new ItemStack(Items.f_42716_), 0x4FC3F7,
                "support.velvarix.badge.first", ClientFishPass::open));
        offers.add(new Offer("pass", new ItemStack(Items.f_42686_), 0xF2C75C,
                "support.velvarix.badge.season", ClientPass::open));
        // The lambda captures mc, the client instance fetched at the top of this method.
        offers.add(new Offer("style", new ItemStack(Items.f_42408_), 0xCFBBFF,
                null, () -> mc.m_91152_(new CharacterScreen())));
        offers.add(new Offer("boost", new ItemStack(Items.f_42612_), 0x7FD8A0,
                null, ClientPacketHandler::openTablet));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dropping the old rectangles keeps clicks from landing on places that were drawn on an
        // earlier frame or at another size.
        hits.clear();
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xFF07B014, 0xFF151033);
        // The margin grows with the width but is never below 12: a width of 800 gives 22, a width
        // of 300 gives 12.
        int m = Math.max(12, f_96543_ / 36);
        Component title = Component.m_237113_(
                Component.m_237115_("support.velvarix.title").getString()
                        .toUpperCase(Locale.ROOT));
        Layout.display(g, f_96547_, title, m, 14, 2f, GOLD, 0x000000);
        // Wallet top-right.
        long fishers = ClientProgress.get().premium();
        int fw = Icons.walletWidth(f_96547_, fishers, true);
        Icons.wallet(g, f_96547_, fishers, true, f_96543_ - m - fw, 20, PEARL);
        Layout.drawWrapped(g, f_96547_, Component.m_237115_("support.velvarix.lead"),
                m, 40, f_96543_ - m * 2, 2, 0xFF9DB0C0);

        // Room for the how-to strip only on tall enough screens.
        int hint = f_96544_ >= 330 ? 58 : 0;
        int top = 66;
        int bottom = f_96544_ - 44 - hint;
        // Two columns on a narrow screen, four across on a wide one.
        int cols = f_96543_ >= 600 ? 4 : 2;
        // Ceiling division: four offers make two rows in two columns and one row in four columns.
        int rows = (offers.size() + cols - 1) / cols;
        int gap = 10;
        int cw = (f_96543_ - m * 2 - gap * (cols - 1)) / cols;
        // The card height is capped at 200. For a screen 800 by 360: hint is 58, bottom is 258,
        // there is one row, so ch is min(200, 192) = 192.
        int ch = Math.min(200, (bottom - top - gap * (rows - 1)) / rows);

        for (int i = 0; i < offers.size(); i++) {
            Offer offer = offers.get(i);
            int cx = m + (i % cols) * (cw + gap);
            int cy = top + (i / cols) * (ch + gap);
            card(g, offer, cx, cy, cw, ch, mouseX, mouseY);
        }

        if (hint > 0) {
            // The strip goes 4px below the last card row and is hint - 12 = 46px tall.
            howTo(g, m, top + rows * (ch + gap) + 4, f_96543_ - m * 2, hint - 12);
        }

        // The site, as a labelled button; clicking opens it in the
        // system browser.
        Component site = Component.m_237110_("support.velvarix.site", new Object[]{SITE});
        // The button is the text width plus 8px padding on each side.
        int sw = f_96547_.m_92852_(site) + 16;
        int sx = (f_96543_ - sw) / 2, sy = f_96544_ - 32;
        boolean hserv = mouseX >= sx && mouseX < sx + sw
                && mouseY >= sy && mouseY < sy + 18;
        g.m_280509_(sx, sy, sx + sw, sy + 18, hserv ? 0xFF2A1F44 : 0xFF1C1430);
        frame(g, sx, sy, sw, 18, hserv ? PEARL : 0xFF5A3C7A);
        g.m_280614_(f_96547_, site, sx + 8, sy + 5,
                hserv ? 0xFFFFFFFF : PEARL, false);
        hits.add(new Hit(sx, sy, sw, 18, () ->
                Util.m_137581_().m_137646_(SITE)));

        Layout.drawCentered(g, f_96547_,
                Component.m_237115_("support.velvarix.fair"),
                f_96543_ / 2, f_96544_ - 12, f_96543_ - m * 2, 0xFF6C7F91);
    }

    private void card(GuiGraphics g, Offer offer, int x, int y, int w, int h,
                      int mx, int my) {
        // The stored tint has no alpha, so the OR makes it fully opaque for the edges, price and
        // button.
        int tint = 0xFF000000 | offer.tint();
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        g.m_280509_(x + 2, y + 3, x + w + 2, y + h + 3, 0x50000000);
        g.m_280509_(x, y, x + w, y + h, hover ? 0xF0172538 : 0xE0101826);
        // The offer's tint fades in towards the bottom of the card.
        g.m_280024_(x, y, x + w, y + h, 0x00000000, (hover ? 0x34 : 0x1C) << 24 | offer.tint());
        frame(g, x, y, w, h, hover ? tint : 0xFF263548);
        g.m_280509_(x, y, x + w, y + 2, tint);

        // On narrow cards the item is scaled by 1.5 instead of 2; the text then starts at x + 10 +
        // 24 + 8 = x + 42 rather than x + 50.
        float icon = w < 140 ? 1.5f : 2f;
        // The pushed pose holds the scale to the icon only and is popped before any text is drawn.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 10, y + (w < 140 ? 14 : 12), 0);
        g.m_280168_().m_85841_(icon, icon, 1f);
        g.m_280480_(offer.icon(), 0, 0);
        g.m_280168_().m_85849_();

        // tw is whatever width is left between the text start and a 6px right margin.
        int tx = x + 10 + Math.round(16 * icon) + 8, tw = x + w - 6 - tx;
        Layout.drawFittedLeft(g, f_96547_,
                Component.m_237115_("support.velvarix." + offer.id() + ".name"),
                tx, y + 14, tw, 0xFFFFFFFF);
        Layout.drawFittedLeft(g, f_96547_,
                Component.m_237115_("support.velvarix." + offer.id() + ".price"),
                tx, y + 26, tw, tint);
        if (offer.badge() != null) {
            Component badge = Component.m_237115_(offer.badge());
            int bw = f_96547_.m_92852_(badge) + 8;
            // Drawn above the item icon.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0f, 0f, 200f);
            g.m_280509_(x + w - bw - 6, y - 5, x + w - 6, y + 6, tint);
            g.m_280614_(f_96547_, badge, x + w - bw - 2, y - 3, 0xFF0A0E18, false);
            g.m_280168_().m_85849_();
        }

        int ty = y + 46;
        List<FormattedCharSequence> lines = f_96547_.m_92923_(
                Component.m_237115_("support.velvarix." + offer.id() + ".gives"),
                w - 20);
        // Text lines are 10px apart and fit between the 46px header and the 26px button area; a
        // 192px card gives (192 - 46 - 26) / 10 = 12 lines.
        int room = (h - 46 - 26) / 10;
        for (int i = 0; i < Math.min(room, lines.size()); i++) {
            // Only the last line that fits is cut, and only when more text follows it.
            if (i == room - 1 && lines.size() > room) {
                // Out of room: cut the last visible line with an ellipsis.
                StringBuilder b = new StringBuilder();
                // Copies the code points of the wrapped line into a plain string; styling is
                // dropped for the cut line.
                lines.get(i).m_13731_((s, st, cp) -> { b.appendCodePoint(cp); return true; });
                // The cut leaves room for the ellipsis, so the text and the ellipsis together stay
                // within w - 20.
                String cut = f_96547_.m_92834_(b.toString(),
                        w - 20 - f_96547_.m_92895_("\u2026")).stripTrailing();
                g.m_280056_(f_96547_, cut + "\u2026", x + 10, ty, 0xFF9DB0C0, false);
            } else {
                g.m_280649_(f_96547_, lines.get(i), x + 10, ty, 0xFF9DB0C0, false);
            }
            ty += 10;
        }

        // The button only opens the offer's screen; nothing is bought here.
        Component open = Component.m_237115_("support.velvarix." + offer.id() + ".open");
        // The button is its text width plus 20px, but never wider than the card's inner width.
        int bw = Math.min(w - 20, f_96547_.m_92852_(open) + 20);
        int bx = x + 10, by = y + h - 22;
        boolean bh = mx >= bx && mx < bx + bw && my >= by && my < by + 16;
        g.m_280509_(bx, by, bx + bw, by + 16, bh ? tint : 0x40000000 | offer.tint());
        frame(g, bx, by, bw, 16, tint);
        g.m_280614_(f_96547_, open, bx + 10, by + 4,
                bh ? 0xFF0A0E18 : 0xFFFFFFFF, false);
        // The card buttons are recorded before the site button, in offer order.
        hits.add(new Hit(bx, by, bw, 16, offer.open()));
    }

    /** Three numbered steps with a short text each. */
    private void howTo(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, 0xC0101826);
        frame(g, x, y, w, h, 0xFF5A3C7A);
        g.m_280614_(f_96547_, Component.m_237115_("support.velvarix.how.title"),
                x + 10, y + 6, PEARL, false);
        // Three equal columns inside a 10px inset; each step has a 12px numbered square with its
        // text 17px to the right.
        int cols = 3, cw = (w - 20) / cols;
        for (int i = 0; i < cols; i++) {
            int cx = x + 10 + i * cw;
            String n = String.valueOf(i + 1);
            g.m_280509_(cx, y + 20, cx + 12, y + 32, PEARL);
            // Centres the digit in the square by taking half its width off the square's middle, cx
            // + 6.
            g.m_280056_(f_96547_, n, cx + 6 - f_96547_.m_92895_(n) / 2, y + 22, 0xFF0A0E18, false);
            Layout.drawWrapped(g, f_96547_,
                    Component.m_237115_("support.velvarix.how." + (i + 1)),
                    cx + 17, y + 19, cw - 24, 2, 0xFF9DB0C0);
        }
    }

    /**
     * Four 1px edges drawn inside the given rectangle, so the outline does not add to its size.
     */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.m_280509_(x, y, x + w, y + 1, c);
        g.m_280509_(x, y + h - 1, x + w, y + h, c);
        g.m_280509_(x, y, x + 1, y + h, c);
        g.m_280509_(x + w - 1, y, x + w, y + h, c);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // The first matching hit in the list wins, and the click ends there; clicks with other
            // buttons, and left clicks that miss, go to the parent class.
            for (Hit hit : hits) if (hit.in(mouseX, mouseY)) {
                UiSound.play(UiSound.CLICK);
                hit.action().run();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() { return false; }
}
