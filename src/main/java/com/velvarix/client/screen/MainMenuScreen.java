package com.velvarix.client.screen;

import com.velvarix.VelvaRixSettings;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientCompany;
import com.velvarix.client.ClientFishPass;
import com.velvarix.client.ClientFriends;
import com.velvarix.client.ClientPacketHandler;
import com.velvarix.client.ClientPass;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ClientSea;
import com.velvarix.client.ClientSkills;
import com.velvarix.client.ClientStreams;
import com.velvarix.client.FCKeys;
import com.velvarix.client.Tutorial;
import com.velvarix.client.sound.UiSound;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.KeyCap;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.item.FishingRodItem;
import com.velvarix.location.FishingLocation;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SCinema;
import com.velvarix.registry.FCItems;
import com.velvarix.ship.CaptainPath;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * The main menu: every tool lives on one of the shelves down the side,
 * chosen from the sidebar or found by search, and opened by a click or by
 * its own key binding.
 */
@OnlyIn(Dist.CLIENT)
public class MainMenuScreen extends Screen implements VelvaRixScreen {

    /** Title gold. */
    private static final int GOLD = 0xFFF2C75C;
    /** Notification badge red. */
    private static final int BADGE = 0xFFE0482A;

    /**
     * One door on the menu.
     *
     * @param key   the binding that opens it straight from the menu, or null
     * @param badge how many things inside the door are waiting (0 = none),
     *              evaluated every frame
     */
    private record Tile(String id, Supplier<ItemStack> icon, KeyMapping key,
                        int tint, Runnable open, IntSupplier badge) {
        Component title() {
            return Component.m_237115_("menu.velvarix.tile." + id);
        }

        Component about() {
            return Component.m_237115_("menu.velvarix.tile." + id + ".about");
        }
    }

    /** A labelled shelf on the left rail. */
    private record Section(String id, int tint, List<Tile> tiles) {
        Component title() {
            return Component.m_237115_("menu.velvarix.section." + id);
        }

        int waiting() {
            int n = 0;
            // This is summed from the suppliers on every call, so the count is live each frame.
            for (Tile tile : tiles) n += tile.badge().getAsInt();
            return n;
        }
    }

    /** A flattened search hit: the tile and the shelf it came from. */
    private record Pick(Tile tile, Section section) {
    }

