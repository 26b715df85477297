package com.velvarix.client;

import com.velvarix.client.ocean.OceanBiome;
import com.velvarix.client.ocean.OceanScene;
import com.velvarix.client.widget.Layout;
import com.velvarix.net.s2c.S2CVoyage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.fml.common.Mod;

/**
 * The voyage cutscene: a letterboxed screen-space film shown while the player travels to a
 * location, with photographs of the destination or a generated ocean, the destination's name,
 * and its story or fishing facts. Also draws the connecting/loading screen.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "velvarix")
public final class VoyageCutscene implements IGuiOverlay {

    public static final VoyageCutscene INSTANCE = new VoyageCutscene();

    // Cutscene length in ticks, set per voyage.
    private static int length = 260;
    private static final int FADE = 16;     // ticks of fade in/out
    private static final float BAR = 0.13F; // cinematic letterbox, fraction of screen height

    // Fact keys are numbered 1..FACT_COUNT; FACTS of them are picked per voyage.
    private static final int FACT_COUNT = 16;
    private static final int FACTS = 2;

    // Ocean biomes the generated scene cycles through.
    private static final OceanBiome[] SEAS = OceanBiome.values();
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static OceanScene scene;
    private static boolean sceneBroken;
    private static boolean reported;

    private static int ticks;   // counts DOWN; 0 = idle
    // A short beat after the cutscene ends during which settling() still reports true.
    private static final int SETTLE_TICKS = 40;
    private static int settle;
    private static String nameKey = "";
    private static int tint = 0x4FC3F7;
    private static boolean firstVisit;
    private static final List<Integer> facts = new ArrayList<>();
    private static final List<OceanBiome> seas = new ArrayList<>();
    // Photographs for this voyage; empty falls back to the generated sea.
    private static java.util.List<net.minecraft.resources.ResourceLocation> shots = java.util.List.of();
    private static int shownSlide = -1;
    private static com.velvarix.location.FishingLocation destination;
    /** When the arrival story was shown: set as a cutscene with a known destination ends. */
    public static long storyShownAt;

    private VoyageCutscene() {}

    /** Start (or restart) the cinematic for the packet's destination. */
    public static void begin(S2CVoyage packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) mc.m_91152_(null); // close any open screen
        // A floor of 40 ticks keeps the fade-in and fade-out, 16 ticks each, from overlapping, and
        // it keeps length nonzero for every division by it.
        length = Math.max(40, packet.ticks);
        ticks = length;
        nameKey = packet.nameKey;
        tint = packet.tint;
        firstVisit = packet.firstVisit;
        shownSlide = -1;
        facts.clear();
        List<Integer> pool = new ArrayList<>();
        for (int i = 1; i <= FACT_COUNT; i++) pool.add(i);
        // Picks FACTS distinct keys by drawing them out of the pool, so the same fact is never
        // chosen twice in one voyage.
        for (int i = 0; i < FACTS && !pool.isEmpty(); i++) {
            facts.add(pool.remove(RANDOM.m_188503_(pool.size())));
        }
        seas.clear();
        // A different starting sea each trip, then the following seas in order.
        int first = RANDOM.m_188503_(SEAS.length);
        // SLIDES is declared further down, but as a compile-time constant it already holds 4 here;
        // seas therefore always has SLIDES entries, so slide indices 0..SLIDES-1 stay in range.
        for (int i = 0; i < SLIDES; i++) {
            seas.add(SEAS[(first + i) % SEAS.length]);
        }
        // The location this voyage lands at, looked up by its name key.
        destination = null;
        // If several locations share the name key, the last one in sorted order wins; if none
        // matches, destination stays null and the film shows facts instead of a story.
        for (com.velvarix.location.FishingLocation zone
                : com.velvarix.data.VelvaRixData.sortedLocations()) {
            if (zone.nameKey().equals(nameKey)) destination = zone;
        }
        shots = com.velvarix.client.VoyageShots.forVoyage(destination, nameKey);
    }

    public static void tick() {
        if (ticks > 0) {
            ticks--;
            // The settle beat starts only on the tick that reaches zero, so settling() stays true
            // for SETTLE_TICKS more ticks after the film ends.
            if (ticks == 0) {
                settle = SETTLE_TICKS;
                // Record when the destination's story was shown.
                if (destination != null) storyShownAt = System.currentTimeMillis();
            }
        } else if (settle > 0) settle--;
    }

    /**
     * Clearing shownSlide makes the next render set the sea's biome again, rather than trusting a
     * slide index left over from an earlier run.
     */
    public static void reset() {
        ticks = 0;
        settle = 0;
        shownSlide = -1;
    }

    /** True while the cutscene is playing. */
    public static boolean running() {
        return ticks > 0;
    }

    /** True while the cutscene is playing or waiting out its settle beat. */
    public static boolean settling() {
        return ticks > 0 || settle > 0;
    }

    /** While the cutscene or its settle beat runs, mutes hostile, neutral and ambient sounds,
     *  plus hurt, death and drowning sounds of any other category. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onPlaySound(net.minecraftforge.client.event.sound.PlaySoundEvent event) {
        // Sounds play untouched outside the film and its settle beat.
        if (ticks <= 0 && settle <= 0) return;
        net.minecraft.client.resources.sounds.SoundInstance sound = event.getSound();
        if (sound == null) return;
        net.minecraft.sounds.SoundSource source = sound.m_8070_();
        if (source == net.minecraft.sounds.SoundSource.HOSTILE
                || source == net.minecraft.sounds.SoundSource.NEUTRAL
                || source == net.minecraft.sounds.SoundSource.AMBIENT) {
            event.setSound(null);
            return;
        }
        // Other categories: only hurt, death and drowning sounds are muted.
        String path = sound.m_7904_().m_135815_();
        // These are substring checks on the sound's path, so any sound whose path contains these
        // fragments is muted, whatever its category.
        if (path.contains(".hurt") || path.contains(".death") || path.contains("drown")) {
            event.setSound(null);
        }
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partial, int w, int h) {
        if (ticks <= 0) return;
        Minecraft mc = Minecraft.m_91087_();

        // Elapsed runs 0 to 1 and folds in the partial tick so the film moves smoothly between
        // ticks; with length 260, ticks 130 and partial 0.5 it is (260 - 129.5) / 260 ≈ 0.50.
        float elapsed = Mth.m_14036_((length - (ticks - partial)) / length, 0f, 1f);
        // Curtain ramps 0 to 1 over the first FADE ticks and back down over the last FADE ticks;
        // with length 260 each ramp spans 16/260 ≈ 0.06 of the clip, and the clamp below keeps
        // rounding at the edges inside 0..1.
        float curtain = elapsed < (float) FADE / length
                ? elapsed / ((float) FADE / length)
                : elapsed > 1f - (float) FADE / length
                        ? (1f - elapsed) / ((float) FADE / length)
                        : 1f;
        curtain = Mth.m_14036_(curtain, 0f, 1f);

        // Bar height follows the curtain, so the letterbox grows in and shrinks out with the fade;
        // at h 240 and a full curtain it is floor(240 * 0.13) = 31 pixels.
        int bar = Mth.m_14143_(h * BAR * curtain);
        drawSlide(g, w, h, bar, curtain, elapsed);
        drawBars(g, w, h, bar);
        drawTitle(g, mc, w, h, bar, curtain, elapsed);
        if (destination != null) {
            drawStory(g, mc, w, h, bar, curtain);
        } else {
            // No known location for this voyage: show fishing facts instead.
            drawFact(g, mc, w, h, bar, curtain, elapsed);
        }
        drawProgress(g, w, h, bar, curtain, elapsed);
    }

    /** The destination's <tt>arrive.velvarix</tt> line, followed by its story title and hook when
     *  the language has them, paged through the lower band. */
    private void drawStory(GuiGraphics g, Minecraft mc, int w, int h, int bar, float curtain) {
        // Visible once the curtain is mostly up and the band has room for a line.
        if (curtain < 0.6f || bar < 10) return;
        // Story text fades from 0 at a curtain of 0.6 to full at a curtain of 1.0.
        float story = Mth.m_14036_((curtain - 0.6f) / 0.4f, 0f, 1f);
        String name = destination.id().m_135815_();
        var headline = net.minecraft.network.chat.Component.m_237115_("arrive.velvarix." + name);
        // The title and hook are added only when the language has a title key; otherwise just the
        // arrive line is shown.
        if (net.minecraft.client.resources.language.I18n.m_118936_("story.velvarix." + name + ".title")) {
            headline = net.minecraft.network.chat.Component.m_237119_()
                    .m_7220_(headline).m_130946_(" ")
                    .m_7220_(net.minecraft.network.chat.Component.m_237110_("story.velvarix.voyage",
                    net.minecraft.network.chat.Component.m_237115_("story.velvarix." + name + ".title"),
                    net.minecraft.network.chat.Component.m_237115_("story.velvarix." + name + ".hook")));
        }
        java.util.List<net.minecraft.util.FormattedCharSequence> lines =
                mc.f_91062_.m_92923_(headline, Math.min(420, w - 60));
        // Page through whatever does not fit the band, so every line is seen during the cutscene.
        int perLine = 10;
        // Lines that fit the band at 10 pixels each, at least one; a 31-pixel bar gives (31 - 6) /
        // 10 = 2.
        int visible = Math.max(1, (bar - 6) / perLine);
        // Ceiling division: 5 lines with 2 visible gives 3 pages.
        int pages = Math.max(1, (lines.size() + visible - 1) / visible);
        // Capped below 1 so that dwell * pages never reaches pages and the last page index stays
        // valid.
        float dwell = Mth.m_14036_((float) (length - ticks) / length, 0f, 0.999f);
        // Pages split the clip evenly; with 3 pages, page 1 shows from a third to two thirds of
        // the way through.
        int page = Math.min(pages - 1, (int) (dwell * pages));
        int from = page * visible;
        int show = Math.min(lines.size() - from, visible);
        int alpha = (int) (story * 235) << 24;
        int y = h - bar / 2 - (show * perLine) / 2;
        for (int i = 0; i < show; i++) {
            net.minecraft.util.FormattedCharSequence line = lines.get(from + i);
            g.m_280649_(mc.f_91062_, line, w / 2 - mc.f_91062_.m_92724_(line) / 2, y,
                    alpha | 0xD6E6F2, false);
            y += perLine;
        }
    }

    // Number of slides spread across the crossing.
    private static final int SLIDES = 4;

    /** The slide index for the normalised <tt>dwell</tt>. */
    private static int slideAt(float dwell) {
        // Clamped so that elapsed of exactly 1 still maps to the last slide and never to SLIDES.
        return Mth.m_14045_(Mth.m_14143_(dwell * SLIDES), 0, SLIDES - 1);
    }

    /** The voyage "film": the voyage's photographs, or the generated sea under a tint wash when
     *  there are none. */
    private void drawSlide(GuiGraphics g, int w, int h, int bar, float curtain, float elapsed) {
        // Dark backdrop fading in with the curtain.
        g.m_280509_(0, 0, w, h, ((int) (curtain * 255) << 24) | 0x03121C);
        // Once the scene has failed, only the dark backdrop is drawn for the rest of the session,
        // because sceneBroken is never cleared.
        if (curtain <= 0.02f || seas.isEmpty() || sceneBroken) return;

        int slide = slideAt(elapsed);
        // The biome changes only when the slide changes, not on every frame.
        if (slide != shownSlide) {
            shownSlide = slide;
            // Keep the generated sea in step with the slide.
            if (!sceneBroken) ocean().setBiome(seas.get(slide % seas.size()));
        }

        int top = bar;
        int bottom = h - bar;
        int view = bottom - top;
        if (view <= 0) return;

        if (!shots.isEmpty()) {
            // The photographs, framed only by soft letterbox edges.
            VoyageShots.slideshow(g, shots, top, bottom, w, elapsed * Math.min(4, shots.size()), curtain);
            for (int i = 0; i < 12; i++) {
                // Edge shading fades from alpha 60 at the bar down to 5 twelve rows in, scaled by
                // the curtain.
                int a = (int) (curtain * (12 - i) * 5) << 24;
                if (a == 0) continue;
                g.m_280509_(0, top + i, w, top + i + 1, a | 0x3080D);
                g.m_280509_(0, bottom - i - 1, w, bottom - i, a | 0x3080D);
            }
            return;
        }

        // Fallback: when no photographs are offered, the generated sea stands in.
        g.m_280588_(0, top, w, bottom);
        // A failing sea render is caught and logged once, and then the scene is switched off, so
        // one broken frame cannot fail every frame after it.
        try {
            ocean().render(g, w, h);
        } catch (Throwable render) {
            sceneBroken = true;
            if (!reported) {
                reported = true;
                com.velvarix.VelvaRix.LOGGER.error(
                        "[VelvaRix] the voyage scene failed; falling back to a plain crossing", render);
            }
        }
        // Ends the scissor from above even when the render threw, so later drawing is not clipped.
        g.m_280618_();
        int a = (int) (curtain * 46) << 24;
        g.m_280509_(0, top, w, bottom, a | (tint & 0xFFFFFF));
        // Soft letterbox edges so the sea blends into the bars.
        for (int i = 0; i < 12; i++) {
            int edge = (int) (curtain * (12 - i) * 5) << 24;
            if (edge == 0) continue;
            g.m_280509_(0, top + i, w, top + i + 1, edge | 0x3080D);
            g.m_280509_(0, bottom - i - 1, w, bottom - i, edge | 0x3080D);
        }
        // A light sweep marking the start of each slide.
        float within = elapsed * SLIDES - slide;
        if (within < 0.10f) {
            int x = Mth.m_14143_(w * (within / 0.10f));
            g.m_280509_(x - 3, top, x + 1, bottom, (int) ((1f - within / 0.10f) * curtain * 150) << 24 | 0xDCF2FF);
        }
    }

    // Loading screen state, reshuffled whenever the screen has not been shown for a moment.
    private static int loadSlide = -1;
    private static final List<Integer> loadFacts = new ArrayList<>();
    private static final java.util.List<OceanBiome> loadSeas = new java.util.ArrayList<>();
    // How long each slide and each fact is shown, in milliseconds.
    private static final long LOAD_SLIDE_MS = 5000;
    private static final long LOAD_FACT_MS = 7000;
    private static final int LOAD_TINT = 0x4FC3F7;
    private static long loadStart;
    private static long loadSeen;

    /** The connecting screen: sea under letterbox bars, rotating slides and facts, and a sweeping
     *  bar along the foot. */
    public static void renderLoading(GuiGraphics g, int w, int h, Component status) {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        // A gap of over 1.5 s since the last frame counts as a fresh load, so a screen shown again
        // starts a new order and a new clock.
        if (now - loadSeen > 1500 || loadSeas.isEmpty()) {
            // A fresh load (or a resumed one after the screen was away): shuffle a new order.
            loadStart = now;
            loadSlide = -1;
            loadFacts.clear();
            for (int i = 1; i <= FACT_COUNT; i++) loadFacts.add(i);
            // Seeded from the current time so each fresh load gets a different fact order.
            java.util.Collections.shuffle(loadFacts, new java.util.Random(now));
            loadSeas.clear();
            int first = RANDOM.m_188503_(SEAS.length);
            // Unlike the voyage, the loading screen cycles through every biome, starting at a
            // random one.
            for (int i = 0; i < SEAS.length; i++) loadSeas.add(SEAS[(first + i) % SEAS.length]);
        }
        loadSeen = now;
        long shown = now - loadStart;

        // Opens over the first 500 ms; the fade-out further down draws the dark colour at 1 -
        // curtain over everything beneath it.
        float curtain = Mth.m_14036_(shown / 500f, 0f, 1f);
        int bar = Mth.m_14143_(h * BAR);
        int top = bar;
        int bottom = h - bar;
        int view = bottom - top;

        g.m_280509_(0, 0, w, h, 0xFF03121C); // dark backdrop

        // Photographs when available, otherwise the generated sea.
        int slide = (int) (shown / LOAD_SLIDE_MS);
        if (VoyageShots.available() && view > 0) {
            VoyageShots.slideshow(g, VoyageShots.all(), top, bottom, w, shown / (float) LOAD_SLIDE_MS, 1f);
        } else if (!sceneBroken && view > 0) {
            if (slide != loadSlide) {
                loadSlide = slide;
                ocean().setBiome(loadSeas.get(slide % loadSeas.size()));
            }
            g.m_280588_(0, top, w, bottom);
            try {
                ocean().render(g, w, h);
            } catch (Throwable render) {
                sceneBroken = true;
                if (!reported) {
                    reported = true;
                    com.velvarix.VelvaRix.LOGGER.error(
                            "[VelvaRix] the loading scene failed; falling back to a plain screen", render);
                }
            }
            g.m_280618_();

            g.m_280509_(0, top, w, bottom, 0x2E4FC3F7); // a faint tint wash
            for (int i = 0; i < 12; i++) {
                int a = (12 - i) * 5 << 24;
                g.m_280509_(0, top + i, w, top + i + 1, a | 0x3080D);
                g.m_280509_(0, bottom - i - 1, w, bottom - i, a | 0x3080D);
            }
            // A pale sweep across the screen as each new sea begins.
            float within = (shown % LOAD_SLIDE_MS) / (float) LOAD_SLIDE_MS;
            // No sweep on the very first sea, only when a later one begins.
            if (within < 0.08f && slide > 0) {
                int x = Mth.m_14143_(w * (within / 0.08f));
                int a = (int) ((1f - within / 0.08f) * 150) << 24;
                g.m_280509_(x - 3, top, x + 1, bottom, a | 0xDCF2FF);
            }
        }

        if (curtain < 1f) {
            g.m_280509_(0, 0, w, h, ((int) ((1f - curtain) * 255) << 24) | 0x03121C); // open-fade
        }

        // The letterbox band, with a tint line at its inner edge.
        g.m_280509_(0, 0, w, bar, 0xFF03080D);
        g.m_280509_(0, h - bar, w, h, 0xFF03080D);
        g.m_280509_(0, bar, w, bar + 1, 0x884FC3F7);
        g.m_280509_(0, h - bar - 1, w, h - bar, 0x884FC3F7);

        int tw = w - 40;
        if (bar >= 12) {
            int y = Math.max(2, bar / 2 - 9);
            Layout.drawCentered(g, mc.f_91062_, Component.m_237113_("VelvaRix"), w / 2, y, tw, 0xFF4FC3F7);
            Layout.drawCentered(g, mc.f_91062_, status, w / 2, y + 11, tw, 0xFFA7B7C4);
        }

        // Rolling facts in the lower band, on their own cycle.
        if (bar >= 10 && !loadFacts.isEmpty()) {
            int fact = (int) (shown / LOAD_FACT_MS);
            float within = (shown % LOAD_FACT_MS) / (float) LOAD_FACT_MS;
            // Each fact fades in over the first 8% of its 7 s slot and out over the last 8%, about
            // 560 ms each way.
            float a = Mth.m_14036_(within / 0.08f, 0f, 1f) * Mth.m_14036_((1f - within) / 0.08f, 0f, 1f);
            if (a > 0.01f) {
                int key = loadFacts.get(fact % loadFacts.size());
                List<net.minecraft.util.FormattedCharSequence> lines = mc.f_91062_.m_92923_(
                        Component.m_237115_("voyage.velvarix.fact." + key), Math.min(360, w - 60));
                int alpha = (int) (a * 235) << 24;
                int y = h - bar / 2 - (lines.size() * 10) / 2;
                for (net.minecraft.util.FormattedCharSequence line : lines) {
                    g.m_280649_(mc.f_91062_, line, w / 2 - mc.f_91062_.m_92724_(line) / 2, y,
                            alpha | 0xD6E6F2, false);
                    y += 10;
                }
            }
        }

        // The foot: a faint full rail with a brighter segment sweeping along it.
        int by = h - 2;
        g.m_280509_(0, by, w, by + 1, 0x40FFFFFF);
        float sweep = (shown % 2400) / 2400f;
        int seg = Math.max(40, w / 6);
        // Starts one segment off the left and ends at the right edge, so the sweep enters and
        // leaves smoothly every 2.4 s.
        int sx = Mth.m_14143_((w + seg) * sweep) - seg;
        g.m_280509_(Math.max(0, sx), by, Math.min(w, sx + seg), by + 1, 0xCC4FC3F7);
    }

    /**
     * Built lazily on first use, so the scene is only created once a cutscene or loading screen
     * first needs it.
     */
    private static OceanScene ocean() {
        if (scene == null) scene = new OceanScene();
        return scene;
    }

    private void drawBars(GuiGraphics g, int w, int h, int bar) {
        if (bar <= 0) return;
        g.m_280509_(0, 0, w, bar, 0xFF03080D);
        g.m_280509_(0, h - bar, w, h, 0xFF03080D);
        // A faint tint line marks the inner edge of each bar.
        g.m_280509_(0, bar, w, bar + 1, 0x88000000 | (tint & 0xFFFFFF));
        g.m_280509_(0, h - bar - 1, w, h - bar, 0x88000000 | (tint & 0xFFFFFF));
    }

    private void drawTitle(GuiGraphics g, Minecraft mc, int w, int h, int bar, float curtain, float elapsed) {
        float a = Mth.m_14036_((curtain - 0.4f) / 0.6f, 0f, 1f); // fade up as the curtain finishes rising
        if (a <= 0f || bar < 12) return;
        int alpha = (int) (a * 255) << 24;
        int tw = w - 40;
        int y = Math.max(2, bar / 2 - 9);
        Layout.drawCentered(g, mc.f_91062_, Component.m_237115_(nameKey), w / 2, y, tw, alpha | (tint & 0xFFFFFF));
        // Subtitle: a first visit reads differently from a return trip.
        Layout.drawCentered(g, mc.f_91062_,
                Component.m_237115_(firstVisit ? "voyage.velvarix.first" : "voyage.velvarix.underway"),
                w / 2, y + 11, tw, alpha | 0xA7B7C4);
    }

    private void drawFact(GuiGraphics g, Minecraft mc, int w, int h, int bar, float curtain, float elapsed) {
        if (curtain < 0.9f || facts.isEmpty() || bar < 10) return; // only once the curtain is nearly full
        // Several short facts across the clip, each fading in and out.
        int count = Mth.m_14045_(length / 160, 1, FACTS);
        int slot = Math.min(count - 1, (int) (elapsed * count));
        float within = (elapsed * count) - slot;
        // Each fact fades in over the first tenth of its slot and out over the last tenth.
        float a = Mth.m_14036_(within / 0.1f, 0f, 1f) * Mth.m_14036_((1f - within) / 0.1f, 0f, 1f); // soft dwell
        if (a <= 0.01f) return;
        int key = facts.get(slot % facts.size());
        List<net.minecraft.util.FormattedCharSequence> lines = mc.f_91062_.m_92923_(
                Component.m_237115_("voyage.velvarix.fact." + key), Math.min(360, w - 60));
        int alpha = (int) (a * 235) << 24;
        int y = h - bar / 2 - (lines.size() * 10) / 2;
        for (net.minecraft.util.FormattedCharSequence line : lines) {
            g.m_280649_(mc.f_91062_, line, w / 2 - mc.f_91062_.m_92724_(line) / 2, y, alpha | 0xD6E6F2, false);
            y += 10;
        }
    }

    private void drawProgress(GuiGraphics g, int w, int h, int bar, float curtain, float elapsed) {
        if (curtain < 0.9f) return; // only once the curtain is nearly full
        // A fine tinted progress line along the foot.
        int y = h - 2;
        g.m_280509_(0, y, w, y + 1, 0x40FFFFFF);
        // Fills from the left in proportion to elapsed, so it reaches the full width as the film
        // ends.
        g.m_280509_(0, y, Mth.m_14143_(w * elapsed), y + 1, 0xCC000000 | (tint & 0xFFFFFF));
    }
}
