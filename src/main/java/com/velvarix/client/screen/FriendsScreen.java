/*
 * Shows the player's incoming friend requests, friends and sent requests as one scrolling list,
 * with a name box and button for sending new requests. Whenever m_7856_ runs, collect() rebuilds
 * the rows from ClientFriends and lays out the widgets. Action buttons are created only for rows
 * currently in view, so any change to scroll, and any change in ClientFriends.version() seen by
 * m_86600_, calls m_6575_ to lay out everything again. The render pass reads the same rows, scroll
 * and geometry fields, so it depends on m_7856_ having run first.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ClientFriends;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Friends list: incoming requests, friends and sent requests in one scrolling
 * list, with a name box to send new requests.
 */
@OnlyIn(Dist.CLIENT)
public class FriendsScreen extends Screen implements ScreenTrail.OwnEscape {
    /**
     * ROW is the pixel height of one list row and is shared by layout and rendering.
     */
    private static final int PAD = 10, ROW = 22;

    /**
     * HEAD and EMPTY rows are drawn only and never get action buttons.
     */
    private enum Kind { HEAD, INCOMING, FRIEND, OUTGOING, EMPTY }

    /**
     * friend is set only for FRIEND rows and request only for INCOMING and OUTGOING rows; the
     * unused field is null.
     */
    private record Row(Kind kind, Component text, ClientFriends.Friend friend, ClientFriends.Request request) { }

    private final Screen parent;
    private final ScrollBar bar = new ScrollBar();
    private final List<Row> rows = new ArrayList<>();

    private EditBox nick;
    private int px, py, pw, ph, listTop, listBottom, scroll;
    /**
     * Starts at -1 until the first layout records ClientFriends.version(), against which m_86600_
     * compares.
     */
    private int seen = -1;

    public FriendsScreen(Screen parent) {
        super(Component.m_237115_("friends.velvarix.title"));
        // When the given parent is itself a FriendsScreen, null is stored instead, so m_7379_
        // passes null to m_91152_ rather than going back to that screen.
        this.parent = parent instanceof FriendsScreen ? null : parent;
        // The list reflects whatever ClientFriends holds when m_7856_ runs; later data is picked
        // up by the version check in m_86600_.
        ClientFriends.refresh();
    }

    /**
     * Order is: the incoming section only if non-empty, then the friends header, which is always
     * present, then the sent section only if non-empty. For example, 2 incoming, 3 friends and no
     * outgoing give 1+2+1+3 = 7 rows.
     */
    private void collect() {
        rows.clear();
        if (!ClientFriends.incoming().isEmpty()) {
            rows.add(new Row(Kind.HEAD, Component.m_237110_("friends.velvarix.sec_requests",
                    ClientFriends.incoming().size()), null, null));
            for (ClientFriends.Request r : ClientFriends.incoming()) {
                rows.add(new Row(Kind.INCOMING, Component.m_237113_(r.name()), null, r));
            }
        }
        // The header shows the online count against the total, e.g. 2 of 3.
        long online = ClientFriends.friends().stream().filter(ClientFriends.Friend::online).count();
        rows.add(new Row(Kind.HEAD, Component.m_237110_("friends.velvarix.sec_friends",
                online, ClientFriends.friends().size()), null, null));
        if (ClientFriends.friends().isEmpty()) {
            rows.add(new Row(Kind.EMPTY, Component.m_237115_("friends.velvarix.empty"), null, null));
        }
        for (ClientFriends.Friend f : ClientFriends.friends()) {
            rows.add(new Row(Kind.FRIEND, Component.m_237113_(f.name()), f, null));
        }
        if (!ClientFriends.outgoing().isEmpty()) {
            rows.add(new Row(Kind.HEAD, Component.m_237115_("friends.velvarix.sec_sent"), null, null));
            for (ClientFriends.Request r : ClientFriends.outgoing()) {
                rows.add(new Row(Kind.OUTGOING, Component.m_237113_(r.name()), null, r));
            }
        }
    }

    /**
     * Rows that fit between listTop and listBottom, at least 1. That span is ph - 80, so ph = 300
     * gives 220 / 22 = 10 rows, and ph = 90 gives 0, raised to 1.
     */
    private int visible() { return Math.max(1, (listBottom - listTop) / ROW); }

