// Stand-in for the host: net.minecraft.server.level.ServerLevel, one dimension of the running server.
package net.minecraft.server.level;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level implements WorldGenLevel, ServerLevelAccessor {
    public boolean f_8564_;
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    /**
     * This never changes here; the game reads the shared spawn from the level data.
     */
    private BlockPos spawnPos = new BlockPos(0, 64, 0);

    private final java.util.Set<Long> forcedChunks = new java.util.HashSet<>();
    @Nullable
    private final ChunkGenerator generator;

    /**
     * minY and height come from the dimension type; a null generator leaves new chunks empty (air). The level goes
     * on from the game time and day time of the world's level data.
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, @Nullable ChunkGenerator generator, int minY, int height,
            CompoundTag levelData) {
        super(dimension, false, minY, height);
        this.server = server;
        this.gameTime = levelData.m_128454_("Time");
        this.dayTime = levelData.m_128454_("DayTime");
        this.generator = generator;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(dimensionFolder(server, dimension).resolve("data").toFile());
    }

    /** Where a dimension keeps its files inside the world folder, as the game lays them out. */
    private static Path dimensionFolder(MinecraftServer server, ResourceKey<Level> dimension) {
        Path root = server.m_129843_(LevelResource.f_78182_);
        if (f_46428_.equals(dimension)) return root;
        if (f_46429_.equals(dimension)) return root.resolve("DIM-1");
        if (f_46430_.equals(dimension)) return root.resolve("DIM1");
        return root.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    public ServerChunkCache m_7726_() { return chunkSource; }

    public DimensionDataStorage m_8895_() { return dataStorage; }

    @Override
    public DifficultyInstance m_6436_(BlockPos pos) {
        // Always normal difficulty, no inhabited time and full moon here; the game uses the
        // world's difficulty, the chunk and the moon phase.
        return new DifficultyInstance(Difficulty.NORMAL, m_46468_(), 0L, 1.0F);
    }

    // ---- chunks ----

    /**
     * A new chunk is made by the level's generator, step by step in the game's order: structure starts and
     * references, the noise fill, the surface, the carvers, the features and the first mobs. The stand-in's
     * chunks keep no biomes, and heightmaps and light are read from the blocks when asked.
     */
    @Override
    protected LevelChunk createChunk(ChunkPos pos) {
        if (generator == null) return super.createChunk(pos);
        ProtoChunk chunk = new ProtoChunk(pos, this);
        WorldGenRegion region = new WorldGenRegion(this, chunk);
        StructureManager structures = new StructureManager();
        RandomState random = new RandomState();
        generator.m_255037_(new RegistryAccess() {}, new ChunkGeneratorStructureState(), structures, chunk, new StructureTemplateManager());
        generator.m_223076_(region, structures, chunk);
        generator.m_213974_(Runnable::run, new Blender(), random, structures, chunk).join();
        generator.m_214194_(region, structures, random, chunk);
        // The stand-in's world has no seed.
        generator.m_213679_(region, 0L, random, new BiomeManager(), structures, chunk, GenerationStep.Carving.AIR);
        generator.m_213609_(region, chunk, structures);
        generator.m_6929_(region);
        return new LevelChunk(this, chunk);
    }

    // ---- ticking and saving ----

    /** One server tick of this level. */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        // hasTimeLeft is ignored here.
        tickLevel();
    }

    /** Saves the level's data (its SavedData files) unless saving is off. */
    public void m_8643_(@Nullable Object progress, boolean flush, boolean skip) {
        if (skip || f_8564_) return;
        dataStorage.m_78151_();
    }

    public boolean m_8602_(int x, int z, boolean forced) {
        long key = net.minecraft.world.level.ChunkPos.m_45589_(x, z);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    int chunkCount() {
        int n = 0;
        for (Object ignored : loadedChunks()) n++;
        return n;
    }

    // ---- time and weather ----

    public void m_8615_(long time) { this.dayTime = time; }

    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = weatherTime;
        this.thunderTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    // ---- spawn ----

    public BlockPos m_220360_() { return spawnPos; }

    // ---- players ----

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> m_6907_() { return (List<ServerPlayer>) super.m_6907_(); }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> list = new ArrayList<>();
        for (ServerPlayer p : m_6907_()) if (filter.test(p)) list.add(p);
        return list;
    }

    /** A player joining the server (PlayerList places it here). */
    public void m_8834_(ServerPlayer player) { addPlayer(player); }

    private void addPlayer(ServerPlayer player) {
        // Unlike the game, another entity with the same UUID is not removed first.
        if (m_8791_(player.m_20148_()) == player) return;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(player, this))) return;
        addEntity(player);
        player.onAddedToWorld();
    }

    /** Adds an entity arriving from another level; nothing is called on it. */
    public void addDuringTeleport(Entity entity) { addEntity(entity); }

    /** Drops the player from this level's entity list now; nothing is called on it. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) { dropEntity(player); }

    // ---- particles (nobody sees them) ----

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed) {
        // The game returns how many players were sent the particles; here it is always none.
        return 0;
    }

    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    @Override
    public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
