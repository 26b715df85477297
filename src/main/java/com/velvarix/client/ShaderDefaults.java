/*
 * Edits the oculus.properties and iris.properties files in the config directory, driven by two
 * marker files. apply() runs first: without MARKER it forces enableShaders=true, adds the bundled
 * pack name when none is set, writes both markers and flags appliedThisRun. With MARKER it
 * delegates to switchPack(), which runs once per SWITCH_MARKER and only replaces empty or listed
 * old pack names. A change that switchPack() writes to the files sets switchLive, which
 * applyLive() later consumes to push the pack into the running Oculus through reflection.
 */
package com.velvarix.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * On first run, turns shaders on and points them at the bundled pack. Later runs only move a missing or old pack
 * name over to the bundled pack, once.
 */
@OnlyIn(Dist.CLIENT)
public final class ShaderDefaults {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Its presence means the first-run defaults have already been written.
     */
    private static final String MARKER = "velvarix-shaders-defaulted.txt";
    private static final String[] PROPERTIES = {"oculus.properties", "iris.properties"};
    private static final String ENABLE = "enableShaders";
    private static final String PACK = "shaderPack";
    private static final String SHIPPED_PACK = "E-LITE-shaders-5.0.1-VelvaRix.zip";
    /**
     * Pack names that count as previous defaults and may be replaced.
     */
    private static final String[] OLD_PACKS = {"ComplementaryReimagined_r5.0.zip"};
    /**
     * Guards switchPack() so it edits the files only once.
     */
    private static final String SWITCH_MARKER = "velvarix-shaders-pack-v4.txt";

    // Whether a pack switch written to the files still needs pushing into the running Oculus instance.
    private static boolean switchLive;
    // Whether this run wrote the first-run defaults.
    private static boolean appliedThisRun;

    private ShaderDefaults() {}

    public static boolean appliedThisRun() {
        return appliedThisRun;
    }

