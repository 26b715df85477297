/*
 * Drives the client screens and the HUD in one running client session that shares a test server.
 * ClientKit supplies the Minecraft instance and the server-side player. Tests open screens
 * directly or through the same handlers that server packets run, click widgets found by their
 * label key, and then check both client state and server state. Several tests record drawn text by
 * subclassing GuiGraphics and overriding a draw call. The session is shared, so tests that change
 * config, window size, trust, guests, coins or the open screen set it back at the end or in
 * finally.
 */
package com.velvarix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.client.cinema.CinemaRecorder;
import com.velvarix.client.render.LabelOverlay;
import com.velvarix.combat.GearGate;
import com.velvarix.TestServer;
import com.velvarix.VelvaRixConfig;
import com.velvarix.client.screen.AdminScreen;
import com.velvarix.client.screen.CompanyScreen;
import com.velvarix.client.screen.ConfirmScreen;
import com.velvarix.client.screen.GraphicsSettingsScreen;
import com.velvarix.client.screen.MainMenuScreen;
import com.velvarix.client.screen.NpcDialogScreen;
import com.velvarix.client.screen.NpcEditScreen;
import com.velvarix.client.screen.StreamsScreen;
import com.velvarix.client.screen.TabletScreen;
import com.velvarix.client.screen.TravelScreen;
import com.velvarix.economy.Premium;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.island.IslandManager;
import com.velvarix.location.LocationManager;
import com.velvarix.net.s2c.S2CAdminData;
import com.velvarix.net.s2c.S2CAfk;
import com.velvarix.net.s2c.S2CNpc;
import com.velvarix.net.s2c.S2CTabletData;
import com.velvarix.npc.NpcScript;
import com.velvarix.registry.FCEntities;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The main screens' buttons and the HUD, in the live session before its first tick. */
class ClientScreensTest {

    @Test
    void tabletInviteSendsTheInviteAndTheServerTrustsTheGuest() {
        // The guest logs in first so that inviting by name can find them on the server.
        ServerPlayer guest = ClientKit.login("T5Guest");
        ServerPlayer sp = ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();

        ClientPacketHandler.openTablet();
        TabletScreen tablet = assertInstanceOf(TabletScreen.class, mc.f_91080_);
        ClientKit.click(ClientKit.widget(tablet, "tablet.velvarix.tab.friends"));
        // The first EditBox among the tablet's children is used as the name field.
        EditBox name = (EditBox) tablet.m_6702_().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        name.m_94144_("T5Guest");
        ClientKit.click(ClientKit.widget(tablet, "tablet.velvarix.invite"));

        // The check reads the server-side capability, so the click must have reached the server.
        assertTrue(FCCapabilities.get(sp).isTrusted(guest.m_20148_()), "the server trusts the invited guest");
        assertEquals("", name.m_94155_(), "the field is cleared once sent");
        assertSame(tablet, mc.f_91080_);
        // the session is left as found: the tablet closed, the guest untrusted and gone
        mc.m_91152_(null);
        FCCapabilities.get(sp).untrust(guest.m_20148_());
        guest.f_8906_.m_9942_(Component.m_237113_("test over"));
    }

    @Test
    void travelSailHomeSendsTheTripAndTheServerAnswersIt() {
        ServerPlayer sp = ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        var level = sp.m_9236_().m_46472_();

        ClientPacketHandler.openTravelScreen();
        TravelScreen travel = assertInstanceOf(TravelScreen.class, mc.f_91080_);
        // The sail click happens inside printed so the server's answer can be read from the
        // output.
        assertFalse(ClientKit.widget(travel, "gui.velvarix.take_helm").f_93623_, "no ship, no helm");
        String printed = ClientKit.printed(() -> ClientKit.click(ClientKit.widget(travel, "gui.velvarix.sail")));

        // The home card is open to the client; the server checks the harbour: no ship is docked by the player.
        String refusal = Component.m_237115_("message.velvarix.not_at_harbour").getString();
        // The refusal is matched as translated text, after the player's name in brackets.
        assertTrue(printed.contains("[" + sp.m_36316_().getName() + "] " + refusal), printed);
        assertEquals(level, sp.m_9236_().m_46472_(), "the player stays");
        assertNull(mc.f_91080_, "the screen closes once the trip is asked for");
    }

