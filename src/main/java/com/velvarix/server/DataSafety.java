package com.velvarix.server;

import com.velvarix.VelvaRix;
import com.velvarix.combat.Loadouts;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps player data safe across builds:
 *
 * <ol>
 *   <li><b>Migrations.</b> Each step upgrades a player's data to the next version, and
 *       the version that has been applied is written back to the player's NBT — so each
 *       step runs once.</li>
 *   <li><b>Backups.</b> When a new build loads an existing world on a dedicated server,
 *       its progress is first copied into a zip under {@code backups/velvarix}.</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class DataSafety {
	private DataSafety() {
	}

	/** Stamped into player NBT, next to the data it describes. */
	private static final String VERSION_KEY = "VelvarixDataVersion";

	/** Step i upgrades data at version i to version i+1. Version 0 is a save from before
	 *  anything was stamped; its step does nothing. */
	private static final List<Consumer<ServerPlayer>> STEPS = List.of(
			p -> {
			},
			p -> Loadouts.migrateTags(p)); // v1 -> v2: migrate loadout tags

	/** The data version of a fully migrated player. */
	public static int current() {
		return STEPS.size();
	}

	/**
	 * On a dedicated server, when the mod build differs from the one stamped in the world,
	 * zips the world's saved progress (playerdata, data/, velvarix/ and the dimensions'
	 * data folders) to backups/velvarix/, stamps the new build and prunes old copies.
	 * Worlds without playerdata are only stamped.
	 */
	@SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
	public static void onAboutToStart(net.minecraftforge.event.server.ServerAboutToStartEvent event) {
		net.minecraft.server.MinecraftServer server = event.getServer();
		// Only a dedicated server backs up; elsewhere nothing runs, not even the stamp.
		if (!server.m_6982_())
			return;
		try {
			java.nio.file.Path world = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)
					.toAbsolutePath().normalize();
			String build = DataSafety.buildStamp();
			java.nio.file.Path stampFile = world.resolve("velvarix").resolve("last-build.txt");
			String previous = java.nio.file.Files.isRegularFile(stampFile)
					? java.nio.file.Files.readString(stampFile).trim() : "";
			// An unreadable jar gives "dev" every time, so dev builds never trigger a backup after
			// the first stamp.
			if (build.equals(previous))
				return; // same build: nothing to do
			// No player data yet: nothing to back up, just stamp the build.
			if (!java.nio.file.Files.isDirectory(world.resolve("playerdata"))) {
				java.nio.file.Files.createDirectories(stampFile.getParent());
				java.nio.file.Files.writeString(stampFile, build);
				return;
			}
			java.nio.file.Path dir = server.m_6237_().toPath().toAbsolutePath().normalize()
					.resolve("backups").resolve("velvarix");
			java.nio.file.Files.createDirectories(dir);
			String when = java.time.LocalDateTime.now().format(
					java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
			java.nio.file.Path zip = dir.resolve("progress-" + when + ".zip");
			// The stamp is written only after the zip completes; if the backup throws, the build
			// is not stamped and the backup is tried again next start.
			int files = DataSafety.backup(world, zip);
			// Progress backed up — now mark the build, then prune.
			java.nio.file.Files.createDirectories(stampFile.getParent());
			java.nio.file.Files.writeString(stampFile, build);
			DataSafety.prune(dir);
			VelvaRix.LOGGER.info("[VelvaRix] new build ({} -> {}): progress backed up to {} ({} files)",
					previous.isEmpty() ? "unknown" : previous, build, zip, files);
		} catch (Exception e) {
			VelvaRix.LOGGER.error("[VelvaRix] the update backup failed", e);
		}
	}

	/**
	 * Zips the files of the save roots into the given zip, skipping .lock files and any
	 * file over 512 MB. Returns the number of files written.
	 */
	private static int backup(java.nio.file.Path world, java.nio.file.Path zip)
			throws java.io.IOException {
		java.util.List<java.nio.file.Path> roots = new java.util.ArrayList<>();
		roots.add(world.resolve("playerdata"));
		roots.add(world.resolve("data"));
		roots.add(world.resolve("velvarix"));
		java.nio.file.Path dims = world.resolve("dimensions");
		if (java.nio.file.Files.isDirectory(dims)) {
			try (java.util.stream.Stream<java.nio.file.Path> walk =
					java.nio.file.Files.walk(dims, 3)) {
				walk.filter(p -> java.nio.file.Files.isDirectory(p)
						&& p.getFileName().toString().equals("data"))
						.forEach(roots::add);
			}
		}
		int count = 0;
		try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(zip);
			 java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(out)) {
			for (java.nio.file.Path root : roots) {
				if (!java.nio.file.Files.isDirectory(root))
					continue;
				java.util.List<java.nio.file.Path> files;
				try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(root)) {
					files = walk.filter(java.nio.file.Files::isRegularFile).toList();
				}
				for (java.nio.file.Path file : files) {
					// Entries are relative to the world folder with forward slashes, as zip paths
					// need.
					String entry = world.relativize(file).toString().replace('\\', '/');
					// 512 shifted left by 20 is 512 MiB.
					if (entry.endsWith(".lock") || java.nio.file.Files.size(file) > 512L << 20)
						continue;
					z.putNextEntry(new java.util.zip.ZipEntry(entry));
					java.nio.file.Files.copy(file, z);
					z.closeEntry();
					count++;
				}
			}
		}
		return count;
	}

	/** Delete the oldest progress zips beyond the keep threshold (names are
	 *  timestamp-sortable, so lexicographic == chronological). */
	private static void prune(java.nio.file.Path dir) throws java.io.IOException {
		java.util.List<java.nio.file.Path> zips;
		try (java.util.stream.Stream<java.nio.file.Path> list = java.nio.file.Files.list(dir)) {
			zips = list
					.filter(p -> p.getFileName().toString().startsWith("progress-")
							&& p.toString().endsWith(".zip"))
					.sorted(java.util.Comparator.comparing(p -> p.getFileName().toString()))
					.toList();
		}
		// Keeps the newest 8; with 10 zips the first two, oldest by name, are deleted.
		for (int i = 0; i < zips.size() - KEEP; i++)
			java.nio.file.Files.deleteIfExists(zips.get(i));
	}

	private static final int KEEP = 8;

	/** Jar size+mtime of the mod file; "dev" when it cannot be read. */
	private static String buildStamp() {
		try {
			var info = net.minecraftforge.fml.ModList.get().getModFileById("velvarix").getFile();
			java.nio.file.Path jar = info.getFilePath();
			// Size plus modified time of the jar; a rebuilt jar with a new time counts as a new
			// build.
			return java.nio.file.Files.size(jar) + "-" + java.nio.file.Files.getLastModifiedTime(jar).toMillis();
		} catch (Exception e) {
			return "dev";
		}
	}

	@SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		CompoundTag root = player.getPersistentData();
		CompoundTag persisted = root.m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
		// The compound fetched above is new and detached when absent, so it is attached here or
		// the stamp would be lost.
		if (!root.m_128441_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG))
			root.m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, persisted);

		// A missing key reads as 0, so an unstamped save runs every step from the start.
		int v = persisted.m_128451_(VERSION_KEY);
		while (v < STEPS.size()) {
			try {
				STEPS.get(v).accept(player);
			} catch (Exception e) {
				VelvaRix.LOGGER.error("[VelvaRix] {}: data step {} failed", player.m_36316_().getName(), v, e);
			}
			// The version advances even when a step fails, so a failing step is logged once and
			// never retried.
			persisted.m_128405_(VERSION_KEY, ++v);
		}
		// Re-check the player's story state on every login.
		try {
			com.velvarix.npc.Heart.validate(player);
		} catch (Exception e) {
			VelvaRix.LOGGER.error("[VelvaRix] {}: story check failed", player.m_36316_().getName(), e);
		}
	}

}
