/*
 * Shows one chart from C2STablet.Board with up to ROWS rows. serverTick counts ticks and, unless a
 * query is in flight, calls refresh once the timer reaches its threshold; refresh starts the
 * asynchronous query for the current board and applies the result on the server executor,
 * replacing the rows, sending the listed UUIDs to nearby players and sending a block update. The
 * save method writes board, scale and rows and also builds the client update tag, and client
 * instances sit in CLIENT between onLoad and m_7651_.
 */
package com.velvarix.block.entity;

import com.velvarix.net.c2s.C2STablet;
import com.velvarix.registry.FCBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A wall board showing one leaderboard chart, refreshed periodically from the server database. */
public class LeaderboardBlockEntity extends BlockEntity {

    /**
     * uuid is an empty string for clan rows and for rows without a UUID, and name is "?" when the
     * source gave none.
     */
    public record Entry(int rank, String name, double value, String uuid) {}

    private C2STablet.Board board = C2STablet.Board.RICHEST;
    private final java.util.List<Entry> entries = new java.util.ArrayList<>();
    private static final int REFRESH_TICKS = 2400;
    private static final int EMPTY_RETRY_TICKS = 200;
    private static final int ROWS = 10;
    private int timer;
    /**
     * Set before a query starts and cleared on the server executor on both success and failure, so
     * each board runs at most one query at a time.
     */
    private boolean querying;

    public LeaderboardBlockEntity(BlockPos pos, BlockState state) {
        super(FCBlockEntities.LEADERBOARD.get(), pos, state);
    }

    /** Rendered size, clamped between 0.25 and 6. */
    private float scale = 1.0f;

    public float scale() { return scale; }

    public void setScale(float value) {
        // For example 0.1 becomes 0.25, 10 becomes 6 and 1.3 is kept.
        scale = Math.max(0.25f, Math.min(6f, value));
        m_6596_();
    }

    public void setBoard(C2STablet.Board board) {
        this.board = board;
        // Drop the old rows and refresh on the next server tick.
        this.timer = Integer.MAX_VALUE - 1;
        // Clearing also selects the 200-tick threshold; the timer at Integer.MAX_VALUE - 1
        // increments to Integer.MAX_VALUE, past either threshold, whereas MAX_VALUE itself would
        // wrap to a negative on increment.
        entries.clear();
        m_6596_();
    }

    public C2STablet.Board board() { return board; }

    /** Steps to another chart; the cleared rows are refilled on the next server tick. */
    public void cycleBoard(int delta) {
        C2STablet.Board[] all = C2STablet.Board.values();
        // floorMod wraps both ways: from the first board a delta of -1 selects the last, and from
        // the last a delta of 1 selects the first.
        board = all[Math.floorMod(board.ordinal() + delta, all.length)];
        entries.clear();
        // With the rows empty, the next increment gives 2401, past the 200-tick retry threshold,
        // which is how the refresh follows on the next server tick.
        timer = REFRESH_TICKS;
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(m_58899_(), m_58900_(), m_58900_(), 3);
    }

    public java.util.List<Entry> entries() {
        return entries;
    }

    public static void serverTick(net.minecraft.world.level.Level level, BlockPos pos, BlockState state,
            LeaderboardBlockEntity board) {
        if (!(level instanceof ServerLevel sl) || !com.velvarix.server.db.Database.isOpen()) return;
        if (board.querying) return; // a query is still in flight
        // The timer is incremented before the compare: with rows loaded the refresh fires when it
        // reaches 2400, and an empty board retries every 200 ticks.
        if (++board.timer < (board.entries.isEmpty() ? EMPTY_RETRY_TICKS : REFRESH_TICKS)) return;
        // While querying is set serverTick returns before incrementing, so the next interval
        // effectively counts from when this query finishes.
        board.timer = 0;
        board.refresh(sl);
    }

