/*
 * Carries one snapshot of a player's company from server to client. The main constructor fills the
 * final core fields, and chained with* setters add style, orders, social lists, treasury,
 * activities and ship tier; any field left unset keeps its default. encode and the buffer
 * constructor must walk exactly the same field sequence, because each read relies on the one
 * before it leaving the buffer at the right position. sameAs compares two snapshots with some
 * fields left out, and handle passes the decoded copy to ClientCompany.accept on the client.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientCompany;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Snapshot of the player's company for the client: progress, roster, orders,
 * directory, treasury and activities.
 */
public class S2CCompany {

    /**
     * The six-slot style array has default values; withStyle and the decoder replace it only when
     * given at least six entries, so slots 0 to 5 always exist.
     */
    public int[] style = {0x6FD0DD, 0xFFFFFF, 0, 0, 0, 0};

    public List<Order> orders = List.of();

    /**
     * The day count and done count travel with the orders list and are set through withOrders or
     * by decoding.
     */
    public int orderDays, ordersDone;

    public S2CCompany withStyle(int[] style) {
        // A null or short array is ignored and the previous style stays; the clone keeps later
        // edits to the caller's array out of this message.
        if (style != null && style.length >= 6) this.style = style.clone();
        return this;
    }

    public S2CCompany withOrders(List<Order> orders, int days, int done) {
        // List.copyOf throws on a null list or null entries, so callers must pass real lists.
        this.orders = List.copyOf(orders);
        this.orderDays = days;
        this.ordersDone = done;
        return this;
    }

    public record Listing(String name, int level, int members, String captain,
                          boolean invited, boolean requested, int cap, int reputation) {}

    /**
     * The decoder caps buffs at 16 entries and ledger rows at 64.
     */
    public record Treasury(long reputation, int tier, long nextAt, int memberCap,
                           int taxPercent, long stipend, java.util.List<Buff> buffs,
                           java.util.List<Ledger> ledger) {

        /**
         * This default stays until withTreasury or decoding replaces it; its member cap is 8,
         * every other number is zero and both lists are empty.
         */
        public static final Treasury EMPTY =
                new Treasury(0L, 0, 0L, 8, 0, 0L, java.util.List.of(), java.util.List.of());
    }

    public record Buff(String id, long secondsLeft) {}

    public record Ledger(long at, String who, long amount, String why) {}

    public Treasury treasury = Treasury.EMPTY;

    public record Activities(long weekValue, int place, java.util.List<String> isles) {

        public static final Activities EMPTY = new Activities(0L, 0, java.util.List.of());
    }

    public Activities activities = Activities.EMPTY;

    public int shipTier;

    public S2CCompany withShip(int tier) {
        this.shipTier = tier;
        return this;
    }

    public S2CCompany withActivities(Activities activities) {
        // Null falls back to EMPTY, so encode and sameAs can always call its accessors.
        this.activities = activities == null ? Activities.EMPTY : activities;
        return this;
    }

    public S2CCompany withTreasury(Treasury treasury) {
        // Null falls back to EMPTY, which keeps encode and sameTreasury from dereferencing a null
        // record.
        this.treasury = treasury == null ? Treasury.EMPTY : treasury;
        return this;
    }

    public List<Listing> directory = List.of();

    public List<String> invites = List.of();

    public List<String> requests = List.of();

    public boolean captain;

    /**
     * withSocial does not set this; it is assigned directly or by decoding, and both encode and
     * sameAs include it.
     */
    public boolean officer;

    /**
     * Either role counts; for example, captain false and officer true gives true.
     */
    public boolean manages() { return captain || officer; }

    public S2CCompany withSocial(List<Listing> directory, List<String> invites,
                                 List<String> requests, boolean captain) {
        this.directory = List.copyOf(directory);
        this.invites = List.copyOf(invites);
        this.requests = List.copyOf(requests);
        this.captain = captain;
        return this;
    }

    /**
     * These fields are fixed at construction, while the fields above may still change through the
     * with* setters.
     */
    public final boolean enrolled;

    public final String name;
    public final int level;
    public final long xp, xpNext, coffers;
    public final long fishLanded;
    public final int campsBroken, wardensFelled;

