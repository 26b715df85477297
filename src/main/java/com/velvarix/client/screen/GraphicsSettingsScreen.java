package com.velvarix.client.screen;

import com.velvarix.VelvaRixSettings;
import com.velvarix.client.Shaders;
import com.velvarix.client.widget.OceanCycler;
import com.velvarix.client.widget.OceanSegments;
import com.velvarix.client.widget.OceanSlider;
import com.velvarix.client.widget.OceanToggle;
import com.mojang.blaze3d.platform.Monitor;
import com.mojang.blaze3d.platform.VideoMode;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.OptionEnum;

import org.lwjgl.glfw.GLFW;

/**
 * The video settings page. Built on {@link OceanSettingsScreen}, so it shares its layout and theme.
 *
 * <p>The first row is <b>preset</b>: Low, Medium, High or Ultra, each applying a whole tier of
 * {@link Options} values at once. Choosing a preset rebuilds the page; the rows re-read from
 * {@code Options} when built, so they show the values the preset just wrote.</p>
 *
 * <p>The frame rate limit is an {@link OceanSlider} whose top step, 260, reads as unlimited.</p>
 */
public class GraphicsSettingsScreen extends OceanSettingsScreen {
    /**
     * The title passed to the shared layout is a translation key, so the page heading follows the
     * game language.
     */
    public GraphicsSettingsScreen(Screen lastScreen) {
        super(lastScreen, Component.m_237115_("velvarix.options.graphics"));
    }

