package com.velvarix.island;

import com.velvarix.VelvaRix;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SchematicInstaller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Named build lots on the island field. A lot's build can be {@linkplain #save saved} as a named
 * kit, and a named kit can be {@linkplain #load loaded} onto a lot.
 *
 * <p>Each lot takes a plot index from {@link IslandManager#allocate}, so lots and island plots
 * share the same grid.</p>
 */
public final class BuildLots extends SavedData {
    private static final String NAME = "velvarix_build_lots";

    /** Horizontal half-size of a lot around its centre. */
    public static final int RADIUS = 60;

    /**
     * Bottom of the saved kit volume; clearing starts higher, at y 60.
     */
    public static final int FLOOR = 40;
    public static final int ROOF = 150;

    /** A lot that has been taken, and by whom. */
    public record Lot(String name, int index, UUID by) {
        public BlockPos centre() {
            return IslandManager.centerOf(index);
        }
    }

    private final Map<String, Lot> lots = new LinkedHashMap<>();

    /** The lots are stored with the island level's data. */
    public static BuildLots get(MinecraftServer server) {
        ServerLevel level = LocationManager.islandLevel(server);
        // The data lives in the island level's storage, so lots follow that level's save.
        return level.m_8895_().m_164861_(BuildLots::load, BuildLots::new, NAME);
    }

    public Map<String, Lot> all() {
        return Collections.unmodifiableMap(lots);
    }

    public Lot byName(String name) {
        // Names are keyed in lower case, so lookups are case-insensitive.
        return lots.get(name.toLowerCase(Locale.ROOT));
    }

    /** The lot at this position, if any -- by position rather than by ownership, so it works for anyone. */
    public Lot at(BlockPos pos) {
        int index = IslandManager.indexAt(pos);
        // A negative index means the position is on no plot.
        if (index < 0) return null;
        // Linear scan; lot counts are expected to stay small.
        for (Lot lot : lots.values()) if (lot.index == index) return lot;
        return null;
    }

    /** The lot the player is standing in, if any. Only players in the island level can be on a lot. */
    public static Lot lotOf(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)) return null;
        return get(player.f_8924_).at(player.m_20183_());
    }

    // --- claiming -------------------------------------------------------------------------------

    /** Opens a new lot under this name. Returns it, or the existing one with that name. */
    public Lot create(MinecraftServer server, String name, ServerPlayer by) {
        String key = name.toLowerCase(Locale.ROOT);
        Lot existing = lots.get(key);
        // Creating an existing name is idempotent and never allocates a second plot.
        if (existing != null) return existing;

        ServerLevel level = LocationManager.islandLevel(server);
        IslandManager manager = IslandManager.get(level);

        // A stable marker id derived from the lot name reserves the plot index.
        UUID marker = UUID.nameUUIDFromBytes(("velvarix:lot:" + key).getBytes(StandardCharsets.UTF_8));
        // The marker is derived from the name, so the same name always asks for the same
        // allocation key.
        int index = manager.allocate(marker);
        manager.markBuilt(index);
        BlockPos centre = IslandManager.centerOf(index);

        // Load every chunk the lot covers.
        for (int chunkX = (centre.m_123341_() - RADIUS) >> 4; chunkX <= (centre.m_123341_() + RADIUS) >> 4; chunkX++) {
            for (int chunkZ = (centre.m_123343_() - RADIUS) >> 4; chunkZ <= (centre.m_123343_() + RADIUS) >> 4; chunkZ++) {
                level.m_6325_(chunkX, chunkZ);
            }
        }

        // A 5x5 pad at the centre to stand on.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Flag 3 updates neighbours and sends the change to clients.
                level.m_7731_(centre.m_7918_(dx, 0, dz), Blocks.f_50470_.m_49966_(), 3);
            }
        }

        Lot lot = new Lot(key, index, by.m_20148_());
        lots.put(key, lot);
        // Marks the data dirty so the new lot is written on the next save.
        m_77762_();
        VelvaRix.LOGGER.info("[VelvaRix] build lot '{}' opened at {} by {}", key, centre, by.m_36316_().getName());
        return lot;
    }

    public boolean remove(String name) {
        // Only the record is dropped; the plot index and blocks placed are left as they are.
        boolean gone = lots.remove(name.toLowerCase(Locale.ROOT)) != null;
        if (gone) m_77762_();
        return gone;
    }

    // --- kits: save what the lot holds, give it to another ------------------------------------

    /** Saves the lot's build area to the named kit's file. */
    public static int save(ServerLevel level, Lot lot, String kitName, boolean overlay) throws IOException {
        BlockPos c = lot.centre();
        return SchematicInstaller.save(level,
                new BlockPos(c.m_123341_() - RADIUS, FLOOR, c.m_123343_() - RADIUS),
                new BlockPos(c.m_123341_() + RADIUS, ROOF, c.m_123343_() + RADIUS),
                c, overlay, IslandKits.file(kitName), 62);
    }

    /** Pastes a named kit onto the lot, clearing whatever was built there first. */
    public static boolean load(ServerLevel level, Lot lot, String kitName) {
        SchematicInstaller.Schematic kit = IslandKits.get(kitName);
        if (kit == null) return false;
        // Clearing first keeps the old build from showing through air or gaps in the kit.
        clear(level, lot);
        SchematicInstaller.pasteAt(level, kit, lot.centre(), 62);
        return true;
    }

    /**
     * Resets the lot from y 60 up: water up to sea level (62), air above. Without this a pasted kit
     * would land on top of the old build.
     */
    public static void clear(ServerLevel level, Lot lot) {
        BlockPos c = lot.centre();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState water = Blocks.f_49990_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int x = c.m_123341_() - RADIUS; x <= c.m_123341_() + RADIUS; x++) {
            for (int z = c.m_123343_() - RADIUS; z <= c.m_123343_() + RADIUS; z++) {
                for (int y = 60; y <= ROOF; y++) {
                    cursor.m_122178_(x, y, z);
                    BlockState wanted = y <= 62 ? water : air;
                    // Unchanged blocks are skipped; flag 18 sends to clients without neighbour
                    // updates, so water doesn't flow during the reset.
                    if (!level.m_8055_(cursor).equals(wanted)) level.m_7731_(cursor, wanted, 18);
                }
            }
        }
    }

    // --- persistence ----------------------------------------------------------------------------

    public static BuildLots load(CompoundTag tag) {
        BuildLots data = new BuildLots();
        // Type 10 reads only compound entries; a missing key gives an empty list and no lots.
        ListTag list = tag.m_128437_("Lots", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            Lot lot = new Lot(entry.m_128461_("Name"), entry.m_128451_("Index"), entry.m_128342_("By"));
            // Stored names were already lower case, so they are reused as keys as is.
            data.lots.put(lot.name, lot);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Lot lot : lots.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Name", lot.name);
            entry.m_128405_("Index", lot.index);
            entry.m_128362_("By", lot.by);
            list.add(entry);
        }
        tag.m_128365_("Lots", list);
        return tag;
    }
}
