/*
 * Runs camera sequences for players, either from a client-side video or over a prologue stage
 * pasted into the ocean level. ensure() pastes the stage kit through PasteJobs and records its
 * stamp; ready() and origin() check and cache where it landed. A per-tick sweep rewrites surface
 * blocks over the stage's chunks. begin() saves the player's position, dimension and game mode
 * under a persistent-data key and switches them to spectator; move(), done() and restore() then
 * steer and end the sequence. Static sets track which clients hold the video and which players
 * need restoring after a relog or timeout.
 */
package com.velvarix.cinema;

import com.velvarix.VelvaRix;
import com.velvarix.island.IslandKits;
import com.velvarix.location.LocationManager;
import com.velvarix.location.PasteJobs;
import com.velvarix.location.SchematicInstaller;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CCinema;
import com.velvarix.npc.Heart;
import com.velvarix.server.ChunkWarm;
import com.velvarix.server.SafeLanding;
import com.velvarix.weather.Season;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "velvarix")
public final class Cinematics {
    public static final BlockPos ANCHOR = new net.minecraft.core.BlockPos(-8192, 62, 40960);

    public static final String KIT = "stage_prologue";
    private static final ResourceLocation ID = VelvaRix.id(KIT);
    private static final String KEY = "velvarix_cinema";

    /**
     * Cached from the kit by origin(); ensure() clears it before a new paste so the next call
     * recomputes it, and size is written alongside it as width, height, length.
     */
    private static BlockPos origin;
    private static int[] size;

    /**
     * Players to restore on their next server tick; filled by login and by the timeout check in
     * onTick, and each entry is consumed once.
     */
    private static final Set<UUID> RESTORE = new HashSet<>();
    // Players whose client reported holding the prologue video.
    private static final Set<UUID> VIDEO = new HashSet<>();
    public static boolean videoKnown(ServerPlayer p) { return VIDEO.contains(p.m_20148_()); }
    public static void videoClient(ServerPlayer p) { VIDEO.add(p.m_20148_()); }

    private Cinematics() {}

    private static ServerLevel ocean(MinecraftServer server) {
        return LocationManager.oceanLevel(server);
    }

    /** True once the stage is pasted and the kit can be shown. */
    public static boolean ready(MinecraftServer server) {
        ServerLevel level = ocean(server);
        if (level == null || !IslandKits.has(KIT) || PasteJobs.busy(KIT)) return false;
        LocationManager.BuiltZones built = LocationManager.BuiltZones.get(level);
        if (!built.isBuilt(ID)) return false;
        // A stage pasted from an older kit counts as not ready: the stamp recorded at paste time
        // must equal the kit's current stamp.
        if (built.stampOf(ID) != IslandKits.stamp(KIT)) return false;
        // The stage's origin must also resolve from the kit.
        return origin(server) != null;
    }

    public static BlockPos origin(MinecraftServer server) {
        if (origin != null) return origin;
        SchematicInstaller.Schematic kit = IslandKits.load(KIT);
        if (kit == null) return null;
        // Kept in the static field, so later calls skip loading the kit; a null kit leaves both
        // fields unset and the method returns null.
        origin = SchematicInstaller.originFor(kit, ANCHOR, ANCHOR.m_123342_());
        size = new int[] { kit.width, kit.height, kit.length };
        return origin;
    }

    /** Paste the stage if it isn't built; if it is, thaw it in winter and spring. */
    public static void ensure(MinecraftServer server) {
        ServerLevel level = ocean(server);
        if (level == null || !IslandKits.has(KIT) || PasteJobs.busy(KIT)) return;
        LocationManager.BuiltZones built = LocationManager.BuiltZones.get(level);
        long stamp = IslandKits.stamp(KIT);

        if (built.isBuilt(ID) && built.stampOf(ID) == stamp) {
            Season s = Season.of(level);
            boolean frosty = s == Season.WINTER || s == Season.SPRING;
            // thawNext < 0 means no sweep is running, so a sweep already in progress is not
            // restarted from chunk 0 on each call.
            if (frosty && thawNext < 0 && origin(server) != null) thaw(server);
            return;
        }

        SchematicInstaller.Schematic kit = IslandKits.load(KIT);
        if (kit == null) return;
        origin = null; // re-derive from this kit
        SchematicInstaller.Job job = SchematicInstaller.job(level, kit, ANCHOR, ANCHOR.m_123342_());
        // The stamp is captured before queueing, so markBuilt records the stamp of the kit
        // actually pasted.
        PasteJobs.add(KIT, job, report -> {
            built.markBuilt(ID, stamp);
            VelvaRix.LOGGER.info("[VelvaRix] prologue stage pasted: {} blocks", report.blocks);
        });
    }

    private static CompoundTag data(Player player) {
        net.minecraft.nbt.CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        // When the sub-tag is absent, the tag just read is stored into root, so writes to the
        // returned tag are kept with the player's persistent data.
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", persisted);
        return persisted;
    }

