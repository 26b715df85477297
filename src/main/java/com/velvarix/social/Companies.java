/*
 * Keeps every company of a world in saved data, indexed two ways: byId maps a company id to its
 * Company and byMember maps each member's UUID to that id, and each membership change updates both
 * maps together. Player actions such as create, invite, join, request, accept, kick and leave
 * check membership and rights in a fixed order. They return a Result code on the first failed
 * check, and only after all checks pass do they change state, mark the data dirty and push updates
 * to the affected online players. Catches, broken camps and felled wardens feed reputation,
 * experience and matching open orders, and a completed order pays both the treasury and the online
 * members. weekly settles last week's contest once and pays each company's reputation-tier
 * stipend, while load and save round-trip the companies and the last settled contest week through
 * NBT.
 */
package com.velvarix.social;

import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.AppearanceSync;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.Rarity;
import com.velvarix.fishing.FishingManager;
import com.velvarix.server.TestEconomy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.saveddata.SavedData;

/** All clans in the world. Saved as world data; a player belongs to at most one. */
public class Companies extends SavedData {
    /**
     * Key under which the level's data storage holds this object; get passes load and the
     * no-argument constructor alongside it.
     */
    private static final String NAME = "velvarix_companies";
    /**
     * Bounds on the trimmed name length that nameValid enforces, inclusive on both ends: 3 and 12
     * characters pass, 2 and 13 fail.
     */
    public static final int NAME_MIN = 3;
    public static final int NAME_MAX = 12;

    /**
     * Primary store of companies, keyed by their random UUID; all(), standings, clearPending and
     * save iterate its values.
     */
    private final Map<UUID, Company> byId = new HashMap<>();
    /**
     * Reverse index from member UUID to company id, so of() is two map lookups rather than a scan.
     * Every place that adds or removes a member updates this map in the same step, or of() and the
     * company's own member list would disagree.
     */
    private final Map<UUID, UUID> byMember = new HashMap<>();

