/*
 * Client screen that lists paid jobs, either the town repairs or one harbour's works, as
 * scrollable rows with a pay button each. Setup sizes the panel to the window, then rebuild turns
 * the current PlayerProgress into Job records. rebuildButtons mounts buttons only for the rows
 * inside the scroll window, and scrolling re-mounts them without re-reading progress. Rendering
 * draws the header, the visible rows, the scrollbar and the footer, counting salvage once per
 * frame. A pay click opens a confirm screen; confirming sends the job's packet and queues a
 * rebuild.
 */
package com.velvarix.client.screen;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.widget.Batch;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SHarbourWork;
import com.velvarix.net.c2s.C2SRepair;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.HarbourWork;
import com.velvarix.saga.Repair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Rows of works to pay for in coins and salvage.
 * <p>
 * Without a harbour this lists the town repairs (a {@link Repair} per row);
 * with one it lists that harbour's works (a {@link HarbourWork} per row),
 * which are offered once the harbour is liberated.
 */
@OnlyIn(Dist.CLIENT)
public class ProjectScreen extends Screen {

    /** Target panel width; narrower windows shrink the panel to fit. */
    private static final int PANEL_W_MAX = 372;
    /**
     * Vertical pitch between rows; drawRow paints only 54 of these pixels, so rows are separated
     * by a 4 px gap.
     */
    private static final int ROW_H = 58;
    /** Target row count; shorter windows shrink the panel to fit. */
    private static final int VISIBLE_MAX = 5;
    /**
     * Space above the first row for title, count and subtitle; the divider sits 6 px above its
     * bottom.
     */
    private static final int HEADER_H = 54;
    private static final int FOOTER_H = 24;
    /**
     * Horizontal inset of rows from each panel edge, taken from both sides when computing rowW.
     */
    private static final int ROW_X = 8;

    /**
     * Defaults hold until setup runs: panelH starts at 54 + 5 * 58 + 24 = 368 and rowW at 372 - 16
     * = 356.
     */
    private int panelW = PANEL_W_MAX;
    private int panelH = HEADER_H + VISIBLE_MAX * ROW_H + FOOTER_H;
    private int rowW = PANEL_W_MAX - 2 * ROW_X;
    /** Rows shown at once: all {@link #VISIBLE_MAX} until the window is too short, then fewer. */
    private int visible = VISIBLE_MAX;
    /**
     * Width taken from the rows only when the list is longer than the visible window, making room
     * for the scrollbar.
     */
    private static final int BAR_W = 11;
    private static final int BUTTON_W = 70, BUTTON_H = 20;

    /**
     * One row, built from either a {@link Repair} or a {@link HarbourWork}:
     * its texts, prices, state, the action sent when paid, and the
     * requirement shown while it is locked.
     */
    private record Job(Component title, Component ruin, Component bonus,
                       long coins, int salvage, long paidCoins, int paidSalvage,
                       boolean done, boolean offered, Runnable act, int requires) {}

    /**
     * The full list; buttons exists only for the rows currently in the scroll window.
     */
    private final List<Job> jobs = new ArrayList<>();
    private final List<OceanButton> buttons = new ArrayList<>();
    private final ScrollBar bar = new ScrollBar();
    /** The line under the title: the repairs subtitle, or the harbour's name. */
    private final Component subtitle;
    /** Non-null when this lists a harbour's works. */
    private final ResourceLocation harbour;
    /**
     * Index of the first visible job, kept in range by Layout.clampScroll after every change.
     */
    private int scroll;
    private int leftPos, topPos;
    /**
     * Salvage counted at the start of each render so rows and footer show the same figure.
     */
    private int salvageThisFrame;

    /** The town repairs list. */
    public ProjectScreen() {
        super(Component.m_237115_("gui.velvarix.repairs"));
        this.subtitle = Component.m_237115_("gui.velvarix.repairs.sub");
        this.harbour = null;
    }

    /** The works list of the given harbour. */
    public ProjectScreen(ResourceLocation harbour) {
        super(Component.m_237115_("gui.velvarix.works"));
        // An unknown harbour id falls back to the generic works subtitle instead of failing.
        FishingLocation loc = VelvaRixData.location(harbour).orElse(null);
        this.subtitle = loc == null
                ? Component.m_237115_("gui.velvarix.works.sub")
                : Component.m_237115_(loc.nameKey());
        this.harbour = harbour;
    }

