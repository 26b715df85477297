package com.velvarix.progression;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Boosts;
import com.velvarix.fish.Rarity;
import com.velvarix.server.db.Stats;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Rolls the board, credits catches to it, and pays out.
 *
 * <p>The goals are regenerated from the stored day and redraw count whenever they are needed.
 */
public final class ContractTracker {
    private ContractTracker() {
    }

    /** Roll the board forward if the day has turned, and return the current goals. */
    public static List<Contract> board(ServerPlayer player, PlayerProgress progress) {
        // The board must roll before the day and pool are read, or a new day would still
        // regenerate yesterday's goals.
        progress.rollContracts(Contract.today());
        return Contract.forDay(progress.contractDay(), progress.contractPool(), player.m_20148_(), progress);
    }

    /** Credit a landed fish. */
    public static void onCatch(ServerPlayer player, ResourceLocation species, float weight, Rarity rarity,
            ResourceLocation location) {
        PlayerProgress progress = FCCapabilities.get(player);
        List<Contract> board = board(player, progress);

        for (int i = 0; i < board.size(); i++) {
            Contract contract = board.get(i);
            int credited = contract.credit(species, weight, rarity, location);
            if (credited <= 0) {
                continue;
            }

            // Done-ness is taken before crediting, so the message fires only on the catch that
            // crosses the goal.
            boolean wasDone = contract.done(progress.contractProgress(i));
            progress.addContractProgress(i, credited, contract.keepsBest());
            announce(player, contract, progress.contractProgress(i), wasDone);
        }
    }

    /** Credit a treasure chest pulled from the water. */
    public static void onTreasure(ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        List<Contract> board = board(player, progress);

        for (int i = 0; i < board.size(); i++) {
            Contract contract = board.get(i);
            if (contract.kind() != Contract.Kind.TREASURE) {
                continue;
            }
            boolean wasDone = contract.done(progress.contractProgress(i));
            progress.addContractProgress(i, 1, false);
            announce(player, contract, progress.contractProgress(i), wasDone);
        }
    }

    private static void announce(ServerPlayer player, Contract contract, int now, boolean wasDone) {
        if (wasDone || !contract.done(now)) {
            return;
        }

        player.m_5661_(Component.m_237110_(
                        "message.velvarix.contract_done", contract.describe())
                .m_130940_(ChatFormatting.GREEN), false);
        player.m_6330_(SoundEvents.f_12211_.m_203334_(), SoundSource.PLAYERS, 0.7f, 1.2f);
    }

    /**
     * Cash in a finished contract.
     *
     * @return whether a payout happened. False for an unfinished or unknown slot, so the client can
     *         never trigger a reward early.
     */
    public static boolean claim(ServerPlayer player, int slot) {
        PlayerProgress progress = FCCapabilities.get(player);
        List<Contract> board = board(player, progress);
        if (slot < 0 || slot >= board.size()) {
            return false;
        }

        Contract contract = board.get(slot);
        if (!contract.done(progress.contractProgress(slot))) {
            return false;
        }
        // claimContract returns false for a slot already claimed, which stops the same contract
        // paying twice.
        if (!progress.claimContract(slot)) {
            return false;
        }

        progress.addCoins(contract.reward());
        Stats.add(player, Stats.Key.COINS_EARNED, contract.reward());
        player.m_5661_(Component.m_237110_(
                        "message.velvarix.contract_paid", contract.reward())
                .m_130940_(ChatFormatting.GOLD), false);
        player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6f, 1.4f);

        // Finishing the whole board grants a 45-minute boost at half its maximum magnitude.
        boolean all = true;
        // The loop runs over every slot, so the boost is granted only by the claim that completes
        // the last unclaimed slot.
        for (int i = 0; i < board.size(); i++) {
            if (!progress.contractClaimed(i)) {
                all = false;
            }
        }
        if (all) {
            BoostType boost = dailyBoost(player);
            // 45 * 60 * 1000 ms is 45 minutes.
            Boosts.grant(player.m_20148_(), boost, boost.maxMagnitude() * 0.5f, 45 * 60 * 1000L, "contract");
            player.m_5661_(Component.m_237115_("message.velvarix.contract_all")
                    .m_130940_(ChatFormatting.AQUA), false);
        }
        return true;
    }

    /** The full-board reward: one boost, stable for the day and different between players. */
    private static BoostType dailyBoost(ServerPlayer player) {
        BoostType[] pool = BoostType.values();
        // floorMod keeps the index non-negative even when the hash is negative. The result changes
        // at each UTC day.
        int index = Math.floorMod(Contract.today() + player.m_20148_().hashCode(), pool.length);
        return pool[index];
    }
}
