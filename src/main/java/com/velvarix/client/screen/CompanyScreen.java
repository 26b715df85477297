/*
 * Draws and drives a company panel from the S2CCompany snapshot that ClientCompany.get() returns,
 * and turns presses into "fc company ..." command strings or C2SClanStyle packets. rebuild() first
 * saves typed text through remember(), then builds the header tabs and the widgets of the section
 * chosen by shown(). m_88315_ paints the chrome, dispatches to that section's painter and draws
 * the widgets last. Clicks on painted elements such as roster rows, style chips and tax steps are
 * resolved against the same geometry the painters used, partly through fields filled while
 * drawing, such as crewRows, ledgerTop and ledgerX. m_86600_ compares the enrolled flag, a hash of
 * the roster-related lists and the tag style against the last build, and rebuilds when one differs
 * or a sent command has cleared built.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientClanFlags;
import com.velvarix.client.ClientCompany;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.WindowHints;
import com.velvarix.client.widget.FitEditBox;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;
import com.velvarix.fish.Rarity;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SClanStyle;
import com.velvarix.net.s2c.S2CCompany;
import com.velvarix.social.ClanBuff;
import com.velvarix.social.ClanReputation;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;
import com.velvarix.social.CompanyOrder;
import com.velvarix.social.CompanyPerk;
import com.velvarix.social.Prefixes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The company hall: the crew roster, the week's orders and the company's
 * standing, with tabs for the fleet, applications, treasury, tag style and
 * rank ladder. Every figure on this screen is mirrored from the server;
 * typing here goes out as a command.
 */
@OnlyIn(Dist.CLIENT)
public class CompanyScreen extends Screen implements VelvaRixScreen, WindowHints.Anchor {

    /**
     * Returns a fresh four-element array {x, y, width, height} of the panel as laid out by
     * m_7856_; every entry is 0 until that has run.
     */
    @Override public int[] hintPanel() { return new int[] {panelX, panelY, panelW, panelH}; }

    /** The colours a clan tag can be dyed in. */
    private static final int[] PALETTE = {7327965, 5227511, 10255342, 15043839, 16748467, 15758207, 15905879, 15917916,
            7657114, 13208139, 11846607, 16777215};
    /** One swatch, in screen pixels. */
    private static final int SWATCH = 14;
    /** The tag style being edited, and the server style it was copied from. */
    private int[] draft;
    /**
     * buildStyle copies the server style into both draft and draftFrom; m_86600_ rebuilds once
     * s.style no longer equals draftFrom, which refreshes the draft after a save comes back from
     * the server.
     */
    private int[] draftFrom;

    /** One roster row, in screen pixels. */
    private static final int ROW = 14;
    /** A fleet row: the name, its detail line, and the control against it. */
    private static final int LIST_ROW = 26;
    /** The smaller action buttons, such as the member menu's. */
    private static final int ACTION_H = 16;
    /**
     * Colour of the level chip that head() draws beside the company name.
     */
    private static final int ACCENT = -9449251;
    /**
     * Inner margin between the panel edge and its content; every layout helper offsets from panelX
     * or panelY by it, so changing it moves the tabs, plates and footer together.
     */
    private static final int PAD = 12;
    /** The footer's button row. */
    private static final int FOOT_H = 20;

    /** An invitation from a company, answered with join or refuse. */
    private static final int INVITE = 0;
    /** One application, waiting for a yes or a no. */
    private static final int REQUEST = 1;
    /**
     * A company in the fleet directory; only this kind carries a non-null listing in its Entry,
     * and it offers a button only to someone outside any company (see hasAction).
     */
    private static final int LISTING = 2;

    /** The company screen's sections; only one is on at a time. */
    private enum View {
        /**
         * Declaration order does not set the tab order; tabs() builds that list explicitly.
         */
        CREW, FLEET, REQUESTS, TREASURY, STYLE, RANKS
    }

    /** The tab chosen last; kept across openings of the screen. */
    private static View view = View.CREW;

    /**
     * kind is one of INVITE, REQUEST or LISTING; entries() fills listing only for LISTING rows,
     * and buildRows dereferences it only in that branch, so it must not be read for the other two
     * kinds.
     */
    private record Entry(int kind, String name, Component detail, S2CCompany.Listing listing) {}

    /** One scrollbar per list. */
    private final ScrollBar bar = new ScrollBar();
    /**
     * listBar serves the fleet and request lists and bar serves the crew roster; rankBar, declared
     * with the rank code, serves the ladder.
     */
    private final ScrollBar listBar = new ScrollBar();

    /**
     * Panel rectangle, set in m_7856_ from f_96543_ and f_96544_ and read by every layout helper.
     */
    private int panelX, panelY, panelW, panelH;
    /**
     * Vertical span shared by all tab bodies: bodyTop leaves the 22-pixel header row under the
     * padding, bodyBottom leaves the 20-pixel footer plus 8 pixels above it.
     */
    private int bodyTop, bodyBottom;
    /**
     * Left edges and widths of the three crew-tab plates; sideW always equals crewW.
     */
    private int crewX, crewW, ordersX, ordersW, sideX, sideW;
    /**
     * First visible roster row. The wheel moves it by one with only a lower bound; crew() clamps
     * it through Layout.clampScroll on the next draw.
     */
    private int scroll;
    /**
     * First visible row of the fleet or request list; picking either tab resets it to 0.
     */
    private int listScroll;
    /**
     * Edit boxes of the current build; remember() copies their text out and nulls them before each
     * rebuild, which is why every handler checks them for null.
     */
    private EditBox foundField, inviteField, depositField, withdrawField;
    /**
     * Typed text kept across rebuilds and handed back to new boxes through box().
     */
    private String withdrawText = "";
    private String foundText = "", inviteText = "", depositText = "";
    /**
     * Whether the current widgets were built for an enrolled player; m_86600_ rebuilds when this
     * stops matching the state.
     */
    private boolean builtEnrolled;
    /**
     * social() hash of the state the widgets were built from.
     */
    private int builtSocial;
    /**
     * Set by rebuild() once a state exists and cleared by command(), which forces the next
     * m_86600_ to rebuild.
     */
    private boolean built;
    /** The member whose action card is open, or null. */
    private String menuFor;

    public CompanyScreen() {
        super(Component.m_237115_("company.velvarix.title"));
    }

    private static S2CCompany state() {
        return ClientCompany.get();
    }

    /**
     * Sizes the panel to at most 600 by 320 pixels, leaving 16 pixels of horizontal and 40 of
     * vertical margin on small windows, centres it horizontally, lets Logo.fitTop place it
     * vertically, splits the inner width into the three crew plates and only then builds widgets,
     * since every button position reads these fields.
     */
    @Override
    protected void m_7856_() {
        // Example: a 900 by 400 window gives a 600 by 320 panel at panelX 150; a 500-wide window
        // gives panelW 484 and panelX 8.
        panelW = Math.min(f_96543_ - 16, 600);
        panelH = Math.min(f_96544_ - 40, 320);
        panelX = (f_96543_ - panelW) / 2;
        panelY = Logo.fitTop(f_96544_, panelH);
        // With panelH 320 the body spans panelY+34 to panelY+280.
        bodyTop = panelY + PAD + 22;
        bodyBottom = panelY + panelH - PAD - FOOT_H - 8;
        // Three plates: the crew and the standing at the edges, the orders in the middle.
        int inner = panelW - PAD * 2 - 16;
        // With panelW 600, inner is 600-24-16 = 560; 31% of that is 173, inside the 110 to 190
        // clamp, so the crew and side plates are 173 wide and the orders plate gets 560-346 = 214.
        // The 16 taken from inner pays for the two 8-pixel gaps between plates.
        crewW = Mth.m_14045_(inner * 31 / 100, 110, 190);
        sideW = crewW;
        ordersW = inner - crewW - sideW;
        // Plates run left to right: crewX, then ordersX 8 pixels past the crew plate, then sideX;
        // in the example the side plate ends at panelX+588, exactly PAD short of the right edge.
        crewX = panelX + PAD;
        ordersX = crewX + crewW + 8;
        sideX = ordersX + ordersW + 8;
        rebuild();
    }

    /**
     * The tab actually shown: the fleet for anyone outside a company, and the
     * crew when the requests tab is no longer one of yours.
     */
    private static View shown(S2CCompany s) {
        // Outside a company the stored view is ignored but not overwritten, so after joining, the
        // last-picked tab comes back.
        if (!s.enrolled) return View.FLEET;
        // A member who lost manager rights may still have REQUESTS in the static field; it is
        // mapped to CREW here without changing the field.
        if (view == View.REQUESTS && !s.manages()) return View.CREW;
        return view;
    }

    /** The tabs a company member sees, in the order they are drawn. */
    private static List<View> tabs(S2CCompany s) {
        // Tab order is fixed: crew, fleet, requests only for managers, treasury, style, ranks.
        // rebuild() and tabsWidth() both iterate this list, so the header width and the button
        // positions agree.
        List<View> out = new ArrayList<>();
        out.add(View.CREW);
        out.add(View.FLEET);
        if (s.manages()) out.add(View.REQUESTS);
        out.add(View.TREASURY);
        out.add(View.STYLE);
        out.add(View.RANKS);
        return out;
    }

    /** The tabs whose rows are list entries this screen paints itself. */
    private static boolean listView(View v) {
        // These two tabs share entries(), buildRows() and fleet(), and the wheel scrolls them one
        // row per notch.
        return v == View.FLEET || v == View.REQUESTS;
    }

    /** One hash of everything that changes which widgets are built — see {@link #m_86600_}. */
    private static int social(S2CCompany s) {
        // The directory, invites and requests decide which row buttons exist, and the role flags
        // and members decide the member card and the requests tab. Figures left out of this hash,
        // such as coffers or level, do not by themselves make m_86600_ rebuild.
        return Objects.hash(s.directory, s.invites, s.requests,
                s.captain, s.officer, s.members);
    }

