package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Client window branding: the window title and icon.
 *
 * <p>The title is re-asserted during loading, on a tick cadence, and whenever
 * the screen, level or connection changes. The icon is read from the bundled
 * PNGs and set only a limited number of times.</p>
 *
 * <p>A window handle of 0 or a missing image bails quietly.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class WindowBranding {

    /** The window title. */
    private static final String NAME = "VelvaRix";

    private static final String ICON_DIR = "/assets/velvarix/textures/gui/icons/";
    private static final int[] SIZES = {16, 32, 48, 128, 256};

    /** Ticks between title re-assertions from {@link #tick()}. */
    private static final int RECHECK_TICKS = 40;
    /** How many times the icon is set at most. */
    private static final int ICON_PASSES = 3;
    private static int iconPasses = 0;

    private static int countdown = 0;
    /** Loading frames seen — drives the low-rate assertions while the game still loads. */
    private static int loadingFrames = 0;
    /** Whether the next screen opening is the first one since startup. */
    private static boolean firstScreen = true;
    private static Object seenScreen, seenLevel, seenConnection;

    private WindowBranding() {}

    /**
     * Called on loading frames: asserts on the first frame (with the icon),
     * then on every tenth frame.
     */
    public static void duringLoading() {
        // The post-increment makes the first call frame 0.
        int frame = loadingFrames++;
        if (frame % 10 != 0) return;
        // Frame 0 also sets the icon.
        apply(frame == 0);
    }

    /** Re-asserts the title every {@link #RECHECK_TICKS} calls. */
    public static void tick() {
        // Starting from 0, the first call applies at once, then every 40 calls.
        if (--countdown > 0) return;
        countdown = RECHECK_TICKS;
        apply(false);
    }

    /**
     * Per-frame hook: a cheap no-op when nothing changed; when the screen,
     * level or connection changed, the title is re-asserted.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        Object screen = mc.f_91080_;
        Object level = mc.f_91073_;
        Object connection = mc.m_91403_();
        // The comparison is by identity, so swapping to an equal but new object still counts as a
        // change.
        if (screen == seenScreen && level == seenLevel && connection == seenConnection) return;
        seenScreen = screen;
        seenLevel = level;
        seenConnection = connection;
        apply(false);
    }

    /** Re-asserts on screen changes; the first screen also sets the icon. */
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        boolean icon = firstScreen;
        // Cleared before the deferred task runs, so only the very first opening asks for the icon.
        firstScreen = false;
        later(icon);
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) { later(false); }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) { later(false); }

    private static void later(boolean icon) {
        // Defer to a client task so it runs after the current handler.
        Minecraft mc = Minecraft.m_91087_();
        // m_6937_ queues a task for the client thread, which lets apply() pass its render-thread
        // check.
        if (mc != null) mc.m_6937_(() -> apply(icon));
    }

    /** Sets the title now. No-op outside the render thread or before the window exists. */
    public static void apply() { apply(false); }

    /**
     * Sets the title on every call, and the icon when asked while passes
     * remain (see {@link #ICON_PASSES}).
     */
    public static void apply(boolean icon) {
        // GLFW window calls must come from the main thread; other threads return silently.
        if (!RenderSystem.isOnRenderThread()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91268_() == null) return;
        long handle = mc.m_91268_().m_85439_();
        if (handle == 0L) return;
        try {
            GLFW.glfwSetWindowTitle(handle, title());
        } catch (Throwable ignored) {
            // Branding is never worth a crash.
        }
        if (icon && iconPasses < ICON_PASSES) {
            // A pass is counted before the attempt, so failed tries also use up the three passes.
            iconPasses++;
            try {
                icon(handle);
            } catch (Throwable t) {
                VelvaRix.LOGGER.warn("[VelvaRix] could not set the window icon: {}", t.toString());
            }
        }
    }

    private static String title() {
        return NAME;
    }

    private static void icon(long handle) {
        // Pixel buffers allocated for the icon images, freed once GLFW has copied them.
        List<ByteBuffer> owned = new ArrayList<>();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            List<GLFWImage> images = new ArrayList<>();
            for (int size : SIZES) {
                GLFWImage image = read(stack, size, owned);
                if (image != null) images.add(image);
            }
            if (images.isEmpty()) {
                VelvaRix.LOGGER.warn("[VelvaRix] no window icons found under {}", ICON_DIR);
                return;
            }
            GLFWImage.Buffer buffer = GLFWImage.malloc(images.size(), stack);
            for (int i = 0; i < images.size(); i++) buffer.put(i, images.get(i));

            // GLFW copies the pixel data here, which is why the buffers in owned can be freed
            // right after.
            GLFW.glfwSetWindowIcon(handle, buffer);
            if (iconPasses == 1) {
                // Logged on the first pass only.
                VelvaRix.LOGGER.info("[VelvaRix] window is now \"{}\" with {} icon size(s)",
                        title(), images.size());
            }
        } finally {
            // The buffers are freed even on early return or exception. The GLFWImage structs live
            // on the stack and go with it.
            for (ByteBuffer buffer : owned) MemoryUtil.memFree(buffer);
        }
    }

    private static GLFWImage read(MemoryStack stack, int size, List<ByteBuffer> owned) {
        String path = ICON_DIR + "icon_" + size + "x" + size + ".png";
        try (InputStream in = WindowBranding.class.getResourceAsStream(path)) {
            // A missing size is skipped and the remaining sizes are still used.
            if (in == null) return null;
            try (NativeImage image = NativeImage.m_85058_(in)) {
                int w = image.m_84982_();
                int h = image.m_85084_();

                // NativeImage packs pixels as ABGR; GLFW wants RGBA bytes, so repack per pixel.
                ByteBuffer pixels = MemoryUtil.memAlloc(w * h * 4);
                // The buffer is recorded before filling, so icon() frees it even if reading fails
                // midway.
                owned.add(pixels);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int abgr = image.m_84985_(x, y);
                        pixels.put((byte) (abgr & 0xFF));         // R
                        pixels.put((byte) ((abgr >> 8) & 0xFF));  // G
                        pixels.put((byte) ((abgr >> 16) & 0xFF)); // B
                        pixels.put((byte) ((abgr >>> 24) & 0xFF)); // A
                    }
                }
                // flip() sets the limit to the bytes written and rewinds, so GLFW reads from the
                // start.
                pixels.flip();

                GLFWImage icon = GLFWImage.malloc(stack);
                icon.set(w, h, pixels);
                return icon;
            }
        } catch (Throwable t) {
            // Covers I/O and an unreadable PNG — either way, not a reason to crash.
            VelvaRix.LOGGER.debug("[VelvaRix] icon {} unavailable: {}", path, t.toString());
            return null;
        }
    }
}
