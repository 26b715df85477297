package com.velvarix.client.screen;

import com.velvarix.VelvaRixSettings;
import com.velvarix.client.ocean.OceanBiome;
import com.velvarix.client.ocean.OceanScene;
import com.velvarix.client.sound.OceanAmbienceSound;
import com.velvarix.client.sound.OceanMusic;
import com.velvarix.client.widget.Ink;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The menu backdrop shared by VelvaRix's screens.
 *
 * <p>Holds the shared {@link OceanScene}, draws the dim water backdrop, and through
 * {@link #tick()} plays layered sea ambience and random one-shots while no world is loaded.
 */
public final class OceanBackground {
    private OceanBackground() {}

    /** The single shared scene. */
    private static final OceanScene SCENE = new OceanScene();

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * LOOPS, LOOP_VOLUME and LOOP_PITCH are parallel arrays and must keep the same length and
     * order.
     */
    private static final SoundEvent[] LOOPS = {SoundEvents.f_12643_, SoundEvents.f_11774_};
    private static final float[] LOOP_VOLUME = {0.55f, 0.22f};
    private static final float[] LOOP_PITCH = {0.85f, 0.7f};
    /**
     * A sound listed twice is picked twice as often by the uniform random index.
     */
    private static final SoundEvent[] SPLASHES = {
            SoundEvents.f_12540_, SoundEvents.f_12540_, SoundEvents.f_11773_,
            SoundEvents.f_12648_, SoundEvents.f_11707_,
            SoundEvents.f_11940_, SoundEvents.f_11941_};
    private static final SoundEvent[] CREATURES = {
            SoundEvents.f_11800_, SoundEvents.f_11807_,
            SoundEvents.f_11760_, SoundEvents.f_12329_,
            SoundEvents.f_12291_, SoundEvents.f_12530_,
            SoundEvents.f_12649_};

    /** The preset the scene was last built for, so a settings change is picked up
     *  the next time the scene is requested. */
    private static String appliedBiomeId;

    private static boolean ambienceWanted;
    private static final OceanAmbienceSound[] loops = new OceanAmbienceSound[LOOPS.length];
    private static int splashTimer = 20;
    private static int creatureTimer = 120;
    private static int musicTimer;

    /** The scene to draw behind a VelvaRix screen, updated to the configured preset first. */
    public static OceanScene scene() {
        applyBiome(false);
        return SCENE;
    }

    /** Draws the dim water backdrop behind a screen. */
    public static void renderBehind(GuiGraphics graphics, int width, int height) {
        deep(graphics, width, height);
    }

    /** A dark water gradient with a wavy surface line and a vignette; translucent over a loaded world. */
    public static void deep(GuiGraphics g, int width, int height) {
        boolean inWorld = Minecraft.m_91087_().f_91073_ != null;
        // Over a loaded world the gradient colours carry partial alpha so the world shows through.
        int top = inWorld ? -804246977 : -15584950;
        int bottom = inWorld ? -402322154 : -16512753;
        g.m_280024_(0, 0, width, height, top, bottom);
        // A surface line with travelling waves above the darker water.
        surface(g, width, height);
        // A soft vignette along the top and bottom edges.
        g.m_280024_(0, 0, width, Math.max(12, height / 8), 1711474184, 198152);
        g.m_280024_(0, height - Math.max(12, height / 6), width, height, 198152, -2013067768);
    }

    private static void surface(GuiGraphics g, int width, int height) {
        float t = OceanScene.time();
        int line = Math.round(height * 0.30f);
        // Wave segment size scales with the screen height.
        int step = Math.max(2, Math.round(height / 180f) * 2);
        g.m_280024_(0, line, width, line + Math.max(8, height / 10), 578212061, 7786717);
        for (int layer = 0; layer < 3; layer++) {
            // Each of the three layers is longer, faster, lifted lower and fainter than the one
            // before it.
            float length = 46f + layer * 34f;
            float speed = 7f + layer * 4f;
            float lift = layer * step * 2f;
            int colour = Ink.alpha(-5706509, 0.24f - layer * 0.06f);
            for (int x = 0; x < width; x += step) {
                // One full sine period spans length pixels and scrolls by speed pixels per unit of
                // scene time.
                float wave = Mth.m_14031_((x + t * speed) / length * 6.2831855F);
                int y = line + Math.round(lift + wave * step);
                g.m_280509_(x, y, x + step, y + step / 2, colour);
            }
        }
    }

    /** Rebuilds the scene if the configured preset changed (or on {@code force});
     *  "random" picks a random biome and unknown ids fall back to the reef. */
    public static void applyBiome(boolean force) {
        VelvaRixSettings.ensureLoaded();
        String id = VelvaRixSettings.menuBiome;
        // The scene is only rebuilt when the preset id changes, unless force is set.
        if (!force && id.equals(appliedBiomeId)) return;
        appliedBiomeId = id;
        OceanBiome biome = "random".equalsIgnoreCase(id) ? OceanBiome.random(RANDOM) : OceanBiome.byId(id);
        // An unknown preset id falls back to the reef scene.
        SCENE.setBiome(biome != null ? biome : OceanBiome.REEF);
    }

    /** True while the menu ambience should play and ocean sounds are enabled. */
    public static boolean wantsAmbience() {
        VelvaRixSettings.ensureLoaded();
        return ambienceWanted && VelvaRixSettings.oceanSounds;
    }

    public static float ambienceVolume() {
        return VelvaRixSettings.oceanVolume;
    }

    /** Starts/keeps the layered sea ambience running and rolls its random events; called from the menu screens' ticks. */
    public static void tick() {
        VelvaRixSettings.ensureLoaded();
        Minecraft minecraft = Minecraft.m_91087_();
        // No menu ambience while a world is loaded.
        if (minecraft.f_91073_ != null) {
            ambienceWanted = false;
            return;
        }
        ambienceWanted = true;
        // Every 20 ticks vanilla music is stopped again, so it cannot start up under the ocean
        // ambience.
        if (--musicTimer <= 0) {
            musicTimer = 20;
            minecraft.m_91397_().m_120186_(); // keep vanilla music stopped
        }
        OceanMusic.tick();
        if (!VelvaRixSettings.oceanSounds) return;
        for (int i = 0; i < LOOPS.length; i++) {
            // A loop is restarted once the sound manager no longer reports it active, so a stopped
            // or finished loop comes back on the next tick.
            if (loops[i] == null || !minecraft.m_91106_().m_120403_(loops[i])) {
                loops[i] = new OceanAmbienceSound(LOOPS[i], ambienceVolume() * LOOP_VOLUME[i], LOOP_PITCH[i]).withBaseVolume(LOOP_VOLUME[i]);
                minecraft.m_91106_().m_120367_(loops[i]);
            }
        }
        if (--splashTimer <= 0) {
            // The next splash comes 25 to 69 ticks later.
            splashTimer = 25 + RANDOM.m_188503_(45);
            play(minecraft, SPLASHES[RANDOM.m_188503_(SPLASHES.length)], 0.2f + RANDOM.m_188501_() * 0.25f, 0.7f + RANDOM.m_188501_() * 0.6f);
        }
        if (--creatureTimer <= 0) {
            // The next creature sound comes 150 to 399 ticks later.
            creatureTimer = 150 + RANDOM.m_188503_(250);
            play(minecraft, CREATURES[RANDOM.m_188503_(CREATURES.length)], 0.25f + RANDOM.m_188501_() * 0.2f, 0.8f + RANDOM.m_188501_() * 0.4f);
        }
    }

    /** Plays a UI one-shot scaled by the ocean volume setting. */
    private static void play(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, pitch, volume * ambienceVolume()));
    }

    /** Stops the ambience and the ocean music. */
    public static void stopAmbience() {
        // Clearing the flag lets wantsAmbience() report false so the running loops can stop.
        ambienceWanted = false;
        OceanMusic.stop();
    }
}
