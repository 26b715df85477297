package com.velvarix.sea;

import com.velvarix.block.DecorBlock;
import com.velvarix.feed.FeedKind;
import com.velvarix.island.IslandDecor;
import com.velvarix.location.Signboard;
import com.velvarix.registry.FCBlocks;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The named isles of the open sea. Each has a bell that answers with one service:
 * <p>
 * <ul>
 * <li><b>Repair</b> the player's ship hull, plus a timed blessing</li>
 * <li><b>Bless</b> the player with a timed catch bonus</li>
 * <li><b>Arm</b> the player with strength and resistance</li>
 * <li><b>Scout</b> -- tells where the drop raid is, or when the next one comes</li>
 * </ul>
 * A captured isle is HELD by a clan for a day. The hold pays the company coin and reputation
 * every full hour and doubles the services and waters bonus for the clan's members.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SeaIslands extends SavedData {

    private static final String NAME = "velvarix_sea_islands";
    /**
     * How far past an isle's radius its waters reach.
     */
    public static final double WATERS = 40.0;

    public enum Service {
        REPAIR, BLESSING, COMBAT, SCOUT
    }

    public enum Isle {
        GALLOWS(SeaSpot.GALLOWS, IslandDecor.Bonus.BITE, 0.04f, Service.REPAIR, IslandDecor.Bonus.BITE, 0.05f, 10),
        SILENCE(SeaSpot.SILENCE, IslandDecor.Bonus.BITE, 0.05f, Service.BLESSING, IslandDecor.Bonus.BITE, 0.10f, 10),
        THREE_WINDS(SeaSpot.THREE_WINDS, IslandDecor.Bonus.LUCK, 0.06f, Service.BLESSING, IslandDecor.Bonus.LUCK, 0.08f, 10),
        RUSTY_ANCHORS(SeaSpot.RUSTY_ANCHORS, IslandDecor.Bonus.TREASURE, 0.03f, Service.BLESSING, IslandDecor.Bonus.TREASURE, 0.05f, 10),
        /**
         * A COMBAT isle has a null blessing. Its service never reads the blessing fields, and the
         * 5 sets the effect minutes.
         */
        BLACK_FANG(SeaSpot.BLACK_FANG, IslandDecor.Bonus.LUCK, 0.04f, Service.COMBAT, null, 0, 5),
        DROWNED_SPIT(SeaSpot.DROWNED_SPIT, IslandDecor.Bonus.VALUE, 0.05f, Service.BLESSING, IslandDecor.Bonus.VALUE, 0.08f, 10),
        ASH_ATOLL(SeaSpot.ASH_ATOLL, IslandDecor.Bonus.VALUE, 0.08f, Service.BLESSING, IslandDecor.Bonus.VALUE, 0.12f, 10),
        BONE_RIDGE(SeaSpot.BONE_RIDGE, IslandDecor.Bonus.TREASURE, 0.04f, Service.SCOUT, IslandDecor.Bonus.TREASURE, 0.03f, 10),
        FROST_CROWN(SeaSpot.FROST_CROWN, IslandDecor.Bonus.LUCK, 0.08f, Service.REPAIR, IslandDecor.Bonus.LUCK, 0.06f, 10),
        EMBER_MAW(SeaSpot.EMBER_MAW, IslandDecor.Bonus.VALUE, 0.10f, Service.COMBAT, null, 0, 5),
        LEVIATHAN_BONES(SeaSpot.LEVIATHAN_BONES, IslandDecor.Bonus.TREASURE, 0.06f, Service.BLESSING, IslandDecor.Bonus.TREASURE, 0.06f, 10),
        VOID_SPIRE(SeaSpot.VOID_SPIRE, IslandDecor.Bonus.VALUE, 0.12f, Service.BLESSING, IslandDecor.Bonus.VALUE, 0.14f, 10),
        DEEP_GATE(SeaSpot.DEEP_GATE, IslandDecor.Bonus.BITE, 0.08f, Service.SCOUT, IslandDecor.Bonus.TREASURE, 0.05f, 10);

        public final SeaSpot spot;
        public final IslandDecor.Bonus waters;
        public final float watersAmount;
        public final Service service;
        public final IslandDecor.Bonus blessing;
        public final float blessingAmount;
        /**
         * This value feeds blessing length, effect ticks and the minutes shown in messages.
         */
        public final int minutes;   // blessings/buffs run this many minutes

        Isle(SeaSpot spot, IslandDecor.Bonus waters, float watersAmount, Service service, IslandDecor.Bonus blessing, float blessingAmount, int minutes) {
            this.spot = spot;
            this.waters = waters;
            this.watersAmount = watersAmount;
            this.service = service;
            this.blessing = blessing;
            this.blessingAmount = blessingAmount;
            this.minutes = minutes;
        }

        /**
         * Returns null for a spot with no isle. Callers return early on null.
         */
        public static Isle of(SeaSpot spot) {
            for (Isle i : values()) if (i.spot == spot) return i;
            return null;
        }
    }

    /**
     * A timed bonus granted to a player by an isle's bell.
     */
    private record Blessing(Isle isle, IslandDecor.Bonus bonus, float amount, long until) {
    }

    private static final Map<UUID, Blessing> BLESSED = new HashMap<>();
    /**
     * Rest (ms) a player must wait before ringing the same bell again.
     */
    private static final long BELL_REST_MS = 30 * 60_000L;
    /**
     * How long a capture holds the isle.
     */
    private static final long HOLD_MS = 24 * 3_600_000L;
    private static final Map<UUID, Map<Isle, Long>> RUNG = new HashMap<>();

    private final Map<Isle, BlockPos> bells = new EnumMap<>(Isle.class);
    private final Map<Isle, String> holder = new EnumMap<>(Isle.class);       // clan holding the isle
    private final Map<Isle, Long> holdUntil = new EnumMap<>(Isle.class);
    private final Map<Isle, Long> paidAt = new EnumMap<>(Isle.class);

    public static SeaIslands get(MinecraftServer server) {
        ServerLevel sea = OpenSea.level(server);
        // Data lives on the sea level when it exists, otherwise on the server's main level, so
        // both paths read one store.
        ServerLevel host = sea != null ? sea : server.m_129783_();
        return host.m_8895_().m_164861_(SeaIslands::load, SeaIslands::new, NAME);
    }

    /**
     * The isle whose waters the player is in, if any.
     */
    public static Isle near(ServerPlayer player) {
        if (!OpenSea.at(player)) return null;
        for (Isle i : Isle.values()) {
            BlockPos c = i.spot.centre();
            double reach = i.spot.radius() + WATERS;
            double dx = player.m_20185_() - c.m_123341_(), dz = player.m_20189_() - c.m_123343_();
            if (dx * dx + dz * dz <= reach * reach) return i;
        }
        return null;
    }

    /**
     * Whether the player's clan holds this isle right now.
     */
    public static boolean heldByMine(ServerPlayer player, Isle isle) {
        Company co = Companies.get(player.f_8924_).of(player);
        if (co == null) return false;
        SeaIslands data = get(player.f_8924_);
        String clan = data.holder.get(isle);
        Long until = data.holdUntil.get(isle);
        // The hold must be both named for this clan and unexpired. A lapsed hold not yet swept by
        // payHolders does not count.
        return clan != null && until != null && until > System.currentTimeMillis() && clan.equals(co.name());
    }

    /**
     * The bonus a player carries right now: the waters of the isle they're near (doubled if
     * their clan holds it) plus any running blessing.
     */
    public static float bonus(ServerPlayer player, IslandDecor.Bonus bonus) {
        float sum = 0f;
        Isle here = near(player);
        // The waters bonus applies only from the first isle matched in enum order, so overlapping
        // waters never stack.
        if (here != null && here.waters == bonus)
            sum += here.watersAmount * (heldByMine(player, here) ? 2f : 1f);
        // BLESSED is static and not saved, so blessings are lost on restart. The same is true of
        // bell rest times in RUNG.
        Blessing b = BLESSED.get(player.m_20148_());
        if (b != null) {
            // An expired blessing is removed lazily, only when a bonus is asked for. It then adds
            // nothing.
            if (b.until() < System.currentTimeMillis()) BLESSED.remove(player.m_20148_());
            else if (b.bonus() == bonus) sum += b.amount();
        }
        return sum;
    }

    // --- bells on the isles, lazily ----------------------------------------------------------
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        startDelay = 60;           // a beat after the server + sea come up, then spread
        BELL_RETRIES.clear();
        BELL_QUEUE.clear();
        BELL_LATER.clear();
    }

    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || event.getServer() == null) return;
        net.minecraft.server.MinecraftServer server = event.getServer();
        // one bell every ten ticks, not a burst
        if (startDelay > 0 && --startDelay == 0) java.util.Collections.addAll(BELL_QUEUE, Isle.values());
        // Tick numbers are used both as the gate and as the BELL_LATER clock, so delays are
        // measured in server ticks rather than wall time.
        if (server.m_129921_() % 10 == 0) {
            long now = server.m_129921_();
            // Isles whose retry tick has come are moved back into the queue. They are then placed
            // at one per ten-tick step, like the rest.
            BELL_LATER.entrySet().removeIf(e -> {
                if (e.getValue() <= now) {
                    BELL_QUEUE.add(e.getKey());
                    return true;
                }
                return false;
            });
            Isle next = BELL_QUEUE.poll();
            if (next != null) placeBells(server, next);
            // a bell saved in an unloaded chunk: poll it back without spamming the logger
            if (!LAZY.isEmpty() && server.m_129921_() % 40 == 0) {
                ServerLevel sea = OpenSea.level(server);
                SeaIslands data = sea == null ? null : get(server);
                if (data != null) for (var it = LAZY.iterator(); it.hasNext(); ) {
                    Isle isle = it.next();
                    BlockPos known = data.bells.get(isle);
                    // A null chunk from this lookup means the chunk is not loaded. The isle is
                    // requeued only once the chunk is loaded or the saved bell is gone, so the
                    // poll never forces a chunk load.
                    if (known == null || sea.m_7726_().m_7131_(known.m_123341_() >> 4, known.m_123343_() >> 4) != null) {
                        it.remove();
                        BELL_QUEUE.add(isle);
                    }
                }
            }
        }
        // Hold upkeep runs every 1200 ticks, but payouts still follow wall-clock time from
        // System.currentTimeMillis.
        if (server.m_129921_() % 1200 == 0) {   // ~1 minute: settle hold upkeep + lapses
            get(server).payHolders(server);
        }
    }

    private static final java.util.ArrayDeque<Isle> BELL_QUEUE = new java.util.ArrayDeque<>();
    /**
     * Isles whose saved bell sits in an unloaded chunk -- worth polling, but never worth logging.
     */
    private static final java.util.EnumSet<Isle> LAZY = java.util.EnumSet.noneOf(Isle.class);
    /**
     * isle -> earliest tick to try again (40 ticks while chunks aren't ready, 1200 when no land was found)
     */
    private static final java.util.EnumMap<Isle, Long> BELL_LATER = new java.util.EnumMap<>(Isle.class);
    /**
     * per-isle tries with no land found; stop retrying and log after a while
     */
    private static final java.util.EnumMap<Isle, Integer> BELL_RETRIES = new java.util.EnumMap<>(Isle.class);
    /**
     * delay before the first sweep: let the server come up and the sea load
     */
    private static int startDelay = -1;

    /**
     * Places (or re-labels) the bell of one isle, or of every isle when only is null.
     */
    private static void placeBells(MinecraftServer server, Isle only) {
        ServerLevel sea = OpenSea.level(server);
        if (sea == null) return;
        SeaIslands data = get(server);
        SeaDrops drops = SeaDrops.get(sea);
        BlockState bell = FCBlocks.DECOR.get(DecorBlock.Kind.SHIP_BELL).get().m_49966_();
        for (Isle isle : Isle.values()) {
            if (only != null && isle != only) continue;
            BlockPos known = data.bells.get(isle);
            if (known != null) {
                // a bell in an unloaded chunk must not be chunk-loaded just to check the block
                if (sea.m_7726_().m_7131_(known.m_123341_() >> 4, known.m_123343_() >> 4) == null) {
                    LAZY.add(isle);
                    continue;
                }
                // If the saved spot still holds a bell, only its label is respawned and no new
                // block is placed. If the block there is something else, the code falls through
                // and picks a fresh spot.
                if (sea.m_8055_(known).m_60713_(bell.m_60734_())) {
                    label(sea, isle, known);
                    continue;
                }
            }
            // the island's chunks aren't ready yet: a spot computed now is a guess
            if (!bellChunksReady(sea, data, drops, isle)) {
                // While chunks are not ready, the isle is rechecked after 40 ticks. This branch
                // does not count against the retry limit.
                BELL_LATER.put(isle, java.lang.Long.valueOf((long) sea.m_7654_().m_129921_() + 40));
                continue;
            }
            BlockPos cache = drops.cacheOf(isle.spot);
            // scan around the cache when the island has one; only fall back to the centre
            // if there is no cache
            BlockPos base = cache != null ? cache : isle.spot.centre();
            BlockPos spot = findLand(sea, base, cache);
            if (spot == null) spot = kitLand(sea, isle.spot);
            if (spot == null) {
                // Each isle gets up to 10 retries, 1200 ticks apart, for a spot with no land.
                // After that the isle is not requeued, and every later sweep that reaches it logs
                // again.
                int tries = BELL_RETRIES.merge(isle, 1, Integer::sum);
                if (tries <= 10) BELL_LATER.put(isle, java.lang.Long.valueOf((long) sea.m_7654_().m_129921_() + 1200));
                else
                    com.velvarix.VelvaRix.LOGGER.warn("[VelvaRix] no land for the bell of {}", isle.spot.id());
                continue;
            }
            sea.m_7731_(spot, bell, 3);
            data.bells.put(isle, spot);
            data.m_77762_();
            label(sea, isle, spot);
        }
    }

    /**
     * Whether the chunks an isle's bell needs are ready: around the bell base and at the
     * kit's shore, when the kit has one.
     */
    private static boolean bellChunksReady(ServerLevel sea, SeaIslands data, SeaDrops drops, Isle isle) {
        boolean ready = true;
        BlockPos cache = drops.cacheOf(isle.spot);
        BlockPos base = cache != null ? cache : isle.spot.centre();
        if (!com.velvarix.server.ChunkWarm.ready(sea, base, 10)) ready = false;
        // the shore block the kit placed
        com.velvarix.island.IslandKits.Info kit = com.velvarix.island.IslandKits.info("sea_" + isle.spot.id());
        if (kit != null && kit.shore() != null) {
            int[] d = kit.shore();
            net.minecraft.core.BlockPos shore = new net.minecraft.core.BlockPos(
                    isle.spot.centre().m_123341_() + d[0], 62 + d[1], isle.spot.centre().m_123343_() + d[2]);
            if (!com.velvarix.server.ChunkWarm.ready(sea, shore)) ready = false;
        }
        return ready;
    }

    /**
     * Clears the isle's old bell and its label, then places the bell anew.
     */
    public static void relocateBell(ServerLevel sea, SeaSpot spot) {
        Isle isle = Isle.of(spot);
        if (isle == null) return;
        SeaIslands data = get(sea.m_7654_());
        BlockPos old = data.bells.remove(isle);
        data.m_77762_();
        if (old != null) {
            // load the old spot so its label and block can be cleared
            sea.m_46865_(old);
            for (Entity e : sea.m_6443_(Entity.class, new AABB(old).m_82400_(4),
                                        en -> en.m_19880_().contains("velvarix_island_bell"))) {
                // The label is dropped from LIVE before being discarded. Otherwise the set would
                // keep a UUID that no longer exists.
                LIVE.remove(e.m_20148_());
                e.m_146870_();
            }
            // Only a DecorBlock is cleared, so whatever else now occupies the old spot is left
            // alone.
            if (sea.m_8055_(old).m_60734_() instanceof DecorBlock)
                sea.m_7731_(old, Blocks.f_50016_.m_49966_(), 3);
        }
        // startDelay is positive only during the startup countdown. Then the full sweep will place
        // this isle, so placing it here as well would duplicate the work.
        if (startDelay <= 0) placeBells(sea.m_7654_(), isle);   // otherwise the startup sweep will get it
    }

    /**
     * The shore spot from the isle's kit, if it is free air on solid ground.
     */
    private static net.minecraft.core.BlockPos kitLand(ServerLevel sea, SeaSpot spot) {
        com.velvarix.island.IslandKits.Info kit = com.velvarix.island.IslandKits.info("sea_" + spot.id());
        if (kit == null || kit.shore() == null) return null;
        int[] d = kit.shore();
        net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(
                spot.centre().m_123341_() + d[0], 62 + d[1], spot.centre().m_123343_() + d[2]);
        return sea.m_8055_(at).m_60795_() && sea.m_8055_(at.m_7495_()).m_280296_() ? at : null;
    }

    /**
     * The first spot on a ring of offsets around base that is free air above y 63, on solid
     * dry ground, and not right on top of avoid.
     */
    private static BlockPos findLand(ServerLevel sea, BlockPos base, BlockPos avoid) {
        // Offsets are tried from nearest to farthest in ring order, so the first match is the
        // closest acceptable spot in that order.
        int[][] rings = {{3, 2}, {-3, 2}, {2, -3}, {-2, -3},
                {4, 0}, {-4, 0}, {0, 4}, {0, -4},
                {5, 3}, {-5, 3}, {3, -5}, {-3, -5},
                {6, 0}, {-6, 0}, {0, 6}, {0, -6},
                {8, 4}, {-8, 4}, {4, -8}, {-4, -8},
                {10, 0}, {-10, 0}, {0, 10}, {0, -10}};
        for (int[] o : rings) {
            int x = base.m_123341_() + o[0], z = base.m_123343_() + o[1];
            int y = sea.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // Surfaces at or below y 63 are skipped; only spots above that height count as land
            // here.
            if (y <= 63) continue;
            // This check rejects a spot less than 4 blocks from the cache, so the bell does not
            // sit on the drop cache itself.
            if (avoid != null && pos.m_123331_(avoid) < 4.0) continue;
            if (!sea.m_8055_(pos).m_60795_()) continue;
            // The block under the spot must hold no fluid. The next check requires it to be solid,
            // so the bell stands on dry ground.
            if (!sea.m_6425_(pos.m_7495_()).m_76178_()) continue;
            if (!sea.m_8055_(pos.m_7495_()).m_280296_()) continue;
            return pos;
        }
        return null;
    }

    /**
     * Display entities holding live island labels. The join handler below cancels any entity
     * tagged as ours that isn't listed here.
     */
    private static final java.util.Set<java.util.UUID> LIVE = new java.util.HashSet<>();
    private static boolean spawning;

    private static void label(ServerLevel sea, Isle isle, BlockPos bell) {
        // The flag lets onJoin accept the label entity that is spawned during this call, before
        // its UUID is in LIVE. The finally block resets it even if spawning throws.
        spawning = true;
        try {
            Component text = Component.m_237110_("sea.velvarix.bell.label",
                                                 Component.m_237115_(isle.spot.nameKey()),
                                                 Component.m_237115_("sea.velvarix.bell.service." + isle.name().toLowerCase(Locale.ROOT)));
            var label = Signboard.create(sea, bell.m_123341_() + 0.5, bell.m_123342_() + 1.55, bell.m_123343_() + 0.5, text, 0.8f, "velvarix_island_bell");
            if (label != null) LIVE.add(label.m_20148_());
        } finally {
            spawning = false;
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        var entity = event.getEntity();
        if (!entity.m_19880_().contains("velvarix_island_bell") && !entity.m_19880_().contains("velvarix_flotsam")) return;
        // Our own spawns pass while their flag is set. Any other tagged entity not in a live set
        // is cancelled, so leftover labels from earlier runs never rejoin the world.
        if (spawning || Flotsam.spawning()) return;            // our own labels and drifting wreckage
        if (LIVE.contains(entity.m_20148_()) || Flotsam.live(entity.m_20148_())) return;
        event.setCanceled(true);                               // an orphan of ours
    }

    private Isle bellAt(BlockPos pos) {
        for (Map.Entry<Isle, BlockPos> e : bells.entrySet()) if (e.getValue().equals(pos)) return e.getKey();
        return null;
    }

    // --- the bell -------------------------------------------------------------------------------
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !OpenSea.at(player)) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        Isle isle = get(player.f_8924_).bellAt(event.getPos());
        if (isle == null) return;
        // The click is cancelled at highest priority, so the bell block's own use and other
        // handlers do not run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // shift-ringing tries to start the isle's raid; otherwise the bell rings its service
        if (player.m_6144_() && IsleRaids.tryStart(player, isle, event.getPos())) return;
        ring(player, isle, event.getPos());
    }

    private static void ring(ServerPlayer player, Isle isle, BlockPos bell) {
        long now = System.currentTimeMillis();
        Map<Isle, Long> rung = RUNG.computeIfAbsent(player.m_20148_(), k -> new EnumMap<>(Isle.class));
        Long last = rung.get(isle);
        if (last != null && now - last < BELL_REST_MS) {
            // Rounds up to whole minutes, so any remaining rest shows as at least 1. Example: 30m
            // minus 29m10s leaves 50s, which shows as 1 minute.
            long mins = (BELL_REST_MS - (now - last) + 59_999) / 60_000;
            player.m_5661_(Component.m_237110_("sea.velvarix.bell.resting", mins).m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // The ring is recorded before the service runs, so the rest starts even if the service has
        // no effect, such as a whole hull.
        rung.put(isle, now);
        SeaTasks.onBell(player, isle.spot);
        ServerLevel sea = player.m_284548_();
        sea.m_5594_(null, bell, SoundEvents.f_11699_, SoundSource.BLOCKS, 1.2f, 1.0f);
        sea.m_8767_(ParticleTypes.f_123758_, bell.m_123341_() + 0.5, bell.m_123342_() + 1.2, bell.m_123343_() + 0.5, 6, 0.4, 0.3, 0.4, 1.0);

        boolean clan = heldByMine(player, isle);
        float scale = clan ? 2.0f : 1.0f;     // clan holds double the service
        // This is the blessing length in milliseconds, compared against System.currentTimeMillis.
        // Example: 10 minutes gives 600000.
        long duration = isle.minutes * 60_000L;
        switch (isle.service) {
            case REPAIR -> {
                boolean fixed = repairShip(player);
                // This replaces any running blessing: each player carries at most one blessing,
                // from whichever bell rang last.
                BLESSED.put(player.m_20148_(), new Blessing(isle, isle.blessing, isle.blessingAmount * scale, now + duration));
                FeedKind.ALERT.send(player, Component.m_237115_(fixed ? "sea.velvarix.bell.repaired" : "sea.velvarix.bell.hull_whole"));
            }
            case COMBAT -> {
                // Effect duration is in ticks at 20 per second. Example: 5 minutes gives 6000
                // ticks, or 12000 when the clan holds the isle.
                int ticks = isle.minutes * 60 * 20 * (clan ? 2 : 1);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, 0));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks, 0));
                com.velvarix.server.PlayerSync.resend(player);
                FeedKind.ALERT.send(player, Component.m_237110_("sea.velvarix.bell.combat", isle.minutes * (clan ? 2 : 1)));
            }
            case SCOUT -> {
                // tell where the drop raid is now, or how many minutes until the next one
                int ticks = isle.minutes * 60 * 20;
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, ticks, 0, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, ticks, 0, false, false));
                com.velvarix.server.PlayerSync.resend(player);
                BLESSED.put(player.m_20148_(), new Blessing(isle, isle.blessing, isle.blessingAmount * scale, now + duration));
                SeaDrops drops = SeaDrops.get(sea);
                Component intel;
                if (drops.active() != null) intel = Component.m_237110_("sea.velvarix.bell.scout_active",
                                                                        Component.m_237115_(drops.active().nameKey()));
                else {
                    // Rounds up to whole minutes and clamps at 0, so a raid already due shows as 0
                    // rather than a negative count.
                    long mins = Math.max(0, (drops.nextAt() - now + 59_999) / 60_000);
                    intel = Component.m_237110_("sea.velvarix.bell.scout_next", mins);
                }
                FeedKind.ALERT.send(player, intel);
            }
            default -> {
                BLESSED.put(player.m_20148_(), new Blessing(isle, isle.blessing, isle.blessingAmount * scale, now + duration));
                FeedKind.ALERT.send(player, Component.m_237110_("sea.velvarix.bell.blessed",
                                                                Component.m_237115_(isle.spot.nameKey()),
                                                                Component.m_237110_("sea.velvarix.bell.bonus." + isle.blessing.name().toLowerCase(Locale.ROOT), Math.round(isle.blessingAmount * scale * 100)),
                                                                isle.minutes));
            }
        }
        if (clan) player.m_5661_(Component.m_237115_("sea.velvarix.bell.clan_double").m_130940_(ChatFormatting.GOLD), true);
    }

    private static boolean repairShip(ServerPlayer player) {
        return com.velvarix.entity.ShipEntity.restoreHull(player);
    }

    // --- holding ----------------------------------------------------------------------------------

    /**
     * Hands the isle to the player's clan for HOLD_MS and announces it to everyone.
     */
    public static void captured(ServerPlayer player, SeaSpot spot) {
        Isle isle = Isle.of(spot);
        if (isle == null) return;
        Company co = Companies.get(player.f_8924_).of(player);
        if (co == null) return;
        SeaIslands data = get(player.f_8924_);
        String before = data.holder.get(isle);
        data.holder.put(isle, co.name());
        // Recapture resets both the lapse time and the pay clock, so unpaid partial hours from the
        // previous hold are dropped.
        data.holdUntil.put(isle, System.currentTimeMillis() + HOLD_MS);
        data.paidAt.put(isle, System.currentTimeMillis());
        data.m_77762_();
        // Capture reputation scales with tier. Example: tier 3 gives 180.
        Companies.get(player.f_8924_).reputation(player.f_8924_, co, 60L * spot.tier());
        Component who = Component.m_237113_(co.name()).m_130940_(ChatFormatting.GOLD);
        Component where = Component.m_237115_(spot.nameKey()).m_130940_(ChatFormatting.WHITE);
        for (ServerPlayer p : player.f_8924_.m_6846_().m_11314_())
            FeedKind.DROP.send(p, Component.m_237110_(before != null && !before.equals(co.name()) ? "sea.velvarix.hold.taken_from" : "sea.velvarix.hold.taken", who, where, before == null ? "" : before));
        Companies.get(player.f_8924_).m_77762_();
    }

    /**
     * Holding pays, every minute-ish: company coin + reputation per full hour held.
     */
    private void payHolders(MinecraftServer server) {
        long now = System.currentTimeMillis();
        Companies companies = Companies.get(server);
        boolean changed = false;
        for (Isle isle : Isle.values()) {
            String clan = holder.get(isle);
            if (clan == null) continue;
            // A missing until defaults to 0, so a holder without a lapse time is treated as lapsed
            // and removed in this pass.
            long until = holdUntil.getOrDefault(isle, 0L);
            // A missing paidAt defaults to now, which pays nothing this pass rather than paying
            // from the epoch.
            long paid = paidAt.getOrDefault(isle, now);
            long upTo = Math.min(now, until);
            // Whole hours only, counted up to the earlier of now and the lapse time. The remainder
            // carries over because paidAt advances by whole hours alone. Example: paid at 0, now
            // at 2h50m, so 2 hours are paid and paidAt moves to 2h, not to now.
            int hours = (int) ((upTo - paid) / 3_600_000L);
            if (hours > 0) {
                Company co = companies.byName(clan);
                if (co != null) {
                    // Example: a tier 2 isle held 3 hours pays 1800 coin and 60 reputation.
                    long coin = 300L * isle.spot.tier() * hours;
                    co.deposit(coin);
                    co.log("", coin, "isle:" + isle.spot.id());
                    companies.reputation(server, co, 10L * isle.spot.tier() * hours);
                    companies.m_77762_();
                }
                // Advancing paidAt by the paid hours, not setting it to now, keeps the partial
                // hour for the next sweep. A hold of exactly 24h therefore pays 24 hours in total,
                // whatever the sweep timing.
                paidAt.put(isle, paid + hours * 3_600_000L);
                changed = true;
            }
            // The lapse check runs after the final payout in the same pass, so hours up to the
            // lapse time are still paid before the holder is cleared.
            if (until <= now) {   // lapsed: the isle is free for the taking
                holder.remove(isle);
                holdUntil.remove(isle);
                paidAt.remove(isle);
                changed = true;
            }
        }
        if (changed) m_77762_();
    }

    /**
     * The isles a clan currently holds (ids).
     */
    public static List<String> heldBy(MinecraftServer server, String clan) {
        List<String> out = new ArrayList<>();
        SeaIslands data = get(server);
        long now = System.currentTimeMillis();
        for (Isle i : Isle.values())
            if (clan.equals(data.holder.get(i)) && data.holdUntil.getOrDefault(i, 0L) > now) out.add(i.spot.id());
        return out;
    }

    /**
     * Who holds a spot ("" when nobody/nothing).
     */
    public static String holderOf(MinecraftServer server, SeaSpot spot) {
        Isle isle = Isle.of(spot);
        if (isle == null) return "";
        SeaIslands data = get(server);
        if (data.holdUntil.getOrDefault(isle, 0L) <= System.currentTimeMillis()) return "";
        String clan = data.holder.get(isle);
        return clan == null ? "" : clan;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Isle i : Isle.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Isle", i.name());
            BlockPos bell = bells.get(i);
            if (bell != null) t.m_128356_("Bell", bell.m_121878_());
            String clan = holder.get(i);
            if (clan != null) {
                t.m_128359_("Holder", clan);
                // Until and Paid are written only with a holder, and load reads them only when
                // Holder exists, so they stay paired.
                t.m_128356_("Until", holdUntil.getOrDefault(i, 0L));
                t.m_128356_("Paid", paidAt.getOrDefault(i, 0L));
            }
            list.add(t);
        }
        tag.m_128365_("Isles", list);
        return tag;
    }

    public static SeaIslands load(CompoundTag tag) {
        SeaIslands data = new SeaIslands();
        ListTag list = tag.m_128437_("Isles", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Isle isle;
            try {
                // An isle name that no longer matches an enum constant is skipped, not fatal, so
                // the rest of the save still loads.
                isle = Isle.valueOf(t.m_128461_("Isle"));
            } catch (IllegalArgumentException unknown) {
                continue;
            }
            if (t.m_128441_("Bell")) data.bells.put(isle, BlockPos.m_122022_(t.m_128454_("Bell")));
            if (t.m_128441_("Holder")) {
                data.holder.put(isle, t.m_128461_("Holder"));
                data.holdUntil.put(isle, t.m_128454_("Until"));
                data.paidAt.put(isle, t.m_128454_("Paid"));
            }
        }
        return data;
    }

}
