package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientQuests;
import com.velvarix.client.FCKeys;
import com.velvarix.client.SavingGoal;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.net.s2c.S2CStoryQuests;
import com.velvarix.registry.FCItems;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;

/**
 * "How to play" - a short visual walkthrough of the fishing loop, what the shops sell and the rulebook,
 * switched with tabs at the bottom. {@link #showSoon()} queues it; {@link #clientTick()} then opens it
 * once the player is in the world and no other screen is open.
 */
@OnlyIn(Dist.CLIENT)
public class HowToPlayScreen extends Screen implements ScreenTrail.OwnBack {

    /** One walkthrough step: translation key id, an icon and its own accent colour. */
    private record Step(String id, Supplier<ItemStack> icon, int tint) {}

    private static final Step[] STEPS = {
            new Step("catch", () -> new ItemStack(FCItems.ROD_DRIFTWOOD.get()), 0x4FC3F7),
            new Step("sell", () -> new ItemStack(FCItems.SHIPYARD_ITEM.get()), 0xF2C75C),
            new Step("upgrade", () -> new ItemStack(Items.f_42453_), 0x7FD8A0),
            new Step("explore", () -> new ItemStack(FCItems.TREASURE_MAP.get()), 0xCFBBFF),
    };
    /** What the shops sell and where; hovering shows the full text when it doesn't fit the row. */
    private static final Step[] SHOP = {
            new Step("start", () -> new ItemStack(FCItems.ROD_DRIFTWOOD.get()), 0x4FC3F7),
            new Step("tackle", () -> first(FCItems.HOOKS), 0x7FD8A0),
            new Step("groundbait", () -> new ItemStack(FCItems.GROUNDBAIT.get()), 0xC9A46A),
            new Step("hull", () -> new ItemStack(FCItems.SHIPYARD_ITEM.get()), 0xF2C75C),
            new Step("rods", () -> first(FCItems.RODS), 0x4FB3E8),
            new Step("backpack", () -> new ItemStack(FCItems.BACKPACK_SMALL.get()), 0xE0A060),
            new Step("food", () -> new ItemStack(FCItems.SMOKED_FISH.get()), 0xE09354),
            new Step("smokehouse", () -> new ItemStack(FCItems.ISLAND_CORE_ITEM.get()), 0x9BE08A),
            new Step("arms", () -> first(FCItems.SABERS), 0xF0737F),
            new Step("dive", () -> new ItemStack(FCItems.DIVING_MASK.get()), 0x5FD3E8),
    };

    /** The rulebook entries. */
    private static final Step[] RULES = {
            new Step("goal", () -> new ItemStack(Items.f_42686_), 0xFFD27A),
            new Step("sell", () -> new ItemStack(FCItems.SHIPYARD_ITEM.get()), 0xF2C75C),
            new Step("sell_sea", () -> new ItemStack(Items.f_42009_), 0xE0A060),
            new Step("repair", () -> new ItemStack(Items.f_42146_), 0xF0737F),
            new Step("repair_tackle", () -> first(FCItems.HOOKS), 0x7FD8A0),
            new Step("build", () -> new ItemStack(FCItems.SALVAGE.get()), 0xC9A46A),
            new Step("salvage", () -> new ItemStack(FCItems.SALVAGE.get()), 0xBFD8EA),
            new Step("heart", () -> new ItemStack(FCItems.ISLAND_CORE_ITEM.get()), 0x9BE08A),
            new Step("clan", () -> new ItemStack(Items.f_42660_), 0xCFBBFF),
            new Step("friends", () -> new ItemStack(Items.f_42502_), 0x9BE08A),
            new Step("sea_events", () -> new ItemStack(Items.f_42713_), 0x5FD3E8),
            new Step("sea_war", () -> new ItemStack(FCItems.CANNONBALL.get()), 0xE0735A),
            new Step("pond", () -> new ItemStack(Items.f_42459_), 0x7FD8A0),
            new Step("relics", () -> new ItemStack(FCItems.RELIC.get()), 0xE0C080),
            new Step("rod_magic", () -> new ItemStack(Items.f_42690_), 0xB47CF0),
    };

    /** Tab mode: the walkthrough, the "what the shops sell", or the rulebook. */
    private static boolean rulesMode, shopMode;

    /** The second entry of the map (or the only one), with a fallback item when the map is empty. */
    private static <K> ItemStack first(java.util.Map<K, RegistryObject<Item>> map) {
        Iterator<RegistryObject<Item>> it = map.values().iterator();
        // An empty map falls back to a fixed vanilla item so the row always has an icon.
        if (!it.hasNext()) return new ItemStack(Items.f_42523_);
        ArrayList<RegistryObject<Item>> list = new ArrayList<>(map.values());
        // An empty map never gets here, so size() - 1 is at least 0: a one-entry map yields index
        // 0, anything larger yields index 1.
        return new ItemStack(list.get(Math.min(1, list.size() - 1)).get());
    }

