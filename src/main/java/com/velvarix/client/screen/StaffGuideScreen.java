/*
 * Draws a staff guide panel with role rows on the left and a scrollable body for the selected role
 * on the right: title, wrapped blurb, bulleted notes, command cards and a hint. All text comes
 * from translation keys built from the role id, the note number and the command key. The shared
 * state is the selected role index and a pixel scroll offset. Rendering and click handling compute
 * the same vertical layout independently, so card positions in drawBody, contentHeight and the
 * click handler must stay in step. Clicking a role row selects it and resets the scroll. Clicking
 * a command card opens chat pre-filled with its text, or the island editor when the text is empty.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ClientRanks;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;
import com.velvarix.social.Rank;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * How the staff team works: a row-per-role list on the left, the
 * selected role on the right (wrapped blurb, indented notes, then
 * the role's commands as clickable rows that open the chat pre-filled
 * with the command, or the island editor), and a single Done button.
 */
@OnlyIn(Dist.CLIENT)
public class StaffGuideScreen extends Screen {

    /**
     * An empty insert is the signal for opening the island editor instead of chat.
     */
    private record Command(String key, String insert) {
    }

    /**
     * tint is a plain RGB value, and alpha is OR'd in wherever it is drawn as text. notes is how
     * many note keys, numbered from 1, the role has.
     */
    private record Role(String id, int tint, int notes, List<Command> commands) {
        Component title() {
            return Component.m_237115_("staff.velvarix.role." + id);
        }
    }

    private static final List<Command> HELPER_COMMANDS = List.of(
            new Command("mute", "/mute "),
            new Command("unmute", "/unmute "),
            new Command("warn", "/warn "),
            new Command("history", "/history "),
            new Command("reports", "/reports"),
            new Command("sc", "/sc "),
            new Command("modhelp", "/modhelp"));

    /**
     * List order is the on-screen row order, and row index equals list index in both drawing and
     * clicking.
     */
    private static final List<Role> ROLES = List.of(
            new Role("helper", 0x55FF55, 3, HELPER_COMMANDS),
            new Role("moderator", 0x00AAAA, 3, List.of(
                    new Command("kick", "/kick "),
                    new Command("ban", "/ban "),
                    new Command("unban", "/unban "),
                    new Command("mute_long", "/mute "),
                    new Command("history", "/history "),
                    new Command("sc", "/sc "))),
            new Role("admin", 0xFF5555, 3, List.of(
                    new Command("panel", "/fc admin"),
                    new Command("ban_perm", "/ban "),
                    new Command("text_reload", "/fc admin text reload"),
                    new Command("build", "/fc build wand"))),
            new Role("builder", 0xFFFF55, 4, List.of(
                    new Command("islands", ""),
                    new Command("lot_new", "/fc lot new "),
                    new Command("lot_go", "/fc lot go "),
                    new Command("lot_list", "/fc lot list"),
                    new Command("lot_save", "/fc lot save "),
                    new Command("lot_load", "/fc lot load "),
                    new Command("lot_clear", "/fc lot clear "),
                    new Command("lot_delete", "/fc lot delete "))),
            new Role("tester", 0xFFAA00, 2, List.of(
                    new Command("demo", "/fc demo"),
                    new Command("report", "/report "),
                    new Command("staff", "/staff"))),
            new Role("media", 0xFF55FF, 2, List.of(
                    new Command("staff", "/staff"),
                    new Command("report", "/report "))));

    /**
     * Each role row is drawn 2 px shorter than ROW_H, which leaves a gap between rows.
     */
    private static final int ROW_H = 18;
    private static final int CARD_H = 30;
    private static final int CARD_GAP = 4;

    private final ScrollBar bar = new ScrollBar();
    /**
     * Index into ROLES for the role shown in the body.
     */
    private int role;
    /**
     * Pixel offset of the body content; its upper bound is applied only while drawing.
     */
    private int scroll;

    public StaffGuideScreen() {
        super(Component.m_237115_("staff.velvarix.title"));
        this.role = defaultRole();
    }

    /** Whether the rank belongs to the staff team. */
    public static boolean staff(Rank rank) {
        // Relies on Rank's declaration order, so MEDIA and every rank declared after it count as
        // staff.
        return rank != null && rank.ordinal() >= Rank.MEDIA.ordinal();
    }

    /** Open the role the viewer's own rank maps to (helper otherwise). */
    private static int defaultRole() {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player, the rank is treated as PLAYER, which falls through to the helper
        // role.
        Rank rank = mc.f_91074_ == null ? Rank.PLAYER
                : ClientRanks.get(mc.f_91074_.m_20148_()).rank();
        String id = switch (rank) {
            case ADMIN, OWNER -> "admin";
            case BUILDER -> "builder";
            case TESTER -> "tester";
            case MODERATOR -> "moderator";
            case MEDIA -> "media";
            default -> "helper";
        };
        for (int i = 0; i < ROLES.size(); i++) {
            if (ROLES.get(i).id().equals(id)) {
                return i;
            }
        }
        // Fallback if the mapped id is not in ROLES.
        return 0;
    }