    @Override
    protected void collectOptions() {
        Minecraft minecraft = Minecraft.m_91087_();
        Options options = minecraft.f_91066_;
        // Preset: applies a whole tier through the same options the rows below read.
        wideOption((x, y, width) -> {
            // The getter is Preset.matching, which returns CUSTOM when the options fit no tier.
            // CUSTOM is not among the four listed segments, so in that case no segment corresponds
            // to the current value.
            OceanSegments<Preset> presets = new OceanSegments<>(x, y, width, 20,
                    Component.m_237115_("velvarix.options.preset"),
                    List.of(Preset.LOW, Preset.MEDIUM, Preset.HIGH, Preset.ULTRA),
                    () -> Preset.matching(options),
                    preset -> {
                        // The tier is written first, so that the page rebuilt below reads the new
                        // values rather than the old ones.
                        preset.apply(minecraft);
                        // Rebuild so every row re-reads the values the preset just wrote.
                        minecraft.m_6937_(() -> minecraft.m_91152_(new GraphicsSettingsScreen(lastScreen)));
                    },
                    preset -> Component.m_237115_(
                            "velvarix.options.preset." + preset.name().toLowerCase(Locale.ROOT)));
            presets.m_257544_(Tooltip.m_257550_(Component.m_237115_("velvarix.options.preset.tip")));
            return presets;
        });
        option((x, y, width) ->
                OceanOptions.intSlider(x, y, width, Component.m_237115_("options.renderDistance"),
                        options.m_231984_(), 2, 32));
        option((x, y, width) ->
                OceanOptions.intSlider(x, y, width, Component.m_237115_("options.simulationDistance"),
                        options.m_232001_(), 5, 32));
        // Runs from 10 to 260 in steps of 10. The slider value is cast to int before it is stored,
        // so 120.0 is stored as 120. Any value of 260 or more is labelled with the unlimited text
        // instead of "260 fps".
        option((x, y, width) -> new OceanSlider(x, y, width, 20,
                Component.m_237115_("options.framerateLimit"), 10, 260, 10,
                options.m_232035_().m_231551_(), v -> options.m_232035_().m_231514_((int) v))
                .withDisplay(v -> v >= 260 ? Component.m_237115_("options.framerateLimit.max")
                        : Component.m_237113_((int) v + " fps")));
        // Interface size: GUI scale 2, or 3 when the window is large enough for it.
        int largestScale = Math.min(3, Math.max(2,
                minecraft.m_91268_().m_85385_(0, minecraft.m_91390_())));
        // largestScale is clamped to 2..3, so a result of 4 becomes 3 and a result of 1 becomes 2.
        // The list is therefore either {2} or {2, 3}.
        List<Integer> scales = largestScale >= 3 ? List.of(2, 3) : List.of(2);
        // A stored scale of 0 or less shows as largestScale. Any other stored value is clamped
        // into 2..largestScale, so a stored 4 shows as 3 when largestScale is 3.
        option((x, y, width) -> new OceanCycler<>(x, y, width, 20,
                Component.m_237115_("velvarix.options.ui_size"), scales,
                () -> Math.max(2, Math.min(largestScale, options.m_231928_().m_231551_() <= 0 ? largestScale
                        : options.m_231928_().m_231551_())),
                value -> {
                    // The value is stored first and then saved, before the window is told about
                    // it.
                    options.m_231928_().m_231514_(value);
                    options.m_92169_();
                    minecraft.m_5741_();
                },
                value -> Component.m_237115_(value >= 3 ? "velvarix.options.ui_size.large"
                        : "velvarix.options.ui_size.normal")));
        option((x, y, width) ->
                OceanOptions.percentSlider(x, y, width, Component.m_237115_("options.gamma"),
                        options.m_231927_()));
        option((x, y, width) ->
                OceanOptions.intSlider(x, y, width, Component.m_237115_("options.biomeBlendRadius"),
                        options.m_232121_(), 0, 7));
        option((x, y, width) -> {
            // Fabulous is offered only while shaders are off and the GPU is not warned off it.
            List<GraphicsStatus> modes = new ArrayList<>(List.of(GraphicsStatus.FAST, GraphicsStatus.FANCY));
            if (!Shaders.enabled() && !minecraft.m_91105_().m_109251_()) modes.add(GraphicsStatus.FABULOUS);
            OceanCycler<GraphicsStatus> cycler = new OceanCycler<>(x, y, width, 20,
                    Component.m_237115_("options.graphics"), modes,
                    () -> options.m_232060_().m_231551_(),
                    v -> {
                        options.m_232060_().m_231514_(v);
                        options.m_92169_();
                        // This step is skipped while no world is loaded.
                        if (minecraft.f_91073_ != null) minecraft.f_91060_.m_109818_();
                    }, OptionEnum::m_216301_);
            // With shaders on, a tooltip explains how they affect this setting.
            if (Shaders.enabled())
                cycler.m_257544_(Tooltip.m_257550_(Component.m_237115_("velvarix.options.graphics_shaders")));
            return cycler;
        });
        option((x, y, width) ->
                OceanOptions.cycler(x, y, width, Component.m_237115_("options.renderClouds"),
                        options.m_232050_(), CloudStatus.values()));
        option((x, y, width) ->
                OceanOptions.cycler(x, y, width, Component.m_237115_("options.particles"),
                        options.m_231929_(), ParticleStatus.values()));
        option((x, y, width) -> new OceanToggle(x, y, width, 20,
                Component.m_237115_("options.ao"),
                () -> options.m_232070_().m_231551_(), v -> {
                    options.m_232070_().m_231514_(v);
                    if (minecraft.f_91073_ != null) minecraft.f_91060_.m_109818_(); // re-bake the world
                }));
        // Shader form: a disabled placeholder when shaders are not supported, otherwise one segment per
        // available mode.
        wideOption((x, y, width) -> {
            if (!Shaders.supported()) {
                OceanToggle unavailable = new OceanToggle(x, y, width, 20,
                        Component.m_237115_("velvarix.options.shaders_missing"),
                        () -> false, v -> { });
                // Disabled so the placeholder cannot be switched; its setter does nothing and its
                // getter is always false.
                unavailable.f_93623_ = false;
                unavailable.m_257544_(Tooltip.m_257550_(Component.m_237115_("velvarix.options.shaders_missing.tip")));
                return unavailable;
            }
            OceanSegments<Shaders.Mode> shaders = new OceanSegments<>(x, y, width, 20,
                    Component.m_237115_("velvarix.options.shaders"), Shaders.modes(), Shaders::mode,
                    mode -> {
                        // The mode is changed before the rebuild is queued, so the new page reads
                        // the new mode.
                        Shaders.setMode(mode);
                        // Rebuild so the rows that depend on the shader mode re-read it.
                        minecraft.m_6937_(() -> minecraft.m_91152_(new GraphicsSettingsScreen(lastScreen)));
                    },
                    mode -> Component.m_237115_("velvarix.options.shaders."
                            + mode.name().toLowerCase(Locale.ROOT)));
            shaders.m_257544_(Tooltip.m_257550_(Component.m_237115_("velvarix.options.shaders.tip")));
            return shaders;
        });
        option((x, y, width) -> new OceanToggle(x, y, width, 20,
                Component.m_237115_("velvarix.options.first_person_arms"),
                () -> VelvaRixSettings.firstPersonArms,
                v -> VelvaRixSettings.firstPersonArms = v));
        option((x, y, width) -> new OceanToggle(x, y, width, 20,
                Component.m_237115_("velvarix.options.first_person_body"),
                () -> VelvaRixSettings.firstPersonBody,
                v -> VelvaRixSettings.firstPersonBody = v));
        option((x, y, width) -> new OceanToggle(x, y, width, 20,
                Component.m_237115_("velvarix.options.low_detail"),
                () -> VelvaRixSettings.lowDetail,
                v -> VelvaRixSettings.lowDetail = v));
        option((x, y, width) -> OceanOptions.toggle(x, y, width,
                Component.m_237115_("options.entityShadows"), options.m_231818_()));
        option((x, y, width) -> OceanOptions.toggle(x, y, width,
                Component.m_237115_("options.viewBobbing"), options.m_231830_()));
        option((x, y, width) -> new OceanToggle(x, y, width, 20, Component.m_237115_("options.vsync"),
                () -> options.m_231817_().m_231551_(), v -> {
                    options.m_231817_().m_231514_(v);
                    minecraft.m_91268_().m_85409_(v);   // applied to the window at once
                }));
        option((x, y, width) -> new OceanToggle(x, y, width, 20, Component.m_237115_("options.fullscreen"),
                () -> options.m_231829_().m_231551_(), v -> {
                    options.m_231829_().m_231514_(v);
                    // The window is only switched when its state differs from the requested one.
                    // Afterwards the option is overwritten with the window's actual state.
                    if (minecraft.m_91268_().m_85440_() != v) {
                        minecraft.m_91268_().m_85438_();
                        // The toolkit may refuse; store what the window says it is, not what was asked.
                        options.m_231829_().m_231514_(minecraft.m_91268_().m_85440_());
                    }
                    // Rebuild so the resolution row switches between window sizes and video modes.
                    minecraft.m_6937_(() -> minecraft.m_91152_(new GraphicsSettingsScreen(lastScreen)));
                }));
        option(this::resolution);
    }