    private void refresh(ServerLevel level) {
        querying = true;
        // The result is handed to the executor from level.m_7654_(), so entries and querying
        // change there and not on the thread that completed the future.
        query().thenAccept(rows -> level.m_7654_().execute(() -> {
            querying = false;
            // When m_58901_ is true the rows are discarded, after querying has already been
            // cleared.
            if (m_58901_()) return;
            entries.clear();
            if (rows != null) for (com.velvarix.server.db.Leaderboard.Row row : rows) {
                entries.add(new Entry(row.rank(), row.name() == null ? "?" : row.name(), row.value(),
                        board == C2STablet.Board.CLANS ? "" : row.uuid() != null ? row.uuid() : ""));
            }
            // Send the skins of the listed players to everyone within 64 blocks.
            java.util.List<String> faces = new java.util.ArrayList<>();
            for (Entry e : entries) {
                faces.add(e.uuid());
            }
            for (ServerPlayer near : level.m_6907_()) {
                // Squared distance is compared with 64 * 64 = 4096.
                if (near.m_20238_(m_58899_().m_252807_()) < 64 * 64) com.velvarix.cosmetic.SkinShare.send(near, faces);
            }
            m_6596_();
            level.m_7260_(m_58899_(), m_58900_(), m_58900_(), 3);
        })).exceptionally(error -> {
            // A failed query ends here; entries keep the old rows, and since the timer was reset
            // the next attempt waits a full interval.
            com.mojang.logging.LogUtils.getLogger().warn("Leaderboard query failed for {}", board, error);
            level.m_7654_().execute(() -> querying = false);
            return null;
        });
    }

    private java.util.concurrent.CompletableFuture<java.util.List<com.velvarix.server.db.Leaderboard.Row>> query() {
        return switch (board) {
            case RICHEST -> com.velvarix.server.db.Leaderboard.richest(ROWS);
            case CATCHES -> com.velvarix.server.db.Leaderboard.byStat(com.velvarix.server.db.Stats.Key.CATCHES, ROWS);
            case CASTS -> com.velvarix.server.db.Leaderboard.byStat(com.velvarix.server.db.Stats.Key.CASTS, ROWS);
            case TREASURES -> com.velvarix.server.db.Leaderboard.byStat(com.velvarix.server.db.Stats.Key.TREASURES, ROWS);
            case DUELS -> com.velvarix.server.db.Leaderboard.byStat(com.velvarix.server.db.Stats.Key.DUEL_RATING, ROWS);
            case DONORS -> java.util.concurrent.CompletableFuture.completedFuture(com.velvarix.server.site.Donors.top(ROWS));
            // Without a level or a non-null m_7654_ result the clan chart is an empty list.
            case CLANS -> java.util.concurrent.CompletableFuture.completedFuture(f_58857_ != null && f_58857_.m_7654_() != null
                    ? com.velvarix.net.c2s.C2STablet.clanRows(f_58857_.m_7654_(), ROWS) : java.util.List.of());
            // Season ratings mapped to leaderboard rows; the uuid is kept so faces can be shown.
            case RATING -> com.velvarix.server.db.Ratings.top(com.velvarix.progression.RatingSeason.current(), ROWS)
                    .thenApply(list -> {
                        java.util.List<com.velvarix.server.db.Leaderboard.Row> out = new java.util.ArrayList<>(list.size());
                        for (com.velvarix.server.db.Ratings.Row row : list) out.add(new com.velvarix.server.db.Leaderboard.Row(row.rank(), row.name(), row.uuid(), row.points(), null));
                        return out;
                    });
        };
    }

    public String title() {
        // Board CLANS gives "leaderboard.velvarix.clans"; Locale.ROOT keeps the lowercasing
        // independent of the default locale.
        return "leaderboard.velvarix." + board.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Leaderboards currently loaded on the client. */
    public static final java.util.Set<LeaderboardBlockEntity> CLIENT =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    @Override
    public void onLoad() {
        super.onLoad();
        // Only instances for which m_5776_ returns true are registered.
        if (f_58857_ != null && f_58857_.m_5776_()) CLIENT.add(this);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        CLIENT.remove(this);
    }

    /** Saves the chart, the scale and the current rows; also used for the client update tag. */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("Board", board.name());
        tag.m_128350_("Scale", scale);
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (Entry e : entries) {
            CompoundTag row = new CompoundTag();
            row.m_128405_("Rank", e.rank());
            row.m_128359_("Name", e.name());
            row.m_128359_("Uuid", e.uuid() == null ? "" : e.uuid());
            row.m_128347_("Value", e.value());
            list.add(row);
        }
        tag.m_128365_("Entries", list);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        try {
            // An unknown name makes valueOf throw, and the board falls back to RICHEST.
            board = C2STablet.Board.valueOf(tag.m_128461_("Board"));
        } catch (IllegalArgumentException ignored) {
            board = C2STablet.Board.RICHEST;
        }
        scale = tag.m_128441_("Scale") ? tag.m_128457_("Scale") : 1.0f;
        entries.clear();
        net.minecraft.nbt.ListTag list = tag.m_128437_("Entries", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.m_128728_(i);
            entries.add(new Entry(row.m_128451_("Rank"), row.m_128461_("Name"), row.m_128459_("Value"),
                    row.m_128461_("Uuid")));
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        // Reusing the save method is what carries the rows to clients.
        m_183515_(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