    private static final int NIGHT = 0xF2060C14;
    private static final int NIGHT_2 = 0xF20A1A2A;

    /**
     * May be null when the screen opened on its own; setting a null screen returns to the world.
     */
    private final Screen back;
    private long openedAt;
    /** Set by {@link #showSoon()}; {@link #clientTick()} waits until we're actually in the world. */
    private static boolean pending;
    private static int delay;

    public HowToPlayScreen(Screen back) {
        super(Component.m_237115_("howto.velvarix.title"));
        this.back = back;
    }

    @Override
    protected void m_7856_() {
        openedAt = Util.m_137550_();
        // Four equal buttons (three tabs plus OK) with 20 px margins each side, capped at 124 px
        // wide.
        int bw = Math.min(124, (this.f_96543_ - 40) / 4);
        int gap = 6;
        // Centres the row of four buttons and three gaps.
        int bx = (this.f_96543_ - (bw * 4 + gap * 3)) / 2;
        // mode tabs; the active one is tinted
        OceanButton loopTab = m_142416_(new OceanButton(
                bx, this.f_96544_ - 30, bw, 20, Component.m_237115_("howto.velvarix.tab_loop"),
                b -> { shopMode = false; rulesMode = false; m_232761_(); }).noIcon());
        OceanButton shopTab = m_142416_(new OceanButton(
                bx + bw + gap, this.f_96544_ - 30, bw, 20, Component.m_237115_("howto.velvarix.tab_shop"),
                b -> { shopMode = true; rulesMode = false; m_232761_(); }).noIcon());
        OceanButton ruleTab = m_142416_(new OceanButton(
                bx + 2 * (bw + gap), this.f_96544_ - 30, bw, 20, Component.m_237115_("howto.velvarix.tab_rules"),
                b -> { shopMode = false; rulesMode = true; m_232761_(); }).noIcon());
        // Tab modes are static, so the last chosen tab persists across openings; init re-runs
        // after each tab click to retint.
        if (rulesMode) ruleTab.tinted(0xFFF2C75C);
        else if (shopMode) shopTab.tinted(0xFFF2C75C);
        else loopTab.tinted(0xFFF2C75C);
        OceanButton ok = m_142416_(new OceanButton(
                bx + 3 * (bw + gap), this.f_96544_ - 30, bw, 20,
                Component.m_237115_("howto.velvarix.ok"), b -> m_7379_()).noIcon());
        ok.tinted(0xFF74D69A);
    }

