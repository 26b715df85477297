/*
 * Keeps one clan's whole state — roster with captain, officers, invites and join requests; level
 * and XP; coffers, tax, ledger and a pool of withdrawn gold; reputation, timed buffs, weekly
 * orders and weekly value; banner style and flag — and turns it into an NBT CompoundTag and back.
 * Roles are worked out on demand from the members map, the captain field and the officer set, and
 * the mutators keep the captain out of the officer set. Weekly data is keyed to
 * CompanyOrder.week() and reset the first time it is touched in a new week. load rebuilds a clan
 * through the private constructor and must read members before it repairs the captain and filters
 * officers against them.
 */
package com.velvarix.social;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;

/** A clan. */
public final class Company {

    public static final int MAX_MEMBERS = 8;
    /** Upper bound on members. */
    public static final int MEMBERS_CEILING = 16;

    /** Treasury tax steps, in percent. */
    public static final int[] TAX_STEPS = {0, 2, 5, 10};

    /** The ledger keeps the recent tale, no more. */
    private static final int LEDGER_MAX = 30;

    /**
     * Ceiling for award: reaching it clears leftover XP, and xpToNext then reports 0, so
     * levelProgress shows a full bar.
     */
    public static final int MAX_LEVEL = 20;

    /**
     * With growth 1.55, the step from level 1 costs 4000, then round(4000 × 1.55) = 6200 for level
     * 2 and 9610 for level 3; xpFor switches to a gentler curve past level 10.
     */
    private static final long BASE_XP = 4_000L;
    private static final double XP_GROWTH = 1.55;

    private final UUID id;
    private String name;
    private UUID captain;
    /**
     * Values are display names; insertion order matters because when the captain leaves, or a
     * loaded captain is missing, the first remaining key becomes captain.
     */
    private final Map<UUID, String> members = new LinkedHashMap<>();
    /**
     * Invites and join requests are tracked apart; add clears the player from both.
     */
    private final Set<UUID> invited = new LinkedHashSet<>();
    private final Map<UUID, String> requests = new LinkedHashMap<>();

    private int level = 1;
    /**
     * Progress inside the current level, not a lifetime total: award subtracts each level's cost
     * as it goes.
     */
    private long xp;
    /**
     * Never negative through deposit, which floors at 0, or withdraw, which refuses an overdraft.
     */
    private long coffers;
    /** Ship upgrade tier 0..5. */
    private int shipTier;
    /** Fish the clan has landed. */
    private long fishLanded;
    /** Wildlife camps broken together. */
    private int campsBroken;
    /** Wardens brought down together. */
    private int wardensFelled;
    private long founded;

    /** 0xRRGGBB stamped on the clan's banners and marks. */
    private int styleColour = 0x6FD0DD;
    /** Second banner colour. */
    private int styleColour2 = 0xFFFFFF;
    /** Banner effect, 0..3. */
    private int styleEffect;
    /** Banner typeface; 0 is standard. */
    private int styleFont;
    /** Bit set of unlocked style options. */
    private int styleUnlocked;
    /** Style flag bits. */
    private int styleFlags;
    /** The clan's flag image. Null until set. */
    private byte[] flag;

    /**
     * Returns the stored array itself; setFlag stores the given array as is, while load keeps a
     * saved flag only when ClanFlag.valid accepts it.
     */
    public byte[] flag() { return flag; }
    public void setFlag(byte[] f) { this.flag = f; }
    /** The clan's reputation — see {@code ClanReputation}. */
    private long reputation;
    /** Treasury tax, percent. */
    private int taxPercent;
    /** Last week the stipend was drawn. -1 never. */
    private long stipendWeek = -1;
    /** One line of the book — when, who, how much and why. */
    public record LedgerEntry(long at, String who, long amount, String why) {}
    /**
     * Newest entry at the front: log pushes with addFirst and trims from the back down to
     * LEDGER_MAX.
     */
    private final ArrayDeque<LedgerEntry> ledger = new ArrayDeque<>();
    /** Buff id → expiry millis. */
    private final Map<String, Long> buffs = new LinkedHashMap<>();
    /** This week's orders. */
    private CompanyOrder[] orders = new CompanyOrder[0];
    /**
     * -1 means orders were never drawn, so the first orders() call draws.
     */
    private long ordersWeek = -1;
    /** Value landed this week. */
    private long weekValue;
    /**
     * Ties weekValue to the week it was summed in, so a stale total reads as 0 without being
     * cleared.
     */
    private long weekValueWeek = -1;
    /**
     * Running count of finished orders; nothing in this class resets it when the week rolls over.
     */
    private int ordersDone;

