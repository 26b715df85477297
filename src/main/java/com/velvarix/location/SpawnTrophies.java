/*
 * Fills trophy stands around the spawn arrival point with leaderboard records, rebuilding them on
 * every 12000th call to tick or on a direct refresh. refresh collects the stand positions, asks
 * the leaderboard for as many rows as there are stands, and hands the answer back to the server
 * thread through server.execute. mount then pairs the i-th sorted stand with the i-th row and
 * turns each row into a named fish stack. The only shared state is the static call counter.
 */
package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.block.entity.TrophyStandBlockEntity;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.registry.FCBlocks;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Leaderboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class SpawnTrophies {

    /**
     * 20 * 60 * 10 = 12000 calls between refreshes.
     */
    private static final int PERIOD = 20 * 60 * 10;

    private static final int REACH = 20;

    private static int tick;

    private SpawnTrophies() {
    }

    public static void tick(MinecraftServer server) {
        // Pre-increment: the 12000th call triggers refresh, then the counter starts again from
        // zero.
        if (++tick < PERIOD) {
            return;
        }
        tick = 0;
        refresh(server);
    }

    /**
     * Does nothing when the database is closed, the spawn level is absent or no stand is found.
     */
    public static void refresh(MinecraftServer server) {
        if (!Database.isOpen()) {
            return;
        }
        ServerLevel level = SpawnZone.level(server);
        if (level == null) {
            return;
        }
        List<BlockPos> stands = findStands(level);
        if (stands.isEmpty()) {
            return;
        }

        // A failed query becomes an empty list, so thenAccept still runs and mount simply leaves
        // every stand untouched.
        Leaderboard.heaviestEver(stands.size())
                .exceptionally(error -> {
                    VelvaRix.LOGGER.warn("[VelvaRix] could not read the record wall", error);
                    return List.of();
                })
                .thenAccept(rows -> server.execute(() -> mount(level, stands, rows)));
    }

    /**
     * Runs later than the scan, so a position may no longer hold a stand; it is skipped without
     * passing its row to the next stand, so row i only ever goes to stand i. Stands beyond the
     * number of rows are left as they are.
     */
    private static void mount(ServerLevel level, List<BlockPos> stands, List<Leaderboard.Row> rows) {
        int mounted = 0;
        for (int i = 0; i < stands.size(); i++) {
            if (!(level.m_7702_(stands.get(i)) instanceof TrophyStandBlockEntity stand)) {
                continue;
            }
            if (i >= rows.size()) {
                continue;
            }

            // A stack that fails the m_41619_ check, such as each fallback returned by trophyFor,
            // is never mounted.
            ItemStack trophy = trophyFor(rows.get(i));
            if (trophy.m_41619_()) {
                continue;
            }
            if (stand.mount(trophy)) {
                mounted++;
            }
        }
        if (mounted > 0) {
            VelvaRix.LOGGER.debug("[VelvaRix] record wall: mounted {} trophies", mounted);
        }
    }

    /**
     * The row's detail must hold a species id; a blank value, an id the constructor rejects, or an
     * unknown species all give the same ItemStack.f_41583_ fallback.
     */
    private static ItemStack trophyFor(Leaderboard.Row row) {
        if (row.detail() == null || row.detail().isBlank()) {
            return ItemStack.f_41583_;
        }
        ResourceLocation id;
        try {
            id = new ResourceLocation(row.detail());
        } catch (Exception e) {
            return ItemStack.f_41583_;
        }
        FishSpecies species = VelvaRixData.species(id).orElse(null);
        if (species == null) {
            return ItemStack.f_41583_;
        }

        // The row value is treated as the weight in kilograms and narrowed to float.
        float weight = (float) row.value();
        // A null holder name is shown as "?".
        String name = row.name() == null ? "?" : row.name();
        ItemStack stack = FishStack.create(species, weight, 100, 0, name, null);

        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale; a weight of
        // 12.3456 reads "  12.35 kg  " in gold, followed by the name in aqua.
        stack.m_41714_(Component.m_237115_(species.nameKey())
                .m_6881_()
                .m_7220_(Component.m_237113_(
                        String.format(Locale.ROOT, "  %.2f kg  ", weight))
                        .m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(name)
                        .m_130940_(ChatFormatting.AQUA)));
        return stack;
    }

    /** Trophy stands around the arrival point, ordered by z then x. */
    private static List<BlockPos> findStands(ServerLevel level) {
        // Scans 41 x 41 columns and 11 heights, 18491 block reads in total.
        BlockPos centre = SpawnZone.arrival(level);
        List<BlockPos> found = new ArrayList<>();
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                for (int dy = -6; dy <= 4; dy++) {
                    BlockPos p = centre.m_7918_(dx, dy, dz);
                    if (level.m_8055_(p).m_60713_((Block) FCBlocks.TROPHY_STAND.get())) {
                        found.add(p);
                    }
                }
            }
        }
        // Height is not compared, and the list sort is stable, so stacked stands in one column
        // keep scan order, lowest first. This order decides which leaderboard row each stand
        // receives.
        found.sort((a, b) -> {
            int z = Integer.compare(a.m_123343_(), b.m_123343_());
            if (z != 0) return z;
            return Integer.compare(a.m_123341_(), b.m_123341_());
        });
        return found;
    }
}
