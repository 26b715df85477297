// Stand-in for the host: net.minecraft.world.level.Level, a dimension holding its blocks, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));
    private static final Biome PLAINS = new Biome(0x91BD59, 0x77AB2F, 0x3F76E4);

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new HashMap<>();
    private final LevelLightEngine lightEngine;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    protected int clearWeatherTime;
    protected int rainTime;
    protected int thunderTime;
    protected float rainLevel;
    protected float thunderLevel;
    private GameRules ownRules;
    private final net.minecraft.world.damagesource.DamageSources damageSources = new net.minecraft.world.damagesource.DamageSources();

    /** minY and height are the dimension type's lowest y and height. */
    protected Level(ResourceKey<Level> dimension, boolean clientSide, int minY, int height) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.minY = minY;
        this.height = height;
        this.lightEngine = createLightEngine();
    }

    protected LevelLightEngine createLightEngine() {
        return new LevelLightEngine(this, true, !f_46429_.equals(dimension) && !f_46430_.equals(dimension));
    }

    public ResourceKey<Level> m_46472_() { return dimension; }

    @Override
    public boolean m_5776_() { return f_46443_; }

    /**
     * This is always null in the stub, so there is no server. In Minecraft a server-side level
     * returns its server.
     */
    @Nullable
    @Override
    public MinecraftServer m_7654_() { return null; }

    public net.minecraft.world.damagesource.DamageSources m_269111_() { return damageSources; }

    /**
     * With no server, each level makes its own GameRules on first use and keeps them, so a rule
     * set on one level does not reach another. Minecraft reads the rules from the level data.
     */
    public GameRules m_46469_() {
        MinecraftServer server = m_7654_();
        if (server != null) return server.m_129900_();
        if (ownRules == null) ownRules = new GameRules();
        return ownRules;
    }

    // ---- height ----

    @Override
    public int m_141928_() { return height; }

    @Override
    public int m_141937_() { return minY; }

    /**
     * Sea level is fixed at 63 for every dimension. A server level in Minecraft takes it from its
     * chunk generator.
     */
    @Override
    public int m_5736_() { return 63; }

    // ---- chunks ----

    public LevelChunk m_6325_(int x, int z) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = chunks.get(key);
        // A chunk asked for the first time is built here, not generated or read from storage. The
        // Load event is posted once for it, with the new-chunk flag set.
        if (chunk == null) {
            chunk = createChunk(new ChunkPos(x, z));
            chunks.put(key, chunk);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
        }
        return chunk;
    }

    /** Makes a chunk that was not asked for before; the stand-in's chunks start empty (air). */
    protected LevelChunk createChunk(ChunkPos pos) { return new LevelChunk(this, pos); }

    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    @Override
    public LevelChunk m_46865_(BlockPos pos) { return m_46745_(pos); }

    /**
     * The status and load flag are ignored, so the chunk is always made and returned. Minecraft
     * gives null when the flag is false and the chunk is not loaded.
     */
    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean load) { return m_6325_(x, z); }

    /** Every chunk can be had at once, so all of them count as loaded. */
    @Override
    public boolean m_7232_(int x, int z) { return true; }

    public boolean m_143340_(BlockPos pos) { return true; }

    public boolean m_46805_(BlockPos pos) { return m_46749_(pos); }

    public boolean m_46832_(BlockPos from, BlockPos to) {
        for (int x = from.m_123341_() >> 4; x <= to.m_123341_() >> 4; x++) {
            for (int z = from.m_123343_() >> 4; z <= to.m_123343_() >> 4; z++) if (!m_7232_(x, z)) return false;
        }
        return true;
    }

    public boolean m_143319_(long chunkPos) { return true; }

    protected Iterable<LevelChunk> loadedChunks() { return chunks.values(); }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (m_151562_(pos.m_123342_())) return Blocks.f_50626_.m_49966_();
        return m_46745_(pos).m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (m_151562_(pos.m_123342_())) return null;
        return m_46745_(pos).m_7702_(pos);
    }

    public void m_46747_(BlockPos pos) {
        if (!m_151562_(pos.m_123342_())) m_46745_(pos).m_8114_(pos);
    }

    public void m_151543_(BlockPos pos) {
        if (!m_151562_(pos.m_123342_())) m_46745_(pos).m_8092_(true);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return m_6933_(pos, state, flags, 512); }

    /** Forge: while set, each block set is captured before it changes and its updates wait (see ItemStack.m_41661_). */
    public boolean captureBlockSnapshots;
    public ArrayList<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();

    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (m_151562_(pos.m_123342_())) return false;
        BlockPos at = pos.m_7949_();
        BlockSnapshot snapshot = null;
        if (captureBlockSnapshots && !f_46443_) {
            snapshot = BlockSnapshot.create(dimension, this, at, flags);
            capturedBlockSnapshots.add(snapshot);
        }
        BlockState old = m_46745_(at).m_6978_(at, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            if (snapshot != null) capturedBlockSnapshots.remove(snapshot);
            return false;
        }
        if (snapshot == null) markAndNotifyBlock(at, state, flags, recursionLeft);
        return true;
    }

    /** Forge: the neighbour notice and shape updates that follow a block set. */
    public void markAndNotifyBlock(BlockPos at, BlockState state, int flags, int recursionLeft) {
        // Only the Forge event is posted. Neighbours never get the neighbour-changed call that
        // Minecraft makes after it.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            MinecraftForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, at, state, EnumSet.allOf(Direction.class), false));
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int childFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = at.m_121945_(direction);
                BlockState neighbour = m_8055_(neighbourPos);
                if (neighbour.m_60795_()) continue;
                BlockState updated = neighbour.m_60734_().m_7417_(neighbour, direction.m_122424_(), state, this, neighbourPos, at);
                // A neighbour whose shape update turns it to air is set to air directly, with no
                // drops. Minecraft destroys it and drops its items unless drops are suppressed.
                // Indirect neighbour shapes, as for redstone wire, are not updated here.
                if (updated != neighbour) m_6933_(neighbourPos, updated, childFlags, recursionLeft - 1);
            }
        }
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, Block.UPDATE_ALL); }

    @Override
    public boolean m_7471_(BlockPos pos, boolean moved) {
        return m_7731_(pos, m_6425_(pos).m_76188_(), Block.UPDATE_ALL | (moved ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Breaks the block (dropping its item when asked) and leaves the fluid it held. */
    public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        // One item of the block itself is dropped at the block's centre. Minecraft rolls the
        // block's loot table instead, so stone gives cobblestone there but stone here.
        if (drop && !f_46443_) {
            ItemStack stack = new ItemStack(state.m_60734_());
            if (!stack.m_41619_()) {
                m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
            }
        }
        return m_7731_(pos, m_6425_(pos).m_76188_(), Block.UPDATE_ALL);
    }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * Block events are dropped, so a block's event handler (pistons, note blocks, chest lids)
     * never runs. Minecraft's server queues these events and runs them during its tick.
     */
    public void m_7696_(BlockPos pos, Block block, int type, int data) {
    }

    /** Fluids do not flow in the stand-in, so a fluid tick has nothing to do. */
    @Override
    public void m_186469_(BlockPos pos, Fluid fluid, int delay) {
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return m_6325_(x >> 4, z >> 4).m_5885_(type, x & 15, z & 15);
    }

    // ---- light and colour ----

    @Override
    public LevelLightEngine m_5518_() { return lightEngine; }

    @Override
    public float m_7717_(Direction direction, boolean shade) {
        // These client shading values are used for every dimension and side. A server level in
        // Minecraft returns 1 for any face.
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    @Override
    public int m_6171_(BlockPos pos, ColorResolver resolver) {
        // Every position takes the tint of one fixed plains biome. Minecraft blends the biomes
        // around the position.
        return resolver.m_130045_(PLAINS, pos.m_123341_(), pos.m_123343_());
    }

    // ---- time and weather ----

    @Override
    public long m_46467_() { return gameTime; }

    @Override
    public long m_46468_() { return dayTime; }

    public float m_46942_(float partialTick) {
        // The dimension's fixed time is ignored, so the Nether and the End cycle like the
        // Overworld. In Minecraft a dimension with a fixed time always uses that time.
        double day = (dayTime / 24000.0 - 0.25) % 1.0;
        if (day < 0) day += 1;
        double curve = 0.5 - Math.cos(day * Math.PI) / 2.0;
        return (float) (day * 2.0 + curve) / 3.0F;
    }

    public int m_7445_() {
        double light = 1.0 - (Math.cos(m_46942_(1.0F) * Math.PI * 2.0) * 2.0 + 0.2);
        light = Math.max(0.0, Math.min(1.0, light));
        light = 1.0 - light;
        light *= 1.0 - m_46722_(1.0F) * 5.0F / 16.0F;
        light *= 1.0 - m_46661_(1.0F) * 5.0F / 16.0F;
        return (int) ((1.0 - light) * 11.0);
    }

    public boolean m_46461_() { return !f_46429_.equals(dimension) && !f_46430_.equals(dimension) && m_7445_() < 4; }

    public boolean m_46462_() { return !m_46461_(); }

    public boolean m_46471_() { return rainLevel > 0.2F; }

    /**
     * Minecraft's check also needs skylight and no ceiling. This stub has neither condition, so
     * thundering can read true in any dimension.
     */
    public boolean m_46470_() { return thunderLevel * rainLevel > 0.9F; }

    /**
     * The partial tick is ignored here and in the thunder level below. Minecraft blends from the
     * previous tick's level toward the current one.
     */
    public float m_46722_(float partialTick) { return rainLevel; }

    public float m_46661_(float partialTick) { return thunderLevel * rainLevel; }

    public void m_46734_(float level) { this.rainLevel = Math.max(0.0F, Math.min(1.0F, level)); }

    public void m_46707_(float level) { this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level)); }

    public LevelData m_6106_() { return levelData; }

    private final LevelData levelData = new LevelData() {
        @Override public long m_6793_() { return gameTime; }

        @Override public long m_6792_() { return dayTime; }

        @Override public boolean m_6534_() { return raining; }

        @Override public boolean m_6533_() { return thundering; }

        // Hardcore always reads false in this stub.
        @Override public boolean m_5466_() { return false; }
    };

    // ---- sound and particles (nothing is heard or seen) ----

    @Override
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_7605_(Entity entity, byte event) {
    }

    // ---- entities ----

    @Override
    public boolean m_7967_(Entity entity) {
        if (entity == null || entities.containsKey(entity.m_20148_())) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        addEntity(entity);
        entity.onAddedToWorld();
        return true;
    }

    /** Puts the entity in this level's lists without any event. */
    protected void addEntity(Entity entity) {
        entities.put(entity.m_20148_(), entity);
        entitiesById.put(entity.m_19879_(), entity);
    }

    /** Takes the entity out of this level's lists without calling anything on it. */
    protected void dropEntity(Entity entity) {
        if (entities.get(entity.m_20148_()) == entity) entities.remove(entity.m_20148_());
        if (entitiesById.get(entity.m_19879_()) == entity) entitiesById.remove(entity.m_19879_());
    }

    @Nullable
    public Entity m_6815_(int id) {
        Entity e = entitiesById.get(id);
        return e == null || e.m_213877_() ? null : e;
    }

    @Nullable
    public Entity m_8791_(UUID uuid) {
        Entity e = entities.get(uuid);
        return e == null || e.m_213877_() ? null : e;
    }

    public Iterable<Entity> m_8583_() { return liveEntities(); }

    private List<Entity> liveEntities() {
        List<Entity> list = new ArrayList<>(entities.size());
        for (Entity e : entities.values()) if (!e.m_213877_()) list.add(e);
        return list;
    }

    public List<? extends Player> m_6907_() {
        List<Player> list = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p && !e.m_213877_()) list.add(p);
        return list;
    }

    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e == except || e.m_213877_()) continue;
            if (e.m_20191_().m_82381_(box) && filter.test(e)) list.add(e);
        }
        return list;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> list = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.m_213877_() || !type.isInstance(e)) continue;
            T t = type.cast(e);
            if (e.m_20191_().m_82381_(box) && filter.test(t)) list.add(t);
        }
        return list;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> !e.m_5833_()); }

    /**
     * With the flag set, creative players count here. Minecraft's method does the opposite: it
     * leaves them out when the flag is set and counts them when it is clear.
     */
    @Nullable
    public Player m_45924_(double x, double y, double z, double maxDistance, boolean creativeToo) {
        Player best = null;
        double bestDistance = -1.0;
        for (Player p : m_6907_()) {
            if (p.m_5833_() || (!creativeToo && p.m_7500_())) continue;
            double d = p.m_20275_(x, y, z);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && (best == null || d < bestDistance)) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * This passes false, so creative players are skipped. Minecraft's search from an entity counts
     * them.
     */
    @Nullable
    public Player m_45930_(Entity entity, double maxDistance) {
        return m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), maxDistance, false);
    }

    /**
     * This is always true here. Minecraft's server level refuses players inside spawn protection
     * or outside the world border.
     */
    public boolean m_7966_(Player player, BlockPos pos) { return true; }

    /**
     * A negative range is squared like any other. Minecraft treats a negative range as no limit.
     */
    public boolean m_45914_(double x, double y, double z, double range) {
        for (Player p : m_6907_()) {
            if (!p.m_5833_() && p.m_6084_() && p.m_20275_(x, y, z) < range * range) return true;
        }
        return false;
    }

    public <T extends Entity> List<T> m_143280_(net.minecraft.world.entity.EntityType<T> type, Predicate<? super T> filter) {
        List<T> list = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.m_213877_() || e.m_6095_() != type) continue;
            @SuppressWarnings("unchecked") T t = (T) e;
            if (filter.test(t)) list.add(t);
        }
        return list;
    }

    /** True when no living entity stands where the state's collision shape would go. */
    public boolean m_45752_(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        var shape = state.m_60742_(this, pos, context);
        if (shape.m_83281_()) return true;
        // Only the shape's bounding box is tested, and only living entities count. Minecraft tests
        // the exact shape against every entity that blocks building, such as boats and minecarts.
        AABB b = shape.m_83215_();
        AABB placed = new AABB(b.f_82288_ + pos.m_123341_(), b.f_82289_ + pos.m_123342_(), b.f_82290_ + pos.m_123343_(),
                b.f_82291_ + pos.m_123341_(), b.f_82292_ + pos.m_123342_(), b.f_82293_ + pos.m_123343_());
        return m_6249_(null, placed, e -> e instanceof net.minecraft.world.entity.LivingEntity && e.m_6084_()).isEmpty();
    }

    /** The registry's holders by its key (the game's registries are the built-in ones here). */
    @SuppressWarnings("unchecked")
    public <T> net.minecraft.core.HolderLookup<T> m_246945_(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
        net.minecraft.core.Registry<?> registry = net.minecraft.core.registries.BuiltInRegistries.f_257047_.m_7745_(key.m_135782_());
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (net.minecraft.core.HolderLookup<T>) ((net.minecraft.core.MappedRegistry<?>) registry).m_255303_();
    }

    /** True when no block shape or other entity is in the way of the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.floor(box.f_82292_);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    cursor.m_122178_(x, y, z);
                    // Block shapes come from the context-free collision shape and are tested by
                    // bounding box only. Minecraft uses the entity's collision context and exact
                    // shapes, and it also checks the world border.
                    var shape = m_8055_(cursor).m_60812_(this, cursor);
                    if (shape.m_83281_()) continue;
                    AABB b = shape.m_83215_();
                    AABB placed = new AABB(b.f_82288_ + x, b.f_82289_ + y, b.f_82290_ + z, b.f_82291_ + x, b.f_82292_ + y, b.f_82293_ + z);
                    if (placed.m_82381_(box)) return false;
                }
            }
        }
        for (Entity other : m_6249_(entity, box, e -> true)) {
            if (other.m_5829_() && (entity == null || !entity.m_20365_(other))) return false;
        }
        return true;
    }

    // ---- ticking ----

    /** One tick of time, weather, block entities and entities. */
    protected void tickLevel() {
        gameTime++;
        if (m_46469_().m_46207_(GameRules.f_46140_)) dayTime++;
        // Weather advances and fades in every dimension here. Minecraft runs the weather cycle
        // only in dimensions with skylight.
        if (m_46469_().m_46207_(GameRules.f_46150_)) advanceWeather();
        fadeWeather();
        // Only block entities and entities are ticked. No scheduled or random block ticks run, as
        // they would on Minecraft's server.
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) chunk.tickBlockEntities();
        tickEntities();
    }

    private void advanceWeather() {
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
            rainTime = raining ? 0 : 1;
            thunderTime = thundering ? 0 : 1;
            raining = false;
            thundering = false;
            return;
        }
        if (thunderTime > 0) {
            if (--thunderTime == 0) thundering = !thundering;
        } else {
            thunderTime = thundering ? 3600 + f_46441_.m_188503_(12000) : 12000 + f_46441_.m_188503_(168000);
        }
        if (rainTime > 0) {
            if (--rainTime == 0) raining = !raining;
        } else {
            rainTime = raining ? 12000 + f_46441_.m_188503_(12000) : 12000 + f_46441_.m_188503_(168000);
        }
    }

    private void fadeWeather() {
        rainLevel = Math.max(0.0F, Math.min(1.0F, rainLevel + (raining ? 0.01F : -0.01F)));
        thunderLevel = Math.max(0.0F, Math.min(1.0F, thunderLevel + (thundering ? 0.01F : -0.01F)));
    }

    private void tickEntities() {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.m_213877_() || e.m_20202_() != null) continue;
            // The previous position and rotation are not saved before the tick, here or for
            // passengers below. Minecraft saves them first.
            e.f_19797_++;
            e.m_8119_();
            tickPassengers(e);
        }
        List<Entity> removed = new ArrayList<>();
        for (Entity e : entities.values()) if (e.m_213877_()) removed.add(e);
        for (Entity e : removed) {
            dropEntity(e);
            e.onRemovedFromWorld();
        }
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity p : new ArrayList<>(vehicle.m_20197_())) {
            if (p.m_213877_() || p.m_20202_() != vehicle) continue;
            p.f_19797_++;
            p.m_6083_();
            tickPassengers(p);
        }
    }

    @Override
    public void close() {
    }
}