    @Override
    protected void m_7856_() {
        this.panelW = OceanTheme.panelWidth(this.f_96543_, PANEL_W_MAX);
        this.rowW = this.panelW - 2 * ROW_X;
        // The 32 px margin leaves room around the panel. Example: height 300 gives 300 - 32 - 54 -
        // 24 = 190, so 190 / 58 = 3 rows and panelH 54 + 174 + 24 = 252.
        int rowspace = this.f_96544_ - 32 - HEADER_H - FOOTER_H;
        // A very short window makes rowspace zero or negative; the max keeps at least one row even
        // if the panel then overflows.
        this.visible = Math.max(1, Math.min(VISIBLE_MAX, rowspace / ROW_H));
        this.panelH = HEADER_H + this.visible * ROW_H + FOOTER_H;
        this.leftPos = (this.f_96543_ - this.panelW) / 2;
        this.topPos = Logo.fitTop(this.f_96544_, this.panelH);
        rebuild();
    }

    /** Re-reads the rows from {@link ClientProgress} and re-lays them — after every payment. */
    private void rebuild() {
        // Cleared first so each call replaces the list rather than appending to it.
        this.jobs.clear();
        PlayerProgress p = ClientProgress.get();
        // Repairs take done and offered from the player's progress; harbour works are never marked
        // done here and are all offered only once the harbour is liberated.
        if (this.harbour == null) {
            for (Repair r : Repair.values()) {
                this.jobs.add(new Job(
                    Component.m_237115_(r.titleKey()), Component.m_237115_(r.ruinKey()),
                    Component.m_237115_(r.bonusKey()), r.coins(), r.salvage(), 0L, 0,
                    p.hasRepaired(r), r.isOffered(p), () -> FCNetwork.toServer(new C2SRepair(r)),
                    r.requires()));
            }
        } else {
            FishingLocation loc = VelvaRixData.location(this.harbour).orElse(null);
            // Prices for works are computed from the harbour's required hull, with 1 used when the
            // harbour is unknown.
            int hull = loc == null ? 1 : loc.requiredHull();
            boolean liberated = p.isLiberated(this.harbour);
            for (HarbourWork w : HarbourWork.values()) {
                this.jobs.add(new Job(
                    Component.m_237115_(w.titleKey()), Component.m_237115_(w.ruinKey()),
                    Component.m_237115_(w.bonusKey()), w.coins(hull), w.salvage(hull), 0L, 0,
                    false, liberated, () -> FCNetwork.toServer(new C2SHarbourWork(w)), 0));
            }
        }
        // Example: panelW 372 with 7 jobs and 5 visible gives 372 - 16 - 11 = 345, which also
        // shifts buttonX left of the scrollbar.
        this.rowW = this.panelW - 2 * ROW_X - (this.jobs.size() > this.visible ? BAR_W : 0);
        // Re-clamped because a resize can shrink visible or the list can change length, leaving
        // the old scroll out of range.
        this.scroll = Layout.clampScroll(this.scroll, this.jobs.size(), this.visible);
        rebuildButtons();
    }

    /** Mounts a button on each visible row and lets go of the old ones (a done or locked row's button is inactive). */
    private void rebuildButtons() {
        // Old buttons must be removed from the screen as well as from the list, or stale widgets
        // would stay drawn and clickable.
        this.buttons.forEach(this::m_169411_);
        this.buttons.clear();
        // Near the end of the list fewer than visible rows remain. Example: 7 jobs, scroll 2,
        // visible 5 gives 5 buttons for jobs 2 to 6.
        int count = Math.min(this.visible, this.jobs.size() - this.scroll);
        for (int i = 0; i < count; i++) {
            Job job = this.jobs.get(this.scroll + i);
            Component label = Component.m_237115_(job.done() ? "gui.velvarix.job_done"
                    : (job.offered() ? "gui.velvarix.job_pay" : "gui.velvarix.job_locked"));
            // Centres the button in the row and lifts it 2 px: rowY + (58 - 20) / 2 - 2 = rowY +
            // 17.
            OceanButton b = new OceanButton(buttonX(), rowY(i) + (ROW_H - BUTTON_H) / 2 - 2,
                    BUTTON_W, BUTTON_H, label, x -> askForJob(job)).noIcon();
            // Only an offered, unfinished job gets a clickable button; done and locked rows keep
            // an inactive one showing their state label.
            b.f_93623_ = !job.done() && job.offered();
            this.buttons.add(b);
            this.m_142416_(b);
        }
    }

