package com.velvarix.block.entity;

import com.velvarix.block.MonsterNestBlock;
import com.velvarix.registry.FCBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A nest that keeps up to tier + 1 tidespawn around itself while a player is nearby, and walks
 * idle ones back home when they stray too far.
 */
public class MonsterNestBlockEntity extends BlockEntity {

    private static final int PERIOD = 20;
    private static final int RESPAWN = 400;
    private static final double WAKE = 40;
    private static final double LEASH = 24;
    private static final int RADIUS = 6;

    private int cooldown;
    private int respawn;

    public MonsterNestBlockEntity(BlockPos pos, BlockState state) {
        super(FCBlockEntities.MONSTER_NEST.get(), pos, state);
    }

    /** Number of mobs a nest of the given tier keeps alive. */
    public static int count(int tier) {
        return 1 + tier;
    }

    private int tier() {
        return m_58900_().m_60734_() instanceof MonsterNestBlock nest ? nest.tier() : 1;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MonsterNestBlockEntity nest) {
        // Decrements every tick but does the work only once per 20 ticks; all later countdowns
        // step by PERIOD.
        if (--nest.cooldown > 0) return;
        nest.cooldown = PERIOD;
        if (!(level instanceof ServerLevel server)) return;

        if (nest.respawn > 0) nest.respawn -= PERIOD;
        // Spectators and creative players do not wake the nest.
        boolean watched = !server.m_6443_(ServerPlayer.class, new AABB(pos).m_82400_(WAKE),
                p -> !p.m_5833_() && !p.m_7500_()).isEmpty();

        // The living mobs that belong to this nest.
        List<com.velvarix.entity.tide.TidespawnEntity> mine = server.m_6443_(
                com.velvarix.entity.tide.TidespawnEntity.class, new AABB(pos).m_82400_(48.0),
                m -> m.m_6084_() && pos.equals(m.cairn()));
        for (var mob : mine) {
            // Without a target and beyond the leash: walk it back to the nest.
            if (mob.m_5448_() == null && mob.m_20182_().m_82557_(pos.m_252807_()) > LEASH * LEASH) mob.m_21573_().m_26519_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 1.0);
        }

        // Top up while watched; a nest with no mobs left waits only briefly before the next one.
        if (watched && nest.respawn <= 0 && mine.size() < count(nest.tier())) {
            // Nothing is reset if release fails, so the next period tries again; an empty nest
            // waits 40 ticks instead of 400.
            if (nest.release(server)) nest.respawn = mine.isEmpty() ? 40 : RESPAWN;
        }
    }

    private boolean release(ServerLevel level) {
        int tier = tier();
        // Tiers start at 1 while the pool index starts at 0.
        com.velvarix.entity.tide.TideKind[] pool = com.velvarix.entity.tide.TideKind.poolFor(tier - 1);
        // Up to 12 random columns within 6 blocks are tried; all failing means no spawn this
        // period.
        for (int i = 0; i < 12; i++) {
            BlockPos ground = surface(level, f_58858_.m_7918_(level.f_46441_.m_188503_(RADIUS * 2 + 1) - RADIUS, 0,
                    level.f_46441_.m_188503_(RADIUS * 2 + 1) - RADIUS));
            if (ground == null) continue;
            com.velvarix.entity.tide.TidespawnEntity mob = ((net.minecraft.world.entity.EntityType<
                    com.velvarix.entity.tide.TidespawnEntity>) com.velvarix.registry.FCEntities.TIDESPAWN.get())
                    .m_20615_(level);
            if (mob == null) return false;
            mob.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5,
                    level.f_46441_.m_188501_() * 360, 0);
            // Each tier above 1 adds 0.1 to the factor; tier 3 gives 1.2.
            mob.setKind(pool[level.f_46441_.m_188503_(pool.length)], 1.0f + (tier - 1) * 0.1f);
            // Home is the nest itself.
            mob.setHome(null, f_58858_);
            mob.m_6518_(level, level.m_6436_(ground), net.minecraft.world.entity.MobSpawnType.STRUCTURE, null, null);
            level.m_7967_(mob);
            // Set after the mob enters the level, following finalizeSpawn.
            mob.setThreat(tier);
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_235900_, ground.m_123341_() + 0.5, ground.m_123342_() + 0.4,
                    ground.m_123343_() + 0.5, 10, 0.3, 0.2, 0.3, 0.02);
            level.m_5594_(null, f_58858_, net.minecraft.sounds.SoundEvents.f_215740_, net.minecraft.sounds.SoundSource.HOSTILE, 0.7f, 0.8f);
            return true;
        }
        return false;
    }

    /** A dry, solid floor with two free, fluid-free blocks above it, close to the given height; null if none. */
    public static BlockPos surface(ServerLevel level, BlockPos near) {
        // Uses the top surface, so caves below near's height are never chosen.
        int top = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                near.m_123341_(), near.m_123343_());
        BlockPos at = new BlockPos(near.m_123341_(), top, near.m_123343_());
        // Stay within 8 blocks of the requested height.
        if (Math.abs(top - near.m_123342_()) > 8) return null;
        BlockState below = level.m_8055_(at.m_7495_());
        // The floor must not be air and must hold no fluid.
        if (below.m_60795_() || !level.m_6425_(at.m_7495_()).m_76178_()) return null;
        // An empty collision shape means the floor cannot be stood on.
        if (below.m_60812_(level, at.m_7495_()).m_83281_()) return null;
        // Never spawn on ice.
        if (com.velvarix.entity.tide.TidespawnEntity.icy(below)) return null;
        // Two blocks of free space above the floor.
        if (!level.m_8055_(at).m_60812_(level, at).m_83281_()) return null;
        if (!level.m_8055_(at.m_7494_()).m_60812_(level, at.m_7494_()).m_83281_()) return null;
        // The first free block must also be dry, so mobs do not spawn in water.
        if (!level.m_6425_(at).m_76178_()) return null;
        if (com.velvarix.saga.MobSpawns.overHollow(level, at.m_7495_())) return null;
        return at;
    }
}
