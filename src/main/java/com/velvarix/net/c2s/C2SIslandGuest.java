/*
 * Sends one guest-list action from a client and runs it on the server, with the sender as host. A
 * packet holds an action, a string and an optional UUID. The string's meaning depends on the
 * action: a player name for INVITE and VISIT, a rights level as digits for RIGHTS, and empty
 * otherwise. INVITE, REMOVE and RIGHTS change the host's PlayerProgress trust list and the
 * IslandManager guest data for the island level. VISIT and GO_HOME are handed to Departure.request
 * with a message key and the teleport to run. Refusals go through deny.
 */
package com.velvarix.net.c2s;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.island.IslandManager;
import com.velvarix.location.LocationManager;
import com.velvarix.server.Departure;
import com.velvarix.server.Explain;
import com.velvarix.server.db.Stats;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The guest list, driven from the island tablet: invite, remove, set
 * rights, visit another island or go home.
 */
public class C2SIslandGuest {

    public enum Action { INVITE, REMOVE, VISIT, GO_HOME, RIGHTS }

    private final Action action;
    private final String targetName;
    private final UUID targetId;

    public C2SIslandGuest(Action action, String targetName, UUID targetId) {
        this.action = action;
        // A null name becomes empty, so encode always has a string to write.
        this.targetName = targetName == null ? "" : targetName;
        this.targetId = targetId;
    }

    public static C2SIslandGuest invite(String name) {
        return new C2SIslandGuest(Action.INVITE, name, null);
    }

    public static C2SIslandGuest remove(UUID id) {
        return new C2SIslandGuest(Action.REMOVE, "", id);
    }

    public static C2SIslandGuest visit(String hostName) {
        return new C2SIslandGuest(Action.VISIT, hostName, null);
    }

    /** {@code level} rides in {@code targetName} so one field carries both. */
    public static C2SIslandGuest rights(UUID id, int level) {
        return new C2SIslandGuest(Action.RIGHTS, Integer.toString(level), id);
    }

    public static C2SIslandGuest goHome() {
        return new C2SIslandGuest(Action.GO_HOME, "", null);
    }

