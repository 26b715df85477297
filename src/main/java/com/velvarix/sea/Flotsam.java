package com.velvarix.sea;

import com.velvarix.location.LocationManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Floating flotsam on the open sea: a block display with an interaction
 * box over it, spawned now and again near a random sailor. Clicking it
 * pays coins and salvage, sometimes a bait or a sunken treasure.
 *
 * <p>The population is capped at {@link #MAX} and every piece sinks after
 * {@link #LIFE_MS} of real time.</p>
 */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "velvarix")
public final class Flotsam {

    /** Entity tag carried by every piece's display and hitbox. */
    public static final String TAG = "velvarix_flotsam";

    /** The most Flotsam alive at once, server-wide. This is the lid. */
    private static final int MAX = 6;

    /** Server ticks between spawn attempts. */
    private static final int EVERY = 1500;
    /** How long a piece floats before it sinks. Real minutes. */
    private static final long LIFE_MS = 12L * 60 * 1000;

    /** One live piece. */
    private record Piece(java.util.UUID display, java.util.UUID hitbox,
            net.minecraft.core.BlockPos at, long until) {}

    /**
     * These are plain, unsynchronised collections that are only touched from server-thread events.
     * They are not saved, so they start empty each session.
     */
    private static final java.util.List<Piece> PIECES =
            new java.util.ArrayList<>();

    /** Entity ids of the pieces spawned this session. */
    private static final Set<UUID> LIVE = new HashSet<>();

    /** True while a piece's entities are being created. */
    private static boolean spawning;

    /**
     * spawning is true only inside spawn's try block. The finally there always resets it.
     */
    static boolean spawning() { return spawning; }

    /** True for an entity of a piece spawned this session. */
    static boolean live(UUID id) { return LIVE.contains(id); }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || event.getServer() == null) return;
        net.minecraft.server.MinecraftServer server = event.getServer();
        // This runs every 20 ticks. EVERY (1500) is a multiple of 20, so the spawn check still
        // lands, once every 75 seconds.
        if (server.m_129921_() % 20 != 0) return; // expire is cheap, still not every tick

        net.minecraft.server.level.ServerLevel sea = OpenSea.level(server);
        if (sea == null) return;

        expire(sea);
        // expire runs first, so pieces that sink on this tick free room under MAX.
        if (server.m_129921_() % EVERY == 0 && PIECES.size() < MAX) {
            spawnNearSomeone(sea);
        }
    }

    /** Sink and vanish anything past its lifetime. */
    private static void expire(net.minecraft.server.level.ServerLevel sea) {
        // Wall-clock time is used, so a piece sinks after 12 real minutes whatever the tick rate.
        long now = System.currentTimeMillis();
        PIECES.removeIf(p -> {
            if (p.until() > now) return false;
            remove(sea, p);
            return true;
        });
    }

    private static void remove(net.minecraft.server.level.ServerLevel sea, Piece p) {
        // An entity that cannot be found, for example because it is unloaded, is skipped, but its
        // id still leaves LIVE.
        for (java.util.UUID id : new java.util.UUID[] {p.display(), p.hitbox()}) {
            net.minecraft.world.entity.Entity e = sea.m_8791_(id);
            if (e != null) e.m_146870_();
            LIVE.remove(id);
        }
    }

    /** Drop a piece a fair way from a random sailor, on open water. */
    private static void spawnNearSomeone(net.minecraft.server.level.ServerLevel sea) {
        java.util.List<net.minecraft.server.level.ServerPlayer> sailors =
                new java.util.ArrayList<>(sea.m_6907_());
        if (sailors.isEmpty()) return;
        net.minecraft.server.level.ServerPlayer who =
                sailors.get(sea.f_46441_.m_188503_(sailors.size()));

        // After 12 failed tries nothing spawns this round; the next chance is the next EVERY tick.
        for (int tries = 0; tries < 12; tries++) {
            // a ring of 40-120 blocks of open water round them
            double ang = sea.f_46441_.m_188500_() * Math.PI * 2;
            // The distance d falls between 40 and just under 120 blocks.
            double d = 40 + sea.f_46441_.m_188500_() * 80;
            int x = (int) Math.round(who.m_20185_() + Math.cos(ang) * d);
            int z = (int) Math.round(who.m_20189_() + Math.sin(ang) * d);
            // not near the edge of the sea, and not near an island
            if ((double) x * x + (double) z * z > OpenSea.edge() * OpenSea.edge() * 0.9) continue;
            if (nearIsland(x, z)) continue;
            net.minecraft.core.BlockPos water = new net.minecraft.core.BlockPos(x, 62, z);
            // The chunk must be loaded before its fluid and block are read.
            if (!sea.m_46749_(water)) continue;
            if (!sea.m_6425_(water).m_205070_(net.minecraft.tags.FluidTags.f_13131_)) continue;
            // The block above the water must be air, so the piece never floats under a block.
            if (!sea.m_8055_(water.m_7494_()).m_60795_()) continue;
            spawn(sea, water);
            return;
        }
    }

    /** True if x,z lies within an island's radius plus a 12-block margin. */
    private static boolean nearIsland(int x, int z) {
        for (SeaSpot s : SeaSpot.values()) {
            net.minecraft.core.BlockPos c = s.centre();
            double reach = s.radius() + 12;
            double dx = x - c.m_123341_(), dz = z - c.m_123343_();
            if (dx * dx + dz * dz < reach * reach) return true;
        }
        return false;
    }

    private static void spawn(net.minecraft.server.level.ServerLevel sea,
            net.minecraft.core.BlockPos at) {
        // The piece sits 0.35 below the waterline so it looks half sunk.
        double floatY = LocationManager.waterline(62) - 0.35;
        net.minecraft.world.level.block.state.BlockState look =
                sea.f_46441_.m_188499_()
                        ? net.minecraft.world.level.block.Blocks.f_50618_.m_49966_()
                        : com.velvarix.registry.FCBlocks.DECOR
                                .get(com.velvarix.block.DecorBlock.Kind.FISH_CRATE)
                                .get().m_49966_();

        // marks the entities created below as our own while they are added
        spawning = true;
        try {
            net.minecraft.world.entity.Display.BlockDisplay display =
                    net.minecraft.world.entity.EntityType.f_268573_.m_20615_(sea);
            net.minecraft.world.entity.Interaction hit =
                    net.minecraft.world.entity.EntityType.f_271243_.m_20615_(sea);
            // Returning here still clears spawning through finally, and nothing is recorded.
            if (display == null || hit == null) return;

            // the display sits at the waterline; the Interaction over it
            // takes the clicks
            float yaw = sea.f_46441_.m_188501_() * 360f;
            display.m_7678_(at.m_123341_() + 0.5, floatY, at.m_123343_() + 0.5, yaw, 0f);
            net.minecraft.nbt.CompoundTag nbt = display.m_20240_(new net.minecraft.nbt.CompoundTag());
            nbt.m_128365_("block_state",
                    net.minecraft.nbt.NbtUtils.m_129202_(look));
            // re-centre the block, shrink it a touch, give it a lazy tilt
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            // An offset of -0.45 on x and z centres a block scaled to 0.9 on the entity's position
            // (0.9 / 2 = 0.45).
            t.m_128365_("translation", floats(-0.45f, 0f, -0.45f));
            t.m_128365_("scale", floats(0.9f, 0.9f, 0.9f));
            // This is a small tilt quaternion (x, y, z, w), close to unit length.
            t.m_128365_("left_rotation",
                    floats(0.08f, 0f, 0.05f, 0.994f));
            t.m_128365_("right_rotation", floats(0f, 0f, 0f, 1f));
            nbt.m_128365_("transformation", t);
            // a warm glow colour, set apart from the water around it
            nbt.m_128405_("glow_color_override", 0xF2C75C);
            // The edited tag is loaded back into the display so the fields above take effect.
            display.m_20258_(nbt);
            display.m_146915_(true); // makes it read against dark water
            display.m_20049_(TAG);   // recognised by onInteract

            // the clickable box over it
            hit.m_7678_(at.m_123341_() + 0.5, floatY - 0.1, at.m_123343_() + 0.5, 0f, 0f);
            net.minecraft.nbt.CompoundTag hnbt = hit.m_20240_(new net.minecraft.nbt.CompoundTag());
            hnbt.m_128350_("width", 1.3f);
            hnbt.m_128350_("height", 1.2f);
            hnbt.m_128379_("response", true);
            hit.m_20258_(hnbt);
            hit.m_20049_(TAG);

            // Both entities are added while spawning is true.
            sea.m_7967_(display);
            sea.m_7967_(hit);

            // Ids are recorded only after both adds, so a piece counts toward MAX only once it
            // fully exists.
            LIVE.add(display.m_20148_());
            LIVE.add(hit.m_20148_());
            PIECES.add(new Piece(display.m_20148_(), hit.m_20148_(), at,
                    System.currentTimeMillis() + LIFE_MS));
        } finally {
            spawning = false;
        }
    }

    private static net.minecraft.nbt.ListTag floats(float... v) {
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        for (float f : v) l.add(net.minecraft.nbt.FloatTag.m_128566_(f));
        return l;
    }

    /** Clicking a piece fishes it out of the water and pays its loot. */
    @net.minecraftforge.eventbus.api.SubscribeEvent(
            priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onInteract(
            net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        if (!event.getTarget().m_19880_().contains(TAG)) return;

        // cancel for both hands, but claim only with the main hand, so one
        // click never pays out twice
        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        // The off-hand event is cancelled too but pays nothing.
        if (event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;

        java.util.UUID id = event.getTarget().m_20148_();
        Piece hit = null;
        // Either entity matches. If several records matched, the last one would win.
        for (Piece p : PIECES) if (p.hitbox().equals(id) || p.display().equals(id)) hit = p;
        if (hit == null) {
            // Tagged entities with no record, such as those left over from an earlier session, are
            // discarded when clicked.
            event.getTarget().m_146870_(); // an orphan with no record
            return;
        }
        // The record is removed before any loot is paid, so a second click finds nothing and pays
        // nothing.
        PIECES.remove(hit);
        net.minecraft.server.level.ServerLevel sea = player.m_284548_();
        remove(sea, hit);
        loot(player, hit.at());
    }

    /** What you take from it: coins, salvage, sometimes a bait or a treasure. */
    private static void loot(net.minecraft.server.level.ServerPlayer player,
            net.minecraft.core.BlockPos at) {
        com.velvarix.sea.SeaTasks.onFlotsam(player);
        net.minecraft.server.level.ServerLevel sea = player.m_284548_();
        net.minecraft.util.RandomSource rnd = sea.f_46441_;

        // gold for what is left of a shipmate
        long gold = com.velvarix.economy.Prices.reward(60 + rnd.m_188503_(240));
        com.velvarix.capability.PlayerProgress p =
                com.velvarix.capability.FCCapabilities.get(player);
        p.addCoins(gold);
        com.velvarix.capability.FCCapabilities.sync(player, p);

        // a little salvage
        int salv = 1 + rnd.m_188503_(3);
        java.util.List<net.minecraft.world.item.ItemStack> drop = new java.util.ArrayList<>();
        drop.add(new net.minecraft.world.item.ItemStack(
                com.velvarix.registry.FCItems.SALVAGE.get(), salv));

        // now and again a bait; pass-only and mythic baits fall back to worms
        if (rnd.m_188501_() < 0.30f) {
            com.velvarix.tackle.BaitType[] pool = com.velvarix.tackle.BaitType.values();
            com.velvarix.tackle.BaitType bt = pool[rnd.m_188503_(pool.length)];
            // Pass-only and mythic picks become worms, so worms come up more often than the other
            // baits.
            if (bt.passOnly() || bt.mythic()) bt = com.velvarix.tackle.BaitType.WORM;
            var reg = com.velvarix.registry.FCItems.BAITS.get(bt);
            // A bait type with no registered item adds nothing to the pile.
            if (reg != null) {
                drop.add(new net.minecraft.world.item.ItemStack(reg.get(), 2 + rnd.m_188503_(4)));
            }
        }
        // a treasure very rarely bulges the same pile
        if (rnd.m_188501_() < 0.04f) {
            drop.add(new net.minecraft.world.item.ItemStack(
                    com.velvarix.registry.FCItems.SUNKEN_TREASURE.get()));
            com.velvarix.battlepass.Pass.onTreasure(player);
        }

        for (net.minecraft.world.item.ItemStack stack : drop) {
            // Whatever does not fit in the inventory is dropped at the player.
            net.minecraftforge.items.ItemHandlerHelper.giveItemToPlayer(player, stack);
        }

        sea.m_5594_(null, at, net.minecraft.sounds.SoundEvents.f_11725_,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.9f);
        sea.m_5594_(null, at, net.minecraft.sounds.SoundEvents.f_11917_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.1f);
        sea.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123769_,
                at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5,
                30, 0.6, 0.2, 0.6, 0.1);
        com.velvarix.feed.FeedKind.ALERT.send(player,
                net.minecraft.network.chat.Component.m_237110_(
                        "sea.velvarix.flotsam.opened", gold, salv));
    }
}