    /**
     * Never holds the captain: setOfficer skips the captain, promote removes the new captain and
     * load filters the captain out.
     */
    private final Set<UUID> officers = new LinkedHashSet<>();
    /**
     * Gold noted as withdrawn that has not yet come back; freshDeposit draws it down.
     */
    private long withdrawnPool;

    /** Offices a member can hold. */
    public static final int ROLE_MEMBER = 0, ROLE_OFFICER = 1, ROLE_CAPTAIN = 2;

    /**
     * Outsiders and null give -1; the captain check comes before the officer set.
     */
    public int role(UUID player) {
        if (player == null || !members.containsKey(player)) return -1;
        if (player.equals(captain)) return ROLE_CAPTAIN;
        return officers.contains(player) ? ROLE_OFFICER : ROLE_MEMBER;
    }

    /**
     * True for officers (1) and the captain (2); outsiders (-1) and plain members (0) fail.
     */
    public boolean manages(UUID player) { return role(player) >= ROLE_OFFICER; }

    /**
     * Non-members and the captain are ignored without effect.
     */
    public void setOfficer(UUID player, boolean officer) {
        if (!members.containsKey(player) || player.equals(captain)) return;
        if (officer) officers.add(player); else officers.remove(player);
    }

    public java.util.Set<UUID> officers() { return Collections.unmodifiableSet(officers); }

    /**
     * The captain is entered as the first member, so it heads the roster's insertion order.
     */
    public Company(UUID id, String name, UUID captain, String captainName) {
        this.id = id;
        this.name = name;
        this.captain = captain;
        this.members.put(captain, captainName);
        this.founded = System.currentTimeMillis();
    }

    /**
     * Used only by load, which fills the fields from the tag; founded stays 0 until then.
     */
    private Company(UUID id) { this.id = id; }

    public UUID id() { return id; }
    public String name() { return name; }
    public void rename(String newName) { this.name = newName; }
    public UUID captain() { return captain; }
    /**
     * The old captain steps down to officer unless the member already is captain; the newcomer
     * leaves the officer set so the captain is never also an officer.
     */
    public void promote(UUID member) {
        if (!members.containsKey(member)) return;
        if (!member.equals(captain)) officers.add(captain);
        officers.remove(member);
        captain = member;
    }

    public Map<UUID, String> members() { return Collections.unmodifiableMap(members); }
    public boolean has(UUID player) { return members.containsKey(player); }
    /**
     * The cap comes from the reputation tier via memberCap.
     */
    public boolean full() { return members.size() >= memberCap(); }
    /** The fleet's size, set by the clan's reputation standing. */
    public int memberCap() { return reputationTier().memberCap(); }

    public long reputation() { return reputation; }
    public com.velvarix.social.ClanReputation reputationTier() {
        return com.velvarix.social.ClanReputation.of(reputation);
    }
    /** Earn reputation; returns the new standing on rank-up, else null. */
    public com.velvarix.social.ClanReputation addReputation(long earned) {
        // Zero or negative earnings are ignored, so reputation only rises here.
        if (earned <= 0) return null;
        var before = reputationTier();
        reputation += earned;
        var after = reputationTier();
        // Returns a tier only when the tier objects before and after differ by reference; staying
        // in the same tier gives null.
        return after != before ? after : null;
    }