    /**
     * Order matters: remember() must read the old boxes before m_169413_ runs, and the Done button
     * is added before the null check, so it exists even while the state is loading.
     */
    private void rebuild() {
        remember();
        m_169413_();
        // Done is 46 pixels wide against the right padding; the tabs are laid out leftward from
        // it.
        int closeX = panelX + panelW - PAD - 46;
        // Drawn at the tab row's height so it lines up with the tabs.
        m_142416_(new OceanButton(closeX, panelY + PAD - 2, 46, 14,
                Component.m_237115_("gui.done"), b -> m_7379_()).subtle());

        S2CCompany s = state();
        // built stays false until a state exists, so m_86600_ rebuilds as soon as one arrives.
        if (s == null) return;
        // Records what this build used, for m_86600_ to compare.
        built = true;
        builtEnrolled = s.enrolled;
        builtSocial = social(s);
        View shown = shown(s);
        if (s.enrolled) {
            // Every tab, in a row, hugging the Done button so the title keeps the
            // left side of the header.
            int x = closeX - 8 - tabsWidth(s);
            // tabsWidth() sums each width plus 4 and drops the trailing 4, so starting at
            // closeX-8-tabsWidth puts the last tab's right edge exactly 8 pixels left of Done.
            // With widths 40, 50 and 60 the row spans 158 pixels and starts at closeX-166.
            for (View tab : tabs(s)) {
                Component label = tabLabel(tab, s);
                int w = tabWidth(label);
                // Pressing stores the tab in the static view, zeroes the list or rank scroll so
                // the new page starts at its top, and rebuilds at once.
                OceanButton b = new OceanButton(x, panelY + PAD - 2, w, 14, label,
                        btn -> { view = tab; if (listView(tab)) listScroll = 0; if (tab == View.RANKS) rankScroll = 0; rebuild(); }).subtle();
                // The button of the tab already shown is the one whose f_93623_ is set false.
                b.f_93623_ = shown != tab;
                m_142416_(b);
                // Tabs sit 4 pixels apart, matching the +4 per tab in tabsWidth().
                x += w + 4;
            }
        }

        // List tabs add their row buttons first and then fall through to the general footer below.
        if (listView(shown)) buildRows(s, shown);
        // Style builds its own controls and no invite or deposit boxes, so those fields stay null
        // on that tab.
        if (shown == View.STYLE) { buildStyle(s); return; }
        // The treasury has its own footer — a deposit field and the manager's withdrawal.
        if (shown == View.TREASURY) { buildTreasury(s); return; }
        // The rank ladder is a page to read, with nothing to press.
        if (shown == View.RANKS) return;
        // The footer row sits on the panel's bottom padding and is 20 pixels tall.
        int fy = panelY + panelH - PAD - 20;
        int fx = panelX + PAD;
        int fw = panelW - PAD * 2;
        if (s.enrolled) {
            // gap separates a field from its buttons; group separates the invite cluster from the
            // deposit cluster and also leaves the space before Leave.
            int gap = 4, group = 12;
            // The buttons take the width their labels need; the invite and
            // deposit fields share what is left.
            int leave = Math.max(70, f_96547_.m_92852_(Component.m_237115_("company.velvarix.button.leave")) + 20);
            int invite = Math.max(80, f_96547_.m_92852_(Component.m_237115_("company.velvarix.button.invite")) + 20);
            int deposit = Math.max(64, f_96547_.m_92852_(Component.m_237115_("company.velvarix.button.deposit")) + 20);
            int all = Math.max(40, f_96547_.m_92852_(Component.m_237115_("company.velvarix.button.deposit_all")) + 18);
            // Example: fw 576 with button widths 70, 80, 64 and 40 leaves 576-254-12-24 = 286,
            // split into two 143-pixel fields; the deposit-all button then ends at fx+494 and
            // Leave starts at fx+506, 12 pixels later.
            int left = fw - leave - invite - deposit - all - gap * 3 - group * 2;
            // Invite takes half of what is left, at least 60; deposit takes the rest, at least 50.
            int inviteW = Math.max(60, left / 2);
            int depositW = Math.max(50, left - inviteW);
            // The box is refilled with inviteText, so a name typed before a rebuild survives it.
            inviteField = box(fx, fy, inviteW, "company.velvarix.field_invite", inviteText);
            // act() reads the box at press time and sends "fc company invite " followed by the
            // trimmed name.
            m_142416_(new OceanButton(fx + inviteW + gap, fy, invite, 20,
                    Component.m_237115_("company.velvarix.button.invite"), b -> act(inviteField, "fc company invite "))
                    .noIcon().tinted(-9449251));
            int d = fx + inviteW + gap + invite + group;
            depositField = box(d, fy, depositW, "company.velvarix.field_deposit", depositText);
            // digits() rejects any edit that would leave a non-digit or more than 12 characters,
            // so parse() sees only digit strings or empty text from this box.
            depositField.m_94153_(CompanyScreen::digits);
            m_142416_(new OceanButton(d + depositW + gap, fy, deposit, 20,
                    Component.m_237115_("company.velvarix.button.deposit"), b -> deposit()).noIcon().tinted(-866468));
            // Deposit all only fills the field from the purse; the deposit button still has to be
            // pressed to send it.
            m_142416_(new OceanButton(d + depositW + gap * 2 + deposit, fy, all, 20,
                    Component.m_237115_("company.velvarix.button.deposit_all"), b -> depositAll()).noIcon().tinted(-866468));
            // Leave is right-aligned and goes through a confirmation before any command is sent.
            m_142416_(new OceanButton(fx + fw - leave, fy, leave, 20,
                    Component.m_237115_("company.velvarix.button.leave"), b -> confirmLeave()).noIcon().tinted(-1019009));
            // Zeroing menuW first means memberMenu() paints no card unless buildMemberMenu()
            // actually builds one this time.
            menuW = 0;
            buildMemberMenu(s);
            // The company ship and the voyage call sit at the foot of the standing plate.
            if (shown(s) == View.CREW) {
                // The two buttons stack up from bodyBottom: the voyage button at bodyBottom-20 and
                // the ship button at bodyBottom-40, both 16 tall. side() computes its own button
                // count from the same voyage conditions to shrink its drawing area.
                int cx2 = sideX + 8;
                int cw = sideW - 16;
                int bottom = bodyBottom - 4 - 16;
                int clanY = bottom - 4 - 16;
                m_142416_(new OceanButton(cx2, clanY, cw, 16,
                        Component.m_237110_("clanship.velvarix.open", s.shipTier, 5),
                        b -> f_96541_.m_91152_(new ShipViewScreen(this, ShipViewScreen.Mode.CLAN))
                ).noIcon().tinted(-866468));
                // An incoming voyage call takes the lower slot ahead of the muster button; when
                // neither applies, the slot stays empty.
                if (!VoyageCallScreen.caller().isEmpty()) {
                    m_142416_(new OceanButton(cx2, bottom, cw, 16,
                            Component.m_237110_("voyage.velvarix.answer_button", VoyageCallScreen.caller()),
                            b -> f_96541_.m_91152_(new VoyageCallScreen())).noIcon().tinted(-866468));
                } else if (VoyageScreen.leads()) {
                    m_142416_(new OceanButton(cx2, bottom, cw, 16,
                            Component.m_237115_("voyage.velvarix.muster_button"),
                            b -> f_96541_.m_91152_(new VoyageScreen(this))).noIcon().tinted(-9449251));
                }
            }
        } else {
            // Outside a company the footer is only a name field and a 140-pixel create button, the
            // field taking the rest.
            int gap = 4, foundW = 140;
            int w = fw - foundW - gap;
            foundField = box(fx, fy, w, "company.velvarix.field_found", foundText);
            // act() refuses an empty trimmed name with a message instead of sending the bare "fc
            // company create " prefix.
            m_142416_(new OceanButton(fx + w + gap, fy, foundW, 20,
                    Component.m_237115_("company.velvarix.button.create"), b -> act(foundField, "fc company create "))
                    .noIcon().tinted(-9120102));
        }
    }

    /** The rows the open tab shows, in the order they are drawn. */
    private static List<Entry> entries(S2CCompany s) {
        // Uses shown(s), so this is the list fleet() paints and the wheel scrolls.
        return entries(s, shown(s));
    }

    /** The list for a named tab rather than the shown one. */
    private static List<Entry> entries(S2CCompany s, View v) {
        List<Entry> out = new ArrayList<>();
        // The requests list holds only applications, and only for managers; a non-manager gets an
        // empty list even when s.requests has names.
        if (v == View.REQUESTS) {
            if (s.manages()) for (String name : s.requests)
                out.add(new Entry(REQUEST, name, Component.m_237115_("company.velvarix.request_row"), null));
            return out;
        }
        // Invitations only matter to someone not yet in a company.
        if (!s.enrolled) for (String name : s.invites)
            out.add(new Entry(INVITE, name, Component.m_237115_("company.velvarix.invite_row"), null));
        // Invitations come first, then every directory listing in the order received, including
        // the player's own company when enrolled; fleet() marks that one.
        for (S2CCompany.Listing l : s.directory)
            out.add(new Entry(LISTING, l.name(), Component.m_237110_("company.velvarix.fleet_row",
                    l.level(), l.members(), l.cap(), l.captain()), l));
        return out;
    }

    private int listTop() {
        // The list starts 14 pixels under bodyTop, below the section header.
        return bodyTop + 14;
    }
    private int visibleRows() {
        // Whole rows only, never fewer than one: with panelH 320, bodyBottom-listTop is 232, and
        // (232-4)/26 gives 8 rows.
        return Math.max(1, (bodyBottom - listTop() - 4) / LIST_ROW);
    }
    /** The right edge of the list rows, left of the scrollbar. */
    private int rowRight() {
        // Leaves 8 pixels of well padding, a 7-pixel scrollbar and a 4-pixel gap on the right;
        // buildRows() steps a further 8 pixels in for its buttons.
        return panelX + panelW - PAD - 8 - 7 - 4;
    }

    /** Whether a row carries buttons. A company member's fleet rows offer nothing to press. */
    private static boolean hasAction(Entry e, S2CCompany s) {
        // Invites and requests always carry buttons; a listing carries one only when the player is
        // outside a company. fleet() narrows the text by 160 pixels on rows that do.
        return e.kind() != LISTING || !s.enrolled;
    }

    /**
     * The buttons for the rows in sight: invitations and applications get an
     * accept/decline pair, fleet listings a single join or request button.
     */
    private void buildRows(S2CCompany s, View v) {
        // Takes the list for the given tab and clamps listScroll against it, so the buttons match
        // the rows fleet() paints with the same clamp.
        List<Entry> all = entries(s, v);
        int shown = visibleRows();
        listScroll = Layout.clampScroll(listScroll, all.size(), shown);
        int right = rowRight() - 8;
        for (int i = 0; i < shown && i + listScroll < all.size(); i++) {
            Entry e = all.get(i + listScroll);
            // fleet() starts each card at listTop()+3+i*26; the extra 4 centres the 16-pixel
            // button in the 24-pixel card.
            int y = listTop() + 3 + i * LIST_ROW + 4;
            if (e.kind() == INVITE) {
                // An invitation accepts with join and declines with refuse, each followed by the
                // company name.
                pair(right, y, "fc company join " + e.name(), "fc company refuse " + e.name());
            } else if (e.kind() == REQUEST) {
                pair(right, y, "fc company accept " + e.name(), "fc company decline " + e.name());
            } else if (!s.enrolled) {
                // The label says where the application stands; only join and a
                // fresh request can be pressed.
                S2CCompany.Listing l = e.listing();
                String key; boolean on;
                // The first matching case wins: an invitation beats a pending request, which beats
                // a full company, so a full company that invited the player still offers Join.
                if (l.invited()) { key = "company.velvarix.button.join"; on = true; }
                else if (l.requested()) { key = "company.velvarix.button.requested"; on = false; }
                else if (l.members() >= l.cap()) { key = "company.velvarix.button.full"; on = false; }
                else { key = "company.velvarix.button.request"; on = true; }
                // Only an invitation sends join; every other case builds a request command, and on
                // is false for the requested and full cases.
                String cmd = (l.invited() ? "fc company join " : "fc company request ") + l.name();
                OceanButton b = new OceanButton(right - 120, y, 120, 16,
                        Component.m_237115_(key), btn -> command(cmd)).noIcon()
                        .tinted(l.invited() ? -866468 : -9449251);
                b.f_93623_ = on;
                m_142416_(b);
            }
        }
    }

    /** The accept/decline pair for an invitation or an application. */
    private void pair(int right, int y, String accept, String decline) {
        // Decline is right-aligned at right and accept sits 4 pixels to its left, so the pair
        // spans 152 pixels, inside the 160 that fleet() keeps clear of text.
        int declineW = 78, acceptW = 70;
        m_142416_(new OceanButton(right - declineW, y, declineW, 16,
                Component.m_237115_("company.velvarix.button.decline"), b -> command(decline)).noIcon().subtle());
        m_142416_(new OceanButton(right - declineW - 4 - acceptW, y, acceptW, 16,
                Component.m_237115_("company.velvarix.button.accept"), b -> command(accept)).noIcon().tinted(-9120102));
    }

    private EditBox box(int x, int y, int w, String key, String value) {
        // Every field is 20 pixels tall, receives 24 through m_94199_, and gets its own key's text
        // in dark grey through m_257771_; value is the text saved from the previous build.
        EditBox b = new FitEditBox(f_96547_, x, y, w, 20, Component.m_237115_(key));
        b.m_94199_(24);
        b.m_257771_(Component.m_237115_(key).m_130940_(ChatFormatting.DARK_GRAY));
        b.m_94144_(value);
        m_142416_(b);
        return b;
    }

    /** Keep what was typed across the rebuilds this screen does constantly. */
    private void remember() {
        // A box is read only if this build made it; a null box leaves its saved text alone, so a
        // deposit amount survives a visit to a tab without that box.
        if (foundField != null) foundText = foundField.m_94155_();
        if (inviteField != null) inviteText = inviteField.m_94155_();
        if (depositField != null) depositText = depositField.m_94155_();
        if (withdrawField != null) withdrawText = withdrawField.m_94155_();
        // Nulling the fields keeps handlers from reaching boxes of the previous build.
        foundField = inviteField = depositField = withdrawField = null;
    }

    private static boolean digits(String s) {
        // Empty text passes, so the field can be cleared. The 12-character cap keeps the value
        // below 10^12, well inside the long that parse() returns.
        if (s.length() > 12) return false;
        for (int i = 0; i < s.length(); i++) if (!Character.isDigit(s.charAt(i))) return false;
        return true;
    }

    /** The typed deposit: check the amount against the purse, then send it. */
    private void deposit() {
        // A missing box counts as empty, which parse() turns into 0 and the amount check refuses.
        long amount = parse(depositField == null ? "" : depositField.m_94155_());
        // Zero or negative amounts stop here with a red message, and the field is passed to
        // m_7522_.
        if (amount <= 0) { say("company.velvarix.needs_amount"); m_7522_(depositField); return; }
        // An unknown purse lets the amount through.
        long purse = ClientProgress.get() == null
                ? amount : ClientProgress.get().coins();
        // Example: with 500 coins in the purse, typing 800 is refused here with the broke message
        // and nothing is sent; typing 500 passes.
        if (amount > purse) { say("company.velvarix.error.broke"); m_7522_(depositField); return; }
        // The saved text is cleared before sending; command() clears it again.
        depositText = "";
        command("fc company deposit " + amount);
    }