    public static void apply() {
        try {
            // With neither mod loaded, no file or marker is touched.
            if (!ModList.get().isLoaded("oculus") && !ModList.get().isLoaded("iris")) return;

            Path config = FMLPaths.CONFIGDIR.get();
            Path marker = config.resolve(MARKER);
            // Only switchPack() runs on later launches; the first-run edits never repeat.
            if (Files.exists(marker)) {
                switchPack(config);
                return;
            }
            Files.createDirectories(config);

            for (String name : PROPERTIES) {
                Path file = config.resolve(name);
                // A missing properties file starts empty and is created by the write below.
                List<String> lines = Files.isRegularFile(file)
                    ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8))
                    : new ArrayList<>();
                // A pack line counts only with a value after "=": "shaderPack=" is 11 characters,
                // exactly PACK.length() + 1, so it does not count and a default is added.
                boolean setEnable = false, hasPack = false;
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i).trim();
                    // Any existing enableShaders line is overwritten to true, including one set to
                    // false.
                    if (line.startsWith(ENABLE + "=")) {
                        lines.set(i, ENABLE + "=true");
                        setEnable = true;
                    } else if (line.startsWith(PACK + "=")
                        && line.length() > PACK.length() + 1) {
                        hasPack = true;
                    }
                }
                if (!setEnable) lines.add(ENABLE + "=true");
                // The pack name is added only when the bundled zip is actually in shaderpacks.
                if (!hasPack && Files.isRegularFile(shaderpack())) {
                    lines.add(PACK + "=" + SHIPPED_PACK);
                }
                Files.write(file, lines, StandardCharsets.UTF_8);
            }
            // Writing SWITCH_MARKER now keeps switchPack() from running on a fresh install.
            Files.writeString(config.resolve(SWITCH_MARKER), "done\n", StandardCharsets.UTF_8);
            Files.writeString(marker,
                "VelvaRix turned shaders on once, here, and will not touch them again.\n"
                    + "Delete this file to have that happen a second time.\n",
                StandardCharsets.UTF_8);
            // Read through appliedThisRun() so the default can also be turned on live in this run.
            appliedThisRun = true;
            LOGGER.info("[VelvaRix] shaders switched on by default; this run applies them live and the file holds them from now on");
        } catch (Throwable t) {
            LOGGER.debug("[VelvaRix] could not set the shader default", t);
        }
    }

    // Rewrites only a missing or previous pack name; keeps enableShaders as whatever the player left it and never re-enables what they turned off.
    private static void switchPack(Path config) throws IOException {
        Path marker = config.resolve(SWITCH_MARKER);
        // Without the bundled zip nothing is written, not even the marker, so the switch is
        // retried on a later launch.
        if (Files.exists(marker) || !Files.isRegularFile(shaderpack())) return;
        boolean switched = false;
        for (String name : PROPERTIES) {
            Path file = config.resolve(name);
            // Unlike the first run, missing properties files are skipped rather than created.
            if (!Files.isRegularFile(file)) continue;
            List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
            boolean hasPack = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (line.startsWith(PACK + "=")) {
                    hasPack = true;
                    // Example: "shaderPack=ComplementaryReimagined_r5.0.zip" and "shaderPack=" are
                    // both rewritten; any other name is kept.
                    String current = line.substring(PACK.length() + 1).trim();
                    if (current.isEmpty() || Arrays.asList(OLD_PACKS).contains(current)) {
                        lines.set(i, PACK + "=" + SHIPPED_PACK);
                        switched = true;
                    }
                }
            }
            if (!hasPack) {
                lines.add(PACK + "=" + SHIPPED_PACK);
                switched = true;
            }
            // The file is rewritten even when no line changed.
            Files.write(file, lines, StandardCharsets.UTF_8);
        }
        // The marker is written whether or not anything switched, so this runs once.
        Files.writeString(marker, "done\n", StandardCharsets.UTF_8);
        if (switched) {
            // Leaves the live push to applyLive(), since this runs from apply().
            switchLive = true;
            LOGGER.info("[VelvaRix] shader pack switched to {}", SHIPPED_PACK);
        }
    }

    /**
     * Pushes a pending pack switch into the running Oculus instance so it applies without a restart. Reflective
     * throughout, trying both known class names of Oculus's main class.
     */
    public static void applyLive() {
        if (!switchLive) return;
        // Cleared before trying, so a failed live switch is not retried in this run.
        switchLive = false;
        for (String type : new String[]{"net.irisshaders.iris.Iris", "net.coderbot.iris.Iris"}) {
            try {
                Class<?> iris = Class.forName(type);
                Object config = iris.getMethod("getIrisConfig").invoke(null);
                Object current = config.getClass().getMethod("getShaderPackName").invoke(config);
                // A getShaderPackName result that is not a present Optional counts as no pack, and
                // no pack may be replaced.
                String name = (current instanceof Optional<?> opt && opt.isPresent())
                    ? String.valueOf(opt.get()) : "";
                // Never replace a pack the player chose themselves.
                if (!name.isEmpty() && !Arrays.asList(OLD_PACKS).contains(name)) return;
                // The name is set, saved and only then reloaded, so the reload picks up the new
                // pack.
                config.getClass().getMethod("setShaderPackName", String.class).invoke(config, SHIPPED_PACK);
                config.getClass().getMethod("save").invoke(config);
                iris.getMethod("reload").invoke(null);
                LOGGER.info("[VelvaRix] shader pack {} applied live", SHIPPED_PACK);
                return;
            } catch (ClassNotFoundException ignored) {
                // try the other name
            } catch (Throwable t) {
                LOGGER.warn("[VelvaRix] could not switch the shader pack live", t);
                return;
            }
        }
    }

    /**
     * Resolved under the game directory, not the config directory.
     */
    private static Path shaderpack() {
        return FMLPaths.GAMEDIR.get().resolve("shaderpacks").resolve(SHIPPED_PACK);
    }
}