    /** Closing returns to the screen this was opened from (none when it opened on its own). */
    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(back);
    }

    /** Doesn't pause the game. */
    @Override
    public boolean m_7043_() {
        // Keeps the world running, which matters since this can open by itself during play.
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // night-ocean backdrop
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, NIGHT, NIGHT_2);

        int m = Math.max(14, this.f_96543_ / 30);
        // Fades in over 420 ms from init; later stages multiply this so they finish earlier.
        float appear = net.minecraft.util.Mth.m_14036_((Util.m_137550_() - openedAt) / 420f, 0f, 1f);

        // upper-cased title at double size with a dark drop shadow
        Component title = Component.m_237113_(this.f_96539_.getString().toUpperCase(java.util.Locale.ROOT));
        int tw = Layout.displayWidth(this.f_96547_, title, 2.0f);
        Layout.display(g, this.f_96547_, title, (this.f_96543_ - tw) / 2 + 1, 15, 2.0f, 0xFF02060C, 0);
        Layout.display(g, this.f_96547_, title, (this.f_96543_ - tw) / 2, 14, 2.0f, 0xFFE9F1F6, 0);

        if (shopMode || rulesMode) {
            // the shop / rules view: one compact pass, items with hoverable explanations
            Layout.drawCentered(g, this.f_96547_,
                    Component.m_237115_(rulesMode ? "howto.velvarix.rules_lead" : "howto.velvarix.shop_lead"),
                    this.f_96543_ / 2, 38, this.f_96543_ - 2 * m, 0xFF9DB0C0);
            // Space runs from y 54 to 8 px above the button row at height - 30.
            shop(g, m, 54, this.f_96543_ - 2 * m, this.f_96544_ - 30 - 8 - 54, appear, mouseX, mouseY,
                    rulesMode ? RULES : SHOP, rulesMode ? "howto.velvarix.rule." : "howto.velvarix.shop.");
            super.m_88315_(g, mouseX, mouseY, partialTick);
            // The loop view below is skipped entirely in these modes; widgets still render.
            return;
        }

        Layout.drawCentered(g, this.f_96547_, Component.m_237115_("howto.velvarix.lead"),
                this.f_96543_ / 2, 38, this.f_96543_ - 2 * m, 0xFF9DB0C0);

        // the four-step loop
        int arrowW = 18;
        int top = 58;
        // Four cards and three arrow gaps share the width inside the margins, each card at most
        // 150 px.
        int cardW = Math.min(150, (this.f_96543_ - 2 * m - 3 * arrowW) / 4);
        int rowW = cardW * 4 + arrowW * 3;
        int x0 = (this.f_96543_ - rowW) / 2;
        // Keeps 66 px above the buttons for the loop line and the now panel.
        int bottomLimit = this.f_96544_ - 30 - 66;

        // Must match the scale chosen in card(), which recomputes it from the same width test;
        // change both together.
        int iconPx = Math.round(16f * (cardW >= 120 ? 2.5f : 2.0f));
        // height for the longest text so all four cards share one size
        int maxLines = 1;
        for (Step st : STEPS) {
            maxLines = Math.max(maxLines, this.f_96547_.m_92923_(Component.m_237115_(
                    "howto.velvarix." + st.id() + ".text"), cardW - 14).size());
        }
        // The upper bound is what the tallest text needs; the lower bound keeps at least 90 px
        // even when the window is short, so cards may run into the loop line below. On a tall
        // window the free space exceeds the need and the text-based height wins.
        int cardH = Math.min(Math.max(90, bottomLimit - top - 26),
                16 + iconPx + 13 + maxLines * 10 + 10);

        for (int i = 0; i < STEPS.length; i++) {
            // staggered appearance: each card follows the last
            float local = net.minecraft.util.Mth.m_14036_(appear * 1.8f - i * 0.18f, 0f, 1f);
            // Cards start 10 px low and rise into place as they appear.
            int lift = Math.round((1f - local) * 10f);
            int x = x0 + i * (cardW + arrowW);
            card(g, STEPS[i], i + 1, x, top + lift, cardW, cardH, local);
            if (i < STEPS.length - 1) {
                int ax = x + cardW + arrowW / 2;
                int ay = top + cardH / 2;
                arrow(g, ax, ay, Ink.alpha(0xFFBFD8EA, 0.8f * local));
            }
        }

        // the loop comes around: line + arrowhead from the last card back to the first
        int ly = top + cardH + 10;
        int lx0 = x0 + cardW / 2;
        int lx1 = x0 + rowW - cardW / 2;
        int loop = Ink.alpha(0xFF7FD8A0, 0.7f * appear);
        // Two short drops under the first and last cards joined by a horizontal line form the
        // loop.
        g.m_280509_(lx0, top + cardH + 2, lx0 + 1, ly + 1, loop);
        g.m_280509_(lx1, top + cardH + 2, lx1 + 1, ly + 1, loop);
        g.m_280509_(lx0, ly, lx1 + 1, ly + 1, loop);
        // These two stacked bars form an upward arrowhead over the first card's drop.
        g.m_280509_(lx0 - 2, top + cardH + 4, lx0 + 3, top + cardH + 5, loop);
        g.m_280509_(lx0 - 1, top + cardH + 3, lx0 + 2, top + cardH + 4, loop);
        Component again = Component.m_237115_("howto.velvarix.again");
        int aw = this.f_96547_.m_92852_(again) + 10;
        // A backing plate behind the label hides the loop line where the text sits.
        g.m_280509_(this.f_96543_ / 2 - aw / 2, ly - 5, this.f_96543_ / 2 + aw / 2, ly + 6, NIGHT_2);
        g.m_280614_(this.f_96547_, again, this.f_96543_ / 2 - aw / 2 + 5, ly - 4, Ink.alpha(0xFF9FE6B8, appear), false);

        // a slim live panel: your current main goal + saving target
        int ny = ly + 14;
        nowPanel(g, m, ny, this.f_96543_ - 2 * m, this.f_96544_ - 30 - 6 - ny);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** One step card: shadow, panel, accent top edge, a numbered badge, the icon, its title and text. */
    private void card(GuiGraphics g, Step step, int n, int x, int y, int w, int h, float a) {
        // Tints are stored without alpha; OR-ing in 0xFF makes them opaque.
        int accent = 0xFF000000 | step.tint();
        // soft shadow + panel
        g.m_280509_(x + 2, y + 3, x + w + 2, y + h + 3, Ink.fade(0x50000000, a));
        g.m_280509_(x, y, x + w, y + h, Ink.fade(0xEE0E1824, a));
        // the step's own colour washes in towards the bottom of the panel
        g.m_280024_(x, y, x + w, y + h, 0, Ink.fade(0x22000000 | step.tint(), a));
        // accent top edge
        g.m_280509_(x, y, x + w, y + 2, Ink.alpha(accent, a));
        // bottom + soft side edges
        g.m_280509_(x, y + h - 1, x + w, y + h, Ink.fade(0x40FFFFFF, a));
        g.m_280509_(x, y, x + 1, y + h, Ink.fade(0x30FFFFFF, a));
        g.m_280509_(x + w - 1, y, x + w, y + h, Ink.fade(0x30FFFFFF, a));

        // numbered badge
        String num = String.valueOf(n);
        g.m_280509_(x + 6, y + 8, x + 18, y + 20, Ink.alpha(accent, a));
        g.m_280056_(this.f_96547_, num, x + 12 - this.f_96547_.m_92895_(num) / 2, y + 10, Ink.alpha(0xFF0A0E18, a), false);

        // icon, big and centred
        float icon = w >= 120 ? 2.5f : 2.0f;
        int iconPx = Math.round(16f * icon);
        g.m_280168_().m_85836_();
        // Translate before scaling so the position is in screen pixels while the 16 px item is
        // drawn scaled.
        g.m_280168_().m_252880_(x + (w - iconPx) / 2f, y + 12, 0);
        g.m_280168_().m_85841_(icon, icon, 1f);
        g.m_280480_(step.icon().get(), 0, 0);
        g.m_280168_().m_85849_();

        // title + wrapped body, both centred
        int ty = y + 16 + iconPx;
        Component head = Component.m_237115_("howto.velvarix." + step.id() + ".title");
        Layout.drawCentered(g, this.f_96547_, head, x + w / 2, ty, w - 10, Ink.alpha(accent, a));
        ty += 13;
        java.util.List<FormattedCharSequence> lines = this.f_96547_.m_92923_(
                Component.m_237115_("howto.velvarix." + step.id() + ".text"), w - 14);
        // At least one body line is always drawn, even when the card is too short for it.
        int room = Math.max(1, (y + h - 6 - ty) / 10);
        for (int i = 0; i < Math.min(room, lines.size()); i++) {
            g.m_280649_(this.f_96547_, lines.get(i), x + (w - this.f_96547_.m_92724_(lines.get(i))) / 2, ty,
                    Ink.alpha(0xFF9DB0C0, a), false);
            ty += 10;
        }
    }

    /**
     * The shop / rules rows: item icon, number, the translated title and its "where" line, laid out
     * in one or two columns. Text that doesn't fit the row is shown in full on hover.
     */
    private void shop(GuiGraphics g, int x, int y, int w, int h, float appear,
                      int mx, int my, Step[] list, String prefix) {
        int cols = w >= 520 ? 2 : 1;
        int gap = 10;
        int colW = (w - gap * (cols - 1)) / cols;
        // Ceiling division so the first column takes the odd entry: 15 entries in two columns
        // gives 8 and 7.
        int perCol = (list.length + cols - 1) / cols;
        // the rules read as prose: they get taller rows
        int rowH = Math.max(22, Math.min(list == RULES ? 46 : 36, h / perCol));
        for (int i = 0; i < list.length; i++) {
            Step st = list[i];
            int col = i / perCol;
            int row = i % perCol;
            int rx = x + col * (colW + gap);
            int ry = y + row * rowH;
            float a = net.minecraft.util.Mth.m_14036_(appear * 1.8f - i * 0.07f, 0f, 1f);
            int accent = 0xFF000000 | st.tint();
            int rh = rowH - 3;
            boolean hover = mx >= rx && mx < rx + colW && my >= ry && my < ry + rh;
            g.m_280509_(rx, ry, rx + colW, ry + rh, Ink.fade(hover ? 0xF0142232 : 0xE00E1824, a));
            g.m_280509_(rx, ry, rx + 2, ry + rh, Ink.alpha(accent, a));
            String num = String.valueOf(i + 1);
            g.m_280056_(this.f_96547_, num, rx + 7, ry + rh / 2 - 4, Ink.alpha(accent, a), false);
            g.m_280480_(st.icon().get(), rx + 18, ry + (rh - 16) / 2);

            int tx = rx + 38;
            int tw = colW - 42;
            Component head = Component.m_237115_(prefix + st.id());
            Component where = Component.m_237115_(prefix + st.id() + ".where");
            java.util.List<FormattedCharSequence> lines = this.f_96547_.m_92923_(where, tw);
            // centre the title and as many wrapped lines as fit the row
            int textH = 10 + Math.min(lines.size(), (rh - 12) / 9) * 9;
            int ty = ry + Math.max(2, (rh - textH) / 2);
            Layout.drawLeft(g, this.f_96547_, head, tx, ty, tw, Ink.alpha(accent, a));
            ty += 10;
            // The ty + 8 check stops a line that would spill past the row's bottom, independent of
            // the count used for centring.
            for (int k = 0; k < lines.size() && ty + 8 <= ry + rh; k++, ty += 9) {
                g.m_280649_(this.f_96547_, lines.get(k), tx, ty, Ink.alpha(0xFF9DB0C0, a), false);
            }
            // the full explanation on hover when it was cut off
            if (hover && lines.size() > (rh - 12) / 9) g.m_280245_(this.f_96547_,
                    this.f_96547_.m_92923_(where, 220), mx, my);
        }
    }

    /** A small pixel-drawn "->" between cards. */
    private static void arrow(GuiGraphics g, int cx, int cy, int colour) {
        g.m_280509_(cx - 6, cy, cx + 3, cy + 1, colour);
        for (int k = 0; k < 4; k++) {
            g.m_280509_(cx + 3 - k, cy - k, cx + 4 - k, cy + 1 + k, colour);
        }
    }

    /** The "now" panel: current main quest, the saving goal and where to open the menu. */
    private void nowPanel(GuiGraphics g, int x, int y, int w, int h) {
        // Skips the panel when there isn't room for even the header and one line.
        if (h < 24) return;
        int pw = Math.min(w, 520);
        // Caps the panel height at 79 px regardless of free space.
        h = Math.min(h, 79);
        int px = x + (w - pw) / 2;
        g.m_280509_(px, y, px + pw, y + h, 0xC00A121C);
        g.m_280509_(px, y, px + 2, y + h, 0xFFF2C75C);
        int ty = y + 6;
        g.m_280614_(this.f_96547_, Component.m_237115_("howto.velvarix.now"), px + 10, ty, 0xFFF2C75C, false);
        ty += 12;
        S2CStoryQuests.Quest heart = ClientQuests.heart();
        Component goal = heart != null
                ? Component.m_237113_(heart.text())
                : Component.m_237115_("howto.velvarix.now_none");
        // Advances by at least one line even if nothing was drawn.
        ty += Math.max(11, Layout.drawWrapped(g, this.f_96547_, goal, px + 10, ty,
                pw - 20, 2, 0xFFE9F1F6) - 1);
        SavingGoal.Goal saving = SavingGoal.current();
        // The saving line is drawn only if it fits inside the capped panel.
        if (saving != null && ty + 10 <= y + h) {
            Component line = saving.ready() ? Component.m_237115_(saving.readyKey())
                    : Component.m_237110_("howto.velvarix.saving", saving.label(),
                            Units.grouped(saving.have()), Units.grouped(saving.cost()));
            Layout.drawLeft(g, this.f_96547_, line, px + 10, ty, pw - 20,
                    saving.ready() ? 0xFF74D69A : 0xFF9DB0C0);
            ty += 11;
        }
        ty += 3;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237110_(
                "howto.velvarix.where", FCKeys.label(FCKeys.OPEN_MENU)), pw - 20)) {
            // Stops wrapped lines that would overflow the panel bottom.
            if (ty + 10 > y + h) break;
            g.m_280649_(this.f_96547_, line, px + 10, ty, 0xFF6C7F91, false);
            ty += 10;
        }
    }

    /** Queues the screen to open shortly, once the player is in the world. */
    public static void showSoon() {
        pending = true;
        // Counted down only by clientTick().
        delay = 60; // client ticks
    }

    /**
     * Opens the queued screen once the player is in the world and no other screen is open;
     * until then it does nothing and checks again next tick.
     */
    public static void clientTick() {
        if (!pending) return;
        Minecraft mc = Minecraft.m_91087_();
        // Waiting also covers menus the player opens during the countdown: the queued screen never
        // replaces another screen.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        // The countdown only runs on ticks where the player exists and no screen is open, so 60
        // ticks means 60 ticks of idle play, not 60 ticks after showSoon(); leaving the world and
        // coming back does not reset it.
        if (--delay > 0) return;
        // Cleared before opening so the screen opens once per showSoon() call, even though opening
        // sets a screen and would stop the next tick anyway.
        pending = false;
        // no screen to go back to: closing returns to the world
        mc.m_91152_(new HowToPlayScreen(null));
    }
}
