/*
 * Spends a player's coins and salvage in two ways: a one-off personal repair, or a share towards a
 * work at a harbour that player has freed. A repair is all-or-nothing: every check passes before
 * anything is taken. A harbour work is paid in instalments. Each call reads what has already been
 * paid from the Archipelago holding, takes only what this player can cover of the remainder, and
 * lets Archipelago report whether the work is now complete. Salvage is counted and removed
 * straight from the player's inventory slots.
 */
package com.velvarix.saga;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.feed.FeedKind;
import com.velvarix.location.FishingLocation;
import com.velvarix.progression.GoalTracker;
import com.velvarix.registry.FCItems;
import com.velvarix.server.Explain;
import com.velvarix.server.db.Stats;
import com.velvarix.social.Coop;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * Repairs and harbour works, paid from a player's own coins and salvage. Only harbours the player
 * has freed accept contributions, and the feed carries every payment and every finished work.
 */
public final class Works {

    private Works() {}

    /** Pay for a repair with coins and salvage and build it. Returns whether it was built. */
    public static boolean repair(ServerPlayer player, Repair kind) {
        PlayerProgress progress = FCCapabilities.get(player);
        // An already-built repair returns false with no refusal message, so repeating the request
        // does nothing.
        if (progress.hasRepaired(kind)) return false;
        if (!kind.isOffered(progress)) {
            deny(player, "message.velvarix.repair_locked");
            return false;
        }
        // The checks run as lock, then coins, then salvage, and nothing is spent until all three
        // pass, so a refusal leaves coins and inventory untouched.
        if (progress.coins() < kind.coins()) {
            deny(player, "message.velvarix.not_enough_coins", kind.coins());
            return false;
        }
        if (countSalvage(player) < kind.salvage()) {
            deny(player, "message.velvarix.not_enough_salvage", kind.salvage());
            return false;
        }
        progress.spendCoins(kind.coins());
        // This relies on the salvage count checked above, since takeSalvage itself never fails.
        takeSalvage(player, kind.salvage());
        progress.repair(kind);
        // Build the repair in the world.
        if (player.m_9236_() instanceof ServerLevel level) {
            Homestead.build(level, player, kind);
        }
        Component name =
                Component.m_237115_(kind.titleKey());
        FeedKind.REPAIR.send(player,
                Component.m_237110_("feed.velvarix.repaired", name));
        // Then what the repair gives.
        FeedKind.REPAIR.send(player,
                Component.m_237115_(kind.bonusKey()));
        player.m_6330_(SoundEvents.f_11671_,
                SoundSource.PLAYERS, 0.7f, 1.2f);
        Stats.increment(player, Stats.Key.REPAIRS);
        // Syncing happens after every change, so the client sees the spent coins and the new
        // repair together.
        FCCapabilities.sync(player, progress);
        GoalTracker.check(player);
        return true;
    }

    /**
     * Pay what the player can towards a work at a freed harbour. Returns whether anything was paid.
     */
    public static boolean contribute(ServerPlayer player, ResourceLocation harbourId, HarbourWork kind) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        FishingLocation harbour = VelvaRixData.location(harbourId).orElse(null);
        if (harbour == null) return false;

        Archipelago archipelago = Archipelago.get(level);

        // Only a harbour this player has freed takes contributions.
        if (!FCCapabilities.get(player).hasFreedHarbour(harbourId)) {
            deny(player, "message.velvarix.harbour_held");
            return false;
        }

        // A work that is already finished returns false without a message.
        if (archipelago.hasWork(harbourId, kind)) return false;

        // The cost scales with the harbour's required hull.
        int gear = harbour.requiredHull();
        long coinsNeeded = kind.coins(gear);
        int salvageNeeded = kind.salvage(gear);

        // paid[0] holds the coins and paid[1] the salvage already put in by anyone. For example, a
        // work needing 1000 coins and 20 salvage, with 600 and 20 paid, leaves 400 and 0. A player
        // holding 250 coins then pays 250 and no salvage.
        int[] paid = archipelago.holding(harbourId).paid(kind);
        long coinsStill = Math.max(0, coinsNeeded - paid[0]);
        int salvageStill = Math.max(0, salvageNeeded - paid[1]);

        PlayerProgress progress = FCCapabilities.get(player);
        long coinsFromYou = Math.min(coinsStill, progress.coins());
        int salvageFromYou = Math.min(salvageStill, countSalvage(player));

        // The refusal comes only when the player can give nothing at all, so paying just coins or
        // just salvage is accepted.
        if (coinsFromYou <= 0 && salvageFromYou <= 0) {
            deny(player, "message.velvarix.nothing_to_pay");
            return false;
        }

        progress.spendCoins(coinsFromYou);
        takeSalvage(player, salvageFromYou);

        // The full amounts needed are passed along so Archipelago can decide whether this payment
        // completes the work.
        boolean finished = archipelago.contribute(harbourId, kind, coinsFromYou, salvageFromYou,
                coinsNeeded, salvageNeeded);

        Component kindName = Component.m_237115_(kind.titleKey());
        Component harbourName = Component.m_237115_(harbour.nameKey());

        if (finished) {
            Coop.onWorkFunded(player);
            // Build the finished work and tell everyone.
            Ruins.build(level, harbour, kind);
            level.m_5594_(null, harbour.anchor(), SoundEvents.f_11739_,
                    SoundSource.MASTER, 2.0f, 1.0f);
            level.m_7654_().m_6846_().m_240416_(
                    Component.m_237110_("message.velvarix.work_finished", kindName, harbourName)
                            .m_130940_(ChatFormatting.GOLD), false);
            // Every online player gets the feed line and a saga refresh, not only the contributor.
            for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                FeedKind.REPAIR.send(p,
                        Component.m_237110_("feed.velvarix.work_finished", kindName, harbourName));
                SagaTracker.refresh(p);
            }
        } else {
            player.m_5661_(Component.m_237110_(
                    "message.velvarix.work_paid", kindName, coinsFromYou, salvageFromYou)
                    .m_130940_(ChatFormatting.GOLD), true);
            FeedKind.REPAIR.send(player,
                    Component.m_237110_("feed.velvarix.work_paid", kindName));
        }
        // Both partial and finishing contributions count towards the same stat as personal
        // repairs.
        Stats.increment(player, Stats.Key.REPAIRS);

        FCCapabilities.sync(player, progress);
        return true;
    }

    public static int countSalvage(ServerPlayer player) {
        int n = 0;
        // The count adds up stack sizes of salvage across every inventory slot, wherever the
        // stacks sit.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_150930_(FCItems.SALVAGE.get())) n += s.m_41613_();
        }
        return n;
    }

    public static void takeSalvage(ServerPlayer player, int wanted) {
        int left = wanted;
        // Slots are visited in order, and each salvage stack shrinks until the wanted amount is
        // taken. A wanted value of zero or less takes nothing.
        for (int i = 0; i < player.m_150109_().m_6643_() && left > 0; i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (!s.m_150930_(FCItems.SALVAGE.get())) continue;
            int take = Math.min(left, s.m_41613_());
            s.m_41774_(take);
            left -= take;
        }
    }

    // Refusals are shown to the player and recorded so they can be explained later.
    private static void deny(ServerPlayer player, String key, Object... args) {
        // The same key and arguments feed both the red action-bar message and the recorded
        // explanation.
        player.m_5661_(
                Component.m_237110_(key, args).m_130940_(ChatFormatting.RED), true);
        Explain.record(player, Component.m_237110_(key, args));
    }
}
