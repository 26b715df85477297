package com.velvarix.client;

import com.velvarix.VelvaRix;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The small text files the guide keeps on this computer: the course, the onboarding, the tours,
 * the tutorials and the cards already seen.
 *
 * <p>Each player has a folder of their own under {@code config/velvarix/guide/<uuid>}, so two
 * accounts on one computer never share progress. The store is {@link #ready} once the server has
 * synced the player's progress, and stops being ready when they leave the world. On the first sync
 * after joining, every guide re-reads its file, so nothing cached from an earlier player or world
 * carries over.
 */
@OnlyIn(Dist.CLIENT)
public final class GuideStore {

    /** Set by the first progress sync after joining, cleared on leaving. */
    private static boolean synced;
    /** The player the guides last read their files for. */
    private static UUID loadedFor;

    private GuideStore() {}

    /** Whether the guide may read and act on its files: in a world, with progress synced. */
    public static boolean ready() {
        return synced && folder() != null;
    }

    /** Called on every progress sync; the first one after joining reloads the guides. */
    public static void onSynced() {
        UUID now = player();
        boolean first = !synced || now == null || !now.equals(loadedFor);
        synced = true;
        if (!first) return;
        loadedFor = now;
        // Every guide drops what it cached and reads its own file again.
        Onboarding.reload();
        Tutorial.reload();
        Spotlight.reload();
        MinigameTutorial.reload();
        NewItemCards.reload();
        WindowHints.reload();
    }

    /** Called when the player leaves the world: nothing is read or written until the next sync. */
    public static void onLeftWorld() {
        synced = false;
        loadedFor = null;
    }

    /** The file's lines, or none when it does not exist, cannot be read or there is no player. */
    public static List<String> lines(String file) {
        Path path = path(file);
        if (path == null || !Files.isRegularFile(path)) return List.of();
        try {
            return Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not read guide file {}", path, e);
            return List.of();
        }
    }

    /** Replaces the file's text; does nothing without a player. */
    public static void write(String file, String text) {
        Path path = path(file);
        if (path == null) return;
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, text, StandardCharsets.UTF_8);
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not write guide file {}", path, e);
        }
    }

    private static Path path(String file) {
        Path folder = folder();
        return folder == null ? null : folder.resolve(file);
    }

    /** The folder of the player now in the world, or null when there is none. */
    private static Path folder() {
        UUID uuid = player();
        if (uuid == null) return null;
        return Minecraft.m_91087_().f_91069_.toPath()
                .resolve("config").resolve("velvarix").resolve("guide").resolve(uuid.toString());
    }

    private static UUID player() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
    }
}