    public final String perkKey, nextPerkKey;
    public final int nextPerkLevel;

    public final List<Member> members;

    public final String stageKey, stageBriefKey, stageGoalKey;
    public final long stageProgress, stageTarget;
    public final boolean campaignDone;

    public final int valueBonus, luckBonus;

    public S2CCompany(boolean enrolled, String name, int level, long xp, long xpNext, long coffers,
                      long fishLanded, int campsBroken, int wardensFelled,
                      String perkKey, String nextPerkKey, int nextPerkLevel,
                      List<Member> members,
                      String stageKey, String stageBriefKey, String stageGoalKey,
                      long stageProgress, long stageTarget, boolean campaignDone,
                      int valueBonus, int luckBonus) {
        this.enrolled = enrolled;
        this.name = name;
        this.level = level;
        this.xp = xp;
        this.xpNext = xpNext;
        this.coffers = coffers;
        this.fishLanded = fishLanded;
        this.campsBroken = campsBroken;
        this.wardensFelled = wardensFelled;
        this.perkKey = perkKey;
        this.nextPerkKey = nextPerkKey;
        this.nextPerkLevel = nextPerkLevel;
        // An immutable copy; a null list or null member throws here.
        this.members = List.copyOf(members);
        this.stageKey = stageKey;
        this.stageBriefKey = stageBriefKey;
        this.stageGoalKey = stageGoalKey;
        this.stageProgress = stageProgress;
        this.stageTarget = stageTarget;
        this.campaignDone = campaignDone;
        this.valueBonus = valueBonus;
        this.luckBonus = luckBonus;
    }

