/*
 * Shows the sea events from the most recent server snapshot and lets the player act on them.
 * Opening the screen sends an events_get request. The static handler stores each reply in shared
 * static fields, stamps its arrival time and rebuilds the open screen so its buttons match the new
 * data. Layout and drawing walk the same fixed stack of 60-pixel rows (an optional spleef row,
 * then titan, shark, drop and far), and the two must stay in step because buttons are placed at
 * the row offsets the cards are drawn at. Countdowns are aged locally from the arrival stamp, so
 * they keep moving between snapshots.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ClientActs;
import com.velvarix.client.ClientSea;
import com.velvarix.client.CourseTarget;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Lists the current sea events as last sent by the server: spleef, titan,
 * shark, drop and the far-away summary, with buttons to join spleef or set a
 * course to an event.
 */
@OnlyIn(Dist.CLIENT)
public class SeaEventsScreen extends Screen implements ScreenTrail.OwnEscape {

    private static final int PAD = 10;
    private static final int CARD = 54;

    /**
     * Shared by every instance and kept across openings, so a reopened screen shows the previous
     * snapshot until the new reply arrives. It starts empty, which makes each section fall back to
     * its loading or none text.
     */
    private static CompoundTag last = new CompoundTag();
    /**
     * Client clock reading taken when the snapshot arrived; aged and the spleef countdown subtract
     * it from the current reading.
     */
    private static long lastAt;

    static {
        // Registered once when the class loads. Each events reply replaces the whole snapshot
        // rather than merging into it.
        ClientActs.on("events", tag -> {
            last = tag;
            lastAt = Util.m_137550_();
            // Only the screen currently shown is rebuilt. Any other instance reads the new data
            // the next time it lays itself out.
            Screen now = Minecraft.m_91087_().f_91080_;
            if (now instanceof SeaEventsScreen se) {
                se.rebuild(); // only our own screen may rearrange itself
            }
        });
    }

    private final Screen parent;

    private int px;
    private int py;
    private int pw;
    private int ph;

    public SeaEventsScreen(Screen parent) {
        super(Component.m_237115_("events.velvarix.title"));
        this.parent = parent;
        // Asks for a fresh snapshot on every opening. The reply comes back through the static
        // handler and rebuilds this screen.
        ClientActs.send("events_get", new CompoundTag());
    }

    private void rebuild() {
        // Re-runs the layout at the current size so the buttons follow the new snapshot, for
        // example a join button turning into leave.
        m_6575_(Minecraft.m_91087_(), f_96543_, f_96544_);
    }

    /** Time left as synced, minus what has passed since the last sync. */
    private static long aged(long msLeft) {
        // Example: 120,000 ms left at sync and 30,000 ms since then gives 90,000. Once more time
        // has passed than was left, the result stays at 0.
        return Math.max(0L, msLeft - (Util.m_137550_() - lastAt));
    }

    /** Rounds up to whole minutes, never less than one. */
    private static long minutes(long ms) {
        // Example: 90,000 ms gives (90,000 + 59,999) / 60,000 = 2, and 0 ms still gives 1, so a
        // timer never reads zero minutes.
        return Math.max(1L, (ms + 59_999L) / 60_000L);
    }