    @Test
    void storeOfferAsksToConfirmAndTheSheetRefusesPearlsTheClientDoesNotHave() {
        ServerPlayer sp = ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        long pearls = Premium.balance(sp.m_20148_());

        ClientStore.ask("no_such_offer");
        // An unknown offer id must leave no screen open.
        assertNull(mc.f_91080_, "an unknown offer shows nothing");

        ClientStore.ask("luck_2h");   // what the server's S2COffer runs
        ConfirmScreen sheet = assertInstanceOf(ConfirmScreen.class, mc.f_91080_);
        String printed = ClientKit.printed(() -> ClientKit.click(ClientKit.widget(sheet, "confirm.velvarix.yes")));

        assertSame(sheet, mc.f_91080_, "short of pearls, the sheet stays and refuses");
        // No "[name] " line at all means the store never answered this player.
        assertFalse(printed.contains("[" + sp.m_36316_().getName() + "] "), "nothing reached the store: " + printed);
        // The pearl balance must equal the reading taken before the click.
        assertEquals(pearls, Premium.balance(sp.m_20148_()));
        ClientKit.click(ClientKit.widget(sheet, "gui.cancel"));
        assertNull(mc.f_91080_);
    }

    @Test
    void hudOverlaysDrawForAPlayerInTheWorld() {
        ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        List<ResourceLocation> drawn = new ArrayList<>();
        Consumer<RenderGuiOverlayEvent.Post> seen = e -> drawn.add(e.getOverlay().id());
        // The listener is added only for this one render and removed in finally, so a failed
        // render does not leave it on the bus.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RenderGuiOverlayEvent.Post.class, seen);
        try {
            mc.f_91065_.m_280421_(new GuiGraphics(mc, mc.m_91269_().m_110104_()), 0.5F);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(seen);
        }
        // Every registered overlay in the velvarix namespace is counted. There must be more than
        // 15, and each one must have fired a Post event during the render.
        List<ResourceLocation> ours = GuiOverlayManager.getOverlays().stream().map(NamedGuiOverlay::id)
                .filter(id -> id.m_135827_().equals("velvarix")).toList();
        assertTrue(ours.size() > 15);
        assertTrue(drawn.containsAll(ours), "every overlay of the mod drew: " + drawn);
    }

    @Test
    void aVanillaToastShownPushesTheRightColumnBelowIt() {
        ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        boolean hid = VelvaRixConfig.CONFIG.hideVanillaToasts.get();
        // The hide setting is saved and forced off so the vanilla toast draws. The original value
        // is restored in finally.
        VelvaRixConfig.CONFIG.hideVanillaToasts.set(false);
        try {
            GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            mc.f_91065_.m_280421_(g, 0F);
            // The first render gives the column's bottom with no toast, and the second render
            // after the toast must give a lower edge.
            int clear = RightColumn.bottom();
            mc.m_91300_().m_94922_(SystemToast.m_94847_(mc, SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237113_("Toast"), Component.m_237113_("shown")));
            mc.f_91065_.m_280421_(g, 0F);
            assertTrue(RightColumn.bottom() > clear, "the column starts below the toast: " + clear + " -> " + RightColumn.bottom());
        } finally {
            // Clears the toast so later tests start without it.
            mc.m_91300_().m_94919_();
            VelvaRixConfig.CONFIG.hideVanillaToasts.set(hid);
        }
    }

    @Test
    void theDebugKeyKeepsTheModsDebugLinesOpenWhileTheDebugOverlayIsOn() {
        Minecraft mc = ClientKit.mc();
        boolean on = VelvaRixConfig.CONFIG.debugOverlay.get();
        VelvaRixConfig.CONFIG.debugOverlay.set(true);
        try {
            // The debug flag is set directly, then the client runs one tick. With the mod's
            // debugOverlay setting on, the flag must still be set afterwards.
            mc.f_91066_.f_92063_ = true;
            mc.m_91398_();
            assertTrue(mc.f_91066_.f_92063_, "the debug view stays open after a tick");
        } finally {
            mc.f_91066_.f_92063_ = false;
            VelvaRixConfig.CONFIG.debugOverlay.set(on);
        }
    }

