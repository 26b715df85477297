package com.velvarix.server;

import com.velvarix.VelvaRix;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CResetCourse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * After a wipe the guide starts over. The guide's progress lives on the client,
 * so the server marks each wiped player and, on their next join, tells their
 * client to reset the course.
 *
 * <p>The marks are one UUID a line in a plain file in the world folder, like
 * {@link WipeKeep}'s snapshot, so the wipe that makes them does not take them along.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class GuideReset {

    private static final String FILE = "velvarix-guide-reset.txt";

    private GuideReset() {}

    private static Path file(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve(FILE);
    }

    /** Marks the player so the guide opens again on their next join. */
    public static void markWiped(MinecraftServer server, UUID uuid) {
        Set<UUID> all = read(server);
        if (all.add(uuid)) write(server, all);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Set<UUID> all = read(player.f_8924_);
        // One reset per mark: the mark is dropped once the client has been told.
        if (!all.remove(player.m_20148_())) return;
        FCNetwork.toPlayer(player, new S2CResetCourse());
        write(player.f_8924_, all);
    }

    private static synchronized Set<UUID> read(MinecraftServer server) {
        Set<UUID> out = new LinkedHashSet<>();
        Path file = file(server);
        if (!Files.isRegularFile(file)) return out;
        try {
            for (String line : Files.readAllLines(file)) {
                if (line.isBlank()) continue;
                try {
                    out.add(UUID.fromString(line.trim()));
                } catch (IllegalArgumentException bad) {
                    // A line that is not a UUID is skipped, and dropped at the next write.
                }
            }
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not read {}", file, e);
        }
        return out;
    }

    private static synchronized void write(MinecraftServer server, Set<UUID> all) {
        Path file = file(server);
        try {
            if (all.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            StringBuilder out = new StringBuilder();
            for (UUID uuid : all) out.append(uuid).append('\n');
            Files.writeString(file, out.toString());
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not write {}", file, e);
        }
    }
}
