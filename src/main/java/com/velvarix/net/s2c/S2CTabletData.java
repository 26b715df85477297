/*
 * Gathers what the tablet screen shows for one player into one packet, which
 * ClientPacketHandler.handleTabletData takes on the client's main thread. It holds stats,
 * achievements, boosts, guests, a leaderboard, rating, season and owned offers. Each map, set and
 * list is sent as a count followed by its entries. The reading constructor rebuilds them as enum
 * maps, insertion-ordered sets and lists. encode and the reading constructor must keep the same
 * field order.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientPacketHandler;
import com.velvarix.economy.BoostType;
import com.velvarix.server.db.Leaderboard;
import com.velvarix.server.db.Stats;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class S2CTabletData {
    /**
     * Stats and boosts are keyed by enum, so each is read back into an EnumMap, which iterates in
     * enum order whatever order the entries were sent in.
     */
    public final Map<Stats.Key, Long> stats;
    public final Set<String> achievements;
    public final Map<BoostType, Long> boosts;
    public final List<Guest> guests;
    public final List<Leaderboard.Row> board;
    public final String boardTitle;
    public final long premium;
    public final boolean builder;
    public final long ratingPoints;
    public final int ratingRank;
    /** The current season's number and how many days remain until it ends. */
    public final int season;
    public final int seasonDaysLeft;
    /** The offer ids this player already owns. */
    public final Set<String> ownedOffers;

    /**
     * rights is sent as a single byte, so only values from 0 to 127 come back unchanged.
     */
    public record Guest(UUID id, String name, boolean online, int rights) {}

    public S2CTabletData(Map<Stats.Key, Long> stats, Set<String> achievements,
                         Map<BoostType, Long> boosts, List<Guest> guests,
                         List<Leaderboard.Row> board, String boardTitle, long premium, boolean builder,
                         long ratingPoints, int ratingRank, int season, int seasonDaysLeft, Set<String> ownedOffers) {
        this.stats = stats;
        this.achievements = achievements;
        this.boosts = boosts;
        this.guests = guests;
        this.board = board;
        this.boardTitle = boardTitle;
        this.premium = premium;
        this.builder = builder;
        this.ratingPoints = ratingPoints;
        this.ratingRank = ratingRank;
        this.season = season;
        this.seasonDaysLeft = seasonDaysLeft;
        this.ownedOffers = ownedOffers;
    }

    public S2CTabletData(FriendlyByteBuf buf) {
        stats = new EnumMap<>(Stats.Key.class);
        int n = buf.m_130242_();
        // Each entry reads its enum key before its value, matching encode.
        for (int i = 0; i < n; i++) stats.put(buf.m_130066_(Stats.Key.class), buf.m_130258_());
        achievements = new LinkedHashSet<>();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) achievements.add(buf.m_130277_());
        boosts = new EnumMap<>(BoostType.class);
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) boosts.put(buf.m_130066_(BoostType.class), buf.m_130258_());
        guests = new ArrayList<>();
        n = buf.m_130242_();
        // Arguments are evaluated left to right in the order encode writes them: id, name, online
        // flag, then the rights byte.
        for (int i = 0; i < n; i++) guests.add(new Guest(buf.m_130259_(), buf.m_130277_(), buf.readBoolean(), buf.readByte()));
        board = new ArrayList<>();
        n = buf.m_130242_();
        // A row is read as rank, name, uuid, value and detail. Nulls were replaced by placeholder
        // text on sending, so these strings are never null here.
        for (int i = 0; i < n; i++) board.add(new Leaderboard.Row(buf.m_130242_(), buf.m_130277_(), buf.m_130277_(), buf.readDouble(), buf.m_130277_()));
        boardTitle = buf.m_130277_();
        premium = buf.m_130258_();
        builder = buf.readBoolean();
        ratingPoints = buf.m_130258_();
        ratingRank = buf.m_130242_();
        season = buf.m_130242_();
        seasonDaysLeft = buf.m_130242_();
        ownedOffers = new LinkedHashSet<>();
        n = buf.m_130242_();
        // Offer ids are limited to 64 characters on both sides.
        for (int i = 0; i < n; i++) ownedOffers.add(buf.m_130136_(64));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(stats.size());
        // Entries go out in the map's own iteration order, with the key first and then the value.
        stats.forEach((k, v) -> { buf.m_130068_(k); buf.m_130103_(v); });
        buf.m_130130_(achievements.size());
        achievements.forEach(buf::m_130070_);
        buf.m_130130_(boosts.size());
        boosts.forEach((k, v) -> { buf.m_130068_(k); buf.m_130103_(v); });
        buf.m_130130_(guests.size());
        for (Guest g : guests) { buf.m_130077_(g.id()); buf.m_130070_(g.name()); buf.writeBoolean(g.online()); buf.writeByte(g.rights()); }
        buf.m_130130_(board.size());
        for (Leaderboard.Row r : board) {
            // A null name is sent as "?", and a null uuid or detail as empty text, so every row
            // can always be written.
            buf.m_130130_(r.rank()); buf.m_130070_(r.name() == null ? "?" : r.name());
            buf.m_130070_(r.uuid() == null ? "" : r.uuid()); buf.writeDouble(r.value());
            buf.m_130070_(r.detail() == null ? "" : r.detail());
        }
        buf.m_130070_(boardTitle);
        buf.m_130103_(premium);
        buf.writeBoolean(builder);
        buf.m_130103_(ratingPoints);
        buf.m_130130_(ratingRank);
        buf.m_130130_(season);
        buf.m_130130_(seasonDaysLeft);
        buf.m_130130_(ownedOffers.size());
        // Offer ids are written under the same 64-character cap the reader applies.
        ownedOffers.forEach(id -> buf.m_130072_(id, 64));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleTabletData(this)));
        ctx.get().setPacketHandled(true);
    }
}
