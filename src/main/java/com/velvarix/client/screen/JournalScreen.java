/*
 * Draws a client-side journal with seven tabs and lets the player claim finished contracts, pick
 * species and zones, and scroll lists. The static `tab` is remembered between openings. Pressing a
 * tab stores it, resets the shared `scroll` and rebuilds the sidebar buttons. The per-frame draw
 * method records the mouse position, clips the body column and hands off to one render method for
 * the current tab. Those render methods leave state the input handlers read: claim-button rows,
 * the tank rectangle and the last mouse position. The click handlers repeat the same layout
 * arithmetic to hit-test, so any geometry change must be made in both places.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.altar.AltarProgress;
import com.velvarix.altar.AltarUpgrade;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ClientSeaTasks;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.ModelStage;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.Discount;
import com.velvarix.economy.WaterTiers;
import com.velvarix.fish.FishRoller;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.location.FishingLocation;
import com.velvarix.menu.ShipyardMenu;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SClaimContract;
import com.velvarix.net.s2c.S2CSeaTasks;
import com.velvarix.progression.Contract;
import com.velvarix.progression.Goal;
import com.velvarix.progression.GoalTracker;
import com.velvarix.progression.Mastery;
import com.velvarix.sea.SeaTasks;
import com.velvarix.ship.ShipUpgrade;
import com.velvarix.tackle.BaitType;
import com.velvarix.weather.Season;
import com.velvarix.weather.WeatherAffinity;
import com.velvarix.weather.WeatherType;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The fisherman's journal: one screen with seven tabs — Goals, Contracts (today's jobs), Sea Tasks,
 * the Catalogue (every species), Waters (the fishing zones and their altars), Ship (its upgrades)
 * and Island (the island's upgrades).
 */
@OnlyIn(Dist.CLIENT)
public class JournalScreen extends Screen {

   /**
    * Declaration order is the sidebar order, since the buttons are built from values(); each key
    * is appended to "gui.velvarix.tab_" to find the label, and keys differ from constant names
    * (CATALOGUE uses "bestiary", WATERS uses "zones").
    */
   private enum Tab {

      GOALS("goals"), CONTRACTS("contracts"), SEA_TASKS("sea_tasks"), CATALOGUE("bestiary"),
         WATERS("zones"), SHIP("ship"), ISLAND("island");

      final String key;

      Tab(String key) {
         this.key = key;
      }

      Component title() {
         return Component.m_237115_("gui.velvarix.tab_" + key);
      }
   }

   /**
    * Outer gap used for the sidebar's left edge, the panel's right and bottom edges and the Done
    * button's distance from the bottom.
    */
   private static final int MARGIN = 16;

   /**
    * Requested sidebar width; rebuild() narrows the buttons to contentX() minus two margins when
    * that is smaller.
    */
   private static final int SIDEBAR = 112;

   /** Room kept between the body column and the panel's right edge. */
   private static final int SCROLLBAR = 6;

   /** Remembered between openings. */
   private static Tab tab = Tab.GOALS;

   /** The zone whose details the Waters tab shows (null until first opened). */
   private static ResourceLocation selectedZone;

   /**
    * Static, so the catalogue reopens on the same species; renderCatalogue fills it with the first
    * sorted species when it is still null.
    */
   private static ResourceLocation selectedSpecies;

   /** Rows scrolled down, shared by the scrolling lists (only one is ever on screen at a time). */
   private int scroll;

   /**
    * One scroll bar serves whichever list is on screen; the list's draw call passes the current
    * scroll, and the click handler turns a bar hit into a row step.
    */
   private final ScrollBar bar = new ScrollBar();

   /**
    * Draws the selected species' stack inside the tank and takes the tank's mouse clicks, drags,
    * releases and wheel input; it is reset when a different species is picked.
    */
   private final ModelStage specimen = new ModelStage();

   /** Where the specimen tank was drawn this frame, for the mouse handlers. */
   private int tankX, tankY, tankSize;

   /** Left edge of the body column. */
   private int contentX() {
      // The body column's left edge comes from Layout.contentX, given the screen width, sidebar
      // width and margin.
      return Layout.contentX(f_96543_, SIDEBAR, MARGIN);
   }

   private int contentWidth() {
      // The panel's inner right edge sits 8 px inside the right margin. Removing the scrollbar gap
      // and the left edge gives the width, never below 70; for example, width 480 with contentX
      // 144 gives 456 - 6 - 144 = 306.
      int panelRight = f_96543_ - MARGIN - 8;
      return Math.max(70, panelRight - SCROLLBAR - contentX());
   }

   private int contentTop() {
      // Fixed top of the body, just under the tab title drawn at y 45.
      return 62;
   }

   private int contentBottom() {
      // The body stops 24 px above the bottom margin; the clip rectangle in the draw method
      // extends 4 px past this.
      return f_96544_ - MARGIN - 24;
   }

   public JournalScreen() {
      super(Component.m_237115_("gui.velvarix.journal"));
   }

   @Override
   protected void m_7856_() {
      // Buttons depend on the current width and height, so they are built here rather than in the
      // constructor.
      rebuild();
   }

   private void rebuild() {
      // rebuild() runs again on every tab press, so the existing widgets are cleared first to
      // avoid stacking a second set of buttons.
      m_169413_();
      // Example: contentX 144 and MARGIN 16 give min(112, 112) = 112; a narrower screen shrinks
      // the buttons to fit.
      int sidebarW = Math.min(SIDEBAR, contentX() - 2 * MARGIN);
      // Tab buttons are 20 tall on a 24 px pitch, so seven tabs run from y 52 to 220, and the
      // story button lands 4 px lower at 224.
      int tabY = 52;
      for (Tab value : Tab.values()) {
         // The handler captures this per-iteration copy of the tab it selects.
         Tab target = value;
         OceanButton button = new OceanButton(MARGIN,
            tabY,
            sidebarW,
            20,
            value.title(),
            press -> {
               // Setting the static tab, zeroing the shared scroll and rebuilding updates which
               // button is inactive. The scroll reset stops a deep position from one list carrying
               // into another.
               tab = target;
               scroll = 0;
               rebuild();
            }).noIcon();
         // The current tab's button is made inactive, so only the other six respond.
         button.f_93623_ = tab != value;
         m_142416_(button);
         tabY += 24;
      }
      tabY += 4;
      // Opens the story screen with this journal passed in, drawn with a gold tint to stand apart
      // from the tabs.
      m_142416_(new OceanButton(MARGIN,
         tabY,
         sidebarW,
         20,
         Component.m_237115_("story.velvarix.open"),
         press -> f_96541_.m_91152_(new StoryScreen(this))).noIcon().tinted(0xFFF2C75C));
      // Sits at the very bottom of the sidebar; the purse is placed relative to its top.
      m_142416_(new OceanButton(MARGIN,
         f_96544_ - MARGIN - 20,
         sidebarW,
         20,
         Component.m_237115_("gui.done"),
         press -> m_7379_()).noIcon());
   }

   @Override
   public void m_280273_(GuiGraphics g) {
      // The draw method calls this itself at the start of each frame, before the panel.
      OceanBackground.renderBehind(g, f_96543_, f_96544_);
   }

   @Override
   public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      // Stored before any tab draws, because the goal, catalogue and waters hover tests read these
      // fields rather than the parameters.
      lastMouseX = mouseX;
      lastMouseY = mouseY;
      m_280273_(g);
      // The panel starts 8 px left of the body column and runs to the right margin, from y 42 down
      // to the bottom margin.
      int panelX = contentX() - 8;
      int panelW = f_96543_ - panelX - MARGIN;
      OceanTheme.panel(g, panelX, 42, panelW, f_96544_ - 42 - MARGIN);
      OceanTheme.sign(g, f_96543_ / 2, 14, m_96636_());
      // Fetched once per frame and handed to every tab method, so all parts of a frame use the
      // same snapshot.
      PlayerProgress p = ClientProgress.get();

      // The tab's title above the body.
      FCScreenStyle.header(g, f_96547_, tab.title(), contentX(), 45, contentWidth());

