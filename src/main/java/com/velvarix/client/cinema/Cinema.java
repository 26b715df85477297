/*
 * Plays a scripted film on the client from a JSON script under cinema/, started and stopped by
 * S2CCinema packets and reported back to the server with C2SCinema. accept() holds a film until
 * the world is ready, then start() loads the script, saves and overrides display settings, builds
 * an armor-stand camera and opens CinemaScreen. Each client tick, onTick() first waits for chunks
 * around the first shot to settle, then advances a 20-per-second clock, applies jumps and asks,
 * and drives blocks, rigs, actors, environment, sound, voices and particle fx in a fixed order.
 * Render and viewport handlers read the same static state to place the camera, hold actors still,
 * and set fog, angles and FOV. end() undoes all of it and is the only place the saved settings are
 * put back.
 */
package com.velvarix.client.cinema;

import com.velvarix.VelvaRix;
import com.velvarix.client.Shaders;
import com.velvarix.client.anim.Puppet;
import com.velvarix.client.sound.AmbientMusic;
import com.velvarix.client.sound.OceanMusic;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SCinema;
import com.velvarix.net.s2c.S2CCinema;
import com.velvarix.npc.NpcScript;
import com.velvarix.registry.FCEntities;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Plays a scripted film on this client: an invisible armor stand carries
 * the camera, client-only {@link IslanderEntity} actors perform, and the
 * world's time, weather and fog follow the script.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class Cinema {

    /** Loading budget in ticks: at least the minimum, never more than the maximum. */
    private static final int LOAD_TICKS_MIN = 50;
    /**
     * At 20 ticks a second these are 2.5 s and 13 s: onTick may finish loading only after the
     * minimum, and finishes it regardless of readiness once the maximum is passed.
     */
    private static final int LOAD_TICKS_MAX = 260;

    /** Music volume while a line is spoken. */
    private static final float DUCK = 0.42f;

    /**
     * Holds only static state and static event handlers, so it is never instantiated.
     */
    private Cinema() {
    }

    /** Gamma floor while a film plays. */
    private static final double BRIGHT = 0.75;

    /** Dev hook: save a screenshot every this many seconds of film. */
    private static final String FILM = System.getenv("VELVARIX_FILM");

    /** Dev hook: start at this time in seconds. */
    private static final String FILM_FROM = System.getenv("VELVARIX_FILM_FROM");

    /** Dev hook: comma-separated times in seconds to play a moment of each. */
    private static final String FILM_AT = System.getenv("VELVARIX_FILM_AT");

    /**
     * The film name exactly as the server sent it, suffix included; end() captures it before
     * clearing so the C2SCinema end report names the same film.
     */
    private static String id;
    /**
     * Non-null exactly while a film plays: start() sets it only after a script loads with at least
     * one shot, end() nulls it, and almost every handler returns early on null.
     */
    private static CinemaScript script;
    private static BlockPos origin;
    /**
     * Film clock in ticks at 20 per second; time() divides by 20, so 240 ticks is 12.0 s. Jumps,
     * answers and the FILM_FROM and FILM_AT hooks overwrite it directly.
     */
    private static int ticks;
    private static int loadTicks;
    /**
     * Consecutive loading ticks in which the renderer's chunk count matched lastRendered and was
     * above zero; onTick needs more than 25 of them before the film may leave loading.
     */
    private static int stableTicks;
    private static int lastRendered = -1;
    private static boolean loading;
    /**
     * While paused the film clock is frozen at pausedAt and pauseTicks counts instead; clock()
     * adds both, so anything timed on it keeps moving through an ask.
     */
    private static boolean paused;
    private static float pausedAt;
    private static int pauseTicks;
    /**
     * Index of the last option taken, -1 until one is; set by answer() and by recording runs that
     * take an ask's fallback without pausing.
     */
    private static int picked = -1;

    /**
     * Invisible, gravity-free armor stand that becomes the viewing entity; it is never added to
     * the level, only positioned by place().
     */
    private static ArmorStand camera;
    /**
     * Settings captured in start() and restored in end(); a gamma or distance of -1 means start()
     * did not raise it, so end() leaves the player's own value alone.
     */
    private static boolean previousHideGui;
    private static CameraType previousCameraType;
    private static int previousDistance = -1;
    private static double previousGamma = -1;

    /**
     * Actors by script key; isActor(), actorKey() and the render hooks all search this map, so an
     * entity counts as an actor only while it is in here.
     */
    private static final Map<String, IslanderEntity> ACTORS = new HashMap<>();
    /**
     * Fire-once guards: indices of sfx and lightning fx already fired, and tick keys of asks
     * already reached; start() clears them, so each fires once per film even if the clock passes
     * the same time again.
     */
    private static final Set<Integer> SOUNDED = new HashSet<>();
    private static final Set<Integer> STRUCK = new HashSet<>();
    private static final Set<Integer> ASKED = new HashSet<>();
    /**
     * Tracks currently playing, keyed by envelope index; the DONE sets hold indices whose envelope
     * has ended, which keeps a non-looping track from starting over.
     */
    private static final Map<Integer, CinemaMusic> MUSIC = new HashMap<>();
    private static final Set<Integer> MUSIC_DONE = new HashSet<>();
    private static final Map<Integer, CinemaMusic> BEDS = new HashMap<>();
    private static final Set<Integer> BEDS_DONE = new HashSet<>();
    /** One sound instance per line — kept so end() can stop it. */
    private static final Map<Integer, SoundInstance> SPOKEN = new HashMap<>();
    /**
     * Index of the last base sent to the server, -1 before any; sendBase() refuses to send it
     * twice and onTick never asks for a lower one.
     */
    private static int baseSent = -1;

    /**
     * Scratch arrays reused each tick so placing actors and reading envs allocates nothing;
     * whichever method fills them last overwrites the values, so read them right after the call
     * that fills them.
     */
    private static final double[] POS = new double[3];
    private static final float[] YAW = new float[1];
    private static final float[] ENV = new float[5];
    /**
     * The single cached view every caller gets back; viewAt is the film time it was computed for,
     * and -1 forces the next view() call to recompute.
     */
    private static final CinemaCamera.View VIEW = new CinemaCamera.View();
    private static float viewAt = -1;

    /** Client-only entity ids, counting down from a negative start. */
    private static int nextId = -4000;

    /** Camera roll added by the current shake. */
    private static float shakeRoll;

    /** True while the film waits for the world around its first shot. */
    public static boolean loading() {
        return loading;
    }

    public static CinemaScript script() {
        return script;
    }

    public static boolean paused() {
        return paused;
    }

    public static float pausedFor() {
        // Seconds spent in the current pause at 20 ticks a second, so 30 pause ticks give 1.5; 0
        // when not paused.
        return paused ? pauseTicks / 20f : 0;
    }

    /** Current film time in seconds. */
    public static float time(float partial) {
        if (script == null) return 0;
        if (paused) return pausedAt;
        // Clamped to the script length so a tick past the end still reads as the final moment; for
        // example 241 ticks with partial 0.5 gives 12.075 s.
        return Math.min(script.length, (ticks + partial) / 20f);
    }

    /** A clock that keeps running through a pause. */
    public static float clock(float partial) {
        // Neither clamped nor frozen: pauseTicks keeps growing during a pause, so puppet clips and
        // camera shake timed on this keep moving while time() stands still.
        return (ticks + pauseTicks + partial) / 20f;
    }

    public static BlockPos origin() {
        return origin;
    }

    /** The camera at this time, cached per film time; while paused it drifts gently. */
    static CinemaCamera.View view(float partial) {
        float t = time(partial);
        // Recomputed when paused (so the drift can move), when film time changed, or when no shot
        // has been evaluated yet; otherwise several callers in one frame share one evaluation.
        if (paused || t != viewAt || VIEW.shot == null) {
            CinemaCamera.eval(script, t, VIEW);
            if (paused) {
                // The drift uses pauseTicks plus partial, not film time, because film time is
                // frozen at pausedAt; the two different rates keep yaw and pitch from moving in
                // step.
                float breathe = pauseTicks + partial;
                VIEW.yaw += 0.6f * Mth.m_14031_(breathe * 0.021f);
                VIEW.pitch += 0.35f * Mth.m_14031_(breathe * 0.017f + 1);
            }
            viewAt = t;
        }
        return VIEW;
    }

    /** Where an actor stands now, carried along by the rig he rides, if any. */
    static CinemaScript.Move actorAt(String key, float t, double[] pos, float[] yaw) {
        // moveAt fills pos and yaw relative to the origin; if the move rides a rig and toStage
        // succeeds, pos is rewritten in place and the rig's own yaw is added, so a rig turned 90
        // degrees turns the actor 90 degrees with it.
        CinemaScript.Move m = script.moveAt(key, t, pos, yaw);
        if (m != null && m.on() != null && CinemaRigs.toStage(script, m.on(), t, pos[0], pos[1], pos[2], pos))
            yaw[0] += CinemaRigs.yaw(script, m.on(), t);
        return m;
    }

    /** An fx's coordinates at this time, relative to the origin: "@actor"
     *  places them in that actor's turned frame, any other name on a rig. */
    static double[] fxArgs(CinemaScript.Fx f, float t) {
        // Only fx attached to something and with at least x, y and z are moved; any other fx gets
        // its args as written.
        if (f.on() != null && f.args().length >= 3) {
            // A copy, so placing the fx never changes the numbers stored in the script; entries
            // past the third (sizes, counts) stay as given.
            double[] a = f.args().clone();
            double[] p = new double[3];
            // A name starting with @ is an actor key; the rest of the string after the @ is looked
            // up with actorAt().
            if (f.on().startsWith("@")) {
                float[] yaw = new float[1];
                // If the actor has no move at t, the offset is returned unchanged, so the fx sits
                // at that offset from the origin instead.
                if (actorAt(f.on().substring(1), t, p, yaw) != null) {
                    // Turn the offset with the actor; the height stays as given.
                    double r = Math.toRadians(yaw[0]);
                    // Worked example: offset (1, y, 0) with actor yaw 90 gives ox = 0 and oz = 1,
                    // so the fx sits one block along z from the actor, y blocks above his feet.
                    double ox = a[0] * Math.cos(r) - a[2] * Math.sin(r);
                    double oz = a[0] * Math.sin(r) + a[2] * Math.cos(r);
                    a[0] = p[0] + ox;
                    a[1] = p[1] + a[1];
                    a[2] = p[2] + oz;
                }
                return a;
            }
            // Any other name is a rig: the offset is treated as rig-local and toStage converts it;
            // if that fails the raw offset is kept.
            if (CinemaRigs.toStage(script, f.on(), t, a[0], a[1], a[2], p)) {
                a[0] = p[0];
                a[1] = p[1];
                a[2] = p[2];
            }
            return a;
        }
        // The script's own array, not a copy; callers read it but must not write into it.
        return f.args();
    }

    /** The current camera view — null when no film plays. */
    static CinemaCamera.View currentView() {
        return script == null ? null : VIEW;
    }

    /**
     * The shot's roll plus the roll onAngles last computed for shake, so it lags the shake by at
     * most one frame.
     */
    static float viewRoll() { return script == null ? 0 : VIEW.roll + shakeRoll; }

    public static boolean active() {
        return script != null;
    }

    // ---- wire ---------------------------------------------------------------

    public static void accept(S2CCinema p) {
        // Mode 1 stops: any pending or expected film is forgotten and the film ends without
        // reporting back, since the server asked for the stop.
        if (p.mode == 1) {
            deferred = null;
            expected = null;
            end(false);
            return;
        }
        // Hold the film until the world is ready to show it.
        expected = p.id;
        idleTicks = 0;
        // While a level screen is up or the level or player is missing, the packet is parked in
        // deferred and onWatch launches it once settling() turns false.
        if (settling()) {
            deferred = p;
            return;
        }
        launch(p);
    }

    private static void launch(S2CCinema p) {
        // A prologue plays as a video when one is available.
        if (p.id.startsWith("prologue") && VideoScreen.play(p.id)) return;
        start(p.id, p.origin);
    }

    /** True while the world is not ready to show a film yet. */
    private static boolean settling() {
        Minecraft mc = Minecraft.m_91087_();
        // Not ready when the level or player is missing or a receiving-level, progress or dirt
        // message screen is open; starting a film then would have nothing to show.
        return mc.f_91073_ == null || mc.f_91074_ == null
                || mc.f_91080_ instanceof ReceivingLevelScreen
                || mc.f_91080_ instanceof ProgressScreen
                || mc.f_91080_ instanceof GenericDirtMessageScreen;
    }

    /** A film that arrived before the world was ready. */
    private static S2CCinema deferred;

    /** The film the server asked for, until it comes up or is given up. */
    private static String expected;

    /** Ticks spent waiting for an expected film that has not come up. */
    private static int idleTicks;

    // ---- tick ---------------------------------------------------------------

    @SubscribeEvent
    public static void onWatch(TickEvent.ClientTickEvent event) {
        // Watchdog for requested films: launches a deferred packet once the world settles, and
        // otherwise gives up on an expected film that never starts; it runs even while no script
        // is loaded.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level or player nothing can be waiting, so both the deferred packet and the
        // expectation are dropped.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            deferred = null;
            expected = null;
            return;
        }
        // Launching consumes deferred before the call, so a launch that defers nothing new never
        // repeats.
        if (deferred != null) {
            if (settling()) return;
            S2CCinema p = deferred;
            deferred = null;
            launch(p);
            return;
        }
        if (expected == null) return;
        // Nothing is playing: either the film failed to show or the player moved on, so the wait
        // only continues while the player passes the m_5833_ check.
        if (script == null && !VideoScreen.active()) {
            if (!mc.f_91074_.m_5833_()) {
                expected = null;
                return;
            }
            // A spectator left waiting for a film that never shows tells the server it is over.
            if (++idleTicks > 200) {
                VelvaRix.LOGGER.warn("[VelvaRix] film {} never came up on screen, telling the server it is over", expected);
                FCNetwork.toServer(new C2SCinema(1, expected, 0, 0, 0));
                expected = null;
            }
            return;
        }
        idleTicks = 0;
        // A film or video is up, so the idle count restarts; the expectation is dropped once the
        // player no longer passes the m_5833_ check.
        if (!mc.f_91074_.m_5833_()) expected = null;
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Sent only when a prologue video is available on this client, telling the server with
        // mode 3 before any film is requested.
        if (VideoScreen.available("prologue"))
            FCNetwork.toServer(new C2SCinema(3, "prologue", 0, 0, 0));
    }

    private static CinemaScript load(String name) {
        Minecraft mc = Minecraft.m_91087_();
        ResourceLocation rl = VelvaRix.id("cinema/" + name + ".json");
        // Scripts come from resources at cinema/<name>.json under the mod namespace; a missing
        // resource returns null without logging.
        Optional<Resource> res = mc.m_91098_().m_213713_(rl);
        if (res.isEmpty()) return null;
        // The stream is closed by try-with-resources; any read or parse error is logged and turned
        // into null, which start() treats the same as a missing script.
        try (InputStream in = res.get().m_215507_()) {
            return CinemaScript.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] cinema {} unreadable: {}", name, e.getMessage());
            return null;
        }
    }

    private static void start(String name, BlockPos at) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // Any running film is torn down first without reporting it, so starting a film over
        // another restores settings from the old one before saving them again.
        end(false);
        // A replay uses the original film's script.
        CinemaScript s = load(name.replace("_replay", ""));
        // A missing, unreadable or shotless script ends the film on the server at once with mode
        // 1, and no client state is touched.
        if (s == null || s.shots.isEmpty()) {
            FCNetwork.toServer(new C2SCinema(1, name, 0, 0, 0));
            return;
        }

        id = name;
        script = s;
        origin = at;
        // Seconds converted to ticks and rounded: FILM_FROM 12.5 starts at tick 250.
        ticks = FILM_FROM != null ? Math.round(Float.parseFloat(FILM_FROM) * 20) : 0;
        if (FILM_AT != null) {
            // A reel: start at the first mark, play a moment, jump to the next.
            String[] marks = FILM_AT.split(",");
            // For FILM_AT 10,30 the film starts at tick 200 and gains jumps 10.6 to 30 and 30.6 to
            // the end, showing 0.6 s of each mark; these jumps are added to the loaded script's
            // list.
            ticks = Math.round(Float.parseFloat(marks[0].trim()) * 20);
            for (int i = 0; i < marks.length; i++) {
                float from = Float.parseFloat(marks[i].trim()) + 0.6f;
                float to = i + 1 < marks.length ? Float.parseFloat(marks[i + 1].trim()) : s.length;
                s.jumps.add(new CinemaScript.Jump(from, to));
            }
        }
        // Everything per-film is reset here rather than in end(), because end() returns early when
        // no film was running.
        loadTicks = 0;
        stableTicks = 0;
        lastRendered = -1;
        loading = true;
        paused = false;
        pauseTicks = 0;
        picked = -1;
        viewAt = -1;
        SOUNDED.clear();
        STRUCK.clear();
        ASKED.clear();
        POSES.clear();
        MUSIC_DONE.clear();
        BEDS_DONE.clear();
        baseSent = -1;
        blocksAt = -1;

        // The vanilla music manager is stopped along with both mod music players; onSound keeps
        // new music-category sounds out while the film runs.
        mc.m_91397_().m_120186_(); // stop the game's own music
        AmbientMusic.stop();
        OceanMusic.stop();

        // The HUD flag and camera type are saved before being overridden; onTick forces first
        // person again every tick in case something changes it.
        previousHideGui = mc.f_91066_.f_92062_;
        mc.f_91066_.f_92062_ = true;
        previousCameraType = mc.f_91066_.m_92176_();
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // Raise gamma and render distance for the film; end() puts them back.
        double gamma = mc.f_91066_.m_231927_().m_231551_();
        // Only raised, never lowered: a gamma already at 0.75 or above is left alone and
        // previousGamma stays -1.
        if (gamma < BRIGHT) {
            previousGamma = gamma;
            mc.f_91066_.m_231927_().m_231514_(BRIGHT);
        }
        int distance = mc.f_91066_.m_231984_().m_231551_();
        // Render distance is raised to 12 only when below it, with the old value saved for end().
        if (distance < 12) {
            previousDistance = distance;
            mc.f_91066_.m_231984_().m_231514_(12);
        }
        // The stand is made invisible and gravity-free but not spawned into the level; onTick
        // makes it the viewer once the first shot's chunk is loaded.
        camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
        camera.m_6842_(true);
        camera.m_20242_(true);
        // The camera takes over once the first shot's chunk is loaded (see onTick).

        sendBase(0);
        // Faces reset before CinemaScreen opens so the first frames do not use faces from a
        // previous film.
        CinemaFaces.reset();
        mc.m_91152_(new CinemaScreen());
    }

    private static void sendBase(int index) {
        // Indices past the last base are ignored, and so is the index already sent, so the tick
        // loop can call this every tick cheaply.
        if (script == null || index >= script.bases.size()) return;
        if (index == baseSent) return; // each base is sent once
        baseSent = index;
        CinemaScript.Base b = script.bases.get(index);
        // Mode 0 carries the base's offset turned into world coordinates by adding the film
        // origin.
        FCNetwork.toServer(new C2SCinema(0, id,
                origin.m_123341_() + b.x(), origin.m_123342_() + b.y(),
                origin.m_123343_() + b.z()));
    }

    /** Is the viewer wearing the stock hero skin? */
    public static boolean stockHero() {
        return CinemaFaces.HERO.equals(CinemaFaces.viewerSkin());
    }

    public static void skip() {
        if (script == null) return;
        end(true);
    }

    public static void answer(int option) {
        // Does nothing unless a pause is pending, so stray clicks after resuming are ignored.
        if (!paused || script == null) return;
        // The chosen option's jump wins; otherwise play on just past the ask.
        CinemaScript.Ask ask = pendingAsk();
        paused = false;
        picked = option;
        // Default resume point is 0.05 s past the ask: an ask at 12.0 resumes at tick 241, after
        // the ask, so it does not pause again.
        float to = pausedAt + 0.05f;
        if (ask != null && option >= 0 && option < ask.options().size()
                && ask.options().get(option).jump() >= 0)
            to = ask.options().get(option).jump();
        // A valid option with a jump of 0 or more sends the film there instead; viewAt is reset so
        // the camera recomputes at the new time.
        ticks = Math.round(to * 20);
        viewAt = -1;
    }

    public static int picked() {
        return picked;
    }

    public static CinemaScript.Ask pendingAsk() {
        // The ask whose time lies within 0.06 s of pausedAt; the tolerance covers the float
        // rounding between an ask's time and the tick it was reached on.
        if (!paused || script == null) return null;
        for (CinemaScript.Ask a : script.asks)
            if (Math.abs(a.t() - pausedAt) < 0.06f) return a;
        return null;
    }

    private static void end(boolean tellServer) {
        Minecraft mc = Minecraft.m_91087_();
        // The id is read before the null check so the report below can still name the film after
        // id is cleared.
        String finished = id;
        // A no-op when nothing plays, which lets start() and accept() call it freely.
        if (script == null) return;
        CinemaRecorder.stop();
        CinemaRigs.clear(mc);
        CinemaOcean.clear(mc);
        CinemaRain.clear(mc);

        clearLamps(mc);
        // Actors were added to the level under client-side ids, so they are removed by id from the
        // client level.
        for (IslanderEntity actor : ACTORS.values())
            if (mc.f_91073_ != null)
                mc.f_91073_.m_171642_(actor.m_19879_(), Entity.RemovalReason.DISCARDED);
        ACTORS.clear();
        CinemaProps.clear();
        // Each track is released before the maps are cleared; the DONE sets are left for start()
        // to clear.
        for (CinemaMusic track : MUSIC.values()) track.release();
        MUSIC.clear();
        for (CinemaMusic bed : BEDS.values()) bed.release();
        BEDS.clear();
        // Stop any line still speaking.
        for (SoundInstance line : SPOKEN.values())
            mc.m_91106_().m_120399_(line);
        // Stops every line started this film, not only one still speaking.
        SPOKEN.clear();
        script = null;
        id = null;
        loading = false;
        paused = false;
        // Saved settings go back in reverse of start(): HUD flag, camera type, then gamma and
        // distance only if they were raised.
        mc.f_91066_.f_92062_ = previousHideGui;
        if (previousCameraType != null) mc.f_91066_.m_92157_(previousCameraType);
        previousCameraType = null;
        if (previousGamma >= 0) {
            mc.f_91066_.m_231927_().m_231514_(previousGamma);
            previousGamma = -1;
        }
        if (previousDistance > 0) {
            mc.f_91066_.m_231984_().m_231514_(previousDistance);
            previousDistance = -1;
        }
        // The player becomes the viewing entity again; the camera stand is dropped with no level
        // removal since it was never added.
        if (mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);
        camera = null;
        CinemaFaces.reset();
        // Closes the screen only if it is still the film's own, so a screen opened over it is
        // kept.
        if (mc.f_91080_ instanceof CinemaScreen) mc.m_91152_(null);

        // Only skip() and the natural end report back; ends requested by the server or caused by
        // losing the level do not.
        if (tellServer && finished != null)
            FCNetwork.toServer(new C2SCinema(1, finished, 0, 0, 0));
    }

    // ---- actors -------------------------------------------------------------

    private static final Map<Integer, String> CLIPS = new HashMap<>();
    /** Mouth-shape tracks by voice line, loaded once. */
    private static Map<String, String> lips;

    /**
     * The clip actors() last recorded under this entity's id; null for entities that are not
     * actors or have no clip.
     */
    public static String clipOf(Entity e) {
        return CLIPS.get(e.m_19879_());
    }

    /**
     * Scale from the actor's script definition; anything without a positive scale, including
     * entities that are not actors, draws at 1.
     */
    public static float actorScale(Entity e) {
        if (script == null) return 1;
        String key = actorKey(e);
        CinemaScript.Actor def = key != null ? script.actors.get(key) : null;
        return def != null && def.scale() > 0 ? def.scale() : 1;
    }

    public static boolean isActor(Entity e) {
        // True only for islanders present in ACTORS, so islanders from the world are never treated
        // as actors.
        return e instanceof IslanderEntity npc && ACTORS.containsValue(npc);
    }

    static String actorKey(Entity e) {
        // Linear search by identity; ACTORS holds one entry per script actor, so this stays short.
        for (Map.Entry<String, IslanderEntity> a : ACTORS.entrySet())
            if (a.getValue() == e) return a.getKey();
        return null;
    }

    public static ResourceLocation skinFor(Entity e) {
        if (script == null || !(e instanceof IslanderEntity)) return null;
        String key = actorKey(e);
        if (key == null) return null;
        // The texture time comes from clock(), so face animation keeps running while the film is
        // paused.
        return CinemaFaces.texture(e, key, script.actors.get(key), clock(Minecraft.m_91087_().m_91296_()));
    }

    public static Boolean playerSlim(Entity e) {
        if (script == null || !(e instanceof IslanderEntity)) return null;
        String key = actorKey(e);
        if (key == null) return null;
        CinemaScript.Actor def = script.actors.get(key);
        // Only actors whose skin is player follow the viewer's slim-arm setting; null means no
        // override for the renderer.
        if (def != null && "player".equals(def.skin())) return CinemaFaces.viewerSlim();
        return null;
    }

    /** The mouth level of an actor speaking at t, from his line's track:
     *  one digit per 0.04 s. -1 when he is not speaking or has no track. */
    static int lipLevel(String actor, float t) {
        if (script == null) return -1;
        // Loaded once per session; a failed read leaves an empty map so later calls return -1
        // without retrying.
        if (lips == null) {
            lips = new HashMap<>();
            try {
                Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(VelvaRix.id("cinema/lips.json"));
                if (res.isPresent()) {
                    try (InputStream in = res.get().m_215507_()) {
                        JsonObject o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                                .getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : o.entrySet())
                            lips.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                VelvaRix.LOGGER.debug("[VelvaRix] lips unreadable: {}", e.toString());
            }
        }
        for (CinemaScript.Voice v : script.voice) {
            if (actor.equals(v.who()) && v.speaking(t)) {
                // The lip track is keyed by the part of the voice id after its last dot: an id
                // a.b.c uses track c.
                String line = v.id().substring(v.id().lastIndexOf('.') + 1);
                String track = lips.get(line);
                if (track == null) return -1;
                // One digit per 0.04 s: 0.5 s into a line reads index 12, and a digit 7 there
                // returns level 7.
                int i = (int) Math.floor((t - v.t()) / 0.04f);
                // Past the end of a track, or before its start, the mouth is closed at level 0
                // while the line still counts as speaking.
                return i >= 0 && i < track.length() ? track.charAt(i) - '0' : 0;
            }
        }
        return -1;
    }

    static boolean speaking(String actor, float t) {
        if (script == null) return false;
        for (CinemaScript.Voice v : script.voice)
            if (actor.equals(v.who()) && v.speaking(t)) return true;
        return false;
    }

    /** The actor for this key, spawned client-side on first use. */
    private static IslanderEntity actor(ClientLevel level, String key) {
        // Actors are spawned lazily on first use and reused afterwards; a key missing from the
        // actor definitions still gets an entity, with face 0.
        IslanderEntity e = ACTORS.get(key);
        if (e != null) return e;
        CinemaScript.Actor def = script.actors.get(key);
        e = FCEntities.ISLANDER.get().m_20615_(level);
        if (e == null) return null;
        // An empty one-page NPC script gives the islander no name, title or dialogue of its own.
        NpcScript s = new NpcScript();
        s.name = "";
        s.title = "";
        s.face = def != null ? def.face() : 0;
        s.pages.add(new NpcScript.Page("", new ArrayList<>()));
        e.setScript(s);
        e.m_20340_(false);
        // Takes the next negative id, so client-side actors, bolts and anything using
        // nextEntityId() share one counter that only decreases.
        e.m_20234_(nextId--);
        level.m_104627_(e.m_19879_(), e);
        ACTORS.put(key, e);
        // The puppet runs on clock() so its clip keeps animating during a pause.
        Puppet.of(e).clock = () -> clock(Minecraft.m_91087_().m_91296_());
        return e;
    }

    /**
     * Hands out the same decreasing counter actors and lightning use, so ids never repeat within a
     * session.
     */
    static int nextEntityId() {
        return nextId--;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Drives a running film once per client tick, after the game's own tick so its changes
        // win.
        if (event.phase != TickEvent.Phase.END || script == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            end(false);
            return;
        }
        // CinemaScreen is reopened and first person restored every tick, so anything that swaps
        // them is undone within one tick.
        if (!(mc.f_91080_ instanceof CinemaScreen)) mc.m_91152_(new CinemaScreen());
        if (mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);

        // Loading phase: the clock does not advance; the camera and world are prepared until
        // chunks around the first shot stop changing.
        if (loading) {
            loadTicks++;
            CinemaCamera.View v = view(0);
            double cx = origin.m_123341_() + v.x;
            double cz = origin.m_123343_() + v.z;
            // Within 220 blocks of the first shot, and its chunk is here.
            boolean near = mc.f_91074_.m_20275_(cx, mc.f_91074_.m_20186_(), cz) < 48400.0;
            // Chunk coordinates come from floor then shift by 4: x of -17.5 floors to -18 and
            // lands in chunk -2.
            boolean chunk = mc.f_91073_.m_7726_().m_5563_((int) Math.floor(cx) >> 4, (int) Math.floor(cz) >> 4);
            // The camera takes over as soon as the player is near and the chunk is present, so the
            // renderer starts loading around the first shot.
            if (near && chunk && mc.m_91288_() != camera) {
                mc.m_91118_(camera);
                place(0);
            }
            if (mc.m_91288_() == camera) {
                blocks(mc, 0);
                actors(mc, 0);
                CinemaProps.tick(mc, script, origin, 0);
                env(mc, 0);
            }
            // Ready once the rendered chunk count has held still for a while.
            int rendered = mc.f_91060_.m_109821_();
            // Resets whenever the count changes or is zero, so it measures how long rendering has
            // held still.
            stableTicks = rendered == lastRendered && rendered > 0 ? stableTicks + 1 : 0;
            lastRendered = rendered;
            // Ready needs all of nearness, the chunk, more than 50 load ticks and more than 25
            // still ticks; past 260 ticks the film starts regardless.
            boolean ready = near && chunk && loadTicks > LOAD_TICKS_MIN && stableTicks > 25;
            // On leaving loading the camera is set and placed again and the env applied at time 0
            // before recording starts, since the camera may never have taken over above.
            if (ready || loadTicks > LOAD_TICKS_MAX) {
                loading = false;
                mc.m_91118_(camera);
                place(0);
                env(mc, 0);
                CinemaRecorder.start();
            }
            return;
        }

        // Paused: the clock holds at pausedAt, while env, music, actors and props keep refreshing
        // so the scene stays alive.
        if (paused) {
            pauseTicks++;
            CinemaScript.Ask ask = pendingAsk();
            // Unattended runs answer by themselves; an ask may also time out.
            boolean auto = ask != null && (FILM != null || CinemaRecorder.enabled())
                    && pauseTicks > (CinemaRecorder.enabled() ? 70 : 40);
            // The ask's timeout is in seconds: a timeout of 5 fires after 100 pause ticks.
            boolean timedOut = ask != null && ask.timeout() > 0 && pauseTicks > ask.timeout() * 20;
            if (!auto && !timedOut) {
                env(mc, pausedAt);
                audio(mc, pausedAt);
                actors(mc, pausedAt);
                CinemaProps.tick(mc, script, origin, pausedAt);
                return;
            }
            // ask is non-null here because both conditions require it; after answering, this same
            // tick goes on to advance the clock.
            answer(ask.fallback());
        }

        // before and t bracket this tick, (before, t], which every once-only event below tests
        // against.
        float before = ticks / 20f;
        ticks++;
        float t = ticks / 20f;
        for (CinemaScript.Jump jump : script.jumps) {
            if (jump.t() > before && jump.t() <= t) {
                ticks = Math.round(jump.to() * 20);
                // After a jump before is set just under the landing time, so events at exactly the
                // landing time still fire this tick; only one jump is taken per tick.
                before = jump.to() - 0.05f;
                t = ticks / 20f;
                viewAt = -1;
                break;
            }
        }
        for (CinemaScript.Ask ask : script.asks) {
            // Asks are deduplicated by their tick, so two asks rounding to the same tick count as
            // one.
            int key = Math.round(ask.t() * 20);
            if (ask.t() > before && ask.t() <= t && ASKED.add(key)) {
                // While recording, take the fallback's jump instead of pausing.
                if (CinemaRecorder.shooting() && ask.fallback() >= 0 && ask.fallback() < ask.options().size()
                        && ask.options().get(ask.fallback()).jump() >= 0) {
                    float to = ask.options().get(ask.fallback()).jump();
                    picked = ask.fallback();
                    ticks = Math.round(to * 20);
                    before = to - 0.05f;
                    t = ticks / 20f;
                    viewAt = -1;
                    continue;
                }
                paused = true;
                pausedAt = ask.t();
                pauseTicks = 0;
            }
        }
        // Ask the server for each base a little before it is needed.
        for (int i = 0; i < script.bases.size(); i++)
            if (script.bases.get(i).t() - 2.5f <= t) sendBase(Math.max(baseSent, i));
        // Blocks come before rigs and actors so they stand on this tick's structures, and env
        // before sounds; effects run after actors so fx attached with @ follow this tick's
        // positions.
        blocks(mc, t);
        CinemaRigs.tick(mc, script, origin, t);
        CinemaOcean.tick(mc, t);
        CinemaRain.tick(mc, t);
        flames(mc, t);
        actors(mc, t);
        CinemaProps.tick(mc, script, origin, t);
        env(mc, t);
        sounds(mc, before, t);
        voices(mc, before, t);
        audio(mc, t);
        effects(mc, before, t);
        film(mc, before, t);
        // Reaching the script length ends the film and reports it to the server.
        if (t >= script.length) end(true);
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Each frame before rendering, the camera is placed at the interpolated view, but only
        // when it is the viewing entity.
        if (event.phase != TickEvent.Phase.START || script == null || camera == null) return;
        if (Minecraft.m_91087_().m_91288_() != camera) return;
        place(event.renderTickTime);
    }

    /** Put the camera entity at the view, with no interpolation from before. */
    private static void place(float partial) {
        // Old and current positions and rotations are all set equal so the renderer draws the
        // exact view this frame with no blend from the last tick.
        if (camera == null || script == null) return;
        CinemaCamera.View v = view(partial);
        double x = origin.m_123341_() + v.x;
        // The height is lowered by the stand's m_20192_ value before positioning.
        double y = origin.m_123342_() + v.y - camera.m_20192_();
        double z = origin.m_123343_() + v.z;
        camera.m_6034_(x, y, z);
        camera.f_19854_ = x;
        camera.f_19855_ = y;
        camera.f_19856_ = z;
        camera.f_19790_ = x;
        camera.f_19791_ = y;
        camera.f_19792_ = z;
        camera.m_146922_(v.yaw);
        // Pitch is clamped to the renderer's range of -90 to 90; yaw passes through unwrapped.
        camera.m_146926_(Mth.m_14036_(v.pitch, -90, 90));
        camera.f_19859_ = v.yaw;
        camera.f_19860_ = camera.m_146909_();
    }

    /** An actor's last placed pose. */
    private static final class Pose {
        /**
         * Last world position, body yaw, head yaw and pitch placed for an actor; set is false
         * until actors() places it once.
         */
        double x, y, z;
        float yaw, head, pitch;
        boolean set;
    }

    /**
     * Poses by actor key; kept across films and cleared in start().
     */
    private static final Map<String, Pose> POSES = new HashMap<>();

    /**
     * Places every script actor at t each tick: spawns it if needed, computes head turn, pins its
     * motion, and sets equipment, visibility and animation.
     */
    private static void actors(Minecraft mc, float t) {
        for (String key : script.actors.keySet()) {
            CinemaScript.Move m = actorAt(key, t, POS, YAW);
            IslanderEntity e = actor(mc.f_91073_, key);
            if (e == null || m == null) continue;
            // A cut or a long step is a jump: no interpolation from the last pose.
            Pose last = POSES.computeIfAbsent(key, k -> new Pose());
            double x = origin.m_123341_() + POS[0], y = origin.m_123342_() + POS[1], z = origin.m_123343_() + POS[2];
            // Manhattan distance: moving 1 block on each axis totals 3, more than 2.5, so the
            // actor snaps instead of sliding. A cut counts as a jump for 0.15 s after its move
            // starts.
            boolean jump = !last.set
                    || Math.abs(last.x - x) + Math.abs(last.y - y) + Math.abs(last.z - z) > 2.5
                    || (m.cut() && t - m.t() < 0.15f);
            float yaw = YAW[0];

            // The head turns toward the look target, clamped around the body's
            // heading, and eases there unless this is a jump.
            double[] target = lookTarget(m, t);
            boolean looking = target != null;
            float headYaw = yaw, headPitch = 0;
            if (looking) {
                // 1.55 blocks above the feet is the point the head looks from; targets are in the
                // same origin-relative frame as POS.
                double dx = target[0] - POS[0], dy = target[1] - (POS[1] + 1.55), dz = target[2] - POS[2];
                // Yaw 0 faces positive z: a target straight along +z gives headYaw 0, one along -x
                // gives 90.
                headYaw = (float) (Math.atan2(-dx, dz) * 180 / Math.PI);
                headPitch = (float) Mth.m_14008_(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180 / Math.PI, -35, 35);
            }
            // The head turns at most 70 degrees either side of the body, measured after wrapping
            // the difference.
            float aimed = looking ? yaw + Mth.m_14036_(Mth.m_14177_(headYaw - yaw), -70, 70) : yaw;
            // Eased 30% of the remaining angle each tick, so a 60-degree turn covers 18 degrees on
            // the first tick.
            float head = jump ? aimed : last.head + Mth.m_14177_(aimed - last.head) * 0.3f;
            float pitch = jump ? headPitch : last.pitch + (headPitch - last.pitch) * 0.3f;

            // The script places the actor; no physics of his own.
            e.m_20242_(true);
            e.f_19794_ = true;
            e.m_20256_(Vec3.f_82478_);
            e.m_6853_(true);
            e.f_267362_.m_267771_(0);
            e.m_6034_(x, y, z);
            // Previous positions come from the last pose, letting the renderer interpolate
            // smoothly; on a jump they equal the new position.
            e.f_19854_ = jump ? x : last.x;
            e.f_19855_ = jump ? y : last.y;
            e.f_19856_ = jump ? z : last.z;
            e.f_19790_ = e.f_19854_;
            e.f_19791_ = e.f_19855_;
            e.f_19792_ = e.f_19856_;
            // Body, head and pitch each get their own previous value the same way as the position.
            e.f_19859_ = jump ? yaw : last.yaw;
            e.m_146922_(yaw);
            e.f_20884_ = e.f_19859_;
            e.f_20883_ = yaw;
            e.f_20886_ = jump ? head : last.head;
            e.f_20885_ = head;
            e.f_19860_ = jump ? pitch : last.pitch;
            e.m_146926_(pitch);
            // The pose is stored after every placement, and onRenderTickActors holds the entity to
            // it between ticks.
            last.x = x;
            last.y = y;
            last.z = z;
            last.yaw = yaw;
            last.head = head;
            last.pitch = pitch;
            last.set = true;
            // Visibility and items are set every tick from the move; equip() skips null items and
            // unchanged slots.
            e.m_6842_(!m.visible());
            equip(e, EquipmentSlot.MAINHAND, m.item());
            equip(e, EquipmentSlot.OFFHAND, m.off());

            Puppet p = Puppet.of(e);
            p.headFree = looking;
            // A clip already playing is passed again each tick; only a change of clip on a jump or
            // cut also snaps.
            if (m.clip() != null) {
                boolean fresh = !Objects.equals(p.clip(), m.clip());
                p.play(m.clip(), m.loop());
                // A new clip on a jump or cut starts without blending.
                if (fresh && (jump || m.cut())) p.snap();
            } else
                p.stop();
            // Recorded under the entity id even when null, so clipOf() reflects the current move.
            CLIPS.put(e.m_19879_(), m.clip());
            p.rate(m.rate());
        }
    }

    @SubscribeEvent
    public static void onRenderTickActors(TickEvent.RenderTickEvent event) {
        // Runs every frame: applies the env at interpolated time outside loading and pins each
        // actor back to his last pose if anything moved him.
        if (event.phase != TickEvent.Phase.START || script == null) return;
        // Every frame, hold the actors where the last tick put them.
        Minecraft mcf = Minecraft.m_91087_();
        if (!loading && mcf.f_91073_ != null) env(mcf, time(event.renderTickTime));
        for (Map.Entry<String, IslanderEntity> a : ACTORS.entrySet()) {
            Pose last = POSES.get(a.getKey());
            IslanderEntity e = a.getValue();
            if (last == null || !last.set) continue;
            // A 0.0001-block tolerance avoids resetting positions that already match; yaw and head
            // are reapplied every frame.
            if (Math.abs(e.m_20186_() - last.y) > 1e-4 || Math.abs(e.m_20185_() - last.x) > 1e-4
                    || Math.abs(e.m_20189_() - last.z) > 1e-4)
                e.m_6034_(last.x, last.y, last.z);
            e.f_20883_ = last.yaw;
            e.m_146922_(last.yaw);
            e.f_20885_ = last.head;
        }
    }

    /** Where an actor should look, if anywhere: a point (carried with his
     *  rig), the camera, or another actor's head. */
    private static double[] lookTarget(CinemaScript.Move m, float t) {
        // A fixed point is rig-local when the move rides a rig and is converted to stage
        // coordinates; if conversion fails the point is used as written.
        if (m.lookAt() != null) {
            if (m.on() == null) return m.lookAt();
            double[] w = new double[3];
            return CinemaRigs.toStage(script, m.on(), t, m.lookAt()[0], m.lookAt()[1], m.lookAt()[2], w) ? w : m.lookAt();
        }
        if (m.look() == null) return null;
        // cam returns the view position relative to the origin, like every other target.
        if (m.look().equals("cam")) {
            CinemaCamera.View v = view(0);
            return new double[]{v.x, v.y, v.z};
        }
        double[] at = new double[3];
        float[] yaw = new float[1];
        if (actorAt(m.look(), t, at, yaw) == null) return null;
        // Another actor is looked at in the head, 1.55 blocks above his feet; an actor with no
        // move at t yields no target.
        at[1] += 1.55;
        return at;
    }

    private static void equip(IslanderEntity e, EquipmentSlot slot, String item) {
        if (item == null) return;
        // Compares registry ids as strings so a slot already holding the wanted item is not
        // replaced each tick.
        String have = BuiltInRegistries.f_257033_.m_7981_(e.m_6844_(slot).m_41720_()).toString();
        String want = item.isEmpty() ? "minecraft:air" : item;
        if (have.equals(want)) return;
        // An empty string clears the slot; any other string is looked up as an item id.
        e.m_8061_(slot, item.isEmpty() ? ItemStack.f_41583_
                : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(item))));
    }

    // ---- world --------------------------------------------------------------

    private static float blocksAt = -1;

    /** Write the script's block changes due since the last call; only moves forward. */
    private static void blocks(Minecraft mc, float t) {
        // Applies only block sets with times in (blocksAt, t] and moves blocksAt forward, so each
        // is written once; a jump back to an earlier time writes nothing again.
        if (script.blocks.isEmpty() || t <= blocksAt) return;
        float from = blocksAt;
        blocksAt = t;
        HolderLookup<Block> lookup = mc.f_91073_.m_246945_(Registries.f_256747_);
        for (CinemaScript.BlockSet b : script.blocks) {
            // The loop stops at the first later entry, so block sets must be in time order.
            if (b.t() > t) break;
            if (b.t() <= from) continue;
            try {
                // A state string that fails to parse is logged and skipped; the rest still apply.
                BlockState state = BlockStateParser.m_245437_(lookup, b.state(), false).f_234748_();
                mc.f_91073_.m_7731_(origin.m_7918_(b.x(), b.y(), b.z()), state, 3);
            } catch (Exception e) {
                VelvaRix.LOGGER.warn("[VelvaRix] cinema block {} skipped: {}", b.state(), e.getMessage());
            }
        }
    }

    /** Let lit candles and campfires the script placed near the camera
     *  throw their own particles. */
    private static void flames(Minecraft mc, float t) {
        // Only every third tick, and only for blocks whose time has passed.
        if (script.blocks.isEmpty() || ticks % 3 != 0) return;
        CinemaCamera.View v = view(0);
        double cx = origin.m_123341_() + v.x, cy = origin.m_123342_() + v.y, cz = origin.m_123343_() + v.z;
        for (CinemaScript.BlockSet b : script.blocks) {
            if (b.t() > t) break;
            BlockPos pos = origin.m_7918_(b.x(), b.y(), b.z());
            // Squared distance from the camera: only blocks within 24 blocks, 576 squared, are
            // considered.
            if (pos.m_203198_(cx, cy, cz) > 24 * 24) continue;
            BlockState state = mc.f_91073_.m_8055_(pos);
            boolean candle = state.m_204336_(BlockTags.f_144265_) || state.m_204336_(BlockTags.f_13087_);
            if (candle && state.m_61138_(BlockStateProperties.f_61443_)
                    && state.m_61143_(BlockStateProperties.f_61443_))
                state.m_60734_().m_214162_(state, mc.f_91073_, pos, mc.f_91073_.f_46441_);
        }
    }

    // ---- env: time, weather, fog --------------------------------------------

    private static void env(Minecraft mc, float t) {
        // envAt fills ENV: rain and thunder levels in 0 and 1, fog start and end in 2 and 3, and
        // the blend toward the next env in 4.
        CinemaScript.Env env = script.envAt(t, ENV);
        if (env == null) return;
        mc.f_91073_.m_104746_(env.day());
        // The film's own rain replaces the world's.
        boolean own = false;
        // Any rain fx active at t counts, and then both world weather levels are forced to 0.
        for (CinemaScript.Fx f : script.fx)
            if (f.kind().equals("rain") && t >= f.t0() && t <= f.t1()) own = true;
        mc.f_91073_.m_46734_(own ? 0 : ENV[0]);
        mc.f_91073_.m_46707_(own ? 0 : ENV[1]);
    }

    // ---- sound ----------------------------------------------------------------

    /** Play each sfx once as its time is passed; positioned ones play in the world. */
    private static void sounds(Minecraft mc, float before, float t) {
        // Each sfx plays once, when its time falls in (before, t] and its index is not yet in
        // SOUNDED.
        for (int i = 0; i < script.sfx.size(); i++) {
            CinemaScript.Sfx s = script.sfx.get(i);
            if (s.t() <= before || s.t() > t) continue;
            if (!SOUNDED.add(i)) continue;
            ResourceLocation id = new ResourceLocation(s.id());
            // Without a position it plays at the listener with no attenuation; with one it plays
            // at the origin plus the offset.
            if (s.at() == null)
                mc.m_91106_().m_120367_(new SimpleSoundInstance(id, SoundSource.AMBIENT,
                        s.volume(), s.pitch(), RandomSource.m_216327_(),
                        false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
            else {
                // A registered sound event is used if one exists; otherwise a variable-range event
                // is built for the id.
                SoundEvent event = BuiltInRegistries.f_256894_.m_6612_(id)
                        .orElse(SoundEvent.m_262824_(id));
                mc.m_91106_().m_120367_(new SimpleSoundInstance(event, SoundSource.AMBIENT,
                        s.volume(), s.pitch(), RandomSource.m_216327_(),
                        origin.m_123341_() + s.at()[0], origin.m_123342_() + s.at()[1], origin.m_123343_() + s.at()[2]));
            }
        }
    }

    /** Music and ambient beds follow their volume envelopes; both dip while a line is spoken. */
    private static void audio(Minecraft mc, float t) {
        // Music drops to 0.42 and beds to 0.7 of their volume while any line speaks, unless voices
        // are switched off.
        boolean voice = !NO_VOICE && speaking(t);
        envelopes(mc, t, script.music, MUSIC, MUSIC_DONE, SoundSource.RECORDS,
                voice ? DUCK : 1f, false);
        envelopes(mc, t, script.beds, BEDS, BEDS_DONE, SoundSource.AMBIENT,
                voice ? 0.7f : 1f, true);
    }

    private static void envelopes(Minecraft mc, float t, List<CinemaScript.Envelope> list,
                                  Map<Integer, CinemaMusic> playing, Set<Integer> done, SoundSource source, float duck, boolean loop) {
        // Tracks are keyed by list index, so the same envelope always maps to the same playing
        // instance.
        for (int i = 0; i < list.size(); i++) {
            CinemaScript.Envelope m = list.get(i);
            CinemaMusic track = playing.get(i);
            // Outside [start, end) a playing track is released; passing the end also marks it
            // done, but leaving before the start does not.
            if (t < m.start() || t >= m.end()) {
                // Outside its envelope: let a playing track go.
                if (track != null) {
                    track.release();
                    playing.remove(i);
                    if (t >= m.end()) done.add(i);
                }
                continue;
            }
            // A finished track starts again only if it loops.
            if (done.contains(i) && !loop) continue;
            // A missing or stopped track is started fresh; otherwise only its target volume
            // changes.
            if (track == null || track.m_7801_()) {
                track = new CinemaMusic(new ResourceLocation(m.id()), source, loop, m.pitch());
                playing.put(i, track);
                mc.m_91106_().m_120367_(track);
            }
            // Example: envelope volume 0.8 during a spoken line gives music 0.336 and a bed 0.56.
            track.aim(m.volumeAt(t) * duck);
        }
    }

    /** Is any line of the film speaking at t? */
    private static boolean speaking(float t) {
        for (CinemaScript.Voice v : script.voice)
            if (v.speaking(t)) return true;
        return false;
    }

    /** Dev switch: play films without dialogue. */
    private static final boolean NO_VOICE = System.getenv("VELVARIX_NO_VOICE") != null;

    /** Start each line once as its time is passed. */
    private static void voices(Minecraft mc, float before, float t) {
        // With NO_VOICE set no lines play at all, and audio() does not duck.
        if (NO_VOICE) return;
        for (int i = 0; i < script.voice.size(); i++) {
            CinemaScript.Voice v = script.voice.get(i);
            if (v.t() <= before || v.t() > t) continue;
            // SPOKEN keeps each started line by index, so a line starts once per film even if its
            // time is passed again.
            if (SPOKEN.containsKey(i)) continue;
            SoundInstance line = new SimpleSoundInstance(
                    new ResourceLocation(v.id()), SoundSource.VOICE, v.volume(), 1f,
                    RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
            SPOKEN.put(i, line);
            mc.m_91106_().m_120367_(line);
        }
    }

    // ---- film recording -----------------------------------------------------

    /** Dev hook: save a screenshot each time the film passes a FILM step. */
    private static void film(Minecraft mc, float before, float t) {
        // FILM is parsed each call; nothing happens unless it is set.
        if (FILM == null) return;
        float step = Float.parseFloat(FILM);
        int k = (int) Math.floor(t / step);
        // One shot per step crossed: with step 0.5, t 1.0 and before 0.95 give k 2 and save
        // film_00100.png; t 1.05 with before 1.0 saves nothing.
        if (k * step <= before) return;
        Screenshot.m_92295_(mc.f_91069_, String.format("film_%05d.png", Math.round(k * step * 100f)),
                mc.m_91385_(), msg -> {});
    }

    // ---- overlays, sound and view events --------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOverlay(RenderGuiOverlayEvent.Pre event) {
        // Highest priority so every HUD overlay is cancelled before other handlers draw.
        if (script != null) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onSound(PlaySoundEvent event) {
        // A video silences everything but master sounds; a film silences the game's music.
        if (VideoScreen.active() && event.getSound() != null && event.getSound().m_8070_() != SoundSource.MASTER) {
            event.setSound(null);
            return;
        }
        // During a film only the music category is blocked, and CinemaMusic is exempt so the
        // film's own tracks still play.
        if (script != null && event.getSound() != null && !(event.getSound() instanceof CinemaMusic)
                && event.getSound().m_8070_() == SoundSource.MUSIC)
            event.setSound(null);
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Hides the local player's own model while a film plays.
        if (script != null && event.getEntity() == Minecraft.m_91087_().f_91074_) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onFog(ViewportEvent.RenderFog event) {
        // Lowest priority and receiving cancelled events, so the film's fog has the final word;
        // nothing is changed during loading.
        if (script == null || loading) return;
        // Under water an active waterfog fx sets the distances; its first two args are near and
        // far.
        if (event.getType() == FogType.WATER) {
            CinemaScript.Fx w = waterFog(time((float) event.getPartialTick()));
            if (w == null) return;
            event.setNearPlaneDistance((float) w.args()[0]);
            event.setFarPlaneDistance((float) w.args()[1]);
            // Cancelling is what makes Forge use the changed distances.
            event.setCanceled(true);
            return;
        }
        if (event.getType() != FogType.NONE) return;
        CinemaScript.Env env = script.envAt(time((float) event.getPartialTick()), ENV);
        // Only air fog is touched, and only when the env gives a positive far distance.
        if (env == null || ENV[3] <= 0) return;
        // Sky fog starts at 0 and ends at the env's far value; terrain fog starts at the env's
        // near value, never below 0.
        if (event.getMode() == FogRenderer.FogMode.FOG_SKY) {
            event.setNearPlaneDistance(0);
            event.setFarPlaneDistance(ENV[3]);
        } else {
            event.setNearPlaneDistance(Math.max(0, ENV[2]));
            event.setFarPlaneDistance(ENV[3]);
        }
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        // Same ordering and loading rule as onFog, choosing by the fluid the camera is in.
        if (script == null || loading) return;
        FogType fluid = Minecraft.m_91087_().f_91063_.m_109153_().m_167685_();
        if (fluid == FogType.WATER) {
            CinemaScript.Fx w = waterFog(time((float) event.getPartialTick()));
            if (w != null && w.args().length > 2) {
                // The third waterfog arg is a packed RGB colour: 0x3366CC gives red 51, green 102,
                // blue 204, each divided by 255.
                int c = (int) w.args()[2];
                event.setRed((c >> 16 & 0xff) / 255f);
                event.setGreen((c >> 8 & 0xff) / 255f);
                event.setBlue((c & 0xff) / 255f);
            }
            return;
        }
        if (fluid != FogType.NONE) return;
        float t = time((float) event.getPartialTick());
        CinemaScript.Env env = script.envAt(t, ENV);
        if (env == null || env.fogColour() < 0) return;
        // Blend toward the next env's colour, then toward a pale flash.
        CinemaScript.Env next = script.envNext(env);
        int a = env.fogColour();
        int b = next.fogColour() >= 0 ? next.fogColour() : a;
        // Example: halfway (0.5) from a red channel of 0.2 to 0.6 gives 0.4.
        float u = ENV[4];
        float r = Mth.m_14179_(u, (a >> 16 & 0xff) / 255f, (b >> 16 & 0xff) / 255f);
        float g = Mth.m_14179_(u, (a >> 8 & 0xff) / 255f, (b >> 8 & 0xff) / 255f);
        float bl = Mth.m_14179_(u, (a & 0xff) / 255f, (b & 0xff) / 255f);
        // A flash then pulls all three channels toward the fixed pale colour (0.75, 0.8, 0.95) by
        // its strength.
        float flash = CinemaFx.flash(t);
        event.setRed(Mth.m_14179_(flash, r, 0.75f));
        event.setGreen(Mth.m_14179_(flash, g, 0.8f));
        event.setBlue(Mth.m_14179_(flash, bl, 0.95f));
    }

    private static CinemaScript.Fx waterFog(float t) {
        // The first active waterfog fx with at least two args wins.
        for (CinemaScript.Fx f : script.fx)
            if (f.kind().equals("waterfog") && t >= f.t0() && t <= f.t1() && f.args().length >= 2) return f;
        return null;
    }

    // ---- lamps ----------------------------------------------------------------

    /** Light blocks placed by key, and what each position held before. */
    private static final Map<Object, BlockPos> LAMPS = new HashMap<>();
    /**
     * What each lit position held before its first light block; entries survive while any key
     * still uses the position.
     */
    private static final Map<BlockPos, BlockState> LAMP_WAS = new HashMap<>();

    /** Under a shader pack, light fx also place real light blocks. */
    private static void lamps(Minecraft mc, float t) {
        // Light fx of the four light kinds place real light blocks only under a shader pack;
        // otherwise every such lamp is removed.
        boolean pack = Shaders.packInUse();
        for (int i = 0; i < script.fx.size(); i++) {
            CinemaScript.Fx f = script.fx.get(i);
            String k = f.kind();
            if (k.equals("warmlight") || k.equals("coldlight") || k.equals("greenlight") || k.equals("pulse")) {
                // A lamp is off outside its time range, and lamp() removes it when want is null.
                boolean on = pack && t >= f.t0() && t <= f.t1();
                BlockPos want = null;
                if (on) {
                    double[] a = fxArgs(f, t);
                    want = BlockPos.m_274561_(origin.m_123341_() + a[0], origin.m_123342_() + a[1],
                            origin.m_123343_() + a[2]);
                }
                // Size comes from the raw fourth arg, default 1.5.
                double size = f.args().length > 3 ? f.args()[3] : 1.5;
                // Level is 9 plus three times size, rounded and clamped to 9..15: the default 1.5
                // rounds 13.5 to 14, and pulse is always 15.
                lamp(mc, i, want, k.equals("pulse") ? 15 : Mth.m_14045_((int) Math.round(9 + size * 3), 9, 15));
            }
        }
    }

    /** Move the light block for this key to want (null removes it), only into air, water or light. */
    static void lamp(Minecraft mc, Object key, BlockPos want, int level) {
        if (mc.f_91073_ == null) return;
        BlockPos was = LAMPS.get(key);
        // Same key and position means nothing to do, so a lamp standing still costs no block
        // updates.
        if (want != null && want.equals(was)) return;
        if (was != null) {
            unlamp(mc, was);
            LAMPS.remove(key);
        }
        if (want == null) return;
        BlockState here = mc.f_91073_.m_8055_(want);
        boolean wet = here.m_60713_(Blocks.f_49990_);
        // Only into air, water or an existing light block; anywhere else the key simply has no
        // lamp.
        if (!here.m_60795_() && !wet && !here.m_60713_(Blocks.f_152480_)) return;
        // Only the first state seen is kept, so a position taken over by another key still
        // restores to what it held before any lamp.
        if (!LAMP_WAS.containsKey(want)) LAMP_WAS.put(want, here);
        // The light takes the waterlogged flag when placed into water, so lit water stays water.
        mc.f_91073_.m_7731_(want,
                Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, level)
                        .m_61124_(BlockStateProperties.f_61362_, wet), 18);
        LAMPS.put(key, want);
    }

    /** Restore a lamp's position unless another key still lights it. */
    private static void unlamp(Minecraft mc, BlockPos pos) {
        // When called from lamp() the moving key is still in LAMPS, so a count above 1 means
        // another key still lights this position.
        if (LAMPS.containsValue(pos)) {
            long n = LAMPS.values().stream().filter(pos::equals).count();
            if (n > 1) return;
        }
        BlockState before = LAMP_WAS.remove(pos);
        if (before != null && mc.f_91073_ != null) mc.f_91073_.m_7731_(pos, before, 18);
    }

    private static void clearLamps(Minecraft mc) {
        // Restores every recorded position, whether or not a lamp is still there, before
        // forgetting all lamps.
        if (mc.f_91073_ != null)
            for (Map.Entry<BlockPos, BlockState> e : LAMP_WAS.entrySet())
                mc.f_91073_.m_7731_(e.getKey(), e.getValue(), 18);
        LAMPS.clear();
        LAMP_WAS.clear();
    }

    // ---- effects ----------------------------------------------------------------

    private static void effects(Minecraft mc, float before, float t) {
        // Lamps update first, then every fx is resolved through fxArgs once per tick whatever its
        // kind.
        RandomSource r = mc.f_91073_.m_213780_();
        lamps(mc, t);
        for (int i = 0; i < script.fx.size(); i++) {
            CinemaScript.Fx f = script.fx.get(i);
            double[] a = fxArgs(f, t);
            boolean on = t >= f.t0() && t <= f.t1();
            switch (f.kind()) {
                case "lightning":
                    // A bolt fires once, on the tick its start time is crossed, guarded by STRUCK.
                    if (f.t0() > before && f.t0() <= t && STRUCK.add(i)) {
                        LightningBolt bolt = EntityType.f_20465_.m_20615_(mc.f_91073_);
                        if (bolt == null) break;
                        bolt.m_6027_(origin.m_123341_() + a[0], origin.m_123342_() + a[1], origin.m_123343_() + a[2]);
                        bolt.m_20874_(true);
                        // The bolt takes a client-only id from the same counter as actors before
                        // being added to the client level.
                        bolt.m_20234_(nextId--);
                        mc.f_91073_.m_104627_(bolt.m_19879_(), bolt);
                        mc.f_91073_.m_6580_(2);
                    }
                    break;
                case "glowsea": {
                    if (!on) break;
                    // Fourth arg is the half-width of the square, fifth the particle count,
                    // default 8.
                    int n = a.length > 4 ? (int) a[4] : 8;
                    for (int k = 0; k < n; k++) {
                        // Scatter uses a random value minus 0.5 times twice the radius: radius 5
                        // spreads points up to 5 blocks either way.
                        double x = origin.m_123341_() + a[0] + (r.m_188500_() - 0.5) * a[3] * 2;
                        double z = origin.m_123343_() + a[2] + (r.m_188500_() - 0.5) * a[3] * 2;
                        mc.f_91073_.m_7106_(k % 3 == 0 ? ParticleTypes.f_175826_ : ParticleTypes.f_175827_, x,
                                origin.m_123342_() + a[1], z, 0, 0.015, 0);
                    }
                    break;
                }
                case "spray": {
                    if (!on) break;
                    int n = a.length > 4 ? (int) a[4] : 10;
                    for (int k = 0; k < n; k++) {
                        double x = origin.m_123341_() + a[0] + (r.m_188500_() - 0.5) * a[3] * 2;
                        double z = origin.m_123343_() + a[2] + (r.m_188500_() - 0.5) * a[3] * 2;
                        // Nothing right in front of the lens.
                        if (mc.f_91063_.m_109153_().m_90583_().m_82531_(x, origin.m_123342_() + a[1], z) < 12) continue;
                        mc.f_91073_.m_7106_(ParticleTypes.f_123769_, x, origin.m_123342_() + a[1], z, 0, 0.3, 0);
                        mc.f_91073_.m_7106_(ParticleTypes.f_123804_, x,
                                origin.m_123342_() + a[1] + r.m_188500_() * 2, z, 0, -0.2, 0);
                        // The extra particle appears for every fourth point only beyond 6 blocks,
                        // 36 squared.
                        if (k % 4 == 0 && mc.f_91063_.m_109153_().m_90583_()
                                .m_82531_(x, origin.m_123342_() + a[1], z) > 36)
                            mc.f_91073_.m_7106_(ParticleTypes.f_123796_, x,
                                    origin.m_123342_() + a[1] + r.m_188500_() * 2, z,
                                    (r.m_188500_() - 0.5) * 0.3, 0.05, 0);
                    }
                    break;
                }
                case "wake": {
                    if (!on) break;
                    // Length, width and direction of the wake behind a[0..2].
                    double len = a[3];
                    double wide = a[4];
                    double dx = a[5];
                    double dz = a[6];
                    for (int k = 0; k < 10; k++) {
                        double u = r.m_188500_();
                        // Points fall on either side of the line, between half and the full width
                        // out, and further along for larger u.
                        double side = (r.m_188499_() ? 1 : -1) * (wide * (0.5 + 0.5 * u));
                        double x = origin.m_123341_() + a[0] + dx * (u * len) - dz * side;
                        double z = origin.m_123343_() + a[2] + dz * (u * len) + dx * side;
                        mc.f_91073_.m_7106_(ParticleTypes.f_123796_, x, origin.m_123342_() + a[1], z, dx * 0.25,
                                0.01, dz * 0.25);
                        if (k % 2 == 0)
                            mc.f_91073_.m_7106_(ParticleTypes.f_123769_, x, origin.m_123342_() + a[1], z, dx * 0.2,
                                    0.1, dz * 0.2);
                    }
                    break;
                }
                case "vortex": {
                    if (!on) break;
                    // Radius defaults to 40 when no fourth arg is given.
                    double radius = a.length > 3 ? a[3] : 40;
                    double cx = origin.m_123341_() + a[0];
                    double cy = origin.m_123342_() + a[1];
                    double cz = origin.m_123343_() + a[2];
                    // A funnel: wider and slower toward the top.
                    for (int k = 0; k < 30; k++) {
                        double h = r.m_188500_();
                        // Radius runs from 0.12 of the radius at the base to 1.07 at the top, and
                        // height reaches 1.3 radii.
                        double rad = radius * (0.12 + h * h * 0.95);
                        double ang = r.m_188500_() * Math.PI * 2;
                        double px = cx + Math.cos(ang) * rad;
                        double pz = cz + Math.sin(ang) * rad;
                        double py = cy + h * radius * 1.3;
                        // Spin speed is 1.15 at the base and 0.55 at the top; the velocity is
                        // tangential with a small inward pull.
                        double spin = 0.55 + (1 - h) * 0.6;
                        mc.f_91073_.m_6493_(k % 3 == 0 ? ParticleTypes.f_123755_ : ParticleTypes.f_123796_, true,
                                px, py, pz, -Math.sin(ang) * spin - Math.cos(ang) * 0.08, -0.02,
                                Math.cos(ang) * spin - Math.sin(ang) * 0.08);
                    }
                    break;
                }
                case "wall": {
                    if (!on) break;
                    double width = a.length > 3 ? a[3] : 30;
                    // The wall rises over 1.2 s: 0.6 s after its start particles reach up to 8
                    // blocks, half of the full 16.
                    float rise = Mth.m_14036_((t - f.t0()) / 1.2f, 0, 1);
                    for (int k = 0; k < 40; k++) {
                        double u = (r.m_188500_() - 0.5) * width;
                        double h = r.m_188500_() * 16 * rise;
                        double px = origin.m_123341_() + a[0] + u;
                        double py = origin.m_123342_() + a[1] + h;
                        // Particles sit up to 3 blocks on the negative z side of the line and
                        // drift further that way.
                        double pz = origin.m_123343_() + a[2] - r.m_188500_() * 3;
                        mc.f_91073_.m_6493_(ParticleTypes.f_123769_, true, px, py, pz, 0, 0.4, -0.2);
                        if (k % 2 == 0)
                            mc.f_91073_.m_6493_(ParticleTypes.f_123796_, true, px, py + 1, pz,
                                    (r.m_188500_() - 0.5) * 0.2, 0.12, -0.35);
                    }
                    break;
                }
                case "smoke":
                    // Every third tick, one particle at the fx position.
                    if (on && ticks % 3 == 0)
                        mc.f_91073_.m_6493_(ParticleTypes.f_123777_, true, origin.m_123341_() + a[0],
                                origin.m_123342_() + a[1], origin.m_123343_() + a[2], 0.01, 0.06, 0);
                    break;
                case "dust": {
                    if (!on) break;
                    int n = a.length > 4 ? (int) a[4] : 2;
                    for (int k = 0; k < n; k++) {
                        double x = origin.m_123341_() + a[0] + (r.m_188500_() - 0.5) * a[3] * 2;
                        double y = origin.m_123342_() + a[1] + (r.m_188500_() - 0.5) * a[3];
                        double z = origin.m_123343_() + a[2] + (r.m_188500_() - 0.5) * a[3] * 2;
                        mc.f_91073_.m_7106_(ParticleTypes.f_123790_, x, y, z, 0, 0, 0);
                    }
                    break;
                }
                case "embers":
                    // Every second tick, with one chance in four of the other particle type.
                    if (on && ticks % 2 == 0)
                        mc.f_91073_.m_7106_(r.m_188503_(4) == 0 ? ParticleTypes.f_123756_ : ParticleTypes.f_175834_,
                                origin.m_123341_() + a[0] + (r.m_188500_() - 0.5) * 0.4, origin.m_123342_() + a[1],
                                origin.m_123343_() + a[2] + (r.m_188500_() - 0.5) * 0.4, 0, 0.02, 0);
                    break;
                case "greenmist": {
                    if (!on) break;
                    double rad = a.length > 3 ? a[3] : 12;
                    // One dust colour and size is shared by all six particles each tick.
                    DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.36f, 1f, 0.6f), 2.4f);
                    for (int k = 0; k < 6; k++) {
                        double x = origin.m_123341_() + a[0] + (r.m_188500_() - 0.5) * rad * 2;
                        double z = origin.m_123343_() + a[2] + (r.m_188500_() - 0.5) * rad * 2;
                        mc.f_91073_.m_6493_(dust, true, x, origin.m_123342_() + a[1] + r.m_188500_() * 6, z, 0,
                                0.02, 0);
                    }
                    break;
                }
                case "upwell": {
                    if (!on) break;
                    double rad = a.length > 3 ? a[3] : 1.5;
                    double hgt = a.length > 4 ? a[4] : 8;
                    for (int k = 0; k < 14; k++) {
                        double ang = r.m_188500_() * Math.PI * 2;
                        // Taking the square root spreads points evenly over the disc's area
                        // instead of crowding the centre.
                        double rr = Math.sqrt(r.m_188500_()) * rad;
                        double x = origin.m_123341_() + a[0] + Math.cos(ang) * rr;
                        double z = origin.m_123343_() + a[2] + Math.sin(ang) * rr;
                        double y = origin.m_123342_() + a[1] + r.m_188500_() * hgt;
                        mc.f_91073_.m_7106_(k % 3 == 0 ? ParticleTypes.f_123774_ : ParticleTypes.f_123795_, x, y, z,
                                0, 0.5 + r.m_188500_() * 0.4, 0);
                    }
                    break;
                }
                case "gather": {
                    if (!on) break;
                    double rad = a.length > 3 ? a[3] : 2.5;
                    int n = a.length > 4 ? (int) a[4] : 8;
                    double cx = origin.m_123341_() + a[0];
                    double cy = origin.m_123342_() + a[1];
                    double cz = origin.m_123343_() + a[2];
                    // Particles on a stretched sphere, drifting toward its centre.
                    for (int k = 0; k < n; k++) {
                        // acos of a uniform value picks points evenly over a sphere, which is then
                        // stretched 1.4 times vertically.
                        double th = Math.acos(2 * r.m_188500_() - 1);
                        double ph = r.m_188500_() * Math.PI * 2;
                        double rr = rad * (0.7 + r.m_188500_() * 0.5);
                        double dx = Math.sin(th) * Math.cos(ph) * rr;
                        double dy = Math.cos(th) * rr * 1.4;
                        double dz = Math.sin(th) * Math.sin(ph) * rr;
                        // Each particle moves 6% of its offset back toward the centre per tick.
                        mc.f_91073_.m_6493_(k % 3 == 0 ? ParticleTypes.f_175827_ : ParticleTypes.f_123810_, true,
                                cx + dx, cy + dy, cz + dz, -dx * 0.06, -dy * 0.06, -dz * 0.06);
                    }
                    break;
                }
                case "bubbles":
                    if (!on) break;
                    for (int k = 0; k < 4; k++)
                        mc.f_91073_.m_7106_(ParticleTypes.f_123795_,
                                origin.m_123341_() + a[0] + (r.m_188500_() - 0.5) * 1.2,
                                origin.m_123342_() + a[1] + r.m_188500_() * 2,
                                origin.m_123343_() + a[2] + (r.m_188500_() - 0.5) * 1.2, 0, 0.12, 0);
                    break;
                case "rainfall":
                    if (!on) break;
                    for (int k = 0; k < 12; k++) {
                        double x = origin.m_123341_() + a[0] + (r.m_188500_() - 0.5) * a[3] * 2;
                        double z = origin.m_123343_() + a[2] + (r.m_188500_() - 0.5) * a[3] * 2;
                        mc.f_91073_.m_7106_(ParticleTypes.f_123804_, x, origin.m_123342_() + a[1], z, 0, -0.4, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // ---- camera -----------------------------------------------------------------

    /** Shake amplitude at t: the strongest active shake, faded in and out. */
    public static float shake(float t) {
        // Takes the strongest shake active at t; the first arg is the amplitude.
        if (script == null) return 0;
        float amp = 0;
        for (CinemaScript.Fx f : script.fx) {
            if (f.kind().equals("shake") && t >= f.t0() && t <= f.t1()) {
                // Fades in over 0.25 s and out over 0.6 s: a shake from 2 to 4 s with amplitude 3
                // gives 1.2 at t 2.1.
                float in = Mth.m_14036_((t - f.t0()) / 0.25f, 0, 1);
                float out = Mth.m_14036_((f.t1() - t) / 0.6f, 0, 1);
                amp = Math.max(amp, (float) f.args()[0] * Math.min(in, out));
            }
        }
        return amp;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        // Skipped during loading and until the camera exists; the view and shake are read at
        // interpolated time.
        if (script == null || loading || camera == null) return;
        float partial = (float) event.getPartialTick();
        CinemaCamera.View v = view(partial);
        float t = time(partial);
        float amp = shake(t);
        // The shake runs on the clock so it keeps moving through a pause.
        float n = clock(partial) * 18;
        // Roll is kept in shakeRoll so viewRoll() can add the same value elsewhere.
        shakeRoll = amp * 0.6f * Mth.m_14031_(n * 1.1f + 2);
        event.setYaw(v.yaw + amp * (Mth.m_14031_(n * 1.3f) + 0.5f * Mth.m_14031_(n * 3.1f)));
        // Pitch plus shake is clamped to -90..90 like place(); yaw is not clamped.
        event.setPitch(Mth.m_14036_(v.pitch
                + amp * 0.7f * (Mth.m_14031_(n * 1.7f + 1) + 0.4f * Mth.m_14031_(n * 2.9f)), -90, 90));
        event.setRoll(v.roll + shakeRoll);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFov(ViewportEvent.ComputeFov event) {
        // FOV comes straight from the current shot's view, not during loading.
        if (script == null || loading) return;
        event.setFOV(view((float) event.getPartialTick()).fov);
    }
}