    public int taxPercent() { return taxPercent; }
    /**
     * Snaps down to the largest step not above value, scanning the ascending TAX_STEPS: 7 gives 5,
     * 1 gives 0, 50 gives 10, and any negative gives 0.
     */
    public void setTaxPercent(int value) {
        int best = 0;
        for (int t : TAX_STEPS) if (t <= value) best = t;
        this.taxPercent = best;
    }

    /** Notes money moving in or out. */
    public void log(String who, long amount, String reason) {
        long now = System.currentTimeMillis();
        LedgerEntry head = ledger.peekFirst();
        // The merged line takes the new timestamp, so the window slides: tax of 3 then 4 from one
        // payer five minutes apart becomes one line of 7, and another payment nine minutes later
        // joins it too.
        if (head != null && "tax".equals(reason) && "tax".equals(head.why())
                && head.who().equals(who) && now - head.at() < 600_000) {
            // Fold tax lines from the same payer within ten minutes into one.
            ledger.removeFirst();
            ledger.addFirst(new LedgerEntry(now, who, head.amount() + amount, reason));
            return;
        }
        // Non-tax lines, other payers and stale tax lines start a new entry; the loop then drops
        // the oldest beyond 30.
        ledger.addFirst(new LedgerEntry(now, who, amount, reason));
        while (ledger.size() > LEDGER_MAX) ledger.removeLast();
    }

    /** Newest first. */
    public java.util.List<LedgerEntry> ledger() { return java.util.List.copyOf(ledger); }

    /**
     * 0 for a buff never bought, which buffActive reads as expired.
     */
    public long buffUntil(com.velvarix.social.ClanBuff buff) {
        Long expiry = buffs.get(buff.id());
        return expiry == null ? 0 : expiry;
    }
    public boolean buffActive(com.velvarix.social.ClanBuff buff) {
        return buffUntil(buff) > System.currentTimeMillis();
    }
    /** Adds a day, counted from now or from the current expiry, whichever is later. */
    public void extendBuff(com.velvarix.social.ClanBuff buff) {
        // Stacks: a buff with six hours left ends thirty hours from now, an expired one 24 hours
        // from now.
        long from = Math.max(System.currentTimeMillis(), buffUntil(buff));
        buffs.put(buff.id(), from + 86_400_000L);
    }

    /** Week the stipend was last drawn. */
    public long stipendWeek() { return stipendWeek; }
    public void setStipendWeek(long week) { this.stipendWeek = week; }

    /**
     * Joining consumes any request and invite; re-adding a member only updates the name and keeps
     * their place in the order.
     */
    public void add(UUID player, String name) {
        requests.remove(player);
        members.put(player, name);
        invited.remove(player);
    }
    /**
     * The officer entry goes first; if the captain leaves, the first remaining member in insertion
     * order takes over, and an emptied roster keeps the old captain id.
     */
    public void remove(UUID player) {
        officers.remove(player);
        members.remove(player);
        if (player.equals(captain) && !members.isEmpty()) {
            captain = members.keySet().iterator().next();
        }
    }

    // ===== invites (captain → player) =====
    public void invite(UUID player) { invited.add(player); }
    public boolean isInvited(UUID player) { return invited.contains(player); }
    public void withdrawInvite(UUID player) { invited.remove(player); }
    public java.util.Set<UUID> invited() { return java.util.Collections.unmodifiableSet(invited); }

    // ===== join requests (player → captain) =====
    public void request(UUID player, String name) { requests.put(player, name); }
    public boolean hasRequest(UUID player) { return requests.containsKey(player); }
    public void dropRequest(UUID player) { requests.remove(player); }
    public Map<UUID, String> requests() { return Collections.unmodifiableMap(requests); }

    public int level() { return level; }
    public long xp() { return xp; }
    public long coffers() { return coffers; }
    public long fishLanded() { return fishLanded; }
    public int campsBroken() { return campsBroken; }
    public int wardensFelled() { return wardensFelled; }
    public long founded() { return founded; }
    public int shipTier() { return shipTier; }
    /**
     * Clamped to 0..5, so 7 becomes 5 and -1 becomes 0.
     */
    public void setShipTier(int tier) { this.shipTier = Math.max(0, Math.min(5, tier)); }