    /**
     * Reads in exactly the order encode writes. Adding a field means inserting its read and its
     * write at the same position on both sides.
     */
    public S2CCompany(FriendlyByteBuf buf) {
        enrolled = buf.readBoolean();
        name = buf.m_130136_(64);
        level = buf.m_130242_();
        xp = buf.m_130258_();
        xpNext = buf.m_130258_();
        coffers = buf.m_130258_();
        fishLanded = buf.m_130258_();
        campsBroken = buf.m_130242_();
        wardensFelled = buf.m_130242_();
        perkKey = buf.m_130136_(96);
        nextPerkKey = buf.m_130136_(96);
        nextPerkLevel = buf.m_130242_();
        // The member count comes first, then for each member its name, role byte, online flag and
        // here flag.
        int n = buf.m_130242_();
        List<Member> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The role travels as one byte, so encode's writeByte keeps only the low 8 bits of the
            // int role.
            out.add(new Member(buf.m_130136_(32), buf.readByte(), buf.readBoolean(), buf.readBoolean()));
        }
        members = List.copyOf(out);
        stageKey = buf.m_130136_(96);
        stageBriefKey = buf.m_130136_(96);
        stageGoalKey = buf.m_130136_(96);
        stageProgress = buf.m_130258_();
        stageTarget = buf.m_130258_();
        campaignDone = buf.readBoolean();
        valueBonus = buf.m_130242_();
        luckBonus = buf.m_130242_();
        // The orders block follows the core fields: count, the rows, then the day and done counts.
        int on = buf.m_130242_();
        List<Order> os = new ArrayList<>(on);
        for (int i = 0; i < on; i++) {
            os.add(new Order(buf.m_130136_(32), buf.m_130258_(), buf.m_130258_(),
                    buf.readBoolean(), buf.m_130258_()));
        }
        orders = List.copyOf(os);
        orderDays = buf.m_130242_();
        ordersDone = buf.m_130242_();
        int dn = buf.m_130242_();
        List<Listing> rows = new ArrayList<>(dn);
        for (int i = 0; i < dn; i++) {
            rows.add(new Listing(buf.m_130136_(64), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130136_(32), buf.readBoolean(), buf.readBoolean(),
                    buf.m_130242_(), buf.m_130242_()));
        }
        directory = List.copyOf(rows);
        int ivn = buf.m_130242_();
        List<String> invs = new ArrayList<>(ivn);
        for (int i = 0; i < ivn; i++) invs.add(buf.m_130136_(64));
        invites = List.copyOf(invs);
        int rqn = buf.m_130242_();
        List<String> rqs = new ArrayList<>(rqn);
        for (int i = 0; i < rqn; i++) rqs.add(buf.m_130136_(32));
        requests = List.copyOf(rqs);
        captain = buf.readBoolean();
        // Accepts up to 8 values; an array shorter than six leaves the default style in place.
        int[] st = buf.m_130116_(8);
        if (st.length >= 6) style = st;
        // officer is read after style, not beside captain, because that is where encode writes it.
        officer = buf.readBoolean();
        long tRep = buf.m_130258_();
        int tTier = buf.m_130242_();
        long tNextAt = buf.m_130258_();
        int tCap = buf.m_130242_();
        int tTaxPct = buf.m_130242_();
        long tStipend = buf.m_130258_();
        // At most 16 buff entries are read.
        int bn = Math.min(16, buf.m_130242_());
        List<Buff> buffs = new ArrayList<>(bn);
        for (int i = 0; i < bn; i++) buffs.add(new Buff(buf.m_130136_(16), buf.m_130258_()));
        // At most 64 ledger rows are read. Each row is a fixed-width long time, a name limited to
        // 32, a fixed-width long amount and a reason limited to 48.
        int ln = Math.min(64, buf.m_130242_());
        List<Ledger> ledger = new ArrayList<>(ln);
        for (int i = 0; i < ln; i++) ledger.add(new Ledger(buf.readLong(), buf.m_130136_(32),
                buf.readLong(), buf.m_130136_(48)));
        treasury = new Treasury(tRep, tTier, tNextAt, tCap, tTaxPct, tStipend,
                List.copyOf(buffs), List.copyOf(ledger));
        long aValue = buf.m_130258_();
        int aPlace = buf.m_130242_();
        // At most 16 isle names are read.
        int an = Math.min(16, buf.m_130242_());
        List<String> isles = new ArrayList<>(an);
        for (int i = 0; i < an; i++) isles.add(buf.m_130136_(32));
        activities = new Activities(aValue, aPlace, List.copyOf(isles));
        // The ship tier is the last field on the wire.
        shipTier = buf.m_130242_();
    }

    /**
     * The order of writes here defines the wire format that the buffer constructor mirrors.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(enrolled);
        buf.m_130072_(name, 64);
        buf.m_130130_(level);
        buf.m_130103_(xp);
        buf.m_130103_(xpNext);
        buf.m_130103_(coffers);
        buf.m_130103_(fishLanded);
        buf.m_130130_(campsBroken);
        buf.m_130130_(wardensFelled);
        buf.m_130072_(perkKey, 96);
        buf.m_130072_(nextPerkKey, 96);
        buf.m_130130_(nextPerkLevel);
        buf.m_130130_(members.size());
        for (Member m : members) {
            buf.m_130072_(m.name(), 32);
            buf.writeByte(m.role());
            buf.writeBoolean(m.online());
            buf.writeBoolean(m.here());
        }
        buf.m_130072_(stageKey, 96);
        buf.m_130072_(stageBriefKey, 96);
        buf.m_130072_(stageGoalKey, 96);
        buf.m_130103_(stageProgress);
        buf.m_130103_(stageTarget);
        buf.writeBoolean(campaignDone);
        buf.m_130130_(valueBonus);
        buf.m_130130_(luckBonus);
        buf.m_130130_(orders.size());
        for (Order o : orders) {
            buf.m_130072_(o.kind(), 32);
            buf.m_130103_(o.progress());
            buf.m_130103_(o.target());
            buf.writeBoolean(o.done());
            buf.m_130103_(o.reward());
        }
        buf.m_130130_(orderDays);
        buf.m_130130_(ordersDone);
        buf.m_130130_(directory.size());
        for (Listing c : directory) {
            buf.m_130072_(c.name(), 64);
            buf.m_130130_(c.level());
            buf.m_130130_(c.members());
            buf.m_130072_(c.captain(), 32);
            buf.writeBoolean(c.invited());
            buf.writeBoolean(c.requested());
            buf.m_130130_(c.cap());
            buf.m_130130_(c.reputation());
        }
        buf.m_130130_(invites.size());
        for (String i : invites) buf.m_130072_(i, 64);
        buf.m_130130_(requests.size());
        for (String name : requests) buf.m_130072_(name, 32);
        buf.writeBoolean(captain);
        // The style array is written at its full length, and the reader accepts up to 8.
        buf.m_130089_(style);
        buf.writeBoolean(officer);
        buf.m_130103_(treasury.reputation());
        buf.m_130130_(treasury.tier());
        buf.m_130103_(treasury.nextAt());
        buf.m_130130_(treasury.memberCap());
        buf.m_130130_(treasury.taxPercent());
        buf.m_130103_(treasury.stipend());
        buf.m_130130_(treasury.buffs().size());
        for (Buff b : treasury.buffs()) {
            buf.m_130072_(b.id(), 16);
            buf.m_130103_(b.secondsLeft());
        }
        buf.m_130130_(treasury.ledger().size());
        for (Ledger l : treasury.ledger()) {
            buf.writeLong(l.at());
            // who and why are cut to 32 and 48 characters to fit the write limits; a 40-character
            // name, for example, is sent as its first 32 characters.
            buf.m_130072_(l.who().length() > 32 ? l.who().substring(0, 32) : l.who(), 32);
            buf.writeLong(l.amount());
            buf.m_130072_(l.why().length() > 48 ? l.why().substring(0, 48) : l.why(), 48);
        }
        buf.m_130103_(activities.weekValue());
        buf.m_130130_(activities.place());
        buf.m_130130_(activities.isles().size());
        for (String b : activities.isles()) buf.m_130072_(b, 32);
        buf.m_130130_(shipTier);
    }

    /** Content comparison; xpNext, stageTarget, the perk fields and a few others are not compared. */
    public boolean sameAs(S2CCompany o) {
        // o.name must be non-null for equals. Lists and records compare by content, and style
        // needs Arrays.equals because arrays otherwise compare by identity. The ship tier, order
        // day and done counts, value and luck bonuses, and the brief and goal keys are also left
        // out.
        return o != null && o.enrolled == enrolled && o.name.equals(name) && o.level == level
                && o.xp == xp && o.coffers == coffers && o.fishLanded == fishLanded
                && o.campsBroken == campsBroken && o.wardensFelled == wardensFelled
                && o.stageProgress == stageProgress && o.campaignDone == campaignDone
                && Objects.equals(o.stageKey, stageKey)
                && o.members.equals(members) && o.orders.equals(orders)
                && o.directory.equals(directory) && o.invites.equals(invites)
                && o.requests.equals(requests) && o.captain == captain
                && o.officer == officer
                && Arrays.equals(o.style, style)
                && sameTreasury(o.treasury, treasury)
                && o.activities.equals(activities);
    }

    /** Buff timers count as equal within the same whole minute. */
    private static boolean sameTreasury(Treasury a, Treasury b) {
        // nextAt and stipend are not compared, and ledger rows compare by record equality.
        if (a.reputation() != b.reputation() || a.tier() != b.tier()
                || a.taxPercent() != b.taxPercent() || a.memberCap() != b.memberCap()
                || !a.ledger().equals(b.ledger()) || a.buffs().size() != b.buffs().size()) return false;
        for (int i = 0; i < a.buffs().size(); i++) {
            // Integer division by 60: 125 and 170 seconds both give 2 and match, while 119 gives 1
            // and 120 gives 2, so they differ. Buffs are matched by position, so a reordered list
            // counts as changed.
            if (a.buffs().get(i).secondsLeft() / 60L != b.buffs().get(i).secondsLeft() / 60L) return false;
        }
        return true;
    }

    public record Member(String name, int role, boolean online, boolean here) {
        /**
         * Role 2 is captain and 1 is officer; any other value is neither.
         */
        public boolean captain() { return role == 2; }
        public boolean officer() { return role == 1; }
    }

    public record Order(String kind, long progress, long target, boolean done, long reward) {}

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Runs only on a physical client, queued onto its main thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientCompany.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