    /**
     * Fetches the instance from the data storage of the level returned by the first call. The
     * first time it is asked for under NAME it is built by load from saved NBT, or by the
     * constructor when nothing is saved yet.
     */
    public static Companies get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(Companies::load, Companies::new, NAME);
    }

    /**
     * Resolves through byMember and then byId; null means the player is in no company, and every
     * action below treats a null result as "not a member".
     */
    public Company of(UUID player) {
        UUID id = byMember.get(player);
        return id == null ? null : byId.get(id);
    }

    public Company of(ServerPlayer player) {
        return of(player.m_20148_());
    }

    /**
     * Linear scan with case-insensitive matching, so "Tide" and "TIDE" find the same company. The
     * argument is compared as given, with no trimming, and null is returned when nothing matches.
     */
    public Company byName(String name) {
        for (Company c : byId.values()) if (c.name().equalsIgnoreCase(name)) return c;
        return null;
    }

    /**
     * Returns a new list, so sorting it leaves byId untouched. Order is level descending, with
     * ties broken by case-insensitive name: level 5 "Bass", level 5 "anchor" and level 3 "Carp"
     * sort as anchor, Bass, Carp.
     */
    public List<Company> all() {
        List<Company> out = new ArrayList<>(byId.values());
        out.sort((a, b) -> {
            int byLevel = Integer.compare(b.level(), a.level());
            return byLevel != 0 ? byLevel : a.name().compareToIgnoreCase(b.name());
        });
        return out;
    }

    /**
     * Outcome codes of the player actions. Several are reused beyond their literal name: pay
     * answers NOT_INVITED for an offline payee and FULL for a failed draw, deposit answers NO_SUCH
     * for a bad amount, and request answers REQUESTED rather than OK.
     */
    public enum Result {
        OK,
        ALREADY_IN,
        NOT_IN,
        NAME_TAKEN,
        NAME_BAD,
        NOT_CAPTAIN,
        FULL,
        NOT_INVITED,
        NO_SUCH,
        TARGET_IN,
        REQUESTED,
        NO_RIGHTS,
        NO_MONEY
    }

    /* ---- creation & membership ---- */

    /** The price of a fresh company. */
    public static final long CREATE_COST = 30_000L;

    /**
     * Checks the trimmed form, which is also what create stores. For example, "  Reel-O'Hara  "
     * trims to 11 characters of letters, a hyphen and an apostrophe, so it passes; "Fish!" fails
     * on the "!", and "ab" fails on length.
     */
    public static boolean nameValid(String name) {
        if (name == null) return false;
        String trimmed = name.trim();
        if (trimmed.length() < NAME_MIN || trimmed.length() > NAME_MAX) return false;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII. Apart
            // from those, only a plain space, an apostrophe and a hyphen pass, so inner spaces are
            // allowed but tabs are not.
            if (!Character.isLetterOrDigit(c) && c != ' ' && c != '\'' && c != '-') return false;
        }
        return true;
    }

    /**
     * Founding a clan costs {@value CREATE_COST} coins, unless the founder is an
     * operator.
     */
    public Result create(ServerPlayer captain, String name) {
        // The checks run before any coins move, so a player who is already in a company, or who
        // gives a bad or taken name, never pays.
        if (of(captain) != null) return Result.ALREADY_IN;
        if (!nameValid(name)) return Result.NAME_BAD;
        // Uniqueness goes through byName, so it ignores case: an existing "Tide" blocks "TIDE".
        if (byName(name.trim()) != null) return Result.NAME_TAKEN;

        PlayerProgress purse = FCCapabilities.get(captain);
        // Players who pass the level-2 permission check skip the fee. Everyone else must be able
        // to spend CREATE_COST, or gets NO_MONEY and no company is made.
        if (!captain.m_20310_(2)) {
            if (!purse.spendCoins(CREATE_COST)) return Result.NO_MONEY;
            // The purse is re-synced to the client only on the branch where coins were actually
            // spent.
            FCCapabilities.sync(captain, purse);
        }

        // The id is a fresh random UUID, independent of the name, so the map keys never depend on
        // what the company is called.
        Company company = new Company(UUID.randomUUID(), name.trim(), captain.m_20148_(),
                captain.m_36316_().getName());
        byId.put(company.id(), company);
        byMember.put(captain.m_20148_(), company.id());
        // The founder may still hold requests or invitations at other companies; these are dropped
        // so that no other company can later add someone who is already a member here.
        clearPending(captain.m_20148_(), company);
        // Marks the data dirty so the storage writes it on the next save; every path that changes
        // state does the same.
        m_77762_();
        CompanySync.push(captain);
        return Result.OK;
    }

    /**
     * Requires the inviter to be a member who passes manages, the company to have room, and the
     * target to be in no company, in that order. The invitation is then stored on the Company.
     */
    public Result invite(ServerPlayer captain, ServerPlayer target) {
        Company company = of(captain);
        if (company == null) return Result.NOT_IN;
        if (!company.manages(captain.m_20148_())) return Result.NO_RIGHTS;
        if (company.full()) return Result.FULL;
        if (of(target) != null) return Result.TARGET_IN;

        company.invite(target.m_20148_());
        m_77762_();
        // announce only reaches current members, so the target, who is not one yet, is pushed
        // separately and also gets the chat line.
        announce(captain.f_8924_, company);
        CompanySync.push(target);
        target.m_213846_(Component.m_237110_("company.velvarix.invited",
                Component.m_237113_(company.name()).m_130940_(ChatFormatting.AQUA),
                captain.m_36316_().getName()).m_130940_(ChatFormatting.GOLD));
        return Result.OK;
    }

    /**
     * Without an invitation, join falls through to request, so one command either joins or files
     * an application, and the caller then sees REQUESTED instead of OK.
     */
    public Result join(ServerPlayer player, String name) {
        if (of(player) != null) return Result.ALREADY_IN;
        Company company = byName(name);
        if (company == null) return Result.NO_SUCH;
        if (!company.isInvited(player.m_20148_())) {
            return request(player, company);
        }
        // The capacity check comes after the invitation check: an invited player facing a full
        // company gets FULL, while an uninvited one goes to request, which checks FULL itself.
        if (company.full()) return Result.FULL;

        // The Company and byMember are updated together so that of() and members() agree.
        company.add(player.m_20148_(), player.m_36316_().getName());
        byMember.put(player.m_20148_(), company.id());
        clearPending(player.m_20148_(), company);
        CompanySync.push(player);
        m_77762_();
        broadcast(player.f_8924_, company, Component.m_237110_("company.velvarix.joined",
                player.m_36316_().getName()).m_130940_(ChatFormatting.GREEN));
        announce(player.f_8924_, company);
        return Result.OK;
    }

    /** Remove this player from every other pending list and invitation. */
    private void clearPending(UUID player, Company except) {
        // Compares companies by reference and skips the one being joined, leaving its own entries
        // as they are; every other company drops this player's request and invitation.
        for (Company c : byId.values()) {
            if (c == except) continue;
            c.dropRequest(player);
            c.withdrawInvite(player);
        }
    }

    /** Find a pending applicant of {@code company} by name. */
    private UUID requester(Company company, String playerName) {
        // A null name becomes an empty string. Only the input is trimmed, and the stored applicant
        // names are compared ignoring case.
        String wanted = playerName == null ? "" : playerName.trim();
        for (Map.Entry<UUID, String> entry : company.requests().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(wanted)) return entry.getKey();
        }
        return null;
    }

    /**
     * Reached from both join and requestByName. An invited player is sent straight to join, and
     * join only comes back here when the player is not invited, so the two calls cannot recurse
     * into each other.
     */
    public Result request(ServerPlayer player, Company company) {
        if (of(player) != null) return Result.ALREADY_IN;
        if (company.isInvited(player.m_20148_())) return join(player, company.name());
        if (company.full()) return Result.FULL;

        // The request is stored keyed by UUID together with the player's current name, which
        // accept and decline later match against.
        company.request(player.m_20148_(), player.m_36316_().getName());
        m_77762_();
        // Tell the online members who can answer it.
        for (ServerPlayer captain : online(player.f_8924_, company)) {
            if (!company.manages(captain.m_20148_())) continue;
            captain.m_213846_(Component.m_237110_("company.velvarix.request_arrived",
                    player.m_36316_().getName()).m_130940_(ChatFormatting.GOLD));
            CompanySync.push(captain);
        }
        CompanySync.push(player);
        return Result.REQUESTED;
    }

    /** Ask to join a company by name. */
    public Result requestByName(ServerPlayer player, String name) {
        // A null name becomes an empty string before the lookup, so it reports NO_SUCH unless some
        // company's name is empty.
        Company company = byName(name == null ? "" : name.trim());
        if (company == null) return Result.NO_SUCH;
        return request(player, company);
    }

    /**
     * The company comes from the caller's own membership, so a manager can only answer
     * applications to their own company.
     */
    public Result accept(ServerPlayer captain, String playerName) {
        Company company = of(captain);
        if (company == null) return Result.NOT_IN;
        if (!company.manages(captain.m_20148_())) return Result.NO_RIGHTS;

        UUID who = requester(company, playerName);
        if (who == null) return Result.NO_SUCH;
        // An applicant who has joined another company since asking has the stale request dropped
        // and saved, and the caller sees TARGET_IN.
        if (of(who) != null) {
            company.dropRequest(who);
            m_77762_();
            CompanySync.push(captain);
            return Result.TARGET_IN;
        }
        // When the company is full the request stays pending, so it can still be accepted once a
        // slot opens.
        if (company.full()) return Result.FULL;

        // The name is read from the stored request, so the join message works even when the
        // applicant is offline.
        String whoName = company.requests().get(who);
        company.add(who, whoName);
        byMember.put(who, company.id());
        clearPending(who, company);
        m_77762_();

        broadcast(captain.f_8924_, company, Component.m_237110_(
                "company.velvarix.joined", whoName).m_130940_(ChatFormatting.GREEN));
        announce(captain.f_8924_, company);
        // The new member may be offline; the acceptance message and the sync reach them only if
        // they are connected.
        ServerPlayer joined = captain.f_8924_.m_6846_().m_11259_(who);
        if (joined != null) {
            joined.m_213846_(Component.m_237110_("company.velvarix.request_accepted",
                    company.name()).m_130940_(ChatFormatting.GREEN));
            CompanySync.push(joined);
        }
        CompanySync.push(captain);
        return Result.OK;
    }

    /**
     * Drops the named applicant's request. Unlike accept, it does not check whether the applicant
     * has since joined another company.
     */
    public Result decline(ServerPlayer captain, String playerName) {
        Company company = of(captain);
        if (company == null) return Result.NOT_IN;
        if (!company.manages(captain.m_20148_())) return Result.NO_RIGHTS;

        UUID who = requester(company, playerName);
        if (who == null) return Result.NO_SUCH;
        company.dropRequest(who);
        m_77762_();

        ServerPlayer asked = captain.f_8924_.m_6846_().m_11259_(who);
        if (asked != null) {
            asked.m_213846_(Component.m_237110_("company.velvarix.request_declined",
                    company.name()).m_130940_(ChatFormatting.GRAY));
            CompanySync.push(asked);
        }
        CompanySync.push(captain);
        return Result.OK;
    }

    /** Find a member of {@code company} by name, online or not. */
    private static UUID memberNamed(Company company, String playerName) {
        // Same name matching as requester, but over current members; the member may be offline.
        String wanted = playerName == null ? "" : playerName.trim();
        for (Map.Entry<UUID, String> entry : company.members().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(wanted)) return entry.getKey();
        }
        return null;
    }

    /**
     * Expel a member. Only a managing member ranked strictly above the target
     * may do it.
     */
    public Result kick(ServerPlayer by, String playerName) {
        Company company = of(by);
        if (company == null) return Result.NOT_IN;

        UUID who = memberNamed(company, playerName);
        // Naming oneself is reported as NO_SUCH, so a member cannot kick themself.
        if (who == null || who.equals(by.m_20148_())) return Result.NO_SUCH;
        // Strictly above the target: an officer may never expel another officer.
        if (company.role(by.m_20148_()) <= company.role(who)) return Result.NO_RIGHTS;
        // Both checks must pass. The kicker needs a role value strictly greater than the target's
        // and must also pass manages, so a higher role without that right is still refused.
        if (!company.manages(by.m_20148_())) return Result.NO_RIGHTS;

        String whoName = company.members().get(who);
        // The member is removed from the Company and from byMember together. The company is never
        // emptied here, because the kicker stays a member.
        company.remove(who);
        byMember.remove(who);
        m_77762_();

        broadcast(by.f_8924_, company, Component.m_237110_("company.velvarix.kicked",
                whoName, by.m_36316_().getName()).m_130940_(ChatFormatting.GRAY));
        ServerPlayer gone = by.f_8924_.m_6846_().m_11259_(who);
        // Only a connected target gets the notice and the refreshed tag, rank and company view.
        if (gone != null) {
            gone.m_213846_(Component.m_237110_("company.velvarix.you_were_kicked",
                    company.name()).m_130940_(ChatFormatting.RED));
            // Out of the company means out of its tag, taskbar and chat badge.
            CompanySync.push(gone);
            AppearanceSync.broadcast(gone);
            Ranks.refresh(gone);
        }
        announce(by.f_8924_, company);
        return Result.OK;
    }

    /** Captain promotes or demotes an officer. */
    public Result setOfficer(ServerPlayer by, String playerName, boolean officer) {
        Company company = of(by);
        if (company == null) return Result.NOT_IN;
        // Only the member whose role value is 2 may do this. The target may be any other member,
        // and the change itself is left to Company.setOfficer.
        if (company.role(by.m_20148_()) != 2) return Result.NOT_CAPTAIN;

        UUID who = memberNamed(company, playerName);
        if (who == null || who.equals(by.m_20148_())) return Result.NO_SUCH;

        company.setOfficer(who, officer);
        m_77762_();
        broadcast(by.f_8924_, company, Component.m_237110_(
                officer ? "company.velvarix.made_officer" : "company.velvarix.unmade_officer",
                company.members().get(who)).m_130940_(ChatFormatting.AQUA));
        announce(by.f_8924_, company);
        return Result.OK;
    }

    /** Captain hands leadership to another member. */
    public Result transfer(ServerPlayer by, String playerName) {
        Company company = of(by);
        if (company == null) return Result.NOT_IN;
        // Captain-only, as in setOfficer; the swap of roles happens in Company.promote, and this
        // method only checks, saves and tells the crew.
        if (company.role(by.m_20148_()) != 2) return Result.NOT_CAPTAIN;

        UUID who = memberNamed(company, playerName);
        if (who == null || who.equals(by.m_20148_())) return Result.NO_SUCH;

        company.promote(who);
        m_77762_();
        broadcast(by.f_8924_, company, Component.m_237110_(
                "company.velvarix.new_captain", company.members().get(who)).m_130940_(ChatFormatting.GOLD));
        announce(by.f_8924_, company);
        return Result.OK;
    }

    public Result refuse(ServerPlayer player, String name) {
        // Lets a player turn down an invitation by company name; a company that exists but never
        // invited them gives NOT_INVITED.
        Company company = byName(name == null ? "" : name.trim());
        if (company == null) return Result.NO_SUCH;
        if (!company.isInvited(player.m_20148_())) return Result.NOT_INVITED;

        company.withdrawInvite(player.m_20148_());
        m_77762_();
        CompanySync.push(player);
        return Result.OK;
    }

    /** Remove a player's membership, requests and invitations from every company. */
    public void forget(UUID player) {
        // Works from a UUID alone, with no ServerPlayer, so it pushes no sync and sends no
        // message.
        UUID id = byMember.remove(player);
        Company company = id == null ? null : byId.get(id);
        if (company != null) {
            company.remove(player);
            // A company left with no members is deleted, so it is neither saved nor listed; load
            // skips empty companies as well.
            if (company.members().isEmpty()) byId.remove(company.id());
        }
        // Runs over the companies that remain after any deletion and clears the player's requests
        // and invitations everywhere.
        for (Company c : byId.values()) {
            c.dropRequest(player);
            c.withdrawInvite(player);
        }
        // Marks dirty unconditionally, even when the player had no membership and no pending
        // entries.
        m_77762_();
    }

    /**
     * Any member may leave, including the one with role 2, since no role is checked. If others
     * remain they are told and synced, and the leaver is pushed last so their own view shows no
     * company.
     */
    public Result leave(ServerPlayer player) {
        Company company = of(player);
        if (company == null) return Result.NOT_IN;

        company.remove(player.m_20148_());
        byMember.remove(player.m_20148_());
        if (company.members().isEmpty()) {
            // The last member leaving disbands the company.
            byId.remove(company.id());
        } else {
            broadcast(player.f_8924_, company, Component.m_237110_(
                    "company.velvarix.left", player.m_36316_().getName()).m_130940_(ChatFormatting.GRAY));
            announce(player.f_8924_, company);
        }
        m_77762_();
        CompanySync.push(player);
        return Result.OK;
    }

    /* ---- progress ---- */

    /** Move coins from the depositor's purse into the common account. */
    public Result deposit(ServerPlayer player, long amount) {
        Company company = of(player);
        if (company == null) return Result.NOT_IN;

        PlayerProgress progress = FCCapabilities.get(player);
        // A non-positive amount or too few coins gives NO_SUCH. Every member is then checked
        // against the test economy before anything is spent, so a refusal leaves the player's
        // coins untouched.
        if (amount <= 0 || progress.coins() < amount) return Result.NO_SUCH;
        // Refused without draining the player if the test economy keeps them apart
        // from any member.
        for (UUID member : company.members().keySet()) {
            if (TestEconomy.apart(member, player.m_20148_())) {
                TestEconomy.refuse(player);
                return Result.NO_RIGHTS;
            }
        }
        progress.spendCoins(amount);
        company.deposit(amount);
        company.log(player.m_36316_().getName(), amount, "deposit");
        // freshDeposit returns how much of this deposit counts toward a DEPOSIT order, and only a
        // positive result feeds that order.
        long fresh = company.freshDeposit(amount);
        if (fresh > 0) order(player.f_8924_, company, CompanyOrder.Kind.DEPOSIT, fresh);
        m_77762_();
        broadcast(player.f_8924_, company, Component.m_237110_("company.velvarix.deposited",
                player.m_36316_().getName(), amount).m_130940_(ChatFormatting.GOLD));
        announce(player.f_8924_, company);
        return Result.OK;
    }

    /** A catch with no rarity bonus and no crewmate beside. */
    public void onCatch(ServerPlayer player, long value) {
        // Forwards with rarity ordinal 0 and together false, so this form never advances a
        // TOGETHER order.
        onCatch(player, value, 0, false);
    }

    /**
     * A catch, with everything the clan wants to know about it: how good the fish
     * was, and whether the player fished alongside another member.
     */
    public void onCatch(ServerPlayer player, long value, int rarityOrdinal, boolean together) {
        // Players outside any company are ignored. Each catch is counted and its value is added to
        // the week's total, which standings and the contest rank by.
        Company company = of(player);
        if (company == null) return;

        company.countCatch();
        company.addWeekValue(value);
        // Epic and rarer fish earn the company reputation.
        if (rarityOrdinal >= Rarity.MYTHIC.ordinal()) reputation(player.f_8924_, company, 15);
        else if (rarityOrdinal >= Rarity.LEGENDARY.ordinal()) reputation(player.f_8924_, company, 6);
        else if (rarityOrdinal >= Rarity.EPIC.ordinal()) reputation(player.f_8924_, company, 2);
        // Experience is value / 60 with integer division, floored at 1: a 150-coin catch gives 2
        // and a 30-coin catch gives 1. The rarity chain above tests the highest tier first, so
        // only one of 15, 6 or 2 reputation applies.
        award(player.f_8924_, company, Math.max(1, value / 60));
        // Every catch advances FISH by one and VALUE by the catch value, while RARE and TOGETHER
        // advance only when their condition holds. Several orders may complete from one catch, and
        // each pays out on its own.
        order(player.f_8924_, company, CompanyOrder.Kind.FISH, 1);
        order(player.f_8924_, company, CompanyOrder.Kind.VALUE, value);
        if (rarityOrdinal >= Rarity.RARE.ordinal()) order(player.f_8924_, company, CompanyOrder.Kind.RARE, 1);
        if (together) order(player.f_8924_, company, CompanyOrder.Kind.TOGETHER, 1);
        m_77762_();
    }

    /** Is another member of {@code player}'s clan within 48 blocks, also at their rod? */
    public boolean crewmateBeside(ServerPlayer player) {
        // Only connected members count, and they must be in the same level object, compared by
        // reference. The first one found with an active fishing session returns true.
        Company company = of(player);
        if (company == null) return false;
        for (ServerPlayer other : online(player.f_8924_, company)) {
            if (other == player) continue;
            if (other.m_9236_() != player.m_9236_()) continue;
            // The distance is compared squared, so 48 blocks becomes 48 * 48 = 2304 and no square
            // root is needed.
            if (other.m_20280_(player) > 48.0 * 48.0) continue;
            if (FishingManager.sessionOf(other) != null) return true;
        }
        return false;
    }

    /** Add to the matching open order; when one is filled, pay the clan. */
    private void order(MinecraftServer server, Company company, CompanyOrder.Kind kind, long amount) {
        // Every open order of the matching kind receives the amount, so two open FISH orders both
        // advance from one catch. A true result from add is treated as that order being completed.
        for (CompanyOrder order : company.orders()) {
            if (order.kind() != kind || order.done()) continue;
            if (!order.add(amount)) continue;

            // The reward depends on the company level through the kind. It goes into the treasury
            // and is logged with an empty actor name, and the company also gains 120 + 10 per
            // level in reputation, for example 170 at level 5.
            long reward = kind.reward(company.level());
            company.deposit(reward);
            company.log("", reward, "order");
            company.countOrder();
            reputation(server, company, 120 + company.level() * 10L);

            // Every online member also gets a share of at least 50 coins.
            List<ServerPlayer> crew = online(server, company);
            // Each online member gets reward divided by the number online, but at least 50, paid
            // in addition to the treasury deposit. With a reward of 1000 and 3 online each gets
            // 333, and with 30 online the 33 is raised to 50; if nobody is online, no shares are
            // paid.
            long each = crew.isEmpty() ? 0 : Math.max(50, reward / crew.size());
            for (ServerPlayer member : crew) {
                PlayerProgress progress = FCCapabilities.get(member);
                progress.addCoins(each);
                FCCapabilities.sync(member, progress);
                FeedKind.SOCIAL.send(member, Component.m_237110_("order.velvarix.done_feed",
                        Component.m_237115_(kind.translationKey()), each));
                member.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.2f);
            }
            broadcast(server, company, Component.m_237110_("order.velvarix.done",
                    Component.m_237115_(kind.translationKey()), reward, each)
                    .m_130940_(ChatFormatting.GOLD));
            // Completion also grants 400 + 60 per level in experience, for example 700 at level 5,
            // using the level read when the argument is evaluated.
            award(server, company, 400 + company.level() * 60L);
            announce(server, company);
        }
    }

    /** A member broke a camp. */
    public void onCampBroken(ServerPlayer player) {
        // Each broken camp adds 15 reputation and 260 experience, and advances any open CAMPS
        // order by one.
        Company company = of(player);
        if (company == null) return;
        company.countCamp();
        reputation(player.f_8924_, company, 15);
        award(player.f_8924_, company, 260);
        order(player.f_8924_, company, CompanyOrder.Kind.CAMPS, 1);
        m_77762_();
    }

    /** A member felled a warden. */
    public void onWardenFelled(ServerPlayer player) {
        // A felled warden adds 250 reputation and 1400 experience but advances no order.
        Company company = of(player);
        if (company == null) return;
        company.countWarden();
        reputation(player.f_8924_, company, 250);
        award(player.f_8924_, company, 1400);
        m_77762_();
    }

    /** Add reputation and announce it when a new tier is reached. */
    public void reputation(MinecraftServer server, Company company, long amount) {
        // addReputation returns the tier just reached, or null when no tier was crossed; only a
        // crossing triggers the broadcast, the sound and the re-sync.
        ClanReputation reached = company.addReputation(amount);
        // A zero or negative amount does not mark dirty here, so callers that change other state
        // mark it themselves.
        if (amount > 0) m_77762_();
        if (reached == null) return;
        // The message shows the tier name in its tint, its member cap and its sale bonus as a
        // whole percent; Math.round turns 0.125 * 100 = 12.5 into 13.
        broadcast(server, company, Component.m_237110_("company.velvarix.rep_up",
                Component.m_237115_(reached.translationKey()).m_130938_(s -> s.m_178520_(reached.tint())),
                reached.memberCap(), Math.round(reached.saleBonus() * 100)).m_130940_(ChatFormatting.GOLD));
        for (ServerPlayer member : online(server, company)) {
            member.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.6f, 1f);
        }
        announce(server, company);
    }

    /**
     * Take the company's cut of a sale into the treasury.
     *
     * @return the coins paid to the treasury
     */
    public long taxSale(ServerPlayer player, long total) {
        Company company = of(player);
        // No company, a non-positive rate or a non-positive total each return 0 and change
        // nothing.
        if (company == null || company.taxPercent() <= 0 || total <= 0) return 0;
        // Integer percent with truncation: a sale of 1,234 coins at 7% gives 8,638 / 100 = 86.
        // Small sales can round down to 0 and are then skipped.
        long tax = total * company.taxPercent() / 100L;
        if (tax <= 0) return 0;

        // The tax is only credited to the treasury here, and the return value is the amount
        // credited.
        company.deposit(tax);
        company.log(player.m_36316_().getName(), tax, "tax");
        m_77762_();
        return tax;
    }

    /* ---- treasury ---- */

    /** The most a non-captain may take from the treasury in one draw. */
    public static final long OFFICER_WITHDRAW_MAX = 25_000L;

    /** Withdraw to one's own purse. */
    public Result withdraw(ServerPlayer by, long amount) {
        // Routes through pay with oneself as payee, so a withdrawal obeys the same rights, officer
        // cap and online check; the log entry reads "withdraw" because actor and payee match.
        return pay(by, by.m_36316_().getName(), amount);
    }

    /**
     * Pay an online member out of the treasury. The captain may pay without limit;
     * an officer not more than {@link #OFFICER_WITHDRAW_MAX} in one draw.
     */
    public Result pay(ServerPlayer by, String memberName, long amount) {
        Company company = of(by);
        if (company == null) return Result.NOT_IN;
        if (!company.manages(by.m_20148_())) return Result.NO_RIGHTS;
        // The cap applies to anyone who passes manages but whose role value is not 2: a draw of
        // 25,000 is allowed and one of 25,001 is refused.
        if (company.role(by.m_20148_()) != 2 && amount > OFFICER_WITHDRAW_MAX) {
            return Result.NO_RIGHTS;
        }

        UUID who = memberNamed(company, memberName);
        if (who == null) return Result.NO_SUCH;
        // You can only be paid if you are here to take it.
        ServerPlayer target = by.f_8924_.m_6846_().m_11259_(who);
        // An offline payee gets NOT_INVITED, and the treasury is not touched.
        if (target == null) return Result.NOT_INVITED;

        // A zero or negative amount is rejected before company.withdraw is tried, and a withdraw
        // that returns false also reports FULL.
        if (amount <= 0 || !company.withdraw(amount)) return Result.FULL;
        company.noteWithdrawn(amount);
        String whoName = company.members().get(who);
        // The log stores the amount as negative, with "pay:" plus the payee's name when the payee
        // is someone other than the actor.
        company.log(by.m_36316_().getName(), -amount, who.equals(by.m_20148_()) ? "withdraw" : "pay:" + whoName);
        m_77762_();

        PlayerProgress progress = FCCapabilities.get(target);
        // The payee is credited with receiveCoins, whereas order payouts use addCoins.
        progress.receiveCoins(amount);
        FCCapabilities.sync(target, progress);

        broadcast(by.f_8924_, company, Component.m_237110_("company.velvarix.paid",
                by.m_36316_().getName(), amount, whoName).m_130940_(ChatFormatting.GOLD));
        announce(by.f_8924_, company);
        return Result.OK;
    }

    /** The captain sets the take-rate applied to members' sales. */
    public Result setTax(ServerPlayer by, int percent) {
        Company company = of(by);
        if (company == null) return Result.NOT_IN;
        // Captain-only. The percent is passed on as given, and the broadcast reads back
        // company.taxPercent(), so members see whatever setTaxPercent stored.
        if (company.role(by.m_20148_()) != 2) return Result.NOT_CAPTAIN;

        company.setTaxPercent(percent);
        m_77762_();
        broadcast(by.f_8924_, company, Component.m_237110_("company.velvarix.tax_set",
                company.taxPercent()).m_130940_(ChatFormatting.AQUA));
        announce(by.f_8924_, company);
        return Result.OK;
    }

    /* ---- buffs ---- */

    /** Spend the treasury on a buff, stacking on its current expiry. */
    public Result buyBuff(ServerPlayer by, ClanBuff buff) {
        Company company = of(by);
        if (company == null) return Result.NOT_IN;
        // A short treasury reports FULL, and the buff is extended only after the price has been
        // withdrawn.
        if (!company.manages(by.m_20148_())) return Result.NO_RIGHTS;

        if (!company.withdraw(buff.price())) return Result.FULL;
        company.extendBuff(buff);
        // The log stores the price as negative, tagged with the buff's id.
        company.log(by.m_36316_().getName(), -buff.price(), "buff:" + buff.id());
        m_77762_();
        broadcast(by.f_8924_, company, Component.m_237110_("company.velvarix.buff_bought",
                by.m_36316_().getName(), Component.m_237115_(buff.translationKey())).m_130940_(ChatFormatting.GREEN));
        for (ServerPlayer member : online(by.f_8924_, company)) {
            member.m_6330_(SoundEvents.f_11739_, SoundSource.PLAYERS, 0.5f, 1.4f);
        }
        announce(by.f_8924_, company);
        return Result.OK;
    }

    /* ---- contest ---- */

    /** What the first three places take, in coins and standing. */
    public static final long[] CONTEST_COINS = {15_000L, 8_000L, 4_000L};
    /**
     * Indexed by place minus one and parallel to CONTEST_COINS: first place takes 15,000 coins and
     * 400 reputation, third place 4,000 coins and 150.
     */
    public static final long[] CONTEST_REPUTATION = {400L, 250L, 150L};

    /** Last week the contest was settled for. */
    private long contestWeek = -1;

    /** The week's standings, biggest take first. */
    public List<Company> standings(long week) {
        List<Company> out = new ArrayList<>();
        // Only companies with a positive value for that week are ranked, so a company with no
        // catches is absent rather than last.
        for (Company company : byId.values()) {
            if (company.weekValue(week) > 0) out.add(company);
        }
        // Negating the comparison sorts the highest value first; ties keep their relative order
        // from the map's iteration, since List.sort is stable.
        out.sort((a, b) -> -Long.compare(a.weekValue(week), b.weekValue(week)));
        return out;
    }

    /** Where a company stands this very week, or 0 if it has caught nothing yet. */
    public int place(Company company) {
        // Rebuilds and sorts the whole table on each call. The result is 1-based: the top company
        // gets 1 and an unranked one gets 0.
        long week = CompanyOrder.week();
        List<Company> table = standings(week);
        int index = table.indexOf(company);
        return index < 0 ? 0 : index + 1;
    }

    /** Rewards the top three of the week just ended, at most once per week. */
    private void contest(MinecraftServer server, long week) {
        // contestWeek guards against paying twice, so a second call in the same week returns at
        // once.
        if (contestWeek == week) return;
        // -1 is the default, and also what load uses when the key is missing. In that case the
        // week is only stored and nothing is paid, since no earlier week was ever recorded.
        boolean first = contestWeek < 0;
        contestWeek = week;
        m_77762_();
        if (first) return; // the first run only records the week

        // Ranks the previous week, not the current one; with fewer than three ranked companies,
        // fewer prizes are paid.
        List<Company> table = standings(week - 1);
        for (int i = 0; i < Math.min(3, table.size()); i++) {
            Company company = table.get(i);
            company.deposit(CONTEST_COINS[i]);
            company.log("", CONTEST_COINS[i], "contest:" + (i + 1));
            reputation(server, company, CONTEST_REPUTATION[i]);

            Component line = Component.m_237110_("company.velvarix.contest.won", i + 1,
                    company.name(), Units.grouped(company.weekValue(week - 1)),
                    Units.grouped(CONTEST_COINS[i]), CONTEST_REPUTATION[i])
                    .m_130940_(ChatFormatting.GOLD);
            // The win goes to every connected player through the ALERT feed, not only to the
            // members.
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                FeedKind.ALERT.send(player, line);
            }
            announce(server, company);
        }
    }

    /** The new week begins: the contest is settled and each company gets its stipend. */
    public void weekly(MinecraftServer server) {
        // Runs contest first so the week just ended is paid before this week's stipends;
        // contestWeek keeps repeat calls from paying again.
        long week = CompanyOrder.week();
        // Decide the week that just ended before anything else this week builds on.
        contest(server, week);
        boolean changed = false;
        for (Company company : byId.values()) {
            // Each company's stipendWeek limits its stipend to once per week, however often weekly
            // runs.
            if (company.stipendWeek() == week) continue;
            // A company seen for the first time only records the week and is paid from the next
            // week on; a tier with no stipend also records the week but pays nothing.
            boolean first = company.stipendWeek() < 0;
            company.setStipendWeek(week);
            changed = true;
            long stipend = company.reputationTier().stipend();
            if (first || stipend <= 0) continue;

            company.deposit(stipend);
            company.log("", stipend, "stipend");
            broadcast(server, company, Component.m_237110_("company.velvarix.stipend",
                    stipend, Component.m_237115_(company.reputationTier().translationKey()))
                    .m_130940_(ChatFormatting.GOLD));
            announce(server, company);
        }
        // Marks dirty only when some company's stipendWeek moved; contest marks dirty on its own
        // when it runs.
        if (changed) m_77762_();
    }

    /** Award company experience from outside and save. */
    public void grant(MinecraftServer server, Company company, long amount) {
        // Entry for callers outside this class; unlike the private award, it marks the data dirty.
        award(server, company, amount);
        m_77762_();
    }

    private void award(MinecraftServer server, Company company, long amount) {
        // company.award returns the number of levels gained. A level-up sends one message with the
        // new level, and a perk is announced only when its level equals the level now reached.
        int gained = company.award(amount);
        if (gained <= 0) return;
        CompanyPerk perk = company.perk();
        broadcast(server, company, Component.m_237110_("company.velvarix.level_up", company.level())
                .m_130940_(ChatFormatting.GOLD));
        if (perk != null && perk.level() == company.level()) {
            broadcast(server, company, Component.m_237110_("company.velvarix.perk_unlocked",
                    Component.m_237115_(perk.translationKey())).m_130940_(ChatFormatting.AQUA));
        }
    }

    /** Tell everyone online their company changed. */
    public void announce(MinecraftServer server, Company company) {
        // Accepts null, so a lookup result can be passed in directly.
        if (company == null) return;
        for (ServerPlayer member : online(server, company)) CompanySync.push(member);
    }

    /** Chat to every member online. */
    public void broadcast(MinecraftServer server, Company company, Component message) {
        // Prefixes the message with the company name in brackets, as in "[Tide] ..."; offline
        // members are skipped.
        Component line = Component.m_237113_("[" + company.name() + "] ")
                .m_130940_(ChatFormatting.DARK_AQUA)
                .m_7220_(message);
        for (UUID member : company.members().keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(member);
            if (player != null) player.m_213846_(line);
        }
    }

    public List<ServerPlayer> online(MinecraftServer server, Company company) {
        // Builds a new list of the connected members in the member map's iteration order, and
        // returns an empty list for a null company.
        List<ServerPlayer> out = new ArrayList<>();
        if (company == null) return out;
        for (UUID member : company.members().keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(member);
            if (player != null) out.add(player);
        }
        return out;
    }

    /** Re-send appearance and title to every connected member of a company. */
    public void restyle(MinecraftServer server, Company company) {
        // Re-sends appearance, rank and company data for each online member; offline members are
        // not touched.
        for (ServerPlayer member : online(server, company)) {
            AppearanceSync.broadcast(member);
            Ranks.refresh(member);
            CompanySync.push(member);
        }
    }

    /** The chat tag for a member, in the company's style. */
    public static Component styledTag(Company company, UUID owner) {
        return Prefixes.clanTag(company.name(), company.style(), owner);
    }

    /** Whether two players are in the same company. */
    public boolean sameCompany(ServerPlayer a, ServerPlayer b) {
        // Uses only a's company, so the result is false whenever a is in no company, even if b is
        // also in none.
        Company left = of(a);
        return left != null && left.has(b.m_20148_());
    }

    /* ---- persistence ---- */

    public static Companies load(CompoundTag tag) {
        // contestWeek falls back to -1 when the key is missing, so the next contest run only
        // records the week.
        Companies data = new Companies();
        data.contestWeek = tag.m_128441_("ContestWeek") ? tag.m_128454_("ContestWeek") : -1;
        // Type 10 is the NBT compound type, so only compound entries are read from the list.
        ListTag list = tag.m_128437_("Companies", 10);
        for (int i = 0; i < list.size(); i++) {
            Company company = Company.load(list.m_128728_(i));
            // Empty companies are dropped here, and byMember is rebuilt from each company's member
            // list because it is never written.
            if (company.members().isEmpty()) continue;
            data.byId.put(company.id(), company);
            for (UUID member : company.members().keySet()) data.byMember.put(member, company.id());
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes every company plus the last settled contest week; byMember is left out because
        // load rebuilds it.
        ListTag list = new ListTag();
        byId.values().forEach(company -> list.add(company.save()));
        tag.m_128365_("Companies", list);
        tag.m_128356_("ContestWeek", contestWeek);
        return tag;
    }
}
