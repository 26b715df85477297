/*
 * Runs a company voyage muster. It lists the company's online members other than the local player,
 * each with a call button, and adds footer buttons that send company voyage commands through
 * ClientCompany.run. The muster flag and the per-name call status codes are static, so they
 * outlive any one screen; accept replaces them from S2CVoyageMuster and calls m_232761_ on an open
 * VoyageScreen so its buttons are redone. leads() decides whether the buttons are set on through
 * f_93623_, and the back button returns to the screen passed to the constructor.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ClientCompany;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.net.s2c.S2CCompany;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Company voyage muster. A leader starts the muster, calls online members
 * and sees what each call did -- joined, refused, still waiting -- and then
 * sets sail with those who joined. The crew is a live snapshot of the
 * company; the call statuses arrive in {@code S2CVoyageMuster}.
 */
@OnlyIn(Dist.CLIENT)
public class VoyageScreen extends Screen {

    /**
     * PAD is the panel's inner margin; ROW is the 24-pixel pitch between crew cards, and each card
     * is CARD (20) pixels tall, which leaves a 4-pixel gap.
     */
    private static final int PAD = 10;
    private static final int ROW = 24;
    private static final int CARD = 20;

    private final Screen parent;
    private int panelX, panelY, panelW, panelH;
    /**
     * Refilled on every setup pass from ClientCompany's snapshot, leaving out the local player.
     */
    private final List<S2CCompany.Member> online = new ArrayList<>();
    /** True once the muster is under way, so the buttons know what to offer. */
    private static boolean active;
    /**
     * Maps a member's name to a status code: 1 is shown as joined, 2 as refused, and any other
     * value as waiting, while a missing name means not yet called.
     */
    private static final Map<String, Integer> STATUS = new HashMap<>();
    /**
     * Per instance, so the automatic start command is sent on the first setup pass only, even
     * though the pass runs again after each packet.
     */
    private boolean opened;
    /** Scrolled position of the crew list. */
    private int first;

    public VoyageScreen(Screen parent) {
        super(Component.m_237115_("voyage.velvarix.title"));
        this.parent = parent;
    }

    /** Server answer: the muster state and each call's result. */
    public static void accept(com.velvarix.net.s2c.S2CVoyageMuster packet) {
        active = packet.active();
        STATUS.clear();
        // Cleared first, so members absent from the new packet drop back to not yet called.
        for (com.velvarix.net.s2c.S2CVoyageMuster.Row r : packet.rows()) STATUS.put(r.name(), r.status());
        if (Minecraft.m_91087_().f_91080_ instanceof VoyageScreen s) s.m_232761_();
    }

    /** Only a leader (role 1 and up) may muster, call and sail a crew. */
    public static boolean leads() {
        // Looks the local player up by name among the members; with no company, no player or no
        // matching entry, the answer is false.
        S2CCompany company = ClientCompany.get();
        Minecraft mc = Minecraft.m_91087_();
        if (company == null || mc.f_91074_ == null) return false;
        for (S2CCompany.Member m : company.members) {
            if (m.name().equals(mc.f_91074_.m_36316_().getName()))
                return m.role() >= 1;
        }
        return false;
    }

