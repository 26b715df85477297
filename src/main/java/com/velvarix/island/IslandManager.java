package com.velvarix.island;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.location.LocationManager;
import com.velvarix.saga.Homestead;
import com.velvarix.server.Perf;
import com.velvarix.server.SafeLanding;
import com.velvarix.ship.ShipManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Every player's personal home island, all laid out on a single shared grid inside the
 * islands dimension. Tracks which player owns which grid slot, who their guests are and
 * what each guest may do.
 */
public class IslandManager extends SavedData {

    /**
     * Storage key for this data; changing it makes saved worlds load as empty.
     */
    private static final String NAME = "velvarix_islands";

    /** Y level of every island centre. */
    public static final int ISLAND_Y = 63;

    /**
     * byOwner and byIndex are inverse maps: allocate, release and load always update both
     * together.
     */
    private final Map<UUID, Integer> byOwner = new HashMap<>();
    private final Map<Integer, UUID> byIndex = new HashMap<>();

    /** Trusted players, keyed by the home's index rather than its owner. */
    private final Map<Integer, Set<UUID>> guests = new HashMap<>();

    /** Access levels a guest can hold. */
    public static final int VISIT = 0;
    public static final int BUILD = 1;
    public static final int FULL = 2;
    /** Sits above any guest level, which is also what makes {@link #mayOpenAt} a single test. */
    public static final int OWNER = 3;
    /** Not a guest at all. Kept distinct from {@link #VISIT}. */
    public static final int NONE = -1;

    /** Per-guest levels. A guest with no entry counts as {@link #FULL}. */
    private final Map<Integer, Map<UUID, Integer>> rights = new HashMap<>();

    /**
     * Indices whose house is in the world. Separate from {@link #allocate}: a slot can be
     * handed out before anything is built on it.
     */
    private final Set<Integer> built = new HashSet<>();

    /** The home kit stamp each home was last laid with; {@code -1} when none was recorded. */
    private final Map<Integer, Long> kitStamps = new HashMap<>();

    /** Released plots' indices are not reused. */
    private int nextIndex;

    /**
     * -1 means no stamp is stored, which IslandRefresh.check treats as "record without re-laying".
     */
    public long kitStamp(int index) {
        return kitStamps.getOrDefault(index, -1L);
    }

    public void setKitStamp(int index, long stamp) {
        kitStamps.put(index, stamp);
        m_77762_();
    }

    /**
     * Dirty only on a real change, so repeat calls cost no save.
     */
    public void markBuilt(int index) {
        if (built.add(index)) {
            m_77762_();
        }
    }

    public boolean wasBuilt(int index) {
        return built.contains(index);
    }

    /**
     * Loads from the islands level's data storage, or creates empty data on first use. Callers
     * must pass that level so all lookups share one instance.
     */
    public static IslandManager get(ServerLevel islandLevel) {
        return islandLevel.m_8895_().m_164861_(IslandManager::load, IslandManager::new, NAME);
    }

    /**
     * Counts every slot ever handed out, released ones included, because indices are never reused.
     */
    public int allocated() {
        return nextIndex;
    }

    /** The slot someone owns, without giving them one. {@code -1} means they have no home. */
    public int indexOf(UUID owner) {
        return byOwner.getOrDefault(owner, NONE);
    }

    /**
     * Idempotent: an owner who already has a slot gets the same index back, and nextIndex does not
     * move.
     */
    public int allocate(UUID owner) {
        Integer existing = byOwner.get(owner);
        if (existing != null) return existing;

        // Post-increment: the first owner gets slot 0 and nextIndex becomes 1.
        int index = nextIndex++;
        byOwner.put(owner, index);
        byIndex.put(index, owner);

        m_77762_();
        return index;
    }

    /**
     * Gives the slot back and drops its guest list and rights. The player is also removed
     * from every other plot's guest list.
     *
     * Returns whether the player owned a plot.
     */
    public boolean release(UUID owner) {
        // Guest lists are swept even when the player owned nothing, because they may be a guest
        // elsewhere.
        Integer index = byOwner.remove(owner);
        // Off every list, not just the ones on their own plot.
        for (Set<UUID> set : guests.values()) {
            set.remove(owner);
        }
        // Still marked dirty, since the sweep above may have changed other plots' lists.
        if (index == null) {
            m_77762_();
            return false;
        }
        // Only the slot mapping is dropped. nextIndex is untouched, so the index stays retired.
        byIndex.remove(index);
        guests.remove(index);
        rights.remove(index);
        m_77762_();
        return true;
    }

    public UUID ownerOfIndex(int index) {
        return byIndex.get(index);
    }

