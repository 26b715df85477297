/*
 * Builds a fixed, sectioned list of command shortcuts and shows it as a scrolling column of cards.
 * Each section is one header line followed by its action lines. Only the visible window of lines
 * gets buttons, so init clears the widgets and recreates them whenever scroll changes. A button
 * either opens a screen or runs a callback, opens chat prefilled with a command stub, or closes
 * the screen and sends the command. Drawing walks the same window of lines as init, so cards and
 * buttons stay aligned row by row.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ClientCompany;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 指令之屋：按分区列出常用指令，每条一张卡片（标题 + 一句说明），右侧一个按钮——
 * 打开对应界面、把指令填进聊天栏（需要补参数的条目），或直接执行。
 */
@OnlyIn(Dist.CLIENT)
public class CommandsScreen extends Screen implements ScreenTrail.OwnEscape {

    /**
     * The screen returned to on close, which may be the world menu or another mod screen.
     */
    private final Screen parent;

    /**
     * 一条指令：{@code id} 决定标题与说明的 key，{@code cmd} 是实际指令（可为空），
     * {@code prompt} 表示填进聊天栏待补参数，{@code open} 不为空时改为打开界面。
     */
    private record Action(String id, String cmd, boolean prompt, Runnable open) {
        Component title() {
            return Component.m_237115_("actions.velvarix." + id);
        }

        Component about() {
            return Component.m_237115_("actions.velvarix." + id + ".about");
        }
    }

    /**
     * A Line with a null action is a section header; rendering and button creation both rely on
     * this marker.
     */
    private record Line(String section, Action action) {}

    private static final int PAD = 10;
    private static final int ROW = 30;
    private final ScrollBar bar = new ScrollBar();
    private final List<Line> lines = new ArrayList<>();
    private int px, py, pw, ph, top, bottom, scroll;

    public CommandsScreen(Screen parent) {
        super(Component.m_237115_("actions.velvarix.title"));
        this.parent = parent;
        // The callbacks capture this client instance and this screen, so screens opened from here
        // return to it.
        var mc = Minecraft.m_91087_();
        section("travel",
                run("spawn", "/fc spawn"), run("home", "/fc home"),
                run("back", "/fc back"),
                open("friend_go", "/friend join", () -> mc.m_91152_(new FriendsScreen(this))));
        section("goals",
                run("daily", "/fc daily"), run("isle", "/isle"),
                run("pond", "/pond"),
                open("captain", null, () -> mc.m_91152_(new CaptainPathScreen(this))),
                run("why", "/fc why"));
        section("events",
                run("titan", "/titan"), run("roamer", "/roamer"),
                run("spleef_join", "/spleef join"), run("spleef", "/spleef"),
                open("streams", "/live", () -> mc.f_91074_.f_108617_
                        .m_246623_("streams")));
        section("people",
                open("friends", "/friend", () -> mc.m_91152_(new FriendsScreen(this))),
                prompt("msg", "/msg "), prompt("reply", "/r "),
                open("guests", "/fc guests", () -> mc.m_91152_(new GuestsScreen(this))),
                prompt("visit", "/fc visit "),
                open("clan", "/fc company", ClientCompany::open),
                prompt("duel", "/duel "), prompt("report", "/report "));
    }

    private void section(String id, Action... actions) {
        // Each section is preceded by its own header line, so headers scroll along with their
        // entries.
        lines.add(new Line(id, null));
        for (Action a : actions) {
            lines.add(new Line(id, a));
        }
    }

    private static Action run(String id, String cmd) {
        return new Action(id, cmd, false, null);
    }

    private static Action prompt(String id, String cmd) {
        return new Action(id, cmd, true, null);
    }

    private static Action open(String id, String cmd, Runnable open) {
        return new Action(id, cmd, false, open);
    }

    private int visible() {
        // Whole card rows that fit between top and bottom; with ph=320 that is (286-24)/30 = 8,
        // and at least 1.
        return Math.max(1, (bottom - top) / ROW);
    }

