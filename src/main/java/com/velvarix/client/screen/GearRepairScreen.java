/*
 * Shows the repair jobs GearRepair.jobs computes for the player and one master, and sends
 * C2SGearRepair requests for a single piece or for all pieces. Everything is drawn directly in
 * m_88315_, which recomputes the job list each frame and records a Hit rectangle with an action
 * for every drawn button. m_6375_ then runs the action of the first Hit from the last drawn frame
 * that contains the click. Scroll is shared between the wheel handler and rendering, and only
 * rendering applies its upper bound.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.sound.UiSound;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.economy.GearRepair;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SGearRepair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Gear repair counter: lists the player's worn gear for the given master and
 * sends repair requests, one piece at a time or all at once, to the server.
 */
@OnlyIn(Dist.CLIENT)
public class GearRepairScreen extends Screen implements VelvaRixScreen {
    private static final int ROW_H = 26;
    private final GearRepair.Master master;

    /**
     * Screen-space rectangle, with the left and top edges included and the right and bottom edges
     * excluded.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean in(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    private final List<Hit> hits = new ArrayList<>();
    private int scroll;

    public GearRepairScreen(GearRepair.Master master) {
        super(Component.m_237115_(master == GearRepair.Master.SMITH
                ? "repair.velvarix.title_smith"
                : "repair.velvarix.title_netmaker"));
        this.master = master;
    }

    /** Opens the screen for the master with the given ordinal; out-of-range values are ignored. */
    public static void open(int master) {
        // Invalid ordinals open nothing.
        if (master < 0 || master >= GearRepair.Master.values().length) return;
        Minecraft.m_91087_().m_91152_(
                new GearRepairScreen(GearRepair.Master.values()[master]));
    }

    private void send(int slot, int part) {
        // The master is sent by ordinal, paired with the inventory slot and the part ordinal. A
        // slot and part of -1, -1 is used for repair-all.
        FCNetwork.toServer(new C2SGearRepair(master.ordinal(), slot, part));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Hits are cleared first, so when f_91074_ is null and the method returns early, no hits
        // remain and clicks fall through to super.
        hits.clear();
        m_280273_(g);
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        int pw = Math.min(f_96543_ - 24, 380);
        int px = (f_96543_ - pw) / 2;
        List<GearRepair.Job> jobs = GearRepair.jobs(mc.f_91074_, master);
        // Between 1 and 8 rows, depending on height. A height of 360 gives 220 / 26 = 8, and 240
        // gives 100 / 26 = 3.
        int visible = Math.max(1, Math.min(8, (f_96544_ - 140) / ROW_H));
        // This applies the upper bound that the wheel handler leaves out. For example, 10 jobs
        // with 8 visible allow scroll 0–2.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, jobs.size() - visible)));
        // A header of 62, then shown rows times 26, then a 40 pixel footer. At least one row is
        // counted, so the empty message has room. For example, 3 jobs give 62 + 78 + 40 = 180.
        int ph = 62 + Math.max(1, Math.min(visible, jobs.size())) * ROW_H + 40;
        int py = Logo.fitTop(f_96544_, ph);
        int tint = master == GearRepair.Master.SMITH ? 0xFFE0913F : 0xFF6FD0DD;

        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, px + pw / 2, py);
        FCScreenStyle.header(g, f_96547_, f_96539_, px + 10, py + 8, pw - 130);

        // The wallet shows 0 when ClientProgress has no data yet.
        long coins = ClientProgress.get() == null ? 0 : ClientProgress.get().coins();
        int cw = Icons.walletWidth(f_96547_, coins, false);
        Icons.wallet(g, f_96547_, coins, false, px + pw - 12 - cw, py + 8, 0xFFF5C542);
        Layout.drawWrapped(g, f_96547_, Component.m_237115_(master == GearRepair.Master.SMITH
                        ? "repair.velvarix.lead_smith" : "repair.velvarix.lead_netmaker"),
                px + 12, py + 24, pw - 24, 2, 0xFF9DB0C0);

        int top = py + 50;
        if (jobs.isEmpty()) {
            Surface.well(g, px + 8, top, pw - 16, 24);
            Layout.drawCentered(g, f_96547_, Component.m_237115_("repair.velvarix.all_whole"),
                    px + pw / 2, top + 8, pw - 24, 0xFF74D69A);
        }
        long total = 0;
        // The total covers every job, not only the rows in view, and feeds the repair-all button.
        for (GearRepair.Job j : jobs) total += j.price();