    /**
     * Base of an island in the grid. Integer arithmetic on purpose: these are block
     * coordinates and must agree exactly with {@link #indexAt}.
     */
    public static BlockPos centerOf(int index) {
        // Both values come from config. Changing either after islands exist moves every plot,
        // because stored indices are turned into positions here.
        int spacing = FCConfig.COMMON.islandSpacing.get();
        int perRow = FCConfig.COMMON.islandsPerRow.get();
        // Row-major layout. With perRow 100, index 205 gives col 5 and row 2, so the position is
        // (5 * spacing, 63, 2 * spacing).
        int col = index % perRow;
        int row = index / perRow;
        return new BlockPos(col * spacing, ISLAND_Y, row * spacing);
    }

    /**
     * Inverse of {@link #centerOf}: the grid cell whose centre is nearest to the position.
     *
     * {@code floorDiv} rather than {@code /}: block coordinates go negative and truncating
     * toward zero would fold two cells onto one.
     *
     * @return {@code -1} anywhere outside the grid.
     */
    public static int indexAt(BlockPos pos) {
        int spacing = FCConfig.COMMON.islandSpacing.get();
        int perRow = FCConfig.COMMON.islandsPerRow.get();

        // Shifting by half a plot makes each cell symmetric about col * spacing.
        int col = Math.floorDiv(pos.m_123341_() + spacing / 2, spacing);
        int row = Math.floorDiv(pos.m_123343_() + spacing / 2, spacing);
        // No upper bound on row: the grid grows southward without limit, while columns wrap at
        // perRow.
        if (col < 0 || row < 0 || col >= perRow) return NONE;

        return row * perRow + col;
    }

    /** The owner of the plot at this position, or null. */
    public UUID ownerAt(BlockPos pos) {
        // A slot inside the grid but with no owner yields null as well.
        int index = indexAt(pos);
        return index < 0 ? null : byIndex.get(index);
    }

    /** Adds a guest to the owner's plot at {@link #BUILD} level. */
    public boolean addGuest(UUID owner, UUID guest) {
        int index = indexOf(owner);
        if (index < 0) return false;
        // LinkedHashSet keeps guests in the order they were added, which is also the order they
        // are saved in.
        boolean added = guests.computeIfAbsent(index, k -> new LinkedHashSet<>()).add(guest);
        if (added) {
            // The level is written only on a first add, so adding an existing guest again keeps
            // their current level.
            rights.computeIfAbsent(index, k -> new HashMap<>()).put(guest, BUILD);
            m_77762_();
        }
        return added;
    }

    public boolean removeGuest(UUID owner, UUID guest) {
        int index = indexOf(owner);
        if (index < 0) return false;
        Set<UUID> set = guests.get(index);
        // A rights entry is cleared even when the player was not on the list, but dirty is set
        // only on a real removal.
        boolean removed = set != null && set.remove(guest);
        Map<UUID, Integer> levels = rights.get(index);
        if (levels != null) levels.remove(guest);
        if (removed) m_77762_();
        return removed;
    }

    /**
     * What level this player has on someone's plot, {@link #OWNER} for the host. Access is not
     * the same question as permission to build.
     */
    public int rightsOf(UUID owner, UUID player) {
        int index = indexOf(owner);
        if (index < 0) return NONE;
        return rightsAt(index, player);
    }

    private int rightsAt(int index, UUID player) {
        // The owner is checked before the guest list, so an owner is always OWNER on their own
        // plot.
        UUID owner = byIndex.get(index);
        if (owner == null) return NONE;
        if (owner.equals(player)) return OWNER;
        Set<UUID> set = guests.get(index);
        // Being in rights alone is not enough: the guest list is what grants access.
        if (set == null || !set.contains(player)) return NONE;
        // A guest with no stored level counts as FULL.
        Map<UUID, Integer> levels = rights.get(index);
        Integer level = levels == null ? null : levels.get(player);
        return level == null ? FULL : level;
    }

    /** What this player may do on whatever plot they are standing on. */
    public int accessAt(BlockPos pos, UUID player) {
        int index = indexAt(pos);
        // Positions outside the grid, or slots without an owner, give NONE.
        return index < 0 ? NONE : rightsAt(index, player);
    }

    /** Sets a guest's level, clamped to {@link #VISIT}..{@link #FULL}. Refuses anyone not already on the list. */
    public boolean setRights(UUID owner, UUID guest, int level) {
        int index = indexOf(owner);
        if (index < 0) return false;
        Set<UUID> set = guests.get(index);
        if (set == null || !set.contains(guest)) return false;
        // Out-of-range input is clamped: 5 becomes FULL (2) and -3 becomes VISIT (0).
        level = Math.max(VISIT, Math.min(FULL, level));
        rights.computeIfAbsent(index, k -> new HashMap<>()).put(guest, level);
        m_77762_();
        return true;
    }