    @Override
    protected void m_7856_() {
        // Buttons are placed per visible row, so the old set must go before a new scroll window is
        // laid out.
        m_169413_(); // rows depend on the scroll position; rebuild from scratch
        // 面板上方留出 Logo 冠的 14 像素。
        pw = Math.min(f_96543_ - 16, 460);
        ph = Math.min(f_96544_ - 24, 320);
        px = (f_96543_ - pw) / 2;
        py = Logo.fitTop(f_96544_, ph + 14) + 14;
        top = py + 24; // 副标题下方开始列表
        bottom = py + ph - PAD - 24; // 给页脚按钮留底
        // Scroll is clamped again here because a resize can change visible() and leave the old
        // offset past the end.
        scroll = Layout.clampScroll(scroll, lines.size(), visible());
        int x = px + PAD, w = pw - PAD * 2 - 7 - 4;
        for (int i = 0; i < visible() && i + scroll < lines.size(); i++) {
            Action a = lines.get(i + scroll).action();
            // Header lines and entries with neither a command nor a callback get no button.
            if (a == null || (a.cmd() == null && a.open() == null)) {
                continue;
            }
            int y = top + i * ROW;
            Component label = Component.m_237115_(a.open() != null ? "actions.velvarix.btn_open"
                    : a.prompt() ? "actions.velvarix.btn_type" : "actions.velvarix.btn_run");
            // 按钮贴在卡片右侧，颜色区分打开 / 填入 / 执行。
            int bw = Math.max(72, f_96547_.m_92852_(label) + 16);
            m_142416_(new OceanButton(
                    x + w - bw - 4, y + 6, bw, 16, label, b -> act(a))
                    .noIcon().tinted(a.open() != null
                            ? 0xFF6FD0DD
                            : (a.prompt() ? 0xFFF2C75C
                                    : 0xFF74D69A)));
        }
        m_142416_(new OceanButton(
                px + pw - PAD - 90, py + ph - PAD - 18, 90, 18,
                Component.m_237115_("gui.done"), b -> m_7379_()).noIcon().subtle());
    }

    private void act(Action a) {
        var mc = Minecraft.m_91087_();
        // With no player connected there is no connection to send through, so every action does
        // nothing.
        if (mc.f_91074_ == null) {
            return;
        }
        if (a.open() != null) {
            a.open().run();
        } else if (a.prompt()) {
            // Prompt commands keep their trailing space, so the chat box opens ready for the
            // argument.
            mc.m_91152_(new ChatScreen(a.cmd()));
        } else {
            // The screen closes first, then the command is sent without its leading slash, because
            // the connection's command send takes the bare command.
            mc.m_91152_(null);
            mc.f_91074_.f_108617_.m_246623_(a.cmd().substring(1));
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, f_96543_ / 2, py, f_96539_);
        int x = px + PAD, w = pw - PAD * 2 - 7 - 4;
        Layout.drawLeft(g, f_96547_, Component.m_237115_("actions.velvarix.subtitle"),
                x, py + 8, pw - PAD * 2, 0xFF6C7F91);
        for (int i = 0; i < visible() && i + scroll < lines.size(); i++) {
            Line line = lines.get(i + scroll);
            Action a = line.action();
            int y = top + i * ROW;
            // Any section not named here, such as "people", falls back to the violet tint.
            int tint = switch (line.section()) {
                case "travel" -> 0xFF6FD0DD;
                case "goals" -> 0xFF74D69A;
                case "events" -> 0xFFF2C75C;
                default -> 0xFFCFBBFF;
            };
            if (a == null) {
                Surface.section(g, f_96547_,
                        Component.m_237115_("actions.velvarix.sec." + line.section()),
                        x + 2, y + ROW - 13, w - 4, tint);
                continue;
            }
            // 卡片：标题在上，说明在下，右侧显示实际指令。
            Surface.card(g, x, y + 1, w, ROW - 3, tint, 0f, false);
            g.m_280614_(f_96547_, a.title(), x + 8, y + 6, 0xFFE9F1F6, false);
            int textW = w - 100; // 右侧留给按钮与指令
            Layout.drawLeft(g, f_96547_, a.about(), x + 8, y + 17, textW, 0xFF6C7F91);
            if (a.cmd() != null) {
                // The trim drops the trailing space that prompt commands keep.
                Component cmd = Component.m_237113_(a.cmd().trim());
                Layout.drawRight(g, f_96547_, cmd, x + w - 100, y + 6, 120, 0xFF46586A);
            }
        }
        bar.draw(g, x + w + 4, top, bottom, lines.size(), visible(), scroll);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        int before = scroll;
        scroll = Layout.clampScroll(scroll - (int) Math.signum(delta), lines.size(), visible());
        // Buttons are recreated only when the offset really moves, so wheel turns at either end do
        // no work.
        if (scroll != before) {
            m_6575_(f_96541_, f_96543_, f_96544_);
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A non-zero step means the scroll bar itself was clicked; the new offset rebuilds the
        // rows just as the wheel does.
        int step = bar.clicked(mouseX, mouseY);
        if (step != 0) {
            scroll = Layout.clampScroll(scroll + step, lines.size(), visible());
            m_6575_(f_96541_, f_96543_, f_96544_);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while this list is open.
        return false;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }
}