    /**
     * A whole video tier, applied in one step.
     */
    enum Preset {
        /**
         * Constructor order is render, simulation, graphics, clouds, particles, ao, shadows,
         * blend, lowDetail, shaders. Blend comes after shadows here, unlike the field order, so
         * keep that in mind when editing a row.
         */
        LOW(6, 5, GraphicsStatus.FAST, CloudStatus.OFF, ParticleStatus.MINIMAL,
                false, false, 0, true, Shaders.Mode.OFF),
        MEDIUM(10, 6, GraphicsStatus.FANCY, CloudStatus.FAST, ParticleStatus.DECREASED,
                true, false, 2, false, Shaders.Mode.OFF),
        HIGH(14, 8, GraphicsStatus.FANCY, CloudStatus.FANCY, ParticleStatus.ALL,
                true, true, 3, false, Shaders.Mode.LITE),
        ULTRA(20, 10, GraphicsStatus.FANCY, CloudStatus.FANCY, ParticleStatus.ALL,
                true, true, 5, false, Shaders.Mode.ULTRA),
        /** Shown when the current settings match no preset. */
        CUSTOM(0, 0, null, null, null, false, false, 0, false, null);

        final int render;
        final int simulation;
        final int blend;
        final GraphicsStatus graphics;
        final CloudStatus clouds;
        final ParticleStatus particles;
        final boolean ao;
        final boolean shadows;
        final boolean lowDetail;
        final Shaders.Mode shaders;