    public C2SIslandGuest(FriendlyByteBuf buf) {
        this.action = buf.m_130066_(Action.class);
        this.targetName = buf.m_130277_();
        // INVITE, VISIT and GO_HOME send no UUID, so targetId is null after decoding for them.
        this.targetId = buf.readBoolean() ? buf.m_130259_() : null;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130070_(targetName);
        buf.writeBoolean(targetId != null);
        if (targetId != null) buf.m_130077_(targetId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer host = ctx.get().getSender();
            if (host == null) return;

            switch (action) {
                case INVITE -> invite(host);
                case REMOVE -> remove(host);
                case RIGHTS -> rights(host);
                case VISIT -> Departure.request(host, "gui.velvarix.guest_island",
                        () -> visit(host));
                case GO_HOME -> Departure.request(host, "gui.velvarix.home_island",
                        () -> IslandManager.teleportHome(host));
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /** Invites an online player by name. */
    private void invite(ServerPlayer host) {
        ServerPlayer guest = host.f_8924_.m_6846_().m_11255_(targetName);
        if (guest == null) {
            deny(host, "message.velvarix.player_offline");
            return;
        }
        if (guest.m_20148_().equals(host.m_20148_())) {
            deny(host, "message.velvarix.cannot_invite_self");
            return;
        }

        PlayerProgress mine = FCCapabilities.get(host);
        // trust and addGuest each report whether they added something. The host is told "already
        // invited" only when neither did, so an entry missing from just one of the two stores
        // still counts as a new invite.
        boolean fresh = mine.trust(guest.m_20148_(), guest.m_36316_().getName());
        var overworld = LocationManager.islandLevel(host.f_8924_);
        boolean admitted = overworld != null && IslandManager.get(overworld)
                .addGuest(host.m_20148_(), guest.m_20148_());
        // The sync runs before the early return, so any change made by trust reaches the host even
        // when the invite is refused.
        FCCapabilities.sync(host, mine);
        if (!fresh && !admitted) {
            deny(host, "message.velvarix.already_invited");
            return;
        }

        // Counted only for a real invite, never for a repeat.
        Stats.increment(host, Stats.Key.GUESTS_HOSTED);
        host.m_5661_(
                Component.m_237110_("message.velvarix.invited", guest.m_5446_())
                        .m_130940_(ChatFormatting.GREEN), true);
        guest.m_213846_(
                Component.m_237110_("message.velvarix.you_were_invited", host.m_5446_())
                        .m_130940_(ChatFormatting.AQUA));
    }

    private void remove(ServerPlayer host) {
        if (targetId == null) return;
        PlayerProgress mine = FCCapabilities.get(host);
        // The same two-store rule as invite applies: removal counts as done if either the trust
        // list or the island's guest list held the UUID.
        boolean was = mine.untrust(targetId);
        ServerLevel overworld = LocationManager.islandLevel(host.f_8924_);
        boolean evicted = overworld != null && IslandManager.get(overworld)
                .removeGuest(host.m_20148_(), targetId);
        FCCapabilities.sync(host, mine);
        if (!was && !evicted) {
            deny(host, "message.velvarix.not_invited");
            return;
        }
        host.m_5661_(
                Component.m_237115_("message.velvarix.guest_removed").m_130940_(ChatFormatting.GRAY), true);
    }

    /** Sets a guest's rights level, clamped to 0..2. */
    private void rights(ServerPlayer host) {
        if (targetId == null) return;

        int level;
        try {
            // The level is clamped, so "5" gives 2 and "-3" gives 0. Text that is not a whole
            // number ends the action with no message.
            level = Math.max(0, Math.min(2, Integer.parseInt(targetName)));
        } catch (NumberFormatException e) {
            return;
        }
        var level_ = LocationManager.islandLevel(host.f_8924_);
        // Refused when there is no island level or when setRights returns false for this host and
        // guest.
        if (level_ == null
                || !IslandManager.get(level_).setRights(host.m_20148_(), targetId, level)) {
            deny(host, "message.velvarix.not_invited");
            return;
        }
        PlayerProgress mine = FCCapabilities.get(host);
        // The label key ends in the clamped level, for example tablet.velvarix.rights.2.
        Component label = Component.m_237115_("tablet.velvarix.rights." + level);
        host.m_5661_(Component.m_237110_(
                "message.velvarix.rights_set", mine.trustedName(targetId), label)
                .m_130940_(ChatFormatting.GREEN), true);
        // Tell the guest at once if they are online.
        ServerPlayer aboard = host.f_8924_.m_6846_().m_11259_(targetId);
        if (aboard != null) {
            aboard.m_213846_(Component.m_237110_(
                    "message.velvarix.rights_got", host.m_5446_(), label)
                    .m_130940_(ChatFormatting.AQUA));
        }
    }

    /** Only to an online host who has the visitor on their guest list. */
    private void visit(ServerPlayer visitor) {
        // Here targetName names the host to visit, looked up by name among online players.
        ServerPlayer host = visitor.f_8924_.m_6846_().m_11255_(targetName);
        if (host == null) {
            deny(visitor, "message.velvarix.player_offline");
            return;
        }
        var overworld = LocationManager.islandLevel(visitor.f_8924_);
        if (overworld == null) return;

        // Visiting yourself needs no invitation.
        boolean allowed = host.m_20148_().equals(visitor.m_20148_())
                || IslandManager.get(overworld)
                        .guestsOf(host.m_20148_()).contains(visitor.m_20148_());
        if (!allowed) {
            deny(visitor, "message.velvarix.not_invited_there");
            return;
        }
        // The host hears of the arrival only when teleportToVisit returns true.
        if (IslandManager.teleportToVisit(visitor, host)) {
            host.m_213846_(
                    Component.m_237110_("message.velvarix.guest_arrived", visitor.m_5446_())
                            .m_130940_(ChatFormatting.AQUA));
        }
    }

    /**
     * The key is both shown to the player in red, with the true flag on m_5661_, and stored
     * through Explain.record.
     */
    private static void deny(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.RED), true);
        Explain.record(player, Component.m_237115_(key));
    }
}