    @Override
    protected void m_7856_() {
        m_169413_();

        pw = Math.min(f_96543_ - 16, 460);
        boolean joining = last.m_128469_("spleef").m_128441_("left");
        // The panel gets one more row when a spleef card is listed.
        boolean listed = joining || last.m_128469_("spleef").m_128441_("auto");
        // The height holds 20 pixels at the top, one 60-pixel row per card and 30 for the done
        // button. That is 350 with spleef listed and 290 without, capped at the screen height
        // minus 24.
        ph = Math.min(f_96544_ - 24, 20 + (listed ? 5 : 4) * 60 + 30);
        px = (f_96543_ - pw) / 2;
        // The fit is asked for 14 pixels more than the panel needs, and the panel is then pushed
        // down by 14, leaving that band free above it.
        py = Logo.fitTop(f_96544_, ph + 14) + 14;

        int cx = px + PAD;
        int cw = pw - PAD * 2;
        int y = py + PAD;

        // The spleef row is counted under the same two keys the drawing code tests, so every later
        // button lands on its card; if one side changes, the other must change too.
        if (joining) {
            boolean in = last.m_128469_("spleef").m_128471_("in");
            m_142416_(new OceanButton(cx + cw - 96, y + 6, 92, 16,
                    Component.m_237115_(in ? "events.velvarix.btn_leave" : "events.velvarix.btn_join"),
                    b -> {
                        // The leave or join choice uses the in flag as it was when the button was
                        // built. The follow-up events_get brings a reply that rebuilds the button
                        // with the new state.
                        ClientActs.send(in ? "spleef_leave" : "spleef_join", new CompoundTag());
                        ClientActs.send("events_get", new CompoundTag());
                    })
                    .noIcon().tinted(in ? -6442816 : -9120102));
            y += 60;
        } else if (listed) {
            // The hourly-schedule card has no button but still takes a row.
            y += 60;
        }

        CompoundTag titan = last.m_128469_("titan");
        if (titan.m_128441_("kind")) {
            course(cx + cw - 96, y + 6, Component.m_237115_("entity.velvarix." + titan.m_128461_("kind")),
                    titan.m_128451_("x"), titan.m_128451_("z"), 40.0);
        }
        // Titan, shark and drop rows always advance, because their cards are always drawn even
        // when no course button is shown.
        y += 60;

        CompoundTag shark = last.m_128469_("shark");
        // No course button once the shark is hooked. Its position arrives as doubles and is cut to
        // whole blocks.
        if (shark.m_128441_("s") && !shark.m_128471_("hooked")) {
            course(cx + cw - 96, y + 6,
                    Component.m_237115_("fish.velvarix." + shark.m_128461_("s").replace("velvarix:", "")),
                    (int) shark.m_128459_("x"), (int) shark.m_128459_("z"), 12.0);
        }
        y += 60;

        CompoundTag drop = last.m_128469_("drop");
        if (drop.m_128441_("spot")) {
            course(cx + cw - 96, y + 6, Component.m_237115_("sea.velvarix.spot." + drop.m_128461_("spot")),
                    drop.m_128451_("x"), drop.m_128451_("z"), 12.0);
        }
        y += 60;

        // The map button sits on the row of the last card, the far card.
        m_142416_(new OceanButton(cx + cw - 96, y + 6, 92, 16,
                Component.m_237115_("events.velvarix.btn_map"),
                b -> Minecraft.m_91087_().m_91152_(new SeaMapScreen()))
                .noIcon().tinted(-9449251));

        m_142416_(new OceanButton(px + pw - PAD - 90, py + ph - PAD - 18, 90, 18,
                Component.m_237115_("gui.done"), b -> m_7379_())
                .noIcon().subtle());
    }

