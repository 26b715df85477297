/*
 * Restyles the connect, level-receiving, progress, level-loading, dirt-message and disconnected
 * screens. On init, the vanilla buttons are swapped for OceanButtons. On the disconnected screen
 * the replacements are reconnect and to-menu buttons, and the reason is captured into REASONS. On
 * every render the vanilla pass is cancelled, and the background, logo, status panel and the
 * screen's own widgets are drawn here. Per-screen state lives in weak maps keyed by the screen
 * instance, so it goes away with the screen. Any throwable puts the screen into BROKEN, and it
 * stays vanilla from then on.
 */
package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.VelvaRixConfig;
import com.velvarix.VelvaRixSettings;
import com.velvarix.client.ocean.OceanScene;
import com.velvarix.client.screen.FCScreenStyle;
import com.velvarix.client.screen.Logo;
import com.velvarix.client.screen.OceanBackground;
import com.velvarix.client.screen.OceanLogo;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Перекрашивает экраны подключения, загрузки и отключения: vanilla-отрисовка
 * отменяется на событии рисования, экран рисуется заново, а vanilla-кнопки
 * заменяются своими.
 *
 * <p>На экране отключения показывается причина и кнопки «переподключиться» и
 * «в меню»; если сервер ещё запускается, переподключение идёт само через
 * {@link #RETRY_MS}.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ConnectSkin {

    /**
     * These widths are upper bounds that panelW and the button layout shrink on narrow screens;
     * PANEL_H is the fixed height used by every handled screen except the disconnected one.
     */
    private static final int PANEL_W = 320;
    private static final int PANEL_H = 78;
    private static final int BUTTON_W = 140;
    /** Сколько строк причины показывается на панели. */
    private static final int REASON_LINES = 6;

    /** Где лежит статус у каждого экрана - поиском, чтобы не подшивать имена полей. */
    private static final Map<Class<?>, Field> STATUS = new HashMap<>();
    /** Причина отключения и кнопки - у каждого экрана свои. */
    private static final Map<Screen, Component> REASONS = new WeakHashMap<>();
    /**
     * Holds the reconnect and to-menu buttons of a disconnected screen so placeButtons can move
     * them on every frame.
     */
    private static final Map<Screen, OceanButton[]> BUTTONS = new WeakHashMap<>();
    /** Когда переподключаться тем, кого отфутболил сервер в момент запуска. */
    private static final Map<Screen, Long> RETRY_AT = new WeakHashMap<>();
    /**
     * Added to the current Util.m_137550_() value when the server-starting reason is seen, giving
     * the deadline stored in RETRY_AT.
     */
    private static final long RETRY_MS = 10_000L;

    private ConnectSkin() {
    }

    /**
     * Both hooks act only on screens passing this check; because it uses instanceof, subclasses of
     * these types are skinned too.
     */
    private static boolean handled(Screen s) {
        return s instanceof ConnectScreen
                || s instanceof ReceivingLevelScreen
                || s instanceof ProgressScreen
                || s instanceof LevelLoadingScreen
                || s instanceof GenericDirtMessageScreen
                || s instanceof DisconnectedScreen;
    }

    /**
     * Settings are loaded on demand before the flag is read, so the check works even if nothing
     * else has loaded them; the flag is read again on every init and frame.
     */
    private static boolean enabled() {
        VelvaRixSettings.ensureLoaded();
        return VelvaRixSettings.oceanOptions;
    }

    /**
     * Leaves a 20-pixel margin on each side: a 300-wide screen gives min(320, 260) = 260.
     */
    private static int panelW(Screen s) {
        return Math.min(PANEL_W, s.f_96543_ - 40);
    }

    /**
     * Puts the panel just above the vertical middle, but never above y 40, leaving room for the
     * logo; a 240-high screen gives max(40, 104) = 104.
     */
    private static int panelY(Screen s) {
        return Math.max(40, s.f_96544_ / 2 - 16);
    }

    /** Причина переносится по ширине панели - берём не больше {@link #REASON_LINES} строк. */
    private static List<FormattedCharSequence> reasonLines(Screen s) {
        Component reason = REASONS.get(s);
        if (reason == null) {
            return List.of();
        }
        // Wraps to the panel width minus 12 pixels of padding per side, so a 260-wide panel wraps
        // at 236.
        List<FormattedCharSequence> lines = Minecraft.m_91087_().f_91062_
                .m_92923_(reason, panelW(s) - 24);
        // Lines past the sixth are dropped, so a long reason is simply cut off.
        return lines.size() > REASON_LINES ? lines.subList(0, REASON_LINES) : lines;
    }

    /** Высота панели статуса - на отвале она больше и растёт со строками причины. */
    private static int panelH(Screen s) {
        if (!(s instanceof DisconnectedScreen)) {
            return PANEL_H;
        }
        // Made of 33 pixels of title and rule, 10 per reason line, 10 of bottom padding and 12
        // more for the countdown while a retry is pending. At least one line is counted, for the
        // fallback text. Three lines with a retry give 33 + 30 + 10 + 12 = 85.
        return 33 + Math.max(1, reasonLines(s).size()) * 10 + 10
                + (RETRY_AT.containsKey(s) ? 12 : 0);
    }

    /**
     * Где стоят кнопки. У прочих экранов - внизу, с отступом {@code height * 0.13}.
     * На отключении - под панелью; считается вживую, потому что высота панели
     * зависит от строк причины.
     */
    private static int buttonY(Screen s) {
        if (!(s instanceof DisconnectedScreen)) {
            // The buttons sit 13 percent of the height, plus one button height and 8 pixels, above
            // the bottom edge; taking 31 for 240 * 0.13, a 240-high screen gives 240 - 31 - 20 - 8
            // = 181.
            return s.f_96544_ - Mth.m_14143_(s.f_96544_ * 0.13F) - 20 - 8;
        }
        // Eight pixels below the panel's bottom edge, so the buttons move down as reason lines or
        // the countdown are added.
        return panelY(s) + panelH(s) + 8;
    }

    /** Экраны, на которых скин упал: дальше они остаются vanilla, ошибка пишется один раз. */
    private static final Map<Screen, Boolean> BROKEN = new WeakHashMap<>();

    private static void broke(Screen s, Throwable t) {
        // put returns null only the first time a screen is marked, so each broken screen is logged
        // once, however many frames fail.
        if (BROKEN.put(s, Boolean.TRUE) == null) {
            VelvaRix.LOGGER.error("[VelvaRix] connect screen skin failed on {}, vanilla screen shown",
                    s.getClass().getName(), t);
        }
    }

    /** Кнопки заменяются при инициализации экрана. */
    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post e) {
        Screen s = e.getScreen();
        // A screen in BROKEN is never skinned again, even if it is initialised again.
        if (!handled(s) || BROKEN.containsKey(s) || !enabled()) {
            return;
        }
        // Any throwable, errors included, is caught, so a failing skin leaves the vanilla screen
        // in place rather than propagating out of the event.
        try {
            skin(e, s);
        } catch (Throwable t) {
            broke(s, t);
        }
    }

    /** Заменяет vanilla-кнопки своими. */
    private static void skin(ScreenEvent.Init.Post e, Screen s) {
        if (s instanceof DisconnectedScreen) {
            disconnected(e, s);
            return;
        }
        List<Button> vanilla = new ArrayList<>();
        // Gathers every Button the vanilla init added, in listener order; that order becomes the
        // left-to-right order of the row.
        for (GuiEventListener child : e.getListenersList()) {
            if (child instanceof Button b) {
                vanilla.add(b);
            }
        }
        if (vanilla.isEmpty()) {
            return;
        }
        // кнопки стоят в ряд, а не стопкой
        int n = vanilla.size();
        // Each button gets its share of the width minus a 6-pixel gap, capped at BUTTON_W. For two
        // buttons on a 427-wide screen, 387 / 2 - 6 = 187 is capped to 140. The row then spans 2 *
        // 140 + 6 = 286 and starts at (427 - 286) / 2 = 70.
        int w = Math.min(BUTTON_W, (s.f_96543_ - 40) / n - 6);
        int total = n * w + (n - 1) * 6;
        int x = (s.f_96543_ - total) / 2;
        List<OceanButton> owned = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Button b = vanilla.get(i);
            // The replacement keeps the vanilla button's message, and clicking it presses the
            // vanilla button, so the vanilla action runs unchanged even after that button stops
            // being a listener.
            owned.add(new OceanButton(x + i * (w + 6), buttonY(s), w, 20, b.m_6035_(),
                    button -> b.m_5691_())
                    .noIcon());
        }
        // The listener list is changed only after the loop over it has finished, so it is never
        // modified while being iterated.
        for (int i = 0; i < n; i++) {
            e.removeListener(vanilla.get(i));
            e.addListener(owned.get(i));
        }
    }

    /** Экран отключения: причина и кнопки свои. */
    private static void disconnected(ScreenEvent.Init.Post e, Screen s) {
        // две кнопки: {@code [ Повторить ] [ В меню ]}
        int gap = 6;
        // Two equal buttons with a 6-pixel gap, each at most BUTTON_W; a 427-wide screen gives
        // min(140, 190) = 140 and x = (427 - 286) / 2 = 70.
        int w = Math.min(BUTTON_W, (s.f_96543_ - 40 - gap) / 2);
        int x = (s.f_96543_ - w * 2 - gap) / 2;

        // Created at y 0; the real y is set below, once the reason and therefore the panel height
        // are known.
        OceanButton reconnect = new OceanButton(x, 0, w, 20,
                Component.m_237115_("gui.velvarix.reconnect"), b -> reconnect())
                .noIcon().tinted(0xFF6FD0DD);
        OceanButton menu = new OceanButton(x + w + gap, 0, w, 20,
                Component.m_237115_("gui.velvarix.to_menu"),
                b -> Minecraft.m_91087_().m_91152_(new TitleScreen()))
                .noIcon();

        // причину, заголовок и vanilla-кнопки убираем; причину рисуем сами
        for (GuiEventListener child : List.copyOf(e.getListenersList())) {
            // The enclosing loop walks a copy of the listeners, which is what allows removing from
            // the real list inside it.
            if (child instanceof MultiLineTextWidget msg) {
                Component reason = msg.m_6035_();
                // The match is on the English text of the reason, so a differently worded or
                // translated message keeps its own text and gets no automatic retry.
                if (reason.getString().startsWith("Server is still starting")) {
                    // сервер ещё запускается: своё сообщение и автоповтор; прочие
                    // причины остаются как есть
                    reason = Component.m_237115_("gui.velvarix.server_starting");
                    // putIfAbsent keeps the first deadline if the same screen is initialised
                    // again, so a re-init does not push the retry further away.
                    RETRY_AT.putIfAbsent(s, Util.m_137550_() + RETRY_MS);
                }
                // Stored for every multi-line text widget found; if there are several, the last
                // one seen wins.
                REASONS.put(s, reason);
                e.removeListener(msg);
            } else if (child instanceof StringWidget title) {
                e.removeListener(title);
            } else if (child instanceof Button b) {
                e.removeListener(b);
            }
        }
        // Must run after REASONS and RETRY_AT are filled in above, since the panel height and
        // therefore buttonY depend on both.
        int y = buttonY(s);
        reconnect.m_253211_(y);
        menu.m_253211_(y);
        e.addListener(reconnect);
        e.addListener(menu);
        // Registered so placeButtons can keep the buttons under the panel while its height
        // changes.
        BUTTONS.put(s, new OceanButton[] {reconnect, menu});
    }

    /** Ставит кнопки отключения под панель - на каждом кадре, вслед за её высотой. */
    private static void placeButtons(Screen s) {
        OceanButton[] buttons = BUTTONS.get(s);
        if (buttons == null) {
            return;
        }
        int gap = 6;
        // Same arithmetic as in disconnected, redone every frame so the row also follows changes
        // in screen width.
        int w = Math.min(BUTTON_W, (s.f_96543_ - 40 - gap) / 2);
        int x = (s.f_96543_ - w * 2 - gap) / 2;
        int y = buttonY(s);
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].m_252865_(x + i * (w + gap));
            buttons[i].m_253211_(y);
            // The width is reset as well, because a narrower screen lowers w.
            buttons[i].m_93674_(w);
        }
    }

    /** Подключается заново к серверу, адрес которого задан в конфиге. */
    private static void reconnect() {
        Minecraft mc = Minecraft.m_91087_();
        String ip = VelvaRixConfig.serverAddress();
        ServerAddress address = ServerAddress.m_171864_(ip);
        // The reconnect always targets the configured address, wrapped each time in a new
        // ServerData named VelvaRix, whatever server dropped the player.
        ServerData data = new ServerData("VelvaRix", ip, false);
        ConnectScreen.m_278792_(new TitleScreen(), mc, address, data, false);
    }

    /** Отменяет vanilla-отрисовку и рисует экран сам. */
    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Pre e) {
        Screen s = e.getScreen();
        if (!handled(s) || BROKEN.containsKey(s) || !enabled()) {
            return;
        }
        try {
            render(e, s);
        } catch (Throwable t) {
            // Undoes the cancel that render set, so vanilla draws this frame; from the next frame
            // the screen is in BROKEN and is skipped.
            e.setCanceled(false);
            broke(s, t);
        }
    }

    private static void render(ScreenEvent.Render.Pre e, Screen s) {
        Minecraft minecraft = Minecraft.m_91087_();
        GuiGraphics g = e.getGuiGraphics();
        int w = s.f_96543_;
        int h = s.f_96544_;
        // Cancelled before any drawing, which is why onRender has to reverse it when drawing
        // throws.
        e.setCanceled(true);

        OceanBackground.renderBehind(g, w, h);
        // затемнение поверх фона
        g.m_280024_(0, 0, w, h, 0x70071019, 0x9C071019);

        float t = OceanScene.time();
        int pw = panelW(s);
        int panelX = (w - pw) / 2;
        int panelY = panelY(s);
        int panelH = panelH(s);

        // логотип над панелью; не нарисовался - рисуется значок
        int logoW = Math.min(w - 40, 240);
        // The logo height follows its aspect ratio, and the logo is drawn only when its top lands
        // below y 4, so on short screens the panel keeps its place and the logo is dropped.
        int logoH = Math.round(logoW * Logo.aspect());
        int logoY = panelY - logoH - 8;
        if (logoY > 4) {
            int drawn = Logo.drawFloating(g, w / 2, logoY, logoW, t);
            // Falls back to the small icon when the logo drew nothing or reports a failure, again
            // only if the icon's top stays below y 6.
            if (drawn <= 0 || Logo.failed()) {
                int iconY = panelY - OceanLogo.height() - 6;
                if (iconY > 6) {
                    OceanLogo.draw(g, w / 2, iconY, t);
                }
            }
        }

        FCScreenStyle.panel(g, panelX, panelY, pw, panelH);
        Font font = minecraft.f_91062_;

        Layout.drawCentered(g, font, title(s), w / 2, panelY + 12, pw - 24, 0xFF6FD0DD);
        // A one-pixel divider under the title, inset 14 pixels from each panel edge.
        g.m_280509_(panelX + 14, panelY + 25, panelX + pw - 14, panelY + 26, 0x33FFFFFF);

        if (s instanceof DisconnectedScreen) {
            // The buttons are placed before anything is drawn, so this frame already uses the
            // current panel height.
            placeButtons(s);
            long now = Util.m_137550_();
            Long retry = RETRY_AT.get(s);
            if (retry != null) {
                long left = retry - now;
                // Once the deadline passes, the entry is removed before reconnecting, so the
                // reconnect is triggered once and the countdown disappears.
                if (left <= 0L) {
                    // время вышло - переподключаемся сами
                    RETRY_AT.remove(s);
                    reconnect();
                    return;
                }
                // Adding 999 before dividing rounds up to whole seconds: 1500 ms shows 2 and 1 ms
                // shows 1, so 0 is never displayed.
                Layout.drawCentered(g, font, Component.m_237110_("gui.velvarix.retry_in",
                                (left + 999L) / 1000L),
                        w / 2, panelY + panelH - 12, pw - 24, 0x9DB0C0);
            }
            // строки причины, каждая по центру
            List<FormattedCharSequence> reason = reasonLines(s);
            // With no stored reason, the generic lost-connection text fills the single line that
            // panelH reserves for this case.
            if (reason.isEmpty()) {
                Layout.drawCentered(g, font, Component.m_237115_("disconnect.lost"),
                        w / 2, panelY + 33, pw - 24, 0xE9F1F6);
            }
            int ry = panelY + 33;
            for (FormattedCharSequence line : reason) {
                // Each wrapped line is centred using half of its own width, since wrapped lines
                // differ in length.
                g.m_280649_(font, line, w / 2 - font.m_92724_(line) / 2, ry, 0xE9F1F6, false);
                ry += 10;
            }
            // кнопки рисуются ниже, вместе с остальными виджетами
        } else {
            Layout.drawCentered(g, font, status(s), w / 2, panelY + 33, pw - 24, 0xE9F1F6);
            int barX = panelX + 16;
            int barW = pw - 32;
            int barY = panelY + 50;
            FCScreenStyle.inset(g, barX, barY, barW, 6);
            // бежит туда-сюда - показывает, что это ещё живой экран
            float phase = (Mth.m_14031_(t * 1.6F) + 1.0F) * 0.5F;
            // The phase formula maps a value in -1..1 onto 0..1, so the runner touches the bar's
            // left end at 0 and its right end at 1. The runner is a quarter of the bar but at
            // least 24 pixels; a 228-wide bar gives 57.
            int runner = Math.max(24, barW / 4);
            int runX = barX + 1 + Math.round((barW - 2 - runner) * phase);
            g.m_280024_(runX, barY + 1, runX + runner, barY + 5, 0x6FD0DD, 0xFF6FD0DD);
            Layout.drawCentered(g, font, Component.m_237115_("gui.velvarix.connect_hint"),
                    w / 2, panelY + 62, pw - 24, 0x9DB0C0);
        }

        // виджеты экрана рисуем сами: vanilla-отрисовка отменена
        for (GuiEventListener child : s.m_6702_()) {
            // Widgets whose f_93624_ flag is false are skipped; listeners that are Renderable but
            // not AbstractWidget are always drawn.
            if (child instanceof AbstractWidget a && !a.f_93624_) {
                continue;
            }
            if (child instanceof Renderable r) {
                // Widgets are drawn last, so the buttons sit on top of the panel and its text.
                r.m_88315_(g, e.getMouseX(), e.getMouseY(), e.getPartialTick());
            }
        }
    }

    /** Заголовок панели. */
    private static Component title(Screen s) {
        if (s instanceof DisconnectedScreen) {
            return Component.m_237115_("gui.velvarix.connect_lost");
        }
        return Component.m_237115_("gui.velvarix.connect_title");
    }

    private static Component status(Screen s) {
        // Checked first, so any Component field this screen type might carry is never used.
        if (s instanceof LevelLoadingScreen) {
            // у него статуса нет - только прогресс чанков
            return Component.m_237115_("menu.generatingTerrain");
        }
        // A status read from a field on the screen takes precedence over the per-type defaults
        // below.
        Component fromField = reflected(s);
        if (fromField != null) {
            return fromField;
        }
        // в полях статуса нет - текст по типу экрана
        if (s instanceof ReceivingLevelScreen) {
            return Component.m_237115_("multiplayer.downloadingTerrain");
        }
        if (s instanceof ProgressScreen) {
            return Component.m_237115_("menu.savingLevel");
        }
        // Any remaining handled type without a readable status falls back to the generic
        // connecting text.
        return Component.m_237115_("connect.connecting");
    }

    private static Component reflected(Screen s) {
        Field f = STATUS.get(s.getClass());
        // A null stored for a class means it was already searched and has no usable field;
        // containsKey keeps it from being searched again on every frame.
        if (f == null && !STATUS.containsKey(s.getClass())) {
            f = find(s.getClass());
            STATUS.put(s.getClass(), f);
        }
        if (f == null) {
            return null;
        }
        try {
            Object v = f.get(s);
            // A field holding null or a non-Component value yields null, so status falls back to
            // the per-type text.
            return v instanceof Component c ? c : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static Field find(Class<?> type) {
        // Walks from the screen's class up through its superclasses and stops at Screen, so fields
        // declared on Screen itself are never examined.
        for (Class<?> c = type; c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())
                        || !Component.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    // The first non-static Component-typed field wins, in getDeclaredFields order,
                    // which the Java reflection API does not define.
                    return f;
                } catch (RuntimeException e) {
                    // If that field cannot be made accessible, the search stops for the whole
                    // class rather than trying later fields, and reflected caches the null.
                    return null;
                }
            }
        }
        return null;
    }
}