    /**
     * For example, a screen 400 px wide gives a panel 368 px wide, leaving 16 px on each side.
     */
    private int panelW() { return Math.min(560, f_96543_ - 32); }
    private int panelH() { return Math.min(320, f_96544_ - 70); }
    private int panelX() { return (f_96543_ - panelW()) / 2; }

    private int panelY() {
        // The extra 26 px reserves room for the Done button drawn below the panel.
        return FCScreenStyle.topFor(f_96544_, panelH() + 26, 20);
    }

    private int listW() {
        int widest = 0;
        for (Role r : ROLES) {
            widest = Math.max(widest, f_96547_.m_92852_(r.title()));
        }
        // The widest title plus 26 px of padding, bounded by 96 and a third of the panel width.
        // For example, a widest title of 60 px gives 86, which is raised to 96.
        return Mth.m_14045_(widest + 26, 96, panelW() / 3);
    }

    private int bodyX() { return panelX() + listW() + 16; }
    /**
     * The body runs from 16 px past the role list to 14 px short of the panel's right edge.
     */
    private int bodyW() { return panelX() + panelW() - 14 - bodyX(); }
    /**
     * The first 26 px of the panel hold the screen title and the admin button.
     */
    private int contentTop() { return panelY() + 26; }
    private int contentBottom() { return panelY() + panelH() - 10; }

    @Override
    protected void m_7856_() {
        m_142416_(new OceanButton(f_96543_ / 2 - 60, panelY() + panelH() + 6, 120, 20,
                Component.m_237115_("gui.done"), b -> m_7379_()));
        Minecraft mc = Minecraft.m_91087_();
        // The admin button is added only when the local player passes the m_20310_ check at level
        // 2.
        if (mc.f_91074_ != null && mc.f_91074_.m_20310_(2)) {
            m_142416_(new OceanButton(panelX() + panelW() - 110, panelY() + 6, 100, 14,
                    Component.m_237115_("inventory.velvarix.admin"),
                    b -> AdminScreen.request()).subtle());
        }
    }

    /** Total pixel height the role's notes take when wrapped to the note width. */
    private int notesHeight(Role role) {
        // Each note is wrapped to bodyW() minus 10, takes 10 px per line and adds 2 px after it,
        // matching the note loop in drawBody. A note wrapping to two lines adds 22.
        int h = 0;
        for (int i = 1; i <= role.notes(); i++) {
            h += f_96547_.m_92923_(Component.m_237115_(
                    "staff.velvarix.role." + role.id() + ".note." + i), bodyW() - 10).size() * 10 + 2;
        }
        return h;
    }

    // ── layout ──────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int px = panelX();
        int py = panelY();
        int pw = panelW();
        int ph = panelH();
        FCScreenStyle.panel(g, px, py, pw, ph);
        Layout.drawLeft(g, f_96547_, m_96636_(),
                px + 10, py + 9, pw - 130, 0xE9F1F6);

