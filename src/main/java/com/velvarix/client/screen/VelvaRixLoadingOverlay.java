/*
 * Replaces the game's loading overlay with a painted ocean scene while keeping the real reload and
 * completion callback. install() takes the current LoadingOverlay, uses reflection to pull its
 * ReloadInstance, its Consumer callback and any field whose type is named DisplayWindow, and swaps
 * this overlay in. Each frame then runs draw(): it eases the progress value, paints the loading
 * art or the procedural sea, then the slogan and status text. When the reload completes it fires
 * the callback exactly once and starts a fade to black. After the fade (or two seconds) it removes
 * itself, releases the forced sky phase and closes the early window. Any failure while painting
 * hands the screen back to the original overlay.
 */
package com.velvarix.client.screen;

import com.velvarix.VelvaRixConfig;
import com.velvarix.client.WindowBranding;
import com.velvarix.client.ocean.OceanScene;
import com.velvarix.client.ocean.Sky;
import com.velvarix.client.widget.Ink;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.util.Mth;
import net.minecraftforge.fml.loading.progress.ProgressMeter;
import net.minecraftforge.fml.loading.progress.StartupNotificationManager;

import org.slf4j.Logger;

/** Replaces the vanilla loading overlay with the VelvaRix scene. It wraps the original overlay: it keeps the real reload and the real completion callback and replaces only the painting. */
public class VelvaRixLoadingOverlay extends Overlay {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Seconds each slogan is shown. */
    private static final float SLOGAN_TIME = 3.5f;
    /**
     * Slogan keys are built as velvarix.loading.slogan.N with N taken modulo this count, so
     * translations must exist for 0 to 9.
     */
    private static final int SLOGANS = 10;

    /**
     * Set only after setOverlay succeeds; stays false while install() is still waiting for a
     * LoadingOverlay.
     */
    private static boolean installed;
    /**
     * Makes the waiting message log just once, however many times install() is polled.
     */
    private static boolean reportedOverlay;
    /**
     * Volatile so a read from another thread sees the latest value.
     */
    private static volatile boolean refused;

    private final Minecraft minecraft;
    private final LoadingOverlay original;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;
    /**
     * May be null when no field type is named DisplayWindow; it is only used by
     * closeEarlyWindow().
     */
    private final Object displayWindow;
    private final LoadingTheme theme = LoadingTheme.random();
    /**
     * Math.random() is below 1, so this is always in 0..SLOGANS-1.
     */
    private final int firstSlogan = (int) (Math.random() * SLOGANS);

    /**
     * -1 means the reload has not been seen as done; draw() sets it once, and that also guards the
     * callback from running twice.
     */
    private long fadeOutStart = -1L;
    /**
     * Eased toward the target in updateProgress() and never allowed to drop.
     */
    private float shownProgress;
    /**
     * Keeps the last non-blank label, so a frame with no new label leaves the old status showing.
     */
    private String status = "";

    // --- palette ---

    private static final int TILE_LIGHT = 0xFF14243A;
    /**
     * Mixed per tile by noise and depth in drawSea.
     */
    private static final int TILE_DARK = 0xFF0C1727;
    private static final int TILE_DEEP = 0xFF060C15;
    private static final int BACK_TOP = 0xFF101D2D;
    private static final int BACK_BOTTOM = 0xFF060C15;
    private static final int BAR_EDGE = 0xFFDCE8F0;
    private static final int BAR_FILL = 0xFF8FE9FF;
    private static final int SKY_TOP = 0xFF050F1C;
    private static final int SKY_BOTTOM = 0xFF0B2A44;
    private static final int SEA_TOP = 0xFF0E3E5E;
    private static final int SEA_BOTTOM = 0xFF061A2B;
    private static final int FOAM = 0xFF8FE9FF;
    private static final int ACCENT = 0xFF2FB7D6;
    private static final int ACCENT_DEEP = 0xFF1B7FA0;

