/*
 * Builds the spawn holograms (a list of tops boards plus a separate donors board) and pushes them
 * to players standing in the spawn level. A server-tick counter calls refresh every two minutes;
 * refresh runs one database query per board, then swaps the two volatile board lists on the server
 * thread and sends them out. Each hologram's spot, heading and hidden flag are read lazily from a
 * small text file the first time they are needed, and the place, reset, placeAt and hide commands
 * overwrite both the in-memory state and that file. Login and dimension-change events send the
 * current boards to players who arrive on spawn.
 */
package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.cosmetic.SkinShare;
import com.velvarix.net.c2s.C2STablet;
import com.velvarix.net.s2c.S2CSpawnBoards;
import com.velvarix.progression.RatingSeason;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Leaderboard;
import com.velvarix.server.db.Ratings;
import com.velvarix.server.db.Stats;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The spawn holograms: the tops board and the donors board beside it. Both are
 * sent to every player who is on spawn, and each can be moved, reset or hidden.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SpawnBoards {

    /**
     * Row limit passed to every leaderboard query, so each board shows at most ten entries.
     */
    private static final int ROWS = 10;
    /** Ticks between rebuilds: two minutes. */
    private static final int PERIOD = 20 * 60 * 2;
    /** Blocks from the arrival point along Z for the default spot. */
    private static final int AHEAD = 9;
    /** Height above the anchor point. */
    private static final double RISE = 3.5;
    /**
     * Holds the tops spot as "x y z" or "x y z yaw", or the word hidden; an absent file means the
     * default spot.
     */
    private static final String FILE = "velvarix-tops.txt";

    /**
     * Replaced as a whole by refresh on the server thread and read by sendTo; it is never changed
     * in place.
     */
    private static volatile List<S2CSpawnBoards.Board> boards = List.of();
    /** The donors board, kept apart from the rest. */
    private static volatile List<S2CSpawnBoards.Board> donors = List.of();
    private static final String DONORS_FILE = "velvarix-donors.txt";
    /**
     * Saved donors spot, or null for the spot beside the tops board; donorsYaw is only used while
     * this is non-null.
     */
    private static Vec3 donorsPlaced;
    private static Float donorsYaw;
    /**
     * Set before the file is read, so a failed read is neither retried nor allowed to overwrite a
     * spot a command set later.
     */
    private static boolean donorsLoaded;
    /** The "remove the hologram" flag, kept apart from the position. */
    private static boolean donorsHidden;
    /** Whether the tops board is hidden. */
    private static boolean placedHidden;
    /** File content that marks a board as hidden. */
    private static final String HIDDEN = "hidden";

    /**
     * Server ticks counted since the last refresh; reset to zero when it reaches PERIOD.
     */
    private static int tick;
    /** Where it stands, or null for the default anchor. */
    private static Vec3 placed;
    /**
     * Null when the spot came from a three-number line (placeHere) or the default; sendTo then
     * computes a heading with facing.
     */
    private static Float placedYaw;
    /** The file is read once; a position moves only when somebody writes one. */
    private static boolean placeLoaded;

    private SpawnBoards() {}

    /** The block positions of the boards that are actually shown. */
    public static List<net.minecraft.core.BlockPos> spots(MinecraftServer server) {
        // With no spawn level the list is returned empty.
        ServerLevel level = SpawnZone.level(server);
        java.util.ArrayList<net.minecraft.core.BlockPos> out = new java.util.ArrayList<>();
        if (level == null) return out;

        // Called before the hidden flag is tested because the first call is what loads
        // placedHidden from the file.
        Vec3 tops = anchor(server, level);
        if (!placedHidden && tops != null) {
            out.add(net.minecraft.core.BlockPos.m_274446_(tops));
        }
        Vec3 donors = donorsAnchor(server, level);
        if (!donorsHidden && donors != null) {
            out.add(net.minecraft.core.BlockPos.m_274446_(donors));
        }
        return out;
    }

    /** Rebuilds every board from the database and sends it to the spawn crowd. */
    public static void refresh(MinecraftServer server) {
        // With the database closed the boards keep their last contents and nothing is sent.
        if (!Database.isOpen()) return;
        C2STablet.Board[] all = C2STablet.Board.values();
        java.util.List<CompletableFuture<List<Leaderboard.Row>>> queries = new java.util.ArrayList<>();
        for (C2STablet.Board b : all) {
            // A failed query becomes an empty row list, so allOf always completes and the join
            // calls below cannot throw.
            queries.add(query(b, server).exceptionally(e -> List.of()));
        }
        // Results are applied through server.execute, so the lists are swapped and packets sent on
        // the server thread rather than a database thread.
        CompletableFuture.allOf(queries.toArray(new CompletableFuture[0])).thenRun(() -> server.execute(() -> {
            List<S2CSpawnBoards.Board> read = new java.util.ArrayList<>();
            List<S2CSpawnBoards.Board> donorBoard = new java.util.ArrayList<>();
            for (int i = 0; i < all.length; i++) {
                List<S2CSpawnBoards.Row> rows = new java.util.ArrayList<>();
                // queries was filled in the order of all, so index i pairs each result with its
                // board.
                for (Leaderboard.Row r : queries.get(i).join()) {
                    // Clan rows carry no player uuid, so no face is drawn for them.
                    rows.add(new S2CSpawnBoards.Row(r.rank(), r.name(), (long) r.value(),
                            all[i] == C2STablet.Board.CLANS ? "" : r.uuid()));
                }
                // The title key is built from the enum name, e.g. RICHEST gives
                // "leaderboard.velvarix.richest".
                S2CSpawnBoards.Board made = new S2CSpawnBoards.Board(
                        "leaderboard.velvarix." + all[i].name().toLowerCase(java.util.Locale.ROOT),
                        rows);
                // Only the DONORS result goes to the separate donors hologram; every other board
                // is shown on the tops hologram in enum order.
                if (all[i] == C2STablet.Board.DONORS) donorBoard.add(made);
                else read.add(made);
            }
            // Both lists are swapped before sending so sendTo sees a matching pair.
            boards = List.copyOf(read);
            donors = List.copyOf(donorBoard);
            sendToSpawn(server);
        }));
    }

    /**
     * Maps each board to a future of rows capped at ROWS.
     */
    private static java.util.concurrent.CompletableFuture<List<Leaderboard.Row>> query(
            C2STablet.Board board, MinecraftServer server) {
        return switch (board) {
            // Rating rows come from the current season and are copied into Leaderboard.Row with
            // the last field left null.
            case RATING -> Ratings.top(RatingSeason.current(), ROWS).thenApply(rows -> {
                List<Leaderboard.Row> out = new java.util.ArrayList<>(rows.size());
                for (Ratings.Row r : rows) out.add(new Leaderboard.Row(
                        r.rank(), r.name(), r.uuid(), r.points(), null));
                return out;
            });
            case RICHEST -> Leaderboard.richest(ROWS);
            case CATCHES -> Leaderboard.byStat(Stats.Key.CATCHES, ROWS);
            case CASTS -> Leaderboard.byStat(Stats.Key.CASTS, ROWS);
            case TREASURES -> Leaderboard.byStat(Stats.Key.TREASURES, ROWS);
            case DUELS -> Leaderboard.byStat(Stats.Key.DUEL_RATING, ROWS);
            // Clan and donor rows are computed right away on the calling thread and wrapped in
            // already-completed futures.
            case CLANS -> java.util.concurrent.CompletableFuture.completedFuture(
                    C2STablet.clanRows(server, ROWS));
            case DONORS -> java.util.concurrent.CompletableFuture.completedFuture(
                    com.velvarix.server.site.Donors.top(ROWS));
        };
    }

    private static Path file(MinecraftServer server) {
        // Resolves FILE under the server path for this level resource; the donors file lives in
        // the same directory.
        return server.m_129843_(LevelResource.f_78182_).resolve(FILE);
    }

    /**
     * Where the tops board stands: the saved spot, or a default offset from the
     * arrival point, raised above it.
     */
    private static Vec3 anchor(MinecraftServer server, ServerLevel level) {
        // The flag is set before reading so later calls skip the file even when parsing throws.
        if (!placeLoaded) {
            placeLoaded = true;
            try {
                Path file = file(server);
                if (Files.isRegularFile(file)) {
                    String text = Files.readString(file).trim();
                    // A file holding only the word hidden sets the flag and splits into one token,
                    // so no position is read from it.
                    placedHidden = HIDDEN.equals(text);
                    String[] p = text.split("\\s+");
                    // Fewer than three tokens leaves placed null and the default spot is used; a
                    // non-numeric token throws and is logged below.
                    if (p.length >= 3) {
                        placed = new Vec3(Double.parseDouble(p[0]), Double.parseDouble(p[1]),
                                Double.parseDouble(p[2]));
                        // A fourth token is the heading written by placeAt; three-number lines
                        // from placeHere leave it null.
                        placedYaw = p.length >= 4 ? Float.parseFloat(p[3]) : null;
                    }
                }
            } catch (Exception e) {
                VelvaRix.LOGGER.warn("[VelvaRix] could not read where the tops hologram stands", e);
            }
        }
        // A saved spot always wins over the default.
        if (placed != null) return placed;
        net.minecraft.core.BlockPos arrival = SpawnZone.arrival(level);
        // Default: centre of the arrival block, RISE higher and AHEAD blocks toward +Z, e.g.
        // arrival (10, 64, 20) gives (10.5, 67.5, 29.5).
        return new Vec3(arrival.m_123341_() + 0.5, arrival.m_123342_() + RISE, arrival.m_123343_() + AHEAD + 0.5);
    }

    /** Where the donors board stands: the saved spot, or beside the tops. */
    private static Vec3 donorsAnchor(MinecraftServer server, ServerLevel level) {
        // Same lazy, once-only read as anchor, applied to the donors file and fields.
        if (!donorsLoaded) {
            donorsLoaded = true;
            try {
                Path file = server.m_129843_(LevelResource.f_78182_).resolve(DONORS_FILE);
                if (Files.isRegularFile(file)) {
                    String text = Files.readString(file).trim();
                    donorsHidden = HIDDEN.equals(text);
                    String[] p = text.split("\\s+");
                    if (p.length >= 3) {
                        donorsPlaced = new Vec3(Double.parseDouble(p[0]), Double.parseDouble(p[1]),
                                Double.parseDouble(p[2]));
                        donorsYaw = p.length >= 4 ? Float.parseFloat(p[3]) : null;
                    }
                }
            } catch (Exception e) {
                VelvaRix.LOGGER.warn("[VelvaRix] could not read where the donors hologram stands", e);
            }
        }
        if (donorsPlaced != null) return donorsPlaced;
        // Default: to the side of the tops, relative to the way the tops face.
        Vec3 main = anchor(server, level);
        // For the default tops spot facing returns 0, so rad is 0.
        double rad = Math.toRadians(facing(level, main));
        // right scaled by minus DONORS_ASIDE moves the board by (5·cos, 0, 5·sin); with heading 0
        // that is 5 blocks toward +X from the tops anchor.
        Vec3 right = new Vec3(-Math.cos(rad), 0, -Math.sin(rad));
        return main.m_82549_(right.m_82490_(-DONORS_ASIDE));
    }

    /** Blocks between the tops and the donors board when the latter has no spot of its own. */
    private static final double DONORS_ASIDE = 5.0;

    /** Moves the donors board to stand wherever the player is, saving it beside the world. */
    public static int placeDonorsHere(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        // Refused with an error and result 0 when the command does not come from a player in the
        // spawn level.
        if (player == null || !SpawnZone.isSpawn(player.m_9236_())) {
            source.m_81352_(Component.m_237113_("Встань на спавне там, где должна висеть голограмма донатеров."));
            return 0;
        }
        // The board is raised RISE above the player's position, matching the height the default
        // spot adds above the arrival point.
        donorsPlaced = new Vec3(player.m_20185_(), player.m_20186_() + RISE, player.m_20189_());
        donorsYaw = null;
        // Marking it loaded keeps a later lazy read from replacing this spot with file contents,
        // even when the write below fails.
        donorsLoaded = true;
        donorsHidden = false;
        // Written with two decimals and no heading, so after a restart the heading is again
        // computed by facing.
        try { Files.writeString(source.m_81377_().m_129843_(LevelResource.f_78182_).resolve(DONORS_FILE),
                String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f",
                        donorsPlaced.f_82479_, donorsPlaced.f_82480_, donorsPlaced.f_82481_)); }
        catch (Exception e) { VelvaRix.LOGGER.warn(
                "[VelvaRix] could not save where the donors hologram stands", e); }
        // Sent right away so players on spawn see the move without waiting for the next refresh.
        sendToSpawn(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Голограмма донатеров теперь здесь."), true);
        return 1;
    }

    /**
     * Clears the donors spot and hidden flag and deletes its file, so donorsAnchor falls back to
     * the spot beside the tops board.
     */
    public static int resetDonorsPlace(CommandSourceStack source) {
        donorsPlaced = null;
        donorsYaw = null;
        donorsLoaded = true;
        donorsHidden = false;
        try { Files.deleteIfExists(source.m_81377_().m_129843_(LevelResource.f_78182_).resolve(DONORS_FILE)); }
        catch (Exception e) { VelvaRix.LOGGER.warn(
                "[VelvaRix] could not reset where the donors hologram stands", e); }
        sendToSpawn(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Голограмма донатеров вернулась рядом с топами."), true);
        return 1;
    }

    /** Moves it to stand wherever the player is, saving it beside the world. */
    public static int placeHere(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null || !SpawnZone.isSpawn(player.m_9236_())) {
            source.m_81352_(Component.m_237113_("Встань на спавне там, где должна висеть голограмма топов."));
            return 0;
        }
        // Same steps as placeDonorsHere, applied to the tops board and FILE.
        placed = new Vec3(player.m_20185_(), player.m_20186_() + RISE, player.m_20189_());
        placedYaw = null;
        placeLoaded = true;
        placedHidden = false;
        try {
            java.nio.file.Files.writeString(file(source.m_81377_()),
                    String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", placed.f_82479_, placed.f_82480_, placed.f_82481_));
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not save where the tops hologram stands", e);
        }
        sendToSpawn(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Голограмма топов теперь здесь."), true);
        return 1;
    }

    /** Puts it back at the default spot. */
    public static int resetPlace(CommandSourceStack source) {
        // Nulling placed and setting placeLoaded makes anchor return the default offset from the
        // arrival point until a new spot is set.
        placed = null;
        placedYaw = null;
        placeLoaded = true;
        placedHidden = false;
        try {
            java.nio.file.Files.deleteIfExists(file(source.m_81377_()));
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not reset where the tops hologram stands", e);
        }
        sendToSpawn(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Голограмма топов вернулась на место перед спавном."), true);
        return 1;
    }

    /** Stands a board at the given point and heading, saving both beside the world. */
    public static void placeAt(MinecraftServer server, boolean donorsBoard, Vec3 at, float yaw) {
        // Unlike the place commands, this line keeps the heading as a fourth number, so it
        // survives a restart.
        String line = String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f %.1f",
                at.f_82479_, at.f_82480_, at.f_82481_, yaw);
        Path file = server.m_129843_(LevelResource.f_78182_)
                .resolve(donorsBoard ? DONORS_FILE : FILE);
        // Setting the loaded flag here stops a later lazy read from replacing this spot with older
        // file contents.
        if (donorsBoard) { donorsPlaced = at; donorsYaw = yaw; donorsLoaded = true;
            donorsHidden = false; }
        else { placed = at; placedYaw = yaw; placeLoaded = true; placedHidden = false; }
        try { Files.writeString(file, line); }
        catch (Exception e) { VelvaRix.LOGGER.warn(
                "[VelvaRix] could not save where the {} hologram stands",
                donorsBoard ? "donors" : "tops", e); }
        // Boards not built yet: query them now so the new spot has something to show.
        if (boards.isEmpty() && donors.isEmpty()) refresh(server);
        // refresh is asynchronous, so when it was just started this call may send nothing; refresh
        // sends again once its queries finish.
        sendToSpawn(server);
    }

    /**
     * Only players whose current level is the spawn level receive the boards.
     */
    private static void sendToSpawn(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (SpawnZone.isSpawn(player.m_9236_())) sendTo(player);
        }
    }

    /**
     * Writes the word hidden in place of a spot, so the board stays hidden after a restart until
     * one of the place commands overwrites the file.
     */
    public static int hide(CommandSourceStack source, boolean donorsBoard) {
        MinecraftServer server = source.m_81377_();
        java.nio.file.Path file = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)
                .resolve(donorsBoard ? DONORS_FILE : FILE);
        // The saved spot is dropped as well, so putting the board back uses the default spot
        // unless a new one is given.
        if (donorsBoard) { donorsHidden = true; donorsLoaded = true;
            donorsPlaced = null; donorsYaw = null; }
        else { placedHidden = true; placeLoaded = true;
            placed = null; placedYaw = null; }
        try {
            java.nio.file.Files.writeString(file, HIDDEN);
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not save that the hologram is hidden", e);
        }
        sendToSpawn(server);
        source.m_288197_(() -> Component.m_237113_(donorsBoard
                ? "Голограмма донатеров убрана. Поставить заново можно предметом «Голограмма донатеров»."
                : "Голограмма топов убрана. Поставить заново можно предметом «Голограмма топов»."),
                true);
        return 1;
    }

    /** Sends both boards, or an empty one for each hidden board, and the faces on them. */
    public static void sendTo(ServerPlayer player) {
        // The volatile lists are read once so a refresh running meanwhile cannot mix old and new
        // boards in one send.
        List<S2CSpawnBoards.Board> current = boards;
        List<S2CSpawnBoards.Board> donorBoard = donors;
        ServerLevel level = SpawnZone.level(player.f_8924_);
        if (level == null) return;
        // Reads the saved spots and hidden flags before anything is sent.
        anchor(player.f_8924_, level);
        // Both anchor calls run only for their side effect of loading the hidden flags before they
        // are tested.
        donorsAnchor(player.f_8924_, level);
        // A hidden board is sent as board 0 (tops) or 1 (donors) with a zero position and no rows,
        // and is then skipped below.
        if (placedHidden) {
            com.velvarix.net.FCNetwork.toPlayer(player, new S2CSpawnBoards(0, 0, 0, 0, 0, List.of()));
            current = List.of();
        }
        if (donorsHidden) {
            com.velvarix.net.FCNetwork.toPlayer(player, new S2CSpawnBoards(1, 0, 0, 0, 0, List.of()));
            donorBoard = List.of();
        }
        // Nothing more is sent when both boards are empty or hidden, for example before the first
        // refresh has run.
        if (current.isEmpty() && donorBoard.isEmpty()) return;
        java.util.List<String> faces = new java.util.ArrayList<>();
        if (!current.isEmpty()) {
            Vec3 at = anchor(player.f_8924_, level);
            // The saved heading is used only together with a saved spot; otherwise the board is
            // turned toward the arrival point by facing.
            com.velvarix.net.FCNetwork.toPlayer(player, new S2CSpawnBoards(0, at.f_82479_, at.f_82480_, at.f_82481_,
                    placed != null && placedYaw != null ? placedYaw : facing(level, at), current));
            // Every row's uuid is collected for the skin list, including the empty strings from
            // clan rows.
            for (S2CSpawnBoards.Board b : current) for (S2CSpawnBoards.Row r : b.rows()) faces.add(r.uuid());
        }
        if (!donorBoard.isEmpty()) {
            Vec3 at = donorsAnchor(player.f_8924_, level);
            com.velvarix.net.FCNetwork.toPlayer(player, new S2CSpawnBoards(1, at.f_82479_, at.f_82480_, at.f_82481_,
                    donorsPlaced != null && donorsYaw != null ? donorsYaw : facing(level, at), donorBoard));
            for (S2CSpawnBoards.Board b : donorBoard) for (S2CSpawnBoards.Row r : b.rows()) faces.add(r.uuid());
        }
        // One call carries the uuids from both boards.
        SkinShare.send(player, faces);
    }

    /** Faces the arrival point from wherever the board stands. */
    private static float facing(ServerLevel level, Vec3 at) {
        // Heading in degrees from the board toward the centre of the arrival block.
        net.minecraft.core.BlockPos arrival = SpawnZone.arrival(level);
        double dx = (arrival.m_123341_() + 0.5) - at.f_82479_;
        double dz = (arrival.m_123343_() + 0.5) - at.f_82481_;
        // Too close to the arrival point to tell a direction: face the default.
        if (dx * dx + dz * dz < 1.0) return 0f;
        // atan2(dx, -dz) gives 0 when the arrival point lies toward -Z, e.g. the default spot with
        // dz = -9, and 90 when dx = 9 and dz = 0.
        return (float) Math.toDegrees(Math.atan2(dx, -dz));
    }

    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        // Counting only the END phase advances the counter once per server tick.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // The first refresh comes only after PERIOD ticks (2400, about two minutes), so the boards
        // are empty until then.
        if (++tick < PERIOD) return;
        tick = 0;
        refresh(server);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Players who log in somewhere other than spawn get nothing here; they receive the boards
        // only through a later sendToSpawn or by changing dimension onto spawn.
        if (event.getEntity() instanceof ServerPlayer player
                && SpawnZone.isSpawn(player.m_9236_())) sendTo(player);
    }

    /** Arriving on spawn from another dimension counts like logging in. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Same check as onLogin; leaving spawn sends nothing.
        if (event.getEntity() instanceof ServerPlayer player
                && SpawnZone.isSpawn(player.m_9236_())) sendTo(player);
    }
}
