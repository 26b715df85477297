/*
 * Keeps at most one voyage muster per company in a static in-memory map, keyed by company id. A
 * leader opens it with start, calls members with invite, and members answer with join or refuse.
 * After each change, push sends the leader's muster screen a fresh row list. go seats the joined
 * crew in the leader's ship and ends the muster, and cancel ends it and clears each invited
 * member's call. Expired musters are removed lazily by open and in bulk by the server tick.
 * sailingWithClan and valueBonus read ship passengers and do not depend on any muster.
 */
package com.velvarix.social;

import com.velvarix.entity.ShipEntity;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CVoyageCall;
import com.velvarix.net.s2c.S2CVoyageMuster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fleet coordination: a clan leader calls the crew to a voyage.
 * <p>The leader sees who joined and who refused (the clan-muster screen),
 * and refusals are remembered until the muster ends.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class ClanVoyage {

    /**
     * Wall-clock lifetime in milliseconds, checked against System.currentTimeMillis; a muster
     * started at time t stays usable until t + 180000.
     */
    private static final long MUSTER_MS = 180_000; // three minutes to answer the captain

    /** Base value bonus for sailing together with the clan. */
    public static final float VALUE_BONUS = 0.10f;

    /**
     * until is an absolute millisecond deadline. crew holds members who joined, invited holds
     * everyone called or joined, and refused holds those who declined. The sets are LinkedHashSets
     * that callers change in place, so push lists rows in the order members were added.
     */
    private record Muster(UUID company, UUID leader, long until,
                          Set<UUID> crew, Set<UUID> invited, Set<UUID> refused) {
    }

    /**
     * One entry per company id, so a second leader's start replaces the first leader's muster
     * rather than running beside it.
     */
    private static final Map<UUID, Muster> MUSTERS = new HashMap<>();

    private ClanVoyage() {
    }

    /**
     * A leader is the company captain or any officer.
     */
    private static boolean leads(Company clan, ServerPlayer player) {
        return clan.captain().equals(player.m_20148_()) || clan.officers().contains(player.m_20148_());
    }

    /** The leader announces the muster (the invitee list starts empty). */
    public static int start(ServerPlayer captain) {
        Companies companies = Companies.get(captain.f_8924_);
        Company clan = companies.of(captain);
        if (clan == null) {
            return fail(captain, "voyage.velvarix.no_clan");
        }
        if (!leads(clan, captain)) {
            return fail(captain, "voyage.velvarix.leaders_only");
        }
        // An unexpired muster is kept only when the same leader calls start again; its lists and
        // deadline stay as they were, so the deadline is not extended. An expired muster, or one
        // owned by another leader, is replaced with empty sets.
        Muster existing = MUSTERS.get(clan.id());
        if (existing == null || existing.until() < System.currentTimeMillis()
                || !existing.leader().equals(captain.m_20148_())) {
            MUSTERS.put(clan.id(), new Muster(clan.id(), captain.m_20148_(),
                    System.currentTimeMillis() + MUSTER_MS,
                    new LinkedHashSet<>(), new LinkedHashSet<>(), new LinkedHashSet<>()));
        }
        push(captain);
        return 1;
    }

    /** The leader calls a member to the voyage (by nick). */
    public static int invite(ServerPlayer captain, String nick) {
        // Only the leader who started the muster may invite; other officers get the "none"
        // message.
        Muster muster = open(captain);
        if (muster == null || !muster.leader().equals(captain.m_20148_())) {
            return fail(captain, "voyage.velvarix.none");
        }
        ServerPlayer crew = captain.f_8924_.m_6846_().m_11255_(nick);
        Company clan = Companies.get(captain.f_8924_).of(captain);
        // The invitee must be online and in the caller's company, and must not be the caller; crew
        // == captain compares the player objects.
        if (crew == null || clan == null || !clan.has(crew.m_20148_()) || crew == captain) {
            return fail(captain, "voyage.velvarix.not_member");
        }
        // Inviting again clears an earlier refusal, so the row goes back to pending (status 0).
        muster.invited().add(crew.m_20148_());
        muster.refused().remove(crew.m_20148_());
        crew.m_213846_(Component.m_237110_("voyage.velvarix.call",
                captain.m_36316_().getName()).m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(button("voyage.velvarix.join_button", "/velvarix company voyage join", ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(button("voyage.velvarix.refuse_button", "/velvarix company voyage refuse", ChatFormatting.GRAY)));
        crew.m_5661_(Component.m_237110_("voyage.velvarix.called",
                captain.m_36316_().getName()).m_130940_(ChatFormatting.AQUA), true);
        // join, refuse and cancel send this same packet with an empty name.
        FCNetwork.toPlayer(crew, new S2CVoyageCall(captain.m_36316_().getName()));
        push(captain);
        return 1;
    }

    /** Sends the muster list to the leader's screen (inactive if there is no muster of theirs). */
    private static void push(ServerPlayer captain) {
        Muster muster = open(captain);
        List<S2CVoyageMuster.Row> rows = new ArrayList<>();
        // Without a muster owned by this player, an inactive screen with no rows is sent.
        boolean active = muster != null && muster.leader().equals(captain.m_20148_());
        if (active) {
            for (UUID id : muster.invited()) {
                ServerPlayer crew = captain.f_8924_.m_6846_().m_11259_(id);
                // Offline invitees are listed as "?" because only online players can be looked up
                // by id.
                String nick = crew == null ? "?" : crew.m_36316_().getName();
                // Status 1 means joined, 2 means refused and 0 means no answer yet. crew is
                // checked first, although join and refuse keep the two sets apart.
                int status = muster.crew().contains(id) ? 1
                        : muster.refused().contains(id) ? 2 : 0;
                rows.add(new S2CVoyageMuster.Row(nick, status));
            }
        }
        FCNetwork.toPlayer(captain, new S2CVoyageMuster(active, rows));
    }

    /** On an answer - update the leader's list if they are online. */
    private static void pushLeader(MinecraftServer server, Muster muster) {
        // An offline leader gets no update; their screen only refreshes on their own next command.
        ServerPlayer captain = server.m_6846_().m_11259_(muster.leader());
        if (captain != null) {
            push(captain);
        }
    }

    private static Component button(String key, String command, ChatFormatting colour) {
        return Component.m_237115_(key).m_130938_(style -> style.m_131140_(colour)
                .m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237115_(key + ".hint"))));
    }

    /** The unexpired muster of the player's company; an expired one is dropped. */
    private static Muster open(ServerPlayer player) {
        // Members without a company never have a muster.
        Company clan = Companies.get(player.f_8924_).of(player);
        if (clan == null) {
            return null;
        }
        Muster muster = MUSTERS.get(clan.id());
        // The comparison is strict, so a muster is still open at exactly its deadline millisecond.
        if (muster == null || muster.until() < System.currentTimeMillis()) {
            MUSTERS.remove(clan.id());
            return null;
        }
        return muster;
    }

    /** A member answers the call. */
    public static int join(ServerPlayer player) {
        Muster muster = open(player);
        if (muster == null) {
            return fail(player, "voyage.velvarix.none");
        }
        if (muster.leader().equals(player.m_20148_())) {
            // The leader gets a success result without being added to crew.
            return 1; // the leader does not join their own muster
        }
        FCNetwork.toPlayer(player, new S2CVoyageCall(""));
        // Joining needs no invitation. Adding the player to invited as well makes an uninvited
        // volunteer appear on the leader's list.
        muster.crew().add(player.m_20148_());
        muster.invited().add(player.m_20148_());
        muster.refused().remove(player.m_20148_());
        pushLeader(player.f_8924_, muster);
        player.m_5661_(Component.m_237115_("voyage.velvarix.joined")
                .m_130940_(ChatFormatting.GREEN), true);
        ServerPlayer captain = player.f_8924_.m_6846_().m_11259_(muster.leader());
        if (captain != null) {
            // The count includes the member who just joined, for example 3 after the third join.
            captain.m_5661_(Component.m_237110_("voyage.velvarix.crew_count",
                    player.m_36316_().getName(), muster.crew().size()).m_130940_(ChatFormatting.AQUA), true);
        }
        return 1;
    }

    /** A member declines; the leader sees the refusal too. */
    public static int refuse(ServerPlayer player) {
        // The call is cleared and the refusal message shown even when no muster is open.
        FCNetwork.toPlayer(player, new S2CVoyageCall(""));
        Muster muster = open(player);
        if (muster != null) {
            // A member who joined and then refuses drops out of crew, so go will not seat them.
            muster.crew().remove(player.m_20148_());
            muster.refused().add(player.m_20148_());
            pushLeader(player.f_8924_, muster);
        }
        player.m_5661_(Component.m_237115_("voyage.velvarix.refused")
                .m_130940_(ChatFormatting.GRAY), true);
        return 1;
    }

    /** The leader at the helm seats the crew in their ship, one seat per member, via normal boarding. */
    public static int go(ServerPlayer captain) {
        Muster muster = open(captain);
        if (muster == null || !muster.leader().equals(captain.m_20148_())) {
            return fail(captain, "voyage.velvarix.none");
        }
        Entity riding = captain.m_20202_();
        if (!(riding instanceof ShipEntity ship) || ship.m_6688_() != captain) {
            return fail(captain, "voyage.velvarix.take_helm");
        }
        int seated = 0;
        // Room is sized before the loop from every joined member, including ones who are offline
        // or already aboard, plus one for the leader.
        ship.fitCrew(1 + muster.crew().size()); // room for the leader and the whole crew
        // dress the ship in the clan flagship's hull and rigging
        Company hoisted = Companies.get(captain.f_8924_).of(captain);
        // A tier-0 company leaves the ship's hull and rigging unchanged. Tier 2 dresses it with
        // hull 5 and rigging 3.
        if (hoisted != null && hoisted.shipTier() > 0) {
            ship.dressClan(ClanShip.hull(hoisted.shipTier()),
                    ClanShip.rigging(hoisted.shipTier()));
        }
        for (UUID id : muster.crew()) {
            ServerPlayer crew = captain.f_8924_.m_6846_().m_11259_(id);
            // Offline members, those failing the m_5833_ check, and those already riding this ship
            // are skipped and do not count as seated.
            if (crew == null || crew.m_5833_() || crew.m_20202_() == ship) {
                continue;
            }
            // Capacity is checked again before each boarding, so members past the limit stay where
            // they are and are told the ship is full.
            if (ship.m_20197_().size() >= ship.capacity()) {
                crew.m_5661_(Component.m_237115_("message.velvarix.ship_full")
                        .m_130940_(ChatFormatting.GRAY), true);
                continue;
            }
            // A member still riding something else is dismounted first.
            if (crew.m_20159_()) {
                // leave the current vehicle before teleporting
                crew.m_8127_();
            }
            // The member is moved into the ship's level, one block above its position, and keeps
            // their own facing.
            crew.m_8999_((ServerLevel) ship.m_9236_(),
                    ship.m_20185_(), ship.m_20186_() + 1.0, ship.m_20189_(), crew.m_146908_(), crew.m_146909_());
            // Only a successful boarding counts toward seated. If it fails, the member stays
            // teleported next to the ship without a seat.
            if (crew.m_7998_(ship, true)) {
                seated++;
                crew.m_5661_(Component.m_237110_("voyage.velvarix.aboard",
                        captain.m_36316_().getName()).m_130940_(ChatFormatting.AQUA), true);
            }
        }
        // The muster ends however many were seated, so the push below shows the leader an inactive
        // screen.
        MUSTERS.remove(muster.company());
        push(captain);
        captain.m_5661_(Component.m_237110_("voyage.velvarix.departed", seated)
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    /** Cancels the muster and clears the call on every invited member's screen. */
    public static int cancel(ServerPlayer captain) {
        Muster muster = open(captain);
        if (muster != null && muster.leader().equals(captain.m_20148_())) {
            // The muster is removed before notifying. invited also holds refusers and volunteers,
            // so every called member's call is cleared.
            MUSTERS.remove(muster.company());
            for (UUID id : muster.invited()) {
                ServerPlayer crew = captain.f_8924_.m_6846_().m_11259_(id);
                if (crew != null) {
                    FCNetwork.toPlayer(crew, new S2CVoyageCall(""));
                }
            }
        }
        // The screen is refreshed even when there was nothing to cancel.
        push(captain);
        return 1;
    }

    /** Whether the player shares a ship with another member of their company. */
    public static boolean sailingWithClan(ServerPlayer player) {
        if (!(player.m_20202_() instanceof ShipEntity ship)) {
            return false;
        }
        Company clan = Companies.get(player.f_8924_).of(player);
        if (clan == null) {
            return false;
        }
        // Only online player passengers other than this player who belong to the same company
        // count; mobs and strangers on board do not.
        for (Entity passenger : ship.m_20197_()) {
            if (passenger != player && passenger instanceof ServerPlayer mate
                    && clan.has(mate.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    public static float valueBonus(ServerPlayer player) {
        if (!sailingWithClan(player)) {
            return 0f;
        }
        // Tier 0 gives 0.10 and tier 3 gives 0.10 + 3 × 0.03 = 0.19.
        Company clan = Companies.get(player.f_8924_).of(player);
        // a higher flagship tier gives a larger bonus
        return ClanShip.valueBonus(clan == null ? 0 : clan.shipTier());
    }

    private static int fail(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.RED), true);
        return 0;
    }

    /** Drops expired musters every 200 ticks. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        // This sweep catches musters that no command touches again after they expire.
        if (event.getServer().m_129921_() % 200 != 0) {
            return; // every 10 seconds is enough - the muster lives three minutes
        }
        long now = System.currentTimeMillis();
        // Removing through the values view deletes the whole map entry.
        MUSTERS.values().removeIf(m -> m.until() < now);
    }

    public static void forget(MinecraftServer server) {
        // Drops every company's muster at once, without sending anything to players.
        MUSTERS.clear();
    }
}