    @Override
    protected void m_7856_() {
        // Preserve mid-typing state across the post-refresh automatic rebuild.
        String typed = nick == null ? "" : nick.m_94155_();
        // Existing widgets are removed first so that a rebuild never stacks duplicate buttons.
        m_169413_();
        // Rows must be rebuilt before scroll is clamped against rows.size() further down.
        collect();
        seen = ClientFriends.version();

        // The panel is at most 440 by 300 and centred horizontally. A width of 500 gives pw = 440
        // and px = 30.
        pw = Math.min(f_96543_ - 16, 440);
        ph = Math.min(f_96544_ - 24, 300);
        px = (f_96543_ - pw) / 2;
        py = Logo.fitTop(f_96544_, ph + 14) + 14;

        int x = px + PAD, w = pw - PAD * 2;
        // The add button is the label width plus 24, capped at 150; the name box gets the rest of
        // the row minus a 12 pixel gap.
        int addW = Math.min(150, f_96547_.m_92852_(Component.m_237115_("friends.velvarix.add")) + 24);
        nick = new EditBox(f_96547_, x + 4, py + 14, w - addW - 12, 12,
                Component.m_237115_("friends.velvarix.nick"));
        nick.m_94182_(false); nick.m_94199_(16);
        nick.m_94144_(typed); nick.m_94202_(0xFFE9F1F6);
        nick.m_257771_(Component.m_237115_("friends.velvarix.nick").m_130938_(s -> s.m_178520_(0x6C7F91)));
        m_142416_(nick);
        m_142416_(new OceanButton(x + w - addW, py + 10, addW, 18,
                Component.m_237115_("friends.velvarix.add"), b -> {
            // Blank or whitespace-only names send nothing; otherwise the box is emptied after
            // "add" is sent.
            String name = nick.m_94155_().trim();
            if (!name.isEmpty()) {
                ClientFriends.act("add", name);
                nick.m_94144_("");
            }
        }).noIcon().tinted(0xFF74D69A));

        listTop = py + 36;
        listBottom = py + ph - PAD - 34;
        // Scroll is clamped again here because the row count or the panel height may have shrunk
        // since the last layout.
        scroll = Layout.clampScroll(scroll, rows.size(), visible());

        // Rows are taken from scroll onward, and the loop stops at visible() rows or at the end of
        // the list, whichever comes first.
        for (int i = 0; i < visible() && i + scroll < rows.size(); i++) {
            Row row = rows.get(i + scroll);
            int y = listTop + i * ROW;
            // The rightmost 11 pixels stay free for the scroll bar drawn at x + w - 7. Buttons are
            // then packed leftward from this edge.
            int right = x + w - 7 - 4;
            switch (row.kind()) {
                case INCOMING -> {
                    // Deny goes furthest right, and accept sits to its left, at the edge that
                    // button() returns.
                    right = button(right, y, "friends.velvarix.btn_deny", 0xFFF0737F,
                            () -> ClientFriends.act("deny", row.request().name()));
                    button(right, y, "friends.velvarix.btn_accept", 0xFF74D69A,
                            () -> ClientFriends.act("accept", row.request().name()));
                }
                case OUTGOING -> button(right, y, "friends.velvarix.btn_cancel", 0xFF9DB0C0,
                        () -> ClientFriends.act("deny", row.request().name())); // cancelling uses the deny action
                case FRIEND -> {
                    ClientFriends.Friend f = row.friend();
                    // Removal asks first through ConfirmScreen; "remove" is sent only from its
                    // confirm callback.
                    right = button(right, y, "friends.velvarix.btn_remove", 0xFFF0737F, () ->
                            ConfirmScreen.ask(this,
                                    Component.m_237110_("friends.velvarix.remove_confirm", f.name()),
                                    List.<Component>of(),
                                    () -> ClientFriends.act("remove", f.name())));
                    right = button(right, y, "friends.velvarix.btn_write", 0xFF6FD0DD, () ->
                            Minecraft.m_91087_().m_91152_(new TextPromptScreen(this,
                                    Component.m_237110_("prompt.velvarix.pm_title", f.name()),
                                    Component.m_237115_("prompt.velvarix.pm_hint"),
                                    Component.m_237115_("prompt.velvarix.send"), null,
                                    200, text -> {
                                        // The message is sent only while f_91074_ is non-null;
                                        // otherwise the prompt's text is dropped.
                                        if (Minecraft.m_91087_().f_91074_ != null) {
                                            Minecraft.m_91087_().f_91074_.f_108617_.m_246623_(
                                                    "msg " + f.name() + " " + text);
                                        }
                                    })));
                    // Call and go buttons exist only for online friends. Go sends "join" and then
                    // closes this screen.
                    if (f.online()) {
                        right = button(right, y, "friends.velvarix.btn_call", 0xFFCFBBFF,
                                () -> ClientFriends.act("call", f.name()));
                        button(right, y, "friends.velvarix.btn_go", 0xFF74D69A, () -> {
                            ClientFriends.act("join", f.name());
                            m_7379_();
                        });
                    }
                }
                default -> { }
            }
        }

        // The done button sits in the panel's bottom-right corner, inside the padding.
        m_142416_(new OceanButton(px + pw - PAD - 90, py + ph - PAD - 18, 90, 18,
                Component.m_237115_("gui.done"), b -> m_7379_()).noIcon().subtle());
    }

    /** Adds a right-aligned action button; returns the new right edge. */
    private int button(int right, int y, String key, int tint, Runnable action) {
        // The width is the label plus 14, and each next button starts 4 pixels further left. For
        // example, a 40 pixel label at right = 400 spans 346–400 and returns 342.
        Component label = Component.m_237115_(key);
        int w = f_96547_.m_92852_(label) + 14;
        m_142416_(new OceanButton(right - w, y + 2, w, 16, label, b -> action.run())
                .noIcon().tinted(tint));
        return right - w - 4;
    }

