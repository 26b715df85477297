package com.velvarix.sea;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.combat.DeathTracker;
import com.velvarix.combat.IsleBooks;
import com.velvarix.combat.Realm;
import com.velvarix.combat.Reinforced;
import com.velvarix.economy.Premium;
import com.velvarix.entity.tide.TideKind;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.feed.FeedKind;
import com.velvarix.island.IslandKits;
import com.velvarix.island.SeaIslandEdits;
import com.velvarix.location.Isles;
import com.velvarix.location.PasteJobs;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CSeaDrop;
import com.velvarix.net.s2c.S2CSeaState;
import com.velvarix.registry.FCEntities;
import com.velvarix.server.ChunkWarm;
import com.velvarix.server.db.Stats;
import com.velvarix.social.ClanRewards;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Secret cache drops on the open sea.
 * <p>
 * A cache lands on one of the raid islands and is announced to everyone. A player who
 * opens it has to hold it through several waves of tidespawn to claim the loot. An
 * unclaimed cache sinks when its time runs out, and the spot rests for a while.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SeaDrops extends SavedData {

    private static final String NAME = "velvarix_sea_drops";
    public static final double CAPTURE_REACH = 22.0;
    /** how many waves a cache owner has to survive. */
    public static final int WAVES = 3;
    /** ticks of smoke before the first / between waves. */
    private static final int BREAK_TICKS = 120;
    private static final double LEASH = 40.0;
    /** ticks into a wave after which its mobs start glowing. */
    private static final int REVEAL_TICKS = 500;
    /** ticks the capturer may be away from the cache before the capture drops. */
    private static final int CAPTURE_GRACE_TICKS = 400;

    /** when each spot comes back from its rest. */
    private final Map<SeaSpot, Long> restUntil = new EnumMap<>(SeaSpot.class);
    /** the block pos of every spot's cache. */
    private final Map<SeaSpot, BlockPos> caches = new EnumMap<>(SeaSpot.class);
    /** when a spot last had a cache, so landings rotate instead of repeating. */
    private final Map<SeaSpot, Long> lastUsed = new EnumMap<>(SeaSpot.class);

    private SeaSpot active;
    private long activeUntil;
    private long nextAt = -1L;
    /** a spot picked for landing, held until its island is pasted and loaded. */
    private SeaSpot landing;
    private long landingSince;

    private UUID capturer;
    private String capturerName = "";
    private int captureTicks;
    private int captureAway;
    /** the configured capture duration, in ticks. */
    public static int captureTicks() {
        return FCConfig.COMMON.dropCaptureSeconds.get() * 20;
    }
    /** waves cleared so far, and the one in progress. */
    private int wave;
    /** fighting the current wave if true, in the break before the next one if false. */
    private boolean fighting;
    private int phaseTicks;
    /** how many mobs the current wave opened with. */
    private int waveTotal;
    /** the mobs of the current wave. */
    private final Set<UUID> waveMobs = new HashSet<>();
    private float waveMaxHp;
    /** the wave left standing, 0 to 1, sent to clients for the health bar. */
    private float waveHp;
    private float sentHp = -1f;
    /** tag put on every wave mob. */
    public static final String CAPTURE_TAG = "velvarix_capture_wave";

    public static SeaDrops get(ServerLevel sea) {
        return sea.m_8895_().m_164861_(SeaDrops::load, SeaDrops::new, NAME);
    }

    public static SeaDrops get(MinecraftServer server) {
        ServerLevel sea = OpenSea.level(server);
        return sea == null ? null : get(sea);
    }

    @Nullable
    public SeaSpot active() {
        return active;
    }

    @Nullable
    public BlockPos activeCache() {
        return active == null ? null : caches.get(active);
    }

    public long activeUntil() {
        return activeUntil;
    }

    /** 1 if the spot is live, 2 if it is resting, 0 if it is ready. */
    public int stateOf(SeaSpot spot, long now) {
        if (spot == active) {
            return 1;
        }
        Long rest = restUntil.get(spot);
        return rest != null && rest > now ? 2 : 0;
    }

    /** when whatever the spot is waiting on lifts, for the countdown. */
    public long untilOf(SeaSpot spot) {
        if (spot == active) {
            return activeUntil;
        }
        return restUntil.getOrDefault(spot, 0L);
    }

    public long nextAt() {
        return nextAt;
    }

    private static long minutes(int m) {
        return m * 60_000L;
    }

    /** delay before the first drop once the clock is set. */
    private static final int FIRST_DROP_DELAY_MS = 4 * 60_000;

    /**
     * Puts every raid island on the sea when the server comes up, not when the first cache
     * lands.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel sea = OpenSea.level(event.getServer());
        if (sea == null) {
            return;
        }
        long started = System.nanoTime();
        // apply the island edits before the caches are placed
        SeaIslandEdits.applyAll(event.getServer(), sea);
        SeaDrops drops = get(sea);
        drops.ensureAll(sea);
        VelvaRix.LOGGER.info("[VelvaRix] raid islands ready in {} ms", (System.nanoTime() - started) / 1_000_000L);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel sea = OpenSea.level(server);
        if (sea == null) {
            return;
        }
        SeaDrops drops = get(sea);
        // the capture is watched every tick
        if (drops.capturer != null) {
            drops.tickCapture(server, sea);
        }
        // the rest runs once a second
        if (server.m_129921_() % 20 != 3) {
            return;
        }
        drops.tick(server, sea);
    }

    /** holds the capturer on the cache, runs the waves, and drops the capture if they leave. */
    private void tickCapture(MinecraftServer server, ServerLevel sea) {
        BlockPos cache = active == null ? null : caches.get(active);
        ServerPlayer player = server.m_6846_().m_11259_(capturer);
        if (cache == null) {
            dropCapture(server, sea, null);
            return;
        }
        // stepping away starts a grace timer; the capture drops only when it runs out
        boolean present = player != null && OpenSea.at(player)
                && !player.m_5833_() && !DeathTracker.isHeld(player)
                && Math.hypot(player.m_20185_() - cache.m_123341_() - 0.5, player.m_20189_() - cache.m_123343_() - 0.5) <= 30.0
                && Math.abs(player.m_20186_() - cache.m_123342_()) <= 30.0;
        if (!present) {
            // A player who is offline drops the capture at once instead of waiting out the grace;
            // CAPTURE_GRACE_TICKS is 400 ticks, about twenty seconds of being away.
            if (++captureAway > CAPTURE_GRACE_TICKS || player == null) {
                dropCapture(server, sea, player);
            } else if (captureAway % 20 == 1) {
                // Remaining seconds rounded up: with captureAway at 1 this shows (400 - 1 + 19) /
                // 20 = 20, and the message repeats once a second since it fires when captureAway %
                // 20 == 1.
                player.m_5661_(Component.m_237110_("message.velvarix.capture_come_back",
                        (CAPTURE_GRACE_TICKS - captureAway + 19) / 20).m_130940_(ChatFormatting.RED), true);
            }
            return;
        }
        // Time spent away is forgotten as soon as the player is back, so grace is not cumulative;
        // captureTicks and phaseTicks advance only while present, so breaks and waves pause while
        // the capturer is away.
        captureAway = 0;
        captureTicks++;
        phaseTicks++;
        // the smoke grows with the progress
        if (captureTicks % 10 == 0) {
            smoke(sea, cache, progress());
        }
        if (!fighting) {
            // the break before the next wave
            if (phaseTicks >= BREAK_TICKS) {
                wave++;
                fighting = true;
                phaseTicks = 0;
                spawnWave(sea, cache, player);
                broadcastState(server);
            } else if (phaseTicks % 20 == 0) {
                broadcastState(server);
            }
            return;
        }
        // the wave is checked every five ticks
        if (phaseTicks % 5 != 0) {
            return;
        }
        // The size before pruning lets a kill or removal force a state push below even if health
        // barely moved.
        int before = waveMobs.size();
        pruneWave(sea, cache);
        // Since the wave is checked only when phaseTicks is a multiple of 5, REVEAL_TICKS must
        // stay a multiple of 5 or it is never hit.
        if (phaseTicks == REVEAL_TICKS) {
            // a wave that drags on starts glowing, so stragglers can be found
            revealWave(sea);
        }
        if (waveMobs.isEmpty()) {
            waveHp = 0;
            waveCleared(server, sea, cache, player);
            return;
        }
        waveHp = waveHealth(sea);
        // sent as it changes, not on a slow pulse, or the bar staircases and lags the fight
        if (waveMobs.size() != before || Math.abs(waveHp - sentHp) > 0.015f || phaseTicks % 40 == 0) {
            sentHp = waveHp;
            broadcastState(server);
        }
    }

    /** fraction of the whole raid cleared, weighting the part of a wave already worn down. */
    private float progress() {
        if (capturer == null) {
            return 0;
        }
        // Completed waves: while fighting, the wave counter already includes the current wave, so
        // it is taken off; during a break every counted wave is finished.
        float done = Math.max(0, wave - (fighting ? 1 : 0));
        // damage to the current wave counts in proportion, so the bar moves from the first hit
        if (fighting && waveTotal > 0) {
            // Example: in wave 2 with waveHp 0.25, done is 1 + 0.75 = 1.75, giving progress 1.75 /
            // 3, about 0.58.
            done += 1f - Mth.m_14036_(waveHp, 0, 1);
        }
        return Mth.m_14036_(done / (float) WAVES, 0, 1);
    }

    /** fresh capture, nothing owned. */
    private void resetCapture() {
        this.capturer = null;
        this.capturerName = "";
        this.captureTicks = 0;
        this.captureAway = 0;
        this.wave = 0;
        this.fighting = false;
        this.phaseTicks = 0;
        this.waveMobs.clear();
        this.waveTotal = 0;
    }

    /** the health the wave has left, as a fraction of what it spawned with. */
    private float waveHealth(ServerLevel sea) {
        // Guards the division below; waveMaxHp is zero before any wave has spawned.
        if (waveMaxHp <= 0) {
            return 0;
        }
        float left = 0;
        for (UUID id : waveMobs) {
            // Mobs not loaded or dead add nothing, so an unloaded mob reads as lost health until
            // pruneWave runs.
            if (sea.m_8791_(id) instanceof LivingEntity mob && mob.m_6084_()) {
                left += mob.m_21223_();
            }
        }
        return Mth.m_14036_(left / waveMaxHp, 0, 1);
    }

    /** the last of this wave is down. the next comes after a break, or the cache is claimed. */
    private void waveCleared(MinecraftServer server, ServerLevel sea, BlockPos cache, ServerPlayer player) {
        this.fighting = false;
        this.phaseTicks = 0;
        // The wave counter is bumped when its wave spawns, so reaching WAVES here means the final
        // wave is down.
        if (wave >= WAVES) {
            SeaSpot spot = active;
            // The spot is kept before the reset; claim then clears active and puts the spot to
            // rest itself.
            resetCapture();
            claim(player, spot, cache);
            return;
        }
        sea.m_5594_(null, cache, SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7f, 1.3f);
        for (ServerPlayer near : sea.m_8795_(p -> p.m_20275_(cache.m_123341_(), cache.m_123342_(), cache.m_123343_()) < 48 * 48)) {
            near.m_5661_(Component.m_237110_("message.velvarix.capture_wave_cleared", wave, WAVES)
                    .m_130940_(ChatFormatting.GREEN), true);
        }
        broadcastState(server);
    }

    /**
     * Spawns the next wave of tidespawn around the cache, drawn from the spot's tier and
     * scaled by the wave and the tier, all targeting the capturer.
     */
    private void spawnWave(ServerLevel sea, BlockPos cache, ServerPlayer capturer) {
        waveMobs.clear();
        SeaSpot spot = this.active;
        if (spot == null) {
            return;
        }
        int tier = spot.tier();
        // Example: a tier 2 spot's third wave has 2 + 2 + 3 = 7 mobs.
        int size = 2 + tier + wave;
        TideKind[] kinds = TideKind.poolFor(tier);
        if (kinds.length == 0) {
            return;
        }
        // tougher by the wave, and up again by the spot's tier
        float scale = 1f + (wave - 1) * 0.12f + (tier - 1) * 0.08f;
        float hpMul = 1.3f + tier * 0.3f + (wave - 1) * 0.25f;
        float dmgMul = 1f + tier * 0.12f + (wave - 1) * 0.1f;
        float flatArmour = Math.min(0.3f, 0.05f + tier * 0.05f + (wave - 1) * 0.03f);
        // brutes lead the later waves on the higher tiers
        int bruteCount = wave == WAVES ? Math.max(0, tier - 1) : (wave == WAVES - 1 && tier >= 3 ? 1 : 0);
        waveMaxHp = 0;
        for (int i = 0; i < size; i++) {
            TideKind kind = i < bruteCount ? TideKind.BRUTE : kinds[sea.f_46441_.m_188503_(kinds.length)];
            // a dry, non-icy spot in a ring around the cache, falling back to right beside it
            BlockPos at = null;
            // Up to eight tries in a ring 6 to 10 blocks out; a try counts only if the surface is
            // within 8 blocks of the cache height, has no fluid under it, and the ground is not
            // icy.
            for (int attempt = 0; attempt < 8 && at == null; attempt++) {
                double a = sea.f_46441_.m_188500_() * Math.PI * 2;
                double r = 6 + sea.f_46441_.m_188500_() * 4;
                int x = (int) Math.round(cache.m_123341_() + Math.cos(a) * r);
                int z = (int) Math.round(cache.m_123343_() + Math.sin(a) * r);
                BlockPos surface = sea.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        new BlockPos(x, cache.m_123342_(), z));
                if (Math.abs(surface.m_123342_() - cache.m_123342_()) <= 8
                        && sea.m_6425_(surface.m_7495_()).m_76178_() && !TidespawnEntity.icy(sea.m_8055_(surface.m_7495_()))) {
                    at = surface;
                }
            }
            if (at == null) {
                // Fallback: a random offset of -2 to 2 on x and z, one block above the cache
                // height, with no ground check.
                at = cache.m_7918_(sea.f_46441_.m_188503_(5) - 2, 1, sea.f_46441_.m_188503_(5) - 2);
            }
            TidespawnEntity mob = FCEntities.TIDESPAWN.get().m_20615_(sea);
            if (mob == null) {
                // Leaves the wave short: mobs already spawned are kept and waveTotal below counts
                // only them.
                return;
            }
            mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, sea.f_46441_.m_188501_() * 360f, 0f);
            mob.setKind(kind, scale);
            // finalizeSpawn runs before empower so the multipliers apply to the kind's finished
            // stats, and max health is read after both.
            mob.m_6518_(sea, sea.m_6436_(at), MobSpawnType.EVENT, null, null);
            mob.empower(hpMul, dmgMul, flatArmour);
            waveMaxHp += mob.m_21233_();
            // The tag is added before the mob joins the level, so join-time checks can see it.
            mob.m_20049_(CAPTURE_TAG);
            sea.m_7967_(mob);
            // Target is set after adding to the world; the capturer here is the player checked
            // present this tick.
            mob.m_6710_(capturer);
            waveMobs.add(mob.m_20148_());
            sea.m_8767_(ParticleTypes.f_235900_, at.m_123341_() + 0.5, at.m_123342_() + 0.4, at.m_123343_() + 0.5, 10, 0.3, 0.2, 0.3, 0.02);
        }
        // Taken from the set rather than size, so it matches the mobs actually spawned.
        waveTotal = waveMobs.size();
        waveHp = 1f;
        sentHp = 1f;
        sea.m_5594_(null, cache, SoundEvents.f_215740_, SoundSource.HOSTILE, 0.9f, 0.6f);
        for (ServerPlayer near : sea.m_8795_(p -> p.m_20275_(cache.m_123341_(), cache.m_123342_(), cache.m_123343_()) < 48 * 48)) {
            near.m_5661_(Component.m_237110_("message.velvarix.capture_wave", wave, WAVES, Units.count(waveTotal, "mob"))
                    .m_130940_(ChatFormatting.RED), true);
        }
    }

    /** a dry bit of ground near the cache for a wave mob to be sent back to. */
    @Nullable
    private static BlockPos groundNear(ServerLevel sea, BlockPos cache) {
        // Ten tries in a ring 4 to 8 blocks out, within 6 blocks of cache height and with no fluid
        // underfoot; unlike the spawn ring, ice is allowed. Null leaves the stray where it is.
        for (int i = 0; i < 10; i++) {
            double a = sea.f_46441_.m_188500_() * Math.PI * 2;
            double r = 4 + sea.f_46441_.m_188500_() * 4;
            int x = (int) Math.round(cache.m_123341_() + Math.cos(a) * r);
            int z = (int) Math.round(cache.m_123343_() + Math.sin(a) * r);
            BlockPos surface = sea.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, cache.m_123342_(), z));
            if (Math.abs(surface.m_123342_() - cache.m_123342_()) <= 6 && sea.m_6425_(surface.m_7495_()).m_76178_()) {
                return surface;
            }
        }
        return null;
    }

    /**
     * Drops wave mobs that died or are gone, removes those that went very far or fell too
     * low, and sends strays back near the cache.
     */
    private void pruneWave(ServerLevel sea, BlockPos cache) {
        Iterator<UUID> it = waveMobs.iterator();
        while (it.hasNext()) {
            Entity mob = sea.m_8791_(it.next());
            if (mob == null || !mob.m_6084_()) {
                it.remove();
                continue;
            }
            // far off or sunk deep: taken out of the world and out of the count
            if (mob.m_20275_(cache.m_123341_() + 0.5, cache.m_123342_(), cache.m_123343_() + 0.5) > 1600
                    || mob.m_20186_() < 50) {
                mob.m_146870_();
                it.remove();
                continue;
            }
            // strayed off the island or below it: sent back to a clear bit of ground to keep fighting from
            double flat = Math.hypot(mob.m_20185_() - cache.m_123341_() - 0.5, mob.m_20189_() - cache.m_123343_() - 0.5);
            // Strays are brought back beyond 18 horizontal blocks (LEASH - 22) or more than 5
            // blocks under the cache, well inside the 40 block removal line.
            if (mob.m_20186_() < cache.m_123342_() - 5 || flat > LEASH - 22) {
                BlockPos back = groundNear(sea, cache);
                if (back != null) {
                    mob.m_6021_(back.m_123341_() + 0.5, back.m_123342_(), back.m_123343_() + 0.5);
                    sea.m_8767_(ParticleTypes.f_235900_, back.m_123341_() + 0.5, back.m_123342_() + 0.4,
                            back.m_123343_() + 0.5, 8, 0.3, 0.2, 0.3, 0.02);
                }
            }
        }
    }

    /** makes the wave glow, so the remaining mobs can be found. */
    private void revealWave(ServerLevel sea) {
        for (UUID id : waveMobs) {
            if (sea.m_8791_(id) instanceof LivingEntity mob) {
                // Glowing for 12000 ticks, ten minutes, with no particles or icon.
                mob.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 12000, 0, false, false));
            }
        }
    }

    /** takes the wave out of the world with the capture: dropped, or the cache sunk. */
    private void clearWave(ServerLevel sea) {
        // sea may be null; the tracked set is cleared either way, so stale ids never carry into a
        // later capture.
        if (sea != null) {
            for (UUID id : waveMobs) {
                Entity mob = sea.m_8791_(id);
                if (mob != null) {
                    mob.m_146870_();
                }
            }
        }
        waveMobs.clear();
        waveTotal = 0;
    }

    /** smoke and a ring of sparks over the cache, growing with the progress. */
    private void smoke(ServerLevel sea, BlockPos cache, float progress) {
        double x = cache.m_123341_() + 0.5;
        double y = cache.m_123342_() + 1.0;
        double z = cache.m_123343_() + 0.5;
        sea.m_8767_(ParticleTypes.f_123778_, x, y, z, 2, 0.25, 0.1, 0.25, 0.02);
        sea.m_8767_(ParticleTypes.f_123762_, x, y - 0.4, z, 3, 0.4, 0.2, 0.4, 0.01);
        if (progress > 0.5f) {
            sea.m_8767_(ParticleTypes.f_123744_, x, y - 0.5, z, 1, 0.3, 0.1, 0.3, 0.01);
        }
        // a ring of sparks that turns and fills out with the progress
        int sparks = 1 + Math.round(progress * 5);
        double twist = progress * Math.PI * 12;
        for (int i = 0; i < sparks; i++) {
            double a = twist + i * Math.PI * 2 / sparks;
            sea.m_8767_(ParticleTypes.f_123810_, x + Math.cos(a) * 1.4, y - 0.2, z + Math.sin(a) * 1.4,
                    1, 0.0, 0.05, 0.0, 0.0);
        }
    }

    /** ends a capture the capturer abandoned: left, died, or the cache is gone. */
    private void dropCapture(MinecraftServer server, ServerLevel sea, @Nullable ServerPlayer player) {
        if (capturer == null) {
            return;
        }
        // The name is read before resetCapture blanks capturerName.
        Component who = Component.m_237113_(capturerName).m_130940_(ChatFormatting.WHITE);
        clearWave(sea);
        resetCapture();
        if (player != null) {
            player.m_5661_(Component.m_237115_("message.velvarix.cache_interrupted")
                    .m_130940_(ChatFormatting.RED), true);
        }
        // With no active cache nothing is announced to others; the state is still pushed.
        if (active != null) {
            for (ServerPlayer other : server.m_6846_().m_11314_()) {
                if (other == player) {
                    continue;
                }
                FeedKind.DROP.send(other, Component.m_237110_("feed.velvarix.capture_dropped",
                        who, Component.m_237115_(active.nameKey()).m_130940_(ChatFormatting.WHITE)));
            }
        }
        broadcastState(server);
    }

    /** whether this mob belongs to the wave of the capture in progress. */
    public boolean owns(UUID mob) {
        // Mobs in the set after a capture ends are not owned, since capturer is checked first.
        return capturer != null && waveMobs.contains(mob);
    }

    /** whether someone is capturing the cache. */
    public boolean capturing() {
        return capturer != null;
    }

    private void tick(MinecraftServer server, ServerLevel sea) {
        long now = System.currentTimeMillis();
        // Runs once a second from onServerTick; times here are wall-clock milliseconds, so they
        // keep running while the server is down and are saved as such.
        int online = server.m_6846_().m_11309_();

        if (active != null) {
            // the countdown is held while it is being taken, so a cache can never lapse out
            // from under the capture
            if (capturer != null && activeUntil - now < 120_000) {
                activeUntil = now + 120_000;
                m_77762_();
                broadcastState(server);
            }
            if (now >= activeUntil) {
                // hold the expired cache for a bounded grace while its chunks are not ready,
                // then sink it either way
                BlockPos cache = caches.get(active);
                // Up to 30 extra seconds past expiry waiting for the cache chunks; after that the
                // cache sinks regardless.
                if (cache != null && !ChunkWarm.ready(sea, cache)
                        && now < activeUntil + 30_000) {
                    return;
                }
                sink(server, sea);
                return;
            }
            // a beam of particles up from the cache every other second
            if (server.m_129921_() % 40 == 3) {
                beam(sea, active);
            }
            return;
        }

        // a clock that was never set is set now, not left to mean "due yesterday"
        if (nextAt < 0) {
            nextAt = now + FIRST_DROP_DELAY_MS;
            m_77762_();
            return;
        }
        if (online < FCConfig.COMMON.dropMinPlayers.get()) {
            // hold the clock rather than let a drop land on an empty server
            if (nextAt < now + 60_000) {
                nextAt = now + 60_000;
                m_77762_();
            }
            return;
        }
        if (now < nextAt) {
            return;
        }

        // commit to a spot the first time it is due, then wait until its island is pasted
        // and loaded, for at most thirty seconds
        SeaSpot spot = landing != null ? landing : choose(now, sea.f_46441_);
        if (spot == null) {
            // Every spot resting: try again in a minute.
            nextAt = now + 60_000;
            m_77762_();
            return;
        }
        // The chosen spot is kept across passes so a later pass does not pick a different one
        // while waiting.
        if (landing == null) {
            landing = spot;
            landingSince = now;
        }

        // only this island's paste job and the chunks around its cache are waited on
        BlockPos probe = caches.get(spot) != null ? caches.get(spot) : spot.centre();
        boolean pasting = PasteJobs.busy(SeaIslandEdits.kit(spot));
        boolean loaded = ChunkWarm.ready(sea, probe, 4);
        // After 30 seconds the landing goes ahead even if pasting or loading is unfinished;
        // ensureBuilt then finishes the paste.
        if ((pasting || !loaded) && now < landingSince + 30_000) {
            return;
        }
        landing = null;

        land(server, sea, spot, now);
    }

    @Nullable
    private SeaSpot choose(long now, RandomSource random) {
        List<SeaSpot> ready = new ArrayList<>();
        for (SeaSpot spot : SeaSpot.values()) {
            Long rest = restUntil.get(spot);
            if (rest == null || rest <= now) {
                ready.add(spot);
            }
        }
        if (ready.isEmpty()) {
            return null;
        }
        // bias toward the spots it has not hit in a while, among the available
        ready.sort((a, b) -> Long.compare(lastUsed.getOrDefault(a, 0L), lastUsed.getOrDefault(b, 0L)));
        int pool = Math.min(ready.size(), 3);
        return ready.get(random.m_188503_(pool));
    }

    /** lands a cache right now, sinking the current one first. */
    public boolean force(MinecraftServer server, @Nullable SeaSpot spot) {
        ServerLevel sea = OpenSea.level(server);
        if (sea == null) {
            return false;
        }
        if (active != null) {
            sink(server, sea);
        }
        // A null spot falls back to choose; if every spot is resting, nothing lands and false is
        // returned.
        land(server, sea, spot == null ? choose(System.currentTimeMillis(), sea.f_46441_) : spot, System.currentTimeMillis());
        return active != null;
    }

    private void land(MinecraftServer server, ServerLevel sea, @Nullable SeaSpot spot, long now) {
        if (spot == null) {
            return;
        }
        // Always finishes any running paste for this spot so the cache position is final.
        BlockPos cache = ensureBuilt(sea, spot);
        // load the chunk before the chest is set
        sea.m_46865_(cache);
        sea.m_7731_(cache, Blocks.f_50087_.m_49966_(), 3);
        active = spot;
        // Lifetime is configured in minutes; nextAt is not moved here, only when the cache sinks
        // or is claimed.
        activeUntil = now + minutes(FCConfig.COMMON.dropLifetimeMinutes.get());
        lastUsed.put(spot, now);
        m_77762_();
        VelvaRix.LOGGER.info("[VelvaRix] secret drop landed on {} at {}", spot.id(), cache);

        Component name = Component.m_237115_(spot.nameKey());
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            FCNetwork.toPlayer(player, new S2CSeaDrop(spot, activeUntil, cache));
            player.m_6330_(SoundEvents.f_11699_, SoundSource.PLAYERS, 0.9f, 0.6f);
            FeedKind.DROP.send(player, Component.m_237110_("feed.velvarix.drop_pvp",
                    name.m_6881_().m_130940_(ChatFormatting.WHITE), 40,
                    FCConfig.COMMON.dropLifetimeMinutes.get()));
        }
        broadcastState(server);
        flare(sea, cache);
    }

    /** ends the active cache: removes its chest, rests the spot and schedules the next drop. */
    private void sink(MinecraftServer server, ServerLevel sea) {
        // Callers only call this with an active spot; a null active would put a null key into the
        // EnumMap.
        SeaSpot spot = active;
        BlockPos cache = caches.get(spot);
        if (cache != null) {
            // load the chunk first, so the chest can be removed
            sea.m_46865_(cache);
            if (sea.m_8055_(cache).m_60713_(Blocks.f_50087_)) {
                sea.m_7731_(cache, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        active = null;
        // Rest and next drop are measured from now, so a forced early sink also moves the
        // schedule.
        restUntil.put(spot, System.currentTimeMillis() + minutes(FCConfig.COMMON.dropSpotCooldownMinutes.get()));
        nextAt = System.currentTimeMillis() + minutes(FCConfig.COMMON.dropIntervalMinutes.get());
        m_77762_();
        clearWave(sea);
        // the drop sank out from under the owner, so the chest is theirs no longer to take
        resetCapture();

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            FeedKind.DROP.send(player, Component.m_237110_("feed.velvarix.drop_sunk",
                    Component.m_237115_(spot.nameKey()).m_130940_(ChatFormatting.WHITE)));
        }
        broadcastState(server);
    }

    /**
     * The cache position on this spot, raising an island first if the spot has none yet.
     * <p>
     * A remembered position is reused while it still stands on ground above sea level. An
     * island built from a kit is searched for its own cache spot instead of being raised.
     */
    private BlockPos ensureBuilt(ServerLevel sea, SeaSpot spot) {
        return ensureBuilt(sea, spot, true);
    }

    /**
     * @param forceToThisTick whether a paste job still running for the island is finished
     *     right away; if false, the remembered position is returned without waiting.
     */
    private BlockPos ensureBuilt(ServerLevel sea, SeaSpot spot, boolean forceToThisTick) {
        String kit = SeaIslandEdits.kit(spot);
        if (PasteJobs.busy(kit)) {
            // At startup a busy paste is not waited on; whatever position is remembered, possibly
            // null, is returned.
            if (!forceToThisTick) {
                return caches.get(spot);
            }
            PasteJobs.finishNow(kit);
        }

        BlockPos known = caches.get(spot);
        if (known != null) {
            sea.m_46865_(known);
            // A remembered spot is reused only above sea level (62) with a non-air block under it.
            boolean held = known.m_123342_() > 62 && !sea.m_8055_(known.m_7495_()).m_60795_();
            if (held) {
                return known;
            }
            // a cache at or below sea level on a kit island is searched for again
            if (known.m_123342_() <= 62 && IslandKits.has(kit)) {
                rebase(sea, spot);
                return caches.get(spot);
            }
        }

        // a kit island carries its own cache spot
        if (IslandKits.has(kit)) {
            rebase(sea, spot);
            return caches.get(spot);
        }

        long startedAt = System.nanoTime();
        BlockPos base = spot.centre();
        // The seed mixes the packed centre position with a fixed constant so each spot raises the
        // same island every time.
        BlockPos top = Isles.raise(sea, base, 62, spot.style(), base.m_121878_() ^ 0x5EA5EA5EL);

        BlockPos cache = top.m_7918_(1, 1, 0);
        // fill up to three blocks under the chest, so it cannot hang over an air gap or water
        for (int fill = 0; fill < 3; fill++) {
            BlockPos pack = cache.m_7495_();
            BlockState held = sea.m_8055_(pack);
            // Stops at the first solid, fluid-free block; otherwise subsoil replaces air or water,
            // up to three times.
            if (!held.m_60795_() && held.m_60819_().m_76178_()) {
                break;
            }
            sea.m_7731_(pack, spot.style().isle().subsoil().m_49966_(), 3);
        }

        // remembered, so it is found again after a server restart
        caches.put(spot, cache);
        m_77762_();
        VelvaRix.LOGGER.info("[VelvaRix] raised raid island {} at {} in {} ms",
                spot.id(), base, (System.nanoTime() - startedAt) / 1_000_000L);
        return cache;
    }

    public BlockPos cacheOf(SeaSpot spot) {
        return caches.get(spot);
    }

    /**
     * Finds a new cache position for this spot: the kit's altar if there is one, otherwise
     * the nearest dry ground above sea level within 48 blocks of the spot centre. If the
     * spot is live, the chest is moved there.
     */
    public void rebase(ServerLevel sea, SeaSpot spot) {
        // Removed first so a failed search never keeps the old position; the old one is used only
        // to clear the old chest.
        BlockPos was = caches.remove(spot);
        BlockPos base = spot.centre();
        BlockPos found = kitCache(sea, spot);
        if (found == null) {
            // load the chunks the search below walks over
            for (int cx = (base.m_123341_() - 48) >> 4; cx <= (base.m_123341_() + 48) >> 4; cx++) {
                for (int cz = (base.m_123343_() - 48) >> 4; cz <= (base.m_123343_() + 48) >> 4; cz++) {
                    sea.m_6325_(cx, cz);
                }
            }
        }
        // Walks square rings outward, visiting only cells on the current ring, so the nearest ring
        // with a match wins.
        for (int radius = 0; radius <= 48 && found == null; radius++) {
            for (int dx = -radius; dx <= radius && found == null; dx++) {
                for (int dz = -radius; dz <= radius && found == null; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    BlockPos top = sea.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.m_7918_(dx, 0, dz));
                    BlockState under = sea.m_8055_(top.m_7495_());
                    // solid, dry ground with air above it, above sea level
                    if (top.m_123342_() > 62 && under.m_60819_().m_76178_() && !under.m_60795_()
                            && sea.m_8055_(top).m_60795_()) {
                        found = top;
                    }
                }
            }
        }
        if (found == null) {
            // nothing found: take the top of the centre column, but never at or below sea level
            found = sea.m_5452_(Heightmap.Types.MOTION_BLOCKING, base).m_7494_();
            if (found.m_123342_() <= 62) {
                // Last resort: y 64, just above sea level, with no check for ground.
                found = new BlockPos(base.m_123341_(), 64, base.m_123343_());
            }
        }
        caches.put(spot, found);
        m_77762_();

        // only a live spot gets its chest moved
        if (spot == active) {
            // The old chest is removed only if it is a chest and differs from the new spot.
            if (was != null && !was.equals(found) && sea.m_8055_(was).m_60713_(Blocks.f_50087_)) {
                sea.m_7731_(was, Blocks.f_50016_.m_49966_(), 3);
            }
            sea.m_7731_(found, Blocks.f_50087_.m_49966_(), 3);
        }
    }

    /**
     * The cache spot recorded in the island's kit, as an offset from the spot centre and
     * sea level.
     * @return the first free block with dry ground under it, up to three above the altar,
     *     or null if the kit has no altar or none fits.
     */
    @Nullable
    private static BlockPos kitCache(ServerLevel sea, SeaSpot spot) {
        IslandKits.Info info = IslandKits.info(SeaIslandEdits.kit(spot));
        int[] altar = info == null ? null : info.altar();
        if (altar == null) {
            return null;
        }
        // Altar offsets are relative to the spot centre on x and z and to sea level 62 on y.
        BlockPos at = new BlockPos(
                spot.centre().m_123341_() + altar[0],
                62 + altar[1],
                spot.centre().m_123343_() + altar[2]);
        sea.m_46865_(at);
        // walk up off the altar to the first free block
        for (int up = 0; up <= 3; up++) {
            BlockPos p = at.m_6630_(up);
            BlockState under = sea.m_8055_(p.m_7495_());
            if (sea.m_8055_(p).m_60795_() && !under.m_60795_() && under.m_60819_().m_76178_()) {
                return p;
            }
        }
        return null;
    }

    /** every raid isle, at the moment the server comes up, so the first cache is never late. */
    public void ensureAll(ServerLevel sea) {
        for (SeaSpot spot : SeaSpot.values()) {
            // Passing false never blocks startup on a running paste.
            ensureBuilt(sea, spot, false);
        }
    }

    /** straight up out of the cache, sent to every player on the sea. */
    private void beam(ServerLevel sea, SeaSpot spot) {
        BlockPos cache = caches.get(spot);
        if (cache == null) {
            return;
        }
        double x = cache.m_123341_() + 0.5;
        double z = cache.m_123343_() + 0.5;
        for (ServerPlayer player : sea.m_6907_()) {
            // a column of particles up from the cache
            for (int h = 0; h < 14; h++) {
                // Fourteen particles spaced 4 blocks apart, from 1.5 to 53.5 above the cache, plus
                // one at 58; forced so they show from far off.
                sea.m_8624_(player, ParticleTypes.f_123810_, true, x, cache.m_123342_() + 1.5 + h * 4.0,
                        z, 2, 0.15, 1.6, 0.15, 0.0);
            }
            // a single particle at the top
            sea.m_8624_(player, ParticleTypes.f_123747_, true, x, cache.m_123342_() + 58.0,
                    z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /** one coloured firework over the cache when it lands. */
    private static void flare(ServerLevel sea, BlockPos cache) {
        // only where entities are ticking
        if (!sea.m_143340_(cache)) {
            return;
        }
        ItemStack spent = new ItemStack(Items.f_42688_);
        CompoundTag explosions = spent.m_41698_("Fireworks");
        explosions.m_128344_("Flight", (byte) 3);
        ListTag list = new ListTag();
        CompoundTag star = new CompoundTag();
        star.m_128344_("Type", (byte) 1);   // large ball
        star.m_128385_("Colors", new int[] { 15910748, 7327965 });
        star.m_128385_("FadeColors", new int[] { 16777215 });
        star.m_128379_("Trail", true);
        list.add(star);
        explosions.m_128365_("Explosions", list);

        FireworkRocketEntity rocket = new FireworkRocketEntity(sea,
                cache.m_123341_() + 0.5, cache.m_123342_() + 1.0, cache.m_123343_() + 0.5, spent);
        sea.m_7967_(rocket);
    }

    /** fireworks loaded from disk on the open sea are not let back in. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only rockets reloaded from disk are cancelled, so a flare left in an unloaded chunk does
        // not come back later.
        if (!event.loadedFromDisk() || !(event.getEntity() instanceof FireworkRocketEntity)) {
            return;
        }
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(OpenSea.SEA)) {
            event.setCanceled(true);
        }
    }

    /**
     * Chests on the open sea are never opened. Using the live cache starts a capture
     * instead; any other chest only says it is empty.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !OpenSea.at(player)) {
            return;
        }
        if (!player.m_9236_().m_8055_(event.getPos()).m_60713_(Blocks.f_50087_)) {
            return;
        }
        // every hand is refused, but only the main hand acts
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        SeaDrops drops = get(player.m_284548_());
        SeaSpot spot = drops.active;
        BlockPos cache = spot == null ? null : drops.caches.get(spot);
        // only the live cache can be captured
        if (spot == null || cache == null || !cache.equals(event.getPos())) {
            player.m_5661_(Component.m_237115_("message.velvarix.cache_empty")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        if (drops.capturer != null) {
            // someone else is capturing it already
            if (!drops.capturer.equals(player.m_20148_())) {
                player.m_5661_(Component.m_237110_("message.velvarix.capture_busy",
                        Component.m_237113_(drops.capturerName)).m_130940_(ChatFormatting.RED), true);
            }
            return;
        }

        // a fresh capture, starting from the first wave
        drops.resetCapture();
        drops.capturer = player.m_20148_();
        drops.capturerName = player.m_36316_().getName();

        player.m_9236_().m_5594_(null, cache, SoundEvents.f_11748_, SoundSource.PLAYERS, 0.8f, 0.9f);
        player.m_5661_(Component.m_237110_("message.velvarix.capture_started", WAVES)
                .m_130940_(ChatFormatting.GOLD), true);

        Component who = player.m_5446_().m_6881_().m_130940_(ChatFormatting.WHITE);
        Component name = Component.m_237115_(spot.nameKey()).m_130940_(ChatFormatting.WHITE);
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            if (other == player) {
                continue;
            }
            FeedKind.DROP.send(other, Component.m_237110_("feed.velvarix.capture_started", who, name));
        }
        broadcastState(player.f_8924_);
    }

    /** the last wave is cleared: the capturer gets the loot and the spot goes to rest. */
    private void claim(ServerPlayer player, SeaSpot spot, BlockPos cache) {
        ServerLevel sea = player.m_284548_();
        List<ItemStack> haul = DropLoot.roll(sea.f_46441_, spot.tier());
        MutableComponent items = Component.m_237119_();
        for (ItemStack stack : haul) {
            // marked as sea loot before it is handed over
            ItemStack marked = SeaLoot.mark(stack);
            if (!items.m_7360_().isEmpty()) {
                items.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
            }
            items.m_7220_(marked.m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(marked.m_41613_() > 1 ? " ×" + marked.m_41613_() : "")
                            .m_130940_(ChatFormatting.GRAY));
            ItemHandlerHelper.giveItemToPlayer(player, marked);
        }

        // a chance at a reinforced armour piece, higher on far and high-tier spots
        float chance = spot.far() ? 0.6f : (spot.tier() >= 3 ? 0.4f : (spot.tier() == 2 ? 0.15f : 0f));
        if (sea.f_46441_.m_188501_() < chance) {
            ItemStack spoil = SeaLoot.mark(Realm.stamp(Reinforced.randomArmour(sea.f_46441_, 1), Realm.SEA));
            ItemHandlerHelper.giveItemToPlayer(player, spoil);
            items.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY)).m_7220_(spoil.m_41786_());
        }

        if (spot.far()) {
            // far spots always give a book, sometimes an overcap one
            ItemStack book = SeaLoot.mark(sea.f_46441_.m_188501_() < 0.15f
                    ? IsleBooks.overcap(sea.f_46441_) : IsleBooks.book(11, sea.f_46441_));
            ItemHandlerHelper.giveItemToPlayer(player, book);
            items.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY)).m_7220_(book.m_41786_());
        }
        long pearls = DropLoot.pearls(sea.f_46441_, spot.tier());
        // coins are paid at full rate, or one and a half times on far spots
        long coins = DropLoot.coins(sea.f_46441_, spot.tier()) * (spot.far() ? 3 : 2) / 2;
        Premium.grant(player.m_20148_(), pearls, "sea_drop", spot.id());
        FCCapabilities.get(player).addCoins(coins);
        Stats.increment(player, Stats.Key.DROPS_LOOTED);
        SeaIslands.captured(player, spot);
        // clan reward scales with the spot's tier
        ClanRewards.victory(player, 150 * Math.max(1, spot.tier()));
        FCCapabilities.sync(player);

        // the chest is removed, with particles and a sound where it stood
        sea.m_7731_(cache, Blocks.f_50016_.m_49966_(), 3);
        sea.m_8767_(ParticleTypes.f_123777_, cache.m_123341_() + 0.5, cache.m_123342_() + 0.3,
                cache.m_123343_() + 0.5, 40, 1.2, 0.1, 1.2, 0.01);
        sea.m_5594_(null, cache, SoundEvents.f_12275_, SoundSource.PLAYERS, 0.9f, 0.8f);
        sea.m_8767_(ParticleTypes.f_123767_, cache.m_123341_() + 0.5, cache.m_123342_() + 1.0,
                cache.m_123343_() + 0.5, 60, 0.6, 0.8, 0.6, 0.25);

        FeedKind.DROP.send(player, Component.m_237110_("feed.velvarix.cache_claimed",
                haul.size(), pearls, coins));
        player.m_213846_(Component.m_237110_("drop.velvarix.claim_list",
                items, Units.price(pearls, true), Units.price(coins, false))
                .m_130940_(ChatFormatting.GOLD));
        player.m_5661_(Component.m_237115_("message.velvarix.cache_unsecured")
                .m_130940_(ChatFormatting.GOLD), false);

        Component who = player.m_5446_().m_6881_().m_130940_(ChatFormatting.WHITE);
        Component name = Component.m_237115_(spot.nameKey()).m_130940_(ChatFormatting.WHITE);
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            if (other != player) {
                FeedKind.DROP.send(other, Component.m_237110_("feed.velvarix.cache_taken", who, name));
            }
        }

        // The same rest and schedule as sink, but without clearWave: the wave is already empty
        // when claiming.
        active = null;
        restUntil.put(spot, System.currentTimeMillis() + minutes(FCConfig.COMMON.dropSpotCooldownMinutes.get()));
        nextAt = System.currentTimeMillis() + minutes(FCConfig.COMMON.dropIntervalMinutes.get());
        m_77762_();
        broadcastState(player.f_8924_);
    }

    private S2CSeaState snapshot(MinecraftServer server) {
        long now = System.currentTimeMillis();
        int[] states = new int[SeaSpot.values().length];
        long[] untils = new long[states.length];
        for (SeaSpot spot : SeaSpot.values()) {
            states[spot.ordinal()] = stateOf(spot, now);
            untils[spot.ordinal()] = untilOf(spot);
        }
        BlockPos cache = active == null ? null : caches.get(active);
        // when the break before the next wave ends; zero outside a break
        long breakEndsAt = capturer == null || fighting ? 0L : now + (BREAK_TICKS - phaseTicks) * 50L;
        // Approximate, since captureTicks does not count time spent away.
        long startedAt = capturer == null ? 0L : now - captureTicks * 50L;
        return new S2CSeaState(states, untils, now, nextAt, cache, PvpRules.harbours(server),
                capturer == null ? "" : capturerName, progress(), breakEndsAt,
                new S2CSeaState.Capture(capturer == null ? 0 : wave, WAVES, fighting,
                        waveMobs.size(), waveTotal, startedAt, fighting ? waveHp : 0f));
    }

    public static void sendState(ServerPlayer player) {
        SeaDrops drops = get(player.f_8924_);
        if (drops == null) {
            return;
        }
        FCNetwork.toPlayer(player, drops.snapshot(player.f_8924_));
    }

    /** pushes the current state to every online player. */
    public static void broadcastState(MinecraftServer server) {
        SeaDrops drops = get(server);
        if (drops == null) {
            return;
        }
        S2CSeaState state = drops.snapshot(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            FCNetwork.toPlayer(player, state);
        }
    }

    public static SeaDrops load(CompoundTag tag) {
        SeaDrops data = new SeaDrops();
        for (SeaSpot spot : SeaSpot.values()) {
            // Keys are by spot id, but Active is stored by ordinal, so reordering SeaSpot changes
            // which spot is active after a load.
            if (tag.m_128441_("Rest_" + spot.id())) {
                data.restUntil.put(spot, tag.m_128454_("Rest_" + spot.id()));
            }
            if (tag.m_128441_("Used_" + spot.id())) {
                data.lastUsed.put(spot, tag.m_128454_("Used_" + spot.id()));
            }
            if (tag.m_128441_("Cache_" + spot.id())) {
                data.caches.put(spot, NbtUtils.m_129239_(tag.m_128469_("Cache_" + spot.id())));
            }
        }
        if (tag.m_128441_("Active")) {
            data.active = SeaSpot.byOrdinal(tag.m_128451_("Active"));
            // Capture state is not saved, so a restart mid-capture loads with no capturer and no
            // wave.
            data.activeUntil = tag.m_128454_("ActiveUntil");
        }
        // A missing NextAt reads as -1, which tick treats as unset and schedules four minutes out.
        data.nextAt = tag.m_128441_("NextAt") ? tag.m_128454_("NextAt") : -1L;
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        restUntil.forEach((spot, until) -> tag.m_128356_("Rest_" + spot.id(), until));
        lastUsed.forEach((spot, at) -> tag.m_128356_("Used_" + spot.id(), at));
        caches.forEach((spot, pos) -> tag.m_128365_("Cache_" + spot.id(), NbtUtils.m_129224_(pos)));
        if (active != null) {
            tag.m_128405_("Active", active.ordinal());
            tag.m_128356_("ActiveUntil", activeUntil);
        }
        tag.m_128356_("NextAt", nextAt);
        return tag;
    }
}
