package com.velvarix.client;

import com.velvarix.VelvaRixConfig;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Startup-window dark mode: switches Forge's early loading window to dark by
 * editing {@code config/fml.toml}. The change applies from the next launch.
 */
public final class EarlyWindowFix {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String KEY = "earlyWindowDarkMode";

    private EarlyWindowFix() {}

    /**
     * Keep the startup window dark. Idempotent; settles on the next launch.
     */
    public static void apply() {
        try {
            // Once the config is loaded, respect its toggle.
            if (VelvaRixConfig.SPEC.isLoaded()
                    && !VelvaRixConfig.CONFIG.darkEarlyWindow.get()) {
                return;
            }
            Path toml = FMLPaths.CONFIGDIR.get().resolve("fml.toml");
            if (!Files.isRegularFile(toml)) {
                return;
            }
            String content = Files.readString(toml, StandardCharsets.UTF_8);
            // If the key is present, only an explicit "= false" is flipped; any other value is
            // left alone, and an absent key is inserted.
            String patched = content.contains(KEY)
                    ? content.replaceAll(
                            KEY + "\\s*=\\s*false", KEY + " = true")
                    : insert(content);
            // Also switch the related earlyWindowControl flag on.
            patched = patched.replaceAll(
                    "earlyWindowControl\\s*=\\s*false", "earlyWindowControl = true");
            // Writes only when something changed, so repeated launches leave the file untouched.
            if (!patched.equals(content)) {
                Files.writeString(toml, patched, StandardCharsets.UTF_8);
                LOGGER.info("VelvaRix set the Forge startup window to dark; it takes effect on the next launch");
            }
        } catch (Throwable t) {
            // Any failure, I/O or config access alike, is logged at debug level and swallowed so
            // startup carries on.
            LOGGER.debug("VelvaRix could not adjust the early loading window", t);
        }
    }

    /** Add the flag before the first section header, or at the end if there is none. */
    private static String insert(String content) {
        String line = "#Sets the dark mode for the early loading window" + System.lineSeparator()
                + KEY + " = true" + System.lineSeparator();
        // Limit -1 keeps trailing empty strings, so existing blank lines are not lost; each line
        // is rejoined with the platform separator.
        String[] lines = content.split("\\R", -1);
        StringBuilder out = new StringBuilder(content.length() + line.length());
        boolean inserted = false;
        for (String current : lines) {
            // Top-level keys in TOML must precede the first table header, so the flag is placed
            // before the first "[" line.
            if (!inserted && current.startsWith("[")) {
                out.append(line);
                inserted = true;
            }
            out.append(current).append(System.lineSeparator());
        }
        if (!inserted) {
            out.append(line);
        }
        return out.toString();
    }
}