    /**
     * Negative amounts take money out but floor at 0: coffers of 100 after deposit(-150) end at 0.
     */
    public void deposit(long amount) { this.coffers = Math.max(0, coffers + amount); }
    /**
     * Refuses non-positive amounts and overdrafts, leaving coffers unchanged and returning false.
     */
    public boolean withdraw(long amount) {
        if (amount <= 0 || coffers < amount) return false;
        coffers -= amount;
        return true;
    }

    /** Gold that has left the coffers and may find its way back. */
    public void noteWithdrawn(long amount) {
        if (amount > 0) withdrawnPool += amount;
    }

    /**
     * The part of a deposit beyond gold withdrawn earlier. The withdrawn pool
     * is drawn down by the part that merely returns.
     */
    public long freshDeposit(long amount) {
        // With a pool of 500, depositing 800 returns 300 and empties the pool; depositing 200
        // returns 0 and leaves 300. A negative amount returns 0 and leaves the pool alone.
        long keep = Math.min(Math.max(0, amount), withdrawnPool);
        withdrawnPool -= keep;
        return Math.max(0, amount - keep);
    }

    public void countCatch() { this.fishLanded++; }

    /** Add to this week's running value total. */
    public void addWeekValue(long value) {
        long week = com.velvarix.social.CompanyOrder.week();
        // A new week resets the total before adding; negative values add nothing.
        if (weekValueWeek != week) { weekValueWeek = week; weekValue = 0; }
        weekValue += Math.max(0, value);
    }

    /** The week's value total as of {@code week}, or 0 if the week rolled over. */
    public long weekValue(long week) {
        return weekValueWeek == week ? weekValue : 0L;
    }
    public void countCamp() { this.campsBroken++; }
    public void countWarden() { this.wardensFelled++; }

    // ===== weekly orders =====
    /** This week's orders — drawn fresh when the week changes or none are held. */
    public com.velvarix.social.CompanyOrder[] orders() {
        long week = com.velvarix.social.CompanyOrder.week();
        // A fresh clan holds an empty array, so it draws on first call; within a week the held
        // orders and their progress are reused. Draws are seeded from the clan id and the week, so
        // the kinds repeat for the same week, while targets follow the level at draw time.
        if (ordersWeek != week || orders.length == 0) {
            orders = com.velvarix.social.CompanyOrder.draw(id, week, level);
            ordersWeek = week;
        }
        return orders;
    }
    public int ordersDone() { return ordersDone; }
    public void countOrder() { ordersDone++; }
    /** Days until the week's orders roll over. */
    public static int orderDaysLeft() {
        long week = com.velvarix.social.CompanyOrder.week();
        // Weeks count whole weeks from the epoch, so the next rollover is (week + 1) weeks in
        // millis.
        long next = (week + 1) * 7L * 24 * 60 * 60 * 1000;
        long left = next - System.currentTimeMillis();
        // Rounds up to whole days: 1 ms left counts as 1 day, exactly three days as 3.
        return (int) Math.max(0, (left + 86_399_999) / 86_400_000);
    }

    /**
     * XP needed to reach {@code level + 1}. Past level 10 the cost grows by
     * a quarter per level.
     */
    public static long xpFor(int lvl) {
        // Only one step of recursion: xpFor(10) uses the base formula, round(4000 × 1.55^9) =
        // 206560, so level 11 costs round(206560 × 1.25) = 258200.
        if (lvl > 10) return Math.round(xpFor(10) * Math.pow(1.25, lvl - 10));
        // Levels below 1 cost the same as level 1, since the exponent is floored at 0.
        return Math.round(BASE_XP * Math.pow(XP_GROWTH, Math.max(0, lvl - 1)));
    }

    public long xpToNext() { return level >= MAX_LEVEL ? 0 : xpFor(level); }

    /** 0..1 progress towards the next level. */
    public float levelProgress() {
        // A maxed clan shows a full bar; otherwise xp / need is held to 0..1.
        long need = xpToNext();
        if (need <= 0) return 1f;
        return Mth.m_14036_((float) xp / (float) need, 0f, 1f);
    }

