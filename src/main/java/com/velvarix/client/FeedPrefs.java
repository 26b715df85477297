package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.feed.FeedKind;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client-side notification preferences: the hideable kinds the player has
 * switched off, stored one id per line in a file in the game directory.
 *
 * <p>Kinds that are not hideable cannot be switched off.
 */
@OnlyIn(Dist.CLIENT)
public final class FeedPrefs {

    private static final String FILE = "velvarix-notifications.txt";

    private static Set<FeedKind> hidden;

    private FeedPrefs() {}

    private static Path file() {
        return FMLPaths.GAMEDIR.get().resolve(FILE);
    }

    /**
     * The file is read once, on first use; later calls get the same cached set. A read failure
     * leaves whatever entries were parsed before the error.
     */
    private static Set<FeedKind> load() {
        if (hidden != null) return hidden;
        hidden = EnumSet.noneOf(FeedKind.class);
        try {
            if (Files.isRegularFile(file())) {
                for (String line : Files.readAllLines(file(), StandardCharsets.UTF_8)) {
                    for (FeedKind kind : FeedKind.values()) {
                        // Unknown ids and non-hideable ids are ignored, so editing the file by
                        // hand cannot hide an essential kind.
                        if (kind.id().equals(line.trim()) && kind.hideable()) hidden.add(kind);
                    }
                }
            }
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not read {}", FILE, e);
        }
        return hidden;
    }

    /** True if the player has switched this kind off. Never true for an essential one. */
    public static boolean hidden(FeedKind kind) {
        return kind.hideable() && load().contains(kind);
    }

    public static void set(FeedKind kind, boolean hide) {
        if (!kind.hideable()) return;
        Set<FeedKind> set = load();
        if (hide) set.add(kind); else set.remove(kind);
        try {
            StringBuilder out = new StringBuilder();
            for (FeedKind k : set) out.append(k.id()).append('\n');
            // The whole file is rewritten from the set in EnumSet order. If the write fails, the
            // in-memory change still holds for this session.
            Files.writeString(file(), out.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not write {}", FILE, e);
        }
    }
}