    @Override
    public void m_86600_() {
        // m_94120_ is called on the name box on every call, once it exists.
        if (nick != null) nick.m_94120_();
        // A version change calls m_6575_ with the current size. The typed name survives because
        // m_7856_ copies it before removing the old box.
        if (seen != ClientFriends.version()) m_6575_(f_96541_, f_96543_, f_96544_);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, f_96543_ / 2, py, f_96539_);

        int x = px + PAD, w = pw - PAD * 2;
        // Same add-button width as in m_7856_, so the well lines up with the name box beside the
        // button.
        Surface.well(g, x, py + 10, w - Math.min(150,
                f_96547_.m_92852_(Component.m_237115_("friends.velvarix.add")) + 24) - 6, 18);

        // This loop walks the same window of rows as the button layout, so cards and buttons share
        // their y positions.
        for (int i = 0; i < visible() && i + scroll < rows.size(); i++) {
            Row row = rows.get(i + scroll);
            int y = listTop + i * ROW;
            int rw = w - 7 - 4;
            switch (row.kind()) {
                // Section headers are drawn 8 pixels down inside their row.
                case HEAD -> Surface.section(g, f_96547_, row.text(), x, y + 8, rw, 0xFF9DB0C0);
                case EMPTY -> Layout.drawWrapped(g, f_96547_, row.text(), x + 4, y + 2, rw - 8, 2, 0xFF6C7F91);
                default -> {
                    boolean online = row.kind() == Kind.FRIEND && row.friend().online();
                    // Incoming rows use 0xFFF2C75C, online friends use 0xFF74D69A, and outgoing
                    // rows and offline friends use 0xFF4C6076. The status dot below uses the same
                    // three colours with full alpha.
                    int tint = row.kind() == Kind.INCOMING ? 0xFFF2C75C : (online ? 0xFF74D69A : 0xFF4C6076);
                    Surface.card(g, x, y, rw, ROW - 2, tint, 0, false);
                    g.m_280509_(x + 6, y + 8, x + 10, y + 12,
                            0xFF000000 | (online ? 0x74D69A : (row.kind() == Kind.INCOMING ? 0xF2C75C : 0x4C6076)));
                    int nameW = f_96547_.m_92852_(row.text());
                    g.m_280614_(f_96547_, row.text(), x + 14, y + 6,
                            (online || row.kind() == Kind.INCOMING) ? 0xFFE9F1F6 : 0xFF9DB0C0, false);
                    // The second line reads "wants" for incoming, "waiting" for outgoing, and for
                    // friends either where(), the online text when where() is null, or the offline
                    // text.
                    Component sub = row.kind() == Kind.INCOMING
                            ? Component.m_237115_("friends.velvarix.wants")
                            : row.kind() == Kind.OUTGOING
                            ? Component.m_237115_("friends.velvarix.waiting")
                            : (online ? (row.friend().where() == null
                                    ? Component.m_237115_("friends.velvarix.online")
                                    : row.friend().where())
                                    : Component.m_237115_("friends.velvarix.offline_short"));
                    // The space after the name is half the row minus the name width, but at least
                    // 20. For example, rw = 409 and a 50 pixel name give 154.
                    Layout.drawLeft(g, f_96547_, sub, x + 22 + nameW, y + 6,
                            Math.max(20, rw / 2 - nameW), 0xFF6C7F91);
                }
            }
        }
        bar.draw(g, x + w - 7, listTop, listBottom, rows.size(), visible(), scroll);
        Layout.drawWrapped(g, f_96547_, Component.m_237115_("friends.velvarix.how"),
                x, py + ph - PAD - 30, w - 100, 3, 0xFF6C7F91);
        // super is drawn last, so the widgets appear on top of the cards.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int before = scroll;
        // Each wheel event moves exactly one row whatever its size; positive delta scrolls up.
        scroll = Layout.clampScroll(scroll - (int) Math.signum(delta), rows.size(), visible());
        // Only a real change rebuilds, since the buttons belong to the old window of rows.
        if (scroll != before) m_6575_(f_96541_, f_96543_, f_96544_);
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A non-zero step from the bar moves scroll by that many rows and rebuilds, consuming the
        // click.
        int step = bar.clicked(mouseX, mouseY);
        if (step != 0) { scroll = Layout.clampScroll(scroll + step, rows.size(), visible());
            m_6575_(f_96541_, f_96543_, f_96544_); return true; }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // For key 257 or 335 while nick.m_93696_() is true, this does the same as the add button,
        // and the key is consumed even when the name is blank.
        if ((key == 257 || key == 335) && nick != null && nick.m_93696_()) {
            String name = nick.m_94155_().trim();
            if (!name.isEmpty()) { ClientFriends.act("add", name); nick.m_94144_(""); }
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        // This goes to the stored parent, which is null when this screen was opened from another
        // FriendsScreen.
        Minecraft.m_91087_().m_91152_(parent);
    }
}
