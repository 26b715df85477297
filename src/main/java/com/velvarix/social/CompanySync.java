package com.velvarix.social;

import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CCompany;
import com.velvarix.saga.Campaign;
import com.velvarix.saga.CampaignStage;

import net.minecraft.server.level.ServerPlayer;

/**
 * Pushes a {@link S2CCompany} to clients: the company HUD and its directory,
 * roster, orders and treasury.
 *
 * <p>{@link #tick} re-sends on a cadence, and only when the state changed;
 * {@link #push} sends at once.
 */
public final class CompanySync {

    /**
     * Forty ticks, so a state change reaches the client at most about two seconds late.
     */
    private static final int INTERVAL = 40; // ~2s
    /** Distance within which an online member counts as together with the viewer. */
    private static final double TOGETHER = 48.0;
    /** The last state each player was sent — so a change is sent once, not on a timer. */
    private static final java.util.Map<java.util.UUID, S2CCompany> SENT = new java.util.HashMap<>();
    /** The most companies listed in the directory. */
    private static final int DIRECTORY_MAX = 40;

    private CompanySync() {}

    /**
     * Stop tracking a departing player.
     */
    public static void forget(ServerPlayer player) {
        // Without this the map keeps one entry per player who ever joined, and a rejoining player
        // could be matched against a stale state and miss the first send.
        SENT.remove(player.m_20148_());
    }

    /**
     * Push a player their own company state now, and remember what was sent;
     * also re-broadcasts their appearance and refreshes their tab-list name.
     */
    public static void push(ServerPlayer player) {
        S2CCompany state = snapshot(player);
        // Recording before sending keeps the next tick from sending the same state a second time.
        SENT.put(player.m_20148_(), state);
        FCNetwork.toPlayer(player, state);
        com.velvarix.cosmetic.AppearanceSync.broadcast(player);
        player.refreshTabListName();
    }

