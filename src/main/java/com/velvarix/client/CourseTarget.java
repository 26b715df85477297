package com.velvarix.client;

import com.velvarix.block.ShipyardBlock;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.render.WorldLabels;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Surface;
import com.velvarix.entity.ShipEntity;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.TackleItem;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.s2c.S2CSiege;
import com.velvarix.net.s2c.S2CStoryQuests;
import com.velvarix.npc.Heart;
import com.velvarix.saga.Repair;
import com.velvarix.sea.OpenSea;
import com.velvarix.tackle.Rig;
import com.velvarix.tackle.RodStats;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The thing the player is heading toward right now, computed from wherever they are.
 *
 * <p>Only the tick scans: the renderer asks {@link #targetBlock()} and is handed whatever
 * the last scan chose, empty until that has happened.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class CourseTarget {

    private static Kind kind;
    private static BlockPos target;
    /** The entity the last scan found, or null for a fixed place. */
    private static Entity person;
    /** Ticks until the next scan. */
    private static int cooldown;

    /** Length and spacing of the particle trail toward the target. */
    private static final double TRAIL_REACH = 18.0;
    private static final double TRAIL_STEP = 1.6;
    /** Outermost ring searched by {@link #farWater}. */
    private static final int FAR_WATER = 128;

    private CourseTarget() {}

    /** What to point at: label key suffix, scan reach in blocks, ticks between scans and the merchant role, if any. */
    private enum Kind {
        WATER("water", 40, 20, null),
        SHIPYARD("shipyard", 128, 40, null),
        NETMAKER("netmaker", 64, 20, IslanderEntity.Role.NETMAKER),
        QUARTERMASTER("quartermaster", 64, 20, IslanderEntity.Role.QUARTERMASTER),
        TIM("tim", 96, 20, null),
        WRECK("wreck", 160, 20, null),
        FIND("find", 0, 10, null),
        OBJECTIVE("objective", 0, 10, null),
        HELGA("helga", 96, 20, null),
        /** An islander with a ready story quest, found by face. */
        STORY("story", 160, 20, null),
        /** A spot set with {@link #pin} or {@link #pinAtSea}. */
        PINNED("pinned", 0, 20, null);

        final String key;
        final int reach;
        final int every;
        final IslanderEntity.Role role;

        Kind(String key, int reach, int every, IslanderEntity.Role role) {
            this.key = key;
            this.reach = reach;
            this.every = every;
            this.role = role;
        }
    }

    public static String debug() {
        return "kind=" + kind + " target=" + target + " person="
                + (person == null ? null : person.m_7755_().getString());
    }

    /** The block the marker points at, if the last scan found one. */
    public static BlockPos targetBlock() {
        return target;
    }

    // --- a pinned map spot ---

    /** How close counts as having arrived at the pinned spot. */
    private static double pinnedReach = 6.0;

    private static Vec3 pinnedAt;
    private static Component pinnedName;

    /** The dimension the spot belongs to; null means any. */
    private static ResourceKey<Level> pinnedIn;

    /** Whether the pinned spot belongs to the open sea. */
    public static boolean pinnedAtSea() {
        return pinnedAt != null && OpenSea.SEA.equals(pinnedIn);
    }

    /** Whether anything pinned is meant to be reached from here at all. */
    public static boolean pinnedHere() {
        var mc = Minecraft.m_91087_();
        return pinnedAt != null && mc.f_91073_ != null
                && (pinnedIn == null || pinnedIn.equals(mc.f_91073_.m_46472_()));
    }

    /** Pins a spot in the current dimension. */
    public static void pin(Component name, Vec3 at) {
        var mc = Minecraft.m_91087_();
        place(name, at, mc.f_91073_ == null ? null : mc.f_91073_.m_46472_(), 6.0);
    }

    /** Pins a spot on the sea: dimension-stamped, so it only ever lights up AT sea. */
    public static void pinAtSea(Component name, Vec3 at, double reach) {
        place(name, at, OpenSea.SEA, reach);
    }

    private static void place(Component name, Vec3 at, ResourceKey<Level> in, double reach) {
        pinnedName = name;
        pinnedAt = at;
        pinnedIn = in;
        // Reach is never below 3 blocks, so a tiny reach cannot make arrival impossible to
        // trigger.
        pinnedReach = Math.max(3.0, reach);
    }

    public static void unpin() {
        pinnedAt = null;
        pinnedName = null;
        pinnedIn = null;
        // Only the pinned kind is cleared; any other current marker stays.
        if (kind == Kind.PINNED) {
            clear();
        }
    }

    public static Vec3 pinnedAt() {
        return pinnedAt;
    }

    public static Component pinnedName() {
        return pinnedName;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            clear();
            return;
        }

        String stage = Onboarding.stageId();
        if (stage == null) {
            Tutorial.Step step = Tutorial.current();
            stage = step == null ? null : step.name().toLowerCase(Locale.ROOT);
        }
        // The story's person comes first; otherwise the onboarding stage decides.
        String storyPerson = Onboarding.person();
        // Order is the priority: a story person beats every onboarding stage, and only the first
        // matching stage applies.
        Kind want = "tim".equals(storyPerson) ? Kind.TIM
                : "helga".equals(storyPerson) ? Kind.HELGA
                : "cast".equals(stage) || "catch".equals(stage) ? Kind.WATER
                : "sell".equals(stage) ? Kind.SHIPYARD
                : "rod".equals(stage) || "line".equals(stage) || "hook".equals(stage) || "bait".equals(stage) ? Kind.NETMAKER
                : "gear".equals(stage) ? Kind.QUARTERMASTER
                : null;
        // A pending deed at the "home" stage points to Helga.
        if (want == null && "home".equals(stage) && Onboarding.deedPending()) want = Kind.HELGA;
        // In the spawn zone nothing is pointed at for the cast and catch stages; later checks may
        // still pick another kind.
        if (want == Kind.WATER && mc.f_91073_.m_46472_().equals(SpawnZone.SPAWN)) {
            want = null;
        }
        // Outside onboarding, an unmended pier points to the wreck.
        if (!Onboarding.active() && piersPending(mc)) want = Kind.WRECK;
        // A rod missing its rig or bait, with nothing in the inventory to fix it.
        if (want == null && needsTackle(mc)) want = Kind.NETMAKER;
        // Otherwise, an islander with a ready story quest who is nearby.
        if (want == null && storyFace(mc) >= 0) want = Kind.STORY;
        if (want == null) {
            S2CSiege siege = ClientSiege.get();
            // Siege targets are shown only in the ocean dimension; a find is preferred while finds
            // remain, then the objective.
            if (siege != null && mc.f_91073_.m_46472_().equals(LocationManager.OCEAN)) {
                if (siege.find != null && siege.finds < siege.findsTotal) want = Kind.FIND;
                else if (siege.objective != null) want = Kind.OBJECTIVE;
            }
        }

        // A pinned spot outranks everything else; coming within reach of it (horizontally) unpins it.
        if (pinnedHere()) {
            double dx = mc.f_91074_.m_20185_() - pinnedAt.f_82479_;
            double dz = mc.f_91074_.m_20189_() - pinnedAt.f_82481_;
            // Squared distances avoid a square root; with the default reach of 6 this means within
            // 36 squared blocks.
            if (dx * dx + dz * dz < pinnedReach * pinnedReach) {
                unpin();
                // The true flag sends the message to the action bar rather than chat.
                mc.f_91074_.m_5661_(
                        Component.m_237115_("map.velvarix.arrived").m_130940_(ChatFormatting.AQUA), true);
            } else {
                want = Kind.PINNED;
            }
        }

        if (want == null) {
            clear();
            return;
        }
        // Switching kind drops the old target, person and cooldown, so a marker from the previous
        // kind never lingers under the new label.
        if (want != kind) {
            kind = want;
            target = null;
            person = null;
            cooldown = 0;
        }
        // The counter is zeroed on a change of kind, so the first tick after a change scans at
        // once; after that a scan runs once every `every` ticks of this kind.
        if (--cooldown > 0) return;
        cooldown = want.every;

        if (want == Kind.PINNED) {
            person = null;
            // The pinned target is recomputed on every scan from pinnedAt, so re-pinning takes
            // effect within one cooldown.
            target = BlockPos.m_274446_(pinnedAt);
            return;
        }
        if (want == Kind.FIND || want == Kind.OBJECTIVE) {
            person = null;
            S2CSiege now = ClientSiege.get();
            // The siege state is read again here because it may have changed since the choice
            // above.
            target = now == null ? null : want == Kind.FIND ? now.find : now.objective;
            return;
        }
        if (want == Kind.WRECK) {
            person = null;
            target = findWreck(mc);
            return;
        }
        // Story characters are followed as entities: they may have walked off since.
        if (want == Kind.TIM || want == Kind.HELGA) {
            target = null;
            person = findStory(mc, want == Kind.TIM ? Heart.Who.TIM : Heart.Who.HELGA, want.reach);
            return;
        }
        if (want == Kind.STORY) {
            target = null;
            person = findFace(mc, storyFace(mc), want.reach);
            return;
        }
        if (want.role != null) {
            target = null;
            person = findPerson(mc, want.role, want.reach);
            return;
        }

        person = null;
        BlockPos from = mc.f_91074_.m_20183_();
        // A found shipyard is kept while it is still there and within 40 blocks.
        if (want == Kind.SHIPYARD && target != null
                && isShipyard(mc.f_91073_, target)
                && target.m_123331_(from) < 1600) {
            return;
        }
        BlockPos found = want == Kind.WATER
                ? findWater(mc.f_91073_, from, want.reach)
                : findShipyard(mc.f_91073_, from, want.reach);
        // Keep the current water unless the new pick is clearly closer or the old one is out of reach.
        if (want == Kind.WATER && target != null && found != null
                && mc.f_91073_.m_6425_(target).m_205070_(FluidTags.f_13131_)
                && target.m_123331_(from) <= found.m_123331_(from) + 36.0
                && target.m_123331_(from) < (double) want.reach * want.reach) {
            return;
        }
        // May set null, in which case marked() is false and nothing is drawn until the next scan
        // finds something.
        target = found;
    }

    private static void clear() {
        kind = null;
        target = null;
        person = null;
    }

    /** Particles along the ground from the player toward the marker, every fifth tick. */
    private static void trail(Minecraft mc) {
        if (!marked() || mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Particles are spawned on every fifth tick of the player's age, keeping the trail sparse.
        if (mc.f_91074_.f_19797_ % 5 != 0) return;
        // No water trail while the player already has a hook out.
        if (kind == Kind.WATER && mc.f_91074_.f_36083_ != null) return;
        Vec3 from = mc.f_91074_.m_20182_();
        Vec3 to = anchor();
        Vec3 flat = new Vec3(to.f_82479_ - from.f_82479_, 0.0, to.f_82481_ - from.f_82481_);
        double length = flat.m_82553_();
        // Under 3 blocks there is no room for a trail past the first particle at distance 2.
        if (length < 3.0) return;
        Vec3 step = flat.m_82490_(TRAIL_STEP / length);
        // The trail stops 1.5 short of the anchor and never runs beyond TRAIL_REACH. Example:
        // target 10 away gives particles at 2.0, 3.6, 5.2, 6.8, 8.4.
        double run = Math.min(length - 1.5, TRAIL_REACH);
        for (double d = 2.0; d < run; d += TRAIL_STEP) {
            Vec3 at = from.m_82549_(step.m_82490_(d / TRAIL_STEP));
            // The search starts two blocks above the player's feet so a trail climbing a small
            // step still finds ground.
            double y = groundUnder(mc.f_91073_, at.f_82479_, from.f_82480_ + 2.0, at.f_82481_);
            if (!Double.isNaN(y)) {
                mc.f_91073_.m_7106_(ParticleTypes.f_175827_, at.f_82479_, y + 0.15, at.f_82481_, 0.0, 0.0, 0.0);
            }
        }
    }

    /** Top of the first solid or wet block at most 8 below {@code top}, or NaN if there is none. */
    private static double groundUnder(ClientLevel level, double x, double top, double z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int startY = Mth.m_14107_(top);
        for (int y = startY; y >= startY - 8; y--) {
            cursor.m_122178_(Mth.m_14107_(x), y, Mth.m_14107_(z));
            BlockState state = level.m_8055_(cursor);
            if (!state.m_60812_(level, cursor).m_83281_() || !level.m_6425_(cursor).m_76178_()) {
                VoxelShape shape = state.m_60812_(level, cursor);
                // A fluid block with no collision shape counts as 0.9 high, putting particles just
                // on the water surface.
                double height = shape.m_83281_() ? 0.9 : shape.m_83297_(Direction.Axis.Y);
                return y + height;
            }
        }
        return Double.NaN;
    }

    /** The face of the islander worth walking to for a story quest, or -1. */
    private static int storyFace(Minecraft mc) {
        // The heart quest first, if its islander is nearby.
        S2CStoryQuests.Quest heart = ClientQuests.heart();
        // A heart quest wins even over a nearer ready quest, but only when its islander is loaded
        // within reach.
        if (heart != null && heart.face() >= 0 && heart.ready()
                && findFace(mc, heart.face(), Kind.STORY.reach) != null) {
            return heart.face();
        }
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (S2CStoryQuests.Quest quest : ClientQuests.all()) {
            // The heart line is skipped here because it was handled first above.
            if (quest.face() < 0 || !quest.ready() || quest.line().equals("heart")) continue;
            // Only a face that is actually loaded nearby can be led to.
            Entity who = findFace(mc, quest.face(), Kind.STORY.reach);
            if (who == null) continue;
            double distance = who.m_20280_(mc.f_91074_);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = quest.face();
            }
        }
        return best;
    }

    private static Entity findFace(Minecraft mc, int face, int reach) {
        if (face < 0 || mc.f_91073_ == null || mc.f_91074_ == null) return null;
        Entity best = null;
        double bestDistance = (double) reach * reach;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof IslanderEntity isle) || !isle.m_6084_()) continue;
            // Penned islanders are never targets for story quests.
            if (isle.face() != face || isle.penned()) continue;
            double distance = isle.m_20280_(mc.f_91074_);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = isle;
            }
        }
        return best;
    }

    /** The nearest living islander wearing a story character's face. */
    private static Entity findStory(Minecraft mc, Heart.Who who, int reach) {
        Entity best = null;
        double bestDistance = (double) reach * reach;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof IslanderEntity isle) || !isle.m_6084_()) continue;
            // Unlike findFace and findPerson, penned islanders are not excluded here.
            if (isle.face() != who.face()) continue;
            double distance = isle.m_20280_(mc.f_91074_);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = isle;
            }
        }
        return best;
    }

    /**
     * The nearest unpenned merchant of the given role; the one found last time is kept
     * while it is still alive and within reach.
     */
    private static Entity findPerson(Minecraft mc, IslanderEntity.Role role, int reach) {
        // Reusing the last merchant while still valid stops the marker jumping between two
        // merchants at similar distances.
        if (person instanceof IslanderEntity still && still.m_6084_() && still.role() == role
                && still.m_20280_(mc.f_91074_) < (double) reach * reach) {
            return still;
        }
        Entity best = null;
        double bestDistance = (double) reach * reach;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof IslanderEntity isle) || !isle.m_6084_() || isle.penned()) continue;
            if (isle.role() != role) continue;
            double distance = isle.m_20280_(mc.f_91074_);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = isle;
            }
        }
        return best;
    }

    private static boolean isShipyard(ClientLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof ShipyardBlock;
    }

    /**
     * The nearest shipyard within the reach horizontally and 24 blocks vertically, by
     * scanning the loaded chunks that fall inside the reach.
     *
     * <p>A section whose palette cannot contain a shipyard is rejected without a single
     * block read.
     */
    private static BlockPos findShipyard(ClientLevel level, BlockPos from, int reach) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = from.m_123342_() - 24;
        int maxY = from.m_123342_() + 24;
        // Shifting by 4 turns block coordinates into chunk coordinates, covering every chunk that
        // overlaps the reach square.
        for (int cx = (from.m_123341_() - reach) >> 4; cx <= (from.m_123341_() + reach) >> 4; cx++) {
            for (int cz = (from.m_123343_() - reach) >> 4; cz <= (from.m_123343_() + reach) >> 4; cz++) {
                // The false flag reads only chunks already loaded, never loading or generating
                // one.
                LevelChunk chunk = level.m_7726_().m_62227_(cx, cz, false);
                if (chunk == null) continue;
                for (int sy = minY >> 4; sy <= maxY >> 4; sy++) {
                    int i = chunk.m_151566_(sy);
                    // Section indices outside the chunk's height range are skipped, so a search
                    // near the world floor or ceiling stays in bounds.
                    if (i < 0 || i >= chunk.m_151559_()) continue;
                    LevelChunkSection section = chunk.m_183278_(i);
                    if (section.m_188008_()) continue;
                    // The palette check rejects a section whose palette lacks a shipyard before
                    // any of its 4096 blocks are read.
                    if (!section.m_63002_(s -> s.m_60734_() instanceof ShipyardBlock)) continue;
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            for (int y = 0; y < 16; y++) {
                                int wy = (sy << 4) + y;
                                // Sections are whole 16-block slices, so heights outside the ±24
                                // band are filtered here.
                                if (wy < minY || wy > maxY) continue;
                                pos.m_122178_((cx << 4) + x, wy, (cz << 4) + z);
                                if (!(section.m_62982_(x, y, z).m_60734_() instanceof ShipyardBlock)) continue;
                                double d = pos.m_123331_(from);
                                // the chunk loop covers whole chunks, so check the reach itself
                                if (d < bestD
                                        && Math.abs(pos.m_123341_() - from.m_123341_()) <= reach
                                        && Math.abs(pos.m_123343_() - from.m_123343_()) <= reach) {
                                    bestD = d;
                                    // The mutable cursor is copied to an immutable position before
                                    // it is kept.
                                    best = pos.m_7949_();
                                }
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Whether the held rod lacks its rig or bait and nothing in the inventory can supply it. */
    private static boolean needsTackle(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        if (player == null) return false;
        ItemStack rod = player.m_21205_();
        if (!(rod.m_41720_() instanceof FishingRodItem)) return false;
        RodStats stats = RodStats.of(rod);
        if (stats == null) return false;
        boolean rigged = stats.rigged();
        boolean baited = Rig.hasBait(rod);
        if (rigged && baited) return false;
        // Only the main inventory list is searched, not armour or offhand slots.
        for (ItemStack carried : player.m_150109_().f_35974_) {
            // An unrigged rod is satisfied by either a line or a hook in the inventory; a rigged
            // one needs bait.
            if (!rigged && (carried.m_41720_() instanceof TackleItem.Line
                    || carried.m_41720_() instanceof TackleItem.Hook)) return false;
            if (rigged && carried.m_41720_() instanceof TackleItem.Bait) return false;
        }
        return true;
    }

    /** On the islands with an island of one's own but no ship yet. */
    public static boolean boatPending(Minecraft mc) {
        PlayerProgress progress = ClientProgress.get();
        return mc.f_91073_ != null
                && progress.hasIsland()
                && !progress.ship().hasShip()
                && mc.f_91073_.m_46472_().equals(LocationManager.ISLANDS);
    }

    /** As {@link #boatPending}, with the pier still unrepaired. */
    public static boolean piersPending(Minecraft mc) {
        PlayerProgress progress = ClientProgress.get();
        return mc.f_91073_ != null
                && progress.hasIsland()
                && !progress.hasRepaired(Repair.PIER)
                && !progress.ship().hasShip()
                && mc.f_91073_.m_46472_().equals(LocationManager.ISLANDS);
    }

    /** The position of the nearest ship entity within 160 blocks, or null. */
    public static BlockPos findWreck(Minecraft mc) {
        Entity best = null;
        double bestD = 160.0 * 160.0;
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (!(e instanceof ShipEntity)) continue;
            double d = e.m_20280_(mc.f_91074_);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best == null ? null : best.m_20183_();
    }

    /**
     * Finds a water block you could realistically cast from: not the nearest water, but
     * the nearest water with two clear blocks above it, water on at least two sides and
     * dry ground to stand on beside it. Falls back to {@link #farWater}.
     *
     * <p>Within 12 blocks every column is checked; further out only columns whose
     * offsets are both even.
     */
    private static BlockPos findWater(ClientLevel level, BlockPos from, int reach) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos bank = new BlockPos.MutableBlockPos();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // Beyond 12 blocks only every other column on both axes is scanned, roughly
                // quartering the work for the outer area.
                if (Math.abs(dx) > 12 || Math.abs(dz) > 12) {
                    if (((dx | dz) & 1) != 0) continue;
                }
                for (int dy = -16; dy <= 2; dy++) {
                    p.m_122178_(from.m_123341_() + dx, from.m_123342_() + dy, from.m_123343_() + dz);
                    double d = p.m_123331_(from);
                    // Candidates no nearer than the best so far are skipped before any block
                    // lookups.
                    if (d >= bestD) continue;
                    if (!level.m_6425_(p).m_205070_(FluidTags.f_13131_)) continue;
                    // Two air blocks above the water leave room to cast.
                    if (!level.m_8055_(p.m_7494_()).m_60795_()) continue;
                    if (!level.m_8055_(p.m_6630_(2)).m_60795_()) continue;

                    // Water on at least two sides.
                    int wet = 0;
                    for (Direction face : Direction.Plane.HORIZONTAL) {
                        if (level.m_6425_(p.m_121945_(face)).m_205070_(FluidTags.f_13131_)) wet++;
                    }
                    if (wet < 2) continue;

                    // A dry solid block beside it, up to two higher, with free space above it.
                    boolean shore = false;
                    for (Direction face : Direction.Plane.HORIZONTAL) {
                        for (int up = 0; up <= 2; up++) {
                            bank.m_122178_(p.m_123341_() + face.m_122429_(), p.m_123342_() + up, p.m_123343_() + face.m_122431_());
                            // The bank must be dry and solid, with an empty dry block above it for
                            // the player to stand in.
                            if (level.m_6425_(bank).m_76178_()
                                    && !level.m_8055_(bank).m_60812_(level, bank).m_83281_()) {
                                BlockPos foot = bank.m_7494_();
                                if (level.m_8055_(foot).m_60812_(level, foot).m_83281_()
                                        && level.m_6425_(foot).m_76178_()) {
                                    shore = true;
                                    break;
                                }
                            }
                        }
                        if (shore) break;
                    }
                    if (!shore) continue;

                    bestD = d;
                    best = p.m_7949_();
                }
            }
        }
        return best != null ? best : farWater(level, from);
    }

    /**
     * No shore inside the reach: search outward in rings, every third column, for
     * surface water in a loaded chunk with a bank near its level two blocks away.
     */
    private static BlockPos farWater(ClientLevel level, BlockPos from) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Rings start at 42, just past the widest reach of findWater, and step by 3 up to
        // FAR_WATER.
        for (int r = 42; r <= FAR_WATER; r += 3) {
            for (int dx = -r; dx <= r; dx += 3) {
                for (int dz = -r; dz <= r; dz += 3) {
                    // Only columns within 2 of the ring edge are tested, so each ring covers a
                    // band rather than rescanning its interior.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) < r - 2) continue;
                    int px = from.m_123341_() + dx;
                    int pz = from.m_123343_() + dz;
                    // Never generates: a chunk that is not loaded has no water to find.
                    if (!level.m_7232_(px >> 4, pz >> 4)) continue;
                    // Minus one gives the topmost block itself rather than the air above it.
                    int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, px, pz) - 1;
                    p.m_122178_(px, y, pz);
                    if (!level.m_6425_(p).m_205070_(FluidTags.f_13131_)) continue;
                    // A bank at up to three blocks above this water, two blocks out.
                    for (Direction face : Direction.Plane.HORIZONTAL) {
                        int qx = px + face.m_122429_() * 2;
                        int qz = pz + face.m_122431_() * 2;
                        int qy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, qx, qz) - 1;
                        BlockPos q = new BlockPos(qx, qy, qz);
                        // The bank must be at the water's level or up to three blocks above it.
                        if (qy < y || qy > y + 3) continue;
                        if (level.m_6425_(q).m_76178_()
                                && !level.m_8055_(q).m_60812_(level, q).m_83281_()) {
                            // The first match in ring order is returned, so this favours nearer
                            // rings but not the nearest column within a ring.
                            return p.m_7949_();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The spot the marker touches: above the pinned spot, above the person's head, or
     * above the centre of the target block.
     */
    private static Vec3 anchor() {
        if (kind == Kind.PINNED && pinnedAt != null) {
            return pinnedAt.m_82520_(0.0, 2.0, 0.0);
        }
        if (person != null) {
            return person.m_20182_().m_82520_(0.0, person.m_20206_() + 1.4, 0.0);
        }
        // Water gets a lower marker than a shipyard.
        return Vec3.m_82512_(target).m_82520_(0.0, kind == Kind.WATER ? 1.8 : 2.2, 0.0);
    }

    private static Component label() {
        // The pinned spot's own name, then the merchant's role, then a story islander's name.
        if (kind == Kind.PINNED && pinnedName != null) return pinnedName;
        if (kind.role != null) return Component.m_237115_(kind.role.translationKey());
        if (kind == Kind.STORY && person != null) return person.m_7755_();
        return Component.m_237115_("guide.velvarix.target." + kind.key);
    }

    private static boolean marked() {
        return kind != null && (target != null || person != null);
    }

    /** A caption naming what the marker is on and how far away it is, or null when nothing is marked. */
    public static Component footnote() {
        var mc = Minecraft.m_91087_();
        if (!marked() || mc.f_91074_ == null) return null;
        long distance = Math.round(mc.f_91074_.m_20182_().m_82554_(anchor()));
        return Component.m_237110_("guide.velvarix.target.follow", label(), distance);
    }

    // =================================================================
    // The HUD marker.
    // =================================================================

    @SubscribeEvent
    public static void onRender(RenderGuiEvent.Post event) {
        var mc = Minecraft.m_91087_();
        // Nothing is drawn while any screen is open.
        if (!marked() || mc.f_91074_ == null || mc.f_91080_ != null) return;
        if (ClientEvents.passageLocked()) return;
        if (VoyageCutscene.settling()) return;
        if (FishingHudState.isActive() || mc.f_91074_.f_36083_ != null) return;
        // The marker is skipped while the HUD is hidden.
        if (!mc.f_91066_.f_92062_) {
            GuiGraphics g = event.getGuiGraphics();
            if (!WorldLabels.available(g)) return;
            WorldLabels.begin(g);
            try {
                arrow(g, mc, WorldLabels.width(), WorldLabels.height());
            } finally {
                WorldLabels.end(g);
            }
        }
    }

    private static void arrow(GuiGraphics g, Minecraft mc, int width, int height) {
        Font font = mc.f_91062_;
        Vec3 at = anchor();
        double distance = mc.f_91074_.m_20182_().m_82554_(at);

        Component name = label();
        Component text = distance < 3.0
                ? Component.m_237110_("guide.velvarix.target.here", name)
                : Component.m_237110_("guide.velvarix.target.distance", name, Math.round(distance));
        int textW = font.m_92852_(text);

        g.m_280168_().m_85836_();
        // Moved forward in depth to draw over other HUD elements.
        g.m_280168_().m_252880_(0, 0, 200);

        WorldLabels.Spot screen = WorldLabels.project(at);
        // The time is taken modulo 100 seconds so the float phase keeps its precision.
        float phase = (Util.m_137550_() % 100000L) / 1000.0F;
        float bob = (float) Math.sin(phase * Math.PI * 2 / 1.6) * 2.5f;

        int cx;
        int cy;
        int labelBias = 0;
        int keepClear = HelmOverlay.occupiedBottom() + 4;
        // On screen but up among the HUD: pin at the top of the clear area, pointing up.
        if (screen != null && screen.x() >= 16 && screen.x() <= width - 16 && screen.y() < keepClear + 20) {
            cx = WorldLabels.snap(screen.x());
            cy = keepClear + 6 - labelBias;
            // Drop below the right column or the guide overlay when the label would run into them.
            float scale = HudScale.total(mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_())
                    / HudScale.factor();
            // A label reaching into the right third of the screen is pushed below the right
            // column, scaled from its units into these.
            if (cx + textW / 2 + 6 > width * 2 / 3) {
                cy = Math.max(cy, Math.round(RightColumn.bottom() * scale) + 4 - labelBias);
            }
            if (cx - textW / 2 - 6 < width / 3 && GuideOverlay.bottom() > 0) {
                cy = Math.max(cy, Math.round(GuideOverlay.bottom() * scale) + 4 - labelBias);
            }
            // the pin bobs; the label stays put
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, -bob, 0);
            pin(g, cx, cy + 4, phase, true);
            g.m_280168_().m_85849_();
            plateCentred(g, font, text, cx, cy + 14, textW);
        } else if (screen != null && screen.x() >= 16 && screen.x() <= width - 16 && screen.y() >= keepClear + 20 && screen.y() <= height - 8) {
            cx = WorldLabels.snap(screen.x());
            cy = WorldLabels.snap(screen.y()) + labelBias;
            // pin and label above the spot, bobbing together
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, bob, 0);
            pin(g, cx, cy - 8, phase, false);
            plateCentred(g, font, text, cx, cy - 27, textW);
            g.m_280168_().m_85849_();
        } else {
            // Off screen: chevrons on the edge, pointing the turn we have to make.
            double dx = at.f_82479_ - mc.f_91074_.m_20185_();
            double dz = at.f_82481_ - mc.f_91074_.m_20189_();
            // A bearing in degrees matching the player's yaw convention; wrapDegrees keeps
            // relative in -180 to 180, and a positive value is a turn to the right.
            float bearing = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float relative = Mth.m_14177_(bearing - mc.f_91074_.m_146908_());
            boolean toRight = relative > 0;
            // On the right, stay below the right column.
            int mid = toRight
                    ? Math.min(height - 48, Math.max(height / 2, RightColumn.bottom() + 10))
                    : height / 2;
            if (toRight) {
                cx = width - 8;
                chevrons(g, cx, mid, true, phase);
                plate(g, font, text, cx - 18 - textW, mid - 4, textW);
            } else {
                cx = 8;
                chevrons(g, cx, mid, false, phase);
                plate(g, font, text, cx + 18, mid - 4, textW);
            }
        }

        g.m_280168_().m_85849_();
    }

    /** A pinned spot gets its own colour. */
    private static int accent() {
        return kind == Kind.PINNED ? 0xFFF2C75C : 0xFF6FD0DD;
    }

    /** The plate behind the words, starting five pixels left of {@code x}. */
    private static void plate(GuiGraphics g, Font font, Component text, int x, int y, int textW) {
        plateAt(g, font, text, x - 5, y, textW + 10, textW);
    }

    // Centred on cx and kept inside the frame; the width is made odd so the text can sit
    // exactly in the middle.
    private static void plateCentred(GuiGraphics g, Font font, Component text, int cx, int y,
                                     int textW) {
        int chip = textW + 10;
        // Odd width lets the text, rounded down, sit exactly centred.
        if (chip % 2 == 0) chip++;
        // The plate is held at least 2 pixels inside both frame edges; if it is wider than the
        // frame it starts at 2.
        int left = Mth.m_14045_(cx - chip / 2, 2, Math.max(2, WorldLabels.width() - chip - 2));
        plateAt(g, font, text, left, y, chip, textW);
    }

    private static void plateAt(GuiGraphics g, Font font, Component text,
                                int left, int y, int chip, int textW) {
        int right = left + chip;
        g.m_280509_(left + 1, y - 2, right + 1, y + 11, 0x40000000);
        Surface.plate(g, left, y - 3, chip, 13, 0xDC0B1620);

        g.m_280509_(left + 3, y + 9, right - 3, y + 10, Ink.alpha(accent(), 0.85f));

        g.m_280614_(font, text, left + (chip - textW) / 2, y, 0xFFF4F8FA, false);
    }

    /**
     * The pin: a ring pulsing outward, a four-row pointer above or below, and a diamond
     * with a bright dot at the centre.
     */
    private static void pin(GuiGraphics g, int cx, int cy, float phase, boolean ownAxis) {
        int accent = accent();

        // The ring grows from 5 to 14 pixels and fades out over each 1.4-second cycle.
        float pulse = (phase % 1.4f) / 1.4f;
        {
            int spin = 28;
            float reach = 5 + pulse * 9;
            int ringColor = Ink.alpha(accent, 0.55f * (1 - pulse));
            for (int k = 0; k < spin; k++) {
                double a = k * Math.PI * 2 / spin;
                float px = cx + (float) Math.cos(a) * reach;
                // The vertical radius is 0.9 of the horizontal, so the ring is slightly flattened.
                float py = cy + (float) Math.sin(a) * reach * 0.9f;
                g.m_280509_(Math.round(px), Math.round(py), Math.round(px) + 1, Math.round(py) + 1, ringColor);
            }
        }

        // The pointer narrows away from the centre; its last row is dark.
        for (int i = 0; i < 4; i++) {
            // ownAxis puts the pointer above the diamond, pointing up; otherwise it sits below.
            int y = ownAxis ? cy - 7 - i : cy + 7 + i;
            g.m_280509_(cx - (3 - i), y, cx + (4 - i), y + 1, i == 3 ? 0xFF04070A : accent);
        }

        // The eye: a square turned 45 degrees.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx + 0.5f, cy + 0.5f, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45.0F));
        g.m_280509_(-5, -5, 5, 5, 0xFF04070A);   // dark rim
        g.m_280509_(-4, -4, 4, 4, accent);
        g.m_280509_(-4, -4, 4, -3, Ink.alpha(0xFFFFFFFF, 0.35f));   // highlight along the top edge
        g.m_280509_(-1, -1, 2, 2, 0xFFFFFFFF);
        g.m_280168_().m_85849_();
    }

    /** Two chevrons sliding along the edge toward the target, fading in and out. */
    private static void chevrons(GuiGraphics g, int anchorX, int cy, boolean right, float phase) {
        int accent = accent();
        float cycle = (phase * 1.6f) % 1f;
        for (int c = 0; c < 2; c++) {
            // The two chevrons are half a cycle apart, and each is brightest mid-slide.
            float p = (cycle + c * 0.5f) % 1f;
            int slide = Math.round(p * 6);
            float midPhase = Mth.m_14031_(p * (float) Math.PI);
            int ox = right ? anchorX - 10 + slide : anchorX + 10 - slide;
            int color = Ink.alpha(accent, 0.35f + 0.65f * midPhase);
            for (int i = 0; i < 5; i++) {
                int x = right ? ox - (4 - i) : ox + (4 - i);
                g.m_280509_(x, cy - 4 + i, x + 2, cy - 3 + i, color);
                g.m_280509_(x, cy + 4 - i, x + 2, cy + 5 - i, color);
            }
        }
    }

    /** Triangle pointing down. */
    private static void down(GuiGraphics g, int cx, int top) {
        for (int i = 0; i < 6; i++) {
            g.m_280509_(cx - 6 + i, top + i, cx + 7 - i, top + i + 1, 0xFF04070A);
        }
        for (int i = 0; i < 5; i++) {
            g.m_280509_(cx - 5 + i, top + i, cx + 6 - i, top + i + 1, accent());
        }
    }

    /** Triangle pointing up. */
    private static void up(GuiGraphics g, int cx, int top) {
        for (int i = 0; i < 6; i++) {
            g.m_280509_(cx - i, top + i, cx + i + 1, top + i + 1, 0xFF04070A);
        }
        for (int i = 0; i < 5; i++) {
            g.m_280509_(cx - i, top + i + 1, cx + i + 1, top + i + 2, accent());
        }
    }

    /** Triangle pointing a side. */
    private static void side(GuiGraphics g, int tip, int cy, boolean right) {
        for (int i = 0; i < 6; i++) {
            int half = i;
            int x = right ? tip - i : tip + i;
            // outline drawn as an extra column on the base
            g.m_280509_(x, cy - half, x + 1, cy + half + 1, i == 5 ? 0xFF04070A : accent());
        }
    }
}
