// Stand-in for the host: net.minecraft.Util, the clock, background executors and the platform (opening links is a no-op).
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private static final ExecutorService BACKGROUND = pool("Worker-Main-", Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)));
    /**
     * Four fixed threads; the game's IO executor is a cached pool that grows as needed.
     */
    private static final ExecutorService IO = pool("IO-Worker-", 4);

    private static ExecutorService pool(String prefix, int threads) {
        AtomicInteger n = new AtomicInteger(1);
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, prefix + n.getAndIncrement());
            t.setDaemon(true);
            return t;
        };
        return Executors.newFixedThreadPool(threads, factory);
    }

    /** Milliseconds from a monotonic clock. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }

    public static ExecutorService m_183991_() { return BACKGROUND; }

    public static ExecutorService m_183992_() { return IO; }

    public static OS m_137581_() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        /** Would open the link in a browser; the stand-in has no desktop, so nothing happens. */
        public void m_137646_(String uri) {}
    }
}