    private int rowY(int i) { return this.topPos + HEADER_H + i * ROW_H; }

    /** Where a row's button sits — the column drawRow reserves for it. */
    private int buttonX() { return this.leftPos + ROW_X + this.rowW - BUTTON_W - 4; }

    // __ Input / scrolling __

    @Override
    public boolean m_6050_(double mx, double my, double dy) {
        // Only the sign counts, so fractional trackpad deltas still move one row.
        scrollBy(-(int) Math.signum(dy));
        // Always consumes the wheel event, even when already at an end of the list.
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // A non-zero result is a signed step from a click on the scrollbar; any other click goes
        // to the normal widget handling.
        int p = this.bar.clicked(mx, my);
        if (p != 0) {
            scrollBy(p);
            return true;
        }
        return super.m_6375_(mx, my, btn);
    }

    private void scrollBy(int delta) {
        int next = Layout.clampScroll(this.scroll + delta, this.jobs.size(), this.visible);
        // Buttons are re-mounted only when the clamp actually moved the window, so scrolling past
        // an end does nothing.
        if (next != this.scroll) {
            this.scroll = next;
            rebuildButtons();
        }
    }

    // __ Rendering __

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Order matters: background and panel first, rows and footer over them, and the buttons
        // from super last so they sit on top of row text.
        this.m_280273_(gfx);
        FCScreenStyle.panel(gfx, this.leftPos, this.topPos, this.panelW, this.panelH);
        Logo.crown(gfx, this.leftPos + this.panelW / 2, this.topPos);

        PlayerProgress p = ClientProgress.get();
        this.salvageThisFrame = salvageHeld();

        drawHeader(gfx, p);

        // Uses the same bound as rebuildButtons so drawn rows line up with their buttons.
        int rows = Math.min(this.visible, this.jobs.size() - this.scroll);
        Batch.draw(gfx, () -> {
            for (int i = 0; i < rows; i++) {
                drawRow(gfx, p, this.jobs.get(this.scroll + i), rowY(i));
            }
            this.bar.draw(gfx, this.leftPos + this.panelW - 9, this.topPos + HEADER_H,
                    this.topPos + HEADER_H + this.visible * ROW_H, this.jobs.size(),
                    this.visible, this.scroll);
        });

        drawFooter(gfx, p);
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    private void drawHeader(GuiGraphics gfx, PlayerProgress p) {
        // Harbour works always show zero done, since no per-work progress is read here.
        int done = this.harbour == null ? p.repairsDone() : 0;
        int total = this.harbour == null ? Repair.values().length : HarbourWork.values().length;
        Component count = Component.m_237110_("gui.velvarix.job_count", done, total);
        // The count is drawn first so its returned width can be reserved: the title gets panelW -
        // 24 - countW - 8.
        int countW = Layout.drawRight(gfx, this.f_96547_, count,
                this.leftPos + this.panelW - 12, this.topPos + 12, this.panelW / 3, 7327965);
        Layout.drawLeft(gfx, this.f_96547_, this.f_96539_, this.leftPos + 12, this.topPos + 12,
                this.panelW - 24 - countW - 8, 15331830);
        Layout.drawWrapped(gfx, this.f_96547_, this.subtitle, this.leftPos + 12, this.topPos + 24,
                this.panelW - 24, 2, 10334400);
        // A 1 px divider just above the first row, inset by ROW_X on both sides.
        gfx.m_280509_(this.leftPos + ROW_X, this.topPos + HEADER_H - 6,
                this.leftPos + this.panelW - ROW_X, this.topPos + HEADER_H - 5, -14405569);
    }