    @Test
    void anOfflineRenderWritesEveryFrameAtItsPlaceOnTheFilmClock(@TempDir Path dir) throws Exception {
        ClientKit.mc();
        CinemaRecorder.startLive(dir.toString(), 30.0, 4);
        try {
            // The first 12 frames let the opening view settle; the 8 after it are film.
            for (int i = 0; i < 20; i++) CinemaRecorder.onRenderTick(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0F));
        } finally {
            CinemaRecorder.stopLive();
        }
        // Only lines that start with a digit are frame lines; any other lines in frames.txt are
        // skipped.
        List<String> frames = Files.readAllLines(dir.resolve("frames.txt")).stream()
                .filter(l -> Character.isDigit(l.charAt(0))).toList();
        // Each expected line is a frame index, a clock value that rises by 0.25 per frame, and a
        // dash. For example, frame 4 reads 1.0000.
        assertEquals(List.of("0 0.0000 -", "1 0.2500 -", "2 0.5000 -", "3 0.7500 -",
                "4 1.0000 -", "5 1.2500 -", "6 1.5000 -", "7 1.7500 -"), frames);
    }

    @Test
    void aListDraggedAfterAWheelScrollStaysWhereItWasDragged() throws InterruptedException {
        ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        Rows rows = new Rows(mc);
        Screen screen = new Screen(Component.m_237113_("Rows")) {
            @Override
            protected void m_7856_() {
                // The list is the screen's only child.
                m_7787_(rows);
            }
        };
        mc.m_91152_(screen);
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        try {
            // post returns true when the event is cancelled, meaning the mod took over the wheel
            // scroll to ease it.
            assertTrue(MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, 50, 50, -1)), "the wheel is eased");
            // Twenty render events about 20 ms apart, roughly 400 ms in all, give the eased scroll
            // time to reach its target.
            for (int i = 0; i < 20; i++) {
                MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, 50, 50, 0F));
                Thread.sleep(20L);
            }
            assertEquals(34.0, rows.m_93517_(), "one notch down");
            // The scroll is set directly, as a scrollbar drag would set it. The render after it
            // must not pull the list back toward the eased target.
            rows.m_93410_(200.0);   // the scrollbar dragged down
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, 50, 50, 0F));
            assertEquals(200.0, rows.m_93517_(), "the list stays where it was dragged");
        } finally {
            mc.m_91152_(null);
        }
    }

    /** A list of twenty 20-pixel rows in a 100-pixel box. */
    private static final class Rows extends AbstractSelectionList<Rows.Row> {
        Rows(Minecraft mc) {
            // With twenty rows of 20 pixels, the content is 400 pixels tall against a 100-pixel
            // box, so the list can scroll.
            super(mc, 200, 100, 0, 100, 20);
            for (int i = 0; i < 20; i++) m_6702_().add(new Row());
        }

        /**
         * An entry with nothing of its own: the rows exist only to give the list its height.
         */
        static final class Row extends AbstractSelectionList.Entry<Row> {
        }
    }

    @Test
    void anAppleEatenOnTheServerCoolsOnTheClientAndTheBadgeCountsDown() {
        ServerPlayer sp = ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        ItemStack apple = new ItemStack(Items.f_42437_);
        apple.m_41784_().m_128379_(GearGate.STARTER, true);   // a starter apple: the gear gate lets it be eaten
        sp.m_21008_(InteractionHand.MAIN_HAND, apple);
        // The apple is used through the server-side game mode, the way a right-click on the server
        // would use it.
        sp.f_8941_.m_6261_(sp, sp.m_284548_(), apple, InteractionHand.MAIN_HAND);
        for (int i = 0; i < 32; i++) TestServer.server().m_5705_(() -> false);   // eaten on the server alone: a client tick ends the session
        // The cooldown must reach the client's own player object, not just the server one.
        assertTrue(mc.f_91074_.m_36335_().m_41519_(Items.f_42437_), "the client's player has the apple cooling");
        List<String> drawn = new ArrayList<>();
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_()) {
            @Override
            public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
                drawn.add(text);
                return super.m_280056_(font, text, x, y, color, shadow);
            }
        };
        // Every string drawn in this HUD frame is recorded, and the badge text must be among them.
        mc.f_91065_.m_280421_(g, 0F);
        assertTrue(drawn.contains("30с"), "the badge shows the 30 s left: " + drawn);
    }

    @Test
    void anIdlePlayerNearbyGetsTheAfkTagOverThemAndABusyOneNone() throws InterruptedException {
        ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        RemotePlayer idle = nearby(mc, "T5Idle", -2), busy = nearby(mc, "T5Busy", 2);
        // The AFK packet lists only the idle player, so the busy one must get no tag.
        ClientAfk.accept(new S2CAfk(Map.of(idle.m_20148_(), 90), true));
        List<String> drawn = new ArrayList<>();
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_()) {
            @Override
            public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
                drawn.add(text.getString());
                return super.m_280614_(font, text, x, y, color, shadow);
            }
        };
        try {
            frame(mc, g);
            Thread.sleep(450L);   // the labels fade in after joining
            // The first frame is thrown away; only the frame drawn after the fade-in is checked.
            drawn.clear();
            frame(mc, g);
            assertEquals(1, drawn.stream().filter(t -> t.startsWith("AFK")).count(), "one tag, the idle one's: " + drawn);
        } finally {
            // The AFK state and both fake players are removed even when the check fails.
            ClientAfk.clear();
            mc.f_91073_.m_171642_(idle.m_19879_(), Entity.RemovalReason.DISCARDED);
            mc.f_91073_.m_171642_(busy.m_19879_(), Entity.RemovalReason.DISCARDED);
        }
    }

    /** Another player as the client sees them, eight blocks north of the player and {@code east} blocks east. */
    private static RemotePlayer nearby(Minecraft mc, String name, double east) {
        RemotePlayer other = new RemotePlayer(mc.f_91073_, new GameProfile(UUID.randomUUID(), name));
        Vec3 at = mc.f_91074_.m_20182_();
        // North is minus z, so z goes down by 8 while y stays the same.
        other.m_6034_(at.f_82479_ + east, at.f_82480_, at.f_82481_ - 8);
        mc.f_91073_.addPlayer(other.m_19879_(), other);
        return other;
    }

    /** A frame: the level drawn from the player's eyes looking north (no rotation in its pose), then the labels overlay. */
    private static void frame(Minecraft mc, GuiGraphics g) {
        Camera camera = mc.f_91063_.m_109153_();
        camera.m_90575_(mc.f_91073_, mc.f_91074_, false, false, 1f);
        // A perspective projection with a 70-degree field of view at the screen's aspect ratio,
        // clipping at 0.05 and 256.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), g.m_280182_() / (float) g.m_280206_(), 0.05f, 256f);
        // The level stage event is posted by hand with the camera just set up and this projection,
        // in place of a real level render.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, null,
                new PoseStack(), projection, 0, 1f, camera, null));
        LabelOverlay.INSTANCE.render((ForgeGui) mc.f_91065_, g, 1f, g.m_280182_(), g.m_280206_());
    }

    @Test
    void commandsTheClientDoesNotParseWholeGoToTheServer() {
        ServerPlayer sp = ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();

        // The client's own command, typed in the chat, runs on the client: its report lands in the feed, the server sent nothing.
        mc.m_91152_(new ChatScreen("/velvarix rpc"));
        // The line is sent through the chat screen's key handler, the way a typed line would be.
        String printed = ClientKit.printed(() -> mc.f_91080_.m_7933_(257, 0, 0));
        assertFalse(printed.contains("[" + sp.m_36316_().getName() + "] "), "the server did not run it: " + printed);
        // The client's own report must show up in the feed history.
        assertTrue(FeedOverlay.history().stream().anyMatch(e -> e.message().getString().equals("Discord Rich Presence")));

        // Same root, not a client command (as the company screen sends it): the server answers with the window.
        ClientCompany.run("velvarix company");
        // The request does not open anything on the client by itself. The window shows up only
        // among the screens built during the next server tick.
        assertNull(mc.f_91080_, "nothing opened on the client by itself");
        List<Screen> built = ClientKit.screensBuilt(() -> TestServer.tick(1));
        assertTrue(built.stream().anyMatch(CompanyScreen.class::isInstance), "built: " + built);
        mc.m_91152_(null);
    }

    @Test
    void aBroadcastShowsInTheGlobalTabAndALocalLineOnlyInAllAndLocal() {
        ServerPlayer sp = ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        mc.m_91152_(new ChatScreen(""));
        // The broadcast is entered on the server console, and the second line is a local chat line
        // from the player.
        Main.handleLine(TestServer.server(), "bc SquallAhead");
        Main.handleLine(TestServer.server(), sp.m_36316_().getName() + "> quietword");
        try {
            Map<String, int[]> all = chatFrame(mc);
            assertTrue(shown(all, "SquallAhead") && shown(all, "quietword"), "the All tab: " + all.keySet());
            Map<String, int[]> global = clickTab(mc, all, "chat.velvarix.tab.global");
            assertTrue(shown(global, "SquallAhead"), "the broadcast is in the Global tab: " + global.keySet());
            assertFalse(shown(global, "quietword"), "the local line is not");
            Map<String, int[]> local = clickTab(mc, global, "chat.velvarix.tab.local");
            assertTrue(shown(local, "SquallAhead") && shown(local, "quietword"), "the Local tab: " + local.keySet());
            assertFalse(shown(clickTab(mc, local, "chat.velvarix.tab.clan"), "quietword"), "nor in the Clan tab");
        } finally {
            // Chat tabs go back to their defaults and the chat screen closes even if a check
            // fails.
            ChatTabs.reset();
            mc.m_91152_(null);
        }
    }

    /** A frame of the open chat screen: its tabs, then the chat's rows; each text drawn, with where. */
    private static Map<String, int[]> chatFrame(Minecraft mc) {
        Map<String, int[]> drawn = new LinkedHashMap<>();
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_()) {
            @Override
            public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
                StringBuilder s = new StringBuilder();
                // The drawn sequence is rebuilt one code point at a time. put overwrites, so a
                // text drawn twice keeps the position where it was last drawn.
                text.m_13731_((i, style, cp) -> { s.appendCodePoint(cp); return true; });
                drawn.put(s.toString(), new int[]{x, y});
                return super.m_280649_(font, text, x, y, color, shadow);
            }
        };
        // The tabs are drawn by the screen's Post render event, and the chat's rows by the chat
        // component drawn after it.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(mc.f_91080_, g, 0, 0, 0f));
        mc.f_91065_.m_93076_().m_280165_(g, mc.f_91065_.m_93079_(), 0, 0);
        return drawn;
    }

    /** A click on the tab where the frame drew its label, then the next frame. */
    private static Map<String, int[]> clickTab(Minecraft mc, Map<String, int[]> frame, String key) {
        // Looks up where the translated tab label was drawn and clicks one pixel inside that
        // corner. If the label was not drawn, at is null and the click line throws.
        int[] at = frame.get(Component.m_237115_(key).getString());
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(mc.f_91080_, at[0] + 1, at[1] + 1, 0));
        return chatFrame(mc);
    }

    private static boolean shown(Map<String, int[]> frame, String text) {
        // Substring match, because drawn chat lines can carry text around the message.
        return frame.keySet().stream().anyMatch(s -> s.contains(text));
    }

    @Test
    void aNameTypedBeforeRemovingASecondPageIsSavedToTheServersNpc() {
        ServerPlayer sp = ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        IslanderEntity npc = FCEntities.ISLANDER.get().m_20615_(sp.m_284548_());
        NpcScript marta = NpcScript.blank();
        marta.name = "Marta";
        npc.setScript(marta);
        npc.m_6034_(sp.m_20185_() + 2, sp.m_20186_(), sp.m_20189_());
        sp.m_284548_().m_7967_(npc);
        // The player is made an operator for this test and set back in finally.
        TestServer.server().m_6846_().m_5749_(sp.m_36316_());
        try {
            // What the server's S2CNpc runs when the operator's wand opens the editor.
            NpcDialogScreen.accept(new S2CNpc(1, npc.m_19879_(), npc.script().write(), 0));
            NpcEditScreen editor = assertInstanceOf(NpcEditScreen.class, mc.f_91080_);
            // A page is added, the name is typed, then a page is removed. The save must still
            // carry the typed name.
            ClientKit.click(ClientKit.widget(editor, "+"));   // a second page, shown
            EditBox name = (EditBox) editor.m_6702_().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
            name.m_94144_("Zed");
            ClientKit.click(ClientKit.widget(editor, "-"));
            ClientKit.click(ClientKit.widget(editor, "npc.velvarix.save"));
            // The check reads the server-side entity's script, so the edit must have reached the
            // server.
            assertEquals("Zed", npc.script().name, "the server's NPC is renamed");
        } finally {
            TestServer.server().m_6846_().m_5750_(sp.m_36316_());
            npc.m_146870_();
            mc.m_91152_(null);
        }
    }

    @Test
    void anAmountTypedBeforePickingAPlayerIsTheOneTheConsoleGives() {
        ServerPlayer sp = ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        String name = sp.m_36316_().getName();
        long coins = FCCapabilities.get(sp).coins();
        TestServer.server().m_6846_().m_5749_(sp.m_36316_());
        try {
            // What the server's S2CAdminData runs when an operator opens the console.
            AdminScreen.receive(new S2CAdminData(List.of(new S2CAdminData.Card(name, coins, 0, 0, "", "")), "", ""));
            AdminScreen admin = assertInstanceOf(AdminScreen.class, mc.f_91080_);
            ((EditBox) ClientKit.widget(admin, "admin.velvarix.amount")).m_94144_("700");
            ClientKit.click(ClientKit.widget(admin, name));
            ClientKit.click(ClientKit.widget(admin, "admin.velvarix.give_coins_typed"));
            ConfirmScreen sheet = assertInstanceOf(ConfirmScreen.class, mc.f_91080_);
            ClientKit.click(ClientKit.widget(sheet, "admin.velvarix.confirm.yes"));
            assertEquals(coins + 700, FCCapabilities.get(sp).coins(), "the typed amount reached the player");
        } finally {
            // Sets the balance back by adding the difference between the starting and current
            // coins.
            FCCapabilities.get(sp).addCoins(coins - FCCapabilities.get(sp).coins());
            TestServer.server().m_6846_().m_5750_(sp.m_36316_());
            mc.m_91152_(null);
        }
    }

    @Test
    void theSlashThatOpensTheMenuSearchIsNotPartOfTheQuery() {
        ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        mc.m_91152_(new MainMenuScreen());
        Screen menu = mc.f_91080_;
        // The slash key, then the character it types, as the window sends them.
        menu.m_7933_(GLFW.GLFW_KEY_SLASH, 0, 0);
        menu.m_5534_('/', 0);
        for (char c : "streams".toCharArray()) menu.m_5534_(c, 0);
        EditBox search = (EditBox) menu.m_6702_().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        // The slash only opens the search, so the query holds just the typed letters.
        assertEquals("streams", search.m_94155_());
        menu.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        assertInstanceOf(StreamsScreen.class, mc.f_91080_, "Enter opens the first hit");
        mc.m_91152_(null);
    }

    @Test
    void aClickBelowTheShownGuestsRemovesNoGuest() {
        ServerPlayer sp = ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        IslandManager islands = IslandManager.get(LocationManager.islandLevel(TestServer.server()));
        // Records whether the player already had an island, so finally only releases one that this
        // test allocated.
        boolean owned = islands.indexOf(sp.m_20148_()) >= 0;
        islands.allocate(sp.m_20148_());
        List<UUID> added = new ArrayList<>();
        // Forty random guests, more than the tablet list can show at once.
        for (int i = 0; i < 40; i++) {
            added.add(UUID.randomUUID());
            islands.addGuest(sp.m_20148_(), added.get(i));
        }
        // A copy taken now, so the check after the click compares against the guests as they were
        // before it.
        List<UUID> guests = List.copyOf(islands.guestsOf(sp.m_20148_()));
        try {
            ClientPacketHandler.openTablet();
            TabletScreen tablet = assertInstanceOf(TabletScreen.class, mc.f_91080_);
            ClientKit.click(ClientKit.widget(tablet, "tablet.velvarix.tab.friends"));
            // What the server's S2CTabletData runs with the island's guests (the client would take it on its next tick).
            List<S2CTabletData.Guest> rows = guests.stream()
                    .map(id -> new S2CTabletData.Guest(id, id.toString().substring(0, 8), false, 1)).toList();
            TabletScreen.accept(new S2CTabletData(Map.of(), Set.of(), Map.of(), rows, List.of(), "RICHEST",
                    0L, false, 0L, 0, 1, 1, Set.of()));
            // A frame, to see where each shown row draws its remove label.
            List<int[]> removes = new ArrayList<>();
            GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_()) {
                @Override
                public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
                    StringBuilder s = new StringBuilder();
                    text.m_13731_((i, style, cp) -> { s.appendCodePoint(cp); return true; });
                    // Records the position of every remove label drawn in this frame, in drawing
                    // order.
                    if (s.toString().equals("tablet.velvarix.remove")) removes.add(new int[]{x, y});
                    return super.m_280649_(font, text, x, y, color, shadow);
                }
            };
            tablet.m_88315_(g, 0, 0, 0f);
            assertTrue(removes.size() > 0 && removes.size() < guests.size(), "some rows shown, not all: " + removes.size());
            int[] last = removes.get(removes.size() - 1);
            // Where the remove label of the next, unshown row would be: one 23 px row further down.
            double x = last[0] + 2, y = last[1] + 23 + 2;
            // Press and release are both sent, as a real click would send them.
            tablet.m_6375_(x, y, 0);
            tablet.m_6348_(x, y, 0);
            // containsAll against the earlier copy shows that the click removed nobody.
            assertTrue(islands.guestsOf(sp.m_20148_()).containsAll(guests), "every guest is still on the island");
        } finally {
            // The added guests are removed one by one, leaving any guests the player had before.
            for (UUID guest : added) islands.removeGuest(sp.m_20148_(), guest);
            if (!owned) islands.release(sp.m_20148_());
            TabletScreen.clear();
            mc.m_91152_(null);
        }
    }

    @Test
    void aClickOnDoneOverTheHiddenRowsOfALongSettingsPageClosesItAndChangesNothing() {
        ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        // This option stands for the hidden rows: its value must be unchanged after the click, and
        // it is restored in finally.
        boolean bobbing = mc.f_91066_.m_231830_().m_231551_();
        try {
            mc.m_91268_().m_166447_(480, 300);   // the smallest window the mod's screens fit
            // Applies the new window size so the screen opened next is laid out for 480 by 300.
            mc.m_5741_();
            mc.m_91152_(new GraphicsSettingsScreen(null));
            Screen settings = mc.f_91080_;
            AbstractWidget done = ClientKit.widget(settings, "gui.done");
            // On the button's left half, where the rows below the panel's foot lie, scrolled out of view.
            double x = done.m_252754_() + 10, y = done.m_252907_() + 10;
            settings.m_6375_(x, y, 0);
            settings.m_6348_(x, y, 0);
            assertNull(mc.f_91080_, "done closed the settings");
            assertEquals(bobbing, mc.f_91066_.m_231830_().m_231551_(), "no hidden option changed");
        } finally {
            mc.f_91066_.m_231830_().m_231514_(bobbing);
            // The window goes back to 854 by 480 and the client is updated for it before the next
            // test.
            mc.m_91268_().m_166447_(854, 480);
            mc.m_5741_();
            mc.m_91152_(null);
        }
    }
}
