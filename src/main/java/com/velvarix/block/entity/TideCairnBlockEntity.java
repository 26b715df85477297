package com.velvarix.block.entity;

import com.velvarix.VelvaRix;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.tide.Breed;
import com.velvarix.entity.tide.TideKind;
import com.velvarix.entity.tide.TideRegistry;
import com.velvarix.entity.tide.TideWardenEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.location.FishingLocation;
import com.velvarix.registry.FCBlockEntities;
import com.velvarix.registry.FCEntities;
import com.velvarix.saga.Archipelago;
import com.velvarix.saga.CampGround;
import com.velvarix.saga.Occupation;
import com.velvarix.saga.Threat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A tide cairn. Each cairn carries a finite reserve of tidespawn and
 * only keeps a small number in the field at once.
 *
 * Rhythm (server tick):
 *  - reserve spent and no living defenders: the cairn crumbles;
 *  - no player within wake range: nothing more;
 *  - living < concurrent and reserve > 0: summon a replacement.
 */
public class TideCairnBlockEntity extends BlockEntity {

    /** Total tidespawn this cairn will ever yield, then it runs out. */
    private int reserve = 6;
    /** How many may be alive at once. */
    private int concurrent = 3;
    /**
     * Size factor passed to setKind for each spawned tidespawn.
     */
    private float scale = 1.0f;
    /** Spawn tier passed to the breed's kind roll. */
    private int tier;
    /** Location this cairn belongs to. */
    private ResourceLocation harbour;
    /**
     * Ticks left until the next 20-tick pass; starts at 0, so the first tick runs a full pass.
     */
    private int cooldown;
    /**
     * Ticks before another spawn is allowed; it drops by PERIOD per pass, so 40 is two passes.
     */
    private int spawnDelay;
    /** The camp ground it covers (block pos → state), restored when the
     *  cairn is taken down. */
    private ListTag covered = new ListTag();

    private static final int PERIOD = 20;
    /** How near a player must be for the cairn to wake. */
    private static final double WAKE = 108.0;

    /**
     * Matches the 40-block distance callHome checks against.
     */
    private static final double STRAY = 40.0;

    public TideCairnBlockEntity(BlockPos pos, BlockState state) {
        super(FCBlockEntities.TIDE_CAIRN.get(), pos, state);
    }

    public void configure(ResourceLocation harbour, int reserve, int concurrent,
                          int tier, float scale) {
        this.harbour = harbour;
        this.reserve = reserve;
        this.concurrent = concurrent;
        this.tier = tier;
        this.scale = scale;
        m_6596_();
    }

    /** Remember the camp ground this cairn covers, so taking it down
     *  restores the site. */
    public void covered(Map<BlockPos, BlockState> before) {
        this.covered = CampGround.save(before);
        m_6596_();
    }

    public Map<BlockPos, BlockState> covered(ServerLevel level) {
        // An empty list reads as null, meaning nothing to restore.
        return covered.isEmpty() ? null : CampGround.load(level, this.covered);
    }

    public ResourceLocation harbour() { return harbour; }
    /** Spawns left in the reserve. */
    public int reserve() { return reserve; }

    public static void serverTick(Level level, BlockPos pos, BlockState state, TideCairnBlockEntity cairn) {
        // Logic runs once every PERIOD ticks; the check applies on both sides, but only a server
        // level goes further.
        if (--cairn.cooldown > 0) return;
        cairn.cooldown = PERIOD;
        if (!(level instanceof ServerLevel server)) return;

        // Not counted for a live isle: take itself down.
        if (!cairn.counted(server)) { cairn.vanish(server); return; }

        // This drops before the watcher check, so the delay also runs out while no player is near.
        if (cairn.spawnDelay > 0) cairn.spawnDelay -= PERIOD;

        // Defenders this cairn still has in the field.
        List<TidespawnEntity> mine = cairn.mine();
        // The warden is left out of mine(), so a living warden alone does not keep a spent cairn
        // standing.
        int living = mine.size();

        // Run out: reserve spent and its defenders all dead — the
        // cairn crumbles.
        if (cairn.reserve <= 0 && living <= 0) { cairn.crumble(server); return; }

        // Wake only for a watcher in range.
        boolean watched = level.m_45914_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5, WAKE);
        // The crumble and stray checks above still run without a watcher; only recall and spawning
        // wait for a player in range.
        if (!watched) return;

        cairn.callHome(server, mine);