    private void drawRow(GuiGraphics gfx, PlayerProgress p, Job j, int y) {
        int x = this.leftPos + ROW_X, h = 54;
        int accent = j.done() ? 7657114
                : j.offered() ? 16106818 : 5005430;
        // The mask keeps only the RGB bits of the accent; the last two flags mark done and locked
        // rows.
        FCScreenStyle.tierRow(gfx, x, y, this.rowW, h, accent & 0xffffff, false, j.done(), !j.offered() && !j.done());

        int tx = x + 10;
        // Text stops 8 px before the button column; the 20 px floor keeps a sliver of text on very
        // narrow panels.
        int ruinRight = buttonX() - 8;
        int textW = Math.max(20, ruinRight - tx);

        Layout.drawLeft(gfx, this.f_96547_, j.title(), tx, y + 6, textW,
                j.offered() ? 15331830 : 10334400);
        int ruinMax = 2;
        // Done rows show only the bonus, offered rows the bonus as a reward, locked rows the
        // requirement count followed by the bonus.
        Component second = j.done() ? j.bonus()
                : (j.offered() ? Component.m_237110_("gui.velvarix.job_gives", j.bonus())
                : Component.m_237110_("gui.velvarix.job_after", j.requires(), j.bonus()));
        Layout.drawWrapped(gfx, this.f_96547_, second, tx, y + 17, textW, ruinMax,
                j.done() ? 7657114 : (j.offered() ? 15331830 : 10334400));

        // Finished rows need no price line.
        if (j.done()) return;
        // Each price part switches colour on whether the player holds enough, so a row can show
        // coins as affordable and salvage as short.
        boolean coinsOk = p.coins() >= j.coins();
        boolean salOk = this.salvageThisFrame >= j.salvage();
        Component coinPart = Component.m_237110_("gui.velvarix.price_coins", j.coins());
        // Coins may use at most half the text width; salvage starts 8 px after the width actually
        // drawn.
        int coinW = Layout.drawLeft(gfx, this.f_96547_, coinPart, tx, y + ROW_H - 18, textW / 2,
            coinsOk ? 16106818 : 15758207);
        Component salPart = Component.m_237110_("gui.velvarix.price_salvage", j.salvage());
        Layout.drawLeft(gfx, this.f_96547_, salPart, tx + coinW + 8, y + ROW_H - 18, textW - coinW - 8,
            salOk ? 7327965 : 15758207);
    }

    /** Count {@link FCItems#SALVAGE} in the player's inventory. */
    private static int salvageHeld() {
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        // No local player means nothing is held, so prices show as unaffordable rather than
        // throwing.
        if (lp == null) return 0;
        int n = 0;
        // Sums stack sizes over every inventory slot, so salvage split across stacks is counted in
        // full.
        for (int i = 0; i < lp.m_150109_().m_6643_(); i++) {
            ItemStack s = lp.m_150109_().m_8020_(i);
            if (s.m_150930_(FCItems.SALVAGE.get())) n += s.m_41613_();
        }
        return n;
    }

    private void drawFooter(GuiGraphics gfx, PlayerProgress p) {
        int y = this.topPos + this.panelH - 16;
        Component held = Component.m_237110_("gui.velvarix.held", p.coins(), this.salvageThisFrame);
        // The held totals are right-aligned first, and the hint on the left gets whatever width
        // remains.
        int heldW = Layout.drawRight(gfx, this.f_96547_, held, this.leftPos + this.panelW - 12, y,
                this.panelW / 2, 16106818);
        Layout.drawLeft(gfx, this.f_96547_, Component.m_237115_("gui.velvarix.salvage_hint"),
                this.leftPos + 12, y, this.panelW - 24 - heldW - 8, 10334400);
    }

    @Override
    public boolean m_7043_() { return false; }

    /** The chat colour for a row state. */
    public static ChatFormatting stateColour(boolean done, boolean offered) {
        return done ? ChatFormatting.GREEN : offered ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY;
    }

    private void askForJob(Job job) {
        List<Component> detail = new ArrayList<>();
        detail.add(job.bonus());
        // The salvage line is added only when the job costs salvage; the coin price is passed to
        // the confirm screen separately.
        if (job.salvage() > 0) {
            detail.add(Component.m_237110_("gui.velvarix.job_salvage", job.salvage()));
        }
        ConfirmScreen.purchase(this, job.title(), detail,
                ItemStack.f_41583_, job.coins(), 0L,
                Component.m_237115_("confirm.velvarix.pay"),
                () -> {
                    // Sends this job's packet only after the player confirms in the dialog.
                    job.act().run();
                    // The rebuild is queued on the client's task queue rather than run inline, so
                    // the rows and buttons are re-read from ClientProgress after the payment is
                    // sent.
                    this.f_96541_.m_6937_(this::rebuild);
                });
    }
}