    /** Grants XP and returns how many levels were gained. */
    public int award(long amount) {
        if (amount <= 0 || level >= MAX_LEVEL) return 0;
        xp += amount;
        int gained = 0;
        // Several levels can come at once: from level 1 with 0 XP, award(11000) pays 4000 then
        // 6200, stops short of 9610 with 800 left, and returns 2.
        while (level < MAX_LEVEL && xp >= xpFor(level)) {
            xp -= xpFor(level);
            level++;
            gained++;
        }
        if (level >= MAX_LEVEL) xp = 0; // no xp is kept at the top level
        return gained;
    }

    // ===== sigil customisation (ClanStyle) =====
    public boolean styleUnlocked(int bit) { return (styleUnlocked & bit) != 0; }
    /**
     * Bits only accumulate; nothing here clears them.
     */
    public void unlockStyle(int bit) { this.styleUnlocked |= bit; }

    /**
     * Sets the sigil. Anything not yet unlocked is ignored and reverts to the
     * default.
     */
    public void setStyle(int colour, int colour2, int effect, int font, int flags) {
        // Bit 1 gates the main colour, bit 2 the second colour and the effect, bit 4 the font and
        // bit 8 the flags; locked options snap back to defaults on every call. Colours are cut to
        // 24 bits.
        this.styleColour = styleUnlocked(1)
                ? colour & 0xFFFFFF : 0x6FD0DD;
        this.styleColour2 = styleUnlocked(2)
                ? colour2 & 0xFFFFFF : 0xFFFFFF;
        this.styleEffect = styleUnlocked(2)
                ? Math.max(0, Math.min(3, effect)) : 0;
        // Font is clamped to 0..6 before the font-5 check, so 9 becomes 6 and 5 becomes 0.
        this.styleFont = styleUnlocked(4)
                ? Math.max(0, Math.min(6, font)) : 0;
        // Font 5 is not offered; it falls back to the standard one.
        if (this.styleFont == 5) { this.styleFont = 0; }
        // Keeps the low four flag bits minus bit 8: flags 0xF are stored as 7.
        this.styleFlags = styleUnlocked(8)
                ? flags & ~8 & 0xF
                : 0;
    }

    // ===== wire =====
    /** {colour, colour2, effect, font, unlocked, flags} */
    public int[] style() {
        // Same order as the Style array in save and the indices load reads.
        return new int[]{styleColour, styleColour2, styleEffect, styleFont, styleUnlocked,
                styleFlags};
    }

    /** The perk earned at the clan's current level, or null. */
    public com.velvarix.social.CompanyPerk perk() {
        return com.velvarix.social.CompanyPerk.at(level);
    }

    /** The next perk to unlock, or null at the top. */
    public com.velvarix.social.CompanyPerk nextPerk() {
        return com.velvarix.social.CompanyPerk.next(level);
    }

    // ========== persistence ==========

