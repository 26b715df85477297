package com.velvarix.economy;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.fish.Rarity;
import com.velvarix.inventory.Backpacks;
import com.velvarix.item.CrateKeyItem;
import com.velvarix.location.HarbourState;
import com.velvarix.location.SpawnFurnish;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CCratePreview;
import com.velvarix.registry.FCBlocks;
import com.velvarix.server.Explain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The harbour crate chests. Opening one runs a short arena around its chest,
 * built from item displays that move, scale and spin:
 *
 *   1. the chest sinks into the quay;
 *   2. a ring of chests rises around the player, one after another;
 *   3. the player picks one (a random one when the timer runs out);
 *   4. the chosen chest opens with light spilling out;
 *   5. the prize rises out of it while the other chests sink one by one;
 *   6. the prize and its hologram fade, the chosen chest sinks and the home
 *      chest rises back into place.
 *
 * Other players are pushed out of the arena while it runs. Admins can place
 * or clear the crate spots with relocate.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class CrateZone {

    public static final String SIGN_TAG = "velvarix_crate_sign";
    private static final String SPOT_TAG = "fc_crate_spot:";

    // The old crate row: its offset from the arrival point and its chest spacing
    private static final int OLD_DX = 9, OLD_DZ = -7, OLD_SPACING = 7;

    private static List<BlockPos> spots(ServerLevel level) {
        return HarbourState.get(level).crateSpots();
    }

    public static boolean isSpot(ServerLevel level, BlockPos pos) {
        return spots(level).contains(pos);
    }

    /** Ring cells around the home chest, as x/z offsets. */
    private static final int RING_R = 3;                 // ring radius
    private static final int[][] RING = {
        {-RING_R, -RING_R}, {0, -RING_R}, {RING_R, -RING_R}, {RING_R, 0},
        {RING_R, RING_R}, {0, RING_R}, {-RING_R, RING_R}, {-RING_R, 0}
    };
    /** Other players are pushed out to this distance from the home chest. */
    private static final double KEEP_OUT = RING_R + 1.6;
    private static final int PICK_SECONDS = 40;          // time to pick a chest
    private static final int OPEN_TICKS = 32;            // the lid swings, light spills out
    private static final int SINK_TICKS = 26;            // the chest drops into the boards
    private static final int RISE_GAP = 6;               // between chests rising
    private static final int RISE_TRAVEL = 12;
    private static final int REVEAL_TICKS = 150;         // how long the prize hangs in the air
    private static final int CLOSE_TICKS = 44;           // prize fades, chests sink, home chest returns
    private static final double WATCH = 64;              // who is told about an arena

    // Display constants
    private static final int HOLO_BG = 0xB0060C14;
    private static final double SIGN_Y = 2.6;

    // --- session ------------------------------------------------------------

    private enum Phase { SINK, RISE, PICK, OPEN, REVEAL, CLOSE }

    private static final class Session {
        final UUID player;
        final Crate crate;
        final BlockPos home;
        final BlockState homeState;
        final Block style;
        final Vec3 back;
        final float backYaw, backPitch;
        final List<BlockPos> ring = new ArrayList<>();
        final List<Entity> fx = new ArrayList<>();               // display entities to reap
        /**
         * Each entry is {Long tick, Runnable}; advance runs it on the first tick at or after the
         * given tick.
         */
        final List<Object[]> later = new ArrayList<>();          // {executeAtTick, Runnable}
        /**
         * The last push tick per player, which both rate-limits pushes and spaces the chat note.
         */
        final java.util.Map<UUID, Long> pushed = new java.util.HashMap<>(); // keep-out: last nudge per player
        Phase phase = Phase.SINK;
        long phaseAt;
        int risen;                                               // ring chests up so far
        int melted;                                              // ring chests sunk so far
        BlockPos chosen;
        Crates.Prize prize;
        Display.ItemDisplay show;
        Display.TextDisplay holo;
        float spin;                                              // prize's lazy turn
        String name;

        Session(ServerPlayer owner, Crate crate, BlockPos home, BlockState homeState, long now) {
            this.player = owner.m_20148_();
            this.name = owner.m_36316_().getName();
            this.crate = crate;
            this.home = home;
            this.homeState = homeState;
            this.style = blockFor(crate);
            this.back = owner.m_20182_();
            this.backYaw = owner.m_146908_();
            this.backPitch = owner.m_146909_();
            this.phaseAt = now;
        }

        void at(long tick, Runnable what) { later.add(new Object[]{tick, what}); }
        void keep(Entity e) { if (e != null) fx.add(e); }
    }

    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /** Live sign per spot, keyed by its spot tag. */
    private static final Map<String, Display.TextDisplay> STANDS = new java.util.HashMap<>();
    /** Spots whose label is hidden while their chest is away at the arena. */
    private static final Map<BlockPos, Long> LABELS_HIDDEN_UNTIL = new java.util.HashMap<>();
    /**
     * Read and written by ensure in wall-clock milliseconds.
     */
    private static long lastPass;

    // --- setup ---------------------------------------------------------------

    /** Crate → the chest block its arena uses. */
    private static Block blockFor(Crate c) {
        if (c == Crate.ALL_OR_NOTHING) return FCBlocks.RAINBOW_CHEST.get();
        return switch (c.tier()) {
            case LEGENDARY, MYTHIC -> Blocks.f_50265_;
            case EPIC -> Blocks.f_50325_;
            default -> Blocks.f_50087_;
        };
    }

    /** One of the chest blocks the crates use, or the rainbow chest. */
    private static boolean chestLike(BlockState st) {
        return st.m_60713_(Blocks.f_50087_) || st.m_60713_(Blocks.f_50325_) || st.m_60713_(Blocks.f_50265_)
            || st.m_60713_(FCBlocks.RAINBOW_CHEST.get());
    }

    private CrateZone() {}

    /** Keeps a chest and a sign on every crate spot. Runs at most once every five seconds. */
    public static void ensure(ServerLevel level) {
        long now = System.currentTimeMillis();
        // Wall-clock milliseconds, not game ticks, so the five-second throttle also holds when the
        // tick rate changes. addSpot sets lastPass to 0 to force a pass.
        if (now - lastPass < 5_000) return;
        lastPass = now;
        BlockPos home = SpawnZone.arrival(level);
        // Wait until the spawn area's entities are loaded before placing chests and signs.
        if (!SpawnFurnish.entitiesReady(level, home)) return;
        HarbourState state = HarbourState.get(level);
        // The old-row migration runs once per level, recorded in HarbourState.
        if (!state.crateSpotsMigrated()) migrate(level, state, home);
        for (BlockPos spot : spots(level)) {
            // Never reset a box mid-ceremony.
            if (busyAt(spot)) continue;
            BlockState st = level.m_8055_(spot);
            // A plain chest is already the resting state; only air and the other crate chests are
            // reset, so a spot holding any other block is left as it is.
            if (st.m_60713_(Blocks.f_50087_)) continue;
            if (st.m_60795_() || chestLike(st)) {
                // Empty spots and other crate chests become a plain chest, keeping the facing.
                level.m_46597_(spot,
                    Blocks.f_50087_.m_49966_()
                        .m_61124_(ChestBlock.f_51478_, facingOf(st)));
            }
        }
        signs(level);
        sweepFx(level);
    }

    private static Direction facingOf(BlockState st) {
        if (st.m_61138_(ChestBlock.f_51478_)) return st.m_61143_(ChestBlock.f_51478_);
        if (st.m_61138_(EnderChestBlock.f_53115_)) return st.m_61143_(EnderChestBlock.f_53115_);
        return Direction.SOUTH;
    }

    /**
     * Folds the old three-chest crate row into a single crate spot: the middle
     * chest's position when there is one, otherwise standable ground at the row.
     */
    private static void migrate(ServerLevel level, HarbourState state, BlockPos home) {
        BlockPos row = state.crateRow() != null ? state.crateRow() : home.m_7918_(OLD_DX, 0, OLD_DZ);
        BlockPos keep = null;
        for (int i = -1; i <= 1; i++) {
            BlockPos near = row.m_7918_(i * OLD_SPACING, 0, 0);
            // Loads the chunk so the scan below sees real blocks and not an unloaded, empty view.
            level.m_46865_(near); // load the chunk before scanning it
            for (BlockPos b : BlockPos.m_121940_(near.m_7918_(0, -4, 0), near.m_7918_(0, 4, 0))) {
                if (!chestLike(level.m_8055_(b))) continue;
                // Only the first chest of the middle column becomes the new spot; every chest
                // found in the row is removed.
                if (i == 0 && keep == null) keep = b.m_7949_();
                level.m_7471_(b, false);
            }
        }
        // The old name stands: any sign of ours from the previous layout.
        for (ArmorStand stand : level.m_143280_(EntityType.f_20529_,
            a -> a.m_19880_().contains(SIGN_TAG))) stand.m_146870_();
        // standable may return null, in which case no spot is added, but the migration is still
        // marked done.
        if (keep == null) keep = standable(level, row); // no chest there: bare anchor on solid ground
        if (keep != null) {
            level.m_46597_(keep, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
            state.addCrateSpot(keep);
            VelvaRix.LOGGER.info("[VelvaRix] crate row folded into one crate chest at {}", keep);
        }
        state.markCrateSpotsMigrated();
    }

    /** Registers a crate spot and runs a pass at once. */
    public static void addSpot(ServerLevel level, BlockPos pos) {
        HarbourState.get(level).addCrateSpot(pos);
        lastPass = 0; // label right away
        ensure(level);
    }

    /** Unregisters a crate spot and removes its sign. */
    public static void removeSpot(ServerLevel level, BlockPos pos) {
        HarbourState.get(level).removeCrateSpot(pos);
        // Reap this spot's sign by id.
        for (Display.TextDisplay sign : level.m_143280_(EntityType.f_268607_,
            t -> t.m_19880_().contains(SIGN_TAG) && t.m_19880_().stream()
                     .anyMatch(x -> x.startsWith(SPOT_TAG + pos.m_121878_() + ":")))) {
            sign.m_146870_();
        }
        // STANDS keys for this spot are dropped too, so labels() no longer finds a removed sign.
        STANDS.keySet().removeIf(id -> id.startsWith(SPOT_TAG + pos.m_121878_() + ":"));
    }

    /** Reap our stragglers — tagged FX no live session owns. */
    private static void sweepFx(ServerLevel level) {
        for (Display.ItemDisplay display : level.m_143280_(EntityType.f_268643_,
            d -> d.m_19880_().contains("velvarix_crate_fx"))) {
            // Arena FX owned by no running session are left over from an arena that ended without
            // its teardown.
            if (!owned(display)) display.m_146870_();
        }
        for (Display.TextDisplay text : level.m_143280_(EntityType.f_268607_,
            t -> t.m_19880_().contains("velvarix_crate_fx"))) {
            if (!owned(text)) text.m_146870_();
        }
    }

    private static boolean owned(Entity e) {
        for (Session s : SESSIONS.values()) if (s.fx.contains(e)) return true;
        return false;
    }

    /**
     * Admin tool: with a position, places a crate chest on standable ground near
     * it; without one, removes every crate spot and returns how many were removed.
     */
    public static int relocate(ServerLevel level, BlockPos near) {
        if (near != null) {
            BlockPos best = standable(level, near);
            if (best == null) return 0;
            level.m_46597_(best, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
            addSpot(level, best);
            // Placing a spot returns 0; only clearing reports a count.
            return 0;
        }
        int reaped = 0;
        for (BlockPos spot : spots(level)) {
            // Only crate chests are removed; another block on a spot stays.
            if (chestLike(level.m_8055_(spot))) level.m_7471_(spot, false);
            removeSpot(level, spot);
            reaped++;
        }
        return reaped;
    }

    // --- signs ---------------------------------------------------------------

    /**
     * A hologram over every crate chest — one per spot, all the same (the crate
     * is chosen in the menu). Keyed by spot; existing signs are reused.
     */
    private static void signs(ServerLevel level) {
        // Purge any legacy name stands.
        for (ArmorStand stand : level.m_143280_(EntityType.f_20529_,
            a -> a.m_19880_().contains(SIGN_TAG))) stand.m_146870_();

        Map<String, Display.TextDisplay> found = new HashMap<>();
        for (Display.TextDisplay sign : level.m_143280_(EntityType.f_268607_,
            t -> t.m_19880_().contains(SIGN_TAG))) {
            String key = null;
            // When a sign has several spot tags the last one wins; a second sign for the same key
            // is removed, so each spot keeps one.
            for (String tag : sign.m_19880_()) if (tag.startsWith(SPOT_TAG)) key = tag;
            if (key != null && !found.containsKey(key)) found.put(key, sign);
            else sign.m_146870_();
        }

        Map<String, Display.TextDisplay> want = new HashMap<>();
        for (BlockPos spot : spots(level)) {
            String key = SPOT_TAG + spot.m_121878_() + ":sign";
            Display.TextDisplay holo = found.get(key);
            if (holo == null) {
                Component text = Component.m_237115_("cratezone.velvarix.sign_title")
                    .m_130938_(s -> s.m_178520_(0xF2C75C)).m_130946_("\n")
                    .m_7220_(Component.m_237115_("cratezone.velvarix.hint")
                        .m_130938_(s -> s.m_178520_(0xDDE7EF)));
                holo = CrateFx.text(level, spot.m_123341_() + 0.5, spot.m_123342_() + SIGN_Y, spot.m_123343_() + 0.5,
                    text, HOLO_BG, 1f, 240);
                if (holo == null) continue;
                // Signs carry no FX tag, so sweepFx never removes them.
                holo.m_20137_("velvarix_crate_fx"); // a sign, not arena FX: sweepFx leaves it alone
                holo.m_20049_(SIGN_TAG);
                holo.m_20049_(key);
            }
            // Existing signs are moved back onto their spots on every pass.
            holo.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_() + SIGN_Y, spot.m_123343_() + 0.5, 0, 0);
            want.put(key, holo);
        }
        // Labels of spots that left the config.
        for (var e : found.entrySet()) {
            if (!want.containsKey(e.getKey())) e.getValue().m_146870_();
        }
        STANDS.clear();
        STANDS.putAll(want);
        // Labels are set from the hide time, so a pass during an arena does not show the sign of a
        // chest that is away.
        for (BlockPos spot : spots(level)) labels(spot, !labelsHidden(level, spot));
    }

    /** Is this spot's label hidden? Read from its timestamp, so a pass never overrides a running arena. */
    private static boolean labelsHidden(ServerLevel level, BlockPos spot) {
        Long until = LABELS_HIDDEN_UNTIL.get(spot);
        return until != null && level.m_46467_() < until;
    }

    /** A spot's label, shown or hidden. */
    private static void labels(BlockPos spot, boolean on) {
        Display.TextDisplay s = STANDS.get(SPOT_TAG + spot.m_121878_() + ":sign");
        // Hidden by scaling it down to nothing.
        if (s != null && s.m_6084_()) {
            // Scale 0 hides the sign without removing it, so the same entity comes back when its
            // arena ends.
            CrateFx.morph(s, 0, 0, 0, 0, on ? 1f : 0f, 6);
        }
    }

    /** Air or one of the crate chests. */
    private static boolean free(BlockState st) {
        return st.m_60795_() || chestLike(st);
    }

    /**
     * The highest spot near {@code near}, from four above to six below, that is
     * free with air above it and stands on a solid, dry floor; null if none.
     */
    private static BlockPos standable(ServerLevel level, BlockPos near) {
        level.m_46865_(near); // search must see rows whose chunks are unloaded
        // The search runs top-down, so the highest spot found wins.
        for (int dy = 4; dy >= -6; dy--) {
            BlockPos floor = near.m_6630_(dy);
            if (!free(level.m_8055_(floor))) continue;
            if (!level.m_8055_(floor.m_7494_()).m_60795_()) continue;
            BlockState below = level.m_8055_(floor.m_7495_());
            if (below.m_60795_()) continue;                 // nothing to stand on
            // An empty fluid state means no liquid, so water and waterlogged floors are passed
            // over.
            if (!below.m_60819_().m_76178_()) continue;    // liquid or waterlogged floor
            if (!below.m_60812_(level, floor.m_7495_()).m_83281_()) return floor;
        }
        return null;
    }

    // --- the director --------------------------------------------------------

    private static void tell(ServerLevel level, BlockPos at, Component line, ServerPlayer skip) {
        for (ServerPlayer p : level.m_6907_()) {
            if (p == skip) continue;
            // Distances are compared as squares: WATCH = 64 blocks, so 4096.
            if (p.m_20275_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5) <= WATCH * WATCH) {
                p.m_5661_(line, true);
            }
        }
    }

    private static boolean busyAt(BlockPos chest) {
        for (Session s : SESSIONS.values()) if (s.home.equals(chest)) return true;
        return false;
    }

    /** Sends the crate preview: every crate's prize table, the selected crate and the player's key count. */
    public static void menu(ServerPlayer player, BlockPos crateSpot, boolean inspect, Crate selected) {
        Map<Crate, List<S2CCratePreview.Entry>> tables = new EnumMap<>(Crate.class);
        for (Crate c : Crate.values()) {
            List<S2CCratePreview.Entry> entries = new ArrayList<>();
            for (Crate.Slot s : c.slots()) {
                entries.add(new S2CCratePreview.Entry(
                    Crates.icon(s), Crates.describe(s),
                    Math.max(1, Math.round(c.share(s) * 10)), s.rarity().ordinal()));
            }
            // By rarity, then by chance, highest first.
            entries.sort(Comparator.comparingInt(S2CCratePreview.Entry::rarity)
                .thenComparing(Comparator.comparingInt(S2CCratePreview.Entry::percent).reversed()));
            tables.put(c, entries);
        }
        int keys = FCCapabilities.get(player).crateKeys();
        FCNetwork.toPlayer(player, new S2CCratePreview(crateSpot, inspect, selected, keys, tables));
    }

    /**
     * Admin: teleports beside the first crate spot, then opens the named crate
     * there, or the menu for "menu" / "inspect". Returns 1 on success.
     */
    public static int adminTest(ServerPlayer player, String which) {
        var server = player.m_20194_();
        ServerLevel spawn = SpawnZone.level(server);
        if (spawn == null || spots(spawn).isEmpty()) return 0;
        BlockPos near = spots(spawn).get(0);
        BlockPos standAt = standable(spawn, near.m_7918_(0, 0, 2));
        // With no ground near it, the admin is put on the block above the first spot.
        if (standAt == null) standAt = near.m_7494_(); // no ground nearby: stand on the chest
        player.m_8999_(spawn, standAt.m_123341_() + 0.5, standAt.m_123342_(), standAt.m_123343_() + 0.5, 180, 20);
        if ("menu".equals(which) || "inspect".equals(which)) {
            menu(player, near, "inspect".equals(which), Crate.ALL_OR_NOTHING);
            return 1;
        }
        for (Crate c : Crate.values()) if (c.id().equals(which)) {
            open(player, c, near);
            return 1;
        }
        return 0;
    }

    /** A crate picked in the preview screen; refused unless the player is near a real crate spot. */
    public static void openFromScreen(ServerPlayer player, BlockPos spot, Crate crate) {
        ServerLevel level = SpawnZone.level(player.m_20194_());
        if (level == null || player.m_284548_() != level || !isSpot(level, spot)
            || player.m_20275_(spot.m_123341_() + 0.5, spot.m_123342_() + 0.5, spot.m_123343_() + 0.5) > 64) {
            player.m_5661_(Component.m_237115_("cratezone.velvarix.come_closer")
                .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        open(player, crate, spot);
    }

    private static void open(ServerPlayer player, Crate crate, BlockPos chest) {
        ServerLevel level = player.m_284548_();
        // One arena per player: a second open while a session runs would overwrite the first in
        // SESSIONS.
        if (SESSIONS.containsKey(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("cratezone.velvarix.pick_first")
                .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        // Another player is at this chest's arena.
        if (busyAt(chest)) {
            player.m_5661_(Component.m_237115_("cratezone.velvarix.busy")
                .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        // Ring cells must be open (air or replaceable) and stand on a solid floor.
        List<BlockPos> ring = new ArrayList<>(RING.length);
        // ringFor returns an empty array when no all-or-nothing pair fits, so the check below then
        // refuses.
        for (int[] spark : ringFor(crate, player, chest)) {
            BlockPos b = chest.m_7918_(spark[0], 0, spark[1]);
            BlockState st = level.m_8055_(b);
            BlockState floor = level.m_8055_(b.m_7495_());
            if ((st.m_60795_() || st.m_247087_())
                && !floor.m_60812_(level, b.m_7495_()).m_83281_()) ring.add(b);
        }
        // The all-or-nothing crate needs its full pair of two cells; the others need at least half
        // the ring, four of eight cells.
        if (ring.size() < (crate == Crate.ALL_OR_NOTHING ? 2 : RING.length / 2)) {
            player.m_5661_(Component.m_237115_("cratezone.velvarix.no_room")
                .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Payment comes after every check that can refuse, so a player is never charged for an
        // arena that does not start.
        if (!Crates.pay(player, crate)) {
            player.m_5661_(Component.m_237110_(
                "cratezone.velvarix.too_poor", crate.price())
                .m_130940_(ChatFormatting.RED), true);
            level.m_5594_(null, chest, SoundEvents.f_11748_, SoundSource.PLAYERS, 0.8f, 1f);
            return;
        }

        long now = level.m_46467_();
        // The chest state is captured before the block is removed, so close and finish can restore
        // it with its facing.
        BlockState safe = level.m_8055_(chest);
        Session s = new Session(player, crate, chest, safe, now);
        s.ring.addAll(ring);
        SESSIONS.put(player.m_20148_(), s);
        // Long.MAX_VALUE keeps the label hidden through every ensure pass until finish sets a real
        // end tick.
        LABELS_HIDDEN_UNTIL.put(chest, Long.MAX_VALUE); // the box is away — its sign hides
        labels(chest, false);

        // 1. the chest sinks into the quay and vanishes
        level.m_7471_(chest, false); // drops nothing
        float yaw = yawOf(safe);
        Display.ItemDisplay sink = CrateFx.block(level, chest, new ItemStack(s.style), yaw, 0, 1f);
        s.keep(sink);
        s.at(now + 2, () -> CrateFx.morph(sink, 0, -1.15f, 0, yaw, 0.92f, SINK_TICKS - 4));
        // The sinking display is removed once its morph ends, SINK_TICKS (26) ticks after opening;
        // that is also when SINK gives way to RISE.
        s.at(now + SINK_TICKS, () -> drop(s, sink)); // and into the boards

        // the player stands where the chest was
        player.m_8999_(level, chest.m_123341_() + 0.5, chest.m_123342_(), chest.m_123343_() + 0.5,
            player.m_146908_(), player.m_146909_());
        player.m_20256_(Vec3.f_82478_);

        // light and sound as the chest goes
        level.m_8767_(ParticleTypes.f_123797_, chest.m_123341_() + 0.5, chest.m_123342_() + 0.5,
            chest.m_123343_() + 0.5, 16, 0.4, 0.3, 0.4, 0.12);
        level.m_8767_(ParticleTypes.f_123760_, chest.m_123341_() + 0.5, chest.m_123342_() + 0.5,
            chest.m_123343_() + 0.5, 30, 0.5, 0.5, 0.5, 0.2);
        level.m_5594_(null, chest, SoundEvents.f_11749_, SoundSource.BLOCKS, 1f, 0.9f);
        level.m_5594_(null, chest, SoundEvents.f_11889_, SoundSource.BLOCKS, 0.5f, 1.2f);
        level.m_5594_(null, chest, SoundEvents.f_144243_, SoundSource.PLAYERS, 1f, 1f);
        Component arena = Component.m_237110_("cratezone.velvarix.arena_enter",
            Component.m_237113_(s.name).m_130940_(ChatFormatting.WHITE),
            Component.m_237115_(crate.translationKey()).m_130948_(crate.tier().color()))
            .m_130940_(ChatFormatting.GOLD);
        tell(level, chest, arena, player);
        player.m_5661_(Component.m_237115_("cratezone.velvarix.opening")
            .m_130940_(ChatFormatting.GOLD), true);
    }

    /**
     * The ring offsets for a crate: the full ring, or for all-or-nothing a pair
     * two blocks out, trying the player's facing first, then clockwise,
     * counter-clockwise and behind. Empty when no pair fits.
     */
    private static int[][] ringFor(Crate crate, ServerPlayer player, BlockPos chest) {
        if (crate != Crate.ALL_OR_NOTHING) return RING;
        Direction face = player.m_6350_();
        for (Direction front : new Direction[]{face, face.m_122427_(), face.m_122428_(), face.m_122424_()}) {
            Direction side = front.m_122427_();
            // The pair sits two blocks in front of the chest, one cell to each side of the facing
            // line. Facing south (0, +1), side is west (-1, 0), which gives cells (1, 2) and (-1,
            // 2).
            int fx = front.m_122429_() * 2, fz = front.m_122431_() * 2;
            int[][] spark = {
                {fx - side.m_122429_(), fz - side.m_122431_()},
                {fx + side.m_122429_(), fz + side.m_122431_()}
            };
            // This free() checks the pair itself, not crate chest states; a cell fails when it is
            // occupied or its floor has an empty collision shape.
            if (!free(player.m_284548_(), chest, spark)) continue; // occupied or without a floor
            return spark;
        }
        return new int[0][]; // the caller refuses
    }

    private static boolean free(ServerLevel level, BlockPos chest, int[][] spark) {
        for (int[] delta : spark) {
            BlockPos b = chest.m_7918_(delta[0], 0, delta[1]);
            BlockState st = level.m_8055_(b);
            if (!st.m_60795_() && !st.m_247087_()) return false;
            // A floor with a collision shape passes; an empty one makes the whole pair fail.
            if (!level.m_8055_(b.m_7495_()).m_60812_(level, b.m_7495_()).m_83281_()) continue;
            return false;
        }
        return true;
    }

    /** A square of flames just outside the ring, with sparks at the corners every 12 ticks. */
    private static void fireSquare(ServerLevel level, BlockPos home, long tick) {
        double x = home.m_123341_() + 0.5, z = home.m_123343_() + 0.5, y = home.m_123342_() + 0.1;
        // r = 3.5 places the flames half a block outside the outermost ring cells.
        double r = RING_R + 0.5;
        int n = 14;
        for (int i = 0; i < n; i++) {
            // The offset runs from -r toward +r in n steps. Every third tick it shifts by half a
            // step, so the flames appear to flicker along the edges.
            double a = (-r + 2 * r * (i + (tick / 3 % 2) * 0.5) / n);
            level.m_8767_(ParticleTypes.f_123744_, x + a, y, z - r, 1, 0, 0.01, 0, 0);
            level.m_8767_(ParticleTypes.f_123744_, x + a, y, z + r, 1, 0, 0.01, 0, 0);
            level.m_8767_(ParticleTypes.f_123744_, x - r, y, z + a, 1, 0, 0.01, 0, 0);
            level.m_8767_(ParticleTypes.f_123744_, x + r, y, z + a, 1, 0, 0.01, 0, 0);
        }
        if (tick % 12 == 0) {
            for (int[] c : new int[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                level.m_8767_(ParticleTypes.f_123745_, x + c[0] * r, y + 0.2, z + c[1] * r, 4, 0.05, 0.25, 0.05, 0.01);
            }
        }
    }

    // --- helpers -------------------------------------------------------------

    private static float yawOf(BlockState st) {
        return yawOf(facingOf(st));
    }

    private static float yawOf(Direction face) {
        // Yaw is the negated horizontal angle of the facing, for the item displays' rotation.
        return -face.m_122435_();
    }

    /** The block's default state turned to {@code facing}, where it has a facing. */
    private static BlockState ringState(Block style, Direction facing) {
        BlockState st = style.m_49966_();
        if (st.m_61138_(ChestBlock.f_51478_)) return st.m_61124_(ChestBlock.f_51478_, facing);
        if (st.m_61138_(EnderChestBlock.f_53115_)) return st.m_61124_(EnderChestBlock.f_53115_, facing);
        return st;
    }

    private static void drop(Session s, Entity e) {
        if (e == null) return;
        e.m_146870_();
        s.fx.remove(e);
    }

    /**
     * Keep-out: other players inside the arena are pushed out (each at most
     * every 4 ticks), and the owner is pulled back toward the home chest.
     */
    private static void guard(ServerLevel level, ServerPlayer owner, Session s) {
        double x = s.home.m_123341_() + 0.5, z = s.home.m_123343_() + 0.5;
        long tick = level.m_46467_();
        for (ServerPlayer p : level.m_6907_()) {
            if (p == owner || p.m_5833_()) continue;
            // Only players within KEEP_OUT (4.6 blocks) across and within three blocks up or down
            // are pushed.
            double dx = p.m_20185_() - x, dz = p.m_20189_() - z, d = Math.sqrt(dx * dx + dz * dz);
            if (d > KEEP_OUT || Math.abs(p.m_20186_() - s.home.m_123342_()) > 3) continue;
            Long last = s.pushed.get(p.m_20148_());
            // Each player is pushed at most once every 4 ticks, so the pushes do not stack into a
            // launch.
            if (last != null && tick - last < 4) continue;
            s.pushed.put(p.m_20148_(), tick);
            // A player standing exactly at the centre has no direction away from it, so one is
            // picked along +x.
            if (d < 0.01) { dx = 1; d = 1; }
            // The push grows the deeper the player stands inside: d = 0 gives 0.45 + 4.6 * 0.12,
            // about 1.0, and d = 4.6 gives 0.45.
            double pulse = 0.45 + (KEEP_OUT - d) * 0.12;
            p.m_20334_(dx / d * pulse, 0.28, dz / d * pulse);
            // hurtMarked makes the server send the new velocity to the client; without it the push
            // is not seen by the player.
            p.f_19864_ = true;
            // A gentle note, once every couple of seconds — not a strobe.
            if (last == null || tick - last > 40) {
                p.m_5661_(Component.m_237115_("cratezone.velvarix.arena_keep_out")
                    .m_130940_(ChatFormatting.GOLD), true);
                level.m_5594_(null, p.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.4f, 1.6f);
            }
            level.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 4, 0.2, 0.3, 0.2, 0.02);
        }
        // The owner is held near the chest until the arena closes.
        if (s.phase == Phase.CLOSE) return;
        double ox = owner.m_20185_() - x, oz = owner.m_20189_() - z, od = Math.sqrt(ox * ox + oz * oz);
        double pen = 2.1;
        // The owner is only pulled back beyond 2.1 blocks from the centre. The pull rises with
        // distance and is clamped to 0.06 to 0.18: at od = 2.5 it is 0.06 + 0.4 * 0.22 = 0.148.
        if (od > pen && od > 0.01) {
            double drift = Mth.m_14008_(0.06 + (od - pen) * 0.22, 0.06, 0.18);
            owner.m_20334_(-ox / od * drift, 0, -oz / od * drift);
            owner.f_19864_ = true;
        }
    }

    // --- the arena -----------------------------------------------------------

    private static void advance(ServerLevel level, ServerPlayer p, Session s) {
        long now = level.m_46467_();

        // due tasks
        List<Object[]> due = new ArrayList<>();
        // Due tasks are collected first and run after the loop, because a task may queue further
        // tasks with at() and adding to s.later while iterating it would throw a
        // ConcurrentModificationException.
        for (Iterator<Object[]> it = s.later.iterator(); it.hasNext(); ) {
            Object[] t = it.next();
            if ((long) t[0] <= now) { due.add(t); it.remove(); }
        }
        // Tasks run in queue order, not tick order, so two tasks due on the same tick run in the
        // order they were queued.
        for (Object[] t : due) ((Runnable) t[1]).run();

        guard(level, p, s);

        // p0 is the tick count since the current phase began; every phase is timed against it, so
        // each phase change must reset phaseAt.
        long p0 = now - s.phaseAt;
        if (s.crate == Crate.ALL_OR_NOTHING && s.phase != Phase.CLOSE && now % 3 == 0) fireSquare(level, s.home, now);
        BlockPos home = s.home;
        double hx = home.m_123341_() + 0.5, hy = home.m_123342_() + 0.5, hz = home.m_123343_() + 0.5;

        switch (s.phase) {
            case SINK -> {
                if (p0 % 5 == 0) level.m_8767_(ParticleTypes.f_123777_, hx, hy - 0.3, hz, 1, 0.25, 0.05, 0.25, 0.005);
                if (p0 >= SINK_TICKS) {
                    s.phase = Phase.RISE;
                    s.phaseAt = now;
                    s.risen = 0;
                }
            }
            case RISE -> {
                // One ring chest starts rising every RISE_GAP ticks; cell i starts at p0 = i * 6.
                if (s.risen < s.ring.size() && p0 >= s.risen * RISE_GAP) {
                    BlockPos spot = s.ring.get(s.risen);
                    // A replaceable block such as grass on the cell is cleared first, so the decoy
                    // chest can be set there when its display lands.
                    if (!level.m_8055_(spot).m_60795_()) level.m_7471_(spot, false);
                    // each ring chest is of this crate's kind, turned toward the home chest
                    Direction toward = Direction.m_122372_(home.m_123341_() - spot.m_123341_(), 0.0F,
                        home.m_123343_() - spot.m_123343_());
                    BlockState decoy = ringState(s.style, toward);
                    float decoyYaw = yawOf(toward);
                    Display.ItemDisplay rising = CrateFx.block(level, spot, new ItemStack(s.style), decoyYaw, -1.05f, 0.9f);
                    s.keep(rising);
                    s.at(now + 2, () -> CrateFx.morph(rising, 0, 0, 0, decoyYaw, 1f, RISE_TRAVEL - 2));
                    // The display is swapped for a real chest block one tick after its rise ends,
                    // so clicks on it reach onRightClick as a ring position.
                    s.at(now + RISE_TRAVEL + 1, () -> {
                        drop(s, rising);
                        level.m_46597_(spot, decoy);
                        level.m_8767_(ParticleTypes.f_123759_, spot.m_123341_() + 0.5, spot.m_123342_() + 0.3, spot.m_123343_() + 0.5, 10, 0.3, 0.1, 0.3, 0.02);
                    });
                    double cx = spot.m_123341_() + 0.5, cz = spot.m_123343_() + 0.5;
                    level.m_8767_(ParticleTypes.f_123777_, cx, spot.m_123342_() + 0.1, cz, 3, 0.3, 0.05, 0.3, 0.01);
                    level.m_8767_(ParticleTypes.f_123810_, cx, spot.m_123342_() + 0.6, cz, 6, 0.25, 0.3, 0.25, 0.02);
                    level.m_5594_(null, spot, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.4f, 1.3f);
                    level.m_5594_(null, spot, SoundEvents.f_12210_.get(), SoundSource.PLAYERS, 0.6f, 0.7f + s.risen * 0.1f);
                    s.risen++;
                }
                // The last ring chest starts rising at (risen - 1) * RISE_GAP and lands
                // RISE_TRAVEL + 1 ticks later, so PICK begins one tick after it is placed. With
                // eight cells that is 7 * 6 + 12 + 2 = 56 ticks into RISE.
                if (s.risen >= s.ring.size() && p0 >= (s.risen - 1) * RISE_GAP + RISE_TRAVEL + 2) {
                    s.phase = Phase.PICK;
                    s.phaseAt = now;
                    level.m_5594_(null, home, SoundEvents.f_11736_, SoundSource.PLAYERS, 0.5f, 1.5f);
                    p.m_5661_(Component.m_237110_("cratezone.velvarix.pick",
                        Component.m_237115_(s.crate.translationKey()))
                        .m_130940_(ChatFormatting.GOLD), true);

                    // the pick hologram: the player's name and the clock
                    s.holo = CrateFx.text(level, hx, home.m_123342_() + 2.95, hz,
                        pickText(s.name, PICK_SECONDS), HOLO_BG, 0.2f, 260);
                    s.keep(s.holo);
                    Display.TextDisplay holo = s.holo;
                    s.at(now + 2, () -> CrateFx.morph(holo, 0, 0, 0, 0, 0.8f, 8));
                }
            }
            case PICK -> {
                // sparkle over the ring
                if (p0 % 8 == 0) {
                    for (BlockPos spot : s.ring) {
                        level.m_8767_(ParticleTypes.f_123809_, spot.m_123341_() + 0.5, spot.m_123342_() + 1.1, spot.m_123343_() + 0.5, 3, 0.3, 0.2, 0.3, 0);
                    }
                }
                // the clock: count the seconds down on the holo
                if (p0 % 20 == 0) CrateFx.retext(s.holo, pickText(s.name, (int) Math.max(0, PICK_SECONDS - p0 / 20)));
                // At 40 * 20 = 800 ticks the pick times out and choose picks a cell at random from
                // the ring.
                if (p0 >= PICK_SECONDS * 20L) {
                    // time is up: a random chest is opened for the player
                    choose(level, p, s, s.ring.get(p.m_217043_().m_188503_(s.ring.size())), true);
                }
            }
            case OPEN -> {
                BlockPos spot = s.chosen;
                double x = spot.m_123341_() + 0.5, z = spot.m_123343_() + 0.5;
                // light spilling up out of the lid
                if (p0 % 2 == 0) {
                    double r = 0.9 - p0 * 0.02;
                    double ang = p0 * 0.4;
                    level.m_8767_(ParticleTypes.f_123810_, x + Math.cos(ang) * r, spot.m_123342_() + 0.9 + p0 * 0.02, z + Math.sin(ang) * r, 1, 0, 0, 0, 0);
                }
                if (p0 % 6 == 0) {
                    level.m_8767_(ParticleTypes.f_123809_, x, spot.m_123342_() + 1.4, z, 6, 0.3, 0.3, 0.3, 0);
                    level.m_5594_(null, spot, SoundEvents.f_12211_.get(), SoundSource.PLAYERS, 0.5f, 0.8f + p0 * 0.02f);
                }
                if (p0 >= OPEN_TICKS) reveal(level, p, s);
            }
            case REVEAL -> {
                BlockPos spot = s.chosen;
                double cx = spot.m_123341_() + 0.5, cz = spot.m_123343_() + 0.5, cy = spot.m_123342_() + 1.0;
                // a ring of flames on the floor and a rising spiral
                if (p0 % 2 == 0) {
                    for (int i = 0; i < 12; i++) {
                        double a = i * Math.PI / 6 + p0 * 0.05;
                        level.m_8767_(s.crate == Crate.TIDEFALL ? ParticleTypes.f_123745_ : ParticleTypes.f_123744_,
                            cx + Math.cos(a) * 1.05, spot.m_123342_() + 0.08, cz + Math.sin(a) * 1.05, 1, 0, 0.02, 0, 0);
                    }
                    double ang = p0 * 0.35;
                    level.m_8767_(ParticleTypes.f_123810_, cx + Math.cos(ang) * 0.55, cy + (p0 % 40) * 0.05, cz + Math.sin(ang) * 0.55, 1, 0, 0, 0, 0);
                }

                // the prize turns and bobs
                if (p0 >= 14 && p0 % 4 == 0) {
                    s.spin += 36;
                    float bob = (float) Math.sin(p0 / 9.0) * 0.06f;
                    CrateFx.morph(s.show, 0, 1.05f + bob, 0, s.spin, prizeScale(s.prize), 4);
                }

                // the other chests sink one by one, five ticks apart
                int order = (int) (p0 / 5);
                int n = 0;
                for (BlockPos b : s.ring) {
                    // The chosen chest is passed over and does not count. n numbers the other
                    // cells from 1; a cell sinks only once n passes the melted count and stays
                    // within order, so each chest sinks once, in ring order.
                    if (b.equals(s.chosen) || n++ >= order || n <= s.melted) continue;
                    // Only a chest still in place sinks, so a cell that was cleared is skipped
                    // without replaying its effect.
                    if (!chestLike(level.m_8055_(b))) continue;
                    s.melted = n;
                    sink(level, s, b, level.m_8055_(b), 10);
                }

                // After REVEAL_TICKS (150) the prize fades and the arena moves to CLOSE.
                if (p0 >= REVEAL_TICKS) close(level, p, s);
            }
            case CLOSE -> {
                if (p0 >= CLOSE_TICKS) finish(level, s);
            }
        }
    }

    private static Component pickText(String name, int secondsLeft) {
        return Component.m_237110_("cratezone.velvarix.holo_picking",
                Component.m_237113_(name).m_130940_(ChatFormatting.WHITE))
            .m_130938_(s -> s.m_178520_(0xF2C75C))
            .m_130946_("\n")
            .m_7220_(Component.m_237110_("cratezone.velvarix.holo_timer", secondsLeft)
                .m_130940_(ChatFormatting.GRAY));
    }

    private static Component openingText(String name) {
        return Component.m_237110_("cratezone.velvarix.holo_opening",
                Component.m_237113_(name).m_130940_(ChatFormatting.WHITE))
            .m_130938_(s -> s.m_178520_(0xF2C75C));
    }

    private static float prizeScale(Crates.Prize prize) {
        ItemStack shown = prize == null ? ItemStack.f_41583_ : prize.icon();
        // Block items show at 3 and other items at 2.4; a null prize falls back to the empty stack
        // and so to 2.4.
        return shown.m_41720_() instanceof BlockItem ? 3f : 2.4f;
    }

    /** One chest sinks into the boards: it drops, shrinks, and is gone. */
    private static void sink(ServerLevel level, Session s, BlockPos spot, BlockState state, int ticks) {
        level.m_7471_(spot, false);
        float yaw = yawOf(state);
        Display.ItemDisplay shrink = CrateFx.block(level, spot, new ItemStack(state.m_60734_().m_5456_()), yaw, 0, 1f);
        s.keep(shrink);
        long now = level.m_46467_();
        s.at(now + 2, () -> CrateFx.morph(shrink, 0, -1f, 0, yaw, 0.7f, ticks - 2));
        s.at(now + ticks + 1, () -> drop(s, shrink));
        level.m_8767_(ParticleTypes.f_123777_, spot.m_123341_() + 0.5, spot.m_123342_() + 0.1, spot.m_123343_() + 0.5, 3, 0.3, 0.05, 0.3, 0.01);
        level.m_5594_(null, spot, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.4f, 1.4f);
    }

    private static void choose(ServerLevel level, ServerPlayer p, Session s, BlockPos spot, boolean shown) {
        s.chosen = spot;
        drop(s, s.holo); // the pick hologram goes
        s.holo = null;

        // An unseen choice rolls and awards at once; the prize is recorded before finish, so a
        // later logout finds it set.
        if (!shown) {
            // The player is gone from the arena: the prize is still awarded, without the ceremony.
            s.phase = Phase.REVEAL;
            s.phaseAt = level.m_46467_();
            s.prize = Crates.award(p, s.crate, Crates.roll(s.crate));
            Crates.announce(p, s.crate, s.prize);
            finish(level, s);
            return;
        }

        s.phase = Phase.OPEN;
        s.phaseAt = level.m_46467_();
        double cx = spot.m_123341_() + 0.5, cz = spot.m_123343_() + 0.5, cy = spot.m_123342_() + 0.9;
        BlockState chosenState = level.m_8055_(spot);
        // The block event with type 1 and parameter 1 opens a chest's lid for viewers; close sends
        // parameter 0 to shut it.
        level.m_7696_(spot, chosenState.m_60734_(), 1, 1); // the lid swings open
        level.m_5594_(null, spot, chosenState.m_60713_(Blocks.f_50265_) ? SoundEvents.f_11889_ : SoundEvents.f_11749_, SoundSource.BLOCKS, 1f, 0.9f);
        level.m_8767_(ParticleTypes.f_123809_, cx, cy + 0.3, cz, 40, 0.5, 0.4, 0.5, 0);

        // the opening hologram above the chosen chest
        s.holo = CrateFx.text(level, cx, spot.m_123342_() + 2.95, cz, openingText(s.name), HOLO_BG, 0.2f, 220);
        s.keep(s.holo);
        Display.TextDisplay holo = s.holo;
        s.at(level.m_46467_() + 2, () -> CrateFx.morph(holo, 0, 0, 0, 0, 0.7f, 8));
    }

    /** A point just outside the keep-out ring, on the side the player came from. */
    private static Vec3 outside(ServerLevel level, Session s) {
        double cx = s.home.m_123341_() + 0.5, cz = s.home.m_123343_() + 0.5;
        double dx = s.back.f_82479_ - cx, dz = s.back.f_82481_ - cz;
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the player came from within 0.3 blocks of the centre there is no useful direction,
        // so +z is used.
        if (len < 0.3) { dx = 0; dz = 1; len = 1; }
        // 5.2 blocks out, just beyond the keep-out radius.
        double out = KEEP_OUT + 0.6;
        double x = cx + dx / len * out, z = cz + dz / len * out;
        BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            BlockPos.m_274561_(x, s.home.m_123342_(), z));
        // The heightmap ground is used when it is within four blocks of the home chest height;
        // otherwise one block above the chest, so drops do not land on a far roof or down a shaft.
        double y = (Math.abs(ground.m_123342_() - s.home.m_123342_()) <= 4 ? ground.m_123342_() : s.home.m_123342_() + 1);
        return new Vec3(x, y, z);
    }

    private static void reveal(ServerLevel level, ServerPlayer p, Session s) {
        BlockPos spot = s.chosen;
        Crate.Slot slot = Crates.roll(s.crate);
        // Prize items that don't fit the bag are held and dropped outside the arena.
        Backpacks.holdDrops(p);
        s.prize = Crates.award(p, s.crate, slot);
        Backpacks.releaseDrops(level, s.player, outside(level, s));
        s.phase = Phase.REVEAL;
        s.phaseAt = level.m_46467_();
        Crates.announce(p, s.crate, s.prize);
        drop(s, s.holo); // superseded by the prize hologram below
        s.holo = null;

        long now = level.m_46467_();
        double cx = spot.m_123341_() + 0.5, cz = spot.m_123343_() + 0.5, cy = spot.m_123342_() + 0.9;

        level.m_8767_(ParticleTypes.f_123747_, cx, cy, cz, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123815_, cx, cy, cz, 40, 0.3, 0.3, 0.3, 0.12);

        // Celebrate the moment the prize appears.
        celebrate(level, spot, s.crate, s.prize);

        // the prize rises out of the lid
        ItemStack icon = Crates.icon(slot);
        s.show = CrateFx.prize(level, cx, spot.m_123342_() + 0.45, cz, icon, 0.05f);
        s.keep(s.show);
        Display.ItemDisplay show = s.show;
        float shown = prizeScale(s.prize);
        s.at(now + 2, () -> CrateFx.morph(show, 0, 1.05f, 0, 0, shown, 12));

        // the prize's name and the winner, above the chosen chest
        int tint = s.prize.rarity() == null ? 0xF2C75C : s.prize.rarity().tint();
        Component villageLine = s.prize.label().m_6881_().m_130938_(c -> c.m_178520_(tint))
            .m_130946_("\n").m_7220_(Component.m_237110_("cratezone.velvarix.holo_won",
                    Component.m_237113_(s.name).m_130940_(ChatFormatting.WHITE),
                    Component.m_237115_(s.crate.translationKey()).m_130938_(c -> c.m_178520_(0xF2C75C)))
                .m_130940_(ChatFormatting.GRAY));
        s.holo = CrateFx.text(level, cx, spot.m_123342_() + 2.95, cz, villageLine, HOLO_BG, 0.1f, 220);
        s.keep(s.holo);
        Display.TextDisplay holo = s.holo;
        s.at(now + 6, () -> CrateFx.morph(holo, 0, 0, 0, 0, 0.7f, 8));
        CrateFx.glow(show, tint);
    }

    private static void close(ServerLevel level, ServerPlayer p, Session s) {
        s.phase = Phase.CLOSE;
        long now = level.m_46467_();
        s.phaseAt = now;
        BlockPos spot = s.chosen;
        Display.ItemDisplay show = s.show;
        Display.TextDisplay holo = s.holo;

        // the prize and its hologram shrink away, then go
        CrateFx.morph(show, 0, 2.0f, 0, s.spin + 90, 0f, 12);
        CrateFx.morph(holo, 0, 0.4f, 0, 0, 0f, 12);
        // Removed at now + 14, two ticks after the 12-tick shrink ends.
        s.at(now + 14, () -> {
            drop(s, show);
            drop(s, holo);
            s.show = null;
            s.holo = null;
        });
        // the lid shuts
        BlockState chosenState = level.m_8055_(spot);
        level.m_5594_(null, spot, chosenState.m_60713_(Blocks.f_50265_) ? SoundEvents.f_11888_ : SoundEvents.f_11747_, SoundSource.BLOCKS, 0.8f, 1f);
        level.m_7696_(spot, chosenState.m_60734_(), 1, 0);
        // and the chosen chest sinks with the others
        s.at(now + 8, () -> {
            if (chestLike(level.m_8055_(spot))) {
                sink(level, s, spot, level.m_8055_(spot), 10);
            }
        });

        // An owner standing on the home chest is nudged back the way they came.
        double ox = p.m_20185_() - (s.home.m_123341_() + 0.5), oz = p.m_20189_() - (s.home.m_123343_() + 0.5);
        // Only an owner within 1.2 blocks of the home chest (1.44 = 1.2 squared) is nudged, so the
        // returning home chest does not rise into them.
        if (p.m_284548_() == level && ox * ox + oz * oz < 1.44) {
            double bx = s.back.f_82479_ - (s.home.m_123341_() + 0.5), bz = s.back.f_82481_ - (s.home.m_123343_() + 0.5);
            double bl = Math.sqrt(bx * bx + bz * bz);
            if (bl < 0.3) { bx = 0; bz = 1; bl = 1; }
            p.m_20334_(bx / bl * 0.55, 0.22, bz / bl * 0.55);
            p.f_19864_ = true;
        }

        // the home chest rises back into place
        BlockPos home = s.home;
        float homeYaw = yawOf(s.homeState);
        // Nested tasks: the display appears at now + 20 and starts rising at now + 22; it is
        // replaced by the saved home state at now + 38, 16 ticks after the rise starts.
        s.at(now + 20, () -> {
            // The rising display is always a plain chest item, whatever the crate style; the block
            // set at the end is the saved home state.
            Display.ItemDisplay rise = CrateFx.block(level, home, new ItemStack(Items.f_42009_), homeYaw, -1.15f, 0.92f);
            s.keep(rise);
            level.m_5594_(null, home, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.8f, 0.8f);
            level.m_8767_(ParticleTypes.f_123777_, home.m_123341_() + 0.5, home.m_123342_() + 0.1, home.m_123343_() + 0.5, 6, 0.3, 0.05, 0.3, 0.01);
            s.at(now + 22, () -> CrateFx.morph(rise, 0, 0, 0, homeYaw, 1f, 14));
            s.at(now + 38, () -> {
                drop(s, rise);
                level.m_46597_(home, s.homeState);
                level.m_8767_(ParticleTypes.f_123759_, home.m_123341_() + 0.5, home.m_123342_() + 0.5, home.m_123343_() + 0.5, 14, 0.3, 0.3, 0.3, 0.03);
                level.m_5594_(null, home, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.8f, 1f);
            });
        });
    }

    private static void finish(ServerLevel level, Session s) {
        // Removed from SESSIONS first, so from here on sessionAt, busyAt and owned no longer treat
        // this arena's blocks and displays as in use.
        SESSIONS.remove(s.player);
        // Pending tasks are dropped, so no queued morph or block placement runs after teardown.
        s.later.clear();
        for (Entity e : s.fx) e.m_146870_();
        s.fx.clear();
        // The ring is always taken down whole.
        for (BlockPos b : s.ring) {
            // Only our chests are removed; anything else on a ring cell stays.
            if (chestLike(level.m_8055_(b))) {
                level.m_7471_(b, false);
                level.m_8767_(ParticleTypes.f_123796_, b.m_123341_() + 0.5, b.m_123342_() + 0.4, b.m_123343_() + 0.5, 6, 0.25, 0.2, 0.25, 0.01);
            }
        }
        // Restore the home chest if it is not back yet.
        BlockPos home = s.home;
        // Restores only when a different block stands there, which covers a finish before close
        // had the chest rise back.
        if (!level.m_8055_(home).m_60713_(s.homeState.m_60734_())) {
            level.m_46597_(home, s.homeState);
        }
        // The label comes back in 10 ticks.
        LABELS_HIDDEN_UNTIL.put(home, level.m_46467_() + 10);
        // Any held-back drops go to where the player stood before the arena.
        Backpacks.releaseDrops(level, s.player, s.back);
    }

    // --- the ceremonies ------------------------------------------------------

    private static void celebrate(ServerLevel level, BlockPos chest, Crate crate, Crates.Prize prize) {
        double x = chest.m_123341_() + 0.5, y = chest.m_123342_() + 1.0, z = chest.m_123343_() + 0.5;
        // A prize of legendary rarity or higher, by Rarity ordinal, gets the bigger effects below.
        boolean legendPlus = prize.rarity() != null && prize.rarity().ordinal() >= Rarity.LEGENDARY.ordinal();
        switch (crate) {
            case ALL_OR_NOTHING -> {
                if (prize.rarity() == Rarity.MYTHIC) {
                    // A mythic win from all-or-nothing gets the biggest show.
                    celebrate(level, chest, Crate.TIDEFALL, prize);
                    level.m_8767_(ParticleTypes.f_123815_, x, y + 1, z, 120, 1, 1, 1, 0.2);
                    level.m_5594_(null, chest, SoundEvents.f_12496_, SoundSource.PLAYERS, 1f, 1f);
                } else {
                    level.m_5594_(null, chest, SoundEvents.f_12507_, SoundSource.PLAYERS, 1f, 0.8f);
                    level.m_5594_(null, chest, SoundEvents.f_11937_, SoundSource.BLOCKS, 0.8f, 0.9f);
                    level.m_8767_(ParticleTypes.f_123755_, x, y, z, 30, 0.4, 0.4, 0.4, 0.02);
                }
            }
            case DRIFT -> {
                level.m_5594_(null, chest, SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 1.2f);
                level.m_8767_(ParticleTypes.f_123767_, x, y, z, 30, 0.35, 0.5, 0.35, 0.2);
                // a rocket only for legendary or better
                if (legendPlus) firework(level, chest, crate, 0);
            }
            case DEEP -> {
                level.m_5594_(null, chest, SoundEvents.f_12275_, SoundSource.PLAYERS, 1f, 1f);
                level.m_5594_(null, chest, SoundEvents.f_11897_, SoundSource.PLAYERS, 1f, 0.8f);
                level.m_8767_(ParticleTypes.f_123767_, x, y, z, 60, 0.4, 0.6, 0.4, 0.3);
                level.m_8767_(ParticleTypes.f_123810_, x, y + 0.5, z, 40, 0.5, 0.5, 0.5, 0.05);
                firework(level, chest, crate, 0);
                if (legendPlus) firework(level, chest, crate, 10);
            }
            case TIDEFALL -> {
                level.m_5594_(null, chest, SoundEvents.f_12275_, SoundSource.PLAYERS, 1f, 0.9f);
                level.m_5594_(null, chest, SoundEvents.f_12090_, SoundSource.WEATHER, 0.8f, 1.2f);
                level.m_5594_(null, chest, SoundEvents.f_11739_, SoundSource.PLAYERS, 1f, 1f);
                level.m_8767_(ParticleTypes.f_123767_, x, y, z, 120, 0.6, 0.9, 0.6, 0.45);
                level.m_8767_(ParticleTypes.f_123745_, x, y, z, 60, 0.6, 0.4, 0.6, 0.08);
                level.m_8767_(ParticleTypes.f_123810_, x, y + 1, z, 80, 0.8, 0.8, 0.8, 0.06);
                LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                if (bolt != null) {
                    bolt.m_6027_(x, chest.m_123342_(), z);
                    // Visual-only lightning: it deals no damage and starts no fire.
                    bolt.m_20874_(true); // spectacle, never a fire
                    level.m_7967_(bolt);
                }
                firework(level, chest, crate, 0);
                firework(level, chest, crate, 8);
                firework(level, chest, crate, 16);
            }
        }
    }

    /** A delayed rocket is queued and fired by the server tick. */
    private static void firework(ServerLevel level, BlockPos chest, Crate crate, int delay) {
        if (delay > 0) {
            // A queued rocket stores its due tick, the packed spot position and the crate ordinal;
            // onServerTick unpacks them and fires it.
            FIREWORKS.add(new long[]{level.m_46467_() + delay, chest.m_121878_(), crate.ordinal()});
            return;
        }
        firework(level, chest, crate);
    }

    private static final List<long[]> FIREWORKS = new ArrayList<>();

    /** A firework burst, its shape and flicker set by the crate that fired it. */
    private static void firework(ServerLevel level, BlockPos chest, Crate crate) {
        ItemStack star = new ItemStack(Items.f_42688_);
        CompoundTag fireworks = star.m_41698_("Fireworks");
        fireworks.m_128344_("Flight", (byte) 1);
        ListTag explosions = new ListTag();
        CompoundTag burst = new CompoundTag();
        // Burst type and flicker depend on the crate's ordinal: ordinal 2 uses shape 3, the rest
        // use 1, and every crate but ordinal 0 flickers.
        burst.m_128344_("Type", (byte) (crate.ordinal() == 2 ? 3 : 1));
        burst.m_128385_("Colors", new int[]{0xF2C75C, 0xE58CFF, 0x6FD0DD});
        burst.m_128385_("FadeColors", new int[]{0xFFFFFF});
        burst.m_128379_("Trail", true);
        burst.m_128379_("Flicker", crate.ordinal() > 0);
        explosions.add(burst);
        fireworks.m_128365_("Explosions", explosions);
        level.m_7967_(new FireworkRocketEntity(level, chest.m_123341_() + 0.5, chest.m_123342_() + 1, chest.m_123343_() + 0.5, star));
    }

    // --- events --------------------------------------------------------------

    private static Session sessionAt(BlockPos pos) {
        for (Session s : SESSIONS.values()) {
            if (s.ring.contains(pos) || s.home.equals(pos)) return s;
        }
        return null;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        BlockPos pos = event.getPos();

        // Clicks on an arena's chests belong to its owner.
        Session arena = sessionAt(pos);
        if (arena != null) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // The event fires once per hand; both are cancelled, but only the main hand acts.
            if (event.getHand() != InteractionHand.MAIN_HAND) return; // two events fire; act once
            if (!arena.player.equals(p.m_20148_())) {
                p.m_5661_(Component.m_237115_("cratezone.velvarix.not_yours")
                    .m_130940_(ChatFormatting.GRAY), true);
                return;
            }
            // A click counts as a pick only during PICK and only on a ring chest; clicks on the
            // home spot or in other phases are swallowed.
            if (arena.phase == Phase.PICK && arena.ring.contains(pos)) {
                choose(p.m_284548_(), p, arena, pos, true);
            }
            return;
        }

        if (!isSpot(p.m_284548_(), pos)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // A crate key in hand opens its crate directly, skipping the menu.
        if (p.m_21205_().m_41720_() instanceof CrateKeyItem key && key.crate() != null) {
            open(p, key.crate(), pos);
            return;
        }
        // Sneaking opens the preview read-only; the cheapest crate is selected at first.
        menu(p, pos, p.m_6144_(), Crate.cheapest());
    }

    /**
     * Left-clicking a crate spot shows the preview read-only; arena chests can't
     * be hit. Creative players sneaking may break the spot (see onBreak).
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        BlockPos pos = event.getPos();
        if (sessionAt(pos) != null) {
            event.setCanceled(true);
            if (!sessionAt(pos).player.equals(p.m_20148_())) {
                Explain.tell(p, "crate_busy");
            }
            return;
        }
        if (!isSpot(p.m_284548_(), pos)) return;
        // Left uncancelled so the break goes on to onBreak, which removes the spot.
        if (p.m_7500_() && p.m_6144_()) return; // creative sneak-break removes the spot
        event.setCanceled(true);
        // Only the start of the swing opens the menu.
        if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            menu(p, pos, true, Crate.cheapest());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Checked before the level type, so an arena block is protected whatever the level.
        if (sessionAt(event.getPos()) != null) { // mid-ceremony: nobody breaks it
            event.setCanceled(true);
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!isSpot(level, event.getPos())) return;

        // Creative + sneak removes the crate spot.
        if (event.getPlayer() != null && event.getPlayer().m_7500_() && event.getPlayer().m_6144_()) {
            removeSpot(level, event.getPos());
            event.getPlayer().m_5661_(
                Component.m_237115_("cratezone.velvarix.removed").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // Anyone else's break is cancelled, so the chest on a spot can only go by the creative
        // sneak-break above.
        event.setCanceled(true); // nobody else breaks a crate chest
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = SpawnZone.level(server);
        if (level == null) return;

        // Queued rockets fire when their tick comes.
        if (!FIREWORKS.isEmpty()) {
            for (Iterator<long[]> it = FIREWORKS.iterator(); it.hasNext(); ) {
                long[] f = it.next();
                if (level.m_46467_() >= f[0]) {
                    firework(level, BlockPos.m_122022_(f[1]), Crate.byOrdinal((int) f[2]));
                    it.remove();
                }
            }
        }

        idle(level);
        // Labels whose hide time has passed come back.
        if (!LABELS_HIDDEN_UNTIL.isEmpty()) {
            for (Iterator<Map.Entry<BlockPos, Long>> it = LABELS_HIDDEN_UNTIL.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<BlockPos, Long> e = it.next();
                if (level.m_46467_() >= e.getValue()) {
                    labels(e.getKey(), true);
                    it.remove();
                }
            }
        }
        if (SESSIONS.isEmpty()) return;

        // Iterates a copy because choose and finish remove sessions from SESSIONS while the loop
        // runs; a player gone from the level, dead or offline before a chest opened is awarded
        // without the ceremony, and one whose chest already opened is awarded if no prize was
        // rolled yet, then has the arena torn down.
        for (Session s : List.copyOf(SESSIONS.values())) {
            ServerPlayer p = server.m_6846_().m_11259_(s.player);
            if (p == null || p.m_284548_() != level || !p.m_6084_()) {
                // OPEN, REVEAL and CLOSE count as committed: by then a chest was chosen, so
                // choosing again would roll a second prize.
                boolean committed = s.phase == Phase.OPEN || s.phase == Phase.REVEAL || s.phase == Phase.CLOSE;
                if (p != null && !committed) {
                    // Left the level or died before a chest opened: award without the ceremony.
                    choose(level, p, s, s.ring.get(0), false);
                } else {
                    if (p != null && s.prize == null) {
                        s.prize = Crates.award(p, s.crate, Crates.roll(s.crate));
                        Crates.announce(p, s.crate, s.prize);
                    }
                    finish(level, s); // otherwise tear the arena down
                }
                continue;
            }
            advance(level, p, s);
        }
    }

    /** Idle sparkle over every free crate spot, every 15 ticks. */
    private static void idle(ServerLevel level) {
        // Skipped with no players in the level, and runs only on ticks that are multiples of 15.
        if (level.m_6907_().isEmpty() || level.m_46467_() % 15 != 0) return;
        for (BlockPos chest : spots(level)) {
            if (busyAt(chest)) continue;
            double x = chest.m_123341_() + 0.5, y = chest.m_123342_() + 1.1, z = chest.m_123343_() + 0.5;
            level.m_8767_(ParticleTypes.f_123810_, x, y, z, 1, 0.3, 0.3, 0.3, 0.01);
            level.m_8767_(ParticleTypes.f_123809_, x, y + 0.4, z, 2, 0.4, 0.4, 0.4, 0);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Session s = SESSIONS.get(p.m_20148_());
        if (s == null) return;
        ServerLevel level = p.m_284548_();
        // Once a chest is opening the prize is awarded (if not yet) and the
        // arena finishes; before that a chest is chosen for the player.
        if (s.phase == Phase.OPEN || s.phase == Phase.REVEAL || s.phase == Phase.CLOSE) {
            if (s.prize == null) {
                s.prize = Crates.award(p, s.crate, Crates.roll(s.crate));
                Crates.announce(p, s.crate, s.prize);
            }
            finish(level, s);
            return;
        }
        // Before a chest opens, ring cell 0 is chosen unseen, which awards the prize and finishes
        // the arena.
        choose(level, p, s, s.ring.get(0), false);
    }
}