        Preset(int render, int simulation, GraphicsStatus graphics, CloudStatus clouds,
               ParticleStatus particles, boolean ao, boolean shadows, int blend,
               boolean lowDetail, Shaders.Mode shaders) {
            this.render = render;
            this.simulation = simulation;
            this.graphics = graphics;
            this.clouds = clouds;
            this.particles = particles;
            this.ao = ao;
            this.shadows = shadows;
            this.blend = blend;
            this.lowDetail = lowDetail;
            this.shaders = shaders;
        }

        /** The tier the options stand on, or {@link #CUSTOM} when they stand on none. */
        static Preset matching(Options o) {
            for (Preset p : values()) {
                if (p == CUSTOM) continue;
                // Matched on render distance, graphics mode, particles and clouds.
                if (o.m_231984_().m_231551_() == p.render
                        && o.m_232060_().m_231551_() == p.graphics
                        && o.m_231929_().m_231551_() == p.particles
                        && o.m_232050_().m_231551_() == p.clouds) return p;
            }
            return CUSTOM;
        }

        /**
         * Writes the tier through the game's own options, then saves them.
         */
        void apply(Minecraft mc) {
            // CUSTOM carries null modes and zero distances, so it must never be written.
            if (this == CUSTOM) return;
            Options o = mc.f_91066_;
            o.m_231984_().m_231514_(render);
            o.m_232001_().m_231514_(simulation);
            // A tier's shader mode drops to OFF when shaders are unsupported or that mode is not
            // offered. The mode is only set when shaders are supported and the current mode
            // differs.
            Shaders.Mode wanted = shaders;
            // Fall back to Off when the tier's shader mode is not available.
            if (wanted != Shaders.Mode.OFF && (!Shaders.supported()
                    || !Shaders.modes().contains(wanted))) wanted = Shaders.Mode.OFF;
            if (Shaders.supported() && Shaders.mode() != wanted) Shaders.setMode(wanted);
            // The vanilla options are written after the shader mode has been settled.
            o.m_232060_().m_231514_(graphics);
            o.m_232050_().m_231514_(clouds);
            o.m_231929_().m_231514_(particles);
            o.m_232070_().m_231514_(ao);
            o.m_231818_().m_231514_(shadows);
            o.m_232121_().m_231514_(blend);
            VelvaRixSettings.lowDetail = lowDetail;
            VelvaRixSettings.flush(); // lowDetail is not a vanilla option
            // Save, then reload the world renderer so the changes show without reopening anything.
            o.m_92169_();
            if (mc.f_91073_ != null) mc.f_91060_.m_109818_();
        }
    }

    /**
     * Common window sizes offered while windowed.
     */
    private static final int[][] WINDOW_SIZES = {
            {1024, 576}, {1280, 720}, {1366, 768}, {1600, 900},
            {1920, 1080}, {2560, 1440}, {3840, 2160}
    };

