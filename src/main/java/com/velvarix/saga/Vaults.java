/*
 * Builds, records, guards and opens one underground vault per fishing zone in the ocean dimension.
 * ensure lays each vault out as a Plan of boxes (stairs, corridor, rooms, passages), then build
 * writes the outer shell, empties the inside, lays the stair treads, decorates and lights it, and
 * the resulting Vault is kept in this level-wide saved record. onPlayerTick raises a missing vault
 * while a player stands in its zone and, at most once every three minutes per zone, spawns guards
 * when someone who has not yet opened it walks into a room. onUse takes over right-clicks on the
 * recorded chest, and open checks that every spot of the zone is found before showing a 27-slot
 * container. That container is filled once per player and kept in the player's persistent data.
 */
package com.velvarix.saga;

import com.velvarix.VelvaRix;
import com.velvarix.battlepass.Pass;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.tide.Breed;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.fish.Rarity;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Isles;
import com.velvarix.location.KitSpots;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.location.ZoneStyle;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CDiscovery;
import com.velvarix.registry.FCEntities;
import com.velvarix.registry.FCItems;
import com.velvarix.tackle.BaitType;
import com.velvarix.tackle.Mythics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.RegistryObject;

/**
 * The vault of an isle: a stair down from its shrine spot to a run of rooms, the last of which
 * holds a chest that opens once every spot of the isle has been found.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Vaults extends SavedData {

    /**
     * Name under which get looks up and stores this record.
     */
    private static final String NAME = "velvarix_vaults";

    /** Vaults recorded with an older version are raised again. */
    private static final int VERSION = 4;

    /**
     * Compound inside the player's "PlayerPersisted" tag that holds one saved item list per zone
     * path; personal reads it and save writes it.
     */
    private static final String PLAYER_KEY = "VelvarixVaults";

    /**
     * chest may be null only for a record loaded without a "Chest" tag. rooms are half-open block
     * boxes with maxima one past the last block, and version is compared with VERSION by ensure.
     */
    public record Vault(BlockPos chest, BlockPos entrance, List<AABB> rooms, int version) {}

    /**
     * Keyed by location id. Every change is followed by m_77762_ so that the record is written out
     * with the level.
     */
    private final Map<ResourceLocation, Vault> vaults = new HashMap<>();

    /**
     * load reads an existing stored record under NAME; otherwise a new empty Vaults is made.
     */
    public static Vaults get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(Vaults::load, Vaults::new, NAME);
    }

    /**
     * Returns null when no vault is recorded for the zone.
     */
    public Vault of(ResourceLocation zone) {
        return vaults.get(zone);
    }

    /**
     * The same key is checked by onPlayerTick and added by open, so opening the chest ends the
     * guard wakings for that player.
     */
    public static String findKey(ResourceLocation zone) {
        return "vault:" + Shards.base(zone).m_135815_();
    }

    /** Forgets the recorded vault of a location. */
    public static void reset(ServerLevel level, FishingLocation location) {
        // The record is marked for saving only when an entry was actually removed. Blocks already
        // placed in the world stay as they are.
        Vaults data = get(level);
        if (data.vaults.remove(location.id()) != null) data.m_77762_();
    }

    /** Raises the vault of a zone unless a current one is already recorded. */
    public static void ensure(ServerLevel level, FishingLocation location) {
        // A vault recorded with VERSION or newer is left alone. An older one falls through, is
        // cleared and is raised again.
        Vaults data = get(level);
        Vault have = data.vaults.get(location.id());
        if (have != null && have.version() >= VERSION) return;

        List<Exploration.Spot> spots = Exploration.get(level).spotsOf(location.id());
        // With no spots there is no shrine to start from, so nothing is built and nothing is
        // recorded.
        if (spots.isEmpty()) return;

        // A kit-built isle already has its vault; it only needs recording.
        KitSpots.Built kit = KitSpots.built(location);
        // A kit vault is only recorded when it has a chest and at least one room. Its entrance
        // falls back to the chest when the kit has no gate.
        if (kit != null && kit.chest() != null && !kit.rooms().isEmpty()) {
            data.vaults.put(location.id(), new Vault(kit.chest(),
                    kit.gate() != null ? kit.gate() : kit.chest(), List.copyOf(kit.rooms()), VERSION));
            data.m_77762_();
            return;
        }
        // A stale vault is cleared before it is built again.
        if (have != null) clear(level, have);

        // Timed only for the log line below; for example, 40,000,000 ns elapsed is logged as 40
        // ms.
        long start = System.nanoTime();
        try {
            ZoneStyle style = ZoneStyle.of(location.id());
            int tier = Threat.tier(location);

            // Landmarks for every spot but the shrine.
            for (Exploration.Spot spot : spots) {
                if (spot.kind() != Exploration.Kind.SHRINE) Landmarks.build(level, style, spot, tier);
            }

            // The first SHRINE spot is the stair top; with none, the last spot in the list is
            // used. spots is known to be non-empty here.
            Exploration.Spot shrine = spots.stream().filter(s -> s.kind() == Exploration.Kind.SHRINE)
                    .findFirst().orElse(spots.get(spots.size() - 1));
            Vault vault = build(level, location, style, shrine.pos(), tier);
            if (vault == null) return;

            // The vault is recorded only after build returns, so an exception in build leaves no
            // new entry.
            data.vaults.put(location.id(), vault);
            data.m_77762_();
            VelvaRix.LOGGER.info("[VelvaRix] {}: vault with {} rooms in {} ms",
                    location.id().m_135815_(), vault.rooms().size(), (System.nanoTime() - start) / 1_000_000);
        } catch (RuntimeException e) {
            // Any runtime failure is logged and swallowed, so the calling tick or command carries
            // on.
            VelvaRix.LOGGER.error("[VelvaRix] could not build the vault of {}", location.id(), e);
        }
    }

    /** The shell of the vault, gathered first so it is carved in one pass. */
    private static final class Plan {
        /** Every open cell: stairs, corridors and rooms. */
        final List<AABB> interior = new ArrayList<>();
        /** Just the rooms. */
        final List<AABB> rooms = new ArrayList<>();

        /**
         * Takes inclusive block corners in any order and stores a half-open box. For example,
         * box(2,5,0, 0,7,2) becomes AABB(0,5,0, 3,8,3).
         */
        void box(int x0, int y0, int z0, int x1, int y1, int z1) {
            interior.add(new AABB(Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1),
                    Math.max(x0, x1) + 1, Math.max(y0, y1) + 1, Math.max(z0, z1) + 1));
        }

        /**
         * Uses the same half-open test as the boxes, so a cell on a box's max face counts as
         * outside.
         */
        boolean inside(int x, int y, int z) {
            for (AABB b : interior) {
                if (x >= b.f_82288_ && x < b.f_82291_ && y >= b.f_82289_ && y < b.f_82292_
                        && z >= b.f_82290_ && z < b.f_82293_) return true;
            }
            return false;
        }
    }

    /**
     * Lays out the whole plan first, then loads chunks and writes blocks. The order is shell, then
     * emptying, then treads, decorations, lights, arch and chest. g is the spot's y plus one, the
     * level the stair starts from. The heading follows the larger axis offset toward the isle
     * centre, and ties go to the x axis. For example, with the centre 10 east and 3 north of the
     * spot, ax=10 and az=-3, so dir is EAST.
     */
    private static Vault build(ServerLevel level, FishingLocation location, ZoneStyle style, BlockPos spot, int tier) {
        BlockPos centre = Isles.centre(location, style);
        int g = spot.m_123342_() + 1;
        int ax = centre.m_123341_() - spot.m_123341_(), az = centre.m_123343_() - spot.m_123343_();
        Direction dir = Math.abs(ax) >= Math.abs(az) ? (ax >= 0 ? Direction.EAST : Direction.WEST)
                : (az >= 0 ? Direction.SOUTH : Direction.NORTH);
        // side is the crosswise direction that box spreads width along; box turns it back to the
        // heading with m_122428_.
        Direction side = dir.m_122427_();

        // A staircase down from the entrance, heading toward the isle's centre.
        int steps = 8;
        // With eight steps, the corridor and rooms stand on feet = g - 8.
        int feet = g - steps;

        Plan plan = new Plan();
        // Three blocks of headroom over each step.
        for (int i = 0; i < steps; i++) {
            // Step i lies 2+i blocks out, which leaves the arch alone at one block out.
            BlockPos c = spot.m_5484_(dir, 2 + i);
            int stepFeet = g - i;
            // Each step box is 3 wide (width 1 each side), 1 long and 3 high, from g-i up to
            // g-i+2, so every step drops one block.
            box(plan, c, side, 1, stepFeet, stepFeet + 2, 0);
        }

        // A corridor from the foot of the stairs, then one room, up to three on higher tiers,
        // joined by short passages.
        BlockPos cursor = spot.m_5484_(dir, 2 + steps);
        // Rooms are 7x7 blocks (half 3), or 9x9 from tier 3 up.
        int corridor = 5, half = tier >= 3 ? 4 : 3;
        // Centred 2 blocks ahead with len 2, the corridor spans 5 blocks from cursor to cursor+4,
        // is 3 wide and is 3 high from feet.
        box(plan, cursor.m_5484_(dir, corridor / 2), side, 1, feet, feet + 2, corridor / 2);
        cursor = cursor.m_5484_(dir, corridor);
        int ceiling = feet + 4;
        // tier 0–1 gives 1 room, tier 2–3 gives 2, and tier 4 or more gives 3.
        int rooms = 1 + Math.min(2, tier / 2);

        List<AABB> roomBoxes = new ArrayList<>();
        BlockPos chest = null;
        for (int r = 0; r < rooms; r++) {
            // Each room lies straight ahead along the stair's heading.
            BlockPos centreOfRoom = cursor.m_5484_(dir, half);
            // Each room is 5 blocks high, from feet to feet+4 (ceiling).
            plan.box(centreOfRoom.m_123341_() - half, feet, centreOfRoom.m_123343_() - half,
                     centreOfRoom.m_123341_() + half, ceiling, centreOfRoom.m_123343_() + half);
            // plan.box has just appended the room, so the last interior entry is this room's box.
            AABB roomBox = plan.interior.get(plan.interior.size() - 1);
            roomBoxes.add(roomBox);
            plan.rooms.add(roomBox);

            // Past the room.
            int along = 1 + half * 2;
            // along is the room length: 7 for half 3, or 9 for half 4.
            cursor = cursor.m_5484_(dir, along);
            // A short passage to the next room; the last room gets the chest.
            if (r < rooms - 1) {
                // The passage spans cursor to cursor+2 (3 long), and the cursor then jumps past it
                // to the next room's near wall.
                box(plan, cursor.m_5484_(dir, 1), side, 1, feet, feet + 2, 1);
                cursor = cursor.m_5484_(dir, 3);
            } else {
                // The chest stands one block short of the far wall on the room's centre line, at
                // floor level.
                chest = centreOfRoom.m_5484_(dir, half - 1).m_175288_(feet);
            }
        }

        // Load every chunk the vault touches, then pick the shell's blocks.
        AABB all = plan.interior.get(0);
        // all is the union of every box. Chunk indices come from (min-2)>>4 through (max+2)>>4,
        // since the subtraction binds before the shift. For example, x from 30 to 50 gives chunks
        // 1 to 3.
        for (AABB b : plan.interior) all = all.m_82367_(b);
        for (int cx = (int) all.f_82288_ - 2 >> 4; cx <= (int) all.f_82291_ + 2 >> 4; cx++)
            for (int cz = (int) all.f_82290_ - 2 >> 4; cz <= (int) all.f_82293_ + 2 >> 4; cz++) level.m_6325_(cx, cz);

        BlockState wall = style.dais().m_49966_();
        BlockState floor = style.deck().m_49966_();
        BlockState post = style.post().m_49966_();
        // The same full-block check used for the accent decides this. When the style's floor or
        // post block fails it, the wall block is used instead.
        if (!floor.m_60838_(level, spot)) floor = wall;
        if (!post.m_60838_(level, spot)) post = wall;

        // Walks one block beyond each face of every box (min-1 up to the exclusive max), which
        // visits the shell ring and the box itself.
        for (AABB b : plan.interior) {
            for (int x = (int) b.f_82288_ - 1; x <= (int) b.f_82291_; x++)
                for (int y = (int) b.f_82289_ - 1; y <= (int) b.f_82292_; y++)
                    for (int z = (int) b.f_82290_ - 1; z <= (int) b.f_82293_; z++) {
                        // Cells inside any box are skipped, so one box's shell never closes off a
                        // neighbour. The emptying pass clears them in any case.
                        if (plan.inside(x, y, z)) continue;
                        BlockPos p = new BlockPos(x, y, z);
                        // The shell stops three blocks above the entrance level.
                        if (y >= g + 3) continue;
                        BlockState here = level.m_8055_(p);
                        // Only the row just below a box's lowest open row counts as floor.
                        boolean floorCell = y < b.f_82289_;
                        // At or above entrance level, cells that were air get posts. Everything
                        // else, including solid ground, is overwritten with wall or floor.
                        if (y >= g && here.m_60795_() && !floorCell) {
                            // Where the shell stands in open air it is built of posts.
                            level.m_7731_(p, post, 2);
                        } else {
                            level.m_7731_(p, floorCell ? floor : wall, 2);
                        }
                    }
        }

        // Then the interior is emptied.
        for (AABB b : plan.interior) {
            // Runs after the shell pass so the inside ends up as air, even where another box's
            // shell loop had reached it.
            for (int x = (int) b.f_82288_; x < (int) b.f_82291_; x++)
                for (int y = (int) b.f_82289_; y < (int) b.f_82292_; y++)
                    for (int z = (int) b.f_82290_; z < (int) b.f_82293_; z++) {
                        level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2);
                    }
        }
        // The treads of the stair, three wide.
        for (int i = 0; i < steps; i++) {
            BlockPos c = spot.m_5484_(dir, 2 + i);
            for (int s = -1; s <= 1; s++) {
                // The tread of step i sits at g-i-1, right under that step's open space, so each
                // step is a floor block one lower than the last.
                BlockPos step = c.m_5484_(side, s).m_175288_(g - i - 1);
                level.m_7731_(step, floor, 2);
            }
        }

        // decorate lights the rooms and light skips room boxes, so each kind of box gets lanterns
        // from one pass only.
        decorate(level, style, plan, roomBoxes, dir, side, feet, tier);
        light(level, style, plan);
        arch(level, style, spot.m_5484_(dir, 1), side, g);

        // chest is set by the last room pass, and there is always at least one room.
        if (chest != null) {
            // The chest stands in the last room, facing back toward the stairs.
            level.m_7731_(chest, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, dir.m_122424_()), 3);
            // The block under the chest is the accent if it passes the full-block check, else the
            // wall block.
            level.m_7731_(chest.m_7495_(), style.accent().m_49966_().m_60838_(level, chest)
                    ? style.accent().m_49966_() : wall, 2);
            // A post topped with a lantern on either side of it.
            for (int s : new int[]{-2, 2}) {
                // The posts stand two blocks to either side of the chest, with standing lanterns
                // on top.
                BlockPos torch = chest.m_5484_(side, s);
                level.m_7731_(torch, post, 2);
                place(level, torch.m_7494_(), style.lantern().m_49966_(), false);
            }
        }

        return new Vault(chest, spot, roomBoxes, VERSION);
    }

    /**
     * Only room boxes plus a one-block ring around them are set to air. Stairs, corridors and
     * passages are not covered by this loop.
     */
    private static void clear(ServerLevel level, Vault old) {
        // The rooms of a stale vault, walls included, are cleared to air.
        for (AABB r : old.rooms()) {
            for (int x = (int) r.f_82288_ - 1; x <= (int) r.f_82291_; x++)
                for (int y = (int) r.f_82289_ - 1; y <= (int) r.f_82292_; y++)
                    for (int z = (int) r.f_82290_ - 1; z <= (int) r.f_82293_; z++) {
                        level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2);
                    }
        }
    }

    /** Adds a box centred on {@code centre}: {@code width} to each side, {@code len} along the heading. */
    private static void box(Plan plan, BlockPos centre, Direction side, int width, int y0, int y1, int len) {
        // along is the direction crosswise to side, so len stretches the box along the heading and
        // width across it.
        Direction along = side.m_122428_();
        BlockPos a = centre.m_5484_(side, -width).m_5484_(along, -len);
        BlockPos b = centre.m_5484_(side, width).m_5484_(along, len);
        plan.box(a.m_123341_(), y0, a.m_123343_(), b.m_123341_(), y1, b.m_123343_());
    }

    private static int groundAt(ServerLevel level, int x, int z) {
        // The topmost motion-blocking block, leaves ignored.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
    }

    /**
     * Two 4-high posts stand at ±2 across, each with a standing lantern at g+4. A trim lintel at
     * g+3 spans the 3-wide opening between them.
     */
    private static void arch(ServerLevel level, ZoneStyle style, BlockPos at, Direction side, int g) {
        BlockState post = style.post().m_49966_();
        BlockState trim = style.daisTrim().m_49966_();
        for (int s : new int[]{-2, 2}) {
            for (int y = 0; y < 4; y++) level.m_7731_(at.m_5484_(side, s).m_175288_(g + y), post, 3);
            place(level, at.m_5484_(side, s).m_175288_(g + 4), style.lantern().m_49966_(), false);
        }
        for (int s = -1; s <= 1; s++) level.m_7731_(at.m_5484_(side, s).m_175288_(g + 3), trim, 3);
    }

    /**
     * Room bounds come back as inclusive blocks: x1, z1 and top are the max minus one. Decoration
     * positions are derived from those bounds.
     */
    private static void decorate(ServerLevel level, ZoneStyle style, Plan plan, List<AABB> rooms,
                                 Direction dir, Direction side, int feet, int tier) {
        BlockState post = style.post().m_49966_();
        BlockState accent = style.accent().m_49966_();
        RandomSource random = level.f_46441_;

        for (AABB room : rooms) {
            int x0 = (int) room.f_82288_, x1 = (int) room.f_82291_ - 1, z0 = (int) room.f_82290_, z1 = (int) room.f_82293_ - 1;
            int top = (int) room.f_82292_ - 1;
            // Four posts near the corners, floor to ceiling.
            for (int[] c : new int[][]{{x0 + 1, z0 + 1}, {x0 + 1, z1 - 1}, {x1 - 1, z0 + 1}, {x1 - 1, z1 - 1}}) {
                // The posts sit one block in from each corner and run from floor to ceiling.
                for (int y = feet; y <= top; y++) level.m_7731_(new BlockPos(c[0], y, c[1]), post, 2);
            }
            // Hanging lanterns in the middle and near each corner; accent blocks in the middle of
            // each wall when the accent is a full block.
            int cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
            // All lanterns hang from the ceiling row: one at the centre cell and four two blocks
            // in from the corners.
            place(level, new BlockPos(cx, top, cz), style.lantern().m_49966_(), true);
            for (int[] c : new int[][]{{x0 + 2, z0 + 2}, {x0 + 2, z1 - 2}, {x1 - 2, z0 + 2}, {x1 - 2, z1 - 2}}) {
                place(level, new BlockPos(c[0], top, c[1]), style.lantern().m_49966_(), true);
            }
            // The accent is placed on the shell, outside the room (x0-1, z1+1 and so on), two
            // blocks above the floor.
            if (accent.m_60838_(level, new BlockPos(cx, feet, cz))) {
                level.m_7731_(new BlockPos(cx, feet + 2, z0 - 1), accent, 2);
                level.m_7731_(new BlockPos(cx, feet + 2, z1 + 1), accent, 2);
                level.m_7731_(new BlockPos(x0 - 1, feet + 2, cz), accent, 2);
                level.m_7731_(new BlockPos(x1 + 1, feet + 2, cz), accent, 2);
            }
            // Clutter at random cells along the walls.
            for (int i = 0; i < 4 + tier; i++) {
                // Math.max keeps the random bound at least 1. The bound covers every cell of the
                // room inclusively.
                int x = x0 + random.m_188503_(Math.max(1, x1 - x0 + 1));
                int z = z0 + random.m_188503_(Math.max(1, z1 - z0 + 1));
                // Draws that miss the wall-side cells, or land on a cell that is not air, are
                // dropped. A room therefore gets at most 4+tier pieces of clutter.
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                if (!edge) continue;
                BlockPos p = new BlockPos(x, feet, z);
                if (!level.m_8055_(p).m_60795_()) continue;
                Block chosen = switch (random.m_188503_(4)) {
                    case 0 -> Blocks.f_50618_;
                    case 1 -> Blocks.f_271197_;
                    case 2 -> Blocks.f_50184_;
                    default -> Blocks.f_50033_;
                };
                // The last two kinds go up at the ceiling; the others stand on the floor.
                BlockPos anyPos = chosen != Blocks.f_50033_ && chosen != Blocks.f_50184_ ? p : p.m_175288_(top);
                // For the third and fourth kinds, the position is moved to the ceiling row in the
                // same column.
                level.m_7731_(anyPos, chosen.m_49966_(), 2);
            }
        }
    }

    private static void light(ServerLevel level, ZoneStyle style, Plan plan) {
        // A hanging lantern over each wide enough passage; the rooms are lit by decorate.
        for (AABB b : plan.interior) {
            if (plan.rooms.contains(b)) continue;
            // A box whose narrower horizontal size is under 2 gets no lantern. Stair steps are 1
            // long and are skipped; the 3x5 corridor and the 3x3 passages are lit.
            if (Math.min(b.m_82362_(), b.m_82385_()) < 2) continue;
            BlockPos at = new BlockPos((int) Math.floor(b.m_82399_().f_82479_), (int) b.f_82292_ - 1,
                    (int) Math.floor(b.m_82399_().f_82481_));
            // The lantern goes at the box's centre column in its top open row, only if that cell
            // is still air.
            if (level.m_8055_(at).m_60795_()) place(level, at, style.lantern().m_49966_(), true);
        }
    }

    private static void place(ServerLevel level, BlockPos pos, BlockState lantern, boolean hanging) {
        // The hanging state is set only on lantern blocks. Any other style block is placed as
        // given.
        if (lantern.m_60734_() instanceof LanternBlock) {
            lantern = lantern.m_61124_(LanternBlock.f_153459_, hanging);
        }
        level.m_7731_(pos, lantern, 3);
    }

    // Detection

    /**
     * Once a second, a player in a vault room who has not yet opened the vault wakes its guards.
     * A zone with no recorded vault has it raised while a player is there.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per player tick, at the end phase, on the server side only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // tickCount % 20 == 11 lets the rest run once a second for each player.
        if (player.f_19797_ % 20 != 11 || player.m_5833_() || player.m_7500_()) return;
        if (!player.m_9236_().m_46472_().equals(LocationManager.OCEAN)) return;

        FishingLocation location = LocationManager.locationAt(player.m_9236_(), player.m_20183_());
        if (location == null) return;

        ServerLevel level = player.m_284548_();
        Vaults data = get(level);
        Vault vault = data.vaults.get(location.id());
        // Since 200 is a multiple of 20, this check passes on one in ten of the once-a-second runs
        // (ticks 11, 211, 411 and so on).
        if (vault == null) {
            // Tried every ten seconds while the player stays in the zone.
            if (player.f_19797_ % 200 == 11) ensure(level, location);
            return;
        }
        if (vault.rooms().isEmpty()) return;

        boolean in = false;
        // Each room is grown by one block, so a player standing in a doorway or at the wall still
        // counts as inside.
        for (AABB room : vault.rooms()) if (room.m_82400_(1.0).m_82390_(player.m_20182_())) in = true;
        if (!in) return;
        // Players who have already opened this vault wake no guards.
        if (FCCapabilities.get(player).hasFind(findKey(location.id()))) return;

        long now = System.currentTimeMillis();
        Long last = GUARDED.get(location.id());
        // The cooldown is kept per zone, not per player, in a static map that is never saved. One
        // waking covers everyone in that zone for three minutes.
        if (last != null && now - last < GUARD_COOLDOWN_MS) return;
        GUARDED.put(location.id(), now);

        // Guards always appear in the first room, the one nearest the stairs.
        guard(level, location, vault.rooms().get(0));
    }

    /** Three minutes between wakings of the same vault's guards. */
    private static final long GUARD_COOLDOWN_MS = 3 * 60_000L;
    private static final Map<ResourceLocation, Long> GUARDED = new HashMap<>();

    private static void guard(ServerLevel level, FishingLocation location, AABB room) {
        int tier = Threat.tier(location);
        float scale = Threat.scale(level, location);
        Breed breed = Breed.of(location.id());
        // tier 0–1 gives 2 guards, tier 2–3 gives 3, and tier 4–5 gives 4.
        int count = 2 + tier / 2;
        for (int i = 0; i < count; i++) {
            // Positions keep 1.5 blocks from the min walls. For example, a 7-wide room gives x
            // from min+1.5 to min+5.5.
            double x = room.f_82288_ + 1.5 + level.f_46441_.m_188500_() * Math.max(1.0, room.m_82362_() - 3.0);
            double z = room.f_82290_ + 1.5 + level.f_46441_.m_188500_() * Math.max(1.0, room.m_82385_() - 3.0);
            TidespawnEntity mob = FCEntities.TIDESPAWN.get().m_20615_(level);
            // If the entity cannot be created, the loop stops, and the particles and sound for
            // this waking are skipped.
            if (mob == null) return;
            mob.m_7678_(x, room.f_82289_, z, level.f_46441_.m_188501_() * 360F, 0F);
            mob.setBreed(breed);
            mob.setKind(breed.roll(level.f_46441_, tier), scale);
            level.m_7967_(mob);
            level.m_8767_(ParticleTypes.f_235898_, x, room.f_82289_ + 0.5, z, 10, 0.3, 0.3, 0.3, 0.01);
        }
        level.m_5594_(null, BlockPos.m_274446_(room.m_82399_()), SoundEvents.f_215769_,
                SoundSource.HOSTILE, 0.6F, 1.4F);
    }

    // The catch

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // Registered at HIGH priority, so it runs before normal-priority handlers of the same
        // event.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_9236_().m_46472_().equals(LocationManager.OCEAN)) return;
        if (!event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50087_)) return;

        FishingLocation location = LocationManager.locationAt(player.m_9236_(), event.getPos());
        if (location == null) return;
        Vault vault = get(player.m_284548_()).vaults.get(location.id());
        // Only the exact recorded chest position is handled; every other chest is left to the
        // game.
        if (vault == null || vault.chest() == null || !vault.chest().equals(event.getPos())) return;

        // The click is cancelled for guests as well, so a guest cannot open the chest in any way.
        event.setCanceled(true); // the vault chest never opens as a plain chest
        if (Shards.guest(player, location)) {
            // Guests on a friend's isle cannot open its vault.
            player.m_5661_(Component.m_237115_("explore.velvarix.friend_isle")
                    .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        open(player, location);
    }

    /**
     * Opens a sealed message while spots are missing. Otherwise it shows this player's own copy of
     * the vault contents, filling and rewarding on the first open only.
     */
    private static void open(ServerPlayer player, FishingLocation location) {
        PlayerProgress progress = FCCapabilities.get(player);

        int total = Exploration.get(player.m_284548_()).spotsOf(location.id()).size();
        int found = Exploration.found(progress, location.id(), total);
        // When the zone has zero spots, found < total is false and the vault opens.
        if (found < total) {
            player.m_5661_(Component.m_237110_("vault.velvarix.sealed", new Object[]{found, total})
                    .m_130940_(ChatFormatting.GOLD), true);
            player.m_6330_(SoundEvents.f_11748_, SoundSource.BLOCKS, 0.8F, 1F);
            return;
        }

        String zone = Shards.base(location.id()).m_135815_();
        CompoundTag all = personal(player);
        // first means no list for this zone path has been saved in the player's data yet.
        boolean first = !all.m_128441_(zone);

        SimpleContainer box = new SimpleContainer(27);
        if (first) {
            fill(box, location, player.m_284548_(), player.m_217043_());

            // The ending of the zone's story goes in the middle slot, else the first free one,
            // else straight to the player.
            ItemStack ending = Exploration.book(location,
                    "story.velvarix." + zone + ".end.title", "story.velvarix." + zone + ".end.text");
            // Slot 13 is the centre cell of the 3x9 chest grid. If fill already put loot there,
            // the first empty slot is used instead.
            int slot = box.m_8020_(13).m_41619_() ? 13 : -1;
            for (int i = 0; slot < 0 && i < box.m_6643_(); i++) {
                if (box.m_8020_(i).m_41619_()) slot = i;
            }
            if (slot >= 0) box.m_6836_(slot, ending); else ItemHandlerHelper.giveItemToPlayer(player, ending);

            FCNetwork.toPlayer(player, new S2CDiscovery(
                    zone, location.nameKey(), 200, total, total, 0L, 0));

            // For example, a bounty of 900 gives 300 coins, and a bounty of 300 gives the 200
            // floor.
            long coins = Math.max(200L, Threat.bounty(location) / 3L);
            progress.addBonusCoins(coins);
            Pass.onTreasure(player);
            progress.addFind(findKey(location.id()));
            FCCapabilities.sync(player, progress);
            player.m_213846_(Component.m_237110_("vault.velvarix.opened",
                    new Object[]{Component.m_237115_(location.nameKey()), coins}).m_130940_(ChatFormatting.LIGHT_PURPLE));
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12496_,
                    SoundSource.PLAYERS, 0.7F, 1F);

            // Saved before the menu opens, so the loot and the ending are kept even if the player
            // takes nothing.
            save(player, zone, box);
        } else {
            // List type 10 means compound entries. Each entry puts its stack back into its saved
            // slot.
            ListTag items = all.m_128437_(zone, 10);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag e = items.m_128728_(i);
                box.m_6836_(e.m_128451_("Slot"), ItemStack.m_41712_(e.m_128469_("Item")));
            }
        }

        // Each change to the container writes the whole container back to the player's data.
        box.m_19164_(changed -> save(player, zone, (SimpleContainer) changed));
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11749_,
                SoundSource.BLOCKS, 0.8F, 1F);
        player.m_5893_(new SimpleMenuProvider(
                (id, inventory, p) -> ChestMenu.m_39237_(id, inventory, box),
                Component.m_237110_("vault.velvarix.title", new Object[]{Component.m_237115_(location.nameKey())})));
    }

    /**
     * Read-only use: when a key is missing, m_128469_ returns a fresh empty compound, so first is
     * true.
     */
    private static CompoundTag personal(Player player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(PLAYER_KEY);
    }

    private static void save(ServerPlayer player, String zone, SimpleContainer box) {
        ListTag items = new ListTag();
        for (int i = 0; i < box.m_6643_(); i++) {
            ItemStack stack = box.m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Slot", i);
            entry.m_128365_("Item", stack.m_41739_(new CompoundTag()));
            items.add(entry);
        }
        // Each level is put back into its parent because a missing key yields a detached empty
        // compound. Without the puts, a first save would be lost.
        CompoundTag root = player.getPersistentData();
        CompoundTag p = root.m_128469_("PlayerPersisted");
        CompoundTag all = p.m_128469_(PLAYER_KEY);
        all.m_128365_(zone, items);
        p.m_128365_(PLAYER_KEY, all);
        root.m_128365_("PlayerPersisted", p);
    }

    /** Loot scales with the zone's threat tier. */
    private static void fill(SimpleContainer box, FishingLocation location, ServerLevel level, RandomSource random) {
        // tier 0–1 gives uncommon bait, 2 rare, 3 epic, and 4 or more legendary.
        int tier = Threat.tier(location);
        Rarity rarity = switch (tier) {
            case 0, 1 -> Rarity.UNCOMMON;
            case 2 -> Rarity.RARE;
            case 3 -> Rarity.EPIC;
            default -> Rarity.LEGENDARY;
        };

        List<ItemStack> loot = new ArrayList<>();
        loot.add(new ItemStack(FCItems.SALVAGE.get(), 3 + tier * 2));
        loot.add(new ItemStack(FCItems.SUNKEN_TREASURE.get(), tier >= 3 ? 2 : 1));
        loot.add(new ItemStack(FCItems.WHETSTONE.get(), 1 + tier));
        for (Map.Entry<BaitType, RegistryObject<Item>> e : FCItems.BAITS.entrySet()) {
            if (e.getKey().tier() == rarity) loot.add(new ItemStack(e.getValue().get(), 8 + tier * 4));
        }
        // Only the last isle of each track can hold mythic tackle.
        boolean last = location.premium() ? location.requiredHull() >= 8 : location.order() >= 10;
        // Mythic tackle has a 12% chance, and only for the last isle of its track.
        if (last && random.m_188501_() < 0.12F) {
            loot.add(Mythics.tackle(random));
        }
        if (tier >= 3) loot.add(new ItemStack(Items.f_42436_, tier - 1));
        if (tier >= 5) loot.add(new ItemStack(Items.f_42437_));
        // The chance is 0.5 + 0.1 × tier: 50% at tier 0, 70% at tier 2, and certain from tier 5.
        if (random.m_188501_() < 0.5F + tier * 0.1F) loot.add(Expedition.treasureMap(level, random));

        int slot = 0;
        for (ItemStack stack : loot) {
            if (stack == null || stack.m_41619_() || slot >= box.m_6643_()) continue;
            box.m_6836_(slot, stack);
            // Each stack advances the slot by 1 or 2, leaving random gaps. Stacks that would land
            // past slot 26 are dropped, and null or empty stacks do not move the slot.
            slot += 1 + random.m_188503_(2);
        }
    }

    // Persistence

    public static Vaults load(CompoundTag tag) {
        // Rebuilds the map from the "Zones" compound. A key that does not parse to an id is
        // skipped.
        Vaults data = new Vaults();
        CompoundTag zones = tag.m_128469_("Zones");
        for (String key : zones.m_128431_()) {
            ResourceLocation id = ResourceLocation.m_135820_(key);
            if (id == null) continue;
            CompoundTag t = zones.m_128469_(key);
            List<AABB> rooms = new ArrayList<>();
            ListTag list = t.m_128437_("Rooms", 11);
            for (int i = 0; i < list.size(); i++) {
                int[] a = list.m_128767_(i);
                // List type 11 holds int arrays. Only six-number arrays are kept, in min x, y, z
                // then max x, y, z order.
                if (a.length == 6) rooms.add(new AABB(a[0], a[1], a[2], a[3], a[4], a[5]));
            }
            // A record without "Version" reads as 0, so ensure treats it as older than VERSION and
            // raises it again.
            data.vaults.put(id, new Vault(t.m_128441_("Chest") ? NbtUtils.m_129239_(t.m_128469_("Chest")) : null,
                    NbtUtils.m_129239_(t.m_128469_("Entrance")), rooms, t.m_128451_("Version")));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes the same layout load reads, omitting "Chest" when it is null.
        CompoundTag zones = new CompoundTag();
        vaults.forEach((id, v) -> {
            CompoundTag t = new CompoundTag();
            if (v.chest() != null) t.m_128365_("Chest", NbtUtils.m_129224_(v.chest()));
            t.m_128365_("Entrance", NbtUtils.m_129224_(v.entrance()));
            ListTag rooms = new ListTag();
            for (AABB r : v.rooms()) rooms.add(new IntArrayTag(new int[]{(int) r.f_82288_, (int) r.f_82289_,
                    (int) r.f_82290_, (int) r.f_82291_, (int) r.f_82292_, (int) r.f_82293_}));
            t.m_128365_("Rooms", rooms);
            t.m_128405_("Version", v.version());
            zones.m_128365_(id.toString(), t);
        });
        tag.m_128365_("Zones", zones);
        return tag;
    }

    private static FishingLocation byPath(String path) {
        return VelvaRixData.location(VelvaRix.id(path)).orElse(null);
    }
}
