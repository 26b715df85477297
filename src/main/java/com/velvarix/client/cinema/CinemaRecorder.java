package com.velvarix.client.cinema;

import com.velvarix.VelvaRix;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.Timer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;

/**
 * Writes a take as numbered JPG frames plus a {@code frames.txt} timing log.
 * <pre>
 *   VELVARIX_RECORD=dir            output folder
 *   VELVARIX_RECORD_AUDIO=...      sound only: no frames are grabbed
 *   VELVARIX_RENDER_FPS=N          render offline on a fixed clock, N frames per
 *                                   second of film
 *   VELVARIX_RECORD_SIZE=WxH       frame size
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class CinemaRecorder {

    private static final String DIR = System.getenv("VELVARIX_RECORD");
    // Offline render rate; 0 means live capture.
    private static int RENDER_FPS = parse(System.getenv("VELVARIX_RENDER_FPS"));
    private static final boolean AUDIO_ONLY =
        System.getenv("VELVARIX_RECORD_AUDIO") != null;
    // Live capture rate and the folder of a script take.
    private static double LIVE_FPS = 30.0;
    private static String scriptDir;
    private static File outDir;
    private static final long MAX_WAIT_MS = 4000;
    private static long startNanos = -1;
    private static int next, written;
    // offline: the frame in hand and the clock showing it
    private static long renderFrame;
    private static double fakeMillis;
    private static long waitSince = -1;
    // After a cut: frames to let pass, then wait for chunks to finish.
    private static int settle;
    private static boolean cutWait;
    private static float lastShot = Float.NaN;
    private static double lastCamX = Double.NaN, lastCamY, lastCamZ;
    // Background JPG writers.
    private static ExecutorService pool;
    private static Semaphore inFlight;
    private static PrintWriter log;
    private static boolean sized;
    private static boolean warnedSize;

    private CinemaRecorder() {}

    public static long millis(long real) { return rendering() ? (long) fakeMillis : real; }

    private static int parse(String s) {
        try { return s == null ? 0 : Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * A script folder alone enables recording even without the environment variable.
     */
    static boolean enabled() { return (DIR != null && !DIR.isEmpty()) || scriptDir != null; }
    static boolean recordingSound() { return DIR != null && AUDIO_ONLY; }
    static boolean shooting() { return enabled(); }
    // An offline render on the film clock is running.
    static boolean rendering() {
        return enabled() && RENDER_FPS > 0 && startNanos >= 0;
    }

    static void start() {
        // Does nothing if a take is already running; startLive stops the old one first.
        if (!enabled() || startNanos >= 0) return;
        try {
            // A script take's folder wins over the env folder.
            File dir = new File(scriptDir != null ? scriptDir : DIR);
            dir.mkdirs();
            outDir = dir;

            log = new PrintWriter(new FileWriter(new File(dir, "frames.txt")), true);
            log.println("start " + System.currentTimeMillis());
            if (RENDER_FPS > 0) log.println("fps " + RENDER_FPS);
            // Reset the counters for a new take.
            next = 0; written = 0; renderFrame = 0; settle = 0; waitSince = -1; lastCamX = Double.NaN;
            // At most 64 frames queued for the four writer threads; see grab.
            pool = Executors.newFixedThreadPool(4);
            inFlight = new Semaphore(64);
            if (RENDER_FPS > 0 && !AUDIO_ONLY) {
                // The film clock starts at the current wall time so the timer does not jump
                // backwards.
                fakeMillis = Util.m_137550_();
                installTimer();
                // Presumably disables vsync-style limiting so offline frames render as fast as
                // possible.
                Minecraft.m_91087_().m_91268_().m_85409_(false);
            }
            startNanos = System.nanoTime();
            VelvaRix.LOGGER.info("[VelvaRix] film recording to {} ({})", dir.getAbsolutePath(),
                AUDIO_ONLY ? "sound" : (RENDER_FPS > 0 ? RENDER_FPS + " fps offline" : "live"));
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] film recording failed to start: {}", e.getMessage());
            // On failure startNanos stays negative, so rendering() and the render hook stay off.
            startNanos = -1;
        }
    }

    /** Script take: record into {@code dir}. */
    public static void startLive(String dir, double liveFps, int renderFps) {
        if (startNanos >= 0) stopNow(); // close a take still running
        scriptDir = dir;
        LIVE_FPS = liveFps > 0 ? liveFps : 30.0;
        RENDER_FPS = Math.max(0, renderFps);
        start();
    }

    /** Ends a script take and restores the env render rate. */
    public static void stopLive() {
        if (scriptDir == null) return;
        String d = scriptDir;
        scriptDir = null;
        stopNow();
        // A script take's fps must not leak into a later env take.
        RENDER_FPS = parse(System.getenv("VELVARIX_RENDER_FPS"));
        VelvaRix.LOGGER.info("[VelvaRix] script take done: {}", d);
    }

    /** Ends an env take only; a script take is ended by stopLive. */
    static void stop() {
        if (scriptDir != null) return;
        stopNow();
    }

    private static void stopNow() {
        if (startNanos < 0) return;
        // Cleared first so render ticks stop grabbing while the pool drains.
        startNanos = -1;
        // Waits up to five minutes for queued JPG writes before the log closes.
        try { pool.shutdown(); pool.awaitTermination(5, TimeUnit.MINUTES); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        log.println("end " + System.currentTimeMillis());
        log.close();
        VelvaRix.LOGGER.info("[VelvaRix] film recording done: {} frames", written);
    }

    /** The render loop's clock: the timebase, cranked once per frame instead of
     *  by how long that frame took to draw. */
    private static void installTimer() throws ReflectiveOperationException {
        Minecraft mc = Minecraft.m_91087_();
        for (Field f : Minecraft.class.getDeclaredFields()) {
            // The field is found by type, so only the first Timer field is replaced.
            if (f.getType() != Timer.class) continue;
            f.setAccessible(true);
            Timer film = new Timer(20f, (long) fakeMillis) {
                // Read the film clock instead of the wall clock while rendering.
                @Override public int m_92525_(long ms) {
                    // Delegates to the real timer but with the film clock while rendering, so game
                    // time advances one film frame per rendered frame.
                    return super.m_92525_(CinemaRecorder.millis(ms));
                }
            };
            f.set(mc, film);
            return;
        }
        throw new NoSuchFieldException("Minecraft.timer");
    }

    /** VELVARIX_RECORD_SIZE=1920x1080 — pin the frame size. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        String size = System.getenv("VELVARIX_RECORD_SIZE");
        if (size == null || !size.contains("x")) return;
        String[] wh = size.split("x");
        // A malformed size such as "x" or non-digits throws here on every tick.
        int w = Integer.parseInt(wh[0].trim()), h = Integer.parseInt(wh[1].trim());
        Minecraft mc = Minecraft.m_91087_();
        // Once: make the real window non-resizable and as large as fits the screen.
        if (!sized) {
            // Set before resizing, so a failure is not retried.
            sized = true;
            GLFW.glfwSetWindowAttrib(mc.m_91268_().m_85439_(),
                GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
            mc.m_91268_().m_166447_(Math.min(w, screenW()), Math.min(h, screenH()));
        }
        // Anything the window couldn't reach is sized off-screen.
        if (mc.m_91268_().m_85441_() != w || mc.m_91268_().m_85442_() != h) {
            virtualSize(mc, w, h);
        }
    }

    // The primary monitor's size; 80 px of height are left for a panel.
    private static int screenW() {
        GLFWVidMode mode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        return mode == null ? 1920 : mode.width();
    }
    private static int screenH() {
        GLFWVidMode mode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        return mode == null ? 1080 : mode.height() - 80;
    }

    /** Change the frame size without a window behind it.
     *
     *  The Window's size ints are overwritten directly and the display is
     *  resized to match. They are matched by type and position, never by name,
     *  and the framebuffer pair is checked against its getters first, so a
     *  changed field layout fails loudly instead of resizing the wrong thing. */
    private static void virtualSize(Minecraft mc, int w, int h) {
        try {
            List<Field> ints = new ArrayList<>();
            for (Field f : Window.class.getDeclaredFields()) {
                if (f.getType() == int.class && !Modifier.isStatic(f.getModifiers()))
                    ints.add(f);
            }
            if (ints.size() < 10) throw new IllegalStateException("window has " + ints.size() + " int fields");
            Window win = mc.m_91268_();
            // Indices 6 to 9 assume the declaration order of Window's int fields; only the
            // framebuffer pair is checked.
            Field fbw = ints.get(8), fbh = ints.get(9);
            Field ww = ints.get(6), wh = ints.get(7);
            for (Field f : new Field[]{fbw, fbh, ww, wh}) f.setAccessible(true);
            if (fbw.getInt(win) != win.m_85441_() || fbh.getInt(win) != win.m_85442_())
                throw new IllegalStateException("field order differs");
            fbw.setInt(win, w); fbh.setInt(win, h);
            ww.setInt(win, w); wh.setInt(win, h);
            mc.m_5741_();
            VelvaRix.LOGGER.info("[VelvaRix] recording frame {}x{} off-screen", w, h);
        } catch (Exception e) {
            // Warns once; later failures each tick stay silent.
            if (!warnedSize) {
                VelvaRix.LOGGER.warn("[VelvaRix] cannot make a {}x{} frame: {}", w, h, e.toString());
            }
            warnedSize = true;
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END || startNanos < 0 || AUDIO_ONLY) return;
        Minecraft mc = Minecraft.m_91087_();
        // Offline: frames are paced by the film clock.
        if (RENDER_FPS > 0) { renderFrameOffline(mc); return; }
        double s = (System.nanoTime() - startNanos) / 1e9;
        // Live: a frame only once wall time reaches the next slot at LIVE_FPS.
        if (s * LIVE_FPS < next) return;
        // One frame however late; missed slots are not made up.
        next = (int) Math.floor(s * LIVE_FPS) + 1;
        grab(mc, written++, s);
    }

    private static void renderFrameOffline(Minecraft mc) {
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        CinemaCamera.View v = Cinema.currentView();
        float shot = (v != null && v.shot != null) ? v.shot.t0 : Float.NaN;
        boolean newShot = !Float.isNaN(shot) && shot != lastShot;
        lastShot = shot;
        // A jump of more than 6 blocks (36 squared) counts as a cut.
        boolean jumped = Double.isNaN(lastCamX)
            || newShot || cam.m_82531_(lastCamX, lastCamY, lastCamZ) > 36.0;
        lastCamX = cam.f_82479_; lastCamY = cam.f_82480_; lastCamZ = cam.f_82481_;
        // A cut or a jump: hold the film clock until the new view has settled.
        if (jumped) { settle = 12; cutWait = true; }
        if (cutWait) {
            long now = System.currentTimeMillis();
            if (waitSince < 0) waitSince = now;
            if (settle > 0) { settle--; return; }
            if (mc.f_91060_.m_109825_() || now - waitSince >= MAX_WAIT_MS) {
                cutWait = false; waitSince = -1;
            } else return; // the shot is still loading
        }
        // Timed on the film's own clock, from the frame number.
        double film = renderFrame * 1000.0 / RENDER_FPS;
        grab(mc, written++, film / 1000.0);
        renderFrame++;
        fakeMillis += 1000.0 / RENDER_FPS;
    }

    private static void grab(Minecraft mc, int index, double seconds) {
        NativeImage image = Screenshot.m_92279_(mc.m_91385_());
        CinemaCamera.View v = Cinema.currentView();
        log.println(index + " " + String.format(Locale.ROOT, "%.4f", seconds)
            + " " + ((v != null && v.shot != null) ? String.format(Locale.ROOT, "%.2f", v.shot.t0) : "-"));
        // Limit pending writes, so a slow disk blocks the render instead of
        // filling memory.
        inFlight.acquireUninterruptibly();
        // Six-digit zero-padded index keeps the frames in sorted order up to 999999.
        File out = new File(outDir, String.format("v_%06d.jpg", index));
        pool.submit(() -> {
            try {
                int w = image.m_84982_(), h = image.m_85084_();
                int[] argb = image.m_85118_();
                BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                rgb.setRGB(0, 0, w, h, argb, 0, w);
                // A fresh writer per frame; ImageWriter is not thread-safe.
                ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // The image is closed in the finally block even if encoding fails, so native
                // memory is not leaked.
                param.setCompressionQuality(0.94f);
                try (ImageOutputStream os = ImageIO.createImageOutputStream(out)) {
                    writer.setOutput(os);
                    writer.write(null, new IIOImage(rgb, null, null), param);
                }
                writer.dispose();
            } catch (Exception e) {
                VelvaRix.LOGGER.warn("[VelvaRix] frame {} not written: {}", out.getName(), e.getMessage());
            } finally {
                image.close(); // frees the native pixels
                inFlight.release();
            }
        });
    }
}