    /** True while {@code pos} sits inside the stage's footprint. */
    public static boolean inStage(ServerLevel level, BlockPos pos) {
        if (origin == null || size == null) return false;
        if (!level.m_46472_().equals(LocationManager.OCEAN)) return false;
        // Only x and z are tested, with a 32-block margin; with origin x 100 and width 50, x from
        // 68 to 182 is inside.
        return pos.m_123341_() >= origin.m_123341_() - 32 && pos.m_123343_() >= origin.m_123343_() - 32
                && pos.m_123341_() <= origin.m_123341_() + size[0] + 32
                && pos.m_123343_() <= origin.m_123343_() + size[2] + 32;
    }

    // ---- seasonal thaw -------------------------------------------------------------------
    // A one-shot sweep over the stage's chunks: in the top few blocks of each column, snow
    // becomes air and ice becomes water. Up to six loaded chunks are handled per server tick.

    private static int thawNext = -1;

    public static void thaw(MinecraftServer server) {
        if (origin(server) != null) thawNext = 0;
    }

    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || thawNext < 0) return;
        if (origin == null || size == null) return;
        ServerLevel level = ocean(event.getServer());
        if (level == null) return;

        // The chunk box spans 16 blocks past the stage on each side, and >> floors negative
        // values: origin x -8200 with width 40 gives chunks -514 to -509, so w is 6.
        int cx0 = (origin.m_123341_() - 16) >> 4, cz0 = (origin.m_123343_() - 16) >> 4;
        int cx1 = (origin.m_123341_() + size[0] + 16) >> 4, cz1 = (origin.m_123343_() + size[2] + 16) >> 4;
        int w = cx1 - cx0 + 1, total = w * (cz1 - cz0 + 1);

        int thawed = 0, n = 0;
        // Index i maps to column cx0 + i % w and row cz0 + i / w, so with w 6 index 7 is (cx0+1,
        // cz0+1). The loop stops at the first chunk ChunkWarm does not report ready and retries it
        // next tick rather than skipping it.
        while (n < 6 && thawNext < total && ChunkWarm.ready(level, cx0 + thawNext % w, cz0 + thawNext / w)) {
            LevelChunk chunk = level.m_6325_(cx0 + thawNext % w, cz0 + thawNext / w);
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                int bx = chunk.m_7697_().m_45604_() + x, bz = chunk.m_7697_().m_45605_() + z;
                int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
                // Each column is checked from its surface height down three more, four blocks in
                // all.
                for (int y = top; y >= top - 3; y--) {
                    BlockPos pos = new BlockPos(bx, y, bz);
                    BlockState s = chunk.m_8055_(pos);
                    if (s.m_60713_(Blocks.f_50125_) || s.m_60713_(Blocks.f_152499_)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                        thawed++;
                    } else if (s.m_60713_(Blocks.f_50126_) || s.m_60713_(Blocks.f_50449_)) {
                        level.m_7731_(pos, Blocks.f_49990_.m_49966_(), 2);
                        thawed++;
                    }
                }
            }
            n++;
            thawNext++;
        }
        if (thawed > 0) VelvaRix.LOGGER.info("[VelvaRix] prologue stage: thawed {} blocks of winter", thawed);
        // Resetting to -1 ends the sweep, letting ensure() start another later.
        if (thawNext >= total) thawNext = -1;
    }

    // ---- the show -------------------------------------------------------------------------

    public static boolean watching(ServerPlayer player) {
        return data(player).m_128441_(KEY);
    }

    /**
     * Start a sequence. Returns false when the player is already watching, or when the client
     * has no prologue video and the stage is not ready.
     */
    public static boolean begin(ServerPlayer player, String id) {
        MinecraftServer server = player.f_8924_;
        // The video path needs only an id starting with "prologue" and a client report; the stage
        // does not have to be ready for it.
        boolean video = id.startsWith("prologue") && VIDEO.contains(player.m_20148_());
        if (watching(player) || (!video && !ready(server))) return false;

        ServerLevel level = ocean(server);
        BlockPos at = origin(server);
        // The saved state is written before the mode change and teleport, so restore() can put
        // everything back and watching() is true at once.
        CompoundTag state = new CompoundTag();
        state.m_128359_("Dim", player.m_9236_().m_46472_().m_135782_().toString());
        state.m_128347_("X", player.m_20185_());
        state.m_128347_("Y", player.m_20186_());
        state.m_128347_("Z", player.m_20189_());
        state.m_128350_("Yaw", player.m_146908_());
        state.m_128350_("Pitch", player.m_146909_());
        state.m_128405_("Mode", player.f_8941_.m_9290_().m_46392_());
        state.m_128359_("Id", id);
        state.m_128356_("Began", server.m_129783_().m_46467_());
        data(player).m_128365_(KEY, state);

        player.m_8127_();
        player.m_143403_(GameType.SPECTATOR);

        if (video) {
            FCNetwork.toPlayer(player, com.velvarix.net.s2c.S2CCinema.start(id, player.m_20183_()));
            return true;
        }
        // Warm the stage and stand over the island.
        thaw(server);
        // The camera starts above the stage's centre, 40 blocks over the anchor height; origin x
        // -8210 with width 36 gives cx -8192.0.
        double cx = at.m_123341_() + size[0] / 2.0, cz = at.m_123343_() + size[2] / 2.0;
        player.m_8999_(level, cx, ANCHOR.m_123342_() + 40, cz, 0.0F, 0.0F);
        FCNetwork.toPlayer(player, com.velvarix.net.s2c.S2CCinema.start(id, at));
        return true;
    }

    /** Follow the camera through the sequence. Accepted only while it stays near the stage. */
    public static void move(ServerPlayer player, double x, double y, double z) {
        if (!watching(player)) return;
        BlockPos at = origin(player.f_8924_);
        if (at == null) return;
        // Non-finite values are rejected first because NaN fails every comparison and would
        // otherwise pass the box check below.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        // The accepted box is the stage's footprint plus 64 blocks on each side in x and z.
        if (x < at.m_123341_() - 64 || z < at.m_123343_() - 64
                || x > at.m_123341_() + size[0] + 64 || z > at.m_123343_() + size[2] + 64) return;
        ServerLevel level = ocean(player.f_8924_);
        if (level == null) return;
        y = Math.max(level.m_141937_() + 2, Math.min(level.m_151558_() - 2, y));
        player.m_8999_(level, x, y, z, player.m_146908_(), player.m_146909_());
    }

    public static void done(ServerPlayer player, String id) {
        if (!watching(player)) return;
        // The id is read from the saved state before restore() erases it; the id argument is not
        // used, and only the exact id "prologue" triggers Heart.prologueDone.
        String played = data(player).m_128469_(KEY).m_128461_("Id");
        restore(player);
        if (played.equals("prologue")) com.velvarix.npc.Heart.prologueDone(player);
    }

    /**
     * Put the player back where they were, in the mode they had; a saved spectator mode is
     * handed back as survival.
     */
    public static void restore(ServerPlayer player) {
        CompoundTag state = data(player).m_128469_(KEY);
        // The key is removed before the empty check, so a player with a blank saved state still
        // stops counting as watching.
        data(player).m_128473_(KEY);
        if (state.m_128456_()) return;

        GameType mode = GameType.m_46393_(state.m_128451_("Mode"));
        player.m_143403_(mode == GameType.SPECTATOR ? GameType.SURVIVAL : mode);

        ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_,
                new net.minecraft.resources.ResourceLocation(state.m_128461_("Dim")));
        ServerLevel level = player.f_8924_.m_129880_(dim);
        // If the saved dimension no longer resolves, the player lands in the level from m_129783_
        // at the saved coordinates.
        if (level == null) level = player.f_8924_.m_129783_();
        SafeLanding.teleport(player, level, state.m_128459_("X"), state.m_128459_("Y"),
                state.m_128459_("Z"), state.m_128457_("Yaw"), state.m_128457_("Pitch"));
        FCNetwork.toPlayer(player, com.velvarix.net.s2c.S2CCinema.stop());
    }

    // ---- recovery --------------------------------------------------------------------------
    // A disconnect mid-sequence must not strand a player in spectator. Login marks the player,
    // and the first tick afterwards restores them.

    @SubscribeEvent
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // A reconnecting client must report its video again before begin() takes the video path.
        VIDEO.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && watching(player)) {
            RESTORE.add(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        // Hold spectator while watching.
        if (player.f_19797_ % 20 == 7 && !player.m_5833_() && watching(player)) {
            player.m_143403_(GameType.SPECTATOR);
        }
        // More than 36000 game ticks after `begin`, return a player still marked as watching.
        if (player.f_19797_ % 200 == 37 && watching(player)) {
            long began = data(player).m_128469_(KEY).m_128454_("Began");
            // A missing or zero Began value is never timed out; 36000 ticks is 30 minutes at 20
            // ticks per second.
            if (began > 0 && player.f_8924_.m_129783_().m_46467_() - began > 36_000L) {
                RESTORE.add(player.m_20148_());
            }
        }

        // The isEmpty test skips the removal on the common path; removal consumes the entry so a
        // player is restored once per mark.
        if (RESTORE.isEmpty() || !RESTORE.remove(player.m_20148_())) return;
        if (watching(player)) {
            // Read before restore() clears the saved state, as in done().
            String id = data(player).m_128469_(KEY).m_128461_("Id");
            restore(player);
            if (id.equals("prologue")) com.velvarix.npc.Heart.prologueDone(player);
        }
    }
}
