package com.velvarix.progression;

import com.velvarix.fish.Rarity;
import com.velvarix.server.db.Stats;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * The XP sources: how much experience each activity pays.
 */
public final class Experience {
    private Experience() {
    }

    /**
     * Adds {@code amount} to the player's vanilla XP and records it in the
     * {@link Stats.Key#XP_EARNED} stat. Non-positive amounts are ignored.
     */
    public static void grant(ServerPlayer player, int amount, String reason) {
        if (amount <= 0) return;
        player.m_6756_(amount);
        Stats.add(player, Stats.Key.XP_EARNED, amount);
    }

    /**
     * What a landed fish is worth as XP: rarity sets the base, weight adds a
     * capped bonus.
     */
    public static int forCatch(Rarity rarity, float weightKg) {
        int base = switch (rarity) {
            case COMMON -> 3;
            case UNCOMMON -> 6;
            case RARE -> 14;
            case EPIC -> 30;
            case LEGENDARY -> 70;
            case MYTHIC -> 150;
        };
        // Weight adds up to half again the rarity's share, reached at 20 kg.
        float heft = 1.0F + Mth.m_14036_(weightKg / 40.0F, 0.0F, 0.5F);
        // For example a RARE 10 kg fish gives 14 × 1.25 = 17.5, which rounds to 18; a 20 kg or
        // heavier fish gives 14 × 1.5 = 21.
        return Math.round(base * heft);
    }

    /** One XP per 60 coins of a sale, at least 1 and capped at 400. */
    public static int forSale(long coins) {
        // Integer division means any sale under 120 coins yields the minimum of 1, and the cap of
        // 400 is reached at 24,000 coins.
        return (int) Math.max(1, Math.min(400, coins / 60));
    }

    /** XP for a goal, sized off its coin reward and clamped to 10..200. */
    public static int forGoal(long reward) {
        // reward / 20 is integer division, so rewards under 200 all give 10 and rewards of 4,000
        // or more give 200.
        return (int) Mth.m_14036_(reward / 20, 10, 200);
    }
}
