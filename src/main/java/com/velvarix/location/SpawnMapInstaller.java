/*
 * Copies a prepared spawn-harbour world from config/velvarix/spawn-map into the save's
 * dimensions/velvarix/spawn folder when the server starts. Region .mca files are copied first,
 * then optional entity and poi files, then saved state files. It skips the copy when the target
 * already holds region files and still writes the marker file. imported reports whether that
 * marker exists, and any exception during install is logged rather than thrown.
 */
package com.velvarix.location;

import com.velvarix.VelvaRix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public final class SpawnMapInstaller {

    private static final String SOURCE = "config/velvarix/spawn-map";

    private static final String MARKER = ".velvarix-imported";

    private SpawnMapInstaller() {
    }

    public static void install(MinecraftServer server) {
        try {
            Path src = Path.of(SOURCE).resolve("region");
            if (!Files.isDirectory(src)) return;

            Path dir = server.m_129843_(LevelResource.f_78182_)
                    .resolve("dimensions").resolve("velvarix").resolve("spawn");
            Path region = dir.resolve("region");

            // An existing build is never overwritten; it is still marked as imported.
            if (hasRegions(region)) {
                VelvaRix.LOGGER.debug("[VelvaRix] spawn dimension already has a build; not installing");
                mark(dir);
                return;
            }
            // A source folder with no .mca files is only logged, leaving the dimension to be
            // generated.
            if (!hasRegions(src)) {
                VelvaRix.LOGGER.warn("[VelvaRix] {} exists but holds no .mca files", src);
                return;
            }

            Files.createDirectories(region);
            int n = 0;
            try (Stream<Path> files = Files.list(src)) {
                for (Path f : files.filter(SpawnMapInstaller::isRegion).toList()) {
                    // Only .mca files are copied, replacing any same-named file; other files in
                    // the folder are ignored.
                    Files.copy(f, region.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    n++;
                }
            }
            // The parents resolve to config/velvarix/spawn-map and the spawn dimension folder, so
            // entities and poi sit beside region.
            n += copyOptional(src.getParent(), region.getParent(), "entities");
            n += copyOptional(src.getParent(), region.getParent(), "poi");

            n += restoreState(server, src.getParent().resolve("state"), dir);

            mark(dir);
            VelvaRix.LOGGER.info("[VelvaRix] installed the spawn build: {} files from {}", n, src.toAbsolutePath());
        } catch (Exception e) {
            VelvaRix.LOGGER.error("[VelvaRix] could not install the spawn build; falling back to the generated harbour", e);
        }
    }

    /**
     * Returns 0 when the folder is absent. As with regions, only .mca files are copied, and
     * existing ones are replaced.
     */
    private static int copyOptional(Path srcRoot, Path dstRoot, String name) throws IOException {
        Path src = srcRoot.resolve(name);
        if (!Files.isDirectory(src)) return 0;
        Path dst = dstRoot.resolve(name);
        Files.createDirectories(dst);
        int n = 0;
        try (Stream<Path> files = Files.list(src)) {
            for (Path f : files.filter(SpawnMapInstaller::isRegion).toList()) {
                Files.copy(f, dst.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                n++;
            }
        }
        return n;
    }

    public static boolean imported(Path spawnDimDir) {
        return Files.exists(spawnDimDir.resolve(MARKER));
    }

    public static boolean imported(ServerLevel spawn) {
        return imported(spawn.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("dimensions").resolve("velvarix").resolve("spawn"));
    }

    /**
     * Write failures are logged as warnings, so a failed marker never aborts an install. An
     * existing marker is left unchanged.
     */
    private static void mark(Path dir) {
        try {
            Files.createDirectories(dir);
            Path m = dir.resolve(MARKER);
            if (Files.exists(m)) return;
            Files.writeString(m, "This harbour was installed from " + SOURCE + ".\n"
                    + "Delete this file to let VelvaRix generate its own harbour instead.\n");
        } catch (IOException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not write the imported-build marker", e);
        }
    }

    /**
     * Unlike region copying, this never overwrites. spawn-data files go into the dimension's data
     * folder, and the three named world files go under the save root, each only if missing. The
     * returned count includes only files actually copied.
     */
    private static int restoreState(MinecraftServer server, Path state, Path dimDir)
            throws IOException {
        if (!Files.isDirectory(state)) return 0;
        int n = 0;
        Path data = state.resolve("spawn-data");
        if (Files.isDirectory(data)) {
            Path dstData = dimDir.resolve("data");
            Files.createDirectories(dstData);
            try (Stream<Path> f = Files.list(data)) {
                for (Path p : f.filter(Files::isRegularFile).toList()) {
                    Path to = dstData.resolve(p.getFileName());
                    if (Files.exists(to)) continue;
                    Files.copy(p, to);
                    n++;
                }
            }
        }
        Path world = state.resolve("world");
        Path worldRoot = server.m_129843_(LevelResource.f_78182_);
        for (String name : new String[]{"velvarix-tops.txt", "velvarix-donors.txt", "data/velvarix_holograms.dat"}) {
            Path from = world.resolve(name);
            Path to = worldRoot.resolve(name);
            if (Files.isRegularFile(from) && !Files.exists(to)) {
                Files.createDirectories(to.getParent());
                Files.copy(from, to);
                n++;
            }
        }
        return n;
    }

    private static boolean isRegion(Path p) {
        return Files.isRegularFile(p)
                && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mca");
    }

    /**
     * An unreadable folder counts as having no regions, so install treats it like an empty one.
     */
    private static boolean hasRegions(Path dir) {
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> files = Files.list(dir)) {
            return files.anyMatch(SpawnMapInstaller::isRegion);
        } catch (IOException e) {
            return false;
        }
    }
}