    /** Clickable pixels and what they do. */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean in(double mx, double my) {
            // Half-open bounds: x + w and y + h fall outside, so adjoining boxes never both match.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final List<Section> sections = new ArrayList<>();
    private final List<Hit> hits = new ArrayList<>();
    private long openedAt;
    private EditBox search;
    private String query = "";
    /** True between the slash key opening the search and its typed '/' arriving. */
    private boolean skipSlash;

    /**
     * The open shelf persists for the session.
     */
    private static int tab;

    public MainMenuScreen() {
        super(Component.m_237115_("menu.velvarix.title"));
    }

    private Screen self() {
        return this;
    }

    /** Rebuilds the shelves. Badge counts are read fresh every frame. */
    private void build() {
        sections.clear();
        Minecraft mc = Minecraft.m_91087_();
        sections.add(new Section("fishing", 0x4FC3F7, List.of(
                new Tile("rig", () -> new ItemStack(FCItems.ROD_DRIFTWOOD.get()), FCKeys.OPEN_RIG,
                        0x4FC3F7, this::openRig, () -> 0),
                new Tile("journal", () -> new ItemStack(FCItems.JOURNAL.get()), FCKeys.OPEN_JOURNAL,
                        0x4FC3F7, () -> ClientPacketHandler.openJournal(), () -> 0),
                new Tile("skills", () -> new ItemStack(FCItems.TALENT_SCROLL.get()), FCKeys.OPEN_SKILLS,
                        0x4FC3F7, ClientSkills::open, () -> 0),
                new Tile("pond", () -> new ItemStack(Items.f_42459_), null,
                        0x4FC3F7, () -> mc.m_91152_(new PondScreen(self())), () -> 0),
                new Tile("handbook", () -> new ItemStack(Items.f_42517_), FCKeys.OPEN_HANDBOOK,
                        0x4FC3F7, () -> mc.m_91152_(new HandbookScreen()), () -> 0),
                new Tile("howto", () -> new ItemStack(Items.f_42750_), null,
                        0x4FC3F7, () -> mc.m_91152_(new HowToPlayScreen(self())), () -> 0))));
        sections.add(new Section("world", 0x7FD8A0, List.of(
                new Tile("harbour", () -> new ItemStack(FCItems.COMPASS.get()), FCKeys.OPEN_HARBOUR,
                        0x7FD8A0, this::openHarbour, () -> 0),
                new Tile("captain", () -> new ItemStack(FCItems.HELM_ITEM.get()), null,
                        0x7FD8A0, () -> mc.m_91152_(new CaptainPathScreen(self())), () -> 0),
                new Tile("story", () -> new ItemStack(Items.f_42614_), null,
                        0x7FD8A0, () -> mc.m_91152_(new StoryScreen(self())), () -> 0),
                new Tile("map", () -> new ItemStack(Items.f_42573_), FCKeys.OPEN_MAP,
                        0x7FD8A0, this::openMap, () -> 0),
                new Tile("chronicle", () -> new ItemStack(FCItems.SHIP_LOG.get()), null,
                        0x7FD8A0, () -> mc.m_91152_(new ChronicleScreen(self())), () -> 0),
                new Tile("craft", () -> new ItemStack(Items.f_41960_), null,
                        0x7FD8A0, () -> mc.m_91152_(new ExpeditionScreen(self())), () -> 0),
                new Tile("prologue", () -> new ItemStack(Items.f_151059_), null,
                        0x7FD8A0, () -> {
                    // Asks the server to play the prologue, then closes the menu.
                    FCNetwork.toServer(new C2SCinema(2, "prologue", 0, 0, 0));
                    // The menu closes right after the request is sent.
                    mc.m_91152_(null);
                }, () -> 0))));
        sections.add(new Section("sea", 0x5AB4E6, List.of(
                new Tile("seamap", () -> new ItemStack(Items.f_42676_), null,
                        0x5AB4E6, () -> mc.m_91152_(new SeaMapScreen()), () -> 0),
                new Tile("events", () -> new ItemStack(Items.f_42713_), null,
                        0x5AB4E6, () -> mc.m_91152_(new SeaEventsScreen(self())), () -> 0),
                new Tile("ship", () -> new ItemStack(Items.f_42453_), null,
                        0x5AB4E6, () -> mc.m_91152_(new ShipViewScreen(self(), ShipViewScreen.Mode.OWN)), () -> 0),
                new Tile("searules", () -> new ItemStack(Items.f_42715_), null,
                        0x5AB4E6, () -> mc.m_91152_(new HowToPlayScreen(self())), () -> 0))));
        List<Tile> people = new ArrayList<>(List.of(
                new Tile("friends", () -> new ItemStack(Items.f_42502_), null,
                        0xCFBBFF, () -> mc.m_91152_(new FriendsScreen(self())), () -> ClientFriends.incoming().size()),
                new Tile("players", () -> new ItemStack(Items.f_42680_), null,
                        0xCFBBFF, () -> mc.m_91152_(new PlayersScreen(self())), () -> 0),
                new Tile("clan", () -> new ItemStack(Items.f_42660_), null,
                        0xCFBBFF, ClientCompany::open, () -> 0),
                new Tile("guests", () -> new ItemStack(Items.f_42342_), null,
                        0xCFBBFF, () -> mc.m_91152_(new GuestsScreen(self())), () -> 0),
                new Tile("streams", () -> new ItemStack(Items.f_42545_), null,
                        0xCFBBFF, () -> mc.m_91152_(new StreamsScreen(self())), () -> ClientStreams.live().size())));
        // Operators (permission level 2) also get the commands tile.
        if (mc.f_91074_ != null && mc.f_91074_.m_20310_(2)) {
            people.add(new Tile("actions", () -> new ItemStack(Items.f_42116_), null,
                    0xCFBBFF, () -> mc.m_91152_(new CommandsScreen(self())), () -> 0));
        }
        sections.add(new Section("people", 0xCFBBFF, people));
        sections.add(new Section("hero", 0xF0A0C8, List.of(
                new Tile("character", () -> new ItemStack(Items.f_42408_), FCKeys.OPEN_CHARACTER,
                        0xF0A0C8, () -> mc.m_91152_(new CharacterScreen()), () -> 0),
                new Tile("profile", () -> new ItemStack(Items.f_42476_), null,
                        0xF0A0C8, () -> mc.m_91152_(new ProfileScreen(self())), () -> 0),
                new Tile("daily", () -> new ItemStack(Items.f_42009_), null,
                        0xF0A0C8, () -> mc.m_91152_(new DailyScreen(self())),
                        () -> ClientProgress.get().dailyReady(System.currentTimeMillis()) ? 1 : 0),
                new Tile("pass", () -> new ItemStack(Items.f_42686_), FCKeys.OPEN_PASS,
                        0xF0A0C8, ClientPass::open, ClientPass::waiting),
                new Tile(VelvaRixSettings.hideHints ? "hints_off" : "hints_on",
                        () -> new ItemStack(Items.f_42778_), null, 0xF0A0C8, this::toggleHints, () -> 0),
                new Tile("settings", () -> new ItemStack(Items.f_42351_), null,
                        0xF0A0C8, () -> mc.m_91152_(new VelvaRixOptionsScreen(self())), () -> 0))));
        sections.add(new Section("server", 0xF2C75C, List.of(
                new Tile("auction", () -> new ItemStack(Items.f_42777_), null,
                        0xF2C75C, AuctionScreen::open, () -> 0),
                new Tile("armory", () -> new ItemStack(Items.f_42383_), null,
                        0xF2C75C, () -> mc.m_91152_(QuartermasterScreen.remote()), () -> 0),
                new Tile("fishpass", () -> new ItemStack(Items.f_42716_), FCKeys.OPEN_FISHPASS,
                        0xF2C75C, ClientFishPass::open, () -> 0),
                new Tile("tablet", () -> new ItemStack(FCItems.TABLET.get()), FCKeys.OPEN_TABLET,
                        0xF2C75C, ClientPacketHandler::openTablet, () -> 0),
                new Tile("support", () -> new ItemStack(Items.f_42616_), null,
                        0xF2C75C, () -> mc.m_91152_(new SupportGuideScreen(self())), () -> 0))));
        // The shelf index is static and outlives this screen, so it is clamped here before
        // anything calls sections.get(tab). The clamp keeps it valid even if a later build
        // produces fewer shelves.
        tab = Mth.m_14045_(tab, 0, sections.size() - 1);
    }

    /**
     * Flips the hint setting, saves it and rebuilds the shelves so the
     * tile shows the new state.
     */
    private void toggleHints() {
        // The settings are loaded before they are flipped, so the value being toggled and saved is
        // the stored one.
        VelvaRixSettings.ensureLoaded();
        VelvaRixSettings.hideHints = !VelvaRixSettings.hideHints;
        VelvaRixSettings.flush();
        // The hint tile's id depends on the setting, so the shelves have to be rebuilt for the
        // tile to change its title and about text.
        build();
    }

    /**
     * Opens the rig for the rod in the main hand. Without one, closes the
     * menu and says a rod is needed.
     */
    private void openRig() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_21205_().m_41720_() instanceof FishingRodItem) {
            mc.m_91152_(new RigScreen());
            // Opening the rig retires the rig hint.
            Tutorial.markRigOpened();
            return;
        }
        mc.m_91152_(null);
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(
                    Component.m_237115_("message.velvarix.rig_needs_rod").m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /**
     * At sea the harbour key opens travel; ashore, the harbour.
     */
    private void openHarbour() {
        Minecraft mc = Minecraft.m_91087_();
        if (ClientSea.atSea()) {
            mc.m_91152_(new TravelScreen());
        } else {
            mc.m_91152_(new HarbourScreen());
        }
    }

    /**
     * Ashore and not aboard a ship, the harbour map; otherwise the sea map.
     */
    private void openMap() {
        Minecraft mc = Minecraft.m_91087_();
        if (!ClientSea.atSea() && ClientSea.aboard() == null) {
            mc.m_91152_(new HarbourMapScreen());
        } else {
            mc.m_91152_(new SeaMapScreen());
        }
    }

    /** Margin scales with width. */
    private int margin() {
        // For example, a width of 480 gives 10; the margin is clamped to 8–20.
        return Mth.m_14045_(f_96543_ / 48, 8, 20);
    }

    private int sideW() {
        // For example, a width of 640 gives 139 px, within the 118–168 clamp.
        return Mth.m_14045_(Math.round(f_96543_ / 4.6F), 118, 168);
    }

    /** Body top: clears the chrome bar. */
    private int bodyTop() {
        // The header panel ends at y 50 (8 + 42), so the body starts 8 px below it.
        return 58;
    }

    private int bodyBottom() {
        return f_96544_ - 22;
    }

    private int contentX() {
        return margin() + sideW() + 8;
    }

    private int contentW() {
        return f_96543_ - contentX() - margin();
    }

    @Override
    protected void m_7856_() {
        // Init runs again on every resize. The zero check makes the open sound and the entrance
        // timer fire only once per screen instance, while the shelves and search box are rebuilt
        // each time.
        if (openedAt == 0L) {
            openedAt = System.currentTimeMillis();
            UiSound.play(UiSound.OPEN);
        }
        build();
        // The field takes a third of the pane, clamped to 90–170 px.
        int fieldW = Mth.m_14045_(contentW() / 3, 90, 170);
        int fx = contentX() + contentW() - fieldW;
        search = new EditBox(f_96547_, fx + 14, bodyTop() + 5, fieldW - 18, 10,
                Component.m_237115_("menu.velvarix.search_hint"));
        search.m_94182_(false);
        search.m_94199_(32);
        // The box is recreated on every init, so the current query is put back into it; otherwise
        // a resize would silently end a search.
        search.m_94144_(query);
        search.m_94202_(0xFFE9F1F6);
        search.m_257771_(Component.m_237115_("menu.velvarix.search_hint").m_130938_(s -> s.m_178520_(0x6C7F91)));
        // The animation restarts only when the text really changes, so setting the box to the
        // value it already holds does not replay it.
        search.m_94151_(text -> {
            if (!text.equals(query)) {
                query = text;
                openedAt = System.currentTimeMillis();
            }
        });
        m_142416_(search);
    }

    /** True while a search is filtering the board. */
    private boolean searching() {
        return !query.isBlank();
    }

    /** Tiles shown in the content pane: this shelf, or every door whose name matches. */
    private List<Pick> picks() {
        List<Pick> out = new ArrayList<>();
        if (!searching()) {
            Section open = sections.get(tab);
            for (Tile tile : open.tiles()) out.add(new Pick(tile, open));
            return out;
        }
        // The query and the texts are lower-cased with the ROOT locale, so matching does not
        // depend on the player's locale rules.
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);
        for (Section section : sections) {
            // A query naming the shelf opens the whole shelf.
            String shelf = section.title().getString().toLowerCase(java.util.Locale.ROOT);
            for (Tile tile : section.tiles()) {
                // The description is searched too, so a word from the about text finds the tile.
                String text = (tile.title().getString() + " " + tile.about().getString())
                        .toLowerCase(java.util.Locale.ROOT);
                // Every tile on a shelf whose title contains the query is included, even if the
                // tile text itself does not match.
                if (text.contains(q) || shelf.contains(q)) out.add(new Pick(tile, section));
            }
        }
        return out;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Hit boxes are rebuilt on every frame from what was drawn, so clicks always match the
        // last frame's layout.
        hits.clear();
        Surface.scrim(g, f_96543_, f_96544_, 0xFF6FD0DD);
        waves(g);
        header(g, mouseX, mouseY);
        sidebar(g, mouseX, mouseY);
        content(g, mouseX, mouseY);
        footer(g);
        // The widgets (the search box) are drawn last, on top of the custom panels.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** A faint tide below everything: this menu always faces the water. */
    private void waves(GuiGraphics g) {
        // The modulo keeps the millisecond count small enough for float precision, at the price of
        // a jump in the waves every 100 seconds.
        float t = (System.currentTimeMillis() % 100000L) / 1000.0F;
        for (int band = 0; band < 3; band++) {
            int base = f_96544_ - 46 + band * 14;
            // The band alphas are 12, 17 and 22, so the lower bands read slightly stronger.
            int colour = ((12 + band * 5) << 24) | 0x4FC3F7;
            for (int x = 0; x < f_96543_; x += 2) {
                // Each band has its own speed (0.6, 0.8, 1.0) and a phase offset, so the bands
                // never move in step; the swing is ±3 px.
                int y = base + Math.round(Mth.m_14031_(x * 0.03F + t * (0.6F + band * 0.2F) + band) * 3.0F);
                g.m_280509_(x, y, x + 2, f_96544_, colour);
            }
        }
    }

    /** Top bar: who you are, your money, and the help button. */
    private void header(GuiGraphics g, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        int m = margin();
        int x = m;
        int y = 8;
        int w = f_96543_ - 2 * m;
        int h = 42;
        Surface.panel(g, x, y, w, h);
        // A sliver of the active shelf's colour along the top edge.
        int tint = 0xFF000000 | sections.get(tab).tint();
        g.m_280024_(x + 3, y + 2, x + w - 3, y + 12, Ink.alpha(tint, 0.1F), 0);

        int face = 26;
        int fx = x + 10;
        int fy = y + (h - face) / 2;
        g.m_280509_(fx - 2, fy - 2, fx + face + 2, fy + face + 2, 0xFFA87A22);
        g.m_280509_(fx - 1, fy - 1, fx + face + 1, fy + face + 1, 0xFF04070A);
        if (mc.f_91074_ != null) {
            PlayerFaceRenderer.m_280354_(g, mc.f_91074_.m_108560_(), fx, fy, face);
        }
        int tx = fx + face + 10;
        // Tracked small caps above the name.
        Layout.tracked(g, f_96547_, Component.m_237113_(Component.m_237115_("menu.velvarix.title")
                .getString().toUpperCase(java.util.Locale.ROOT)), tx, y + 9, 160, 0xFF6FD0DD, 1);
        String name = mc.f_91074_ == null ? "" : mc.f_91074_.m_36316_().getName();
        // The name is drawn large.
        Layout.display(g, f_96547_, Component.m_237113_(name), tx, y + 21, 1.5F, 0xFFE9F1F6, 0);
        int after = tx + Layout.displayWidth(f_96547_, Component.m_237113_(name), 1.5F) + 10;

        PlayerProgress progress = ClientProgress.get();

        // Money first, anchored to the right edge so the chips can take
        // whatever room is left without ever colliding with it.
        int right = x + w - 10;
        int pw = Icons.walletWidth(f_96547_, progress.premium(), true) + 12;
        int cw = Icons.walletWidth(f_96547_, progress.coins(), false) + 12;
        int py = y + (h - 16) / 2;
        purse(g, right - pw, py, pw, progress.premium(), true, 0xFFE58CFF);
        // The coin purse sits 6 px left of the premium purse, which is anchored to the right edge.
        purse(g, right - pw - 6 - cw, py, cw, progress.coins(), false, 0xFFF5C542);

        // The class name of your boat's hull.
        int hull = progress.ship().tier(ShipUpgrade.HULL);
        Component ship = Component.m_237110_("menu.velvarix.chip_ship",
                Component.m_237115_(ShipUpgrade.hullClassKey(hull)));
        Component caught = Component.m_237110_("menu.velvarix.chip_species", progress.uniqueSpecies());
        // Help sits left of the purses when there is room beside the name.
        Component help = Component.m_237115_("menu.velvarix.howto");
        int hw = f_96547_.m_92852_(help) + 16;
        int hx = right - pw - 6 - cw - 10 - hw;
        int hy = py;
        // The help button is drawn only if it clears the name by more than 10 px.
        boolean helpRoom = hx > after + 10;
        if (helpRoom) {
            boolean over = mouseX >= hx && mouseX < hx + hw && mouseY >= hy && mouseY < hy + 16;
            Surface.plate(g, hx, hy, hw, 16, over ? Ink.alpha(GOLD, 0.3F) : Ink.alpha(GOLD, 0.12F));
            Surface.keyline(g, hx, hy, hw, 16, over ? GOLD : Ink.alpha(GOLD, 0.55F));
            g.m_280614_(f_96547_, help, hx + 8, hy + 4, over ? 0xFFFFFFFF : GOLD, false);
            hits.add(new Hit(hx, hy, hw, 16, () ->
                    Minecraft.m_91087_().m_91152_(new HowToPlayScreen(self()))));
        }

        // Chips only fill the space that is theirs.
        int chipsRight = (helpRoom ? hx : right - pw - 6 - cw) - 8;
        int cx = after;
        int shipW = Layout.widthOf(f_96547_, ship, 120) + 10;
        // The species chip is tried only after the ship chip fits, so it never appears alone.
        if (cx + shipW <= chipsRight) {
            cx += Surface.chip(g, f_96547_, ship, cx, y + 24, 0xFF6FD0DD) + 4;
            int caughtW = Layout.widthOf(f_96547_, caught, 120) + 10;
            if (cx + caughtW <= chipsRight) Surface.chip(g, f_96547_, caught, cx, y + 24, 0xFF74D69A);
        }
    }

    /** A small recessed money box: coin glyph + figures, as one surface. */
    private void purse(GuiGraphics g, int x, int y, int w, long amount, boolean premium, int colour) {
        Surface.well(g, x, y, w, 16);
        Icons.wallet(g, f_96547_, amount, premium, x + 6, y + 4, colour);
    }

    /** The left rail: the shelves, their badges and the current goal. */
    private void sidebar(GuiGraphics g, int mouseX, int mouseY) {
        int m = margin();
        int x = m;
        int y = bodyTop();
        int w = sideW();
        int h = bodyBottom() - bodyTop();
        Surface.panel(g, x, y, w, h);
        Layout.tracked(g, f_96547_, Component.m_237115_("menu.velvarix.shelves"), x + 10, y + 8, w - 20, 0xFF6C7F91, 1);

        // The goal card is a fixed footer; the shelves share what is above it.
        int goalH = 56;
        int listTop = y + 20;
        int listBottom = y + h - goalH - 10;
        // The shelves share the space above the goal card evenly, clamped to 16–26 px each. For
        // example, 200 px and 6 shelves give 33, clamped to 26. Math.max guards against dividing
        // by zero when there are no shelves.
        int rowH = Mth.m_14045_((listBottom - listTop) / Math.max(1, sections.size()), 16, 26);
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            int ry = listTop + i * rowH;
            int rx = x + 5;
            int rw = w - 10;
            int rh = rowH - 2;
            // While searching, no shelf is shown as active, even though tab still holds the last
            // one.
            boolean on = i == tab && !searching();
            boolean over = mouseX >= rx && mouseX < rx + rw && mouseY >= ry && mouseY < ry + rh;
            int tint = 0xFF000000 | section.tint();
            if (on) {
                // The active shelf is raised.
                Surface.card(g, rx, ry, rw, rh, tint, 1.0F, true);
                g.m_280509_(rx, ry + 2, rx + 2, ry + rh - 2, tint);
            } else if (over) {
                Surface.plate(g, rx, ry, rw, rh, Ink.alpha(tint, 0.1F));
                Surface.keyline(g, rx, ry, rw, rh, Ink.alpha(tint, 0.35F));
            }
            // The shelf's first tile icon stands for the shelf.
            int iconY = ry + (rh - 16) / 2;
            if (!section.tiles().isEmpty()) {
                // Item art is 16 px, so rows shorter than 18 px fall back to the dot.
                if (rh >= 18) {
                    g.m_280480_(section.tiles().get(0).icon().get(), rx + 6, iconY);
                } else {
                    // Too short to draw an item: a dot is the fallback.
                    g.m_280509_(rx + 8, ry + rh / 2 - 2, rx + 12, ry + rh / 2 + 2, tint);
                }
            }
            int waiting = section.waiting();
            // Badge width is measured from the count capped at two digits.
            int badgeW = waiting > 0 ? Math.max(11, f_96547_.m_92895_(String.valueOf(Math.min(99, waiting))) + 6) : 0;
            Layout.drawLeft(g, f_96547_, section.title(), rx + 27, ry + (rh - 8) / 2, rw - 33 - badgeW,
                    on || over ? 0xFFFFFFFF : 0xFF9DB0C0);
            if (waiting > 0) {
                badge(g, rx + rw - badgeW - 4, ry + (rh - 10) / 2, waiting);
            }
            int index = i;
            // The index is copied so that each lambda captures its own row.
            hits.add(new Hit(rx, ry, rw, rh, () -> select(index)));
        }

        // Your current goal rides at the foot of the rail; a click opens
        // the captain's path.
        int gy = y + h - goalH - 6;
        int gx = x + 6;
        int gw = w - 12;
        boolean over = mouseX >= gx && mouseX < gx + gw && mouseY >= gy && mouseY < gy + goalH;
        Surface.card(g, gx, gy, gw, goalH, GOLD, over ? 1.0F : 0.0F, false);
        PlayerProgress progress = ClientProgress.get();
        List<FishingLocation> route = CaptainPath.route();
        int freed = 0;
        for (FishingLocation water : route) {
            if (progress.isLiberated(water.id())) freed++;
        }
        FishingLocation next = CaptainPath.current(progress);
        Component count = Component.m_237113_(freed + "/" + route.size());
        int countW = f_96547_.m_92852_(count);
        Layout.tracked(g, f_96547_, Component.m_237115_("menu.velvarix.goal_title"),
                gx + 7, gy + 6, gw - 20 - countW, GOLD, 1);
        g.m_280614_(f_96547_, count, gx + gw - 7 - countW, gy + 6, 0xFFE9F1F6, false);
        // An empty route shows an empty meter rather than dividing by zero.
        Surface.meter(g, gx + 7, gy + 18, gw - 14, 5, route.isEmpty() ? 0 : (float) freed / route.size(), GOLD);
        Component then = next == null
                ? Component.m_237115_("menu.velvarix.goal_all")
                : Component.m_237110_("menu.velvarix.goal_next", Component.m_237115_(next.nameKey()));
        // Two lines, so a long water name never runs under the next panel.
        Layout.drawWrapped(g, f_96547_, then, gx + 7, gy + 28, gw - 14, 2, over ? 0xFFFFFFFF : 0xFF9DB0C0);
        hits.add(new Hit(gx, gy, gw, goalH, () ->
                Minecraft.m_91087_().m_91152_(new CaptainPathScreen(self()))));
    }