    private void course(int x, int y, Component name, int wx, int wz, double range) {
        m_142416_(new OceanButton(x, y, 92, 16,
                Component.m_237115_("events.velvarix.btn_course"), b -> {
            // Pins the centre of the block (0.5 added to each coordinate) at height 63, with the
            // range the caller gives: 40 for the titan, 12 for the shark and the drop.
            CourseTarget.pinAtSea(name,
                    new Vec3(wx + 0.5, 63.0, wz + 0.5), range);
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                // The message differs depending on whether the player is already at sea.
                mc.f_91074_.m_5661_(Component.m_237110_(
                        ClientSea.atSea()
                                ? "events.velvarix.course_set" : "events.velvarix.course_set_land", name), true);
            }
            // Returns to the parent screen after pinning, whether or not there was a player to
            // receive the message.
            m_7379_();
        }).noIcon().tinted(-9120102));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, f_96543_ / 2, py, f_96539_);

        int cx = px + PAD;
        int cw = pw - PAD * 2;
        // Text leaves room for the button on the right of each card.
        int textW = cw - 112;
        int y = py + PAD;

        CompoundTag sp = last.m_128469_("spleef");
        if (sp.m_128441_("left")) {
            // The join countdown is in seconds. For example, left 45 with 12,500 ms elapsed since
            // the sync gives 45 − 12 = 33, held at 0.
            Component detail = Component.m_237110_(
                    sp.m_128471_("in") ? "events.velvarix.spleef_in" : "events.velvarix.spleef_open",
                    Math.max(0L, sp.m_128451_("left") - (Util.m_137550_() - lastAt) / 1000L),
                    sp.m_128451_("count"));
            card(g, cx, y, cw, textW, -6563595, "events.velvarix.spleef", detail, "events.velvarix.spleef.about", true);
            y += 60;
        } else if (sp.m_128441_("auto")) {
            int until = sp.m_128451_("auto");
            // A negative auto value means there are not enough players, shown as need against
            // online; otherwise it is the time to the next round, shown as at least 1.
            Component detail = sp.m_128471_("running")
                    ? Component.m_237115_("events.velvarix.spleef_running")
                    : until < 0
                    ? Component.m_237110_("events.velvarix.spleef_need", sp.m_128451_("need"), sp.m_128451_("online"))
                    : Component.m_237110_("events.velvarix.spleef_next", Math.max(1, until));
            card(g, cx, y, cw, textW, -6563595, "events.velvarix.spleef", detail, "events.velvarix.spleef.about_hourly", false);
            y += 60;
        }

        CompoundTag titan = last.m_128469_("titan");
        // Prefers a live titan with its coordinates and minutes left, then the next spawn with its
        // clock value. It falls back to loading while the snapshot has neither key.
        Component titanDetail = titan.m_128441_("kind")
                ? Component.m_237110_("events.velvarix.titan_up",
                        Component.m_237115_("entity.velvarix." + titan.m_128461_("kind")),
                        titan.m_128451_("x"), titan.m_128451_("z"), minutes(aged(titan.m_128454_("left"))))
                : titan.m_128441_("next")
                ? Component.m_237110_("events.velvarix.titan_next", titan.m_128461_("clock"), minutes(aged(titan.m_128454_("next"))))
                : Component.m_237115_("events.velvarix.loading");
        card(g, cx, y, cw, textW, -1019009, "events.velvarix.titan", titanDetail, "events.velvarix.titan.about", titan.m_128441_("kind"));
        y += 60;

        CompoundTag sh = last.m_128469_("shark");
        Component sharkDetail;
        if (sh.m_128441_("s")) {
            Component fish = Component.m_237115_("fish.velvarix." + sh.m_128461_("s").replace("velvarix:", ""));
            // A hooked shark shows only its name; a free one also shows its coordinates cut to
            // whole numbers and the minutes left.
            sharkDetail = sh.m_128471_("hooked")
                    ? Component.m_237110_("events.velvarix.shark_hooked", fish)
                    : Component.m_237110_("events.velvarix.shark_up",
                            fish, (int) sh.m_128459_("x"), (int) sh.m_128459_("z"), minutes(aged(sh.m_128454_("left"))));
        } else {
            sharkDetail = sh.m_128441_("next")
                    ? Component.m_237110_("events.velvarix.shark_next", minutes(aged(sh.m_128454_("next"))))
                    : Component.m_237115_("events.velvarix.loading");
        }
        card(g, cx, y, cw, textW, -9449251, "events.velvarix.shark", sharkDetail, "events.velvarix.shark.about", sh.m_128441_("s"));
        y += 60;

        CompoundTag d = last.m_128469_("drop");
        Component dropDetail = d.m_128441_("spot")
                ? Component.m_237110_("events.velvarix.drop_up",
                        Component.m_237115_("sea.velvarix.spot." + d.m_128461_("spot")),
                        minutes(aged(d.m_128454_("left"))))
                : Component.m_237115_("events.velvarix.drop_none");
        card(g, cx, y, cw, textW, -866468, "events.velvarix.drop", dropDetail, "events.velvarix.drop.about", d.m_128441_("spot"));
        y += 60;

        // The far card is never live, and near is read from the top level of the snapshot rather
        // than from a section.
        card(g, cx, y, cw, textW, -3163137, "events.velvarix.far",
                Component.m_237110_("events.velvarix.far_line", last.m_128451_("near"), Math.round(25.0F)),
                "events.velvarix.far.about", false);

        // Widgets are drawn after the cards so the buttons sit on top of them.
        super.m_88315_(g, mx, my, pt);
    }

    /** {@code live} marks an event running now: the card glows and gets a NOW chip. */
    private void card(GuiGraphics g, int x, int y, int w, int textW, int color, String title, Component detail, String about, boolean live) {
        // Live cards get a 0.6 glow and others none.
        Surface.card(g, x, y, w, CARD, color, live ? 0.6F : 0.0F, live);
        // The card colour is made fully opaque by setting its top alpha byte.
        g.m_280614_(f_96547_, Component.m_237115_(title), x + 8, y + 6, 0xFF000000 | color, false);
        if (live) {
            Component nowTag = Component.m_237115_("events.velvarix.now");
            // The chip starts 4 pixels after the measured width of the title.
            int tagX = x + 8 + 4 + f_96547_.m_92852_(Component.m_237115_(title));
            Surface.chip(g, f_96547_, nowTag, tagX, y + 4, -9120102);
        }
        // Status on one line, the explanation wrapped to two below it.
        Layout.drawLeft(g, f_96547_, detail, x + 8, y + 19, textW, -1445386);
        Layout.drawWrapped(g, f_96547_, Component.m_237115_(about), x + 8, y + 31, textW, 2, -9666671);
    }

    @Override public boolean m_7043_() { return false; }
    /**
     * Closing returns to the screen that opened this one.
     */
    @Override public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }
}
