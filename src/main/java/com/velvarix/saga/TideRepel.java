package com.velvarix.saga;

import com.velvarix.block.entity.MonsterNestBlockEntity;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.tide.Breed;
import com.velvarix.entity.tide.TideRegistry;
import com.velvarix.entity.tide.TideWardenEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.feed.FeedKind;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Isles;
import com.velvarix.location.ZoneStyle;
import com.velvarix.registry.FCEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The repel that stands between a cleared isle and its warden: first the
 * remaining mobs are cleared, then a trial chosen by the isle has to be won
 * before the warden wakes.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class TideRepel {

    /** Pause before each wave lands. */
    private static final long WAVE_DELAY_MS = 6_000L;

    /** How often the totems call more mobs while they stand. */
    private static final long TOTEM_CALL_MS = 25_000L;

    private static final long HARRY_MS = 30_000L;

    private static final double STRAY = 34.0;

    /** Where the repel stands. */
    public enum Stage {
        /** The mobs still left on the isle; the trial starts once they are gone. */
        MOP_UP,
        /** The trial itself. */
        WAVES
    }

    /** How the repel is fought, chosen by where it is. */
    public enum Trial {
        /** The plain tide: waves until they stop coming. */
        WAVES,
        /** Every wave has a leader; killing him ends the wave. */
        LEADERS,
        /** The same waves, with a deadline; missing it sends the wave again, larger. */
        TIMED,
        /** Totems are raised on the isle; the repel ends when all of them are broken. */
        TOTEMS,
        /** The repel ends after enough fish are caught on the isle. */
        OFFERING
    }

    private static final class State {
        Stage stage = Stage.MOP_UP;
        Trial trial = Trial.WAVES;
        int wave, waves, extra;
        long spawnAt, deadline;
        boolean spawned;
        /** The current wave's leader. */
        UUID leader;
        /** The standing totems. Empty until raised. */
        final List<BlockPos> totems = new ArrayList<>();
        int totemsTotal;
        /** Fish caught for the offering so far. */
        int offered;
        /** How many fish the offering needs. */
        int need;
        /** When the next group of mobs is called in. */
        long nextCall;
        /** Where the last wave landed. */
        BlockPos landing;
    }

    /**
     * Keyed by isle id and kept in memory only. The totems are what survives a restart, through
     * Totems.
     */
    private static final Map<ResourceLocation, State> STATES = new ConcurrentHashMap<>();

    private TideRepel() {}

    /** Which trial a region gets; plain waves when there is no region. */
    public static Trial trialOf(FishingLocation location) {
        if (location == null) return Trial.WAVES;
        return switch (location.order()) {
            // The trial depends only on the region's order number. Any order not listed here gets
            // plain waves.
            case 1, 5, 9, 101 -> Trial.LEADERS;
            case 2, 6, 100 -> Trial.OFFERING;
            case 3, 8, 11, 103 -> Trial.TIMED;
            case 4, 7, 10, 102 -> Trial.TOTEMS;
            default -> Trial.WAVES;
        };
    }

    /** Start the repel with the mop-up of the remaining mobs. */
    public static void begin(ServerLevel level, FishingLocation location) {
        // State is reused if present, so a second begin restarts the repel without losing the
        // totem list.
        State s = STATES.computeIfAbsent(location.id(), k -> new State());
        s.stage = Stage.MOP_UP;
        s.wave = 0;
        s.extra = 0;
        s.waves = waves(location);
        s.trial = trialOf(location);
        tell(level, location,
                Component.m_237115_("repel.velvarix.mop_up").m_130940_(ChatFormatting.GOLD));
    }

    /** Which phase the repel is in, or null if there is none. */
    public static Stage stage(ResourceLocation island) {
        State s = STATES.get(island);
        return s == null ? null : s.stage;
    }

    /** Which wave the tide is on. */
    public static int wave(ResourceLocation island) {
        State s = STATES.get(island);
        return s == null ? 0 : s.wave;
    }

    /** How many waves this isle sends before the warden wakes. */
    public static int waves(ResourceLocation island) {
        State s = STATES.get(island);
        return s == null ? 0 : s.waves;
    }

    /**
     * What the HUD needs, in one place so the client never has to know how a trial
     * is won: {trial, done, need, seconds left}. The meaning of the middle two
     * changes with the trial (wave N of M, totem X of Y, fish F of G), which is
     * kept here rather than worked out on the client.
     */
    public static int[] hud(ResourceLocation island) {
        State s = STATES.get(island);
        if (s == null) return new int[]{0, 0, 0, 0};
        return switch (s.trial) {
            case TOTEMS -> new int[]{s.trial.ordinal(), s.totemsTotal - s.totems.size(),
                    s.totemsTotal, 0};
            case OFFERING -> new int[]{s.trial.ordinal(), s.offered, s.need, 0};
            // The time left is shown only once the wave is on the ground; before that it reads 0.
            // Adding 999 before dividing rounds up, so 1,500 ms left shows as 2 and 1 ms left
            // shows as 1. The max keeps a passed deadline from showing a negative number.
            case TIMED -> new int[]{s.trial.ordinal(), s.wave, s.waves,
                    s.spawned
                            ? (int) Math.max(0, (s.deadline - System.currentTimeMillis() + 999) / 1000) : 0};
            default -> new int[]{s.trial.ordinal(), s.wave, s.waves, 0};
        };
    }

    /** Higher-tier isles send one more wave. */
    private static int waves(FishingLocation location) {
        return Threat.tier(location) >= 3 ? 3 : 2;
    }

    /** Drop the isle's repel state. */
    public static void forget(ResourceLocation island) {
        STATES.remove(island);
    }

    /**
     * Start the trial now. Everything the trial needs is made true first, through
     * the same entry points the normal route uses.
     *
     * Returns the name of the trial that was started.
     */
    public static String force(ServerLevel level, FishingLocation location) {
        Archipelago state = Archipelago.get(level);

        // A downed warden is reoccupied, then every camp is marked cleared.
        if (state.holding(location.id()).wardenDown()) state.reoccupy(location.id());
        int total = Threat.camps(location);
        // Camps are cleared one call at a time until the count is reached. An isle already fully
        // cleared makes no calls.
        for (int i = state.holding(location.id()).campsCleared(); i < total; i++) {
            state.clearCamp(location.id());
        }

        // Clear the mobs still around and skip the mop-up.
        retreat(level, location);
        // Calling begin resets the wave and extra counters and picks the trial. The lines after it
        // then skip the mop-up exactly as the normal route does.
        begin(level, location);
        State s = STATES.get(location.id());
        long now = System.currentTimeMillis();
        s.stage = Stage.WAVES;
        s.wave = 1;
        s.spawned = false;
        s.spawnAt = now + WAVE_DELAY_MS;
        startTrial(level, location, s, now);
        return s.trial.name();
    }

    /** Tick the repel of an isle whose camps are all cleared. */
    public static void advance(ServerLevel level, FishingLocation location) {
        Archipelago.Holding holding = Archipelago.get(level).holding(location.id());
        // A warden that is standing or already down ends the repel, and any totems still up are
        // removed so they do not outlive it.
        if (holding.wardenDown() || TideRegistry.warden(location.id()) != null) {
            // The warden is up or down already: the repel is over.
            State gone = STATES.remove(location.id());
            if (gone != null) clearTotems(level, gone);
            return;
        }
        // Nothing happens until every camp is cleared. The state, if any, is kept meanwhile.
        if (holding.campsCleared() < Threat.camps(location)) return;
        State s = STATES.get(location.id());
        // An isle whose camps were cleared without begin being called, for example after a restart
        // since the states live only in memory, starts its mop-up here.
        if (s == null) { begin(level, location); s = STATES.get(location.id()); }

        int alive = TideRegistry.mobs(location.id());
        long now = System.currentTimeMillis();

        if (s.stage == Stage.MOP_UP) {
            // Bring a handful of stragglers back to the players.
            if (alive > 0 && alive <= 6) regroup(level, location, s);
            if (alive > 0) return;
            s.stage = Stage.WAVES;
            s.wave = 1;
            s.spawned = false;
            s.spawnAt = now + WAVE_DELAY_MS;
            startTrial(level, location, s, now);
            return;
        }

        // Totems and offerings run their own tick; the rest are waves.
        switch (s.trial) {
            case TOTEMS -> { totems(level, location, s, now); return; }
            case OFFERING -> { offering(level, location, s, now, alive); return; }
            default -> { /* falls through to the waves below */ }
        }
        if (!s.spawned) {
            if (now < s.spawnAt) return;
            spawnWave(level, location, s);
            s.spawned = true;
            // The timed deadline grows with the wave number: wave 1 gets 55 + 10 = 65 seconds and
            // wave 3 gets 85 seconds. It is set only when the wave has actually spawned, so the
            // six-second landing pause never uses up any of that time.
            if (s.trial == Trial.TIMED) s.deadline = now + 55_000L + 10_000L * s.wave;
            return;
        }

        // A dead leader ends the wave: the rest are taken away.
        if (s.trial == Trial.LEADERS && alive > 0 && s.leader != null) {
            Entity led = level.m_8791_(s.leader);
            // A missing entity is treated the same as a dead one and ends the wave.
            if (led == null || !led.m_6084_()) {
                // Only while somebody is in the zone.
                if (!Occupation.inZone(level, location).isEmpty()) {
                    retreat(level, location);
                    s.leader = null;
                    tell(level, location, Component.m_237115_("repel.velvarix.leader_down")
                            .m_130940_(ChatFormatting.GREEN));
                    // Setting alive to 0 lets this same tick go on to advance the wave.
                    alive = 0;
                }
            }
        }

        // Bring strays back to the players.
        if (alive > 0) regroup(level, location, s);
        // Only a living wave can miss the deadline. A wave cleared on time moves on further down.
        if (s.trial == Trial.TIMED && alive > 0 && now > s.deadline) {
            // Out of time: take the living away and send the wave again, two larger.
            retreat(level, location);
            // Each miss makes every later wave of this repel two mobs larger, since extra is reset
            // only by begin.
            s.extra += 2;
            s.spawned = false;
            s.spawnAt = now + WAVE_DELAY_MS;
            tell(level, location, Component.m_237115_("repel.velvarix.timed_fail")
                    .m_130940_(ChatFormatting.RED));
            return;
        }

        if (alive > 0) return;
        if (s.wave < s.waves) {
            s.wave++;
            s.spawned = false;
            s.spawnAt = now + WAVE_DELAY_MS;
            announceWave(level, location, s);
            return;
        }
        // Last wave down: wake the warden.
        STATES.remove(location.id());
        tell(level, location, Component.m_237115_("repel.velvarix.warden")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        Occupation.wakeWardenNow(level, location);
    }

    /** Open the trial: tell everyone what is coming and set it up. */
    private static void startTrial(ServerLevel level, FishingLocation location, State s, long now) {
        Trial trial = s.trial;
        tell(level, location, Component.m_237115_("repel.velvarix.trial."
                + trial.name().toLowerCase(Locale.ROOT)).m_130940_(ChatFormatting.GOLD));
        switch (trial) {
            // The first totem call comes 8 seconds in and later ones every 25 seconds. The
            // offering's first group comes at 12 seconds and later ones every 30.
            case TOTEMS -> { raiseTotems(level, location, s); s.nextCall = now + 8_000L; }
            // The offering needs 6 fish plus two per tier, for example 10 at tier 2.
            case OFFERING -> { s.need = 6 + Threat.tier(location) * 2; s.offered = 0; s.nextCall = now + 12_000L; }
            default -> announceWave(level, location, s);
        }
        level.m_5594_(null, location.anchor(), SoundEvents.f_11880_,
                SoundSource.HOSTILE, 1.2F, 0.7F);
    }

    private static void announceWave(ServerLevel level, FishingLocation location, State s) {
        tell(level, location, Component.m_237110_(
                s.wave == s.waves ? "repel.velvarix.wave_last" : "repel.velvarix.wave",
                new Object[]{s.wave, s.waves}).m_130940_(ChatFormatting.RED));
        level.m_5594_(null, location.anchor(), SoundEvents.f_11880_,
                SoundSource.HOSTILE, 1.2F, 0.7F);
    }

    private static void spawnWave(ServerLevel level, FishingLocation location, State s) {
        List<ServerPlayer> present = Occupation.inZone(level, location);
        // Wave size is 3, plus two per wave, plus the extra added by failed deadlines, plus two
        // for each player past the first, and never more than 16. For example, wave 2 with extra 2
        // and three players gives 3 + 4 + 2 + 4 = 13.
        int count = Math.min(16, 3 + s.wave * 2 + s.extra
                + Math.max(0, present.size() - 1) * 2);
        ZoneStyle style = ZoneStyle.of(location.id());
        BlockPos centre = Isles.centre(location, style);
        int radius = Isles.radius(location, style);
        List<TidespawnEntity> spawned = new ArrayList<>();
        // Land most of the wave near the players; what does not fit goes to the
        // outskirts of the isle.
        BlockPos landing = landing(level, location, centre, present);
        s.landing = landing;
        if (landing != null) {
            // A tight ring first, then a wider one.
            spawned.addAll(spawnAround(level, location, landing, 0.0, 3.5, count, present, landing.m_123342_()));
            if (spawned.size() < count) {
                spawned.addAll(spawnAround(level, location, landing, 3.5, 7.5,
                        count - spawned.size(), present, landing.m_123342_()));
            }
            herald(level, landing);
        }
        // Whatever did not fit near the players, or the whole wave when there is no landing, goes
        // to a ring at 72 to 90 percent of the isle radius. It probes from three blocks above the
        // anchor because the landing height does not apply there.
        if (spawned.size() < count) {
            spawned.addAll(spawnAround(level, location, centre,
                    radius * 0.72, radius * 0.9, count - spawned.size(), present, location.anchor().m_123342_() + 3));
        }
        // The first mob of the wave leads it: double health, glowing and named.
        if (s.trial == Trial.LEADERS && !spawned.isEmpty()) {
            TidespawnEntity leader = spawned.get(0);
            AttributeInstance hp = leader.m_21051_(Attributes.f_22276_);
            if (hp != null) {
                // A fixed modifier ID on a freshly spawned mob. MULTIPLY_TOTAL with 2.0 triples
                // the maximum health, and the next line fills the mob up to that new maximum.
                hp.m_22125_(new AttributeModifier(
                        UUID.fromString("6f3a2b1c-9d4e-4f50-8a61-7b2c3d4e5f60"),
                        "velvarix:tide_leader", 2.0,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
                leader.m_21153_(leader.m_21233_());
            }
            leader.m_146915_(true);
            leader.m_6593_(Component.m_237115_("repel.velvarix.leader_name")
                    .m_130940_(ChatFormatting.RED));
            leader.m_20340_(true);
            // Only the leader's UUID is kept. The entity is looked up again each tick, so a leader
            // that is unloaded counts as gone.
            s.leader = leader.m_20148_();
        }
    }

    /**
     * Pick where a wave comes up, around the averaged position of the players who
     * are not spectating or in creative. Null if there are none or no spot is found.
     */
    private static BlockPos landing(ServerLevel level, FishingLocation location,
                                    BlockPos centre, List<ServerPlayer> present) {
        double px = 0, py = 0, pz = 0; int n = 0;
        for (ServerPlayer p : present) {
            if (p.m_5833_() || p.m_7500_()) continue;
            px += p.m_20185_(); py += p.m_20186_(); pz += p.m_20189_(); n++;
        }
        if (n == 0) return null;
        px /= n; py /= n; pz /= n;

        // Face away from the centre; any direction when the players stand close to it.
        double dx = px - centre.m_123341_(), dz = pz - centre.m_123343_();
        // The squared distance is compared with 16, so players within 4 blocks of the centre have
        // no meaningful "outward" direction and get a random one instead.
        double out = (dx * dx + dz * dz) < 16
                ? level.f_46441_.m_188500_() * Math.PI * 2
                : Math.atan2(dz, dx);

        // Each distance is tried in this order: the preferred 14 blocks, then closer, then
        // farther, then 8 as a last resort. The first surface found within 6 blocks of the
        // players' height is used.
        for (double reach : new double[]{14, 11, 18, 8}) {
            for (int step = 0; step < 12; step++) {
                // Directions fan out from the outward angle, alternating sides in 30-degree steps:
                // 0, -30, +30, -60, +60 and so on, up to -180. The straight-out direction is tried
                // first, and the opposite side is reached last.
                double a = out + (step % 2 == 0 ? 1 : -1) * ((step + 1) / 2) * (Math.PI / 6);
                BlockPos probe = BlockPos.m_274561_(px + Math.cos(a) * reach, py,
                        pz + Math.sin(a) * reach);
                if (!level.m_46749_(probe)) continue;
                // Not far above or below the players.
                BlockPos at = MonsterNestBlockEntity.surface(level, probe);
                if (at != null && Math.abs(at.m_123342_() - py) <= 6) return at;
            }
        }
        return null;
    }

    /** Smoke and a sound where a wave lands. */
    private static void herald(ServerLevel level, BlockPos at) {
        level.m_8767_(ParticleTypes.f_123769_,
                at.m_123341_() + 0.5, at.m_123342_() + 0.3, at.m_123343_() + 0.5, 80, 2, 0.6, 2, 0.25);
        level.m_8767_(ParticleTypes.f_123772_,
                at.m_123341_() + 0.5, at.m_123342_() + 0.8, at.m_123343_() + 0.5, 40, 1.6, 1.2, 1.6, 0.05);
        level.m_5594_(null, at, SoundEvents.f_11878_, SoundSource.HOSTILE, 1.4F, 0.6F);
    }

    /**
     * Bring mobs that are far from every fighting player back next to the
     * nearest one.
     */
    private static void regroup(ServerLevel level, FishingLocation location, State s) {
        List<ServerPlayer> present = Occupation.inZone(level, location);
        // With nobody in the zone there is no one to bring the mobs back to.
        if (present.isEmpty()) return;
        for (TidespawnEntity mob : TideRegistry.of(location.id())) {
            if (mob instanceof TideWardenEntity) continue;
            ServerPlayer nearest = null;
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : present) {
                if (p.m_5833_() || p.m_7500_()) continue;
                double d = p.m_20280_(mob);
                if (d < best) { best = d; nearest = p; }
            }
            // Within 34 blocks there is nothing to do.
            if (nearest == null || best <= 34.0 * 34.0) continue;

            List<ServerPlayer> one = List.of(nearest);
            // The landing search is reused with the nearest player as both the centre and the only
            // player, so the mob comes up around that player.
            BlockPos at = landing(level, location, nearest.m_20183_(), one);
            if (at == null) continue;
            level.m_8767_(ParticleTypes.f_123769_,
                    mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(), 12, 0.4, 0.4, 0.4, 0.1);
            mob.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            // The old path is stopped so the mob does not walk back toward where it was.
            mob.m_21573_().m_26573_();
            mob.m_6710_(nearest);
            level.m_8767_(ParticleTypes.f_123769_,
                    at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5, 20, 0.5, 0.5, 0.5, 0.1);
        }
    }

    // the spawns below

    /** Spawn probing from three blocks above the anchor. */
    private static List<TidespawnEntity> spawnAround(ServerLevel level, FishingLocation location,
                                       BlockPos centre, double from, double to,
                                       int count, List<ServerPlayer> present) {
        return spawnAround(level, location, centre, from, to, count, present, location.anchor().m_123342_() + 3);
    }

    /**
     * Spawn up to {@code count} mobs in a ring between {@code from} and {@code to}
     * around {@code centre}, searching for the surface from {@code probeY}.
     */
    private static List<TidespawnEntity> spawnAround(ServerLevel level, FishingLocation location,
                                       BlockPos centre, double from, double to,
                                       int count, List<ServerPlayer> present, int probeY) {
        List<TidespawnEntity> spawned = new ArrayList<>();
        Breed breed = Breed.of(location.id());
        int tier = Threat.tier(location);
        float scale = Threat.scale(level, location);

        // Each mob gets six placement tries on average, so a ring with little ground returns fewer
        // than count instead of looping forever.
        for (int attempt = 0; attempt < count * 6 && spawned.size() < count; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double r = from + level.f_46441_.m_188500_() * Math.max(0, to - from);
            BlockPos probe = new BlockPos(
                    (int) Math.round(centre.m_123341_() + Math.cos(angle) * r), probeY,
                    (int) Math.round(centre.m_123343_() + Math.sin(angle) * r));
            if (!level.m_46749_(probe)) continue;
            BlockPos at = MonsterNestBlockEntity.surface(level, probe);
            if (at == null) continue;

            TidespawnEntity mob = FCEntities.TIDESPAWN.get().m_20615_(level);
            // If the entity cannot be created, the mobs placed so far are returned as they are.
            if (mob == null) return spawned;
            mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
            mob.setBreed(breed);
            mob.setKind(breed.roll(level.f_46441_, tier), scale);
            mob.setHome(location.id(), null);
            level.m_7967_(mob);

            // Aim it at the nearest player not in creative.
            ServerPlayer target = null;
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : present) {
                double d = p.m_20280_(mob);
                // Creative players are never targeted, but spectators are not excluded here,
                // unlike in landing and regroup.
                if (d < best && !p.m_7500_()) { best = d; target = p; }
            }
            if (target != null) mob.m_6710_(target);

            level.m_8767_(ParticleTypes.f_123769_,
                    at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5, 20, 0.4, 0.4, 0.4, 0.1);
            spawned.add(mob);
        }
        return spawned;
    }

    /** Remove every tide mob of the isle except the warden. */
    private static void retreat(ServerLevel level, FishingLocation location) {
        for (TidespawnEntity mob : TideRegistry.of(location.id())) {
            if (mob instanceof TideWardenEntity) continue;
            level.m_8767_(ParticleTypes.f_123769_,
                    mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(), 16, 0.4, 0.4, 0.4, 0.1);
            mob.m_146870_();
        }
    }

    // the totems

    /** Raise the totems, replacing whatever was left standing from before. */
    private static void raiseTotems(ServerLevel level, FishingLocation location, State s) {
        Totems saved = Totems.get(level);
        // Totems still recorded from an earlier run, including one from before a restart, are
        // removed silently before new ones go up. Otherwise old totems would stay in the world
        // forever.
        for (BlockPos old : saved.of(location.id())) smash(level, old, false);
        saved.set(location.id(), List.of());

        ZoneStyle style = ZoneStyle.of(location.id());
        BlockPos centre = Isles.centre(location, style);
        int radius = Isles.radius(location, style);
        // Three totems, or four on tier 3 and above. A totem that cannot find three free blocks
        // within 12 tries is skipped, so fewer may stand than wanted.
        int want = 3 + (Threat.tier(location) >= 3 ? 1 : 0);
        double turn = level.f_46441_.m_188500_() * Math.PI * 2;

        s.totems.clear();
        for (int i = 0; i < want; i++) {
            for (int attempt = 0; attempt < 12; attempt++) {
                // Totems are spread evenly around the isle from a random starting turn, each with
                // up to ±0.3 radians of jitter. Their distance from the centre is 35 to 65 percent
                // of the isle radius.
                double angle = turn + i * Math.PI * 2 / want + (level.f_46441_.m_188500_() - 0.5) * 0.6;
                double r = radius * (0.35 + level.f_46441_.m_188500_() * 0.30);
                BlockPos probe = new BlockPos(
                        (int) Math.round(centre.m_123341_() + Math.cos(angle) * r),
                        location.anchor().m_123342_() + 3,
                        (int) Math.round(centre.m_123343_() + Math.sin(angle) * r));
                if (!level.m_46749_(probe)) continue;
                BlockPos at = MonsterNestBlockEntity.surface(level, probe);
                if (at == null) continue;
                // A totem needs three free blocks.
                if (!level.m_8055_(at).m_60795_() || !level.m_8055_(at.m_7494_()).m_60795_()
                        || !level.m_8055_(at.m_6630_(2)).m_60795_()) continue;
                level.m_7731_(at, Blocks.f_50723_.m_49966_(), 3);
                level.m_7731_(at.m_7494_(), Blocks.f_50723_.m_49966_(), 3);
                level.m_7731_(at.m_6630_(2), Blocks.f_50682_.m_49966_(), 3);
                s.totems.add(at);
                break;
            }
        }

        // The total is taken from the totems actually placed, so the HUD's "X of Y" matches what
        // stands in the world.
        s.totemsTotal = s.totems.size();
        saved.set(location.id(), s.totems);
        // With no totems at all the totem tick would wake the warden on its first run, so the
        // trial falls back to plain waves and announces wave 1 here.
        if (s.totems.isEmpty()) {
            // No totem could be placed: fall back to plain waves.
            s.trial = Trial.WAVES;
            announceWave(level, location, s);
        }
    }

    /** Tick the totem trial: drop broken totems, mark the rest, call more mobs. */
    private static void totems(ServerLevel level, FishingLocation location, State s, long now) {
        // A totem is dropped only when its chunk is loaded and both posts are gone. A totem in an
        // unloaded chunk stays counted, so the trial cannot end just because nobody is near a
        // totem.
        s.totems.removeIf(at -> level.m_46749_(at)
                && !level.m_8055_(at).m_60713_(Blocks.f_50723_)
                && !level.m_8055_(at.m_7494_()).m_60713_(Blocks.f_50723_));

        // Emptying the saved list before waking the warden stops the next raise or restart from
        // smashing positions that are already air.
        if (s.totems.isEmpty()) {
            // All totems are down: wake the warden.
            Totems.get(level).set(location.id(), List.of());
            STATES.remove(location.id());
            tell(level, location, Component.m_237115_("repel.velvarix.warden")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            Occupation.wakeWardenNow(level, location);
            return;
        }

        // A particle column above each totem for the players in the zone.
        for (BlockPos at : s.totems) {
            for (ServerPlayer p : Occupation.inZone(level, location)) {
                level.m_8624_(p, ParticleTypes.f_123745_, true,
                        at.m_123341_() + 0.5, at.m_123342_() + 4.0, at.m_123343_() + 0.5, 12, 0.15, 2.5, 0.15, 0.01);
            }
        }

        // Call more mobs from a random totem, while fewer than twelve are alive.
        if (now >= s.nextCall && TideRegistry.mobs(location.id()) < 12) {
            s.nextCall = now + TOTEM_CALL_MS;
            // The totem that calls is picked at random from those still standing. The list is
            // known not to be empty here.
            BlockPos from = s.totems.get(level.f_46441_.m_188503_(s.totems.size()));
            spawnAround(level, location, from, 3, 7, 2 + Threat.tier(location),
                    Occupation.inZone(level, location));
        }
    }

    /** Hitting any block of a totem smashes the whole totem. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockPos pos = event.getPos();
        for (var e : STATES.entrySet()) {
            State s = e.getValue();
            if (s.trial != Trial.TOTEMS || s.totems.isEmpty()) continue;
            for (BlockPos at : s.totems) {
                // A hit on the base, middle or cap of any standing totem counts. The event is
                // cancelled so the block does not break the normal way.
                if (!pos.equals(at) && !pos.equals(at.m_7494_()) && !pos.equals(at.m_6630_(2))) continue;
                event.setCanceled(true);
                smash(level, at, true);
                // Removing from the list during the loop is only possible because the method
                // returns right after. Only one totem is handled per click.
                s.totems.remove(at);
                FishingLocation location = VelvaRixData.location(e.getKey()).orElse(null);
                // The saved copy is updated on every smash so that a restart never brings back a
                // totem that was already broken.
                Totems.get(level).set(e.getKey(), s.totems);
                if (location != null) {
                    tell(level, location, Component.m_237110_("repel.velvarix.totem_broken",
                            new Object[]{player.m_36316_().getName(), s.totems.size()})
                            .m_130940_(ChatFormatting.AQUA));
                }
                return;
            }
        }
    }

    /** Take a totem down: its posts and cap become air. */
    private static void smash(ServerLevel level, BlockPos at, boolean loud) {
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos p = at.m_6630_(dy);
            // Only the totem's own blocks are cleared. Anything a player has since put in one of
            // those spots is left alone.
            if (level.m_8055_(p).m_60713_(Blocks.f_50723_) || level.m_8055_(p).m_60713_(Blocks.f_50682_)) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        if (!loud) return;
        level.m_8767_(ParticleTypes.f_123746_, at.m_123341_() + 0.5, at.m_123342_() + 1.0, at.m_123343_() + 0.5,
                40, 0.5, 1.0, 0.5, 0.05);
        level.m_5594_(null, at, SoundEvents.f_12377_.m_203334_(), SoundSource.BLOCKS, 1.2F, 0.8F);
    }

    private static void clearTotems(ServerLevel level, State s) {
        for (BlockPos at : s.totems) smash(level, at, false);
        s.totems.clear();
    }

    // the offering

    /**
     * Tick the offering trial; {@link #onCatch} counts the fish. Meanwhile small
     * groups of mobs are sent at a random player in the zone.
     */
    private static void offering(ServerLevel level, FishingLocation location, State s, long now, int alive) {
        // Only while fewer than ten are alive.
        if (now < s.nextCall || alive >= 10) return;
        // Offering groups come 5 seconds slower than totem calls, at 30 seconds apart. The timer
        // is pushed even when nobody is in the zone, so an empty isle does not pile up calls.
        s.nextCall = now + TOTEM_CALL_MS + 5_000L;
        List<ServerPlayer> present = Occupation.inZone(level, location);
        if (present.isEmpty()) return;
        // The target player is chosen at random, and spectators and creative players are not
        // excluded.
        ServerPlayer near = present.get(level.f_46441_.m_188503_(present.size()));
        spawnAround(level, location, near.m_20183_(), 9, 15, 2 + Threat.tier(location), present);
    }

    /** A fish was landed. It counts only while an offering trial is running. */
    public static void onCatch(ServerPlayer player, FishingLocation location) {
        if (location == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        State s = STATES.get(location.id());
        // Catches count only during the offering itself, not during the mop-up.
        if (s == null || s.stage != Stage.WAVES || s.trial != Trial.OFFERING) return;
        s.offered++;
        if (s.offered < s.need) {
            tell(level, location, Component.m_237110_("repel.velvarix.offering_got",
                    new Object[]{s.offered, s.need}).m_130940_(ChatFormatting.AQUA));
            return;
        }
        STATES.remove(location.id());
        tell(level, location, Component.m_237115_("repel.velvarix.warden")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        Occupation.wakeWardenNow(level, location);
    }

    /** Send to the camp feed and the action bar of everyone in the zone. */
    private static void tell(ServerLevel level, FishingLocation location, Component text) {
        // Only players inside the zone hear anything. An empty zone sends no messages.
        for (ServerPlayer player : Occupation.inZone(level, location)) {
            FeedKind.CAMP.send(player, text);
            player.m_5661_(text, true);
        }
    }

    /**
     * Where the compass points: the living leader, else the nearest totem, else
     * the nearest tide mob that is not the warden.
     */
    public static BlockPos nearestMob(FishingLocation location, ServerPlayer player) {
        State s = STATES.get(location.id());
        if (s != null && s.stage == Stage.WAVES) {
            // Looking up by UUID needs a server level. A dead leader falls through to the totem
            // and mob search.
            if (s.trial == Trial.LEADERS && s.leader != null
                    && player.m_9236_() instanceof ServerLevel level
                    && level.m_8791_(s.leader) instanceof TidespawnEntity led && led.m_6084_()) {
                return led.m_20183_();
            }
            if (s.trial == Trial.TOTEMS && !s.totems.isEmpty()) {
                BlockPos best = null; double bestD = Double.MAX_VALUE;
                for (BlockPos at : s.totems) {
                    double d = at.m_123331_(player.m_20183_());
                    if (d < bestD) { bestD = d; best = at; }
                }
                // Null is returned only if the list is empty, which the check above rules out.
                return best;
            }
        }
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (TidespawnEntity mob : TideRegistry.of(location.id())) {
            if (!mob.m_6084_() || mob instanceof TideWardenEntity) continue;
            double d = mob.m_20280_(player);
            if (d < bestD) { bestD = d; best = mob.m_20183_(); }
        }
        return best;
    }

    /**
     * Standing totems per isle, saved with the level so they can still be
     * cleared after a restart.
     */
    public static final class Totems extends SavedData {

        private static final String NAME = "velvarix_tide_totems";
        private final Map<String, List<BlockPos>> standing = new HashMap<>();

        static Totems get(ServerLevel level) {
            return level.m_8895_().m_164861_(Totems::load, Totems::new, NAME);
        }

        List<BlockPos> of(ResourceLocation isle) {
            // A copy is returned so callers can smash positions while set replaces this list.
            return List.copyOf(standing.getOrDefault(isle.toString(), List.of()));
        }

        void set(ResourceLocation isle, List<BlockPos> at) {
            // Empty lists are dropped rather than stored, so a cleared isle leaves no entry in the
            // save.
            if (at.isEmpty()) standing.remove(isle.toString());
            else standing.put(isle.toString(), new ArrayList<>(at));
            m_77762_();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (var e : standing.entrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("Isle", e.getKey());
                entry.m_128388_("At", e.getValue().stream().mapToLong(BlockPos::m_121878_).toArray());
                list.add(entry);
            }
            tag.m_128365_("Totems", list);
            return tag;
        }

        static Totems load(CompoundTag tag) {
            Totems data = new Totems();
            // Type 10 reads the list as compound entries, the form written by save.
            ListTag list = tag.m_128437_("Totems", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                List<BlockPos> at = new ArrayList<>();
                for (long l : entry.m_128467_("At")) at.add(BlockPos.m_122022_(l));
                data.standing.put(entry.m_128461_("Isle"), at);
            }
            return data;
        }
    }
}