    /**
     * The resolution control.
     *
     * <p>Fullscreen lists the monitor's video modes; windowed lists the fixed sizes that fit the monitor's
     * current mode.</p>
     *
     * <p>Modes are deduplicated by size, keeping the highest refresh rate seen.</p>
     */
    private AbstractWidget resolution(int x, int y, int width) {
        Minecraft minecraft = Minecraft.m_91087_();
        Window window = minecraft.m_91268_();
        Monitor monitor = window.m_85450_();
        List<String> sizes = new ArrayList<>();
        Map<String, VideoMode> modes = new HashMap<>();
        boolean full = window.m_85440_();
        // If no monitor is known while fullscreen, this falls through to the windowed list with no
        // size limit.
        if (full && monitor != null) {
            for (int i = 0; i < monitor.m_84953_(); i++) {
                VideoMode mode = monitor.m_84944_(i);
                // The key format "w×h" is the one parsed back below by splitting at '×'.
                String key = mode.m_85332_() + "×" + mode.m_85335_();
                VideoMode had = modes.get(key);
                // For example, 1920×1080 reported at 60 and at 144 keeps the 144 mode.
                if (had == null || mode.m_85341_() > had.m_85341_()) modes.put(key, mode);
            }
            // HashMap order is arbitrary; the sort below fixes the order.
            sizes.addAll(modes.keySet());
        } else {
            // Windowed: the fixed list, trimmed to the monitor's current mode.
            int maxW = monitor != null ? monitor.m_84950_().m_85332_() : Integer.MAX_VALUE;
            int maxH = monitor != null ? monitor.m_84950_().m_85335_() : Integer.MAX_VALUE;
            for (int[] size : WINDOW_SIZES) {
                if (size[0] <= maxW && size[1] <= maxH) sizes.add(size[0] + "×" + size[1]);
            }
        }
        String now;
        if (full) {
            VideoMode current = window.m_85436_().orElse(monitor != null ? monitor.m_84950_() : null);
            now = current == null ? "" : current.m_85332_() + "×" + current.m_85335_();
        } else {
            now = window.m_85443_() + "×" + window.m_85444_();
        }
        if (!now.isEmpty() && !sizes.contains(now)) sizes.add(now); // keep the current size selectable
        // Sorting is numeric, by width and then height, so 1024×576 comes before 1280×720 and
        // 3840×2160 comes last.
        sizes.sort(Comparator.<String>comparingInt(s -> Integer.parseInt(s.substring(0, s.indexOf('×'))))
                .thenComparingInt(s -> Integer.parseInt(s.substring(s.indexOf('×') + 1))));
        if (sizes.isEmpty()) sizes.add(now.isEmpty() ? "-" : now); // nothing to offer: state the current size
        // With no known current size, the largest entry is shown.
        String start = now.isEmpty() ? sizes.get(sizes.size() - 1) : now;
        // A one-element array, so the setter lambda can update what the getter returns.
        String[] chosen = {start}; // the last value picked
        OceanCycler<String> cycler = new OceanCycler<>(x, y, width, 20,
                Component.m_237115_(full ? "velvarix.options.resolution" : "velvarix.options.window_size"),
                sizes,
                () -> chosen[0],
                v -> {
                    chosen[0] = v;
                    int cut = v.indexOf('×');
                if (cut < 0) return;
                int vw = Integer.parseInt(v.substring(0, cut));
                int vh = Integer.parseInt(v.substring(cut + 1));
                    // This re-reads the window state at click time instead of using the captured
                    // full flag.
                    if (window.m_85440_()) {
                        VideoMode pick = modes.get(v);
                        if (pick == null) return;
                        window.m_85405_(Optional.of(pick));
                        window.m_85437_();
                        minecraft.f_91066_.f_92123_ = pick.m_85342_();
                    } else {
                        // While windowed, the size is set directly through GLFW on the window
                        // handle.
                        GLFW.glfwSetWindowSize(window.m_85439_(), vw, vh);
                    }
                    minecraft.f_91066_.m_92169_();
                },
                v -> Component.m_237113_(v));
        cycler.m_257544_(Tooltip.m_257550_(Component.m_237115_(full
                ? "velvarix.options.resolution.tip" : "velvarix.options.window_size.tip")));
        return cycler;
    }
}
