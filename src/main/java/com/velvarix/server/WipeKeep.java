package com.velvarix.server;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.AppearanceSync;
import com.velvarix.cosmetic.PetType;
import com.velvarix.server.db.PlayerStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pets survive a wipe.
 *
 * Before a player's data is wiped, the pets they own are recorded in a plain
 * text snapshot in the world folder. On their next login the pets are granted
 * back and the player's entry is removed from the snapshot.
 *
 * The snapshot lives in a file rather than in the database, so wiping the
 * database does not take it along.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class WipeKeep {
    private WipeKeep() {
    }

    private static final String FILE = "velvarix-wipe-keep.txt";
    private static final int DELAY = 40;

    /**
     * Maps player UUID to ticks left before restoring; it is concurrent because entries are
     * removed while the tick loop iterates.
     */
    private static final Map<UUID, Integer> WAITING = new ConcurrentHashMap<>();

    private static Path file(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve(FILE);
    }

    /**
     * Record which pets this player owns right now, if any, in the snapshot.
     *
     * Pets are gathered from two sources: the player's record in the database,
     * and every "Pets" list found in their player file.
     *
     * @return how many pets were found
     */
    public static int remember(MinecraftServer server, UUID uuid) {
        // A linked set removes pets listed in both sources and keeps the order in which they were
        // found.
        Set<String> pets = new LinkedHashSet<>();

        try {
            PlayerProgress stored = PlayerStore.peek(uuid);
            if (stored != null) pets.addAll(stored.pets());
        } catch (RuntimeException e) {
            VelvaRix.LOGGER.warn(
                "[VelvaRix] could not read pets of {} from the database", uuid, e);
        }

        Path dat = server.m_129843_(LevelResource.f_78176_)
            .resolve(uuid + ".dat");
        if (Files.isRegularFile(dat)) {
            try {
                CompoundTag root = NbtIo.m_128937_(dat.toFile());
                collectPets(root, pets);
            } catch (Exception e) {
                VelvaRix.LOGGER.warn(
                    "[VelvaRix] could not read pets of {} from {}", uuid, dat, e);
            }
        }

        // Nothing is written for a player with no pets, so the file never gains an empty entry.
        if (pets.isEmpty()) return 0;

        // Merge with anything already recorded for this player: a second wipe
        // before the first restoration lands must not lose the pack between them.
        Map<UUID, Set<String>> all = read(server);
        all.computeIfAbsent(uuid, k -> new LinkedHashSet<>()).addAll(pets);
        write(server, all);
        return pets.size();
    }

    /**
     * Drop a player from the snapshot, so their pets are not granted back on
     * their next login.
     */
    public static void forget(MinecraftServer server, UUID uuid) {
        Map<UUID, Set<String>> all = read(server);
        // When the player has no entry, the file is left untouched.
        if (all.remove(uuid) == null) return;
        write(server, all);
    }

    /**
     * Pull every pet id out of any "Pets" list, at any depth of nested
     * compound tags.
     */
    private static void collectPets(CompoundTag tag, Set<String> out) {
        for (String key : tag.m_128431_()) {
            Tag value = tag.m_128423_(key);
            // A Pets list is taken whole and not searched further; any other compound is walked
            // recursively.
            if ("Pets".equals(key) && value instanceof ListTag list) {
                for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
                continue;
            }
            if (value instanceof CompoundTag child) collectPets(child, out);
        }
    }

    /**
     * Reading and writing share the class lock, so a read cannot run in the middle of a write. A
     * read-modify-write sequence as a whole is still not atomic.
     */
    private static synchronized Map<UUID, Set<String>> read(MinecraftServer server) {
        Map<UUID, Set<String>> out = new LinkedHashMap<>();
        Path file = file(server);
        if (!Files.isRegularFile(file)) return out;

        try {
            for (String line : Files.readAllLines(file)) {
                // Each line is "uuid id,id,...". With a limit of 2, everything after the first
                // space becomes the id list.
                String[] parts = line.trim().split(" ", 2);
                // Blank lines and lines with no space are skipped.
                if (parts.length < 2) continue;
                try {
                    Set<String> ids = new LinkedHashSet<>();
                    for (String id : parts[1].split(",")) if (!id.isBlank()) ids.add(id.trim());
                    out.put(UUID.fromString(parts[0]), ids);
                } catch (IllegalArgumentException bad) {
                    // A line whose UUID cannot be parsed is skipped.
                }
            }
        } catch (Exception e) {
            // An unreadable file gives an empty or partial map, and the next write replaces the
            // file with that map.
            VelvaRix.LOGGER.warn("[VelvaRix] could not read {}", file, e);
        }
        return out;
    }

    private static synchronized void write(MinecraftServer server, Map<UUID, Set<String>> all) {
        Path file = file(server);
        try {
            StringBuilder out = new StringBuilder();
            // Example output line: "<uuid> fox,cat" followed by a newline. An entry with no pets
            // produces "<uuid> ", which read skips.
            all.forEach((uuid, pets) -> out.append(uuid).append(' ')
                .append(String.join(",", pets)).append('\n'));
            // The file is rewritten whole each time; entries are only kept because callers pass
            // the full map they read.
            Files.writeString(file, out.toString());
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not write {}", file, e);
        }
    }

    // ---- restoration --------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Logging in again resets the countdown to the full DELAY.
        if (event.getEntity() instanceof ServerPlayer sp) WAITING.put(sp.m_20148_(), DELAY);
    }

    /**
     * Counts down each player waiting since login and restores their pets once
     * {@link #DELAY} ticks have passed, if they are still online.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || WAITING.isEmpty()) return;
        if (event.getServer() == null) return;

        for (Map.Entry<UUID, Integer> entry : WAITING.entrySet()) {
            // With DELAY 40, a player is restored on the 40th end-of-tick after login.
            int left = entry.getValue() - 1;
            if (left > 0) {
                entry.setValue(left);
                continue;
            }
            WAITING.remove(entry.getKey());

            // A player who logged out during the countdown is dropped without restoring, and their
            // entry stays in the file.
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (player != null) restore(player);
        }
    }

    private static void restore(ServerPlayer player) {
        Map<UUID, Set<String>> all = read(player.f_8924_);
        Set<String> stored = all.remove(player.m_20148_());
        if (stored == null) return;

        PlayerProgress progress = FCCapabilities.get(player);
        int back = 0;
        for (String id : stored) {
            PetType pet = PetType.byId(id);
            // Unknown ids and pets that grantPet turns down are not counted, but they are still
            // removed from the file below.
            if (pet != null && progress.grantPet(pet)) back++;
        }
        progress.markDirty();
        FCCapabilities.sync(player, progress);
        AppearanceSync.broadcast(player);

        // One restoration per snapshot: the player's entry is dropped from the file.
        write(player.f_8924_, all);

        VelvaRix.LOGGER.info("[VelvaRix] {} got {} pet(s) back after a wipe",
            player.m_36316_().getName(), back);
    }
}
