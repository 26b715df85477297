package com.velvarix.island;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.feed.FeedKind;
import com.velvarix.location.LocationManager;
import com.velvarix.location.PasteJobs;
import com.velvarix.location.SchematicInstaller;
import com.velvarix.saga.Homestead;
import com.velvarix.saga.Repair;
import com.velvarix.server.PlacedBlocks;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Re-lays a player's custom home when the home kit's stamp has changed since the home was
 * last laid, keeping the blocks players placed and re-applying the owner's repairs.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class IslandRefresh {

    private IslandRefresh() {}

    /** Checks the player's home on login, only for custom homes and players who already have an island. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only custom homes carry a kit stamp worth comparing.
        if (!IslandKits.customHome()) return;

        // Never allocates a slot here.
        if (!FCCapabilities.get(player).hasIsland()) return;

        ServerLevel level = LocationManager.islandLevel(player.f_8924_);
        if (level == null) return;

        IslandManager manager = IslandManager.get(level);
        int index = manager.indexOf(player.m_20148_());
        // Both the capability and this data must agree that the player has a slot.
        if (index < 0) return;

        check(level, player, index, IslandManager.centerOf(index));
    }

    /** Also called from ensureIsland. */
    static void check(ServerLevel level, ServerPlayer player, int index, BlockPos centre) {
        IslandManager manager = IslandManager.get(level);

        // The stamp is derived from the centre, so each home is compared against its own kit.
        long now = IslandKits.homeStamp(centre);
        // A zero stamp is never compared.
        if (now == 0L) return;

        long was = manager.kitStamp(index);
        if (was == now) return;

        // No stamp recorded yet: record the current one without re-laying.
        if (was == -1L) {
            // Homes that existed before stamps were kept are adopted as they are, rather than
            // re-laid.
            manager.setKitStamp(index, now);
            return;
        }

        // One key per home, so jobs for different homes can run at once.
        String key = "home:" + index;

        // A paste still in flight for this home is not doubled up.
        if (PasteJobs.busy(key)) return;

        // Player-placed blocks are left alone by the job. The repairs are copied now,
        // before the job runs.
        PlacedBlocks placed = PlacedBlocks.get(level);
        // A null job means nothing could be built, so the stamp is left alone and the next check
        // tries again.
        SchematicInstaller.Job job = IslandKits.homeJob(level, centre, placed::contains);
        if (job == null) return;

        // An immutable copy: repairs the player makes while the job runs are not reapplied.
        Set<Repair> repairs = Set.copyOf(FCCapabilities.get(player).repairs());

        // The stamp is stored only after the paste finishes. If it never finishes, the next login
        // retries.
        PasteJobs.add(key, job, report -> {
            // Same order as a fresh build: ruin first, then the repairs on top of it.
            Homestead.ruin(level, centre);
            for (Repair repair : repairs) Homestead.build(level, centre, repair);
            manager.setKitStamp(index, now);

            VelvaRix.LOGGER.info("[VelvaRix] island {} re-laid from the updated home kit "
                    + "({} blocks, {} repairs kept)", index, report.blocks, repairs.size());

            // Looked up again in case the owner logged out meanwhile.
            ServerPlayer owner = player.f_8924_.m_6846_().m_11259_(player.m_20148_());
            if (owner != null) FeedKind.INFO.send(owner, Component.m_237115_("island.velvarix.refreshed"));
        });
    }
}