    @Override
    protected void m_7856_() {
        // Sent only on the first setup pass of this instance, while no muster is active, and only
        // by a leader.
        if (!opened && !active && leads()) {
            // A leader opening the screen with no muster running starts one.
            ClientCompany.run("velvarix company voyage start");
        }
        opened = true;
        online.clear();
        S2CCompany company = ClientCompany.get();
        String me = f_96541_.f_91074_ == null ? "" : f_96541_.f_91074_.m_36316_().getName();
        if (company != null) {
            for (S2CCompany.Member m : company.members) {
                if (m.online() && !m.name().equals(me)) online.add(m);
            }
        }
        panelW = Math.min(f_96543_ - 16, 360);
        // Room to grow with the crew, though never past the window.
        panelH = Math.min(f_96544_ - 40, 30 + 28 + Math.max(1, online.size()) * ROW + 10 + 22);
        panelX = (f_96543_ - panelW) / 2;

        panelY = Logo.fitTop(f_96544_, panelH);

        int top = listTop();
        int rows = rows();
        // With 5 members and 3 rows, first is capped at 2; Math.max keeps it at 0 when every
        // member fits.
        first = Math.max(0, Math.min(first, online.size() - rows));
        boolean leader = leads();
        for (int i = first; i < online.size() && i < first + rows; i++) {
            S2CCompany.Member m = online.get(i);
            Integer status = STATUS.get(m.name());
            OceanButton call = new OceanButton(panelX + panelW - PAD - 84,
                    top + (i - first) * ROW + 2, 84, CARD - 4,
                    Component.m_237115_(status == null ? "voyage.velvarix.call_button"
                            : "voyage.velvarix.recall_button"),
                    b -> ClientCompany.run("velvarix company voyage invite " + m.name())).noIcon()
                    .tinted(0xFF6FD0DD);
            // Only leaders can call, and only members never called or with status 2; waiting or
            // joined members cannot be called again.
            call.f_93623_ = leader && (status == null || status == 2);
            m_142416_(call);
        }
        int footY = panelY + panelH - PAD - CARD + 4;
        if (!active) {
            // Before the muster: start it, or go back.
            int half = (panelW - 2 * PAD - 3) / 2;
            OceanButton start = new OceanButton(panelX + PAD, footY, half, CARD - 4,
                    Component.m_237115_("voyage.velvarix.start_short"),
                    b -> ClientCompany.run("velvarix company voyage start")).noIcon().tinted(0xFF74D69A);
            start.f_93623_ = leader;
            m_142416_(start);
            m_142416_(new OceanButton(panelX + PAD + half + 3, footY, panelW - 2 * PAD - half - 3, CARD - 4,
                    Component.m_237115_("gui.back"), b -> m_7379_()).noIcon());
            // Before the muster starts, the go and cancel buttons are not created at all.
            return;
        }
        // Three footer buttons with 3-pixel gaps; the back button takes whatever width remains
        // after integer division.
        int bw = (panelW - 2 * PAD - 6) / 3;
        OceanButton go = new OceanButton(panelX + PAD, footY, bw, CARD - 4,
                Component.m_237115_("voyage.velvarix.go_short"), b -> { ClientCompany.run("velvarix company voyage go"); m_7379_(); })
                .noIcon().tinted(0xFF74D69A);
        // Sailing needs at least one member with status 1.
        go.f_93623_ = leader && STATUS.containsValue(1);
        go.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237115_("voyage.velvarix.go_button.hint")));
        m_142416_(go);
        OceanButton cancel = new OceanButton(panelX + PAD + bw + 3, footY, bw, CARD - 4,
                Component.m_237115_("voyage.velvarix.cancel_short"), b -> ClientCompany.run("velvarix company voyage cancel"))
                .noIcon().tinted(0xFFF0737F);
        cancel.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237115_("voyage.velvarix.cancel_hint")));
        cancel.f_93623_ = leader && active;
        m_142416_(cancel);
        m_142416_(new OceanButton(panelX + PAD + (bw + 3) * 2, footY, panelW - 2 * PAD - (bw + 3) * 2, CARD - 4,
                Component.m_237115_("gui.back"), b -> m_7379_()).noIcon());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, panelX, panelY, panelW, panelH);
        Logo.crown(g, panelX + panelW / 2, panelY);
        g.m_280614_(f_96547_, m_96636_(), panelX + PAD, panelY + PAD, -1, false);
        // Non-leaders are told that only leaders can use these controls.
        Component hint = Component.m_237115_(leads() ? "voyage.velvarix.screen_hint"
                : "voyage.velvarix.leaders_only");
        com.velvarix.client.widget.Layout.drawWrapped(g, f_96547_, hint,
                panelX + PAD, panelY + PAD + 12, panelW - 2 * PAD, 2, 0xFF9DB0C0);

        // The number of status 1 entries is passed in as the joined count.
        Component musterLine = Component.m_237110_(
                active ? "voyage.velvarix.muster_on" : "voyage.velvarix.muster_off",
                STATUS.values().stream().filter(v -> v == 1).count());
        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, musterLine,
                panelX + PAD, panelY + PAD + 34, panelW - 2 * PAD,
                active ? 0xFF74D69A : 0xFFF2C75C);

        int top = listTop();
        if (online.isEmpty()) {
            com.velvarix.client.widget.Layout.drawWrapped(g, f_96547_, Component.m_237115_("voyage.velvarix.nobody"),
                    panelX + PAD, top, panelW - 2 * PAD, 3, 0xFF9DB0C0);
        }
        int rows = rows();
        for (int i = first; i < online.size() && i < first + rows; i++) {
            S2CCompany.Member m = online.get(i);
            int y = top + (i - first) * ROW;
            g.m_280509_(panelX + PAD, y, panelX + panelW - PAD, y + CARD, 0xFF131C26);
            Integer status = STATUS.get(m.name());
            // Uses the same code mapping as the call buttons, and any unlisted code reads as
            // waiting.
            Component state = Component.m_237115_(status == null ? "voyage.velvarix.status_none"
                    : status == 1 ? "voyage.velvarix.status_joined"
                    : status == 2 ? "voyage.velvarix.status_refused" : "voyage.velvarix.status_waiting");
            int colour = status == null ? 0xFF9DB0C0 : status == 1 ? 0xFF74D69A
                    : status == 2 ? 0xFFF0737F : 0xFFF2C75C;
            // Names are clipped to leave room for the call button.
            int textW = panelW - 2 * PAD - 84 - 12;
            com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, Component.m_237113_(m.name()),
                    panelX + PAD + 6, y + 2, textW, -1);
            com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, state,
                    panelX + PAD + 6, y + 11, textW, colour);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Where the crew list starts, under the status line. */
    private int listTop() { return panelY + PAD + 48; }

    /** How many crew rows fit between that, and the muster bar at the foot. */
    private int rows() { return Math.max(1, (panelY + panelH - PAD - 22 - listTop()) / ROW); }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int before = first;
        // Mirrors the clamp in the setup pass; m_232761_ is called only when the offset actually
        // moves, so the call buttons follow the visible rows.
        first = Math.max(0, Math.min(first - (int) Math.signum(delta), online.size() - rows()));
        if (first != before) m_232761_();
        return true;
    }

    @Override
    public void m_7379_() { f_96541_.m_91152_(parent); }

    @Override
    public boolean m_7043_() { return false; }
}