        for (int i = scroll; i < jobs.size() && i - scroll < visible; i++) {
            GearRepair.Job j = jobs.get(i);
            int y = top + (i - scroll) * ROW_H;
            boolean hover = mouseX >= px + 8 && mouseX < px + pw - 8
                    && mouseY >= y && mouseY < y + ROW_H - 2;
            FCScreenStyle.tierRow(g, px + 8, y, pw - 16, ROW_H - 2, tint, hover, false, false);
            g.m_280480_(j.stack(), px + 14, y + 4);
            int textX = px + 36;
            Component part = Component.m_237115_(
                    "repair.velvarix.part." + j.part().name().toLowerCase(Locale.ROOT));
            Layout.drawLeft(g, f_96547_, j.stack().m_41786_(), textX, y + 3, pw - 170, 0xFFE9F1F6);
            // Wear is shown as a rounded percentage. At 80 or above it takes the first colour and
            // at 50 or above the second; for example, wear 0.63 gives 63 and 0xFFF2B457.
            int pct = Math.round(j.wear() * 100);
            int barColour = pct >= 80 ? 0xFFF0737F : pct >= 50 ? 0xFFF2B457 : 0xFF74D69A;
            Layout.drawLeft(g, f_96547_, Component.m_237110_("repair.velvarix.wear",
                    part, pct), textX, y + 14, pw - 210, 0xFF6C7F91);
            int barX = px + pw - 176, barW = 50;
            Surface.meter(g, barX, y + 15, barW, 5, j.wear(), barColour);

            Component mend = Component.m_237110_("repair.velvarix.mend",
                    Units.grouped(j.price()));
            int bw = Math.min(110, f_96547_.m_92852_(mend) + 16);
            int bx = px + pw - 14 - bw, by = y + 3;
            // afford only changes the colours and the flag passed to buttonRow; the hit below is
            // added either way.
            boolean afford = coins >= j.price();
            boolean bh = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + 16;
            int shift = FCScreenStyle.buttonRow(g, bx, by, bw, 16,
                    afford ? tint : 0x4C6076, bh && afford, false, !afford, false);
            Layout.drawCentered(g, f_96547_, mend, bx + bw / 2, by + 4 + shift,
                    bw - 6, afford ? 0xFFE9F1F6 : 0xFF6C7F91);
            // Slot and part are copied into locals so the lambda keeps this job's values after the
            // loop moves on.
            int slot = j.slot(), partId = j.part().ordinal();
            hits.add(new Hit(bx, by, bw, 16, () -> send(slot, partId)));
        }

        // The range is 1-based. For example, scroll 2 with 8 visible and 10 jobs reads "3-10 /
        // 10".
        if (jobs.size() > visible) {
            Layout.drawRight(g, f_96547_, Component.m_237113_(
                            scroll + 1 + "-" + Math.min(jobs.size(), scroll + visible)
                                    + " / " + jobs.size()),
                    px + pw - 12, top + visible * ROW_H, 120, 0xFF6C7F91);
        }

        int fy = py + ph - 28;
        Surface.rule(g, px + 8, fy - 6, pw - 16);
        // The repair-all button appears only with two or more jobs, because a single job already
        // has its own button.
        if (jobs.size() > 1) {
            Component all = Component.m_237110_("repair.velvarix.mend_all",
                    jobs.size(), Units.grouped(total));
            int bw = Math.min(pw - 120, f_96547_.m_92852_(all) + 22);
            int bx = px + 12;
            boolean afford = coins >= total;
            boolean bh = mouseX >= bx && mouseX < bx + bw && mouseY >= fy && mouseY < fy + 18;
            int shift = FCScreenStyle.buttonRow(g, bx, fy, bw, 18,
                    afford ? tint : 0x4C6076, bh && afford, false, !afford, false);
            Layout.drawCentered(g, f_96547_, all, bx + bw / 2, fy + 5 + shift, bw - 8,
                    afford ? 0xFFE9F1F6 : 0xFF6C7F91);
            hits.add(new Hit(bx, fy, bw, 18, () -> send(-1, -1)));
        }
        Component back = Component.m_237115_("gui.done");
        int dw = f_96547_.m_92852_(back) + 28;
        int dx = px + pw - 12 - dw;
        boolean dh = mouseX >= dx && mouseX < dx + dw && mouseY >= fy && mouseY < fy + 18;
        int shift = FCScreenStyle.buttonRow(g, dx, fy, dw, 18,
                0x4C6076, dh, false, false, false);
        Layout.drawCentered(g, f_96547_, back, dx + dw / 2, fy + 5 + shift, dw - 6, 0xFFE9F1F6);
        // The done button is added last, so an overlapping row button earlier in the list would
        // take the click first.
        hits.add(new Hit(dx, fy, dw, 18, this::m_7379_));

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is checked against the hits. Other buttons and misses go to super.
        if (button == 0) {
            for (Hit hit : hits) {
                if (hit.in(mouseX, mouseY)) {
                    UiSound.play(UiSound.CLICK);
                    hit.action.run();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only the lower bound is applied here; the next frame clamps scroll to the job count.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }

    @Override public boolean m_7043_() { return false; }
}
