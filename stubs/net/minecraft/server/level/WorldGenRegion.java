// Stand-in for the host: net.minecraft.server.level.WorldGenRegion, the chunks around one being generated.
package net.minecraft.server.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** The chunk being generated is read and written here; any other chunk is the level's. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean load) {
        // Minecraft's region throws for a chunk outside its generation area instead of falling
        // back to the level.
        return center.m_7697_().f_45578_ == x && center.m_7697_().f_45579_ == z ? center : level.m_6522_(x, z, status, load);
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) { return m_46865_(pos).m_7702_(pos); }

    @Override
    public BlockState m_8055_(BlockPos pos) { return m_46865_(pos).m_8055_(pos); }

    @Override
    public FluidState m_6425_(BlockPos pos) { return m_46865_(pos).m_6425_(pos); }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return m_46865_(pos).m_6978_(pos, state, false) != null; }

    @Override
    public boolean m_7471_(BlockPos pos, boolean moved) { return m_7731_(pos, m_6425_(pos).m_76188_(), Block.UPDATE_ALL); }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) { return m_6325_(x >> 4, z >> 4).m_5885_(type, x & 15, z & 15); }

    @Override
    public int m_141928_() { return level.m_141928_(); }

    @Override
    public int m_141937_() { return level.m_141937_(); }

    @Override
    public boolean m_7232_(int x, int z) { return level.m_7232_(x, z); }

    @Override
    public int m_5736_() { return level.m_5736_(); }

    @Override
    public boolean m_5776_() { return false; }

    @Override
    public float m_7717_(Direction direction, boolean shade) { return level.m_7717_(direction, shade); }

    @Override
    public LevelLightEngine m_5518_() { return level.m_5518_(); }

    @Override
    public int m_6171_(BlockPos pos, ColorResolver resolver) { return level.m_6171_(pos, resolver); }

    @Override
    public MinecraftServer m_7654_() { return level.m_7654_(); }

    @Override
    public boolean m_7967_(Entity entity) { return level.m_7967_(entity); }

    @Override
    public void m_186469_(BlockPos pos, Fluid fluid, int delay) { level.m_186469_(pos, fluid, delay); }

    /** Nobody hears world generation. */
    @Override
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public long m_46467_() { return level.m_46467_(); }

    @Override
    public long m_46468_() { return level.m_46468_(); }
}
