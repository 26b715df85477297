package com.velvarix.social;

import com.velvarix.Units;
import com.velvarix.economy.Prices;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The clan flagship.
 * <p>One ship, tiers 0-5; the upgrade is paid by the captain or an officer out of the
 * coffers and gives a bigger hull, more cannons and more rigging (applied on
 * {@link com.velvarix.entity.ShipEntity}).
 */
public final class ClanShip {

    /**
     * Highest tier; cost() returns 0 from here on and upgrade() refuses.
     */
    public static final int MAX = 5;

    /** What one NEXT tier costs to the coffers (indexes - the tier BEING bought into). */
    private static final long[] COST = {0, 4_000, 9_000, 18_000, 36_000, 70_000};

    private ClanShip() {
    }

    public static long cost(int tier) {
        // Indexed by the tier being bought into: going from tier 0 to 1 costs Prices.coins(4_000).
        // A tier at or above MAX returns 0 before indexing, so the array is never overrun.
        return tier >= MAX ? 0 : Prices.coins(COST[tier + 1]);
    }

    /** The hull grows by one per tier, capped at 8. */
    public static int hull(int tier) {
        // Tier 0 has no hull; tier 1 gives 4 and tier 5 gives 8, which is where the cap takes
        // over.
        return tier <= 0 ? 0 : Math.min(8, 3 + tier);
    }

    /** Cannon count for a given hull size. */
    public static int cannons(int hull) {
        // Takes a hull size, not a tier. Hull 4 gives 1 cannon, hulls 5 and 6 give 3, hull 7 gives
        // 5, and hull 8 or more gives 7.
        int tier = hull - 3;
        return tier >= 5 ? 7 : tier == 4 ? 5 : tier >= 2 ? 3 : 1;
    }

    /** Rigging grows by one per tier, capped at 6. */
    public static int rigging(int tier) {
        // Tier 1 gives 2 and tier 5 gives 6.
        return tier <= 0 ? 0 : Math.min(6, 1 + tier);
    }

    /** Value bonus for sailing with the clan: 10% plus 3% per flagship tier. */
    public static float valueBonus(int tier) {
        // Negative tiers count as 0. Example: tier 3 gives 0.10 + 0.09 = 0.19.
        return 0.10f + 0.03f * Math.max(0, tier);
    }

    public static int upgrade(ServerPlayer captain) {
        Companies companies = Companies.get(captain.f_8924_);
        Company clan = companies.of(captain);
        if (clan == null) {
            return fail(captain, "voyage.velvarix.no_clan");
        }
        // The captain and the officers may upgrade; other members are refused.
        if (!clan.captain().equals(captain.m_20148_()) && !clan.officers().contains(captain.m_20148_())) {
            return fail(captain, "clanship.velvarix.leaders_only");
        }
        int tier = clan.shipTier();
        if (tier >= MAX) {
            return fail(captain, "clanship.velvarix.max");
        }
        long cost = cost(tier);
        // If the coffers are short, the tier, the log and the saved data stay unchanged.
        if (!clan.withdraw(cost)) {
            captain.m_5661_(Component.m_237110_("clanship.velvarix.no_coffers",
                    Units.grouped(cost)).m_130940_(ChatFormatting.RED), true);
            return 0;
        }
        // The tier is raised only after the withdrawal succeeds, and the log records the cost as a
        // negative amount.
        clan.setShipTier(tier + 1);
        clan.log(captain.m_36316_().getName(), -cost, "clan_ship");
        // Marks the company data dirty so the new tier and balance are saved.
        companies.m_77762_();

        Component line = Component.m_237110_("clanship.velvarix.upgraded",
                captain.m_5446_(), tier + 1).m_130940_(ChatFormatting.GOLD);
        // Only online members get the announcement and a fresh company sync.
        for (UUID id : clan.members().keySet()) {
            ServerPlayer p = captain.f_8924_.m_6846_().m_11259_(id);
            if (p == null) {
                continue;
            }
            p.m_213846_(line);
            CompanySync.push(p);
        }
        return 1;
    }

    private static int fail(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.RED), true);
        return 0;
    }
}