    public CompoundTag save() {
        // Every field is written, stale weekly data included, together with its week marker so the
        // week checks still apply after load.
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128359_("Name", name);
        tag.m_128362_("Captain", captain);
        tag.m_128405_("Level", level);
        tag.m_128356_("Xp", xp);
        tag.m_128356_("Coffers", coffers);
        tag.m_128356_("WithdrawnPool", withdrawnPool);
        tag.m_128405_("ShipTier", shipTier);
        tag.m_128356_("Fish", fishLanded);
        tag.m_128405_("Camps", campsBroken);
        tag.m_128405_("Wardens", wardensFelled);
        tag.m_128356_("Founded", founded);
        tag.m_128356_("OrdersWeek", ordersWeek);
        tag.m_128405_("OrdersDone", ordersDone);
        tag.m_128385_("Style", new int[]{styleColour, styleColour2, styleEffect, styleFont,
                styleUnlocked, styleFlags});
        // Marks the current style layout so load skips the font migration.
        tag.m_128405_("StyleVersion", 2);
        // No Flag key when none is set; load then leaves flag null.
        if (flag != null) tag.m_128382_("Flag", flag);
        tag.m_128356_("Reputation", reputation);
        tag.m_128405_("Tax", taxPercent);
        tag.m_128356_("StipendWeek", stipendWeek);
        tag.m_128356_("WeekValue", weekValue);
        tag.m_128356_("WeekValueWeek", weekValueWeek);
        // Iterates from the head, so entries are stored newest first and load's addLast keeps that
        // order.
        ListTag ledger = new ListTag();
        for (LedgerEntry entry : this.ledger) {
            CompoundTag ledgerTag = new CompoundTag();
            ledgerTag.m_128356_("At", entry.at());
            ledgerTag.m_128359_("Who", entry.who());
            ledgerTag.m_128356_("Amount", entry.amount());
            ledgerTag.m_128359_("Why", entry.why());
            ledger.add(ledgerTag);
        }
        tag.m_128365_("Ledger", ledger);
        CompoundTag buffTag = new CompoundTag();
        // Each buff id becomes its own long key; expired buffs are written too, since nothing here
        // prunes the map.
        buffs.forEach(buffTag::m_128356_);
        tag.m_128365_("Buffs", buffTag);

        ListTag orderList = new ListTag();
        for (CompanyOrder order : orders) orderList.add(order.save());
        tag.m_128365_("Orders", orderList);

        // Members go out in insertion order, which keeps the first-member captain fallback the
        // same after a reload.
        ListTag roster = new ListTag();
        members.forEach((uuid, name) -> {
            CompoundTag slot = new CompoundTag();
            slot.m_128362_("Id", uuid);
            slot.m_128359_("Name", name);
            roster.add(slot);
        });
        tag.m_128365_("Members", roster);
        ListTag officerList = new ListTag();
        officers.forEach(uuid -> {
            CompoundTag slot = new CompoundTag();
            slot.m_128362_("Id", uuid);
            officerList.add(slot);
        });
        tag.m_128365_("Officers", officerList);

        ListTag pending = new ListTag();
        invited.forEach(uuid -> {
            CompoundTag slot = new CompoundTag();
            slot.m_128362_("Id", uuid);
            pending.add(slot);
        });
        tag.m_128365_("Invited", pending);
        ListTag asking = new ListTag();
        requests.forEach((uuid, name) -> {
            CompoundTag slot = new CompoundTag();
            slot.m_128362_("Id", uuid);
            slot.m_128359_("Name", name);
            asking.add(slot);
        });
        tag.m_128365_("Requests", asking);
        return tag;
    }

