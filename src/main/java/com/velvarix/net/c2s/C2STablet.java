/*
 * Serves the tablet screen. A client asks for one leaderboard board, and the server replies with
 * one S2CTabletData that also carries the viewer's boosts, guests, pearls, achievements, owned
 * offers, stats and rating standing. In-memory values are read first on the server thread. The
 * board and standing then come from two futures that are combined. The reply is built and sent
 * back on the server thread through server.execute. With the database closed, the reply goes out
 * at once with empty stats, no rows and zero standing.
 */
package com.velvarix.net.c2s;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.SkinShare;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Boosts;
import com.velvarix.economy.EmotePacks;
import com.velvarix.economy.Premium;
import com.velvarix.island.IslandManager;
import com.velvarix.location.LocationManager;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CTabletData;
import com.velvarix.progression.AchievementTracker;
import com.velvarix.progression.RatingSeason;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Leaderboard;
import com.velvarix.server.db.Ratings;
import com.velvarix.server.db.Stats;
import com.velvarix.server.site.Donors;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: requests the tablet payload with the given leaderboard board. The server reads
 * the board and answers with a full {@link S2CTabletData}.
 */
public class C2STablet {

    /** The leaderboard boards the tablet can show. */
    public enum Board { RICHEST, CATCHES, CASTS, TREASURES, RATING, DUELS, CLANS, DONORS }

    private final Board board;

    public C2STablet(Board board) {
        this.board = board;
    }