    /** May this player use an openable, such as a container, here? */
    public boolean mayOpenAt(BlockPos pos, UUID player) {
        // Owners pass because OWNER (3) is at least FULL. VISIT and BUILD guests do not pass.
        return accessAt(pos, player) >= FULL;
    }

    /** Who is welcome on this owner's plot, by id. */
    public Set<UUID> guestsOf(UUID owner) {
        int index = indexOf(owner);
        // The live set is returned, not a copy. Set.of() is immutable when the owner has no plot
        // or no guests.
        return index < 0 ? Set.of() : guests.getOrDefault(index, Set.of());
    }

    /** May this player change the land, or anything on it, on whatever plot they are standing on? */
    public boolean mayBuildAt(BlockPos pos, UUID player) {
        // Outside the grid, nobody may build, owners included.
        int index = indexAt(pos);
        if (index < 0) return false;

        UUID owner = byIndex.get(index);
        if (owner == null) return false;
        // The owner is checked here directly, before any guest lookup.
        if (owner.equals(player)) return true;

        // BUILD and FULL guests pass, VISIT guests do not.
        return rightsAt(index, player) >= BUILD;
    }

    /**
     * Allocates and builds the player's home if needed, brings an existing one up to date,
     * and returns where the player should arrive, or null without an islands level.
     */
    public static BlockPos ensureIsland(ServerPlayer player) {
        ServerLevel level = LocationManager.islandLevel(player.f_8924_);
        if (level == null) return null;

        IslandManager manager = get(level);
        PlayerProgress progress = FCCapabilities.get(player);

        int index = manager.indexOf(player.m_20148_());
        // A fresh slot always gets the full build below, even if blocks already stand at its
        // centre.
        boolean fresh = index < 0;
        if (fresh) index = manager.allocate(player.m_20148_());

        // Recorded before anything is built.
        progress.setIslandIndex(index);

        BlockPos center = centerOf(index);
        // "Built" is trusted from either the saved set or the world itself, which covers saves
        // that lack the Built list.
        if (!fresh && (manager.wasBuilt(index) || IslandGenerator.isBuilt(level, center))) {
            // An existing home is kept: a custom home is re-laid only if the kit changed.
            if (IslandKits.customHome()) IslandRefresh.check(level, player, index, center);
            else IslandGenerator.ensureSize(level, center);
        } else {
            // The ruin is laid after the base, and the kit stamp is recorded last, from the
            // finished centre.
            IslandGenerator.build(level, center);
            Homestead.ruin(level, center);

            manager.markBuilt(index);
            manager.setKitStamp(index, IslandKits.homeStamp(center));
        }

        // Runs for both new and existing homes.
        Homestead.ensure(level, player);

        // Clean up fixtures left by earlier saves before the ship moors.
        int radius = IslandGenerator.baseRadius();
        IslandGenerator.removeLegacyHelm(level, center, radius);

        IslandGenerator.removeJetty(level, center);

        // Moored after the fixture cleanup, so the berth is worked out on the cleaned-up island.
        ShipManager.ensureMoored(level, IslandGenerator.homeBerth(level, center),
                IslandGenerator.homeBerthYaw(center), VelvaRix.id("home_dock"));

        if (IslandKits.customHome()) {
            // Onto the station's plaza when the custom home has one.
            BlockPos plaza = IslandGenerator.stationSpot(level, center);
            if (plaza != null) return plaza;
        }

        // One block above the centre, so the player stands on the island rather than inside it.
        return center.m_7494_();
    }

    /** Where someone's home is, without laying one if they have none. */
    public static BlockPos islandCentre(ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        // Reads the index from the player's progress rather than from this data, so it needs no
        // level.
        return progress.hasIsland() ? centerOf(progress.islandIndex()) : null;
    }

    public static void teleportHome(ServerPlayer player) {
        // Timing covers only the ensure step, not the teleport.
        long mark = Perf.start();
        BlockPos spawn = ensureIsland(player);
        Perf.end(mark, "island ensure");
        // Null means there is no islands level, so the player stays where they are.
        if (spawn == null) return;

        ServerLevel level = LocationManager.islandLevel(player.f_8924_);
        // Plus 0.5 on x and z centres the player on the block.
        Vec3 destination = new Vec3(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);

        // Remove stray legacy guide villagers near the arrival point.
        sweepLegacyGuide(level, destination);

        SafeLanding.teleport(player, level, destination.f_82479_, destination.f_82480_, destination.f_82481_,
                player.m_146908_(), player.m_146909_());
    }