    public static Company load(CompoundTag tag) {
        // Built on the private constructor; level is raised to at least 1 and the ship tier
        // clamped as setShipTier does.
        Company company = new Company(tag.m_128342_("Id"));
        company.name = tag.m_128461_("Name");
        company.captain = tag.m_128342_("Captain");
        company.level = Math.max(1, tag.m_128451_("Level"));
        company.xp = tag.m_128454_("Xp");
        company.coffers = tag.m_128454_("Coffers");
        company.withdrawnPool = tag.m_128454_("WithdrawnPool");
        company.shipTier = Math.max(0, Math.min(5, tag.m_128451_("ShipTier")));
        company.fishLanded = tag.m_128454_("Fish");
        company.campsBroken = tag.m_128451_("Camps");
        company.wardensFelled = tag.m_128451_("Wardens");
        company.founded = tag.m_128454_("Founded");
        // Presence is checked because an absent number would read as 0, itself a valid week;
        // absent becomes -1, never drawn.
        company.ordersWeek = tag.m_128441_("OrdersWeek") ? tag.m_128454_("OrdersWeek") : -1;
        company.ordersDone = tag.m_128451_("OrdersDone");
        // A saved flag is kept only when ClanFlag.valid accepts it; otherwise flag stays null.
        if (tag.m_128441_("Flag") && ClanFlag.valid(tag.m_128463_("Flag"))) {
            company.flag = tag.m_128463_("Flag");
        }
        int[] style = tag.m_128465_("Style");
        // Arrays shorter than five keep the defaults; five-entry arrays carry no flags, which then
        // start at 0.
        if (style.length >= 5) {
            company.styleColour = style[0];
            company.styleColour2 = style[1];
            company.styleEffect = style[2];
            company.styleFont = style[3];
            company.styleUnlocked = style[4];
            company.styleFlags = style.length >= 6 ? style[5] : 0;
            // Version 1 stored fonts 2 and 3 that are flags now; carry them over.
            if (tag.m_128451_("StyleVersion") < 2) {
                // Version-1 font 2 becomes flag bit 1 and font 3 flag bit 2, each also unlocking
                // flags (bit 8); font 4 moves down to 2.
                switch (company.styleFont) {
                    case 2 -> { company.styleFont = 0; company.styleFlags |= 1; company.styleUnlocked |= 8; }
                    case 3 -> { company.styleFont = 0; company.styleFlags |= 2; company.styleUnlocked |= 8; }
                    case 4 -> { company.styleFont = 2; }
                    default -> {}
                }
            }
        }
        company.reputation = tag.m_128454_("Reputation");
        // Goes through setTaxPercent, so an off-step stored value lands on the step below it, e.g.
        // 7 becomes 5.
        company.setTaxPercent(tag.m_128451_("Tax"));
        company.stipendWeek = tag.m_128441_("StipendWeek") ? tag.m_128454_("StipendWeek") : -1;
        company.weekValue = tag.m_128454_("WeekValue");
        company.weekValueWeek = tag.m_128441_("WeekValueWeek") ? tag.m_128454_("WeekValueWeek") : -1;
        // Type 10 asks for a list of compound entries, as each ledger line was saved.
        ListTag ledger = tag.m_128437_("Ledger", 10);
        for (int i = 0; i < ledger.size(); i++) {
            CompoundTag t = ledger.m_128728_(i);
            // Appending keeps the saved newest-first order; no trim to LEDGER_MAX happens on load.
            company.ledger.addLast(new LedgerEntry(t.m_128454_("At"), t.m_128461_("Who"),
                    t.m_128454_("Amount"), t.m_128461_("Why")));
        }
        CompoundTag buffTag = tag.m_128469_("Buffs");
        for (String key : buffTag.m_128431_()) company.buffs.put(key, buffTag.m_128454_(key));

        ListTag orderList = tag.m_128437_("Orders", 10);
        // An absent list gives an empty array, so orders() draws afresh on first call.
        company.orders = new CompanyOrder[orderList.size()];
        for (int i = 0; i < orderList.size(); i++)
            company.orders[i] = CompanyOrder.load(orderList.m_128728_(i));

        ListTag roster = tag.m_128437_("Members", 10);
        for (int i = 0; i < roster.size(); i++) {
            CompoundTag slot = roster.m_128728_(i);
            company.members.put(slot.m_128342_("Id"), slot.m_128461_("Name"));
        }
        // If the saved captain is not on the roster, the first loaded member takes over; an empty
        // roster leaves it as read.
        if (!company.members.containsKey(company.captain) && !company.members.isEmpty()) {
            company.captain = company.members.keySet().iterator().next();
        }
        ListTag officerList = tag.m_128437_("Officers", 10);
        for (int i = 0; i < officerList.size(); i++) {
            UUID officer = officerList.m_128728_(i).m_128342_("Id");
            // Runs after the captain repair, so only current members other than the final captain
            // become officers.
            if (company.members.containsKey(officer) && !officer.equals(company.captain))
                company.officers.add(officer);
        }
        ListTag pending = tag.m_128437_("Invited", 10);
        // Invites and requests are restored as saved, with no membership check.
        for (int i = 0; i < pending.size(); i++) company.invited.add(pending.m_128728_(i).m_128342_("Id"));
        ListTag asking = tag.m_128437_("Requests", 10);
        for (int i = 0; i < asking.size(); i++) {
            CompoundTag slot = asking.m_128728_(i);
            company.requests.put(slot.m_128342_("Id"), slot.m_128461_("Name"));
        }
        return company;
    }
}