        // Reserve is spent only when release returns an entity, so a failed placement costs
        // nothing and is retried next pass.
        if (living < cairn.concurrent && cairn.reserve > 0
                && cairn.spawnDelay <= 0 && cairn.release(server) != null) {
            cairn.reserve--;
            cairn.spawnDelay = 40;
            cairn.m_6596_();
        }
    }

    /** Is this cairn still counted for a live isle? Adopts it into the
     *  island's count if not yet tracked and there is room. False when
     *  the warden has fallen, the location is unknown, or there is no
     *  room for it. */
    private boolean counted(ServerLevel level) {
        if (harbour == null) return false;
        Archipelago isles = Archipelago.get(level);
        Archipelago.Holding h = isles.holding(harbour);
        if (h.wardenDown()) return false;
        // An isle that already tracks cairns accepts only those on its list; any other cairn is
        // taken down.
        if (h.tracked()) return h.cairns().contains(f_58858_);

        FishingLocation loc = VelvaRixData.location(harbour).orElse(null);
        if (loc == null) return false;
        int budget = Threat.camps(loc);
        // Room is the location's camp budget minus camps already cleared, so cleared camps cannot
        // come back as new cairns.
        int room = budget - h.campsCleared();

        return isles.adoptCairn(harbour, f_58858_, room);
    }

    /** All tidespawn of this harbour bound to this cairn. */
    private List<TidespawnEntity> mine() {
        List<TidespawnEntity> list = new ArrayList<>();
        if (harbour == null) return list;
        for (TidespawnEntity e : TideRegistry.of(harbour)) {
            if (!f_58858_.equals(e.cairn())) continue;
            if (e instanceof TideWardenEntity) continue; // the warden is not a defender
            list.add(e);
        }
        return list;
    }

    /** A defender 40+ blocks from its cairn that isn't fighting a live
     *  target is moved to a point beside the cairn. */
    private void callHome(ServerLevel level, List<TidespawnEntity> mine) {
        for (TidespawnEntity e : mine) {
            double d2 = e.m_20275_(f_58858_.m_123341_() + 0.5,
                    f_58858_.m_123342_(), f_58858_.m_123343_() + 0.5);
            // Compares squared distance to skip the square root: 1600 is 40 blocks.
            if (d2 < 40.0 * 40.0) continue;                 // already close home
            if (e.m_5448_() != null && e.m_5448_().m_6084_()) continue; // mid-fight — let it finish
            // The target column is a random offset of -2..2 on x and z around the cairn.
            BlockPos home = surface(level, f_58858_.m_7918_(
                    level.f_46441_.m_188503_(5) - 2, 0, level.f_46441_.m_188503_(5) - 2));
            if (home == null) continue;
            // The path is stopped before the move so the mob does not keep walking to its old
            // goal.
            e.m_21573_().m_26573_();
            e.m_6021_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
            level.m_8767_(ParticleTypes.f_235898_,
                    home.m_123341_() + 0.5, home.m_123342_() + 0.5, home.m_123343_() + 0.5,
                    8, 0.3, 0.4, 0.3, 0.01);
        }
    }

    /** Spawn one tidespawn near the cairn. The kind rolls from this
     *  cairn's breed for its tier. */
    private TidespawnEntity release(ServerLevel level) {
        Breed breed = Breed.of(harbour);
        TideKind kind = breed.roll(level.f_46441_, tier);
        // Up to 12 random spots on a ring 1.5 to 4 blocks out; if none has room, nothing spawns
        // and null is returned.
        for (int i = 0; i < 12; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            double r = 1.5 + level.f_46441_.m_188500_() * 2.5;
            BlockPos col = new BlockPos((int) Math.round(f_58858_.m_123341_() + Math.cos(a) * r),
                    f_58858_.m_123342_(), (int) Math.round(f_58858_.m_123343_() + Math.sin(a) * r));
            BlockPos s = surface(level, col);
            if (s == null) continue;
            TidespawnEntity e = FCEntities.TIDESPAWN.get().m_20615_(level);
            // Entity creation failing stops the whole attempt, not just this spot.
            if (e == null) return null;
            e.m_7678_(s.m_123341_() + 0.5, s.m_123342_(), s.m_123343_() + 0.5,
                    level.f_46441_.m_188501_() * 360f, 0);
            e.setBreed(breed);
            e.setKind(kind, scale);
            e.setHome(harbour, f_58858_);
            e.m_6518_(level, level.m_6436_(s),
                    MobSpawnType.STRUCTURE, null, null);
            level.m_7967_(e);
            level.m_8767_(ParticleTypes.f_235900_,
                    s.m_123341_() + 0.5, s.m_123342_() + 0.4, s.m_123343_() + 0.5,
                    12, 0.3, 0.2, 0.3, 0.02);
            level.m_5594_(null, f_58858_, SoundEvents.f_215740_,
                    SoundSource.HOSTILE, 0.8f, 0.7f);
            return e;
        }
        return null;
    }

    /** Top up a cairn's defences — one replacement per call, spending
     *  reserve (no respawn delay). True when it took. */
    public boolean reinforce(ServerLevel level) {
        if (reserve <= 0) return false;
        if (release(level) == null) return false;
        reserve--;
        m_6596_();
        return true;
    }

    /** First spot from 3 above to 4 below {@code near}, at or above the
     *  heightmap, standing on a non-air, fluid-free block with two
     *  blocks of air. */
    private static BlockPos surface(ServerLevel level, BlockPos near) {
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                near.m_123341_(), near.m_123343_());
        for (int dy = 3; dy >= -4; dy--) {
            BlockPos p = near.m_7918_(0, dy, 0);
            // Spots below the heightmap are skipped, so caves and covered ground under the surface
            // are never used.
            if (p.m_123342_() < top) continue;
            // A spot over air is skipped before the fluid check; the floor must also hold no
            // fluid.
            if (level.m_8055_(p.m_7495_()).m_60795_()) continue;
            if (level.m_6425_(p.m_7495_()).m_76178_()
                    && level.m_8055_(p).m_60795_()
                    && level.m_8055_(p.m_7494_()).m_60795_()) return p;
        }
        return null;
    }

    /** Remove the cairn from the world and restore the covered ground.
     *  Shared by {@link #vanish} and {@link #crumble}. */
    private void takeDown(ServerLevel level) {
        Map<BlockPos, BlockState> before = covered(level);

        FishingLocation location = harbour == null
                ? null : VelvaRixData.location(harbour).orElse(null);

        BlockPos pos = f_58858_;
        // The block is removed before restoring, so the restore can write over the cairn's own
        // position.
        level.m_7471_(pos, false);
        CampGround.restore(level, location, pos, before);
    }

    /** A cairn no longer counted for its isle: discard its defenders,
     *  drop it from the isle and take it down, without the camp-broken
     *  handling. */
    private void vanish(ServerLevel level) {
        // Defenders are discarded, not killed, so vanish gives no kill handling.
        for (TidespawnEntity e : mine()) e.m_146870_();
        level.m_8767_(ParticleTypes.f_123755_,
                f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.6, f_58858_.m_123343_() + 0.5,
                10, 0.4, 0.3, 0.4, 0.02);
        VelvaRix.LOGGER.info("[VelvaRix] {}: a stray tide cairn at {} taken down",
                harbour == null ? "?" : harbour.m_135815_(), f_58858_.m_123344_());
        if (harbour != null) {
            Archipelago.get(level).dropCairn(harbour, f_58858_);
        }
        takeDown(level);
    }

    /** Out-of-reserve: drop the cairn from its isle, take it down and
     *  report the camp as broken. */
    private void crumble(ServerLevel level) {
        level.m_5594_(null, f_58858_, SoundEvents.f_215741_,
                SoundSource.HOSTILE, 1.2f, 0.6f);
        level.m_8767_(ParticleTypes.f_123755_,
                f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.6, f_58858_.m_123343_() + 0.5,
                30, 0.5, 0.4, 0.5, 0.02);
        ResourceLocation home = harbour;
        BlockPos pos = f_58858_;
        Archipelago isles = Archipelago.get(level);
        // The cairn leaves the isle's list before takedown and before the camp-broken report.
        isles.dropCairn(home, pos);
        takeDown(level);
        Occupation.onCampBroken(level, home, pos);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Reserve", reserve);
        tag.m_128405_("Concurrent", concurrent);
        tag.m_128405_("Tier", tier);
        tag.m_128350_("Scale", scale);
        if (harbour != null) tag.m_128359_("Harbour", harbour.toString());
        if (!covered.isEmpty()) tag.m_128365_("Covered", covered);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        reserve = tag.m_128451_("Reserve");
        // Concurrent loads as at least 1 so a missing tag cannot stop all spawning.
        concurrent = Math.max(1, tag.m_128451_("Concurrent"));
        tier = tag.m_128451_("Tier");
        // A missing Scale reads as 1.0, since a bare get would give 0.
        scale = tag.m_128441_("Scale") ? tag.m_128457_("Scale") : 1.0f;
        harbour = tag.m_128441_("Harbour") ? ResourceLocation.m_135820_(tag.m_128461_("Harbour")) : null;
        covered = tag.m_128437_("Covered", net.minecraft.nbt.Tag.TAG_COMPOUND);
    }
}
