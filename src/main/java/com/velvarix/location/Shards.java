package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.data.VelvaRixData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Personal isle copies. Each player gets a shard number; the copy of a location for shard N has the id
 * {@code path--N} and lies N * STRIDE blocks toward negative z from the authored location. Shard 0 is the
 * shared, authored world.
 */
public final class Shards {
    private Shards() {}

    /** Z distance between shards. */
    public static final int STRIDE = 4096;

    /** Separates the base path from the shard number in a copy's id. */
    private static final String MARK = "--";

    /** The shard a z lies in; 0 for the shared world. */
    public static int of(double z) {
        // Copies lie toward negative z, so z is negated first.
        long f = (long) Math.floor(-z);
        // Rounds to the nearest shard: z = -6000 gives floor((6000 + 2048) / 4096) = 1, and
        // anything from -2048 upward gives 0.
        long s = Math.floorDiv(f + STRIDE / 2L, STRIDE);
        // Negative z beyond the shared band can only give positive shards; any positive z maps to
        // 0.
        return s <= 0 ? 0 : (int) Math.min(s, Integer.MAX_VALUE);
    }

    /** Z offset of a shard's copies. */
    public static double offset(int shard) { return -(double) shard * STRIDE; }

    /** The z moved back onto shard 0. */
    public static double foldZ(double z)     { return z - offset(of(z)); }

    public static BlockPos fold(BlockPos p)  {
        int s = of(p.m_123343_());
        // Adding s * STRIDE cancels the negative offset: z -4100 in shard 1 folds back to -4.
        return s == 0 ? p : p.m_7918_(0, 0, s * STRIDE);
    }

    // --- identity --------------------------------------------------------------------------------------

    public static boolean isCopy(ResourceLocation id) {
        return id != null && id.m_135815_().contains(MARK);
    }

    /** The authored id, whatever shard the caller was holding. */
    public static ResourceLocation base(ResourceLocation id) {
        if (id == null) return null;
        String p = id.m_135815_();
        int i = p.lastIndexOf(MARK);
        // lastIndexOf keeps a "--" earlier in the path as part of the base.
        return i < 0 ? id : new ResourceLocation(id.m_135827_(), p.substring(0, i));
    }

    /** The base path of a bare path string. */
    public static String basePath(String path) {
        if (path == null) return null;
        int i = path.lastIndexOf(MARK);
        return i < 0 ? path : path.substring(0, i);
    }

    public static int shardOf(ResourceLocation id) {
        if (id == null) return 0;
        String p = id.m_135815_();
        int i = p.lastIndexOf(MARK);
        if (i < 0) return 0;
        // A missing or malformed number after the mark yields shard 0, as does a negative one.
        try { return Math.max(0, Integer.parseInt(p.substring(i + MARK.length()))); }
        catch (NumberFormatException e) { return 0; }
    }

    public static ResourceLocation idOf(ResourceLocation base, int shard) {
        // Normalised first, so passing a copy id never gives a doubled suffix like a--1--2.
        base = base(base);
        return shard <= 0 ? base : new ResourceLocation(base.m_135827_(), base.m_135815_() + MARK + shard);
    }

    // --- instances -------------------------------------------------------------------------------------

    private static final Map<ResourceLocation, FishingLocation> INSTANCES = new ConcurrentHashMap<>();

    /** The cached copy of a location for a shard; shard 0 gives the authored location. */
    public static FishingLocation instance(FishingLocation authored, int shard) {
        if (authored == null) return null;
        FishingLocation base = authored;
        if (isCopy(authored.id())) {
            base = VelvaRixData.location(base(authored.id())).orElse(null);
            // A copy whose authored location is no longer known is returned unchanged.
            if (base == null) return authored;
        }
        if (shard <= 0) return base;
        // A cached copy is reused only while it still matches the authored location.
        final FishingLocation src = base;
        ResourceLocation id = idOf(base.id(), shard);
        FishingLocation cached = INSTANCES.get(id);
        // A cached copy is reused only while its anchor still sits shard * STRIDE to negative z of
        // the authored one and the fish list is the same object; otherwise it is rebuilt.
        if (cached != null && cached.anchor().m_123341_() == src.anchor().m_123341_()
                && cached.anchor().m_123343_() == src.anchor().m_123343_() - shard * STRIDE
                && cached.fish() == src.fish()) return cached;
        FishingLocation made = new FishingLocation(
                id,
                src.nameKey(),
                src.descKey(),
                src.requiredHull(),
                src.order(),
                src.anchor().m_7918_(0, 0, -shard * STRIDE),
                src.tint(),
                src.treasureChance(),
                src.baseDifficulty(),
                src.fish(),
                src.premium());
        INSTANCES.put(id, made);
        return made;
    }

