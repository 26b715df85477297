package com.velvarix.economy;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;

import net.minecraft.server.level.ServerPlayer;

/**
 * Economy modifiers that are not about fish.
 */
public final class Discount {

    /** Coin discount in percent while the player's beta period lasts. */
    public static final int BETA_PERCENT = 25;

    private Discount() {
    }

    /** The discount a player sees at shops right now, in percent; 0 once the period has lapsed. */
    public static int percent(PlayerProgress p) {
        // A null progress gets no discount; the period ends exactly at betaUntil in epoch
        // milliseconds.
        return p != null && p.betaUntil() > System.currentTimeMillis() ? BETA_PERCENT : 0;
    }

    /** The price a player actually pays. Never rounds a real price down to free. */
    public static long price(PlayerProgress p, long base) {
        int pct = percent(p);
        // Zero and negative bases are returned unchanged, as is any base when no discount applies.
        if (base <= 0 || pct <= 0) {
            return base;
        }
        // Integer math truncates the discount: 18,750 at 25% is 18,750 - 4,687 = 14,063. A base of
        // 1 would drop to 0 and is held at 1.
        return Math.max(1L, base - base * pct / 100L);
    }

    public static int price(PlayerProgress p, int base) {
        // The long price never exceeds a positive base, so casting it back to int is safe for
        // positive bases.
        return (int) price(p, (long) base);
    }

    public static long price(ServerPlayer player, long base) {
        return price(FCCapabilities.get(player), base);
    }

    /** Milliseconds of discount left, for display. Zero once lapsed. */
    public static long left(PlayerProgress p) {
        // Checked through percent, so a lapsed or null progress gives 0 and never a negative time.
        return percent(p) > 0 ? p.betaUntil() - System.currentTimeMillis() : 0L;
    }
}