    public static void tick(net.minecraft.server.MinecraftServer server) {
        // Runs only on every fortieth server tick; between those ticks nothing is built or sent.
        if (server.m_129921_() % INTERVAL != 0) return;
        // 1200 is a multiple of INTERVAL, so this runs on one of the sync ticks, every sixtieth of
        // them.
        if (server.m_129921_() % 1200 == 0) Companies.get(server).weekly(server);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            S2CCompany state = snapshot(p);
            // Only send when something changed.
            if (state.sameAs(SENT.get(p.m_20148_()))) continue;
            SENT.put(p.m_20148_(), state);
            FCNetwork.toPlayer(p, state);
        }
    }

    private static S2CCompany snapshot(ServerPlayer viewer) {
        S2CCompany state = snapshotCore(viewer);
        Companies companies = Companies.get(viewer.f_8924_);
        Company mine = companies.of(viewer);

        // The company directory, bounded to DIRECTORY_MAX listings.
        java.util.List<S2CCompany.Listing> directory = new java.util.ArrayList<>();
        java.util.List<String> invites = new java.util.ArrayList<>();
        for (Company c : companies.all()) {
            boolean invited = c.isInvited(viewer.m_20148_());
            boolean requested = c.hasRequest(viewer.m_20148_());
            // Every invite to the player, whether or not it fits in the directory.
            if (invited) invites.add(c.name());
            // Companies past the first DIRECTORY_MAX, in the order all() returns them, are left
            // out of the directory but still checked for invites above.
            if (directory.size() < DIRECTORY_MAX) {
                // A captain missing from the members map is shown as "?".
                String captain = c.members().getOrDefault(c.captain(), "?");
                directory.add(new S2CCompany.Listing(c.name(), c.level(),
                        c.members().size(),
                        captain.length() > 32 ? captain.substring(0, 32) : captain,
                        invited, requested, c.memberCap(),
                        c.reputationTier().ordinal()));
            }
        }

        // Both flags are false for a player with no company, so such a player gets no requests and
        // no officer flag.
        boolean captain = mine != null && mine.captain().equals(viewer.m_20148_());
        boolean manages = mine != null && mine.manages(viewer.m_20148_());
        // Join requests are only shown to those who manage the company.
        java.util.List<String> requests = manages ? new java.util.ArrayList<>(mine.requests().values()) : java.util.List.of();
        S2CCompany out = state.withSocial(directory, invites, requests, captain);
        // Managers other than the captain are officers.
        out.officer = manages && !captain;
        return out;
    }

    private static S2CCompany snapshotCore(ServerPlayer viewer) {
        net.minecraft.server.MinecraftServer server = viewer.f_8924_;
        Campaign campaign = Campaign.get(server);
        CampaignStage stage = campaign.stage();
        Company company = Companies.get(server).of(viewer);
        if (company == null) {
            // With no company the HUD still gets the campaign panel; the company fields are zeros
            // and empty strings, and the member list is empty.
            return new S2CCompany(false, "", 0, 0L, 0L, 0L, 0L, 0, 0, "", "", 0,
                    java.util.List.of(), stage.titleKey(), stage.briefKey(), stage.goalKey(),
                    campaign.progress(), campaign.target(), campaign.complete(),
                    Math.round(campaign.valueBonus() * 100f), Math.round(campaign.luckBonus() * 100f));
        }

        java.util.List<S2CCompany.Member> members = new java.util.ArrayList<>();
        for (var e : company.members().entrySet()) {
            ServerPlayer mp = server.m_6846_().m_11259_(e.getKey());
            // Comparing squared distances avoids a square root: 48 blocks gives 2304. A member in
            // another level never counts as together.
            boolean together = mp != null && mp.m_9236_() == viewer.m_9236_()
                    && mp.m_20280_(viewer) <= TOGETHER * TOGETHER;
            members.add(new S2CCompany.Member(e.getValue(), company.role(e.getKey()),
                    mp != null, together));
        }
        // Highest role first; within a role, online members ahead of offline ones.
        members.sort(java.util.Comparator.<S2CCompany.Member>comparingInt(m -> -m.role())
                .thenComparing(m -> !m.online()));

        CompanyPerk perk = company.perk();
        CompanyPerk next = company.nextPerk();

        java.util.List<S2CCompany.Order> orders = new java.util.ArrayList<>();
        for (CompanyOrder o : company.orders()) {
            orders.add(new S2CCompany.Order(o.kind().id(), o.progress(), o.target(), o.done(),
                    o.kind().reward(company.level())));
        }

        return new S2CCompany(true, company.name(), company.level(), company.xp(),
                company.xpToNext(), company.coffers(), company.fishLanded(),
                company.campsBroken(), company.wardensFelled(),
                perk == null ? "" : perk.translationKey(),
                next == null ? "" : next.translationKey(),
                next == null ? 0 : next.level(),
                members,
                stage.titleKey(), stage.briefKey(), stage.goalKey(),
                campaign.progress(), campaign.target(), campaign.complete(),
                Math.round(campaign.valueBonus() * 100f),
                Math.round(campaign.luckBonus() * 100f))
                .withOrders(orders, Company.orderDaysLeft(), company.ordersDone())
                .withStyle(company.style())
                .withTreasury(treasury(company))
                .withShip(company.shipTier())
                .withActivities(new S2CCompany.Activities(company.weekValue(CompanyOrder.week()),
                        Companies.get(server).place(company),
                        com.velvarix.sea.SeaIslands.heldBy(server, company.name())));
    }

    /**
     * The Treasury view sent to the client — buffs as seconds left, plus the
     * reputation tier and the ledger.
     */
    private static S2CCompany.Treasury treasury(Company company) {
        ClanReputation tier = company.reputationTier();
        ClanReputation next = tier.next();
        java.util.List<S2CCompany.Buff> buffs = new java.util.ArrayList<>();
        long now = System.currentTimeMillis();
        for (ClanBuff buff : ClanBuff.values()) {
            // The clamp keeps an expired buff at zero instead of a negative count; integer
            // division drops partial seconds, so 1999 ms left shows as 1.
            long left = Math.max(0, company.buffUntil(buff) - now) / 1000L;
            buffs.add(new S2CCompany.Buff(buff.id(), left));
        }
        java.util.List<S2CCompany.Ledger> ledger = new java.util.ArrayList<>();
        for (Company.LedgerEntry e : company.ledger()) {
            ledger.add(new S2CCompany.Ledger(e.at(), e.who(), e.amount(), e.why()));
        }
        return new S2CCompany.Treasury(company.reputation(), tier.ordinal(),
                next == null ? 0 : next.needed(), company.memberCap(), company.taxPercent(),
                tier.stipend(), buffs, ledger);
    }
}