    public static void forgetInstances() { INSTANCES.clear(); }

    // --- the registry ----------------------------------------------------------------------------------

    public static int forPlayer(ServerPlayer player) {
        return forPlayer(player.f_8924_, player.m_20148_());
    }

    public static int forPlayer(MinecraftServer server, UUID player) {
        Registry r = Registry.get(server);
        return r == null ? 0 : r.shardOf(player);
    }

    public static FishingLocation mine(ServerPlayer player, FishingLocation authored) {
        return instance(authored, forPlayer(player));
    }

    /** Is this the player's own ground? Shard 0 isles count as everyone's. */
    public static boolean isMine(ServerPlayer player, FishingLocation loc) {
        if (loc == null) return true;
        int s = shardOf(loc.id());
        return s <= 0 || s == forPlayer(player);
    }

    /** A visitor on a copy owned by another player. */
    public static boolean guest(ServerPlayer player, FishingLocation loc) {
        return loc != null && isCopy(loc.id()) && !isMine(player, loc);
    }

    /** The online owner of a copy; {@code null} for an authored isle or an owner who is not online. */
    public static ServerPlayer hostOf(MinecraftServer server, FishingLocation loc) {
        if (loc == null || !isCopy(loc.id())) return null;
        UUID host = ownerOf(server, shardOf(loc.id()));
        return host == null ? null : server.m_6846_().m_11259_(host);
    }

    /** The player a shard belongs to, or {@code null}. */
    public static UUID ownerOf(MinecraftServer server, int shard) {
        Registry r = Registry.get(server);
        return r == null ? null : r.owner(shard);
    }

    // --------------------------------------------------------------------------------------------------

    public static final class Registry extends SavedData {
        private static final String NAME = "velvarix_shards";

        private final Map<UUID, Integer> byPlayer = new HashMap<>();
        private final Map<Integer, UUID> byShard  = new HashMap<>();
        /**
         * Shard numbers start at 1 because 0 is the shared world, and are never reused.
         */
        private int next = 1;

        public static Registry get(MinecraftServer server) {
            ServerLevel lvl = server.m_129783_();
            if (lvl == null) return null;
            return lvl.m_8895_().m_164861_(Registry::load, Registry::new, NAME);
        }

        /** The player's shard, assigning the next free one on first request. */
        synchronized int shardOf(UUID player) {
            Integer hit = byPlayer.get(player);
            if (hit != null) return hit;
            // A new player takes the next number, so shards are unique per player.
            int shard = next++;
            byPlayer.put(player, shard);
            byShard.put(shard, player);
            m_77762_();
            VelvaRix.LOGGER.info("[VelvaRix] personal story isles: copy {} for {}", shard, player);
            return shard;
        }

        synchronized UUID owner(int shard) { return byShard.get(shard); }

        public static Registry load(CompoundTag tag) {
            Registry r = new Registry();
            // Next is also raised past every loaded shard, so a stale or missing counter cannot
            // hand out a number already in use.
            r.next = Math.max(1, tag.m_128451_("Next"));
            CompoundTag players = tag.m_128469_("Players");
            for (String k : players.m_128431_()) {
                try {
                    UUID u = UUID.fromString(k);
                    int shard = players.m_128451_(k);
                    r.byPlayer.put(u, shard);
                    r.byShard.put(shard, u);
                    r.next = Math.max(r.next, shard + 1);
                } catch (IllegalArgumentException ignored) {}
            }
            return r;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("Next", next);
            CompoundTag players = new CompoundTag();
            byPlayer.forEach((u, s) -> players.m_128405_(u.toString(), s));
            tag.m_128365_("Players", players);
            return tag;
        }
    }
}