        drawRoles(g, mouseX, mouseY);
        drawBody(g, mouseX, mouseY);
        // The parent call comes last so the buttons draw over the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void drawRoles(GuiGraphics g, int mouseX, int mouseY) {
        int x = panelX() + 8;
        int y = contentTop();
        for (int i = 0; i < ROLES.size(); i++) {
            Role r = ROLES.get(i);
            int rowY = y + i * ROW_H;
            boolean selected = i == role;
            boolean hover = mouseX >= x && mouseX < x + listW()
                    && mouseY >= rowY && mouseY < rowY + ROW_H - 2;
            FCScreenStyle.buttonRow(g, x, rowY, listW(), ROW_H - 2, r.tint(), hover, selected, false);
            Layout.drawLeft(g, f_96547_, r.title(), x + 8, rowY + 4, listW() - 12,
                    selected ? (0xFF000000 | r.tint())
                            : (hover ? 0xFFFFFFFF : 0xFF9DB0C0));
        }
    }

    private void drawBody(GuiGraphics g, int mouseX, int mouseY) {
        Role r = ROLES.get(role);
        int x = bodyX();
        int w = bodyW();
        int top = contentTop();
        int bottom = contentBottom();
        // Starts a clip region that m_280618_ closes further down, so content scrolled past the
        // top or bottom is hidden.
        g.m_280588_(x - 2, top, x + w + 8, bottom);
        // Content is laid out from the top of the view, shifted up by the scroll offset.
        int y = top - scroll;

        Layout.drawLeft(g, f_96547_, r.title(), x, y, w, 0xFF000000 | r.tint());
        y += 12;
        // The returned value plus 4 advances y past the blurb.
        y += Layout.drawWrapped(g, f_96547_, Component.m_237115_(
                "staff.velvarix.role." + r.id() + ".blurb"), x, y, w, 4, 0xE9F1F6) + 4;

        for (int i = 1; i <= r.notes(); i++) {
            Component note = Component.m_237115_(
                    "staff.velvarix.role." + r.id() + ".note." + i);
            // A 3 by 3 bullet in the role's tint.
            g.m_280509_(x + 1, y + 3, x + 4, y + 6, 0xFF000000 | r.tint());
            for (FormattedCharSequence line : f_96547_.m_92923_(note, w - 10)) {
                g.m_280649_(f_96547_, line, x + 9, y, 0x9DB0C0, false);
                y += 10;
            }
            y += 2;
        }
        y += 6;

        Surface.section(g, f_96547_, Component.m_237115_("staff.velvarix.commands"),
                x, y, w, 0xFFF2C75C);
        y += 12;
        for (Command c : r.commands()) {
            // Hover is limited to the visible part of the view, so a partly scrolled-out card only
            // reacts inside the clip.
            boolean hover = mouseX >= x && mouseX < x + w
                    && mouseY >= Math.max(y, top) && mouseY < Math.min(y + CARD_H, bottom);
            FCScreenStyle.tierRow(g, x, y, w, CARD_H, r.tint(), hover, false, false);
            int line = y + FCScreenStyle.twoLineTop(CARD_H);
            Layout.drawLeft(g, f_96547_, Component.m_237115_(
                            "staff.velvarix.cmd." + c.key() + ".use"),
                    x + 8, line, w - 14, 0xFFF2C75C);
            Layout.drawLeft(g, f_96547_, Component.m_237115_(
                            "staff.velvarix.cmd." + c.key() + ".text"),
                    x + 8, line + 12, w - 14, 0x9DB0C0);
            // Cards sit 34 px apart: 30 px of card plus a 4 px gap.
            y += CARD_H + CARD_GAP;
        }
        y += 4;
        Layout.drawWrapped(g, f_96547_, Component.m_237115_(
                "staff.velvarix.click_hint"), x, y, w, 2, 0x6C7F91);

        g.m_280618_();
        int total = contentHeight(r);
        int view = bottom - top;
        // The scroll offset is limited here to 0 through total minus view. For example, a total of
        // 400 with a 240 px view allows at most 160.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, total - view));
        if (total > view) {
            bar.draw(g, x + w + 3, top, bottom, total, view, scroll);
        }
    }

    /**
     * Adds up the body height as 12 for the title, blurb lines times 9 plus 7, notes plus 18 for
     * the gap and section header, then 34 per command and 24 for the hint. A 3-line blurb, 44 px
     * of notes and 4 commands give 12 + 34 + 62 + 136 + 24 = 268.
     */
    private int contentHeight(Role r) {
        int h = 12;
        h += f_96547_.m_92923_(Component.m_237115_(
                "staff.velvarix.role." + r.id() + ".blurb"), bodyW()).size() * 9 + 7;
        h += notesHeight(r) + 6 + 12;
        h += r.commands().size() * (CARD_H + CARD_GAP) + 4 + 20;
        return h;
    }

    // ── input ───────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets such as Done and admin get the click before the role list and the cards.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        int x = panelX() + 8;
        int top = contentTop();
        if (mouseX >= x && mouseX < x + listW() && mouseY >= top) {
            // Rows are hit-tested at the full 18 px pitch, including the 2 px gap. A click 40 px
            // below the top gives row 2.
            int row = (int) ((mouseY - top) / ROW_H);
            if (row >= 0 && row < ROLES.size()) {
                role = row;
                // A new role starts at the top of its content.
                scroll = 0;
                return true;
            }
        }
        Role r = ROLES.get(role);
        int bx = bodyX();
        if (mouseX < bx || mouseX >= bx + bodyW()
                || mouseY < top || mouseY >= contentBottom()) {
            return false;
        }
        // Recomputes where the first card starts, using the same sum as contentHeight before its
        // command term.
        int y = top - scroll + 12 + f_96547_.m_92923_(Component.m_237115_(
                "staff.velvarix.role." + r.id() + ".blurb"), bodyW()).size() * 9 + 7
                + notesHeight(r) + 6 + 12;
        for (Command c : r.commands()) {
            // The 4 px gap after each card is not clickable, because the test ends at y plus
            // CARD_H.
            if (mouseY >= y && mouseY < y + CARD_H) {
                // No canned output — chat opens pre-filled; the player
                // finishes (and sends) themselves.
                f_96541_.m_91152_(c.insert().isEmpty()
                        ? new IslandEditScreen() : new ChatScreen(c.insert()));
                return true;
            }
            y += CARD_H + CARD_GAP;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel step moves the content 20 px by the sign of delta. Only the lower bound is
        // enforced here; drawBody applies the upper one.
        scroll = Math.max(0, scroll - (int) Math.signum(delta) * 20);
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
