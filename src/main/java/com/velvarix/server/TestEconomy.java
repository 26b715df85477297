/*
 * Tracks testers as a concurrent set of UUIDs, filled from the rank table when the server starts
 * and kept current through rankChanged. Items that a tester tosses or drops on death get a boolean
 * flag in their persistent data, and onPickup cancels the pickup of a flagged item by anyone who
 * is not a tester. On the islands, right-clicking a container block is cancelled with a notice
 * when the island owner and the player are on opposite sides, which apart decides from the same
 * set.
 */
package com.velvarix.server;

import com.velvarix.island.IslandManager;
import com.velvarix.location.LocationManager;
import com.velvarix.server.db.Database;
import com.velvarix.social.Rank;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps testers apart from everyone else.
 *
 * Items a tester tosses or drops on death are flagged with {@link #TAG}. A
 * flagged item can only be picked up by a tester, and on the islands a player
 * cannot open a container on an island whose owner is on the other side.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class TestEconomy {

    public static final String TAG = "velvarix_test_item";

    /**
     * Holds only UUIDs whose last known rank is TESTER; rankChanged with any other rank removes
     * the entry.
     */
    private static final Set<UUID> TESTERS = ConcurrentHashMap.newKeySet();

    private TestEconomy() {}

    // --- who they are -------------------------------------------------------

    public static boolean tester(UUID uuid) { return uuid != null && TESTERS.contains(uuid); }
    public static boolean tester(Player p) { return p != null && tester(p.m_20148_()); }

    /**
     * True when exactly one of the two is a tester, so two testers or two non-testers are never
     * apart. A null UUID counts as a non-tester.
     */
    public static boolean apart(UUID a, UUID b) { return tester(a) != tester(b); }

    public static void rankChanged(UUID uuid, Rank rank) {
        if (rank == Rank.TESTER) TESTERS.add(uuid);
        else TESTERS.remove(uuid);
    }

    /**
     * Callers get an immutable snapshot, so they cannot change the roster through it.
     */
    public static java.util.Set<UUID> testers() { return Set.copyOf(TESTERS); }

    public static void refuse(ServerPlayer player) {
        player.m_5661_(Component.m_237115_("test.velvarix.apart")
                .m_130940_(ChatFormatting.GOLD), true);
    }

    // --- the roster ---------------------------------------------------------

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // Cleared first so testers from an earlier start are not kept. If the database is closed,
        // the set stays empty until rankChanged adds players.
        TESTERS.clear();
        if (!Database.isOpen()) return;

        Database.get().read(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT uuid FROM fc_rank WHERE rank_id = ?")) {
                ps.setString(1, Rank.TESTER.id());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // A row whose uuid text does not parse is skipped, so one bad row does not
                        // end the load.
                        try { TESTERS.add(UUID.fromString(rs.getString(1))); }
                        catch (IllegalArgumentException ignore) {}
                    }
                }
            }
            return null;
        });
    }

    // --- marking ------------------------------------------------------------

    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        if (tester(event.getPlayer())) {
            event.getEntity().getPersistentData().m_128379_(TAG, true);
        }
    }

    /**
     * Lowest priority, so the flag lands on the final drop list after other handlers have added or
     * removed drops.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !tester(player)) return;
        // Everything a tester drops on death is flagged as well.
        for (ItemEntity drop : event.getDrops()) {
            drop.getPersistentData().m_128379_(TAG, true);
        }
    }

    // --- the curtain --------------------------------------------------------

    @SubscribeEvent
    public static void onPickup(EntityItemPickupEvent event) {
        // Unflagged items are never blocked. A flagged item is refused to any non-tester, and a
        // null entity counts as a non-tester.
        if (!event.getItem().getPersistentData().m_128471_(TAG)) return;
        if (!tester(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_20310_(2)) return;                      // staff see all

        // Only containers inside the islands.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.m_46472_().equals(LocationManager.ISLANDS)) return;
        // Only blocks whose block entity is a Container are guarded; every other block is let
        // through.
        if (!(level.m_7702_(event.getPos()) instanceof Container)) return;

        UUID owner = IslandManager.get(level).ownerAt(event.getPos());
        // Unowned positions and the player's own island are always allowed.
        if (owner == null || owner.equals(player.m_20148_())) return;

        // Example: a tester opening a non-tester's chest gives tester(owner) false and
        // tester(player) true, so the two are apart and the click is cancelled.
        if (apart(owner, player.m_20148_())) {
            event.setCanceled(true);
            refuse(player);
        }
    }
}