    public C2STablet(FriendlyByteBuf buf) {
        this.board = buf.m_130066_(Board.class);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(board);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // gather can return before the reply is sent, because the database path finishes
            // asynchronously.
            gather(player, board);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Reads the player's state and the requested board, then answers. Without a database the board,
     * stats and standing are sent empty; otherwise the queries complete asynchronously and the answer
     * is built back on the server thread.
     */
    private static void gather(ServerPlayer player, Board board) {
        UUID viewer = player.m_20148_();

        Map<BoostType, Long> boosts = new EnumMap<>(BoostType.class);
        // Each active boost is stored as its remaining seconds, keyed by its type.
        Boosts.active(viewer).forEach((type, boost) -> boosts.put(type, boost.secondsLeft()));

        // These values are read once, before the branch, so the empty reply and the async reply
        // carry the same snapshot.
        List<S2CTabletData.Guest> guests = collectGuests(player);
        long pearls = Premium.balance(viewer);
        boolean admin = player.m_20310_(2);

        Set<String> achievements = AchievementTracker.earned(viewer);
        Set<String> ownedOffers = EmotePacks.ownedOffers(viewer);

        // Without a database, the reply still goes out with 0 points and rank 0 instead of waiting
        // on queries.
        if (!Database.isOpen()) {
            FCNetwork.toPlayer(player, new S2CTabletData(new EnumMap<>(Stats.Key.class), achievements, boosts,
                    guests, List.of(), board.name(), pearls, admin, 0L, 0, RatingSeason.current(),
                    RatingSeason.daysLeft(), ownedOffers));
            return;
        }
        // The server is kept so the final step can hop back to the server thread from whichever
        // thread completes the futures.
        MinecraftServer server = player.f_8924_;
        // A failed board query falls back to an empty board so the rest of the payload is still sent.
        boardQuery(board, server)
                .exceptionally(error -> {
                    VelvaRix.LOGGER.warn("[VelvaRix] tablet board {} failed; answering without it",
                            board, error);
                    return List.<Leaderboard.Row>of();
                })
                .thenCombine(Ratings.standing(viewer, RatingSeason.current())
                        .exceptionally(e -> Ratings.Standing.NONE),
                        (rows, standing) -> new Object[]{rows, standing})
                .thenAccept(settled -> server.execute(() -> {
                    // thenCombine packs the rows at index 0 and the standing at index 1, so these
                    // casts depend on that order. A failed standing query arrives here as
                    // Ratings.Standing.NONE.
                    @SuppressWarnings("unchecked")
                    List<Leaderboard.Row> rows = (List<Leaderboard.Row>) settled[0];
                    Ratings.Standing standing = (Ratings.Standing) settled[1];
                    // Stats are read here on the server thread, one read per Stats.Key, and each
                    // key gets an entry.
                    Map<Stats.Key, Long> stats = new EnumMap<>(Stats.Key.class);
                    for (Stats.Key key : Stats.Key.values()) stats.put(key, Stats.read(viewer, key));
                    // A null row list is sent as an empty list.
                    FCNetwork.toPlayer(player, new S2CTabletData(stats, achievements, boosts, guests,
                            rows == null ? List.of() : rows, board.name(), pearls, admin,
                            standing.points(), standing.rank(), RatingSeason.current(),
                            RatingSeason.daysLeft(), ownedOffers));
                    // Send the skins of the players listed on the board; clan rows are not players.
                    if (rows != null && board != Board.CLANS) {
                        // Only the uuid column of each row is passed on.
                        SkinShare.send(player,
                                rows.stream().map(Leaderboard.Row::uuid).toList());
                    }
                }));
    }

    /** The top 20 rows of the given board; clans and donors complete immediately. */
    private static CompletableFuture<List<Leaderboard.Row>> boardQuery(Board board, MinecraftServer server) {
        // The switch covers each Board constant, so adding a constant without a case stops
        // compilation. Every board asks for 20 rows.
        return switch (board) {
            case CLANS -> CompletableFuture.completedFuture(clanRows(server, 20));
            case RICHEST -> Leaderboard.richest(20);
            case CATCHES -> Leaderboard.byStat(Stats.Key.CATCHES, 20);
            case CASTS -> Leaderboard.byStat(Stats.Key.CASTS, 20);
            case TREASURES -> Leaderboard.byStat(Stats.Key.TREASURES, 20);
            case RATING -> ratingRows(20);
            case DUELS -> Leaderboard.byStat(Stats.Key.DUEL_RATING, 20);
            case DONORS -> CompletableFuture.completedFuture(Donors.top(20));
        };
    }

    /** Clan leaderboard rows: ranked by level then xp, last column carries "<level>:<members>". */
    public static List<Leaderboard.Row> clanRows(MinecraftServer server, int limit) {
        // The clans are copied into a new list, so sorting does not reorder the collection that
        // Companies returns.
        List<Company> companies =
                new ArrayList<>(Companies.get(server).all());
        // Sorts by level descending, with ties broken by xp descending. For example, two level-3
        // clans with 50 and 80 xp put the 80-xp clan first.
        companies.sort((a, b) -> {
            int byLevel = Integer.compare(b.level(), a.level());
            return byLevel != 0 ? byLevel : Long.compare(b.xp(), a.xp());
        });
        List<Leaderboard.Row> rows = new ArrayList<>();
        // Ranks are 1-based positions after sorting, so tied clans still get distinct ranks. Fewer
        // clans than the limit give fewer rows.
        for (int i = 0; i < companies.size() && i < limit; i++) {
            Company c = companies.get(i);
            // The id column holds the clan id as a string and the value column holds its xp. A
            // level-4 clan with 7 members gets "4:7".
            rows.add(new Leaderboard.Row(i + 1, c.name(), c.id().toString(), c.xp(),
                    c.level() + ":" + c.members().size()));
        }
        return rows;
    }

    /** The current season's rating rows as leaderboard rows, the season in the last column. */
    private static CompletableFuture<List<Leaderboard.Row>> ratingRows(int top) {
        // The season is read once and used both for the query and in every row, so the two agree.
        int season = RatingSeason.current();
        return Ratings.top(season, top).thenApply(rows -> {
            List<Leaderboard.Row> out = new ArrayList<>(rows.size());
            // Each row keeps the rank and points from Ratings, with the points in the value
            // column.
            for (Ratings.Row r : rows) out.add(new Leaderboard.Row(r.rank(), r.name(), r.uuid(), r.points(),
                    Integer.toString(season)));
            return out;
        });
    }

    private static List<S2CTabletData.Guest> collectGuests(ServerPlayer player) {
        List<S2CTabletData.Guest> rows = new ArrayList<>();
        // data supplies the stored trusted name shown for each guest.
        PlayerProgress data = FCCapabilities.get(player);
        ServerLevel level = LocationManager.islandLevel(player.f_8924_);
        // With no island level, the guest list is empty rather than an error.
        if (level == null) return rows;
        IslandManager islands = IslandManager.get(level);
        for (UUID guestId : islands.guestsOf(player.m_20148_())) {
            // A guest counts as online when the lookup by guest id returns a non-null player.
            boolean online = player.f_8924_.m_6846_().m_11259_(guestId) != null;
            rows.add(new S2CTabletData.Guest(guestId, data.trustedName(guestId), online,
                    islands.rightsOf(player.m_20148_(), guestId)));
        }
        return rows;
    }

    /** Duration formatting via the shared {@link Units}. */
    public static String formatDuration(long seconds) {
        // Returns the plain string of the Component that Units builds.
        return Units.duration(seconds).getString();
    }
}
