/*
 * Runs an automatic screenshot walk over the mod's screens when the VELVARIX_UIAUDIT environment
 * flag is set. onTick joins the configured server from the title screen and waits 160 ticks in the
 * world. It then has plan build a flat list of steps, one per GUI scale, screen and tab value.
 * Each step opens its screen and holds it for SETTLE_TICKS, and shoot captures it midway; note
 * lets other client code attach findings to the step in current. When the list runs out, finish
 * writes the collected lines to a report and restores the starting GUI scale.
 */
package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.VelvaRixConfig;
import com.velvarix.client.screen.AdminScreen;
import com.velvarix.client.screen.AuctionScreen;
import com.velvarix.client.screen.CaptainPathScreen;
import com.velvarix.client.screen.CharacterScreen;
import com.velvarix.client.screen.ChronicleScreen;
import com.velvarix.client.screen.CommandsScreen;
import com.velvarix.client.screen.CompanyScreen;
import com.velvarix.client.screen.CurioScreen;
import com.velvarix.client.screen.DailyScreen;
import com.velvarix.client.screen.ExpeditionScreen;
import com.velvarix.client.screen.FCInventoryScreen;
import com.velvarix.client.screen.VelvaRixOptionsScreen;
import com.velvarix.client.screen.VelvaRixPauseScreen;
import com.velvarix.client.screen.FishPassBuyScreen;
import com.velvarix.client.screen.FishPassScreen;
import com.velvarix.client.screen.FriendsScreen;
import com.velvarix.client.screen.GraphicsSettingsScreen;
import com.velvarix.client.screen.GuestsScreen;
import com.velvarix.client.screen.HandbookScreen;
import com.velvarix.client.screen.HarbourMapScreen;
import com.velvarix.client.screen.HarbourScreen;
import com.velvarix.client.screen.HowToPlayScreen;
import com.velvarix.client.screen.JournalScreen;
import com.velvarix.client.screen.LoreBookScreen;
import com.velvarix.client.screen.MainMenuScreen;
import com.velvarix.client.screen.NotificationSettingsScreen;
import com.velvarix.client.screen.PassScreen;
import com.velvarix.client.screen.PlayerActionsScreen;
import com.velvarix.client.screen.PlayersScreen;
import com.velvarix.client.screen.PondScreen;
import com.velvarix.client.screen.ProfileScreen;
import com.velvarix.client.screen.ProjectScreen;
import com.velvarix.client.screen.QuartermasterScreen;
import com.velvarix.client.screen.RealmInventoryScreen;
import com.velvarix.client.screen.RigScreen;
import com.velvarix.client.screen.SeaEventsScreen;
import com.velvarix.client.screen.SeaMapScreen;
import com.velvarix.client.screen.SellScreen;
import com.velvarix.client.screen.SheepScreen;
import com.velvarix.client.screen.ShipViewScreen;
import com.velvarix.client.screen.SkillsScreen;
import com.velvarix.client.screen.StaffGuideScreen;
import com.velvarix.client.screen.StoryScreen;
import com.velvarix.client.screen.StreamsScreen;
import com.velvarix.client.screen.SupportGuideScreen;
import com.velvarix.client.screen.TabletScreen;
import com.velvarix.client.screen.TraderScreen;
import com.velvarix.client.screen.TravelScreen;
import com.velvarix.client.screen.VoyageScreen;
import com.velvarix.entity.tide.IslanderEntity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Walks the mod's own menus for the screenshot audit.
 *
 * Opens every listed screen, and each of its tabs, at several GUI scales, takes a shot,
 * writes the findings to a report and restores the GUI scale.
 *
 * <b>IT IS INERT UNLESS ASKED FOR.</b> It runs only when `VELVARIX_UIAUDIT=1`.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientUiAudit {

    /**
     * Read once when the class loads; unless the variable is exactly "1", onTick returns at once
     * and none of the state below is touched.
     */
    private static final boolean ENABLED = "1".equals(System.getenv("VELVARIX_UIAUDIT"));
    // Ticks each step is given; the screenshot is taken halfway through.
    private static final int SETTLE_TICKS = 12;

    /**
     * One planned capture: make builds a fresh screen each time it is called; field and value are
     * both null for a screen without tabs, otherwise value is the enum constant written into
     * field.
     */
    private record Step(int scale, String name, Supplier<Screen> make, Field field, Object value) {}

    private static final List<Step> STEPS = new ArrayList<>();
    // Report lines, in the order found, without duplicates.
    private static final Set<String> FOUND = new LinkedHashSet<>();
    /**
     * -1 until plan has run; afterwards the position of the next step in STEPS.
     */
    private static int index = -1;
    /**
     * Ticks still left for the current step; the next step opens only once this reaches 0.
     */
    private static int wait;
    /**
     * Ticks counted after joining, before the first step may start.
     */
    private static int joined;
    /**
     * GUI scale in effect before the walk, put back by finish.
     */
    private static int originalScale;
    /** The step whose screen is open; null when no audit step is running. */
    private static Step current;
    /**
     * Set on the first connect attempt so the title-screen branch starts only one connection.
     */
    private static boolean connecting;

    private ClientUiAudit() {}

    public static boolean active() { return current != null; }

    /**
     * Records a finding against the open step, e.g. "3 | JournalScreen | 240px | text", with
     * "/value" after the name when a tab is set. Outside a step it does nothing, and an identical
     * line is kept only once.
     */
    public static void note(String text, int width) {
        Step step = current;
        if (step == null) return;
        FOUND.add(step.scale() + " | " + step.name()
                + (step.value() == null ? "" : "/" + step.value())
                + " | " + width + "px | " + text);
    }

    /** The listed screen whose class has the given simple name, ignoring case, or null. */
    public static Screen screenNamed(String name) {
        // Builds each listed screen in turn just to read its class name, so a match costs one
        // construction per earlier entry; the matching instance itself is returned.
        for (Supplier<Screen> make : screens()) {
            try {
                Screen screen = make.get();
                if (!screen.getClass().getSimpleName().equalsIgnoreCase(name)) continue;
                return screen;
            } catch (Throwable ignored) {
                // A screen that cannot be built here is skipped.
            }
        }
        return null;
    }

    /** Every screen the audit opens. */
    private static List<Supplier<Screen>> screens() {
        // Every entry is built from fixed arguments, null or constant, so each supplier can run
        // without surrounding context; the order here is the order of steps within each scale.
        List<Supplier<Screen>> out = new ArrayList<>();
        out.add(JournalScreen::new);
        out.add(CharacterScreen::new);
        out.add(RigScreen::new);
        out.add(FishPassScreen::new);
        out.add(TabletScreen::new);
        out.add(HarbourScreen::new);
        out.add(HarbourMapScreen::new);
        out.add(SeaMapScreen::new);
        out.add(() -> new SkillsScreen(null));
        out.add(() -> new StoryScreen(null));
        out.add(() -> new ShipViewScreen(null, ShipViewScreen.Mode.OWN));
        out.add(() -> new ProfileScreen(null));
        out.add(() -> new ExpeditionScreen(null));
        out.add(() -> new CurioScreen(null));
        out.add(() -> new AuctionScreen(null));
        out.add(() -> new FishPassBuyScreen(null));
        out.add(CompanyScreen::new);
        out.add(() -> new QuartermasterScreen(null));
        out.add(() -> new TraderScreen(IslanderEntity.Role.NETMAKER, null));
        out.add(() -> new TraderScreen(IslanderEntity.Role.COOK, null));
        out.add(HandbookScreen::new);
        out.add(() -> new DailyScreen(null));
        out.add(TravelScreen::new);
        out.add(() -> new VoyageScreen(null));
        out.add(StaffGuideScreen::new);
        out.add(() -> new AdminScreen(null));
        out.add(() -> new GuestsScreen(null));
        out.add(() -> new SellScreen(null));
        out.add(SheepScreen::new);
        out.add(() -> new CaptainPathScreen(null));
        out.add(() -> new NotificationSettingsScreen(null));
        out.add(() -> new GraphicsSettingsScreen(null));
        out.add(() -> new VelvaRixOptionsScreen(null));
        out.add(VelvaRixPauseScreen::new);
        out.add(() -> new FCInventoryScreen(Minecraft.m_91087_().f_91074_));
        out.add(() -> LoreBookScreen.father("n0"));
        out.add(PassScreen::new);
        out.add(() -> new RealmInventoryScreen(null));
        out.add(MainMenuScreen::new);
        out.add(() -> new StreamsScreen(null));
        out.add(() -> new SupportGuideScreen(null));
        out.add(() -> new HowToPlayScreen(null));
        out.add(() -> new CommandsScreen(null));
        out.add(() -> new FriendsScreen(null));
        out.add(() -> new SeaEventsScreen(null));
        out.add(() -> new PondScreen(null));
        out.add(() -> new PlayersScreen(null));
        out.add(() -> new PlayerActionsScreen("Dev2"));
        out.add(ProjectScreen::new);
        out.add(() -> new ChronicleScreen(null));
        return out;
    }

    /**
     * The field a screen's tabs are chosen by: a non-final field whose type is an enum nested
     * in the screen and whose name suggests a tab, view, section, page, mode or drawer.
     * Null when there is none.
     */
    private static Field tabField(Class<?> screen) {
        // Returns the first qualifying field in the order reflection lists them, so a screen with
        // two such enums is walked through only one.
        for (Field field : screen.getDeclaredFields()) {
            Class<?> type = field.getType();
            // Only an enum declared inside this very screen class counts; enums from other classes
            // are ignored.
            if (!type.isEnum() || type.getEnclosingClass() != screen) continue;
            String name = field.getName().toLowerCase(Locale.ROOT);
            if ((name.contains("tab") || name.contains("view") || name.contains("section")
                    || name.contains("page") || name.contains("mode") || name.contains("drawer"))
                    && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    /**
     * Fills STEPS with scales as the outer loop, so every screen is visited at one scale before
     * the next. A screen with a tab field yields one step per enum constant: with the default
     * scales 2, 3 and 4, a screen with a four-value tab gives 12 steps and one without gives 3.
     */
    private static void plan() {
        String only = System.getenv("VELVARIX_UIAUDIT_ONLY");
        // VELVARIX_UIAUDIT_ONLY is a comma list of simple class names, matched exactly; blank
        // means every screen.
        Set<String> wanted = only == null || only.isBlank() ? null : new HashSet<>(Arrays.asList(only.split(",")));
        String scalesEnv = System.getenv("VELVARIX_UIAUDIT_SCALES");
        // VELVARIX_UIAUDIT_SCALES is a comma list such as "2, 4"; a non-number throws and stops
        // the plan.
        int[] scales = scalesEnv == null || scalesEnv.isBlank() ? new int[]{2, 3, 4}
                : Arrays.stream(scalesEnv.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
        for (int scale : scales) {
            for (Supplier<Screen> make : screens()) {
                Screen sample;
                // A sample that fails to build is left out of the plan entirely, unlike a failure
                // at open time, which becomes a report line.
                try { sample = make.get(); } catch (Throwable t) { continue; }
                String name = sample.getClass().getSimpleName();
                if (wanted != null && !wanted.contains(name)) continue;
                Field field = tabField(sample.getClass());
                if (field == null) {
                    STEPS.add(new Step(scale, name, make, null, null));
                    continue;
                }
                for (Object value : field.getType().getEnumConstants()) {
                    STEPS.add(new Step(scale, name, make, field, value));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();

        // From the title screen, join the configured server.
        if (mc.f_91073_ == null && mc.f_91080_ instanceof TitleScreen && !connecting) {
            connecting = true;
            String address = VelvaRixConfig.serverAddress();
            // Starts a connection to the address from the mod config, with the title screen as the
            // parent screen.
            ConnectScreen.m_278792_(mc.f_91080_, mc,
                    ServerAddress.m_171864_(address),
                    new ServerData("audit", address, false), false);
            return;
        }

        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        if (index < 0) {
            // Give the world time to settle after joining before the first step.
            if (++joined < 160) return;
            // Captured before any step changes the scale, so finish can restore it.
            originalScale = mc.f_91066_.m_231928_().m_231551_();
            // Optional window size, as WIDTHxHEIGHT.
            String size = System.getenv("VELVARIX_UIAUDIT_SIZE");
            // A value that is not digits, "x", digits, such as "1280 x 720", is ignored and the
            // window keeps its size.
            if (size != null && size.matches("\\d+x\\d+")) {
                String[] wh = size.split("x");
                GLFW.glfwSetWindowSize(
                        mc.m_91268_().m_85439_(), Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
            }
            plan();
            VelvaRix.LOGGER.info("[VelvaRix] UI audit: {} steps", STEPS.size());
            index = 0;
            wait = 0;
        }

        // Each step's timeline: the opening tick sets wait to 12 and the following ticks count it
        // down to 0, with the shot when it reaches 6. The tick after that opens the next step, so
        // each step lasts 13 ticks.
        if (wait > 0) {
            if (--wait == 6) shoot(mc);
            return;
        }
        // Reached only after the last step's wait has run out, so its screenshot has already been
        // taken.
        if (index >= STEPS.size()) {
            finish(mc);
            return;
        }

        // current is set before the screen is built, so notes emitted while it opens and lays out
        // are tagged with this step.
        Step step = STEPS.get(index++);
        current = step;
        try {
            // The scale is written only when it differs, so steps sharing a scale skip the extra
            // client call that follows.
            if (mc.f_91066_.m_231928_().m_231551_() != step.scale()) {
                mc.f_91066_.m_231928_().m_231514_(step.scale());
                mc.m_5741_();
            }
            Screen screen = step.make().get();
            // The tab is written directly rather than clicked.
            if (step.field() != null) {
                // A static tab field is written with no instance and only once, before the screen
                // opens; an instance field is written both before and after opening.
                Object which = Modifier.isStatic(step.field().getModifiers()) ? null : screen;
                step.field().set(which, step.value());
            }
            mc.m_91152_(screen);
            if (step.field() != null && !Modifier.isStatic(step.field().getModifiers())) {
                step.field().set(screen, step.value());
                // Opening the screen may have reset the tab; set it again and redo the layout.
                screen.m_6575_(mc, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
            }
        } catch (Throwable t) {
            // A screen that will not open is a finding, not a reason to stop the walk.
            FOUND.add(step.scale() + " | " + step.name() + " | ERROR " + t);
        }
        // Set even after an error, so a failed step still waits and is photographed in whatever
        // state the client is in.
        wait = SETTLE_TICKS;
    }

    private static void shoot(Minecraft mc) {
        Step step = current;
        if (step == null) return;
        // With scale 3, JournalScreen and tab value X, the file is audit_3_JournalScreen_X.png; a
        // step without a tab drops the last part.
        String file = "audit_" + step.scale() + "_" + step.name()
                + (step.value() == null ? "" : "_" + step.value()) + ".png";
        try {
            // The capture goes under the game directory and is taken from the client's main render
            // target; the status message callback is discarded.
            Screenshot.m_92295_(
                    mc.f_91069_, file, mc.m_91385_(), message -> {});
        } catch (Throwable ignored) {
            // A capture failure must not end the walk.
        }
    }

    private static void finish(Minecraft mc) {
        // Cleared first, so note stops recording and active reports false while the report is
        // written.
        current = null;
        try {
            // The report goes to logs/ui-audit.txt under the game directory, one finding per line
            // in the order first recorded, replacing any earlier report.
            Path out = mc.f_91069_.toPath().resolve("logs").resolve("ui-audit.txt");
            Files.write(out, FOUND, StandardCharsets.UTF_8);
            VelvaRix.LOGGER.info("[VelvaRix] UI audit done: {} lines -> {}", FOUND.size(), out);
        } catch (IOException e) {
            VelvaRix.LOGGER.error("[VelvaRix] UI audit could not write its report", e);
        }
        // The scale is restored and the screen closed even when writing the report failed.
        mc.f_91066_.m_231928_().m_231514_(originalScale);
        mc.m_91152_(null);
        mc.m_91395_();
    }
}