    private VelvaRixLoadingOverlay(Minecraft minecraft, LoadingOverlay original, ReloadInstance reload,
                                    Consumer<Optional<Throwable>> onFinish, Object displayWindow) {
        this.minecraft = minecraft;
        this.original = original;
        this.reload = reload;
        this.onFinish = onFinish;
        this.displayWindow = displayWindow;
        try {
            // A failure here is swallowed so the overlay is still built; the phase is released
            // again by passing null when the overlay leaves.
            Sky.forcePhase(theme.phase);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isInstalled() {
        return installed;
    }

    /** Whether install gave up for good: the screen is disabled in the config, or installing failed. */
    public static boolean refused() {
        return refused;
    }

    /** Swaps in this overlay once the vanilla loading overlay is showing. Any failure leaves the vanilla one in place. */
    public static void install() {
        // Safe to call repeatedly: it returns quietly until a LoadingOverlay is showing, and any
        // throwable, including reflection errors, ends in refused.
        try {
            // Before the config spec loads, the screen counts as enabled.
            if (VelvaRixConfig.SPEC.isLoaded() && !VelvaRixConfig.CONFIG.enableLoadingScreen.get()) {
                refused = true;
                return;
            }
            Minecraft minecraft = Minecraft.m_91087_();
            if (!(minecraft.m_91265_() instanceof LoadingOverlay current)) {
                if (!reportedOverlay) {
                    reportedOverlay = true;
                    LOGGER.info("VelvaRix is waiting for the loading overlay, current overlay is {}",
                            minecraft.m_91265_() == null ? "none" : minecraft.m_91265_().getClass().getName());
                }
                return;
            }
            // Each lookup takes the first field of a matching type, so it relies on LoadingOverlay
            // holding just one ReloadInstance and one Consumer.
            ReloadInstance reload = findField(current, ReloadInstance.class);
            Consumer<Optional<Throwable>> onFinish = findField(current, Consumer.class);
            if (reload == null || onFinish == null) {
                LOGGER.warn("VelvaRix found no reload state on {}, leaving the vanilla loading screen alone",
                        current.getClass().getName());
                refused = true;
                return;
            }
            Object window = findFieldByTypeName(current, "DisplayWindow");
            // The new overlay keeps current so render() can fall back to it.
            minecraft.m_91150_(new VelvaRixLoadingOverlay(minecraft, current, reload, onFinish, window));
            installed = true;
        } catch (Throwable t) {
            refused = true;
            LOGGER.warn("VelvaRix could not install its loading screen", t);
        }
    }

    /**
     * Walks from the runtime class up to, but not including, Object, returning the first declared
     * field whose type is assignable to type. The cast is unchecked, and null means no match.
     */
    private static <T> T findField(Object owner, Class<T> type) throws IllegalAccessException {
        for (Class<?> clazz = owner.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (type.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return (T) field.get(owner);
                }
            }
        }
        return null;
    }

    /**
     * Matches on the simple type name only, so a class with that name from any package is taken.
     */
    private static Object findFieldByTypeName(Object owner, String simpleName) throws IllegalAccessException {
        for (Class<?> clazz = owner.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.getType().getSimpleName().equals(simpleName)) {
                    field.setAccessible(true);
                    return field.get(owner);
                }
            }
        }
        return null;
    }

    @Override
    public boolean m_7859_() {
        return true;
    }

    /**
     * Any throwable from draw() clears the forced sky phase and reinstates the original overlay,
     * which carries on with the same reload.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        WindowBranding.duringLoading();
        try {
            draw(graphics);
        } catch (Throwable t) {
            LOGGER.warn("VelvaRix loading screen failed, handing back to the vanilla one", t);
            Sky.forcePhase(null);
            minecraft.m_91150_(original);
        }
    }

    private void draw(GuiGraphics graphics) {
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        long millis = Util.m_137550_();

        // Fade-out progress over 500 ms, -1 until the reload has finished.
        float fadeTimer = this.fadeOutStart > -1L ? (millis - this.fadeOutStart) / 500.0F : -1.0F;
        updateProgress();

        float t = OceanScene.time();
        drawSea(graphics, width, height, t);
        drawText(graphics, width, height);

        if (fadeTimer >= 0f) {
            // The clamped value goes into the alpha byte over black; a fadeTimer of 0.5 gives 127,
            // so the colour is 0x7F000000.
            graphics.m_280509_(0, 0, width, height, Mth.m_14045_((int) (fadeTimer * 255f), 0, 255) << 24);
        }

        // The fade clock starts before the callback runs. Any throwable from m_7748_ is passed to
        // onFinish in place of the empty result.
        if (this.fadeOutStart == -1L && this.reload.m_7746_()) {
            this.fadeOutStart = millis;
            try {
                this.reload.m_7748_();
                this.onFinish.accept(Optional.empty());
            } catch (Throwable throwable) {
                this.onFinish.accept(Optional.of(throwable));
            }
            // Lay out the screen underneath for the current window size.
            if (this.minecraft.f_91080_ != null) {
                this.minecraft.f_91080_.m_6575_(this.minecraft, this.minecraft.m_91268_().m_85445_(),
                        this.minecraft.m_91268_().m_85446_());
            }
        }
        // The two-second limit closes the overlay even if the fade has not reached 1.
        if (fadeTimer >= 1f || (this.fadeOutStart > -1L && millis - this.fadeOutStart > 2000L)) {
            Sky.forcePhase(null);
            this.minecraft.m_91150_(null);
            closeEarlyWindow();
        }
    }

    /**
     * Replaces the colour's alpha with a clamped fraction: alpha 0.55 rounds to 140 (0x8C).
     */
    private static int fade(int colour, float alpha) {
        int a = Math.round(Mth.m_14036_(alpha, 0f, 1f) * 255f);
        return (a << 24) | (colour & 0xFFFFFF);
    }

    // --- the card ---

    private void drawSea(GuiGraphics g, int width, int height, float t) {
        // Use the loading art when it covers the screen; otherwise paint the tiles, a glow and the waves.
        if (LoadingArt.cover(g, width, height)) return;

        // Deterministic noise tiles over the whole screen, darker toward the bottom.
        int cell = 8;
        // The +1 covers the partial cell at the right and bottom edges.
        int cols = width / cell + 1;
        int rows = height / cell + 1;
        for (int cy = 0; cy < rows; cy++) {
            for (int cx = 0; cx < cols; cx++) {
                // The hash depends only on cell coordinates, so the pattern stays still from frame
                // to frame. Bits 8 to 15 give n between 0 and 1.
                int hash = (cx * 73856093) ^ (cy * 19349663);
                hash = (hash ^ (hash >>> 13)) * 1540483477;
                float n = ((hash >>> 8) & 0xFF) / 255f;
                float depth = (float) cy / rows;
                // depth blends up to 55% toward TILE_DEEP at the bottom row.
                int colour = Ink.mix(Ink.mix(TILE_LIGHT, TILE_DARK, n), TILE_DEEP, depth * 0.55f);
                g.m_280509_(cx * cell, cy * cell, cx * cell + cell, cy * cell + cell, colour);
            }
        }

        // A soft glow, faked by stacked rectangles - GuiGraphics has no radial gradient.
        int cx0 = width / 2;
        int cy0 = Math.round(height * 0.34f);
        // Five centred rectangles at 3% alpha each, largest first; the centre is covered by all
        // five, so it ends up brightest.
        for (int i = 5; i >= 1; i--) {
            int rx = Math.round(width * 0.09f * i);
            int ry = Math.round(height * 0.06f * i);
            g.m_280509_(cx0 - rx, cy0 - ry, cx0 + rx, cy0 + ry, fade(ACCENT_DEEP, 0.03f));
        }

        // The ocean below the horizon.
        int horizon = Math.round(height * 0.80f);
        // Fades in from transparent over the 10 px above the horizon.
        g.m_280024_(0, horizon - 10, width, horizon, fade(SEA_TOP, 0f), fade(SEA_TOP, 0.55f));
        g.m_280024_(0, horizon, width, height, fade(SEA_TOP, 0.75f), fade(SEA_BOTTOM, 0.95f));
        g.m_280509_(0, horizon, width, horizon + 1, fade(FOAM, 0.30f)); // the shoreline

        // Wave lanes: one sine per lane, moving with time, alternating direction.
        int lanes = 4;
        // Lane depths are 0.2, 0.4, 0.6 and 0.8. Lane 0 gets amplitude 1.4, speed 0.53, wavelength
        // 56 and alpha 0.144, so nearer lanes are bigger, faster and brighter.
        for (int lane = 0; lane < lanes; lane++) {
            float depth = (lane + 1) / (float) (lanes + 1);
            float y = horizon + depth * (height - horizon) * 0.90f;
            float amp = 1f + depth * 2f;
            float speed = 0.35f + depth * 0.9f;
            float length = 40f + depth * 80f;
            float alpha = 0.10f + depth * 0.22f;
            for (int x = 0; x < width; x += 3) {
                // Odd lanes run the other way at 1.3 times the speed; adding lane offsets each
                // lane's phase.
                float phase = x / length * (float) (Math.PI * 2) + t * speed * (lane % 2 == 0 ? 1f : -1.3f) + lane;
                int dy = Math.round(Mth.m_14031_(phase) * amp);
                // Where cosine is positive the 3 px segment brightens from 35% toward full lane
                // alpha.
                float crest = Math.max(0f, Mth.m_14089_(phase));
                g.m_280509_(x, Math.round(y) + dy, x + 3, Math.round(y) + dy + 1,
                        fade(FOAM, alpha * (0.35f + 0.65f * crest)));
            }
        }
    }

    /** Baseline of the slogan line; the status line sits below it. */
    private static int textY(int height) {
        return Math.round(height * 0.86f);
    }

    private void drawText(GuiGraphics graphics, int width, int height) {
        // Text waits until the font has real glyphs.
        if (!fontReady()) return;
        try {
            int base = textY(height);
            // Rotating slogan, fading in and out, then the current loading status.
            int slogan = (firstSlogan + (int) (OceanScene.time() / SLOGAN_TIME)) % SLOGANS;
            float sloganT = (OceanScene.time() / SLOGAN_TIME) % 1f;
            // The alpha ramps over the first and last sixth of each 3.5 s slot. At sloganT 0.06 it
            // is about 0.34, giving text alpha about 0.57.
            float sloganAlpha = Mth.m_14036_(Math.min(sloganT, 1f - sloganT) * 6f, 0f, 1f);
            graphics.m_280653_(this.minecraft.f_91062_,
                    Component.m_237115_("velvarix.loading.slogan." + slogan),
                    width / 2, base, fade(0x8FE9FF, 0.35f + 0.65f * sloganAlpha));

            graphics.m_280653_(this.minecraft.f_91062_, statusText(), width / 2, base + 14, 0xFF9FB8C8);

            // Fixed footer 14 px above the bottom edge at 60% alpha.
            graphics.m_280653_(this.minecraft.f_91062_,
                    Component.m_237113_("VelvaRix - Minecraft 1.20.1 - reelsite.example"),
                    width / 2, height - 14, fade(0x9FB8C8, 0.6f));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The target starts from the reload's own progress, and meters with steps can only raise it.
     * The loop stops at the first meter with a custom label, so later meters add no progress.
     */
    private void updateProgress() {
        float target = this.reload.m_7750_();
        String label = null;
        // Largest progress, first custom meter label, otherwise the first non-blank message.
        for (ProgressMeter meter : StartupNotificationManager.getCurrentProgress()) {
            if (meter.steps() > 0) {
                target = Math.max(target, Mth.m_14036_(meter.progress(), 0f, 1f));
            }
            String text = meter.label() != null ? meter.label().getText() : "";
            // A label equal to the meter's name does not count as a status.
            if (!text.isBlank() && !text.equalsIgnoreCase(meter.name())) {
                label = text;
                break;
            }
        }
        if (this.reload.m_7746_()) {
            target = 1f;
        }
        if (label == null) {
            for (StartupNotificationManager.AgeMessage message : StartupNotificationManager.getMessages()) {
                String text = message.message().getText();
                if (!text.isBlank()) {
                    label = text;
                    break;
                }
            }
        }
        if (label != null) {
            this.status = label;
        }
        // Never move backwards.
        target = Math.max(target, this.shownProgress);
        // Moves 15% of the gap per frame: shown 0.4 toward target 0.8 becomes 0.46. It snaps once
        // within 0.005, and the earlier max keeps the gap non-negative.
        this.shownProgress += (target - this.shownProgress) * 0.15f;
        if (target - this.shownProgress < 0.005f) {
            this.shownProgress = target;
        }
    }

    /** Whether the font has real glyphs loaded yet ("W" has width and differs from "i"). */
    private boolean fontReady() {
        // Any exception counts as not ready.
        try {
            return this.minecraft.f_91062_ != null
                    && this.minecraft.f_91062_.m_92895_("W") > 0
                    && this.minecraft.f_91062_.m_92895_("i") != this.minecraft.f_91062_.m_92895_("W");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The status line: the cleaned status mapped to a translated message. */
    private Component statusText() {
        // Checked in order: blank gives the starting key, then resource phrases, then mod-loading
        // phrases; anything else is passed as an argument to the per-mod key.
        String value = sanitise(this.status);
        if (value.isBlank()) {
            return Component.m_237115_("velvarix.loading.starting");
        }
        String lower = value.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("minecraft progress") || lower.startsWith("reloading")) {
            return Component.m_237115_("velvarix.loading.resources");
        }
        if (lower.contains("mod loading") || lower.contains("loading mods")) {
            return Component.m_237115_("velvarix.loading.mods");
        }
        return Component.m_237110_("velvarix.loading.mod", value);
    }

    /**
     * Keeps ASCII letters and digits, Cyrillic А to я plus ё and Ё, space and the listed
     * punctuation, and drops everything else.
     */
    private String sanitise(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean keep = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c >= 'А' && c <= 'я' || c == 'ё' || c == 'Ё'
                    || c == ' ' || c == '.' || c == '-' || c == '_' || c == ':'
                    || c == '/' || c == '(' || c == ')' || c == ',' || c == '!';
            if (keep) {
                out.append(c);
            }
        }
        // The prefixes are removed after filtering, then the result is trimmed.
        String cleaned = out.toString().replace("Loading mod ", "").replace("Mod Loading ", "").trim();
        // A result wider than 260 is cut with m_92834_ at 250 and gets "..." on the end.
        if (this.minecraft.f_91062_ != null && this.minecraft.f_91062_.m_92895_(cleaned) > 260) {
            cleaned = this.minecraft.f_91062_.m_92834_(cleaned, 250) + "...";
        }
        return cleaned;
    }

    /**
     * Calls the window's public no-argument close() by reflection; a null window is skipped, and
     * failures are only logged at debug level.
     */
    private void closeEarlyWindow() {
        if (this.displayWindow == null) {
            return;
        }
        try {
            this.displayWindow.getClass().getMethod("close").invoke(this.displayWindow);
        } catch (Throwable t) {
            LOGGER.debug("VelvaRix could not close the early loading window", t);
        }
    }
}