    /** Switches shelf, clearing any search, and replays the entrance animation. */
    private void select(int index) {
        // Picking a shelf ends any search first; otherwise the pane would keep showing search
        // hits.
        if (searching()) {
            query = "";
            if (search != null) search.m_94144_("");
        }
        // The entrance animation restarts only on a real change of shelf.
        if (tab != index) {
            tab = index;
            openedAt = System.currentTimeMillis();
        }
    }

    /** The active shelf, or the hits of the current search. */
    private void content(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentX();
        int y = bodyTop();
        int w = contentW();
        int h = bodyBottom() - bodyTop();
        Surface.panel(g, x, y, w, h);

        // The tint comes from the last open shelf even while searching.
        Section open = sections.get(tab);
        int tint = 0xFF000000 | open.tint();
        // The search box sits in the shelf header.
        int fieldW = Mth.m_14045_(w / 3, 90, 170);
        int fx = x + w - fieldW - 8;
        // The box is moved every frame, so its position follows this layout rather than the one
        // computed at init.
        if (search != null) {
            search.m_252865_(fx + 16);
            search.m_253211_(y + 9);
            search.m_93674_(fieldW - 20);
        }
        Surface.well(g, fx, y + 5, fieldW, 16);
        if (search != null && search.m_93696_()) Surface.focus(g, fx, y + 5, fieldW, 16, 0xFF6FD0DD);
        // A hand-drawn magnifier.
        magnifier(g, fx + 5, y + 9, search != null && search.m_93696_() ? 0xFF6FD0DD : 0xFF6C7F91);

        List<Pick> picks = picks();
        int titleW = w - fieldW - 30;
        if (searching()) {
            Layout.display(g, f_96547_, Component.m_237110_("menu.velvarix.found", picks.size()),
                    x + 12, y + 8, 1.5F, 0xFFA8ECF3, 0);
            Layout.drawLeft(g, f_96547_, Component.m_237110_("menu.velvarix.found_about", query.trim()),
                    x + 12, y + 24, titleW, 0xFF6C7F91);
        } else {
            g.m_280509_(x + 12, y + 9, x + 15, y + 19, tint);
            Layout.display(g, f_96547_, open.title(), x + 20, y + 8, 1.5F, 0xFFE9F1F6, 0);
            Layout.drawLeft(g, f_96547_, Component.m_237115_("menu.velvarix.section." + open.id() + ".about"),
                    x + 12, y + 24, titleW, 0xFF9DB0C0);
        }
        Surface.rule(g, x + 10, y + 36, w - 20);

        int top = y + 44;
        int bottom = y + h - 8;
        if (picks.isEmpty()) {
            Surface.empty(g, f_96547_, Component.m_237115_("menu.velvarix.nothing_found"), x, top, w, bottom - top);
            return;
        }
        // Column count follows the available width.
        int inner = w - 20;
        // A 560 px pane leaves 540 inner, which gives 3 columns; 400 gives 2, and anything under
        // 300 gives 1.
        int cols = inner >= 520 ? 3 : inner >= 300 ? 2 : 1;
        int gap = 8;
        // For example, 540 inner with 3 columns and 8 px gaps gives (540 - 16) / 3 = 174 px per
        // column.
        int colW = (inner - gap * (cols - 1)) / cols;
        int rows = (picks.size() + cols - 1) / cols;
        // Rows share the height left after the gaps, clamped to 30–62. For example, a 220 px pane
        // with 6 picks in 2 columns gives 3 rows: (220 - 16) / 3 = 68, clamped to 62.
        int tileH = Mth.m_14045_((bottom - top - (rows - 1) * gap) / Math.max(1, rows), 30, 62);

        // Spare room under the grid gets the news card, except while searching.
        int used = rows * (tileH + gap) - gap;
        // The news card needs at least 64 px free below the grid.
        if (!searching() && bottom - top - used >= 64) {
            news(g, x + 10, top + used + gap + 4, inner, bottom - (top + used + gap + 4));
        }

        // A staggered rise of the tiles after opening or switching shelf.
        float entrance = Mth.m_14036_((System.currentTimeMillis() - openedAt) / 260.0F, 0, 1);
        for (int i = 0; i < picks.size(); i++) {
            Pick pick = picks.get(i);
            int col = i % cols;
            int row = i / cols;
            int sx = x + 10 + col * (colW + gap);
            int ty = top + row * (tileH + gap);
            // Tile height never drops below 30, so on a short pane the grid can overflow; rows
            // that would end more than 2 px past the bottom are not drawn and get no hit box.
            if (ty + tileH > bottom + 2) break;
            // Each tile starts 0.07 later than the one before, and the 1.6 factor lets all of them
            // finish before the 260 ms timer runs out. Tile 0 is fully up at entrance 0.625 (about
            // 163 ms); tile 5 at (1 + 0.35) / 1.6 ≈ 0.84 (about 219 ms).
            float local = Mth.m_14036_(entrance * 1.6F - i * 0.07F, 0, 1);
            // The lift counts down from 6 px to 0 as local goes from 0 to 1.
            int lift = Math.round((1.0F - local) * 6.0F);
            // Hover is tested against the lifted position, matching where the card is drawn this
            // frame.
            boolean hover = mouseX >= sx && mouseX < sx + colW && mouseY >= ty + lift && mouseY < ty + lift + tileH;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, lift, 0);
            tile(g, pick, sx, ty, colW, tileH, hover);
            g.m_280168_().m_85849_();
            // The hit box uses the lifted y as well, so a click lands on what is seen
            // mid-animation.
            hits.add(new Hit(sx, ty + lift, colW, tileH, pick.tile().open()));
        }
    }

    /**
     * News entries, each looked up under the {@code news.velvarix.} prefix.
     */
    private static final String[] NEWS = {"r41_economy", "r41_titans", "r41_isles", "r41_sea"};

    /** A quiet "what's new" card filling the space under the doors. */
    private void news(GuiGraphics g, int x, int y, int w, int h) {
        // The news card is capped at 150 px, however much room is free.
        h = Math.min(h, 150);
        Surface.card(g, x, y, w, h, GOLD, 0.0F, false);
        Layout.tracked(g, f_96547_, Component.m_237115_("menu.velvarix.news_title"), x + 10, y + 7, w - 20, GOLD, 1);
        int ly = y + 21;
        for (String key : NEWS) {
            List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237115_("news.velvarix." + key), w - 30);
            // An entry is skipped along with all later ones once its first two lines would not
            // fit.
            if (ly + Math.min(2, lines.size()) * 10 > y + h - 4) break;
            g.m_280509_(x + 12, ly + 3, x + 15, ly + 6, GOLD);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                g.m_280649_(f_96547_, lines.get(i), x + 20, ly, 0xFF9DB0C0, false);
                ly += 10;
            }
            ly += 4;
        }
    }

    /** A magnifying glass, drawn rather than typed. */
    private static void magnifier(GuiGraphics g, int x, int y, int colour) {
        g.m_280509_(x + 1, y, x + 5, y + 1, colour);
        g.m_280509_(x + 1, y + 5, x + 5, y + 6, colour);
        g.m_280509_(x, y + 1, x + 1, y + 5, colour);
        g.m_280509_(x + 5, y + 1, x + 6, y + 5, colour);
        g.m_280509_(x + 5, y + 5, x + 7, y + 7, colour);
        g.m_280509_(x + 6, y + 6, x + 8, y + 8, colour);
    }

    /** One door: icon, title, its key as a key cap, and its description. */
    private void tile(GuiGraphics g, Pick pick, int x, int y, int w, int h, boolean hover) {
        Tile tile = pick.tile();
        int tint = 0xFF000000 | tile.tint();
        // The card lifts when you point at it.
        Surface.card(g, x, y, w, h, tint, hover ? 1.0F : 0.0F, false);
        if (hover) Surface.sheen(g, x, y, w, h, tint, 0.8F);

        // The icon sits in its own well — it reads as a thing, not as text.
        // Item art is 16px; wells scale it by whole-ish multiples so the
        // pixels stay crisp.
        int well = h >= 46 ? 34 : h >= 36 ? 26 : 20;
        int wx = x + 7;
        int wy = y + (h - well) / 2;
        Surface.well(g, wx, wy, well, well);
        g.m_280024_(wx + 1, wy + well / 2, wx + well - 1, wy + well - 1, 0x00000000, Ink.alpha(tint, hover ? 0.35F : 0.18F));
        // Wells of 34, 26 and 20 px scale the 16 px art to 32, 24 and 16 px, leaving a 1–2 px
        // border.
        float scale = well >= 34 ? 2.0F : well >= 26 ? 1.5F : 1.0F;
        int px = Math.round(16 * scale);
        g.m_280168_().m_85836_();
        // The art is centred in the well before scaling; the translate is in unscaled pixels.
        g.m_280168_().m_252880_(wx + (well - px) / 2.0F, wy + (well - px) / 2.0F, 0);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280480_(tile.icon().get(), 0, 0);
        g.m_280168_().m_85849_();

        int tx = wx + well + 8;
        // The binding sits in the corner as a key you recognise at a glance.
        int keyW = 0;
        if (tile.key() != null) {
            Component cap = KeyCap.label(tile.key());
            keyW = KeyCap.width(f_96547_, cap) + 6;
            KeyCap.draw(g, f_96547_, x + w - keyW, y + 5, cap, tint);
        }

        // The description wraps under the title across the card's width.
        int aboutW = x + w - tx - 10;
        List<FormattedCharSequence> about = f_96547_.m_92923_(tile.about(), aboutW);
        // Description lines by card height: up to three, none below 30px.
        int lines = h >= 50 ? 3 : h >= 40 ? 2 : h >= 30 ? 1 : 0;
        // Outside its own shelf, or while searching, one line fewer.
        if (pick.section() != sections.get(tab) || searching()) lines = Math.min(lines, Math.max(0, lines - 1));
        // Title and description are centred as one block.
        int shown = Math.min(lines, about.size());
        // The block is the 8 px title, plus 3 px of spacing and 9 px per shown line when there are
        // any. With 2 lines: 8 + 3 + 18 = 29 px.
        int block = 8 + (shown > 0 ? 3 + shown * 9 : 0);
        // The block is never placed closer than 5 px to the top of the card.
        int titleY = y + Math.max(5, (h - block) / 2);
        Layout.drawLeft(g, f_96547_, tile.title(), tx, titleY, x + w - tx - 6 - keyW, hover ? 0xFFFFFFFF : 0xFFE9F1F6);
        for (int i = 0; i < Math.min(lines, about.size()); i++) {
            int ly = titleY + 11 + i * 9;
            // Only the last allowed line is rebuilt with an ellipsis, and only when the wrapped
            // text has more lines than can be shown.
            if (i == lines - 1 && about.size() > lines) {
                // The copy is longer than we can afford: end the last line
                // with an ellipsis.
                String rest = f_96547_.m_92834_(tile.about().getString().substring(
                        Math.min(tile.about().getString().length(), lineStart(tile.about().getString(), about, i))),
                        aboutW - f_96547_.m_92895_("…"));
                g.m_280056_(f_96547_, rest.stripTrailing() + "…", tx, ly, 0xFF6C7F91, false);
            } else {
                g.m_280649_(f_96547_, about.get(i), tx, ly, 0xFF6C7F91, false);
            }
        }

        // Search results name their home shelf in the corner.
        if (searching() && h >= 30) {
            Component shelf = pick.section().title();
            int sw = f_96547_.m_92852_(shelf);
            int sy = y + h - 11;
            g.m_280509_(x + w - sw - 14, sy + 3, x + w - sw - 10, sy + 7, 0xFF000000 | pick.section().tint());
            g.m_280614_(f_96547_, shelf, x + w - sw - 7, sy + 1, 0xFF6C7F91, false);
        } else if (hover) {
            // An arrow marks the hovered door.
            g.m_280056_(f_96547_, "›", x + w - 10, y + h / 2 - 4, tint, false);
        }

        // A badge on the well corner, drawn above the item.
        int badge = tile.badge().getAsInt();
        if (badge > 0) {
            g.m_280168_().m_85836_();
            // The badge is raised 300 in z so it draws over the item, which renders at a raised
            // depth.
            g.m_280168_().m_252880_(0, 0, 300);
            badge(g, wx + well - 6, wy - 4, badge);
            g.m_280168_().m_85849_();
        }
    }

    /** Counts the code units the first {@code line} wrapped lines consumed, so the last line can be elided. */
    private int lineStart(String text, List<FormattedCharSequence> lines, int line) {
        int at = 0;
        // Each wrapped line is rebuilt from its code points and its length is added. This assumes
        // the wrapped lines reproduce the source text in order, apart from the dropped spaces.
        for (int i = 0; i < line && i < lines.size(); i++) {
            StringBuilder b = new StringBuilder();
            lines.get(i).m_13731_((index, style, cp) -> {
                b.appendCodePoint(cp);
                return true;
            });
            at += b.length();
            // Wrapped lines drop the joining spaces; skip them.
            while (at < text.length() && text.charAt(at) == ' ') at++;
        }
        return at;
    }

    /** A small gently pulsing count badge. */
    private void badge(GuiGraphics g, int x, int y, int count) {
        // Counts above 99 show as "99+".
        String n = count > 99 ? "99+" : String.valueOf(count);
        // The badge is at least 11 px wide, so a single digit still sits in a block.
        int bw = Math.max(11, f_96547_.m_92895_(n) + 6);
        float pulse = 0.5F + 0.5F * Mth.m_14031_((System.currentTimeMillis() % 100000L) / 220.0F);
        // The halo's alpha pulses between 120 and 220 over roughly a 1.4 s cycle.
        g.m_280509_(x - 1, y - 1, x + bw + 1, y + 11, ((int) (120 + 100 * pulse) << 24) | 0xFF5A3C);
        g.m_280509_(x, y, x + bw, y + 10, BADGE);
        g.m_280056_(f_96547_, n, x + (bw - f_96547_.m_92895_(n)) / 2, y + 1, 0xFFFFFFFF, false);
    }

    private void footer(GuiGraphics g) {
        List<KeyCap.Part> parts = List.of(
                KeyCap.Part.key(FCKeys.OPEN_MENU), KeyCap.Part.text("menu.velvarix.foot_close"),
                KeyCap.Part.text(Component.m_237113_("  ")),
                // The shelf arrows are real keys and should read as keys.
                KeyCap.Part.cap(Component.m_237113_("←")), KeyCap.Part.cap(Component.m_237113_("→")),
                KeyCap.Part.text("menu.velvarix.foot_shelves"),
                KeyCap.Part.text(Component.m_237113_("  ")),
                KeyCap.Part.cap(Component.m_237113_("/")), KeyCap.Part.text("menu.velvarix.foot_search"),
                KeyCap.Part.text(Component.m_237113_("  ")),
                KeyCap.Part.cap(Component.m_237113_("Esc")), KeyCap.Part.text("menu.velvarix.foot_back"));
        // Full band, or nothing: a half-seen key cap is worse than none.
        int rw = KeyCap.rowWidth(f_96547_, parts);
        // If the footer row is wider than the screen minus 20 px, it is not drawn at all.
        if (rw > f_96543_ - 20) return;
        KeyCap.row(g, f_96547_, (f_96543_ - rw) / 2, f_96544_ - 17, parts, 0xFF6C7F91, 0xFF6FD0DD);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The widgets get the click first; if the search box takes it, no tile fires.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        // A click outside the box gives up its focus, so keys go back to shelf navigation.
        if (search != null && search.m_93696_() && !search.m_5953_(mouseX, mouseY)) {
            search.m_93692_(false);
        }
        if (button == 0) {
            // Hits are checked in drawing order, and the first match wins.
            for (Hit hit : hits) {
                if (hit.in(mouseX, mouseY)) {
                    UiSound.play(UiSound.CLICK);
                    hit.action().run();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        boolean typing = search != null && search.m_93696_();
        // While typing or filtering, Esc clears the search instead of closing the menu.
        if (key == GLFW.GLFW_KEY_ESCAPE && (typing || searching())) {
            query = "";
            if (search != null) {
                search.m_94144_("");
                search.m_93692_(false);
            }
            return true;
        }
        if (typing) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                List<Pick> found = picks();
                // Enter opens the first hit, which in search order is the first match on the
                // earliest shelf.
                if (!found.isEmpty()) found.get(0).tile().open().run();
                return true;
            }
            // While the box has focus, keys go to it, so tile bindings and arrows do not fire as
            // letters are typed.
            return search.m_7933_(key, scan, modifiers) || search.m_94204_() || super.m_7933_(key, scan, modifiers);
        }
        // Search is always one key away.
        if (key == GLFW.GLFW_KEY_SLASH || (key == GLFW.GLFW_KEY_F && m_96637_())) {
            if (search != null) {
                m_7522_(search);
                search.m_93692_(true);
                skipSlash = key == GLFW.GLFW_KEY_SLASH;
            }
            return true;
        }
        // The menu's own key toggles it closed.
        if (FCKeys.OPEN_MENU.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT
                || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
            boolean forward = key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_DOWN;
            // floorMod wraps in both directions: left on shelf 0 goes to the last shelf.
            select(Math.floorMod(tab + (forward ? 1 : -1), sections.size()));
            return true;
        }
        // Bindings are checked in shelf order, so if two tiles share a key, the first one wins.
        for (Section section : sections) {
            for (Tile tile : section.tiles()) {
                if (tile.key() != null && tile.key().m_90832_(key, scan)) {
                    UiSound.play(UiSound.CLICK);
                    tile.open().run();
                    return true;
                }
            }
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // The '/' that opened the search is not typed into it.
        if (skipSlash) {
            skipSlash = false;
            if (c == '/') return true;
        }
        // Typed characters only reach the search box while it has focus.
        if (search != null && search.m_93696_()) {
            return search.m_5534_(c, modifiers);
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // While searching, the wheel does nothing here, so scrolling does not change the hidden
        // shelf. Scrolling down (negative delta) moves forward.
        if (delta == 0 || searching()) return false;
        select(Math.floorMod(tab + (delta < 0 ? 1 : -1), sections.size()));
        return true;
    }

    @Override
    public boolean m_7043_() {
        // The menu does not pause the game.
        return false;
    }
}
