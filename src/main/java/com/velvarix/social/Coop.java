package com.velvarix.social;

import com.velvarix.saga.Campaign;
import com.velvarix.saga.CampaignStage;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Company, campaign and treasury-buff bonuses for a player, and the hooks that
 * record catches and other deeds for the company and the campaign.
 */
public final class Coop {

    private Coop() {}

    public static Companies store(MinecraftServer server) { return Companies.get(server); }

    public static Company companyOf(ServerPlayer player) {
        // A player with no server yields null, like a player with no company.
        return player.f_8924_ == null ? null : Companies.get(player.f_8924_).of(player);
    }

    public static CompanyPerk perkOf(ServerPlayer player) {
        Company c = companyOf(player);
        return c == null ? null : c.perk();
    }

    public static int crewCap(ServerPlayer player) {
        CompanyPerk p = perkOf(player);
        // The base of 3 matches Crew.MAX; a perk only adds to it.
        return 3 + (p == null ? 0 : p.extraCrew());
    }

    /** A buff's amount while its Treasury timer runs, else zero. */
    private static float buff(ServerPlayer player, ClanBuff buff) {
        Company c = companyOf(player);
        return (c != null && c.buffActive(buff)) ? buff.amount() : 0f;
    }

    public static float luckBonus(ServerPlayer player) {
        CompanyPerk p = perkOf(player);
        float age = player.f_8924_ == null ? 0f : Campaign.get(player.f_8924_).luckBonus();
        // The perk, campaign and buff bonuses are added together, not multiplied; each missing
        // source adds zero.
        return (p == null ? 0f : p.luckBonus()) + age + buff(player, ClanBuff.LUCK);
    }

    public static float valueBonus(ServerPlayer player) {
        CompanyPerk p = perkOf(player);
        Company c = companyOf(player);
        float age = player.f_8924_ == null ? 0f : Campaign.get(player.f_8924_).valueBonus();
        // A player with no company gets no tier bonus, but still gets the campaign bonus.
        float tier = c == null ? 0f : c.reputationTier().saleBonus(); // reputation tier's sale bonus
        return (p == null ? 0f : p.valueBonus()) + age + tier + buff(player, ClanBuff.SALE);
    }

    /** Bite bonus from the company perk and the BITE buff. */
    public static float biteBonus(ServerPlayer player) {
        CompanyPerk p = perkOf(player);
        return (p == null ? 0f : p.biteBonus()) + buff(player, ClanBuff.BITE);
    }

    /**
     * A catch has landed: credits the player's company, counting the crewmate
     * beside them, and the campaign's fish goal.
     */
    public static void onCatch(ServerPlayer player, long value) {
        // Rarity defaults to ordinal 0.
        onCatch(player, value, 0);
    }

    /** As above, with the catch's rarity. */
    public static void onCatch(ServerPlayer player, long value, int rarityOrdinal) {
        if (player.f_8924_ == null) return;
        Companies store = Companies.get(player.f_8924_);
        boolean crew = store.crewmateBeside(player);
        store.onCatch(player, value, rarityOrdinal, crew);
        // Each catch counts as one fish toward the campaign, whatever its value.
        Campaign.get(player.f_8924_).record(player.f_8924_, CampaignStage.Goal.FISH, 1L);
    }

    public static void onCampBroken(ServerPlayer player) {
        if (player.f_8924_ == null) return;
        Companies.get(player.f_8924_).onCampBroken(player);
        Campaign.get(player.f_8924_).record(player.f_8924_, CampaignStage.Goal.CAMPS, 1L);
    }

    public static void onWardenFelled(ServerPlayer player) {
        if (player.f_8924_ == null) return;
        Companies.get(player.f_8924_).onWardenFelled(player);
        Campaign.get(player.f_8924_).record(player.f_8924_, CampaignStage.Goal.WARDENS, 1L);
    }

    /** A work funded: counts toward the campaign's works goal. */
    public static void onWorkFunded(ServerPlayer player) {
        if (player.f_8924_ == null) return;
        Campaign.get(player.f_8924_).record(player.f_8924_, CampaignStage.Goal.WORKS, 1L);
    }

    /** A harbour freed: counts toward the campaign's harbours goal. */
    public static void onHarbourFreed(MinecraftServer server) {
        if (server == null) return;
        Campaign.get(server).record(server, CampaignStage.Goal.HARBOURS, 1L);
    }
}