    /** "Deposit all": fills the field with the whole purse, to be sent with the deposit button. */
    private void depositAll() {
        // A missing wallet counts as an empty purse, so the broke message shows.
        PlayerProgress wallet = ClientProgress.get();
        long purse = wallet == null ? 0L : wallet.coins();
        if (purse <= 0) { say("company.velvarix.error.broke"); return; }
        // The amount is saved as well as written into the box, so a rebuild before the press keeps
        // it.
        depositText = String.valueOf(purse);
        if (depositField != null) {
            depositField.m_94144_(depositText);
            m_7522_(depositField);
            depositField.m_94201_();
        }
    }

    private static long parse(String s) {
        // Surrounding spaces are trimmed; anything unparsable, including empty text or a value
        // past Long.MAX_VALUE, becomes 0, which every caller treats as no amount.
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private void say(String key) {
        // Skipped silently when f_96541_ or its f_91074_ is null.
        if (f_96541_ != null && f_96541_.f_91074_ != null)
            f_96541_.f_91074_.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.RED), true);
    }

    private void act(EditBox box, String command) {
        // A null box reads as empty, so the name check fails with a message rather than sending a
        // bare command prefix.
        String name = box == null ? "" : box.m_94155_().trim();
        if (name.isEmpty()) { say("company.velvarix.needs_name"); m_7522_(box); return; }
        command(command + name);
    }

    /** Leaving waits for a confirmation. */
    private void confirmLeave() {
        // The leave command is sent only from the confirmation's callback.
        ConfirmScreen.ask(this, Component.m_237115_("company.velvarix.button.leave"),
                List.of(Component.m_237115_("company.velvarix.leave_warning")),
                Component.m_237115_("company.velvarix.leave_confirm"),
                () -> command("fc company leave"));
    }

    private void command(String cmd) {
        // Every outgoing command clears found, invite and deposit text and sets built false, so
        // the next m_86600_ rebuilds whether or not the reply changes the hashed state.
        ClientCompany.run(cmd);
        foundText = ""; inviteText = ""; depositText = "";
        built = false;
    }

    // ─── drawing ────────────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Background, panel frame, crown and header come first so every body paints over them.
        OceanBackground.renderBehind(g, f_96543_, f_96544_);
        FCScreenStyle.panel(g, panelX, panelY, panelW, panelH);
        Logo.crown(g, panelX + panelW / 2, panelY);
        head(g);

        S2CCompany s = state();
        // Without state only the loading message is painted, and Done is the only widget.
        if (s == null) {
            Surface.empty(g, f_96547_, Component.m_237115_("company.velvarix.loading"),
                    panelX, bodyTop, panelW, bodyBottom - bodyTop);
        } else if (listView(shown(s))) {
            // Fleet and requests share one painter.
            fleet(g, s);
        } else if (shown(s) == View.STYLE) {
            style(g, s, mx, my);
        } else if (shown(s) == View.TREASURY) {
            treasury(g, s, mx, my);
        } else if (shown(s) == View.RANKS) {
            ranks(g, s);
        } else {
            // The crew tab: roster, orders and standing side by side.
            crew(g, s);
            // orders() and side() only paint; the buttons over the side plate were placed by
            // rebuild().
            orders(g, s);
            side(g, s);
            // The member card floats over the crew list, so it is drawn after it.
            memberMenu(g);
        }
        // Widgets are drawn last, over the plates and the member card's plate.
        super.m_88315_(g, mx, my, pt);
    }

    private void head(GuiGraphics g) {
        S2CCompany s = state();
        // Enrolled players see the company name; everyone else sees the screen title.
        Component title = (s != null && s.enrolled) ? Component.m_237113_(s.name)
                : Component.m_237115_("company.velvarix.title");
        // A long company name is cut short so it does not run under the tab row.
        int reserved = (s != null && s.enrolled) ? 60 + tabsWidth(s) + 8 : 60;
        // Layout.tracked gets at least 40 pixels and returns the width it drew, which places the
        // rank chip.
        int drawn = Layout.tracked(g, f_96547_, title, panelX + PAD, panelY + PAD,
                Math.max(40, panelW - PAD * 2 - reserved), 7327965, 1);
        if (s != null && s.enrolled) {
            Component rank = Component.m_237110_("company.velvarix.rank_chip", s.level);
            int cx = panelX + PAD + drawn + 8;
            // The chip is skipped when its assumed 50 pixels would reach the reserved tab area.
            if (cx + 50 < panelX + panelW - PAD - reserved)
                Surface.chip(g, f_96547_, rank, cx, panelY + PAD - 2, ACCENT);
        }
    }

    /** The fleet and the application inbox are the same kind of list. */
    private void fleet(GuiGraphics g, S2CCompany s) {
        // Spans the full inner panel width, unlike the crew tab's three plates.
        int x = panelX + PAD, w = panelW - PAD * 2;
        boolean requests = shown(s) == View.REQUESTS;
        FCScreenStyle.header(g, f_96547_, Component.m_237115_(requests
                ? "company.velvarix.requests_title" : "company.velvarix.fleet_title"), x, bodyTop, w);
        int top = listTop();
        Surface.well(g, x, top, w, bodyBottom - top);
        List<Entry> all = entries(s);
        if (all.isEmpty()) {
            // An empty list shows one of three wrapped messages: no requests, an empty fleet for
            // members, or a pitch for those outside a company.
            Layout.drawWrapped(g, f_96547_, Component.m_237115_(requests
                    ? "company.velvarix.requests_empty"
                    : s.enrolled ? "company.velvarix.fleet_empty" : "company.velvarix.pitch"),
                    x + 8, top + 8, w - 16, 8, 10334400);
            return;
        }
        int shown = visibleRows();
        // Clamped again here because the list may have changed since buildRows() ran.
        listScroll = Layout.clampScroll(listScroll, all.size(), shown);
        int left = x + 8, cardW = rowRight() - left;
        g.m_280588_(x, top, x + w, bodyBottom);
        for (int i = 0; i < shown && i + listScroll < all.size(); i++) {
            Entry e = all.get(i + listScroll);
            // Same row origin as buildRows(), without its extra 4, so each button lands on its
            // card.
            int y = top + 3 + i * LIST_ROW;
            // The card takes the colour of the row's kind.
            int tint = e.kind() == INVITE ? -866468
                    : e.kind() == REQUEST ? -9120102
                    : -9449251;
            // The player's own company is found by name equality with s.name; yours is passed to
            // Surface.card and picks a separate name colour.
            boolean yours = s.enrolled && e.kind() == LISTING && e.name().equals(s.name);
            Surface.card(g, left, y, cardW, LIST_ROW - 2, tint, 0f, yours);
            // Rows with buttons give up 160 pixels of text width on the right.
            int textW = cardW - 16 - (hasAction(e, s) ? 160 : 0);
            Layout.drawLeft(g, f_96547_, Component.m_237113_(e.name()), left + 8, y + 4, textW,
                    yours ? 7657114 : 15331830);
            // Detail text is neutral for listings and takes the card's tint for invites and
            // requests.
            Layout.drawLeft(g, f_96547_, e.detail(), left + 8, y + 14, textW,
                    e.kind() == LISTING ? 10334400 : Ink.solid(tint));
        }
        g.m_280618_();
        // The scrollbar appears only when rows overflow; its track spans exactly the shown rows.
        if (all.size() > shown)
            listBar.draw(g, x + w - 7 - 1, top + 2, top + 2 + shown * LIST_ROW, all.size(), shown, listScroll);
    }

    /** Where each pickable roster row was drawn, as {y, member index}, so clicks
     *  test the same rows that were painted. */
    private final List<int[]> crewRows = new ArrayList<>();

    /** The member card over the crew list. */
    private int menuX, menuTop, menuW, menuHeight;

    private static final int ROW_H = LIST_ROW;

    /**
     * Width of a style row's label column; contentX() starts controls this far in, 8 pixels past
     * the 76 the label is drawn in.
     */
    private static final int LABEL_W = 84;
    /**
     * Height of style and flag chips, and of the band clickStyle tests for them.
     */
    private static final int CHIP_H = 16;

    /** May you act on this member at all? */
    private static boolean canAct(S2CCompany s, S2CCompany.Member m) {
        // Non-managers can act on nobody.
        if (!s.manages()) return false;
        // The comparison is strict: a captain (mine 2) can act on members with role 0 or 1, an
        // officer (mine 1) only on role 0.
        int mine = s.captain ? 2 : 1;
        return m.role() < mine;     // the captain acts on anyone; an officer, below
    }

    private S2CCompany.Member memberNamed(S2CCompany s, String name) {
        // Linear search by exact name.
        for (S2CCompany.Member m : s.members) if (m.name().equals(name)) return m;
        return null; // the member left while the card was open
    }

    /** Where the named member's row is drawn this frame, so the card can hang off it. */
    private int menuY(S2CCompany s) {
        // Uses the same top+3+i*ROW row origin as crew(), shifted by the roster scroll, so the
        // card lines up with its name; a scrolled-off name gives a y outside the visible rows.
        int top = bodyTop + 14;
        for (int i = 0; i < s.members.size(); i++) {
            if (s.members.get(i).name().equals(menuFor))
                return top + 3 + (i - scroll) * ROW;
        }
        // Not on the roster any more: fall back to the top.
        return top;
    }

    /** Build the member card's buttons: officer, captain hand-over and kick. */
    private void buildMemberMenu(S2CCompany s) {
        // Nothing is built while no member is picked.
        if (menuFor == null) return;
        S2CCompany.Member m = memberNamed(s, menuFor);
        // The pick is dropped when the member is gone, no longer actionable, or the crew tab is
        // not shown, so a stale card does not reappear.
        if (m == null || !canAct(s, m) || shown(s) != View.CREW) { menuFor = null; return; }
        // The card sits just right of the crew plate, over the orders plate, and is at most 150
        // pixels wide or the orders width less 8.
        int x = crewX + crewW + 4, w = Math.min(150, ordersW - 8);
        // Hang the card from its own row, but keep it within the plate.
        int y = Math.min(menuY(s), bodyBottom - 72);
        String name = m.name();
        List<OceanButton> built = new ArrayList<>();
        // Only the captain appoints officers and hands over the company.
        if (s.captain) {
            // The officer toggle's label and command both follow m.officer(): an officer gets
            // unofficer, anyone else officer.
            built.add(new OceanButton(x, 0, w, ACTION_H,
                    Component.m_237115_(m.officer() ? "company.velvarix.button.unofficer"
                            : "company.velvarix.button.officer"),
                    b -> menuCommand((m.officer() ? "fc company unofficer " : "fc company officer ") + name)
            ).noIcon().tinted(-9449251));
            // Handing over the captaincy goes through a confirmation that names the member.
            built.add(new OceanButton(x, 0, w, ACTION_H,
                    Component.m_237115_("company.velvarix.button.captain"),
                    b -> ConfirmScreen.ask(this, Component.m_237115_("company.velvarix.button.captain"),
                            List.of(Component.m_237110_("company.velvarix.captain_warning", name)),
                            Component.m_237115_("company.velvarix.button.captain"),
                            () -> menuCommand("fc company captain " + name))
            ).noIcon().tinted(-866468));
        }
        // The kick comes last, in red, behind a confirmation.
        built.add(new OceanButton(x, 0, w, ACTION_H,
                Component.m_237115_("company.velvarix.button.kick"),
                b -> ConfirmScreen.ask(this, Component.m_237115_("company.velvarix.button.kick"),
                        List.of(Component.m_237110_("company.velvarix.kick_warning", name)),
                        Component.m_237115_("company.velvarix.button.kick"),
                        () -> menuCommand("fc company kick " + name))
        ).noIcon().tinted(-1019009));
        // The first button goes under the name; the rest follow.
        for (int i = 0; i < built.size(); i++) {
            // Each button is built at y 0 and then given y+14+i*18 through m_253211_, leaving a
            // 14-pixel strip for the name and 2 pixels between buttons.
            OceanButton btn = built.get(i);
            btn.m_253211_(y + 14 + i * (ACTION_H + 2));
            m_142416_(btn);
        }
        // With three buttons the card is 14+3*18+2 = 70 tall; memberMenu adds 3, and with the
        // 3-pixel frame offset it ends at y+70, which the bodyBottom-72 clamp keeps inside the
        // plate.
        menuHeight = 14 + built.size() * (ACTION_H + 2) + 2;
        // Stored for the draw.
        menuX = x - 3;
        // The frame extends 3 pixels past the buttons on each side, hence x-3, y-3 and w+6.
        menuTop = y - 3;
        menuW = w + 6;
    }

    private void menuCommand(String cmd) {
        // The card closes before the command and the rebuild, so buildMemberMenu() finds menuFor
        // null and the card's buttons go away at once.
        menuFor = null;
        command(cmd);
        rebuild();
    }

    /** The member card's plate and name, drawn behind its buttons. */
    private void memberMenu(GuiGraphics g) {
        // menuW is 0 when this build made no card, which keeps an old position from being painted.
        if (menuFor == null || menuW <= 0) return;
        Surface.shadow(g, menuX, menuTop, menuW, menuHeight + 3, 2);
        Surface.plate(g, menuX, menuTop, menuW, menuHeight + 3, -16315632);
        Surface.keyline(g, menuX, menuTop, menuW, menuHeight + 3, Ink.alpha(-9449251, 0.60f));
        // The name is drawn 5 pixels into the strip above the buttons.
        Layout.drawLeft(g, f_96547_, Component.m_237113_(menuFor), menuX + 6, menuTop + 5,
                menuW - 12, 15331830);
    }

    /**
     * Pick a name on the crew tab to open or close its card. A click beside the
     * roster closes an open card. Returns whether the click was used.
     */
    private boolean clickCrew(double mx, double my) {
        S2CCompany s = state();
        // Only the crew tab takes these clicks; on other tabs they fall through to the style and
        // treasury handlers.
        if (s == null || shown(s) != View.CREW) return false;
        // A click outside the crew column closes an open card and is consumed; with no card open
        // it is left to the other handlers.
        if (mx < crewX || mx >= crewX + crewW) {
            if (menuFor != null) { menuFor = null; rebuild(); return true; }
            return false;
        }
        // Pick from the rows as they were drawn.
        for (int[] row : crewRows) {
            // The band [y-1, y+ROW-2) is the same rectangle crew() highlights for a picked row.
            // The index check guards against a roster that shrank after the last draw.
            if (my >= row[0] - 1 && my < row[0] + ROW - 2 && row[1] < s.members.size()) {
                String name = s.members.get(row[1]).name();
                // Clicking the open member again closes the card; clicking another moves it.
                menuFor = name.equals(menuFor) ? null : name;
                // The rebuild adds or removes the card's buttons now rather than waiting for a
                // state change.
                rebuild();
                f_96541_.m_91106_().m_120367_(
                        SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.get(), 1.30f, 0.35f));
                return true;
            }
        }
        return false;
    }

    /** The crew roster, on the left plate. */
    private void crew(GuiGraphics g, S2CCompany s) {
        // crewRows is refilled on every draw, so clicks test the rows of the last frame.
        crewRows.clear();
        FCScreenStyle.header(g, f_96547_, Component.m_237115_("company.velvarix.roster"), crewX, bodyTop, crewW);
        int top = bodyTop + 14;
        Surface.well(g, crewX, top, crewW, bodyBottom - top);
        // A manager with waiting applications gets a hint line at the roster's foot.
        int foot = s.manages() && !s.requests.isEmpty() ? 22 : 12;
        // Example: with 232 pixels between top and bodyBottom and no hint line, (232-4-12)/14
        // gives 15 rows; the hint line drops it to (232-4-22)/14 = 14.
        int rows = Math.max(1, (bodyBottom - top - 4 - foot) / ROW);
        // The clamp also pulls back any scroll the wheel pushed past the end.
        scroll = Layout.clampScroll(scroll, s.members.size(), rows);
        g.m_280588_(crewX, top, crewX + crewW, bodyBottom - foot);
        for (int i = 0; i < rows && i + scroll < s.members.size(); i++) {
            S2CCompany.Member m = s.members.get(i + scroll);
            // Roster rows are 14 pixels, tighter than the 26-pixel list rows.
            int y = top + 3 + i * ROW;
            // The dot tells here, online and offline apart.
            int dot = m.here() ? -9120102 : m.online() ? -9449251 : -14405569;
            // A 4 by 4 dot 3 pixels below the row top, in the row's left padding.
            g.m_280509_(crewX + 8, y + 3, crewX + 8 + 4, y + 7, dot);
            // A role is a small coloured chip at the row's right end.
            int nameRight = crewX + crewW - 8 - 7;
            // Chips are drawn only for m.role() above 0; the captain check comes before officer.
            if (m.role() > 0) {
                Component tag = Prefixes.small(Component.m_237115_(
                        m.captain() ? "company.velvarix.role.captain" : "company.velvarix.role.officer"));
                int tagW = f_96547_.m_92852_(tag) + 6;
                int ink = m.captain() ? -866468 : -9449251;
                g.m_280509_(nameRight - tagW, y, nameRight, y + 10, Ink.alpha(ink, 0.18f));
                g.m_280614_(f_96547_, tag, nameRight - tagW + 3, y + 1, ink, false);
                // The name's width budget ends 3 pixels before the chip.
                nameRight -= tagW + 3;
            }
            boolean picked = m.name().equals(menuFor);
            // Only pickable rows are recorded, so clicking any other row does nothing in
            // clickCrew().
            boolean pickable = canAct(s, m);
            if (picked) {
                g.m_280509_(crewX + 2, y - 1, crewX + crewW - 2, y + ROW - 2,
                        Ink.alpha(-9449251, 0.16f));
            }
            // Online members get bright text and offline ones dimmer; being here changes only the
            // dot.
            Layout.drawLeft(g, f_96547_, Component.m_237113_(m.name()), crewX + 8 + 7, y + 1,
                    nameRight - (crewX + 8 + 7),
                    m.online() ? 15331830 : 7110545);
            // Only rows you can act on are remembered for clicks.
            if (pickable) crewRows.add(new int[] {y, i + scroll});
        }
        g.m_280618_();
        // The scrollbar appears only when members outnumber rows.
        if (s.members.size() > rows)
            bar.draw(g, crewX + crewW - 7 - 1, top + 2, top + 2 + rows * ROW, s.members.size(), rows, scroll);
        // The hint line uses the extra 10 pixels of foot reserved above; the crew count always
        // takes the last 10 pixels.
        if (s.manages() && !s.requests.isEmpty()) {
            Layout.drawLeft(g, f_96547_, Component.m_237110_(
                            "company.velvarix.requests_hint_tab", s.requests.size()),
                    crewX + 8, bodyBottom - 20, crewW - 16, -866468);
        }
        // Roster size against s.treasury.memberCap().
        Layout.drawLeft(g, f_96547_, Component.m_237110_("company.velvarix.crew_count",
                        s.members.size(), s.treasury.memberCap()),
                crewX + 8, bodyBottom - 10, crewW - 16, 7110545);
    }

    /**
     * The week's orders, one card each: the title and count on top, the detail
     * below, and a progress meter beside the payout at the foot.
     */
    private void orders(GuiGraphics g, S2CCompany s) {
        FCScreenStyle.header(g, f_96547_, Component.m_237115_("order.velvarix.title"), ordersX, bodyTop, ordersW);
        int top = bodyTop + 14;
        Surface.well(g, ordersX, top, ordersW, bodyBottom - top);

        int x = ordersX + 8, w = ordersW - 16;
        int y = top + 8;
        // The foot holds two text lines plus 12 pixels for the rule and gaps; the cards stop above
        // it.
        int footH = f_96547_.f_92713_ * 2 + 12;
        int bottom = bodyBottom - footH;

        // The cards split the room that is left between them.
        int n = Math.max(1, s.orders.size());
        // Example: 180 pixels for 3 orders gives (180-8)/3 = 57, within 44..62, so each card is 57
        // tall. n is at least 1, so an empty order list does not divide by zero.
        int h = Mth.m_14045_((bottom - y - (n - 1) * 4) / n, 44, 62);
        // Cards 54 pixels or taller get two wrapped detail lines, shorter ones one.
        int details = h >= 54 ? 2 : 1;

        g.m_280588_(ordersX, top, ordersX + ordersW, bottom);
        for (S2CCompany.Order o : s.orders) {
            // byId maps the order's kind id to the enum whose keys give the title and detail text.
            CompanyOrder.Kind kind = CompanyOrder.Kind.byId(o.kind());
            int tint = o.done() ? -9120102 : -9449251;
            Surface.card(g, x, y, w, h, tint, 0f, o.done());

            // The title leaves 40 pixels for the count, which is right-aligned in up to 60.
            Layout.drawLeft(g, f_96547_, Component.m_237115_(kind.translationKey()),
                    x + 8, y + 4, w - 16 - 40, o.done() ? 7657114 : 15331830);
            // compact() prints counts below 10000 in full and larger ones through Units.compact.
            Component count = Component.m_237113_(compact(o.progress()) + " / " + compact(o.target()));
            Layout.drawRight(g, f_96547_, count, x + w - 8, y + 4, 60, 10334400);

            Layout.drawWrapped(g, f_96547_, Component.m_237115_(kind.detailKey()),
                    x + 8, y + 17, w - 16, details, 10334400);

            // A finished order always shows a full meter. Otherwise progress/max(1, target),
            // clamped to 0..1: 30 of 120 gives 0.25, and a zero target divides by 1.
            float done = o.done() ? 1f
                    : Mth.m_14036_((float) o.progress() / Math.max(1L, o.target()), 0f, 1f);
            Component pay = Component.m_237110_("order.velvarix.pay", o.reward());
            // The payout gets its text width plus 4, capped at 64; the meter takes the rest less 6
            // pixels.
            int padW = Math.min(64, f_96547_.m_92852_(pay) + 4);
            // The meter and the payout share the card's last 14 pixels.
            int barY = y + h - 14;
            Surface.meter(g, x + 8, barY + 2, w - 16 - padW - 6, 6, done, tint);
            Layout.drawRight(g, f_96547_, pay, x + w - 8, barY, padW, 16106818);

            y += h + 4;
        }
        g.m_280618_();

        // The rule and the two notes sit in the foot reserved by footH, below the card area.
        Surface.rule(g, x, bottom + 3, w);
        int note = bottom + 9;
        Layout.drawLeft(g, f_96547_, Component.m_237110_("order.velvarix.week_left", s.orderDays),
                x, note, w, 10334400);
        Layout.drawLeft(g, f_96547_, Component.m_237110_("order.velvarix.week_done", s.ordersDone),
                x, note + f_96547_.f_92713_, w, 7110545);
    }

    /**
     * The standing plate: level, coffers, deeds and perks at the top, the
     * campaign stage beneath them.
     */
    private void side(GuiGraphics g, S2CCompany s) {
        FCScreenStyle.header(g, f_96547_, Component.m_237115_("company.velvarix.standing"), sideX, bodyTop, sideW);
        int top = bodyTop + 14;
        Surface.well(g, sideX, top, sideW, bodyBottom - top);
        // Room is kept at the foot for the buttons rebuild() stacks there.
        int buttons = s.enrolled ? (VoyageCallScreen.caller().isEmpty() && !VoyageScreen.leads() ? 1 : 2) : 0;
        // The count repeats rebuild()'s choice: one button, the ship, unless a voyage call or
        // muster adds a second. Two buttons reserve 4+32+4+6 = 46 pixels, so content stops above
        // the ship button at bodyBottom-40.
        int bottom = bodyBottom - (buttons == 0 ? 4 : 4 + buttons * 16 + (buttons - 1) * 4 + 6);
        int x = sideX + 8, w = sideW - 16;
        int y = top + 8;

        g.m_280588_(sideX, top, sideX + sideW, bottom);
        // A non-positive xpNext shows a full meter instead of dividing by zero.
        Surface.meter(g, x, y, w, 4, s.xpNext <= 0L ? 1f : (float) s.xp / s.xpNext, -9449251);
        y += 8;
        Layout.drawLeft(g, f_96547_, Component.m_237110_("company.velvarix.line_level", s.level, s.xp, s.xpNext),
                x, y, w, 10334400);
        y += 12;
        Layout.drawLeft(g, f_96547_, Component.m_237110_("company.velvarix.line_coffers", s.coffers),
                x, y, w, 16106818);
        y += 12;
        // drawWrapped returns the height it used, which advances y; each such line wraps to at
        // most two rows.
        y += Layout.drawWrapped(g, f_96547_, Component.m_237110_("company.velvarix.line_deeds",
                s.fishLanded, s.campsBroken, s.wardensFelled), x, y, w, 2, 10334400);
        // An empty perk key means no line at all, not an empty translation.
        if (!s.perkKey.isEmpty()) {
            y += Layout.drawWrapped(g, f_96547_, Component.m_237110_("company.velvarix.line_perk",
                    Component.m_237115_(s.perkKey)), x, y, w, 2, 7657114);
        }
        if (!s.nextPerkKey.isEmpty()) {
            y += Layout.drawWrapped(g, f_96547_, Component.m_237110_("company.velvarix.line_next",
                    Component.m_237115_(s.nextPerkKey), s.nextPerkLevel), x, y, w, 2, 7110545);
        }
        y += 4;
        Surface.rule(g, x, y, w);
        y += 8;
        Layout.drawLeft(g, f_96547_, Component.m_237115_("campaign.velvarix.title"), x, y, w, 7327965);
        y += 12;
        Layout.drawLeft(g, f_96547_, Component.m_237115_(s.stageKey), x, y, w,
                s.campaignDone ? 7657114 : 7327965);
        y += 12;
        // Same guarded fraction as the orders: stageProgress over max(1, stageTarget), clamped,
        // and full once the campaign is done.
        float progress = s.campaignDone ? 1f
                : Mth.m_14036_((float) s.stageProgress / Math.max(1L, s.stageTarget), 0f, 1f);
        Surface.meter(g, x, y, w, 4, progress, -866468);
        y += 8;
        y += Layout.drawWrapped(g, f_96547_, Component.m_237110_("campaign.velvarix.line_goal",
                Component.m_237115_(s.stageGoalKey), s.stageProgress, s.stageTarget), x, y, w, 2, 15331830);
        Component bonus = Component.m_237110_("campaign.velvarix.line_bonus", s.valueBonus, s.luckBonus);
        // bonusH is the count of lines m_92923_ wraps the bonus into at width w, times f_92713_.
        int bonusH = f_96547_.m_92923_(bonus, w).size() * f_96547_.f_92713_;
        Component brief = Component.m_237115_(s.stageBriefKey);
        int briefRows = f_96547_.m_92923_(brief, w).size();
        // The brief is drawn only when it leaves room for the bonus below it.
        if (y + briefRows * f_96547_.f_92713_ + 3 + bonusH <= bottom) {
            // The brief is drawn with all its lines or not at all; it is never cut partway.
            y += Layout.drawWrapped(g, f_96547_, brief, x, y, w, briefRows, 7110545);
        }
        // The bonus is always drawn, with at least one line.
        Layout.drawWrapped(g, f_96547_, bonus, x, y, w, Math.max(1, bonusH / f_96547_.f_92713_), 7657114);
        g.m_280618_();
    }

    // ─── style ──────────────────────────────────────────────────────────────────

    private static final String[] EFFECT_KEYS = {"0", "1", "2", "3"};
    /**
     * Font values come from these strings through Integer.parseInt; chipLabel shows value 0 as
     * plain text.
     */
    private static final String[] FONT_KEYS = {"0", "1", "2", "3", "4", "6"};
    /**
     * Bit i of draft[5] belongs to FLAG_KEYS[i], so italic is bit 1, underline 2 and strike 4.
     */
    private static final String[] FLAG_KEYS = {"italic", "underline", "strike"};
    /**
     * Heights of a ladder card and of a section heading; rankRowHeight picks between them by tint.
     */
    private static final int RANK_ROW = 30;
    private static final int RANK_HEAD = 16;
    /**
     * Pixel offset into the ladder; the wheel moves it 30 pixels a notch and ranks() clamps it.
     */
    private int rankScroll;

    private int styleX() {
        return panelX + PAD;
    }

    private int styleW() {
        return panelW - PAD * 2;
    }

    /** Where a style row's controls begin, right of its label. */
    private int contentX() {
        // Controls start LABEL_W pixels right of the style area's left edge.
        return styleX() + LABEL_W;
    }

    /** The top of a style row; the chip rows grow with the lines they wrap to. */
    private int rowY(int row) {
        // Row 0 starts 58 pixels below bodyTop, under the 34-pixel preview well that starts 16
        // below it.
        int y = bodyTop + 58;
        for (int r = 0; r < row; r++) {
            // Each earlier row adds its own height: rows 1 and 3 hold wrapping chips and add 20
            // per chip line plus 6, the others add 26. With one line of effect chips, rowY(2) is
            // bodyTop+58+26+26 = bodyTop+110.
            y += r == 1 ? chipLines(EFFECT_KEYS, true) * 20 + 6 : r == 3 ? chipLines(FONT_KEYS, false) * 20 + 6 : 26;
        }
        return y;
    }

    private int chipLines(String[] keys, boolean effect) {
        // Room is the style width past the label column, never below 40.
        int room = Math.max(40, styleW() - LABEL_W);
        int cw = chipW(keys, effect);
        // The +4 credits the gap after the last chip, which is not needed. Example: 400 pixels of
        // room and 60-pixel chips give 404/64 = 6 per line, so the 6 font keys take one line.
        int perLine = Math.max(1, (room + 4) / (cw + 4));
        // Ceiling division of the key count by chips per line.
        return (keys.length + perLine - 1) / perLine;
    }

    private int[] chipAt(String[] keys, boolean effect, int i, int y) {
        int room = Math.max(40, styleW() - LABEL_W);
        int cw = chipW(keys, effect);
        int perLine = Math.max(1, (room + 4) / (cw + 4));
        // Same per-line arithmetic as chipLines, so painting and hit tests agree; chip i sits in
        // column i%perLine and line i/perLine, 20 pixels per line.
        return new int[] {contentX() + i % perLine * (cw + 4), y + i / perLine * 20};
    }

    /** Whether a style feature has been unlocked. */
    private static boolean open(S2CCompany s, int bit) {
        // s.style[4] is a bit set: 1 colour, 2 effects together with the second colour, 4 font, 8
        // text flags, the same bits style() and clickStyle test.
        return (s.style[4] & bit) != 0;
    }

    private void buildStyle(S2CCompany s) {
        // draft and draftFrom start as separate copies of the server style; picks change only
        // draft, and m_86600_ rebuilds once the server style differs from draftFrom.
        draft = s.style.clone();
        draftFrom = s.style.clone();
        // The flag editor button sits in the footer's right corner, at least 110 pixels wide.
        int flagW = Math.max(110, f_96547_.m_92852_(Component.m_237115_("company.velvarix.flag.open")) + 16);
        m_142416_(new OceanButton(panelX + panelW - PAD - flagW, panelY + panelH - PAD - 20, flagW, 20,
                Component.m_237115_("company.velvarix.flag.open"),
                b -> f_96541_.m_91152_(new FlagEditorScreen(this, ClientClanFlags.flag(s.name), s.captain)))
                .noIcon().tinted(-9449251));
        // Each locked feature gets an unlock button on its row; only the captain may press it.
        String[] unlockKeys = {"colour", "effects", "font", "styles"};
        // Feature i uses bit 1<<i, unlock op i+1 and the style row rowFor[i]; row 2, the second
        // colour, gets no button of its own because it opens with the effects.
        int[] rowFor = {0, 1, 3, 4};
        for (int i = 0; i < 4; i++) {
            // Unlocked features get no button; their row shows its picker instead.
            if (open(s, 1 << i)) continue;
            int op = i + 1;
            // The price from C2SClanStyle.price(op) is shown on the button and passed to the
            // purchase dialog.
            long price = C2SClanStyle.price(op);
            // The button covers the row's controls area, where style() paints nothing for a locked
            // row.
            OceanButton unlock = new OceanButton(contentX(), rowY(rowFor[i]), 170, 16,
                    Component.m_237110_("company.velvarix.style.unlock_button", price),
                    b -> ConfirmScreen.purchase(this, Component.m_237115_("company.velvarix.style.unlock." + op),
                            List.of(Component.m_237115_("company.velvarix.style.unlock." + unlockKeys[op - 1] + ".desc")),
                            ItemStack.f_41583_, 0L, price,
                            () -> FCNetwork.toServer(new C2SClanStyle(op, 0, 0, 0, 0, 0))))
                    .noIcon().tinted(-1733377);
            // Everyone sees the price, but only the captain's button has f_93623_ true.
            unlock.f_93623_ = s.captain;
            m_142416_(unlock);
        }
    }

    private void saveStyle() {
        // Op 0 sends draft[0] to draft[3] and the flag word draft[5], or 0 when the draft has no
        // sixth entry; the unlock bits in draft[4] are not part of a save.
        FCNetwork.toServer(new C2SClanStyle(0, draft[0], draft[1], draft[2], draft[3], draft.length >= 6 ? draft[5] : 0));
        // A sound confirms the save locally; the painted state still follows the server's reply.
        f_96541_.m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.get(), 1.4f, 0.4f));
    }

    private void style(GuiGraphics g, S2CCompany s, int mx, int my) {
        // If this paints before buildStyle ran, the draft is taken from the current server style.
        if (draft == null) draft = s.style.clone();
        int x = styleX(), w = styleW();
        FCScreenStyle.header(g, f_96547_, Component.m_237115_("company.velvarix.style.title"), x, bodyTop, w);
        int previewY = bodyTop + 16;
        Surface.well(g, x, previewY, w, 34);
        // A sample chat line wearing the tag as it is being edited.
        Component line = Component.m_237119_()
                .m_7220_(Component.m_237113_("\u2022 ").m_130938_(st -> st.m_178520_(9426612)))
                .m_7220_(Prefixes.clanTag(s.name, draft, null))
                .m_7220_(Component.m_237113_(" " + f_96541_.f_91074_.m_36316_().getName())
                        .m_130938_(st -> st.m_178520_(15135487)))
                .m_7220_(Component.m_237113_(": ").m_130938_(st -> st.m_178520_(4877954)))
                .m_7220_(Component.m_237115_("company.velvarix.style.preview_text")
                        .m_130938_(st -> st.m_178520_(12571849)));
        // The translation and scale below are applied between m_85836_ and m_85849_ on
        // m_280168_(), so they affect only the preview line.
        g.m_280168_().m_85836_();
        // Scale 1.5 unless the line would pass w-16 at that size, then the exact fit, either one
        // passed through Layout.crisp. Example: a 200-pixel line at 1.5 is 300, under 560 for w
        // 576, so 1.5 stays; a 400-pixel line would need 600 and drops to 560/400 = 1.4 before
        // crisp.
        float scale = 1.5f;
        int lineW = Math.round(f_96547_.m_92852_(line) * scale);
        if (lineW > w - 16) scale = (float) (w - 16) / f_96547_.m_92852_(line);
        scale = Layout.crisp(scale);
        // The width is measured again after crisp so the centring uses the final scale.
        lineW = Math.round(f_96547_.m_92852_(line) * scale);
        // Centred horizontally in the well and placed 4.5*scale above the well's middle at
        // previewY+17.
        g.m_280168_().m_252880_(x + (w - lineW) / 2f, previewY + 17 - 4.5f * scale, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(f_96547_, line, 0, 0, -1, true);
        g.m_280168_().m_85849_();
        // labels and bits line up with rows 0 to 4; rows 1 and 2 share bit 2.
        String[] labels = {"row_colour", "row_effect", "row_colour2", "row_font", "row_styles"};
        int[] bits = {1, 2, 2, 4, 8};
        for (int row = 0; row < 5; row++) {
            int y = rowY(row);
            boolean opened = open(s, bits[row]);
            // The second colour comes with the effects and stays hidden until then.
            if (row == 2 && !opened) continue;
            Layout.drawLeft(g, f_96547_, Component.m_237115_("company.velvarix.style." + labels[row]), x, y + 4,
                    76, opened ? 15331830 : 7110545);
            // A locked row shows only its grey label; the unlock button from buildStyle covers its
            // controls.
            if (!opened) continue;
            switch (row) {
                // Rows 0 and 2 mark draft[0] and draft[1] on the palette, rows 1 and 3 mark
                // draft[2] and draft[3] among the chips, and row 4 shows the flags.
                case 0, 2 -> swatches(g, y, draft[row == 0 ? 0 : 1], mx, my);
                case 1 -> chips(g, y, EFFECT_KEYS, draft[2], mx, my, true);
                case 3 -> chips(g, y, FONT_KEYS, draft[3], mx, my, false);
                default -> flagChips(g, y, mx, my);
            }
        }
        // Non-captains see a note that the style is the captain's to change; clickStyle also
        // ignores their clicks.
        Component note = Component.m_237115_(s.captain ? "company.velvarix.style.note"
                : "company.velvarix.style.captain_only");
        // The note sits just below the last row, at rowY(5).
        Layout.drawWrapped(g, f_96547_, note, x, rowY(5) + 4, w, 2, 7110545);
    }

    private int flags() {
        // Flags live in draft[5]; a shorter draft means no flags.
        return draft != null && draft.length >= 6 ? draft[5] : 0;
    }

    private int flagChipW() {
        // Every flag chip is as wide as the widest label plus 14, the width flagChips and
        // clickStyle both use.
        int widest = 0;
        for (int i = 0; i < FLAG_KEYS.length; i++) {
            widest = Math.max(widest, f_96547_.m_92852_(flagLabel(i)));
        }
        return widest + 14;
    }

    /** A flag's label, written in the style it toggles. */
    private Component flagLabel(int i) {
        // Entry 5 carries only bit i, so each label shows just the flag it toggles; effect and
        // font are 0 and the first two entries are a fixed colour pair.
        int[] sample = {16777215, 16777215, 0, 0, 0, 1 << i};
        // The translated text goes through sampleText, which styles it like the body of a tag.
        return sampleText(Component.m_237115_("company.velvarix.style.flag." + FLAG_KEYS[i]).getString(), sample);
    }

    private void flagChips(GuiGraphics g, int y, int mx, int my) {
        int cw = flagChipW();
        for (int i = 0; i < FLAG_KEYS.length; i++) {
            // Flag chips sit on one line, cw+4 apart, without the wrapping the effect and font
            // chips use.
            int cx = contentX() + i * (cw + 4);
            // A chip is on when its bit is set in flags().
            boolean on = (flags() & 1 << i) != 0;
            boolean hover = mx >= cx && mx < cx + cw && my >= y && my < y + CHIP_H;
            // Selected, hovered and idle chips each get their own plate colour.
            Surface.plate(g, cx, y, cw, CHIP_H, on ? Ink.alpha(-9449251, 0.22f) : hover ? -15064015 : -15524826);
            Surface.keyline(g, cx, y, cw, CHIP_H, on ? -9449251 : -14405569);
            Component label = flagLabel(i);
            int tw = f_96547_.m_92852_(label);
            // The label is centred by its measured width.
            g.m_280614_(f_96547_, label, cx + (cw - tw) / 2, y + 4, on ? -1 : -4930609, false);
        }
    }

    private void swatches(GuiGraphics g, int y, int chosen, int mx, int my) {
        for (int i = 0; i < PALETTE.length; i++) {
            // Swatches step 19 pixels, a 14-pixel swatch and a 5-pixel gap, so 12 swatches span
            // 223 pixels; clickStyle uses the same step.
            int sx = contentX() + i * 19;
            int sy = y + 1;
            boolean hover = mx >= sx && mx < sx + SWATCH && my >= sy && my < sy + SWATCH;
            // Masking to the low 24 bits lets a stored colour carrying alpha bits still match its
            // plain entry.
            boolean on = (chosen & 0xffffff) == PALETTE[i];
            if (on) {
                // The chosen swatch gets a 2-pixel frame and a hovered one 1 pixel; the opaque
                // swatch is filled over it.
                g.m_280509_(sx - 2, sy - 2, sx + SWATCH + 2, sy + SWATCH + 2, -1);
            } else if (hover) {
                g.m_280509_(sx - 1, sy - 1, sx + SWATCH + 1, sy + SWATCH + 1, -8679518);
            }
            g.m_280509_(sx, sy, sx + SWATCH, sy + SWATCH, 0xff000000 | PALETTE[i]);
        }
    }

    private int chipW(String[] keys, boolean effect) {
        int widest = 0;
        // Sizing by the widest previewed label gives every chip in a row the same width, which
        // chipAt and chipLines rely on.
        for (int i = 0; i < keys.length; i++) {
            widest = Math.max(widest, f_96547_.m_92852_(chipLabel(keys, effect, i)));
        }
        return widest + 14;
    }

    /** An effect or font chip's label, previewed in the option it picks. */
    private Component chipLabel(String[] keys, boolean effect, int i) {
        // Effect and font chips read separate short-label keys.
        String text = Component.m_237115_("company.velvarix.style." + (effect ? "effect_short." : "font_short.")
                + keys[i]).getString();
        // Before any draft exists the label is plain text.
        if (draft == null) return Component.m_237113_(text);
        // A copy of the draft with only the effect or the font replaced previews the option over
        // the current colours.
        int[] sample = draft.clone();
        int value = Integer.parseInt(keys[i]);
        if (effect) {
            sample[2] = value;
        } else {
            sample[3] = value;
        }
        // Font previews clear the flag word, so they show the font alone.
        if (!effect && sample.length > 5) sample[5] = 0;
        // Font 0 comes back as plain text, without tag styling.
        return !effect && value == 0 ? Component.m_237113_(text) : sampleText(text, sample);
    }

    private void chips(GuiGraphics g, int y, String[] keys, int chosen, int mx, int my, boolean effect) {
        int cw = chipW(keys, effect);
        for (int i = 0; i < keys.length; i++) {
            int[] at = chipAt(keys, effect, i, y);
            int cx = at[0];
            int cy = at[1];
            // chosen is compared as an integer with the parsed key.
            boolean on = Integer.parseInt(keys[i]) == chosen;
            // Hover is tested at the chip's own line position from chipAt.
            boolean hover = mx >= cx && mx < cx + cw && my >= cy && my < cy + CHIP_H;
            Surface.plate(g, cx, cy, cw, CHIP_H, on ? Ink.alpha(-9449251, 0.22f) : hover ? -15064015 : -15524826);
            Surface.keyline(g, cx, cy, cw, CHIP_H, on ? -9449251 : -14405569);
            Component label = chipLabel(keys, effect, i);
            int tw = f_96547_.m_92852_(label);
            g.m_280614_(f_96547_, label, cx + (cw - tw) / 2, cy + 4, on ? -1 : -4930609, false);
        }
    }

    /** Text styled as a clan tag, without the tag's first and last parts. */
    private static Component sampleText(String text, int[] style) {
        // The text is styled as a whole tag through Prefixes.clanTag, then parts 1 to size-2 of
        // the list m_7360_ returns are appended to an empty component.
        Component tag = Prefixes.clanTag(text, style, null);
        String plain = tag.getString();
        // Text under two characters is returned as the full tag.
        if (plain.length() < 2) return tag;
        MutableComponent out = Component.m_237119_();
        List<Component> parts = tag.m_7360_();
        // With three parts only the middle one is kept.
        for (int i = 1; i < parts.size() - 1; i++) {
            out.m_7220_(parts.get(i));
        }
        return out;
    }

    /** The captain's picks on the style tab; each one is saved at once. */
    private boolean clickStyle(double mx, double my) {
        S2CCompany s = state();
        // Only the captain's clicks on the style tab count, and only once a draft exists.
        if (s == null || shown(s) != View.STYLE || draft == null || !s.captain) return false;
        for (int row = 0; row < 5; row++) {
            int y = rowY(row);
            // Same row-to-bit mapping as style(): rows 1 and 2 share bit 2.
            int bit = row == 0 ? 1 : row == 3 ? 4 : row == 4 ? 8 : 2;
            // Locked rows are skipped; their unlock buttons were already offered the click through
            // super.m_6375_.
            if (!open(s, bit)) continue;
            if (row == 4) {
                // Flag chips are tested on a single band CHIP_H tall.
                if (my < y || my >= y + CHIP_H) continue;
                int cw = flagChipW();
                for (int i = 0; i < FLAG_KEYS.length; i++) {
                    int cx = contentX() + i * (cw + 4);
                    if (mx >= cx && mx < cx + cw) {
                        // A draft without a flag slot grows to six entries, the new ones 0, before
                        // the toggle.
                        if (draft.length < 6) draft = Arrays.copyOf(draft, 6);
                        // XOR flips bit i: with flags 1 and the underline chip (i=1) pressed, the
                        // flags become 3.
                        draft[5] ^= 1 << i;
                        // Each pick is sent at once; there is no separate save step.
                        saveStyle();
                        return true;
                    }
                }
            } else if (row == 1 || row == 3) {
                boolean effect = row == 1;
                String[] keys = effect ? EFFECT_KEYS : FONT_KEYS;
                int cw = chipW(keys, effect);
                for (int i = 0; i < keys.length; i++) {
                    // chipAt gives the same positions chips() drew, so chips on a second line are
                    // hit where they appear.
                    int[] at = chipAt(keys, effect, i, y);
                    if (mx >= at[0] && mx < at[0] + cw && my >= at[1] && my < at[1] + CHIP_H) {
                        // Effect picks write draft[2] and font picks draft[3], as integers parsed
                        // from the key.
                        draft[effect ? 2 : 3] = Integer.parseInt(keys[i]);
                        saveStyle();
                        return true;
                    }
                }
            } else {
                // Swatch rows test the 14-pixel band starting 1 pixel below the row top, where
                // swatches() drew.
                if (my < y + 1 || my >= y + 1 + SWATCH) continue;
                for (int i = 0; i < PALETTE.length; i++) {
                    int sx = contentX() + i * 19;
                    if (mx >= sx && mx < sx + SWATCH) {
                        // Row 0 sets draft[0] and row 2 draft[1], storing the palette entry
                        // without alpha.
                        draft[row == 0 ? 0 : 1] = PALETTE[i];
                        saveStyle();
                        return true;
                    }
                }
            }
        }
        // A click on no control is not used, leaving it to clickTreasury().
        return false;
    }

    // ─── tabs ───────────────────────────────────────────────────────────────────

    private Component tabLabel(View tab, S2CCompany s) {
        return switch (tab) {
            case CREW -> Component.m_237115_("company.velvarix.tab_crew");
            case FLEET -> Component.m_237115_("company.velvarix.tab_fleet");
            // The requests tab shows a count while applications wait, which also changes its width
            // and so the header layout.
            case REQUESTS -> s.requests.isEmpty() ? Component.m_237115_("company.velvarix.tab_requests")
                    : Component.m_237110_("company.velvarix.tab_requests_count", s.requests.size());
            case TREASURY -> Component.m_237115_("company.velvarix.tab_treasury");
            case STYLE -> Component.m_237115_("company.velvarix.tab_style");
            case RANKS -> Component.m_237115_("company.velvarix.tab_ranks");
        };
    }

    private int tabWidth(Component label) {
        // Label width plus 14 pixels of padding, never under 40.
        return Math.max(40, f_96547_.m_92852_(label) + 14);
    }

    private int tabsWidth(S2CCompany s) {
        int total = 0;
        for (View tab : tabs(s)) {
            total += tabWidth(tabLabel(tab, s)) + 4;
        }
        // Drops the trailing 4-pixel gap so only the gaps between tabs count; rebuild() and head()
        // both use the result.
        return total - 4;
    }

    // ─── ranks ──────────────────────────────────────────────────────────────────

    private final ScrollBar rankBar = new ScrollBar();

    /** One line of the rank ladder; a negative tint marks a section heading. */
    private record RankRow(Component title, Component right, Component line, int tint, boolean current) {}

    private List<RankRow> rankRows(S2CCompany s) {
        List<RankRow> out = new ArrayList<>();
        Rarity[] tiers = Rarity.values();
        // A missing treasury counts as tier 0 when marking the current reputation.
        int tier = s.treasury == null ? 0 : s.treasury.tier();
        S2CCompany.Activities act = s.activities;
        // Rows with tint -1 are section headings, which ranks() draws as headers RANK_HEAD tall.
        out.add(new RankRow(Component.m_237115_("company.velvarix.act.title"), null, null, -1, false));
        // A place above 0 shows the place and the week's value; otherwise a no-placing text.
        Component placeText = act.place() > 0
                ? Component.m_237110_("company.velvarix.act.contest_place", act.place(), Units.grouped(act.weekValue()))
                : Component.m_237115_("company.velvarix.act.contest_none");
        // The contest row is marked current for places 1 to 3 and lists the first three
        // CONTEST_COINS prizes.
        out.add(new RankRow(Component.m_237115_("company.velvarix.act.contest"), placeText,
                Component.m_237110_("company.velvarix.act.contest_line",
                        Units.grouped(Companies.CONTEST_COINS[0]), Units.grouped(Companies.CONTEST_COINS[1]),
                        Units.grouped(Companies.CONTEST_COINS[2])),
                tiers[3].tint(), act.place() > 0 && act.place() <= 3));
        Component held;
        // Held isles are joined with commas, each translated from its spot key; an empty list uses
        // a none text.
        if (act.isles().isEmpty()) {
            held = Component.m_237115_("company.velvarix.act.isles_none");
        } else {
            MutableComponent names = Component.m_237119_();
            for (int i = 0; i < act.isles().size(); i++) {
                if (i > 0) names.m_130946_(", ");
                names.m_7220_(Component.m_237115_("sea.velvarix.spot." + act.isles().get(i)));
            }
            held = names;
        }
        out.add(new RankRow(Component.m_237115_("company.velvarix.act.isles"),
                Component.m_237110_("company.velvarix.act.isles_count", act.isles().size()),
                Component.m_237115_("company.velvarix.act.isles_line"), tiers[2].tint(), !act.isles().isEmpty()));
        // The held-isles row carries the names and is never marked current.
        out.add(new RankRow(Component.m_237115_("company.velvarix.act.isles_held"), null, held, tiers[1].tint(), false));
        out.add(new RankRow(Component.m_237115_("company.velvarix.act.voyage"), null,
                Component.m_237115_("company.velvarix.act.voyage_line"), tiers[0].tint(), false));
        out.add(new RankRow(Component.m_237115_("company.velvarix.ranks.rep_title"), null, null, -1, false));
        // One row per ClanReputation value, in declaration order.
        for (ClanReputation rep : ClanReputation.values()) {
            // Tiers with a stipend show cap, stipend and sale bonus as a whole percent; a tier
            // without one shows only its cap. A saleBonus of 0.05 shows as 5.
            Component line = rep.stipend() > 0L
                    ? Component.m_237110_("company.velvarix.ranks.rep_line",
                            rep.memberCap(), Units.grouped(rep.stipend()), Math.round(rep.saleBonus() * 100f))
                    : Component.m_237110_("company.velvarix.ranks.rep_line_first", rep.memberCap());
            // The tier whose ordinal equals the treasury's tier is marked current and gets no
            // requirement chip.
            boolean now = rep.ordinal() == tier;
            out.add(new RankRow(Component.m_237115_(rep.translationKey()),
                    now ? null : Component.m_237110_("company.velvarix.ranks.rep_needed", Units.grouped(rep.needed())),
                    line, rep.tint(), now));
        }
        out.add(new RankRow(Component.m_237115_("company.velvarix.ranks.level_title"), null, null, -1, false));
        // The perk for the company's level, compared by identity below to mark one row current.
        CompanyPerk now = CompanyPerk.at(s.level);
        for (CompanyPerk perk : CompanyPerk.values()) {
            List<Component> parts = new ArrayList<>();
            // Only positive bonuses are listed, each rounded to a whole percent; a perk with none
            // falls back to its description key.
            if (perk.valueBonus() > 0f) {
                parts.add(Component.m_237110_("company.velvarix.ranks.value", Math.round(perk.valueBonus() * 100f)));
            }
            if (perk.biteBonus() > 0f) {
                parts.add(Component.m_237110_("company.velvarix.ranks.bite", Math.round(perk.biteBonus() * 100f)));
            }
            if (perk.luckBonus() > 0f) {
                parts.add(Component.m_237110_("company.velvarix.ranks.luck", Math.round(perk.luckBonus() * 100f)));
            }
            if (perk.extraCrew() > 0) {
                parts.add(Component.m_237110_("company.velvarix.ranks.crew", perk.extraCrew()));
            }
            Component line;
            if (parts.isEmpty()) {
                line = Component.m_237115_(perk.descriptionKey());
            } else {
                MutableComponent joined = Component.m_237119_();
                for (int i = 0; i < parts.size(); i++) {
                    // Parts are joined with a comma and a space.
                    if (i > 0) joined.m_130946_(", ");
                    joined.m_7220_(parts.get(i));
                }
                line = joined;
            }
            // Perks take rarity tints by ordinal, the last rarity's tint repeating for any perk
            // past the rarity count.
            int shade = tiers[Math.min(perk.ordinal(), tiers.length - 1)].tint();
            // Every perk but the current one shows the level it needs.
            out.add(new RankRow(Component.m_237115_(perk.translationKey()),
                    perk == now ? null : Component.m_237110_("company.velvarix.ranks.level_needed", perk.level()),
                    line, shade, perk == now));
        }
        out.add(new RankRow(Component.m_237115_("company.velvarix.ranks.roles_title"), null, null, -1, false));
        // The player's role is 2 for captain, 1 for officer, else 0; exactly one of the three role
        // rows below is current.
        int role = s.captain ? 2 : s.officer ? 1 : 0;
        out.add(new RankRow(Component.m_237115_("company.velvarix.ranks.role_member"), null,
                Component.m_237115_("company.velvarix.ranks.role_member.desc"), tiers[0].tint(), role == 0));
        out.add(new RankRow(Component.m_237115_("company.velvarix.role.officer"), null,
                Component.m_237115_("company.velvarix.ranks.role_officer.desc"), tiers[2].tint(), role == 1));
        out.add(new RankRow(Component.m_237115_("company.velvarix.role.captain"), null,
                Component.m_237115_("company.velvarix.ranks.role_captain.desc"), tiers[4].tint(), role == 2));
        return out;
    }

    private static int rankRowHeight(RankRow row) {
        // Heading rows are the ones with a negative tint.
        return row.tint() < 0 ? RANK_HEAD : RANK_ROW;
    }

    private void ranks(GuiGraphics g, S2CCompany s) {
        int x = panelX + PAD;
        int w = panelW - PAD * 2;
        int top = bodyTop;
        // The ladder runs down to the panel's bottom padding, through the space other tabs use for
        // their footer; this tab builds no footer.
        int bottom = panelY + panelH - PAD;
        Surface.well(g, x, top, w, bottom - top);
        List<RankRow> rows = rankRows(s);
        int total = 0;
        for (RankRow row : rows) {
            total += rankRowHeight(row);
        }
        // Example: rows totalling 500 pixels with 270 visible give maxScroll 230, and rankScroll
        // is clamped into 0..230 on every draw.
        int shownH = bottom - top - 16;
        int maxScroll = Math.max(0, total - shownH);
        rankScroll = Mth.m_14045_(rankScroll, 0, maxScroll);
        // When it scrolls, 11 pixels are kept for the bar; cards are at most 480 wide and centred
        // in the rest.
        int area = w - 16 - (maxScroll > 0 ? 11 : 0);
        int cardW = Math.min(area, 480);
        int cardX = x + 8 + (area - cardW) / 2;
        g.m_280588_(x + 1, top + 1, x + w - 1, bottom - 1);
        // y starts 8 pixels into the well, shifted up by the scroll.
        int y = top + 8 - rankScroll;
        for (RankRow row : rows) {
            int h = rankRowHeight(row);
            // Rows wholly outside the well are skipped; partly visible ones are drawn.
            if (y + h >= top && y <= bottom) {
                if (row.tint() < 0) {
                    FCScreenStyle.header(g, f_96547_, row.title(), cardX, y + 2, cardW);
                } else {
                    int cardH = h - 4;
                    // twoLineTop gives the first text line's offset inside a card cardH tall.
                    int lineY = y + FCScreenStyle.twoLineTop(cardH);
                    FCScreenStyle.tierRow(g, cardX, y, cardW, cardH, row.tint(), false, row.current(), false);
                    // A current row with no requirement chip gets a current chip instead; a
                    // non-current row without one gets none.
                    Component right = row.right() != null ? row.right()
                            : row.current() ? Component.m_237115_("company.velvarix.ranks.current") : null;
                    // The title and its chip are centred together on the card.
                    int titleW = Math.min(f_96547_.m_92852_(row.title()), cardW - 24);
                    // The title is capped at cardW-24 and the chip text at a third of the card,
                    // plus 10 padding; the pair is centred as one group with 6 pixels between.
                    int chipW = right == null ? 0 : Layout.widthOf(f_96547_, right, cardW / 3) + 10;
                    int groupW = titleW + (chipW > 0 ? 6 + chipW : 0);
                    int gx = cardX + (cardW - groupW) / 2;
                    // The tint is forced opaque for the title.
                    Layout.drawLeft(g, f_96547_, row.title(), gx, lineY, titleW, 0xff000000 | row.tint());
                    if (right != null) {
                        Surface.chip(g, f_96547_, right, gx + titleW + 6, lineY - 2, row.current() ? 7657114 : 10334400);
                    }
                    // The description line is centred 12 pixels below the title.
                    Layout.drawCentered(g, f_96547_, row.line(), cardX + cardW / 2, lineY + 12, cardW - 24, 15331830);
                }
            }
            y += h;
        }
        g.m_280618_();
        if (maxScroll > 0) {
            // The bar's track spans the well, measuring total height against shownH.
            rankBar.draw(g, x + w - 7 - 2, top + 2, bottom - 2, total, shownH, rankScroll);
        }
    }

    // ─── treasury ───────────────────────────────────────────────────────────────

    private int treasuryLeftW() {
        // The treasury splits the inner width, less a 12-pixel gap, 46% left and the rest right.
        // With panelW 600 the left is 564*46/100 = 259 and the right 305.
        return (panelW - PAD * 2 - 12) * 46 / 100;
    }

    private int treasuryRightX() {
        return panelX + PAD + treasuryLeftW() + 12;
    }

    private int treasuryRightW() {
        return panelW - PAD * 2 - treasuryLeftW() - 12;
    }

    /**
     * Tax percentages offered by the picker, from Company.TAX_STEPS; their chips start 96 pixels
     * in and sit 36 apart.
     */
    private static final int[] TAX_STEPS = Company.TAX_STEPS;
    /**
     * Height of a buff card; its button goes 7 pixels down, centring 16 in 30.
     */
    private static final int BUFF_H = 30;
    /**
     * First visible ledger row, clamped in treasury() on every draw.
     */
    private int ledgerScroll;

    private int taxY() {
        // Below the wallet line and the 60-pixel reputation card, which end at bodyTop+92.
        return bodyTop + 110;
    }

    private int buffTop(int i) {
        // Buff cards stack 34 pixels apart under a 14-pixel header; buffTop(values().length) is
        // where the ledger begins.
        return bodyTop + 14 + i * (BUFF_H + 4);
    }

    /** The treasury footer — deposit for everyone, withdrawal for managers — and the buff buttons. */
    private void buildTreasury(S2CCompany s) {
        int y = panelY + panelH - PAD - 20;
        int x = panelX + PAD;
        int w = panelW - PAD * 2;
        int gap = 4;
        // Two halves with 12 pixels of gaps. Example: w 576 gives half 282, a 208-pixel deposit
        // box and a 70-pixel button; the withdrawal box starts at x+294, 188 wide, and its
        // 90-pixel button ends at x+576.
        int half = (w - gap * 3) / 2;
        int depositBoxW = half - 70 - gap;
        // The deposit box shares depositField and depositText with the crew footer, so an amount
        // typed there is still in it here.
        depositField = box(x, y, depositBoxW, "company.velvarix.field_deposit", depositText);
        depositField.m_94153_(CompanyScreen::digits);
        m_142416_(new OceanButton(x + depositBoxW + gap, y, 70, 20,
                Component.m_237115_("company.velvarix.button.deposit"), b -> deposit()).noIcon().tinted(-866468));
        // Only managers get the withdrawal half.
        if (s.manages()) {
            int wx = x + half + gap * 3;
            int withdrawBoxW = half - 90 - gap;
            withdrawField = box(wx, y, withdrawBoxW, "company.velvarix.field_withdraw", withdrawText);
            withdrawField.m_94153_(CompanyScreen::digits);
            m_142416_(new OceanButton(wx + withdrawBoxW + gap, y, 90, 20,
                    Component.m_237115_("company.velvarix.button.withdraw"), b -> {
                        // Unlike deposit(), there is no purse check here: any positive amount is
                        // sent.
                        long amount = parse(withdrawField == null ? "" : withdrawField.m_94155_());
                        if (amount <= 0) { say("company.velvarix.needs_amount"); return; }
                        // The saved text is cleared before sending, as in deposit().
                        withdrawText = "";
                        command("fc company withdraw " + amount);
                    }).noIcon().subtle());
        }
        int rx = treasuryRightX();
        int rw = treasuryRightW();
        ClanBuff[] buffs = ClanBuff.values();
        for (int i = 0; i < buffs.length; i++) {
            ClanBuff buff = buffs[i];
            int by = buffTop(i) + 7;
            // The buy button sits 8 pixels from the card's right edge and reads extend while the
            // buff is running.
            OceanButton buy = new OceanButton(rx + rw - 8 - 74, by, 74, 16,
                    Component.m_237115_(buffLeft(s, buff.id()) > 0L ? "company.velvarix.button.extend"
                            : "company.velvarix.button.buy"),
                    b -> command("fc company buff " + buff.id())).noIcon().tinted(-9120102);
            // Active only for managers whose coffers are at or above the buff's price at build
            // time.
            buy.f_93623_ = s.manages() && s.coffers >= buff.price();
            m_142416_(buy);
        }
    }

    /** Seconds left on a buff, or zero when it is not running. */
    private static long buffLeft(S2CCompany s, String id) {
        // Linear search by id among the treasury's running buffs; one missing from the list counts
        // as 0.
        for (S2CCompany.Buff buff : s.treasury.buffs()) {
            if (buff.id().equals(id)) return buff.secondsLeft();
        }
        return 0L;
    }

    private void treasury(GuiGraphics g, S2CCompany s, int mx, int my) {
        int x = panelX + PAD;
        int lw = treasuryLeftW();
        S2CCompany.Treasury t = s.treasury;
        FCScreenStyle.header(g, f_96547_, Component.m_237115_("company.velvarix.treasury_title"), x, bodyTop, lw);
        int y = bodyTop + 16;
        // The wallet line shows the company coffers.
        Icons.wallet(g, f_96547_, s.coffers, false, x, y, 16106818);
        y += 16;
        // The reputation card: the current tier, progress to the next, and what the tier gives.
        ClanReputation tier = ClanReputation.byOrdinal(t.tier());
        ClanReputation next = tier.next();
        int tint = 0xff000000 | tier.tint();
        Surface.card(g, x, y, lw, 60, tint, 0f, true);
        Layout.drawLeft(g, f_96547_, Component.m_237115_("company.velvarix.rep_label"), x + 8, y + 5, lw - 16,
                10334400);
        Layout.drawRight(g, f_96547_, Component.m_237115_(tier.translationKey()), x + lw - 8, y + 5, lw / 2, tint);
        // Progress within the current tier. Example: tier needs 1000, next 3000, reputation 1500
        // gives 500/2000 = 0.25. At the top tier the meter is full, and the denominator is at
        // least 1.
        float fraction = next == null ? 1f
                : Mth.m_14036_((float) (t.reputation() - tier.needed()) / Math.max(1L, next.needed() - tier.needed()),
                        0f, 1f);
        Surface.meter(g, x + 8, y + 17, lw - 16, 5, fraction, tint);
        // At the top tier the text shows only the total; otherwise the total, the next threshold
        // and the next tier's name.
        Component progress = next == null
                ? Component.m_237110_("company.velvarix.rep_max", Units.grouped(t.reputation()))
                : Component.m_237110_("company.velvarix.rep_next",
                        Units.grouped(t.reputation()), Units.grouped(next.needed()),
                        Component.m_237115_(next.translationKey()));
        Layout.drawLeft(g, f_96547_, progress, x + 8, y + 26, lw - 16, 15331830);
        Layout.drawWrapped(g, f_96547_, Component.m_237110_("company.velvarix.rep_perks",
                        t.memberCap(), Units.grouped(t.stipend()), Math.round(tier.saleBonus() * 100f)),
                x + 8, y + 38, lw - 16, 2, 7657114);
        // The tax picker; only the captain can change it.
        int ty = taxY();
        Layout.drawLeft(g, f_96547_, Component.m_237115_("company.velvarix.tax_label"), x, ty + 4, 96, 15331830);
        for (int i = 0; i < TAX_STEPS.length; i++) {
            // Chips are 32 pixels wide and 36 apart, the same positions clickTreasury() tests.
            int cx = x + 96 + i * 36;
            boolean on = t.taxPercent() == TAX_STEPS[i];
            // Hover is shown only to the captain, matching who can click.
            boolean hover = s.captain && mx >= cx && mx < cx + 32 && my >= ty && my < ty + 16;
            Surface.plate(g, cx, ty, 32, 16, on ? Ink.alpha(-866468, 0.22f) : hover ? -15064015 : -15524826);
            Surface.keyline(g, cx, ty, 32, 16, on ? -866468 : -14405569);
            Layout.drawCentered(g, f_96547_, Component.m_237113_(TAX_STEPS[i] + "%"), cx + 16, ty + 4, 28,
                    on ? -1 : s.captain ? -4930609 : 7110545);
        }
        Layout.drawWrapped(g, f_96547_,
                Component.m_237115_(s.captain ? "company.velvarix.tax_hint_captain" : "company.velvarix.tax_hint"),
                x, ty + 16 + 5, lw, 3, 7110545);
        int rx = treasuryRightX();
        int rw = treasuryRightW();
        FCScreenStyle.header(g, f_96547_, Component.m_237115_("company.velvarix.buffs_title"), rx, bodyTop, rw);
        ClanBuff[] buffs = ClanBuff.values();
        for (int i = 0; i < buffs.length; i++) {
            ClanBuff buff = buffs[i];
            int by = buffTop(i);
            long left = buffLeft(s, buff.id());
            // Running buffs switch tint, and Surface.card gets left>0 as its last argument.
            int buffTint = left > 0L ? -9120102 : -9449251;
            Surface.card(g, rx, by, rw, BUFF_H, buffTint, 0f, left > 0L);
            // Text leaves room for the 74-pixel button and its padding.
            int textW = rw - 8 - 74 - 8 - 8;
            Layout.drawLeft(g, f_96547_, Component.m_237115_(buff.translationKey()), rx + 8, by + 5, textW,
                    left > 0L ? 7657114 : 15331830);
            // A running buff shows its remaining duration; an idle one shows its price and
            // description.
            Component sub = left > 0L
                    ? Component.m_237110_("company.velvarix.buff_left", Units.duration(left))
                    : Component.m_237110_("company.velvarix.buff_price",
                            Units.grouped(buff.price()), Component.m_237115_(buff.descriptionKey()));
            Layout.drawLeft(g, f_96547_, sub, rx + 8, by + 17, textW, 10334400);
        }
        // The ledger under the buffs, scrolled with the wheel.
        int logTop = buffTop(buffs.length) + 4;
        FCScreenStyle.header(g, f_96547_, Component.m_237115_("company.velvarix.ledger_title"), rx, logTop, rw);
        int rowY = logTop + 14;
        int stride = 11;
        // Rows are 11 pixels apart; none fit when the buffs already reach bodyBottom.
        int rows = Math.max(0, (bodyBottom - rowY) / stride);
        if (t.ledger().isEmpty()) {
            Layout.drawWrapped(g, f_96547_, Component.m_237115_("company.velvarix.ledger_empty"), rx, rowY, rw, 2,
                    7110545);
        }
        // Clamps to at least 0 and at most size-rows, so the last page is full: 20 entries with 6
        // rows allow scroll 0 to 14.
        ledgerScroll = Math.max(0, Math.min(ledgerScroll, t.ledger().size() - rows));
        // Saved for m_6050_, which scrolls the ledger only for pointers at or right of ledgerX and
        // at or below ledgerTop.
        ledgerTop = rowY;
        ledgerX = rx;
        for (int i = 0; i < rows && i + ledgerScroll < t.ledger().size(); i++) {
            S2CCompany.Ledger row = t.ledger().get(i + ledgerScroll);
            int ly = rowY + i * stride;
            // The sign is written out and the grouped absolute amount follows; zero shows as +0.
            Component amount = Component.m_237113_((row.amount() >= 0L ? "+" : "-")
                    + Units.grouped(Math.abs(row.amount())));
            // drawRight returns the amount's width, which narrows the description to its left by
            // that plus 6.
            int aw = Layout.drawRight(g, f_96547_, amount, rx + rw, ly, 70, row.amount() >= 0L ? 7657114 : 15758207);
            Layout.drawLeft(g, f_96547_, ledgerLine(row), rx, ly, rw - aw - 6, 10334400);
        }
    }

    /** A ledger entry's description, prefixed with who made it when known. */
    private static Component ledgerLine(S2CCompany.Ledger row) {
        String why = row.why();
        Component what;
        // A "pay:" entry passes the rest of the string as the argument, so "pay:X" gives the pay
        // text with X.
        if (why.startsWith("pay:")) {
            what = Component.m_237110_("company.velvarix.ledger.pay", why.substring(4));
        } else if (why.startsWith("buff:")) {
            // A "buff:" entry looks up the id after the prefix; an unknown id shows "?".
            ClanBuff buff = ClanBuff.byId(why.substring(5));
            what = Component.m_237110_("company.velvarix.ledger.buff",
                    buff == null ? Component.m_237113_("?") : Component.m_237115_(buff.translationKey()));
        } else {
            // Any other reason is used as the suffix of a ledger translation key.
            what = Component.m_237115_("company.velvarix.ledger." + why);
        }
        // Entries with an empty who get no name prefix.
        if (row.who().isEmpty()) return what;
        return Component.m_237113_(row.who() + ": ").m_7220_(what);
    }

    /** The captain's tax picks; a pick of the current rate sends nothing. */
    private boolean clickTreasury(double mx, double my) {
        S2CCompany s = state();
        // Only the captain's clicks on the treasury tab are handled here.
        if (s == null || shown(s) != View.TREASURY || !s.captain) return false;
        int x = panelX + PAD;
        int ty = taxY();
        // Only the tax row's 16-pixel band is tested.
        if (my < ty || my >= ty + 16) return false;
        for (int i = 0; i < TAX_STEPS.length; i++) {
            int cx = x + 96 + i * 36;
            if (mx >= cx && mx < cx + 32) {
                // Clicking the current rate is consumed without sending anything.
                if (s.treasury.taxPercent() != TAX_STEPS[i]) {
                    command("fc company tax " + TAX_STEPS[i]);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets get the click first; then, for button 0 only, the crew, style and treasury
        // handlers run in that order until one uses it.
        if (super.m_6375_(mx, my, button)) return true;
        return button == 0 && (clickCrew(mx, my) || clickStyle(mx, my) || clickTreasury(mx, my));
    }

    private static String compact(long value) {
        // Below 10000 the number is printed as is, so 9999 stays "9999".
        if (value < 10000L) return String.valueOf(value);
        return Units.compact(value).getString();
    }

    /**
     * Handles the wheel by tab: the ladder moves 30 pixels per notch, lists one row, the ledger
     * one row when the pointer is over it, and otherwise the roster one row when the pointer is
     * left of the crew plate's right edge. Only the sign of delta is used, and every path returns
     * true.
     */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        S2CCompany s = state();
        if (s != null && shown(s) == View.RANKS) {
            // Only the lower bound is applied here; ranks() clamps the upper bound on the next
            // draw.
            rankScroll = Math.max(0, rankScroll - (int) Math.signum(delta) * 30);
            return true;
        }
        if (s != null && listView(shown(s))) {
            int before = listScroll;
            // Lists are clamped at once because rebuild() positions the row buttons from
            // listScroll.
            listScroll = Layout.clampScroll(listScroll - (int) Math.signum(delta), entries(s).size(), visibleRows());
            // The row buttons move with the list, so they are rebuilt.
            if (listScroll != before) rebuild();
            return true;
        }
        if (s != null && shown(s) == View.TREASURY && mx >= ledgerX && my >= ledgerTop) {
            ledgerScroll = Math.max(0, ledgerScroll - (int) Math.signum(delta));
            return true;
        }
        // The roster scroll is bounded below here and above by crew()'s clamp.
        if (mx < crewX + crewW) {
            scroll = Math.max(0, scroll - (int) Math.signum(delta));
        }
        return true;
    }

    /** Where the ledger was last drawn, for the wheel. */
    private int ledgerTop = Integer.MAX_VALUE;
    /**
     * Both start at Integer.MAX_VALUE, so the ledger wheel test fails until treasury() has drawn
     * it.
     */
    private int ledgerX = Integer.MAX_VALUE;

    /** Rebuild the widgets when the company state they were built from has changed. */
    @Override
    public void m_86600_() {
        S2CCompany s = state();
        // No rebuild while no state exists.
        if (s == null) return;
        // The rebuild is skipped only when built is set, enrollment is unchanged, the social()
        // hash matches, and either no style tab was built or the server style still equals
        // draftFrom.
        if (built && builtEnrolled == s.enrolled && builtSocial == social(s)
                && (draftFrom == null || Arrays.equals(draftFrom, s.style))) {
            return;
        }
        rebuild();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
