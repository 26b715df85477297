package com.velvarix.progression;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.saga.SagaTracker;
import com.velvarix.skills.Skills;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Milestone goals: the head of every goal line, and only that.
 *
 * Goals are not offered — they pay out when the player's numbers reach the
 * target. Each {@link Goal.Line line} shows one board entry: its first active
 * goal. Completing it reveals the next, and a finished line shows nothing.
 */
public final class GoalTracker {

    private GoalTracker() {
    }

    /**
     * Active means unfinished, with its prerequisite (if any) finished. Goals with
     * no prerequisite are active until finished.
     */
    public static boolean isActive(PlayerProgress progress, Goal goal) {
        // A finished goal is never active, even if its prerequisite has since been reset.
        if (progress.hasFinished(goal)) {
            return false;
        }
        Goal previous = goal.prerequisite();
        return previous == null || progress.hasFinished(previous);
    }

    /**
     * The head of every line, in line order. One card per line: when a player
     * advances within a line the entry is replaced rather than added.
     */
    public static List<Goal> active(PlayerProgress progress) {
        Map<Goal.Line, Goal> head = new EnumMap<>(Goal.Line.class);
        for (Goal goal : Goal.values()) {
            if (isActive(progress, goal)) {
                // putIfAbsent keeps the first active goal in declaration order. Goal order
                // therefore decides which of two active goals in the same line is shown.
                head.putIfAbsent(goal.line(), goal);
            }
        }
        List<Goal> board = new ArrayList<>(head.size());
        for (Goal.Line line : Goal.Line.values()) {
            Goal entry = head.get(line);
            if (entry != null) {
                board.add(entry);
            }
        }
        return board;
    }

    /**
     * The active goal closest to completion, or null when there is none.
     */
    public static Goal current(PlayerProgress progress) {
        Goal best = null;
        // Starting below zero lets a goal at 0.0 progress still be chosen. On a tie, the earlier
        // line in Line order wins.
        float bestFraction = -1.0F;
        for (Goal goal : active(progress)) {
            float fraction = goal.fraction(progress);
            if (fraction > bestFraction) {
                bestFraction = fraction;
                best = goal;
            }
        }
        return best;
    }

    /**
     * Finish any goal the player has just met, paying coins, experience and items.
     * It only looks at the active heads, one per line.
     */
    public static void check(ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        boolean any = false;

        // Completing a head can reveal a next head that is already met, so loop
        // until no more goals finish.
        boolean again = true;
        // The loop ends because each pass either finishes at least one goal, which can happen only
        // finitely often, or sets nothing.
        while (again) {
            again = false;
            for (Goal goal : active(progress)) {
                // finish() returning false means the goal was already recorded. The payout is
                // skipped, so rewards are never paid twice.
                if (goal.isMet(progress) && progress.finish(goal)) {

                    progress.addCoins(goal.reward());
                    // Experience is derived from the scaled coin reward, so goalCoinScale affects
                    // experience too.
                    Experience.grant(player, Experience.forGoal(goal.reward()), "goal");
                    Skills.onGoal(player);
                    GoalRewards.award(player, goal);

                    any = true;
                    again = true; // the next goal in the line may already be satisfied
                    player.m_213846_(Component
                            .m_237110_("message.velvarix.goal_complete",
                                    Component.m_237115_(goal.translationKey()).m_130940_(ChatFormatting.WHITE),
                                    goal.reward())
                            .m_130940_(ChatFormatting.GREEN));
                }
            }
        }

        // The sound and sync happen once per call, not once per goal.
        if (any) {
            player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.6F);
            FCCapabilities.sync(player, progress);
        }

        // This runs on every call, whether or not a goal finished.
        SagaTracker.check(player);
    }
}
