package com.velvarix.saga;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.AppearanceSync;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.feed.FeedKind;
import com.velvarix.location.Shards;
import com.velvarix.premium.FishPass;
import com.velvarix.server.db.Database;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Moves the player through the saga's chapters and announces the endless tidefall waves. The
 * last chapter grants the harbourmaster cap and, with the database open, a FISHPASS.
 */
public final class SagaTracker {
    /** Days of FISHPASS granted by the final chapter. */
    private static final int SAGA_PASS_DAYS = 14;

    /** The cosmetic granted by the final chapter. */
    private static final String SAGA_COSMETIC = "harbourmaster_cap";

    private SagaTracker() {}

    /**
     * Bring the player's harbour mirror up to date (the freed harbours, and which of them are
     * still restored on the base shard or the player's own), then advance the chapter if met.
     */
    public static void refresh(ServerPlayer player) {
        // Works only on the server-side level; otherwise nothing changes.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        Archipelago state = Archipelago.get(level);
        PlayerProgress p = FCCapabilities.get(player);

        // Insertion order is kept so the mirror sets compare and sync in a stable order.
        Set<ResourceLocation> freed = new LinkedHashSet<>(p.freedHarbours());
        // Restored districts on the base shard or the player's own shard, by base id.
        int mine = Shards.forPlayer(player);
        Set<ResourceLocation> restored = new LinkedHashSet<>();
        for (ResourceLocation id : state.restored()) {
            int shard = Shards.shardOf(id);
            // Shard 0 is the base shard; restorations on other players' shards do not count.
            if (shard == 0 || shard == mine) {
                // Stored by base id so the same district on different shards maps to one entry.
                restored.add(Shards.base(id));
            }
        }
        // Only the player's freed harbours count as restored.
        restored.retainAll(freed);

        // The result says whether the mirror changed; advance only syncs when it did or a chapter
        // moves.
        boolean moved = p.setHarbourMirror(freed, restored);
        advance(player, p, moved);
    }

    /** Same as {@link #refresh}. */
    public static void check(ServerPlayer player) {
        refresh(player);
    }

    /**
     * Once the saga is endless, pay out and announce each new tidefall wave the player's kills
     * reach.
     */
    public static void checkTidefall(ServerPlayer player, PlayerProgress p, int before) {
        if (!Tidefall.endless(p)) {
            return;
        }
        int now = Tidefall.waveOf(p.tidespawnKills());
        // Compares waves, not kills, so several kills within one wave pay nothing more. If several
        // waves pass at once, only the newest wave's reward is paid.
        if (now <= Tidefall.waveOf(before)) {
            return;
        }
        long toll = Tidefall.reward(now);
        p.addCoins(toll);
        player.m_213846_(Component.m_237119_()
                .m_7220_(Component.m_237113_("« ").m_130938_(s -> s.m_178520_(0xFF4A6E82)))
                .m_7220_(Component.m_237115_("chapter.velvarix.chronicle")
                        .m_130938_(s -> s.m_178520_(0xFF6FD0DD)))
                .m_7220_(Component.m_237113_(" » ").m_130938_(s -> s.m_178520_(0xFF4A6E82)))
                .m_7220_(Component.m_237110_("tidefall.velvarix.story", now)
                        .m_130944_(ChatFormatting.ITALIC, ChatFormatting.AQUA)));
        FeedKind.CHAPTER.send(player, Component.m_237110_("tidefall.velvarix.title", now));
        player.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.7f, 1.0f);
        FCCapabilities.sync(player, p);
    }

    private static void advance(ServerPlayer player, PlayerProgress p, boolean progressMoved) {
        Chapter current = p.chapter();
        // The last chapter never advances; further progress comes through tidefall waves.
        if (!current.isMet(p) || current.isLast()) {
            if (progressMoved) FCCapabilities.sync(player, p);
            return;
        }
        Chapter next = current.next();
        // Stops when the chapter could not be set, so rewards are not paid twice.
        if (!p.setChapter(next)) return;
        if (next.reward() > 0) {
            p.addCoins(next.reward());
        }
        // The rewards are granted before the announcement, so the cosmetic message shows up ahead
        // of the chapter story.
        if (next.isLast()) {
            // The last chapter grants the saga's rewards.
            finish(player, p);
        }
        // Announce the new chapter in chat and on the feed.
        Component title = Component.m_237115_(next.titleKey());
        player.m_213846_(Component.m_237119_()
                .m_7220_(Component.m_237113_("« ").m_130938_(s -> s.m_178520_(0xFF4A6E82)))
                .m_7220_(Component.m_237115_("chapter.velvarix.chronicle")
                        .m_130938_(s -> s.m_178520_(0xFF6FD0DD)))
                .m_7220_(Component.m_237113_(" » ").m_130938_(s -> s.m_178520_(0xFF4A6E82)))
                .m_7220_(Component.m_237115_(next.storyKey())
                        .m_130944_(ChatFormatting.ITALIC, ChatFormatting.AQUA)));
        FeedKind.CHAPTER.send(player, Component.m_237110_("feed.velvarix.chapter", title));
        player.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.7f, 1.0f);
        FCCapabilities.sync(player, p);
    }

    /** Grant the saga's rewards: the harbourmaster cap, and a FISHPASS when the database is open. */
    private static void finish(ServerPlayer player, PlayerProgress p) {
        Wardrobe.grant(player.m_20148_(), SAGA_COSMETIC);
        AppearanceSync.broadcast(player);
        player.m_213846_(Component
                .m_237110_("message.velvarix.saga_cosmetic",
                        Component.m_237115_("cosmetic.velvarix." + SAGA_COSMETIC)
                                .m_130940_(ChatFormatting.GOLD))
                .m_130940_(ChatFormatting.AQUA));
        // Without the database the FISHPASS is skipped and only logged; it is not granted again
        // later by this code.
        if (Database.isOpen()) {
            FishPass.grant(player.m_20148_(), SAGA_PASS_DAYS, "saga");
            player.m_213846_(Component
                    .m_237110_("message.velvarix.saga_pass", Units.count(SAGA_PASS_DAYS, "day"))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else {
            VelvaRix.LOGGER.warn("[VelvaRix] no database: the saga's FISHPASS reward could "
                    + "not be granted to {}", player.m_36316_().getName());
        }
    }
}