    private static void sweepLegacyGuide(ServerLevel level, Vec3 near) {
        // A box 10 blocks out from the arrival point in every direction. Only villagers tagged
        // "velvarix_guide" inside it are removed.
        AABB box = new AABB(near, near).m_82400_(10);
        for (Villager villager : level.m_6443_(Villager.class, box,
                v -> v.m_19880_().contains("velvarix_guide"))) {
            villager.m_146870_();
        }
    }

    /** Drops a visitor onto someone elses island. */
    public static boolean teleportToVisit(ServerPlayer visitor, ServerPlayer host) {
        ServerLevel level = LocationManager.islandLevel(visitor.f_8924_);
        if (level == null) return false;

        IslandManager manager = get(level);
        // A host without a slot yields false. Nothing is allocated for them here.
        int index = manager.indexOf(host.m_20148_());
        if (index < 0) return false;

        // A few blocks south of the spot above the island centre.
        BlockPos center = centerOf(index).m_7494_();
        // Lands at centre x + 0.5 and z + 3.5, the middle of the block three blocks south. No
        // rights check is done here.
        SafeLanding.teleport(visitor, level, center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 3.5,
                visitor.m_146908_(), visitor.m_146909_());

        visitor.m_213846_(Component
                .m_237110_("message.velvarix.visiting", host.m_36316_().getName())
                .m_130940_(ChatFormatting.AQUA));
        return true;
    }

    public static IslandManager load(CompoundTag tag) {
        IslandManager data = new IslandManager();
        // Missing keys read as 0 or empty, so an empty tag loads as a grid with no plots.
        data.nextIndex = tag.m_128451_("NextIndex");

        // Older saves have no such list; ensureIsland also checks the world itself.
        for (int b : tag.m_128465_("Built")) data.built.add(b);

        CompoundTag stamps = tag.m_128469_("KitStamps");
        for (String key : stamps.m_128431_()) {
            try {
                // Keys are decimal indices, matching how save writes them.
                data.kitStamps.put(Integer.parseInt(key), stamps.m_128454_(key));
            } catch (NumberFormatException ignored) {
                // Skip malformed keys.
            }
        }

        // Each plot entry restores both maps together, with the owner and index taken from the
        // same entry.
        ListTag list = tag.m_128437_("Plots", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            UUID owner = entry.m_128342_("Owner");
            int index = entry.m_128451_("Index");

            data.byOwner.put(owner, index);
            data.byIndex.put(index, owner);

            // Optional because most plots have none.
            ListTag guestList = entry.m_128437_("Guests", Tag.TAG_INT_ARRAY);
            if (!guestList.isEmpty()) {
                Set<UUID> set = new LinkedHashSet<>();
                for (int g = 0; g < guestList.size(); g++) {
                    set.add(NbtUtils.m_129233_(guestList.get(g)));
                }
                data.guests.put(index, set);
            }

            CompoundTag levels = entry.m_128469_("Rights");
            // The rights map is created only when the entry has levels. Guests without one read as
            // FULL.
            if (!levels.m_128456_()) {
                Map<UUID, Integer> map = new HashMap<>();
                for (String key : levels.m_128431_()) {
                    try {
                        map.put(UUID.fromString(key), levels.m_128451_(key));
                    } catch (IllegalArgumentException ignored) {
                        // Skip keys that are not UUIDs.
                    }
                }
                data.rights.put(index, map);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("NextIndex", nextIndex);
        // Built is written even for slots no one owns now, since indices are never reused.
        tag.m_128385_("Built", built.stream().mapToInt(Integer::intValue).toArray());

        CompoundTag stamps = new CompoundTag();
        kitStamps.forEach((index, stamp) -> stamps.m_128356_(Integer.toString(index), stamp));
        tag.m_128365_("KitStamps", stamps);

        ListTag list = new ListTag();
        // Only plots that currently have an owner are written. Guest lists and levels of other
        // slots are not saved.
        byOwner.forEach((owner, index) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Owner", owner);
            entry.m_128405_("Index", index);

            // Written only when there is someone to write.
            Set<UUID> set = guests.get(index);
            if (set != null && !set.isEmpty()) {
                ListTag guestList = new ListTag();
                set.forEach(g -> guestList.add(NbtUtils.m_129226_(g)));
                entry.m_128365_("Guests", guestList);

                // Rights are written only inside the guest block: a plot with no guests saves no
                // levels.
                Map<UUID, Integer> levels = rights.get(index);
                if (levels != null && !levels.isEmpty()) {
                    CompoundTag rightsTag = new CompoundTag();
                    levels.forEach((g, level) -> {
                        // Only levels for players still on the guest list.
                        if (set.contains(g)) rightsTag.m_128405_(g.toString(), level);
                    });
                    entry.m_128365_("Rights", rightsTag);
                }
            }

            list.add(entry);
        });
        tag.m_128365_("Plots", list);
        return tag;
    }
}
