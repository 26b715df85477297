package com.velvarix.battlepass;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side reward effects from the pass. Timed perks are stored as wall-clock expiry
 * times in the player's pass entry.
 */
public final class Perks {

    private Perks() {}

    // ── granting ────────────────────────────────────────────────────

    public static void grantSize(ServerPlayer player, float size, int minutes) {
        PassData.Entry e = Pass.entry(player);
        long now = System.currentTimeMillis();
        // The size never drops while a larger one is still running; an expired bonus counts as 0,
        // so a weaker grant then replaces it.
        e.size = Math.max(size, e.sizeUntil > now ? e.size : 0f);
        // Extends from the later of now and the current expiry, so stacking adds time: 10 minutes
        // left plus a 5-minute grant leaves 15.
        e.sizeUntil = Math.max(e.sizeUntil, now) + minutes * 60_000L;
        Pass.dirty(player);
    }

    public static void grantBreath(ServerPlayer player, int minutes) {
        PassData.Entry e = Pass.entry(player);
        long now = System.currentTimeMillis();
        // Same stacking rule as size: remaining time is kept and the new minutes are added on top.
        e.breathUntil = Math.max(e.breathUntil, now) + minutes * 60_000L;
        Pass.dirty(player);
    }

    /**
     * Charges are a plain counter with no cap; each successful doubleCatch call spends one.
     */
    public static void grantDoubles(ServerPlayer player, int catches) {
        PassData.Entry e = Pass.entry(player);
        e.doubles += catches;
        Pass.dirty(player);
    }

    public static void grantCoupon(ServerPlayer player) {
        PassData.Entry e = Pass.entry(player);
        e.coupons += 1;
        Pass.dirty(player);
    }

    // ── queries ─────────────────────────────────────────────────────

    /** Current size bonus; 0 when none is active. */
    public static float size(ServerPlayer player) {
        PassData.Entry e = Pass.entry(player);
        // An expired size reads as 0 even though the stored value stays until the next grant.
        return e.sizeUntil > System.currentTimeMillis() ? e.size : 0f;
    }

    /**
     * Uses up one double-catch charge if any remain and tells the player how many are left.
     */
    public static boolean doubleCatch(ServerPlayer player) {
        PassData.Entry e = Pass.entry(player);
        // The remaining count shown to the player is the value after this charge is spent.
        if (e.doubles <= 0) return false;
        e.doubles -= 1;
        Pass.dirty(player);
        player.m_5661_(net.minecraft.network.chat.Component
                        .m_237110_("pass.velvarix.double_left", e.doubles)
                        .m_130940_(net.minecraft.ChatFormatting.AQUA), true);
        return true;
    }

    /** Cost after the coupon discount, if one is held; never below 1. */
    public static int withCoupon(ServerPlayer player, int cost) {
        PassData.Entry e = Pass.entry(player);
        // The discount is integer division rounded down: cost 10 gives 10 - 2 = 8, and cost 1
        // stays 1 by the floor. This only prices; useCoupon spends the coupon separately.
        return e.coupons > 0 ? Math.max(1, cost - (cost * COUPON_PERCENT / 100)) : cost;
    }

    /** Consumes one coupon, if any, and tells the player. */
    public static void useCoupon(ServerPlayer player) {
        PassData.Entry e = Pass.entry(player);
        // With no coupon held nothing changes and no message is sent.
        if (e.coupons <= 0) return;
        e.coupons -= 1;
        Pass.dirty(player);
        player.m_213846_(net.minecraft.network.chat.Component
                .m_237110_("pass.velvarix.coupon_used", COUPON_PERCENT, e.coupons)
                .m_130940_(net.minecraft.ChatFormatting.GOLD));
    }

    public static final int COUPON_PERCENT = 25;

    /**
     * While the breath perk is active and the player is under water, adds one air point
     * every other tick.
     */
    static void tick(ServerPlayer player) {
        // Acts on even ticks only, giving at most one extra air point per two ticks.
        if (player.f_19797_ % 2 != 0) return;
        if (!player.m_5842_()) return;
        int air = player.m_20146_();
        // Stops at maximum air so the value never exceeds the cap.
        if (air >= player.m_6062_()) return;
        PassData.Entry e = Pass.entry(player);
        if (e.breathUntil > System.currentTimeMillis()) {
            player.m_20301_(air + 1);
        }
    }
}
