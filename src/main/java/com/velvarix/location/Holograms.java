package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CHolograms;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Placed-text store: hand-made boards and the auto signs raised by {@link #ensureHarbourSigns(ServerLevel)}.
 * Auto signs that get taken down are remembered, so they are not raised again.
 */
public final class Holograms extends SavedData {
    private static final String NAME = "velvarix_holograms";
    /** Layout revision. Save files on older layouts are converted on load. */
    private static final int VERSION = 5;
    /** Prefix every auto-maintained sign's {@code #key.path} lines carry. */
    private static final String AUTO_SIGN = "#hologram.velvarix.spawn.";
    /** Prefix of the season auto signs. */
    private static final String SEASON_SIGN = "#hologram.velvarix.spawn.season.";

    /** One retirement key per sign: {@code "<dimension>|<title-line>"}. */
    private static String retiredKey(ResourceLocation dimension, String title) {
        return dimension + "|" + title;
    }

    /** Prefix of the harbour captions dropped when converting layout 1. */
    private static final String RETIRED_HARBOUR_SIGN = "#hologram.velvarix.harbour.";
    /** Retirement title used for a wordmark board. */
    private static final String WORDMARK_KEY = "#wordmark";
    private static final double SIGN_HEIGHT = 9.0;

    private final List<Hologram> boards = new ArrayList<>();
    private int nextId = 1;
    /** Layout revision of the file this was loaded from. */
    private int version = VERSION;
    /** Retirement keys of auto signs taken down, so they are not raised again. */
    private final Set<String> retired = new LinkedHashSet<>();

    private Holograms() {}

    /** The store for the server, loaded from the overworld's data storage on first use. */
    public static Holograms get(MinecraftServer server) {
        // The store lives only in the overworld's data storage, so every dimension shares one
        // board list and one id counter.
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(Holograms::load, Holograms::new, NAME);
    }

    private static Holograms load(CompoundTag tag) {
        Holograms store = new Holograms();
        ListTag list = tag.m_128437_("Boards", 10);
        for (int i = 0; i < list.size(); i++) {
            try {
                store.boards.add(Hologram.load(list.m_128728_(i)));
            } catch (Exception damaged) {
                VelvaRix.LOGGER.warn("[VelvaRix] dropped an unreadable hologram", damaged);
            }
        }
        // A missing or zero NextId reads as 0 and is lifted to 1, so ids start at 1.
        store.nextId = Math.max(1, tag.m_128451_("NextId"));
        // Keep new ids above every loaded one.
        for (Hologram board : store.boards) store.nextId = Math.max(store.nextId, board.id() + 1);
        // Type 8 reads only string entries; any other entry types in the list are skipped.
        ListTag taken = tag.m_128437_("Retired", 8);
        for (int i = 0; i < taken.size(); i++) store.retired.add(taken.m_128778_(i));
        // Layout 0: drop every board.
        store.version = tag.m_128451_("Version");
        if (store.version < 1) {
            int wiped = store.boards.size();
            store.boards.clear();
            if (wiped > 0) VelvaRix.LOGGER.info("[VelvaRix] took down {} old caption(s); the harbour carries the wordmark now", wiped);
            store.version = VERSION;
            store.m_77762_();
        }
        // Layout 1: drop the harbour captions.
        if (store.version < 2) {
            int wiped = 0;
            for (Iterator<Hologram> it = store.boards.iterator(); it.hasNext(); ) {
                Hologram board = it.next();
                boolean auto = board.lines().stream().anyMatch(l -> l.startsWith(RETIRED_HARBOUR_SIGN));
                if (!auto) continue;
                it.remove();
                wiped++;
            }
            if (wiped > 0) VelvaRix.LOGGER.info("[VelvaRix] took down {} harbour caption(s)", wiped);
            store.version = 2;
            store.m_77762_();
        }
        // Layout 2: drop wordmarks and auto signs.
        if (store.version < 3) {
            store.boards.removeIf(b -> b.style() == Hologram.Style.WORDMARK
                    || b.lines().stream().anyMatch(l -> l.startsWith(AUTO_SIGN)));
            store.version = 3;
            store.m_77762_();
        }
        // Layouts 3 and 4: drop wordmarks.
        if (store.version < 5) {
            int wiped = 0;
            for (Iterator<Hologram> it = store.boards.iterator(); it.hasNext(); ) {
                Hologram b = it.next();
                if (b.style() != Hologram.Style.WORDMARK) continue;
                it.remove();
                wiped++;
            }
            // Forget the retirement keys of the season signs.
            store.retired.removeIf(k -> k.contains("|" + SEASON_SIGN));
            if (wiped > 0) VelvaRix.LOGGER.info("[VelvaRix] took down {} wordmark(s) for good", wiped);
            store.version = VERSION;
            store.m_77762_();
        }
        return store;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Hologram board : boards) list.add(board.save());
        tag.m_128365_("Boards", list);
        tag.m_128405_("NextId", nextId);
        tag.m_128405_("Version", version);
        ListTag taken = new ListTag();
        for (String t : retired) taken.add(StringTag.m_129297_(t));
        tag.m_128365_("Retired", taken);
        return tag;
    }

    // -------------------------------------------------------------------------------------------------- auto signs

    /** Raises no harbour sign. */
    public static void ensureHarbourSign(ServerLevel level) {
    }

    /** Raise the minimum sign set in {@code level} and take down the retired kinds. */
    public static void ensureHarbourSigns(ServerLevel level) {
        ensureHarbourSign(level);
        Holograms store = get(level.m_7654_());
        ResourceLocation dim = level.m_46472_().m_135782_();
        // Auto-sign lines already standing in this dimension.
        Set<String> existing = new HashSet<>();
        for (Hologram b : store.boards) {
            if (!dim.equals(b.dimension())) continue;
            for (String l : b.lines()) if (l.startsWith(AUTO_SIGN)) existing.add(l);
        }
        SpawnZone.arrival(level);
        int placed = 0;
        // Take down the howto, season and shore signs.
            int before = store.boards.size();
            // Only this dimension's signs are touched; the same kinds in other dimensions stay
            // until this runs there.
            store.boards.removeIf(b -> dim.equals(b.dimension()) && b.lines().stream()
                    .anyMatch(l -> l.startsWith(AUTO_SIGN + "howto.")
                            || l.startsWith(AUTO_SIGN + "season.") 
                            || l.startsWith(AUTO_SIGN + "shore.")));
            // A removal counts towards placed so that players still receive a broadcast showing
            // the signs gone.
            if (store.boards.size() != before) { store.m_77762_(); placed++; }
        // Beacon over the first casting range.
        Vec3 pitAt = CastingRange.first(level);
        // The existing set is built before the removal above, so a range beacon counts as standing
        // even if it was just removed; it carries none of the removed prefixes, so this does not
        // arise.
        if (pitAt != null) placed += beacon(store, dim, existing, "range", BlockPos.m_274446_(pitAt), 2.4D, 0x9FE0FF);
        if (placed > 0) {
            VelvaRix.LOGGER.info("[VelvaRix] raised {} harbour sign(s)", placed);
            broadcast(level.m_7654_());
        }
    }

    /** Raise a multi-line panel unless it already stands or was retired. */
    private static int panel(Holograms store, ResourceLocation dim, Set<String> existing,
            String name, BlockPos at, double eye, int colour, String... lines) {
        // The first line's key stands for the whole panel, so two panels with the same name and
        // first line count as one.
        String key = AUTO_SIGN + name + "." + lines[0];
        if (at == null || existing.contains(key) || store.retired.contains(retiredKey(dim, key))) return 0;
        List<String> keys = new ArrayList<>();
        for (String l : lines) keys.add(AUTO_SIGN + name + "." + l);
        // Id 0 is a placeholder; add assigns the real id. The position is centred on the block,
        // with eye as the height above its base.
        store.add(new Hologram(0, dim, at.m_123341_() + 0.5D, at.m_123342_() + eye, at.m_123343_() + 0.5D,
                keys, 1.0F, 0.3F, colour, true, true, Hologram.Style.PANEL));
        return 1;
    }

    /** Raise a one-line beacon unless it already stands or was retired. */
    private static int beacon(Holograms store, ResourceLocation dim, Set<String> existing,
            String name, BlockPos at, double eye, int colour) {
        // A beacon is identified only by its title key, e.g. name "range" gives
        // "#hologram.velvarix.spawn.range.title".
        String key = AUTO_SIGN + name + ".title";
        if (at == null || existing.contains(key) || store.retired.contains(retiredKey(dim, key))) return 0;
        store.add(new Hologram(0, dim, at.m_123341_() + 0.5D, at.m_123342_() + eye, at.m_123343_() + 0.5D,
                List.of(key), 1.2F, 0.3F, colour, true, false, Hologram.Style.BEACON));
        return 1;
    }

    /** Snapshot of every board, for a full sync. */
    public List<Hologram> all() {
        // The copy is immutable, so callers and packets cannot change the stored list.
        return List.copyOf(boards);
    }

    /** The board with the given id, or null. */
    public Hologram byId(int id) {
        for (Hologram board : boards) if (board.id() == id) return board;
        return null;
    }

    /** Store a new board, assigning its id. Returns the stored copy. */
    public Hologram add(Hologram board) {
        // Ids are never reused; nextId only grows, even after removals.
        Hologram stored = board.withId(nextId++);
        boards.add(stored);
        m_77762_();
        return stored;
    }

    /** Replace the board with a matching id. Returns false if none exists. */
    public boolean replace(Hologram board) {
        for (int i = 0; i < boards.size(); i++) {
            if (boards.get(i).id() == board.id()) {
                // Retire before overwriting, while the old lines are still available to compare.
                retireChanged(boards.get(i), board);
                boards.set(i, board);
                m_77762_();
                return true;
            }
        }
        return false;
    }

    /** Remove the board with the given id. Returns true if one was removed. */
    public boolean remove(int id) {
        // The board is looked up before removal so its auto titles can be retired; an unknown id
        // retires nothing.
        Hologram leaving = byId(id);
        if (leaving != null) retire(leaving);
        boolean removed = boards.removeIf(board -> board.id() == id);
        if (removed) m_77762_();
        return removed;
    }

    /** Remove every board, returning how many there were. */
    public int clear() {
        int count = boards.size();
        // Every cleared auto sign is retired, so ensureHarbourSigns will not raise any of them
        // again until restoreRetired runs.
        for (Hologram board : boards) retire(board);
        boards.clear();
        if (count > 0) m_77762_();
        return count;
    }

    /** Take an auto sign down for good, so {@link #ensureHarbourSigns} does not put it straight back. */
    private void retire(Hologram board) {
        // A wordmark gets one key per dimension, so removing any wordmark retires every wordmark
        // in that dimension.
        if (board.style() == Hologram.Style.WORDMARK)
            retired.add(retiredKey(board.dimension(), WORDMARK_KEY));
        // Only title lines become keys; body lines of a panel are never retired on their own.
        for (String title : autoTitles(board)) retired.add(retiredKey(board.dimension(), title));
        m_77762_();
    }

    /**
     * A sign edited to say something else asked to stop being an auto sign.
     *
     * <p>Keys the edited copy no longer carries slide straight onto the retired list: otherwise the next
     * publish puts them back and the sign turns out to have been edited for nothing.
     */
    private void retireChanged(Hologram before, Hologram after) {
        // Only a change away from the wordmark style retires it; a wordmark that stays a wordmark
        // is kept.
        if (before.style() == Hologram.Style.WORDMARK && after.style() != Hologram.Style.WORDMARK) {
            retired.add(retiredKey(before.dimension(), WORDMARK_KEY));
        }
        List<String> kept = after.lines();
        for (String title : autoTitles(before)) {
            // Titles are compared as exact strings, so any edit to a title line retires the
            // original.
            if (!kept.contains(title)) retired.add(retiredKey(before.dimension(), title));
        }
    }

    /** The auto-sign title lines of a board. */
    private static List<String> autoTitles(Hologram board) {
        List<String> titles = new ArrayList<>();
        for (String line : board.lines()) if (line.startsWith(AUTO_SIGN) && line.endsWith(".title")) titles.add(line);
        return titles;
    }

    /** Let the deleted auto signs come back. Returns how many were being kept off the list. */
    public int restoreRetired() {
        int count = retired.size();
        retired.clear();
        if (count > 0) m_77762_();
        return count;
    }

    // -------------------------------------------------------------------------------------------------- sync

    /** Push every board to one player; {@code openPanel} is passed along to the client. */
    public static void sendTo(ServerPlayer player, boolean openPanel) {
        Holograms store = get(player.f_8924_);
        FCNetwork.toPlayer(player, new S2CHolograms(store.all(), openPanel));
    }

    /** Push the current set to every online player. */
    public static void broadcast(MinecraftServer server) {
        Holograms store = get(server);
        // One packet object is built and sent to every player, so all receive the same snapshot.
        S2CHolograms packet = new S2CHolograms(store.all(), false);
        for (ServerPlayer player : server.m_6846_().m_11314_()) FCNetwork.toPlayer(player, packet);
    }
}