      // Clip the body column so long lists and long lines stay on the page.
      g.m_280588_(contentX() - 6, contentTop() - 6, contentX() + contentWidth(), contentBottom() + 4);
      // Each tab draws inside the clip set just above; the clip is removed right after, so the
      // purse and buttons are not trimmed.
      switch (tab) {
         case GOALS -> renderGoals(g, p);
         case CONTRACTS -> renderContracts(g, p);
         case SEA_TASKS -> renderSeaTasks(g);
         case CATALOGUE -> renderCatalogue(g, p);
         case WATERS -> renderWaters(g, p);
         case SHIP -> renderShip(g, p);
         case ISLAND -> renderIsland(g, p);
      }
      g.m_280618_();
      // Done's top is height - MARGIN - 20; the purse bottom sits 8 px above it, with coins 22 px
      // and premium currency 10 px higher.
      int purseBottom = f_96544_ - MARGIN - 20 - 8;
      Icons.wallet(g, f_96547_, p.coins(), false, MARGIN + 2, purseBottom - 22, 0xF5C542);
      Icons.wallet(g, f_96547_, p.premium(), true, MARGIN + 2, purseBottom - 10, 0xE58CFF);
      // The base class draws the sidebar buttons last, on top of the panel and body.
      super.m_88315_(g, mouseX, mouseY, partialTick);
   }

   /** Where each claim button was last drawn, for hit-testing clicks. */
   private final int[] claimY = new int[3];

   /**
    * Contract list from the last lookup; kept with the day and pool it was built for.
    */
   private List<Contract> cachedBoard;

   /**
    * Long.MIN_VALUE with a null board forces a lookup on first use.
    */
   private long cachedBoardDay = Long.MIN_VALUE;

   /**
    * -1 also forces the first lookup.
    */
   private int cachedBoardPool = -1;

   /** Today's contracts, cached until the contract day or pool changes. */
   private List<Contract> board(PlayerProgress p, UUID who) {
      // A hit needs a built board plus the same contract day and pool; any change to either
      // rebuilds it.
      if (cachedBoard != null && cachedBoardDay == p.contractDay() && cachedBoardPool == p.contractPool()) {
         return cachedBoard;
      }
      cachedBoardDay = p.contractDay();
      cachedBoardPool = p.contractPool();
      // Contract.forDay receives the day, pool, player id and progress, and its result is kept
      // until the key changes.
      cachedBoard = Contract.forDay(cachedBoardDay, cachedBoardPool, who, p);
      return cachedBoard;
   }

   private void renderContracts(GuiGraphics g, PlayerProgress p) {
      int x = contentX(), w = contentWidth(), y = contentTop();
      Minecraft mc = Minecraft.m_91087_();
      // Without a local player there is no id to build the board with, so the tab stays empty.
      if (mc.f_91074_ == null) {
         return;
      }
      List<Contract> board = board(p, mc.f_91074_.m_20148_());
      Layout.drawLeft(g, f_96547_, Component.m_237115_("gui.velvarix.contracts_today"), x, y, w, 0x9DB0C0);
      y += 13;
      if (board.isEmpty()) {
         Layout.drawWrapped(g, f_96547_, Component.m_237115_("gui.velvarix.contracts_none"), x, y, w, 3, 0x9DB0C0);
         return;
      }
      // Cleared every frame so a card drawn as claimable last frame cannot still be clicked after
      // it changes.
      Arrays.fill(claimY, Integer.MIN_VALUE);
      int cardX = x - 4;
      int cardW = w + 4;
      for (int i = 0; i < board.size(); i++) {
         Contract contract = board.get(i);
         int progress = p.contractProgress(i);
         boolean done = contract.done(progress);
         boolean paid = p.contractClaimed(i);
         // Paid wins over done: grey once paid, green when finished but unpaid, blue while in
         // progress.
         int accent = paid ? 0xFF3A5568 : done ? 0xFF6FC98A : 0xFF2790B4;
         // The final flag highlights only cards that are done and still waiting to be claimed.
         Surface.card(g, cardX, y, cardW, CARD_H, accent, 0f, done && !paid);
         int textX = cardX + CARD_PAD + 3;
         // Text width is the card minus padding on both sides, the 3 px stripe, the claim box and
         // an 8 px gap; for example, cardW 310 gives 310 - 16 - 3 - 96 - 8 = 187.
         int textW = cardW - CARD_PAD * 2 - 3 - CLAIM_W - 8;
         Layout.drawLeft(g, f_96547_, contract.describe(), textX, y + 6, textW, 0xE9F1F6);
         Layout.drawLeft(g, f_96547_, contract.tally(progress), textX, y + 18, textW, done ? 0x74D69A : 0x9DB0C0);
         // Progress over goal, capped at 1; Math.max(1, goal) avoids division by zero for a zero
         // goal, and 7 of 5 draws as a full bar.
         Layout.bar(g,
            textX,
            y + 30,
            textW,
            5,
            Math.min(1f, (float)progress / Math.max(1, contract.goal())),
            0x66000000,
            accent);
         // The label's drawn width places the coin price 4 px after it.
         int payW = Layout.drawLeft(g,
            f_96547_,
            Component.m_237115_("gui.velvarix.contract_pay_label"),
            textX,
            y + 39,
            textW / 2,
            0x9DB0C0);
         Icons.price(g, f_96547_, contract.reward(), false, textX + payW + 4, y + 39, 0xF5C542);
         // The control is right-aligned inside the card and centred vertically, (52 - 20) / 2 = 16
         // px below the card top.
         int px = cardX + cardW - CARD_PAD - CLAIM_W;
         int py = y + (CARD_H - CLAIM_H) / 2;
         // Only a claimable card records its button row; the click handler skips every MIN_VALUE
         // slot.
         claimY[i] = !paid && done ? py : Integer.MIN_VALUE;
         status(g,
            px,
            py,
            paid ? Status.PAID : done ? Status.CLAIM : Status.WORKING,
            Math.min(1f, (float)progress / Math.max(1, contract.goal())));
         // Cards step 52 + 7 = 59 px.
         y += CARD_H + CARD_GAP;
      }
      y += 4;
      Layout.drawWrapped(g, f_96547_, Component.m_237115_("gui.velvarix.contracts_hint"), x, y, w, 3, 0x9DB0C0);
   }

   private void renderSeaTasks(GuiGraphics g) {
      int x = contentX(), w = contentWidth(), y = contentTop();
      // May be null before any sea-task state has reached the client, which the next check treats
      // like an empty list.
      S2CSeaTasks state = ClientSeaTasks.get();
      Layout.drawLeft(g, f_96547_, Component.m_237115_("gui.velvarix.sea_tasks_today"), x, y, w, 0x9DB0C0);
      y += 13;
      if (state == null || state.tasks.isEmpty()) {
         Layout.drawWrapped(g, f_96547_, Component.m_237115_("gui.velvarix.sea_tasks_none"), x, y, w, 3, 0x9DB0C0);
         return;
      }
      int cardX = x - 4;
      int cardW = w + 4;
      // Counts finished tasks for the bonus line's "done of total" text.
      int all = 0;
      for (int i = 0; i < state.tasks.size(); i++) {
         SeaTasks.Task task = state.tasks.get(i);
         // Reads progress only where the done array has an entry, falling back to 0 when it is
         // shorter than the task list.
         int progress = i < state.done.length ? state.done[i] : 0;
         // Sea tasks have no claim state: a finished task goes straight to the paid badge, and
         // this tab has no click handling.
         boolean done = progress >= task.goal();
         if (done) {
            all++;
         }
         int accent = done ? 0xFF6FC98A : 0xFF2790B4;
         Surface.card(g, cardX, y, cardW, CARD_H, accent, 0f, false);
         int textX = cardX + CARD_PAD + 3;
         int textW = cardW - CARD_PAD * 2 - 3 - CLAIM_W - 8;
         // The description wraps to the text column, and at most two lines, 10 px apart, are
         // drawn.
         List<FormattedCharSequence> about = f_96547_.m_92923_(SeaTasks.describe(task), textW);
         for (int line = 0; line < Math.min(2, about.size()); line++) {
            g.m_280649_(f_96547_, about.get(line), textX, y + 6 + line * 10, 0xE9F1F6, false);
         }
         // Same capped fraction as contracts, shared by the bar and the status plate.
         float k = Math.min(1f, (float)progress / Math.max(1, task.goal()));
         Layout.bar(g, textX, y + 29, textW, 5, k, 0x66000000, accent);
         int payW = Layout.drawLeft(g,
            f_96547_,
            Component.m_237115_("gui.velvarix.contract_pay_label"),
            textX,
            y + 39,
            textW / 2,
            0x9DB0C0);
         Icons.price(g, f_96547_, task.reward(), false, textX + payW + 4, y + 39, 0xF5C542);
         // The "progress / goal" count is right-aligned to the end of the text column on the pay
         // line.
         String tally = progress + " / " + task.goal();
         g.m_280056_(f_96547_,
            tally,
            textX + textW - f_96547_.m_92895_(tally),
            y + 39,
            done ? 0x74D69A : 0x9DB0C0,
            false);
         int px = cardX + cardW - CARD_PAD - CLAIM_W;
         int py = y + (CARD_H - CLAIM_H) / 2;
         status(g, px, py, done ? Status.PAID : Status.WORKING, k);
         y += CARD_H + CARD_GAP;
      }

      // The bonus card for finishing every task, below the list.
      int bonusH = 22;
      // The bonus card turns green with the claimed text once the state reports the bonus, and
      // stays gold otherwise.
      boolean bonus = state.bonus;
      Surface.card(g, cardX, y, cardW, bonusH, bonus ? 0xFF6FC98A : 0xFFF2C75C, 0f, false);
      Layout.drawLeft(g,
         f_96547_,
         Component.m_237110_(bonus ? "gui.velvarix.sea_tasks_bonus_got" : "gui.velvarix.sea_tasks_bonus",
            all,
            state.tasks.size()),
         cardX + CARD_PAD + 3,
         y + (bonusH - 8) / 2,
         cardW - CARD_PAD * 2,
         bonus ? 0x74D69A : 0xFFF2C75C);
      y += bonusH + 8;
      // This tab does not scroll, so the hint's full wrapped height is measured and it is drawn
      // only if it ends above the body's bottom.
      int hintH = f_96547_.m_92923_(Component.m_237115_("gui.velvarix.sea_tasks_hint"), w).size() * f_96547_.f_92710_;
      if (y + hintH <= contentBottom()) {
         Layout.drawWrapped(g, f_96547_, Component.m_237115_("gui.velvarix.sea_tasks_hint"), x, y, w, 3, 0x9DB0C0);
      }
   }

   /**
    * The three looks of a card's right-hand control; only contracts use CLAIM.
    */
   private enum Status { WORKING, CLAIM, PAID }

   private static final int CARD_H = 52;

   private static final int CARD_GAP = 7;

   private static final int CARD_PAD = 8;

   /**
    * Also used to reserve text space and by the click handler's hit-test, so all three stay in
    * step.
    */
   private static final int CLAIM_W = 96;

   private static final int CLAIM_H = 20;

   /** The control on the right of a card: a claim button, a progress plate or a paid badge. */
   private void status(GuiGraphics g, int x, int y, Status status, float fraction) {
      int w = CLAIM_W, h = CLAIM_H;
      switch (status) {
         case CLAIM -> {

            // Ready to claim: a softly pulsing glow around the button.
            float pulse = Ink.breathe(Ink.time() * 2.5f);
            // A glow one pixel larger on every side, with its alpha set to 0.15 plus 0.20 times
            // the pulse value.
            Surface.plate(g, x - 1, y - 1, w + 2, h + 2, Ink.alpha(0xFF74D69A, 0.15f + 0.20f * pulse));
            Surface.plate(g, x, y, w, h, 0xFF1F6E58);
            Surface.keyline(g, x, y, w, h, 0xFF74D69A);
            // A faint highlight line just inside the button's top edge.
            g.m_280509_(x + 2, y + 1, x + w - 2, y + 2, 0x55FFFFFF);
            Layout.drawCentered(g,
               f_96547_,
               Component.m_237115_("gui.velvarix.contract_claim"),
               x + w / 2,
               y + (h - 8) / 2,
               w - 6,
               0xFFFFFFFF);
         }
         case WORKING -> {

            // Not done yet: a plate with a thin progress line and the percentage.
            Surface.plate(g, x, y, w, h, 0xFF0E141D);
            Surface.keyline(g, x, y, w, h, 0xFF24303F);
            // The fill spans the plate's inner width times the clamped fraction; at 0.5 that is
            // round(92 × 0.5) = 46 px, drawn 2 px above the bottom.
            int fill = Math.round((w - 4) * Mth.m_14036_(fraction, 0f, 1f));
            if (fill > 0) {
               g.m_280509_(x + 2, y + h - 3, x + 2 + fill, y + h - 2, 0xFF2790B4);
            }
            Layout.drawCentered(g,
               f_96547_,
               Component.m_237110_("gui.velvarix.contract_working_pct", Math.round(fraction * 100f)),
               x + w / 2,
               y + (h - 8) / 2 - 1,
               w - 6,
               0x9DB0C0);
         }
         case PAID -> {

            // Settled: a faint plate with the paid label.
            Surface.plate(g, x, y, w, h, Ink.alpha(0xFF74D69A, 0.12f));
            Surface.keyline(g, x, y, w, h, Ink.alpha(0xFF74D69A, 0.45f));
            Layout.drawCentered(g,
               f_96547_,
               Component.m_237115_("gui.velvarix.contract_paid_already"),
               x + w / 2,
               y + (h - 8) / 2,
               w - 6,
               0x74D69A);
         }
      }
   }

   /** Height of one goal card; rows step by this plus a little air. */

   private static final int GOAL_H = 44;

   /** The goal card's right box: the goal's line and its reward. */
   private static final int GOAL_SIDE_W = 96;

   /**
    * The box starts 8 px below the card top, and 8 + 28 + 8 fills the 44 px card.
    */
   private static final int GOAL_SIDE_H = 28;

   /** Where the mouse was this frame, for hover and the tooltip. */
   private int lastMouseX, lastMouseY;

   /**
    * Row pitch in the catalogue list; each card is 4 px shorter, and the click handler uses the
    * same 32 px hit height.
    */
   private static final int SPECIES_ROW = 36;

   /** The active goals as a scrolling list of cards, with a summary of lifetime figures below. */
   private void renderGoals(GuiGraphics g, PlayerProgress p) {
      int x = contentX(), w = contentWidth(), y = contentTop();

      // The summary is pinned to the bottom of the page, so the goals scroll within what is left
      // above it.
      int statsH = 30;
      // The stats inset is drawn from statsTop - 6 with height 30, so it ends exactly at
      // contentBottom().
      int statsTop = contentBottom() - statsH + 6;
      Layout.drawLeft(g, f_96547_, Component.m_237115_("gui.velvarix.goals_header"), x, y, w, 0x9DB0C0);
      y += 13;
      Goal hovered = null;
      List<Goal> board = GoalTracker.active(p);
      if (board.isEmpty()) {
         Layout.drawWrapped(g, f_96547_, Component.m_237115_("gui.velvarix.all_goals_done"), x, y, w, 3, 0x74D69A);
      } else {
         int listTop = y;
         // Adding one gap allows for the last card, which needs none; for example, listTop 75 and
         // statsTop 400 give (400 - 10 - 75 + 7) / 51 = 6 rows, never fewer than 1.
         int rows = Math.max(1, (statsTop - 10 - listTop + CARD_GAP) / (GOAL_H + CARD_GAP));
         // Each frame the shared scroll passes through Layout.clampScroll with this list's size
         // and visible rows; the input handlers only keep it at zero or above.
         scroll = Layout.clampScroll(scroll, board.size(), rows);
         int cardX = x - 4;
         int cardW = w + 4;
         for (int i = 0; i < rows && i + scroll < board.size(); i++) {
            Goal quest = board.get(i + scroll);
            boolean met = quest.isMet(p);
            int accent = met ? 0xFF6FC98A : 0xFF2790B4;

            // A met goal's card is highlighted.
            Surface.card(g, cardX, y, cardW, GOAL_H, accent, 0f, met);

            // Left: the goal's name, then either its progress and bar or how to reach it.
            int textX = cardX + CARD_PAD + 3;
            int textW = cardW - CARD_PAD * 2 - 3 - GOAL_SIDE_W - 8;
            Layout.drawLeft(g, f_96547_, Component.m_237115_(quest.translationKey()), textX, y + 6, textW, 0xE9F1F6);
            if (quest.showsBar()) {
               // Capped so the count never reads past its target, such as 12 / 10.
               int done = Math.min(quest.progress(p), quest.target());
               Layout.drawLeft(g,
                  f_96547_,
                  Component.m_237113_(done + " / " + quest.target()),
                  textX,
                  y + 18,
                  textW,
                  met ? 0x74D69A : 0x9DB0C0);
               Layout.bar(g, textX, y + 30, textW, 5, quest.fraction(p), 0x66000000, accent);
            } else {
               // Goals without a bar say how to reach them instead, wrapped.
               Layout.drawWrapped(g, f_96547_, Component.m_237115_(quest.howKey()), textX, y + 18, textW, 3, 0x9DB0C0);
            }

            // Right: a box with the goal's line and its reward.
            int px = cardX + cardW - CARD_PAD - GOAL_SIDE_W;
            int py = y + 8;
            Surface.plate(g, px, py, GOAL_SIDE_W, GOAL_SIDE_H, 0xFF0E141D);
            Surface.keyline(g, px, py, GOAL_SIDE_W, GOAL_SIDE_H, Ink.alpha(accent, 0.55f));
            Layout.drawCentered(g, f_96547_, Component.m_237115_(quest.line().translationKey()), px + GOAL_SIDE_W / 2, py + 4, GOAL_SIDE_W - 6, 0x6FD0DD);
            int rewardW = Icons.priceWidth(f_96547_, quest.reward());
            // Centres the reward in the box: with a 40 px price, it starts (96 - 40) / 2 = 28 px
            // in.
            Icons.price(g, f_96547_, quest.reward(), false, px + (GOAL_SIDE_W - rewardW) / 2, py + 16, 0xF5C542);

            // The whole card counts for the tooltip.
            if (lastMouseX >= cardX && lastMouseX < cardX + cardW && lastMouseY >= y && lastMouseY < y + GOAL_H) {
               hovered = quest;
            }
            y += GOAL_H + CARD_GAP;
         }
         // The bar runs from the list top to the bottom of the last visible card, without its
         // trailing gap: 6 rows give 6 × 51 - 7 = 299 px.
         bar.draw(g, x + w + 2, listTop, listTop + rows * (GOAL_H + CARD_GAP) - CARD_GAP, board.size(), rows, scroll);
      }

      // The summary: lifetime figures in two columns, the left one sized to its text.
      FCScreenStyle.inset(g, x - 4, statsTop - 6, w + 4, statsH);
      // The left column is sized to the wider of its two lines, the catch count and the
      // zones-charted count.
      int leftText = Math.max(f_96547_.m_92852_(Component.m_237110_("gui.velvarix.stat_catches", p.totalCatches())),
         f_96547_.m_92852_(Component.m_237110_("gui.velvarix.zone_progress", p.unlocked().size(), VelvaRixData.allLocations().size())));
      // 22 px of air is added, then clamped between a quarter and half the body: leftText 90 on w
      // 300 gives 112, inside 75 to 150.
      int col = Mth.m_14045_(leftText + 22, w / 4, w / 2);
      Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.stat_catches", p.totalCatches()), x + 4, statsTop, col - 10, 0x9DB0C0);
      int rightW = w - col - 4;
      Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.species_progress", p.uniqueSpecies(), VelvaRixData.allSpecies().size()), x + col, statsTop, rightW, 0x9DB0C0);
      Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.zone_progress", p.unlocked().size(), VelvaRixData.allLocations().size()), x + 4, statsTop + 12, col - 10, 0x9DB0C0);
      // Only shown once a heaviest catch exists; a species id no longer in the data shows as "?",
      // and the weight uses two decimals.
      if (p.heaviestSpecies() != null) {
         String best = VelvaRixData.species(p.heaviestSpecies()).map(s -> Component.m_237115_(s.nameKey()).getString()).orElse("?") + " " + Units.kg(p.heaviestEver(), 2).getString();
         Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.stat_best", best), x + col, statsTop + 12, rightW, 0x9DB0C0);
      }
      if (hovered != null) {
         // Drawn after every card so it sits over the list, wrapped at 220 px.
         g.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237115_(hovered.howKey()), 220), lastMouseX, lastMouseY);
      }
   }

   /** Species ordered by rarity, then id; rebuilt (with the icon cache) when the species count changes. */
   private List<FishSpecies> sortedSpecies() {
      var species = VelvaRixData.allSpecies();
      // Only the species count is compared; when it differs, both the sorted list and the icon
      // cache are rebuilt.
      if (species.size() != sortedFrom) {
         sortedFrom = species.size();
         // Cached stacks are cleared together with the list, so icons are rebuilt against the
         // current species data.
         ICONS.clear();
         ArrayList<FishSpecies> all = new ArrayList<>(species);
         all.sort((first, second) -> {
            // Sorts by rarity ordinal ascending, with ties ordered by the id's string form.
            int r = Integer.compare(first.rarity().ordinal(), second.rarity().ordinal());

            return r != 0 ? r: first.id().toString().compareTo(second.id().toString());
         });
         // An unmodifiable copy is stored, so callers cannot reorder the shared list.
         sorted = List.copyOf(all);
      }
      return sorted;
   }

   /**
    * Static, shared by every journal instance, and filled by sortedSpecies().
    */
   private static List<FishSpecies> sorted = List.of();

   /**
    * -1 never equals a real count, so the first call always sorts.
    */
   private static int sortedFrom = -1;

   /** Width of the catalogue's list column: wide enough for the longest name and tier, within limits. */
   private int speciesColumn() {
      int widest = 0;
      // Measures every species' name plus tier label; this runs each frame and on each catalogue
      // click.
      for (FishSpecies species : sortedSpecies()) {
         widest = Math.max(widest,
            f_96547_.m_92852_(Component.m_237115_(species.nameKey())) +
               f_96547_.m_92852_(Component.m_237115_(species.rarity().translationKey())));
      }
      // The name starts 24 px in past the icon, and 8 + 12 px leaves room between name, tier and
      // the column edge.
      int want = widest + 24 + 8 + 12;

      // Between five ninths and three fifths of the body; the rest goes to the specimen pane.
      return Mth.m_14045_(Math.max(want, contentWidth() * 5 / 9), 110, Math.max(110, contentWidth() * 3 / 5));
   }

   /** The species list on the left and the selected species' details on the right. */
   private void renderCatalogue(GuiGraphics g, PlayerProgress p) {
      int x = contentX();
      int col = speciesColumn();
      int top = contentTop();
      List<FishSpecies> all = sortedSpecies();
      // First visit defaults to the first species in sorted order.
      if (selectedSpecies == null && !all.isEmpty()) {
         selectedSpecies = all.get(0).id();
      }

      Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.species_progress", p.uniqueSpecies(), all.size()), x, top, col, 0x6FD0DD);
      int listTop = top + 14;
      // Layout.rowsThatFit decides the visible rows; the click handler calls it with the same
      // arguments, so rows match.
      int rows = Layout.rowsThatFit(listTop, contentBottom(), SPECIES_ROW);
      scroll = Layout.clampScroll(scroll, all.size(), rows);
      for (int i = 0; i < rows && i + scroll < all.size(); i++) {
         FishSpecies species = all.get(i + scroll);
         int cardH = SPECIES_ROW - 4;
         // Text starts at FCScreenStyle.twoLineTop's offset within the 32 px card; the second line
         // sits 12 px below.
         int y = listTop + i * SPECIES_ROW + FCScreenStyle.twoLineTop(cardH);
         boolean known = p.hasCaught(species.id());
         boolean selected = species.id().equals(selectedSpecies);
         int tint = 0xFF000000 | species.rarity().tint();
         int left = x - 4, right = x + col, cardTop = listTop + i * SPECIES_ROW;
         // Centres the 16 px icon in the card: (32 - 16) / 2 = 8.
         int iconY = cardTop + (cardH - 16) / 2;
         // Same bounds as the click handler's hit-test, so the hover highlight and the clickable
         // area coincide.
         boolean hovered = lastMouseX >= left && lastMouseX < right && lastMouseY >= cardTop && lastMouseY < cardTop + SPECIES_ROW - 4;
         FCScreenStyle.buttonRow(g, left, cardTop, right - left, cardH, tint & 0xFFFFFF, hovered, selected, !known, false);

         // An uncaught species shows a silhouette, "???" and its tier; a caught one its name,
         // tier, mastery and catch count.
         Component tier = Component.m_237115_(species.rarity().translationKey());
         if (!known) {
            silhouette(g, iconFor(species), x + 3, iconY);
            Layout.drawLeft(g, f_96547_, Component.m_237113_("???"), x + 24, y, col - 28, 0x9DB0C0);
            Layout.drawLeft(g, f_96547_, tier, x + 24, y + 12, col - 28, Ink.mix(tint, 0xFF0B1620, 0.25f));
         } else {
            g.m_280480_(iconFor(species), x + 3, iconY);
            // The tier is right-aligned first; its width then narrows the name so the two never
            // overlap.
            int tierW = Layout.drawRight(g, f_96547_, tier, x + col - 5, y, col / 2, tint);
            Layout.drawLeft(g, f_96547_, Component.m_237115_(species.nameKey()), x + 24, y, col - 12 - 24 - tierW, 0xE9F1F6);
            Mastery rank = Mastery.of(p, species.id());
            // The mastery label's width places the catch count 4 px after it.
            int used = Layout.drawLeft(g, f_96547_, Component.m_237115_(rank.translationKey()), x + 24, y + 12, col - 60, rank.tint());
            Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.caught_times", p.catchCount(species.id())), x + 24 + 4 + used, y + 12, col - 34 - used, 0x9DB0C0);
         }
      }
      bar.draw(g, x + col + 1, listTop, contentBottom(), all.size(), rows, scroll);
      // The specimen pane starts 10 px right of the list column, 1 px past where the scroll bar is
      // drawn.
      renderSpecimen(g, p, x + col + 8 + 2, top);
   }

   /** Draws the item icon in solid black. */
   private static void silhouette(GuiGraphics g, ItemStack icon, int x, int y) {
      // The shader colour is global, so drawing is flushed before each change. This limits the
      // black to this icon, and the colour is set back to white, or everything drawn later would
      // be black too.
      g.m_280262_();
      RenderSystem.setShaderColor(0f, 0f, 0f, 1f);
      g.m_280480_(icon, x, y);
      g.m_280262_();
      RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
   }

   /** The selected species turning in a small tank, and below it its facts: name, tier, worth,
    * weights, record, mastery, where it is found with the chance there, best bait and weather. */
   private void renderSpecimen(GuiGraphics g, PlayerProgress p, int x, int top) {
      // The pane runs from x to the body's right edge, never narrower than 70 px.
      int w = Math.max(70, contentX() + contentWidth() - x);
      // Empty when nothing is selected or the id is no longer in the data, and a prompt is shown
      // instead.
      FishSpecies species = VelvaRixData.species(selectedSpecies).orElse(null);
      if (species == null) {
         Layout.drawLeft(g, f_96547_, Component.m_237115_("gui.velvarix.click_species"), x, top, w, 0x9DB0C0);
         return;
      }
      boolean known = p.hasCaught(species.id());

      // A square tank, about half the remaining height, centred in the pane.
      int stage = Math.min(w, Math.max(56, (contentBottom() - top) / 2));
      int stageX = x + (w - stage) / 2;
      // Stored for the click and wheel handlers, which pass this rectangle to the specimen.
      tankX = stageX;
      tankY = top;
      tankSize = stage;
      g.m_280509_(stageX, top, stageX + stage, top + stage, 0xFF08161F);
      g.m_280509_(stageX, top, stageX + stage, top + 1, 0xFF2790B4);
      g.m_280509_(stageX, top + stage - 1, stageX + stage, top + stage, 0xFF17557D);
      // A slow sine bob of up to 4% of the tank size: a 120 px tank drifts about ±4.8 px.
      float drift = Mth.m_14031_(Util.m_137550_() % 100_000L / 900.0f) * (stage * 0.040f);
      int tankTint = 0xFF000000 | species.rarity().tint();
      if (!known) {

         // Undiscovered: a tank tinted by rarity and the model drawn as a black silhouette.
         g.m_280509_(stageX + 1, top + 1, stageX + stage - 1, top + stage - 1, Ink.alpha(tankTint, 0.16f));
         // Flushed before switching to black, so only the model drawn next becomes a silhouette.
         g.m_280262_();
         RenderSystem.setShaderColor(0f, 0f, 0f, 1f);
      }
      // Clipped to the tank's inside so a large or offset model stays within its border.
      g.m_280588_(stageX + 1, top + 1, stageX + stage - 1, top + stage - 1);
      specimen.render(g, iconFor(species), stageX + stage / 2f, top + stage / 2f + drift, stage * 0.50f);
      g.m_280618_();
      if (!known) {
         // White is restored before drawing the question mark, which uses its own tint.
         g.m_280262_();
         RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
         Component mark = Component.m_237113_("?");
         float markScale = 2.0f;
         int markW = Layout.displayWidth(f_96547_, mark, markScale);
         int markH = Layout.displayHeight(f_96547_, markScale);
         // Pushed 400 forward in depth so the mark draws over the model, then the pose is popped.
         g.m_280168_().m_85836_();
         g.m_280168_().m_252880_(0.0f, 0.0f, 400.0f);
         Layout.display(g, f_96547_, mark, stageX + stage - markW - 6, top + stage - markH - 5, markScale, tankTint, 0x000000);
         g.m_280168_().m_85849_();
      }
      // The facts start 6 px under the tank, one 11 px line each.
      int y = top + stage + 6;
      int bottom = contentBottom();
      Layout.drawLeft(g, f_96547_, known ? Component.m_237115_(species.nameKey()): Component.m_237115_("gui.velvarix.undiscovered"), x, y, w, 0xFF000000 | species.rarity().tint());
      y += 11;
      Layout.row(g, f_96547_, Component.m_237115_(species.rarity().translationKey()), Component.m_237110_("gui.velvarix.worth_about", Units.grouped(WaterTiers.typicalSale(species))), x, y, w, 0xFF000000 | species.rarity().tint(), 0xF5C542);
      y += 11;
      Layout.row(g, f_96547_, Component.m_237115_("gui.velvarix.weight_range"), Units.kgRange(species.minWeight(), species.maxWeight()), x, y, w, 0x9DB0C0, 0xE9F1F6);
      y += 11;
      if (known) {
         // The record is formatted to two decimals with the root locale, so the decimal separator
         // does not change with the system language.
         Layout.row(g, f_96547_, Component.m_237110_("gui.velvarix.record", String.format(Locale.ROOT, "%.2f", p.record(species.id()))), Component.m_237110_("gui.velvarix.caught_times", p.catchCount(species.id())), x, y, w, 0x9DB0C0, 0xE9F1F6);
         y += 11;
         // masteryRow draws a variable number of lines and returns where the next one starts.
         y = masteryRow(g, p, species, x, y, w);
      }
      y += 4;
      Layout.drawLeft(g, f_96547_, Component.m_237115_("gui.velvarix.found_in"), x, y, w, 0x6FD0DD);
      y += 11;
      boolean any = false;
      // The starter location is listed first under the "my island" label, before the sorted zones.
      FishingLocation home = VelvaRixData.starterLocation().orElse(null);
      if (home != null && home.fish().stream().anyMatch(entry -> entry.species().equals(species.id()))) {
         any = true;
         Surface.gem(g, x, y + 1, 0x6FE07A);
         // The share becomes a one-decimal percentage: 0.1234 shows as "12.3%".
         Component chance = Component.m_237113_(String.format(Locale.ROOT, "%.1f%%", chanceIn(home, species) * 100.0f));
         // The chance is right-aligned within 40 px, and the zone name gets what remains after 15
         // px of margins.
         int cw = Layout.drawRight(g, f_96547_, chance, x + w, y, 40, 0x74D69A);
         Layout.drawLeft(g, f_96547_, Component.m_237115_("gui.velvarix.my_island"), x + 11, y, w - 15 - cw, 0x74D69A);
         y += 11;
      }
      for (FishingLocation location : VelvaRixData.sortedLocations()) {
         // Stops once fewer than 10 px remain, since this pane does not scroll.
         if (y > bottom - 10) {
            break;
         }
         boolean here = false;
         for (FishingLocation.Entry entry : location.fish()) {
            if (entry.species().equals(species.id())) {
               here = true;
               break;
            }
         }
         if (!here) {
            continue;
         }
         any = true;
         // Charted zones are drawn bright and uncharted ones muted.
         boolean charted = p.hasUnlocked(location.id());
         Surface.gem(g, x, y + 1, location.tint());
         Component chance = Component.m_237113_(String.format(Locale.ROOT, "%.1f%%", chanceIn(location, species) * 100.0f));
         int cw = Layout.drawRight(g, f_96547_, chance, x + w, y, 40, 0x74D69A);
         Layout.drawLeft(g, f_96547_, Component.m_237115_(location.nameKey()), x + 11, y, w - 15 - cw, charted ? 0xE9F1F6: 0x9DB0C0);
         y += 11;
      }
      // Shown only when neither the starter location nor any sorted zone lists the species.
      if (!any) {
         Layout.drawLeft(g, f_96547_, Component.m_237115_("gui.velvarix.found_nowhere"), x, y, w, 0x9DB0C0);
         y += 10;
      }
      BaitType bait = bestBait(species);
      // The bait and weather lines are skipped when they would not fit above the bottom.
      if (bait != null && y <= bottom - 10) {
         Layout.row(g, f_96547_, Component.m_237115_("gui.velvarix.best_bait"), Component.m_237115_(bait.translationKey()), x, y + 3, w, 0x9DB0C0, 0x6FD0DD);
         y += 13;
      }
      if (species.weatherAffinity() != WeatherAffinity.ANY && y <= bottom - 10) {
         Layout.drawLeft(g, f_96547_, Component.m_237115_(species.weatherAffinity().translationKey()), x, y, w, 0xE9F1F6);
      }
   }

   /** The species' mastery rank, its bonus and the way to the next rank; returns the next free line. */
   private int masteryRow(GuiGraphics g, PlayerProgress p, FishSpecies species, int x, int y, int w) {
      int caught = p.catchCount(species.id());
      // The rank comes from the raw catch count, and the same count drives the progress bar below.
      Mastery rank = Mastery.of(caught);
      Mastery next = rank.next();
      int tint = rank.tint();
      Layout.row(g, f_96547_, Component.m_237115_("gui.velvarix.mastery"), Component.m_237115_(rank.translationKey()), x, y, w, 0x9DB0C0, tint);
      y += 11;
      // The bonus line appears only above the first rank; the value bonus shows as a rounded
      // percentage.
      if (rank.rank() > 0) {
         Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.mastery_bonus", Math.round(Mastery.valueBonus(p, species.id()) * 100f), Mastery.qualityBonus(p, species.id())), x, y, w, 0x74D69A);
         y += 11;
      }
      // With no next rank, the bar and remaining-count line are left out.
      if (next != null) {
         Layout.bar(g, x, y + 1, w, 4, Mastery.toward(caught), 0x66000000, 0xFF000000 | tint);
         y += 7;
         // Shows the catches still needed: next.needed() 25 with 18 caught reads 7.
         Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.mastery_next", next.needed() - caught, Component.m_237115_(next.translationKey())), x, y, w, 0x9DB0C0);
         y += 11;
      }
      return y;
   }

   /** The share of catches the species makes up in the given waters — base weight × rarity ×
    * weather × season, lifted by the roller and normalized. */
   private float chanceIn(FishingLocation location, FishSpecies target) {
      // Uses the client level's current weather and season, so the shown chance changes with both.
      var weather = WeatherType.of(f_96541_.f_91073_);
      var season = Season.of(Season.dayOf(f_96541_.f_91073_));
      List<FishSpecies> pool = new ArrayList<>();
      List<Double> raw = new ArrayList<>();
      for (FishingLocation.Entry entry : location.fish()) {
         FishSpecies s = VelvaRixData.species(entry.species()).orElse(null);
         // Skips ids not in the data and exclusives belonging to a different location, so the
         // listed pool matches what can be caught here.
         if (s == null || s.isExclusive() && !s.exclusiveTo().get().equals(location.id())) {
            continue;
         }
         // Weight is entry weight × rarity factor × weather weight × season weight, floored at
         // 0.01; a zero season weight still leaves 0.01.
         float w = Math.max(0.01f,
            entry.weight() * s.rarity().weightFactor() *
               s.weatherAffinity().weight(weather) * FishRoller.seasonWeight(season, s));
         pool.add(s);
         raw.add((double)w);
      }
      double[] w = new double[raw.size()];
      for (int i = 0; i < w.length; i++) {
         w[i] = raw.get(i);
      }
      // The array is read after FishRoller.lift, so whatever the roller changes in it shapes the
      // share.
      FishRoller.lift(pool, w);
      double total = 0, mine = 0;
      for (int i = 0; i < w.length; i++) {
         total += w[i];
         // Every pool entry for the target is summed, so a species listed twice counts both
         // entries.
         if (pool.get(i).id().equals(target.id())) {
            mine += w[i];
         }
      }
      // With lifted weights 3 and 1 and the target holding 1, the share is 0.25; an empty or zero
      // pool gives 0.
      return total <= 0 ? 0: (float)(mine / total);
   }

   /** A bait of the species' rarity tier that isn't pass-only, preferring the last one that
    * favours the species' category. */
   private static BaitType bestBait(FishSpecies species) {
      BaitType best = null;
      for (BaitType bait : BaitType.values()) {
         // The first same-tier, non-pass bait is taken; later ones replace it only if they favour
         // the species' category. Baits A (no match), B and C (both favour) end on C.
         if (bait.tier() == species.rarity() && !bait.passOnly() && (best == null || bait.favours() == species.category())) {
            best = bait;
         }
      }
      return best;
   }

   /** The name of the first zone that lists the species, or null. */
   private Component zoneOf(FishSpecies species) {
      // Searches zones in sorted order and stops at the first entry for the species.
      for (FishingLocation location : VelvaRixData.sortedLocations()) {
         for (FishingLocation.Entry entry : location.fish()) {
            if (entry.species().equals(species.id())) {
               return Component.m_237115_(location.nameKey());
            }
         }
      }
      return null;
   }

   /** The display stack for a species at its average weight, cached by species id. */
   private static ItemStack iconFor(FishSpecies species) {
      // Built once per species id with the species' average weight and base price and the other
      // arguments shown, then reused.
      return ICONS.computeIfAbsent(species.id(),
         id -> FishStack.create(species, species.averageWeight(), 60, species.basePrice(), "", null));
   }

   /**
    * Static and shared by every journal; sortedSpecies() clears it when the species count changes.
    */
   private static final Map<ResourceLocation, ItemStack> ICONS = new HashMap<>();

   /**
    * Zone row pitch; each card is drawn 4 px shorter, and the click test uses the same height.
    */
   private static final int ZONE_ROW = 36;

   /** Row heights on the ship and island tabs. */
   private static final int SHIP_ROW = 58, ISLAND_ROW = 60;

   /** Width of the zones list: wide enough for the longest name or hull line, within limits. */
   private int zoneColumn() {
      // Measures both the zone name and its hull-requirement line, since both appear in the row.
      int widest = 0;
      for (FishingLocation zone : VelvaRixData.sortedLocations()) {
         widest = Math.max(widest, f_96547_.m_92852_(Component.m_237115_(zone.nameKey())));
         widest = Math.max(widest,
            f_96547_.m_92852_(Component.m_237110_("gui.velvarix.requires_hull", zone.requiredHull())));
      }

      // At most half the body; the rest goes to the detail pane.
      return Mth.m_14045_(widest + 12, 90, Math.max(90, contentWidth() / 2));
   }

   private void renderWaters(GuiGraphics g, PlayerProgress p) {
      int x = contentX(), top = contentTop(), col = zoneColumn();
      List<FishingLocation> zones = VelvaRixData.sortedLocations();
      // First visit selects the first sorted zone.
      if (selectedZone == null && !zones.isEmpty()) {
         selectedZone = zones.get(0).id();
      }
      int rows = Layout.rowsThatFit(top, contentBottom(), ZONE_ROW);
      scroll = Layout.clampScroll(scroll, zones.size(), rows);
      for (int i = 0; i < rows && i + scroll < zones.size(); i++) {
         FishingLocation zone = zones.get(i + scroll);
         int cardTop = top + i * ZONE_ROW;
         int cardH = ZONE_ROW - 4;
         int y = cardTop + FCScreenStyle.twoLineTop(cardH);
         boolean charted = p.hasUnlocked(zone.id());
         // Reachable when the ship's hull tier meets the zone's requirement, which colours the
         // requirement line green, otherwise red.
         boolean reachable = p.ship().tier(ShipUpgrade.HULL) >= zone.requiredHull();
         boolean selected = zone.id().equals(selectedZone);
         boolean hoveredZone = lastMouseX >= x - 4 && lastMouseX < x + col && lastMouseY >= cardTop && lastMouseY < cardTop + cardH;
         // The last flag marks zones not yet charted.
         FCScreenStyle.buttonRow(g, x - 4, cardTop, col + 4, cardH, zone.tint() & 0xFFFFFF, hoveredZone, selected, !charted);
         Layout.drawLeft(g, f_96547_, Component.m_237115_(zone.nameKey()), x + 3, y, col - 9, charted ? 0xE9F1F6: 0x9DB0C0);
         Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.requires_hull", zone.requiredHull()), x + 3, y + 12, col - 9, reachable ? 0x74D69A: 0xF0737F);
      }
      bar.draw(g, x + col + 1, top, contentBottom(), zones.size(), rows, scroll);

      // The detail pane.
      int detailX = x + col + 8 + 2;
      // The detail pane fills the rest of the body, never narrower than 60 px.
      int detailW = Math.max(60, contentX() + contentWidth() - detailX);
      FishingLocation zone = VelvaRixData.location(selectedZone).orElse(null);
      if (zone == null) {
         Layout.drawLeft(g, f_96547_, Component.m_237115_("gui.velvarix.click_zone"), detailX, top, detailW, 0x9DB0C0);
         return;
      }
      int y = top;
      Layout.drawLeft(g, f_96547_, Component.m_237115_(zone.nameKey()), detailX, y, detailW, 0xFF000000 | zone.tint());
      y += 12;
      for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237115_(zone.descKey()), detailW)) {
         g.m_280649_(f_96547_, line, detailX, y, 0x9DB0C0, false);
         y += 10;
      }
      y += 4;

      // The zone's altar: total blessing levels and the essence stored.
      AltarProgress altar = p.altar(zone.id());
      // Adds up the zone altar's level for every altar upgrade into one blessing count.
      int blessings = 0;
      for (AltarUpgrade u : AltarUpgrade.values()) {
         blessings += altar.level(u);
      }
      Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.zone_blessings", blessings), detailX, y, detailW, 0x9DB0C0);
      y += 10;
      Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.zone_essence", altar.essence()), detailX, y, detailW, 0xC9A2F5);
      y += 14;
      // The zone's species list stops once fewer than 10 px remain.
      for (FishSpecies species : VelvaRixData.speciesOf(zone)) {
         if (y > contentBottom() - 10) {
            break;
         }
         boolean known = p.hasCaught(species.id());
         Surface.gem(g, detailX, y + 1, species.rarity().tint());
         // Uncaught species use a wrapping key around their name and are drawn muted.
         Component name = known ? Component.m_237115_(species.nameKey()): Component.m_237110_("gui.velvarix.zone_fish_uncaught",
            Component.m_237115_(species.nameKey()));
         Layout.drawLeft(g, f_96547_, name, detailX + 11, y, detailW - 11, known ? 0xE9F1F6: 0x9DB0C0);
         y += 11;
      }
   }

   private void renderShip(GuiGraphics g, PlayerProgress p) {
      int cardX = contentX() - 4, cardW = contentWidth() + 4;
      int x = cardX + CARD_PAD + 3, w = cardW - CARD_PAD * 2 - 3;
      int y = contentTop();
      for (ShipUpgrade upgrade : ShipUpgrade.values()) {
         // Since SHIP_ROW is on both sides, this holds only when y > contentBottom(); a card whose
         // top is still on the page is drawn and the clip trims the rest.
         if (y + SHIP_ROW > contentBottom() + SHIP_ROW) {
            break;
         }
         int tier = p.ship().tier(upgrade);
         // Green once the upgrade reaches its top tier, blue before.
         int accent = tier >= upgrade.maxTier() ? 0xFF6FC98A: 0xFF2790B4;
         FCScreenStyle.inset(g, cardX, y, cardW, SHIP_ROW - 7);
         // A 3 px accent stripe down the card's left edge.
         g.m_280509_(cardX, y, cardX + 3, y + SHIP_ROW - 7, accent);
         int top = y + 5;

         // The tier on the right first, so the name and description get what is left.
         Component level = Component.m_237110_("gui.velvarix.tier", tier, upgrade.maxTier());
         // The tier label's width, or the pips' width if wider, plus 10 px is reserved on the
         // right for the text column, never less than 40 px wide.
         int levelW = Layout.drawRight(g, f_96547_, level, x + w, top, w / 3, 0x6FD0DD);
         int rightReserve = Math.max(levelW, FCScreenStyle.pipsWidth(upgrade.maxTier())) + 10;
         int textW = Math.max(40, w - rightReserve);
         Layout.drawLeft(g, f_96547_, Component.m_237115_(upgrade.translationKey()), x, top, textW, 0xE9F1F6);
         Layout.drawWrapped(g,
            f_96547_,
            Component.m_237115_(upgrade.descriptionKey()),
            x,
            top + 11,
            textW,
            2,
            0x9DB0C0);
         FCScreenStyle.pipsRight(g, x + w, top + 12, tier, upgrade.maxTier());

         // Bottom line: the current effect on the left, the next tier's cost on the right.
         int costW = 0;
         // The next-tier cost appears only below the top tier, using the shipyard's discounted
         // price for the current tier.
         if (tier < upgrade.maxTier()) {
            Component cost = Component.m_237110_("gui.velvarix.next",
               Units.price(ShipyardMenu.discountedCost(p, upgrade, tier), false));
            costW = Layout.drawRight(g, f_96547_, cost, x + w, top + 33, w / 3, 0xF5C542);
         }
         // The effect line gets the width the cost leaves, less 8 px, and never less than 40.
         Layout.drawLeft(g, f_96547_, shipEffect(p, upgrade, tier), x, top + 33, Math.max(40, w - costW - 8), 0x74D69A);
         y += SHIP_ROW;
      }
   }

   /** One line on what the ship upgrade does at its current tier. */
   private Component shipEffect(PlayerProgress p, ShipUpgrade upgrade, int tier) {
      // A switch expression without default, so adding a ship upgrade fails to compile until it
      // gets a case here.
      return switch(upgrade) {
         case HULL -> Component.m_237115_(ShipUpgrade.hullClassKey(tier));
         case SPEED -> Component.m_237110_("gui.velvarix.speed_effect",
            String.format(Locale.ROOT, "%.0f", p.ship().reelBonus() * 100f),
            String.format(Locale.ROOT, "%.0f", (1f - p.ship().travelSpeedMultiplier()) * 100f));
         case HOLD -> Component.m_237110_("gui.velvarix.hold_effect", p.ship().cargoSlots());
      };
   }

   /** The island's upgrades, laid out like the ship's. */
   private void renderIsland(GuiGraphics g, PlayerProgress p) {
      int cardX = contentX() - 4, cardW = contentWidth() + 4;
      int x = cardX + CARD_PAD + 3, w = cardW - CARD_PAD * 2 - 3;
      int y = contentTop();
      // Every island upgrade gets a card with no stop at the page bottom, so the clip trims any
      // that run past it.
      for (IslandUpgrade upgrade : IslandUpgrade.values()) {
         int level = p.islandLevel(upgrade);
         int accent = level >= upgrade.maxLevel() ? 0xFF6FC98A: 0xFF2790B4;
         FCScreenStyle.inset(g, cardX, y, cardW, ISLAND_ROW - 7);
         g.m_280509_(cardX, y, cardX + 3, y + ISLAND_ROW - 7, accent);
         int top = y + 5;
         Component lvl = Component.m_237110_("gui.velvarix.level", level, upgrade.maxLevel());
         int lvlW = Layout.drawRight(g, f_96547_, lvl, x + w, top, w / 3, 0x6FD0DD);

         // The pips sit under the level on the right edge.
         FCScreenStyle.pipsRight(g, x + w, top + 11, level, upgrade.maxLevel());
         int rightReserve = Math.max(lvlW, FCScreenStyle.pipsWidth(upgrade.maxLevel())) + 10;
         int textW = Math.max(40, w - rightReserve);
         Layout.drawLeft(g, f_96547_, Component.m_237115_(upgrade.translationKey()), x, top, textW, 0xE9F1F6);
         Layout.drawWrapped(g,
            f_96547_,
            Component.m_237115_(upgrade.descriptionKey()),
            x,
            top + 11,
            textW,
            2,
            0x9DB0C0);
         int costW = 0;
         if (level < upgrade.maxLevel()) {
            Component cost = Component.m_237110_("gui.velvarix.next",
               Discount.price(p, upgrade.costTo(level)));
            costW = Layout.drawRight(g, f_96547_, cost, x + w, top + 34, w / 3, 0xF5C542);
         }

         // The current effect beside the price; muted until the first level is bought.
         Layout.drawLeft(g,
            f_96547_,
            Component.m_237113_(islandEffect(p, upgrade, level)),
            x,
            top + 34,
            Math.max(40, w - costW - 8),
            level > 0 ? 0x74D69A : 0x9DB0C0);
         y += ISLAND_ROW;
      }
   }

   /** One line on what the island upgrade does at its current level. */
   private String islandEffect(PlayerProgress p, IslandUpgrade upgrade, int level) {
      // Exhaustive switch expression: a new island upgrade needs a case here to compile.
      return switch(upgrade) {
         // A level-0 smokehouse shows "-"; otherwise the interval is divided by 20 with integer
         // division, so 600 shows as 30.
         case SMOKEHOUSE -> level == 0 ? "-"
            : Component.m_237110_("gui.velvarix.smokehouse_rate",
            IslandUpgrade.smokehouseInterval(level) / 20,
            Math.round(IslandUpgrade.smokehousePremium(level) * 100f)).getString();
         case AQUARIUM -> Component.m_237110_("gui.velvarix.aquarium_bonus",
            String.format(Locale.ROOT, "%.1f", IslandUpgrade.aquariumValueBonus(level, p.uniqueSpecies()) * 100f),
            String.format(Locale.ROOT, "%.1f", IslandUpgrade.aquariumLuckBonus(level, p.uniqueSpecies()) * 100f)).getString();
         // The harbour line passes the same rounded discount percentage as both arguments.
         case HARBOR -> Component.m_237110_("gui.velvarix.harbor_bonus",
            Math.round(IslandUpgrade.harborDiscount(level) * 100f),
            Math.round(IslandUpgrade.harborDiscount(level) * 100f)).getString();
      };
   }

   @Override
   public boolean m_6375_(double mouseX, double mouseY, int button) {
      // Scroll-bar clicks come first; the new scroll is only kept non-negative here, and the next
      // frame's clamp bounds it.
      int step = bar.clicked(mouseX, mouseY);
      if (step != 0) {
         scroll = Math.max(0, scroll + step);
         return true;
      }
      if (tab == Tab.CONTRACTS) {
         // Equals the card's claim-box x: cardX + cardW is contentX + contentWidth, so this
         // mirrors renderContracts.
         int px = contentX() + contentWidth() - CARD_PAD - CLAIM_W;
         for (int i = 0; i < claimY.length; i++) {
            if (claimY[i] != Integer.MIN_VALUE && mouseX >= px && mouseX < px + CLAIM_W && mouseY >= claimY[i] && mouseY < claimY[i] + CLAIM_H) {
               // Sends the contract's index; clearing the slot stops a second click from resending
               // before the next frame recomputes it from the contract state.
               FCNetwork.toServer(new C2SClaimContract(i));
               claimY[i] = Integer.MIN_VALUE;
               return true;
            }
         }
      }
      // Mirrors renderCatalogue's row geometry with the same column, top, row count and scroll, so
      // a layout change must be made in both.
      if (tab == Tab.CATALOGUE) {
         int x = contentX();
         int col = speciesColumn();
         int listTop = contentTop() + 14;
         List<FishSpecies> all = sortedSpecies();
         int rows = Layout.rowsThatFit(listTop, contentBottom(), SPECIES_ROW);
         for (int i = 0; i < rows && i + scroll < all.size(); i++) {
            int y = listTop + i * SPECIES_ROW;
            if (mouseX >= x - 4 && mouseX < x + col && mouseY >= y && mouseY < y + SPECIES_ROW - 4) {
               ResourceLocation picked = all.get(i + scroll).id();
               if (!picked.equals(selectedSpecies)) {
                  // A different species starts from a fresh view.
                  specimen.reset();
               }
               selectedSpecies = picked;
               return true;
            }
         }
         // Checked after the rows, so a list click never reaches the tank; it uses the tank
         // rectangle from the last frame.
         if (specimen.mouseClicked(mouseX, mouseY, tankX, tankY, tankSize, tankSize)) {
            return true;
         }
      }
      // Same row geometry as renderWaters; a hit selects the zone and consumes the click.
      if (tab == Tab.WATERS) {
         int x = contentX(), col = zoneColumn(), top = contentTop();
         List<FishingLocation> zones = VelvaRixData.sortedLocations();
         int rows = Layout.rowsThatFit(top, contentBottom(), ZONE_ROW);
         for (int i = 0; i < rows && i + scroll < zones.size(); i++) {
            int y = top + i * ZONE_ROW;
            if (mouseX >= x - 4 && mouseX < x + col && mouseY >= y && mouseY < y + ZONE_ROW - 4) {
               selectedZone = zones.get(i + scroll).id();
               return true;
            }
         }
      }
      return super.m_6375_(mouseX, mouseY, button);
   }

   @Override
   public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
      // Offered to the specimen on every tab before the default drag handling.
      if (specimen.mouseDragged(mouseX, mouseY)) {
         return true;
      }
      return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
   }

   @Override
   public boolean m_6348_(double mouseX, double mouseY, int button) {
      // Every release reaches the specimen before the default handling, wherever the mouse is.
      specimen.mouseReleased();
      return super.m_6348_(mouseX, mouseY, button);
   }

   @Override
   public boolean m_6050_(double mouseX, double mouseY, double delta) {
      // On the catalogue, the wheel goes to the specimen when it handles it over the tank.
      if (tab == Tab.CATALOGUE && specimen.mouseScrolled(mouseX, mouseY, delta, tankX, tankY, tankSize, tankSize)) {
         return true;
      }
      if (scrolls()) {
         // One row per wheel event whatever the delta size: delta 3 moves one row, wheel-up moves
         // toward the top, and the result is never below 0.
         scroll = Math.max(0, scroll - (int)Math.signum(delta));
         return true;
      }
      return super.m_6050_(mouseX, mouseY, delta);
   }

   /** Tabs that scroll: the goal board, the bestiary list, the waters list. */
   private boolean scrolls() {
      // Only these three tabs have scrolling lists; contracts, sea tasks, ship and island ignore
      // scroll input.
      return tab == Tab.GOALS || tab == Tab.CATALOGUE || tab == Tab.WATERS;
   }

   @Override
   public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
      if (scrolls()) {
         switch (keyCode) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> {
               scroll = Math.max(0, scroll - 1);
               return true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> {
               // Down and Page Down can push scroll past the list end; the next frame's
               // clampScroll pulls it back.
               scroll++;
               return true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> {
               scroll = Math.max(0, scroll - 5);
               return true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> {
               scroll += 5;
               return true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> {
               // Home returns to the top; there is no End key case.
               scroll = 0;
               return true;
            }
            default -> {}
         }
      }
      return super.m_7933_(keyCode, scanCode, modifiers);
   }

   @Override
   public void m_86600_() {
      // Advances the shared ocean background each tick while the journal is open.
      OceanBackground.tick();
   }

   @Override
   public boolean m_7043_() {
      // Returning false means the game keeps running while the journal is open.
      return false;
   }
}
