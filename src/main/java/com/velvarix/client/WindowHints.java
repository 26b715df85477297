/*
 * Shows a first-visit explanation card over each mapped screen and, once it is dismissed, a
 * hoverable badge that redraws the text as a tooltip. A lowest-priority post-render handler turns
 * the screen into a hint key and places the badge from the screen's Anchor or its container
 * bounds. It then draws either the modal card or the badge, and records whether a card was drawn
 * in that frame. A highest-priority click handler reads that flag and, while a card is pending,
 * marks its key seen and swallows the click. The seen set is loaded lazily from the guide store
 * and rewritten whole on every change.
 */
package com.velvarix.client;

import com.velvarix.client.sound.UiSound;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Marked;
import com.velvarix.client.widget.Surface;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** One-time "what is this window?" cards for the real screens. Visit a screen and a
 *  card appears; after it is dismissed a small '?' badge near the window recalls the
 *  card on hover. Seen-state lives in {@code velvarix-window-hints.txt}; while the
 *  UI audit is active no card is shown. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class WindowHints {

    /**
     * Single store file holding one seen key per line, shared by all cards.
     */
    private static final String FILE = "velvarix-window-hints.txt";

    /** One hint per real window, keyed by simple class name so a screen without an
     *  entry simply gets no card. */
    private static final Map<String, String> HINTS = Map.ofEntries(
            Map.entry("ShipyardScreen", "shipyard"),
            Map.entry("AltarScreen", "altar"),
            Map.entry("CompressorScreen", "compressor"),
            Map.entry("CargoScreen", "cargo"),
            Map.entry("AuctionScreen", "auction"),
            Map.entry("StorageScreen", "storage"),
            Map.entry("ExpeditionScreen", "expedition"),
            Map.entry("CurioScreen", "curio"),
            Map.entry("CratePreviewScreen", "crates"),
            Map.entry("TraderScreen", "trader"),
            Map.entry("QuartermasterScreen", "quartermaster"),
            Map.entry("SkillsScreen", "skills"),
            Map.entry("IslandScreen", "island"),
            Map.entry("SeaMapScreen", "sea_map"),
            Map.entry("RigScreen", "rig"),
            Map.entry("CompanyScreen", "clan"),
            Map.entry("HarbourScreen", "harbour"),
            Map.entry("JournalScreen", "journal"),
            Map.entry("TabletScreen", "tablet"),
            Map.entry("CharacterScreen", "character"),
            Map.entry("ChronicleScreen", "chronicle"),
            Map.entry("ProfileScreen", "profile"));

    /**
     * Card width, inner padding, the fallback badge's distance from the screen edge, and the
     * badge's square side, all in GUI pixels; wrapped text gets W - 2 * PAD = 196 px.
     */
    private static final int W = 210, PAD = 7, MARGIN = 8, BADGE = 12;

    /** Screens that place their own panel or badge; other container screens fall back
     *  to the container rectangle. */
    public interface Anchor {
        /** {x, y, w, h} of the window panel, GUI space. */
        default int[] hintPanel() { return null; }
        /** {x, y} of the badge's top-left, GUI space. */
        default int[] hintBadge() { return null; }
    }

    /**
     * Cached seen keys; null means not loaded, so the next seen() call rereads the file.
     */
    private static Set<String> seen;

    private WindowHints() {}

    // ---- seen-state (one GuideStore file for all cards) ---------------------

    private static Set<String> seen() {
        if (seen == null) seen = new HashSet<>(GuideStore.lines(FILE));
        return seen;
    }

    private static void markSeen(String key) {
        seen().add(key);
        // The whole set is rewritten on each new key, so the file holds each key once, in HashSet
        // order rather than the order the keys were seen.
        GuideStore.write(FILE, String.join("\n", seen()));
    }

    /**
     * Drops the cache without touching the file, so the next lookup reloads whatever the file then
     * holds.
     */
    public static void reload() { seen = null; }

    /** Forget every card. */
    public static void reset() {
        // Replaces the cache as well as emptying the file, so cards reappear on the next frame
        // without a reload.
        seen = new HashSet<>();
        GuideStore.write(FILE, "");
    }

    /** True while the screen's first-visit card is up and unread. */
    public static boolean cardPending(Screen screen) {
        String key = keyOf(screen);
        // Same test as the card branch in onRender, so this is true exactly when that branch would
        // draw the card.
        return key != null && !seen().contains(key) && !ClientUiAudit.active();
    }

    private static String keyOf(Screen screen) {
        // Matching is by exact simple class name, so a subclass or renamed screen gets no key, and
        // so no card or badge; a null screen also yields null.
        return screen == null ? null : HINTS.get(screen.getClass().getSimpleName());
    }

    // ---- rendering ---------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRender(ScreenEvent.Render.Post event) {
        String key = keyOf(event.getScreen());
        // Cleared before the early return so that a frame without a card leaves onClick inactive;
        // card() sets it again when it draws.
        showingCard = false;
        if (key == null) return;
        GuiGraphics g = event.getGuiGraphics();
        Font font = Minecraft.m_91087_().f_91062_;
        Screen screen = event.getScreen();
        int[] at = badgeAt(screen);
        // The transform is pushed here and popped after both branches, and the depth shift lifts
        // the overlay in front of what the screen has already drawn.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 450.0F);
        // While the audit runs, an unseen key falls through to the badge instead of the card.
        if (!seen().contains(key) && !ClientUiAudit.active()) {
            card(g, font, key, screen, at);
        } else {
            badge(g, font, key, screen, at, event.getMouseX(), event.getMouseY());
        }
        g.m_280168_().m_85849_();
    }

    /** {x, y, w, h} of the window plate, GUI space. */
    private static int[] panelOf(Screen screen) {
        // An Anchor screen's answer is final even when it is null, so such a screen never falls
        // back to container bounds.
        if (screen instanceof Anchor a) return a.hintPanel();
        if (screen instanceof AbstractContainerScreen<?> cs)
            return new int[]{cs.getGuiLeft(), cs.getGuiTop(), cs.getXSize(), cs.getYSize()};
        return null;
    }

    /** The badge's position: above the panel's top-right corner when there is room,
     *  else just right of the panel, else the screen's bottom-right corner. */
    private static int[] badgeAt(Screen screen) {
        if (screen instanceof Anchor a && a.hintBadge() != null) return a.hintBadge();
        int[] panel = panelOf(screen);
        if (panel != null) {
            int right = panel[0] + panel[2];
            // Needs BADGE + 6 = 18 px above the panel; for example, panel {100, 40, 176, 166}
            // gives right 276 and a badge at {264, 25}, 3 px above the panel and flush with its
            // right edge.
            if (panel[1] >= BADGE + 6) return new int[]{right - BADGE, panel[1] - BADGE - 3};
            // Otherwise the badge goes beside the top-right corner, but only if it and a 3 px gap
            // end at least 2 px inside the screen width.
            if (right + 3 + BADGE <= screen.f_96543_ - 2) return new int[]{right + 3, panel[1]};
        }
        // Used when there is no panel or no room: the bottom-right corner, MARGIN px in from both
        // edges.
        return new int[]{screen.f_96543_ - MARGIN - BADGE, screen.f_96544_ - MARGIN - BADGE};
    }

    /** The card anchors its right edge to the badge, clamped fully on-screen. */
    private static int cardX(Screen screen, int[] at) {
        // The inner min lines up the card's right edge with the badge's, and the outer max keeps a
        // 4 px left margin; a badge at x 264 gives 264 + 12 - 210 = 66 on screens at least 280
        // wide.
        return Math.max(4, Math.min(at[0] + BADGE - W, screen.f_96543_ - W - 4));
    }

    private static int cardY(Screen screen, int[] at, int h, int below) {
        // Tries below the badge first; if the card would end within 4 px of the bottom, it flips
        // above the badge with a 4 px gap, and the max keeps it off the top edge.
        int y = at[1] + below;
        if (y + h > screen.f_96544_ - 4) y = at[1] - h - 4;
        return Math.max(4, y);
    }

    private static List<FormattedCharSequence> lines(Font font, String key) {
        // The translated hint text is run through Marked with a body colour and a highlight
        // colour, then wrapped to the card's inner width.
        return font.m_92923_(Marked.of(Component.m_237115_("hint.velvarix.window." + key).getString(),
                0xFFE9F1F6, 0xFFF2C75C), W - PAD * 2);
    }

    private static void card(GuiGraphics g, Font font, String key, Screen screen, int[] at) {
        List<FormattedCharSequence> lines = lines(font, key);
        // Padding, title row, 10 px per wrapped line, a 6 px gap and the 14 px button row; three
        // lines give 14 + 11 + 30 + 6 + 14 = 75.
        int h = PAD * 2 + 11 + lines.size() * 10 + 6 + 14;
        g.m_280509_(0, 0, screen.f_96543_, screen.f_96544_, 0x8C05080C);
        // The modal card is centred on screen, not at the badge, and its top stays at least 4 px
        // down.
        int x = (screen.f_96543_ - W) / 2;
        int y = Math.max(4, (screen.f_96544_ - h) / 2);
        Surface.plate(g, x, y, W, h, 0xF00C141C);
        Surface.keyline(g, x, y, W, h, Ink.alpha(0xFF6FD0DD, 0.8F));
        g.m_280509_(x, y, x + 2, y + h, 0xFF6FD0DD);
        g.m_280614_(font, Component.m_237115_("hint.velvarix.window.title"),
                x + PAD, y + PAD, 0xFF6FD0DD, false);
        int ty = y + PAD + 11;
        for (FormattedCharSequence line : lines) {
            g.m_280649_(font, line, x + PAD, ty, 0xFFFFFFFF, false);
            ty += 10;
        }

        Component ok = Component.m_237115_("hint.velvarix.window.ok");
        // The button hugs its label with 8 px on each side, and its right and bottom edges sit PAD
        // inside the card.
        okW = font.m_92852_(ok) + 16;
        okH = 14;
        okX = x + W - PAD - okW;
        okY = y + h - PAD - okH;
        Surface.plate(g, okX, okY, okW, okH, 0xFF1F6E58);
        Surface.keyline(g, okX, okY, okW, okH, 0xFF74D69A);
        g.m_280614_(font, ok, okX + 8, okY + 3, 0xFFFFFFFF, false);
        // Bounds of this frame's card and button are kept in static fields next to the showingCard
        // flag.
        cardX = x; cardY = y; cardH = h;
        showingCard = true;
    }

    private static int okX, okY, okW, okH, cardX, cardY, cardH;
    /**
     * True only when the current frame drew a card; this gates onClick.
     */
    private static boolean showingCard;

    private static void badge(GuiGraphics g, Font font, String key, Screen screen,
                              int[] at, int mouseX, int mouseY) {
        int x = at[0], y = at[1];
        // Half-open hit box matching the BADGE px square drawn below.
        boolean over = mouseX >= x && mouseX < x + BADGE
                && mouseY >= y && mouseY < y + BADGE;
        Surface.plate(g, x, y, BADGE, BADGE, over ? 0xFF1A3A48 : 0xC00C141C);
        Surface.keyline(g, x, y, BADGE, BADGE, Ink.alpha(0xFF6FD0DD, over ? 1.0F : 0.6F));
        // The glyph is centred by its measured width, then nudged 1 px right.
        g.m_280056_(font, "?", x + (BADGE - font.m_92895_("?")) / 2 + 1, y + 2, 0xFF6FD0DD, false);
        if (!over) return;
        List<FormattedCharSequence> lines = lines(font, key);
        // Same layout as the modal card without the button row; three lines give 14 + 11 + 30 - 2
        // = 53.
        int h = PAD * 2 + 11 + lines.size() * 10 - 2;
        // The tooltip opens BADGE + 4 px below the badge's top, unless that would run off the
        // bottom.
        int cx = cardX(screen, at), cy = cardY(screen, at, h, BADGE + 4);
        Surface.plate(g, cx, cy, W, h, 0xF00C141C);
        Surface.keyline(g, cx, cy, W, h, Ink.alpha(0xFF6FD0DD, 0.8F));
        g.m_280614_(font, Component.m_237115_("hint.velvarix.window.title"),
                cx + PAD, cy + PAD, 0xFF6FD0DD, false);
        int ty = cy + PAD + 11;
        for (FormattedCharSequence line : lines) {
            g.m_280649_(font, line, cx + PAD, ty, 0xFFFFFFFF, false);
            ty += 10;
        }
    }

    /**
     * Highest priority lets this see the click before the screen does, so cancelling keeps the
     * click from reaching the window.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Reads the flag from the last render, so a click before any card has been drawn passes
        // through.
        if (!showingCard) return;
        String key = keyOf(event.getScreen());
        if (key != null && !seen().contains(key)) {
            // Any click dismisses a pending card and is swallowed.
            markSeen(key);
            UiSound.play(UiSound.CLICK, 1.0F);
            event.setCanceled(true);
        }
    }
}
