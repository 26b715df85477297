// Stand-in for the host: the server: its levels, players, commands, scheduled tasks and the 20-a-second tick.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    public static final int TICK_NANOS = 50_000_000;

    public final long[] f_129748_ = new long[100];
    private final Path gameDir;
    private final Path worldDir;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final GameProfileCache profileCache;
    private final GameRules gameRules = new GameRules();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();
    private boolean runningTask;
    private int tickCount;
    private long nextTickTime;
    private volatile boolean running = true;
    private volatile boolean stopped;

    public MinecraftServer(Path gameDir, Path worldDir, boolean dedicated) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.dedicated = dedicated;
        this.profileCache = new GameProfileCache(this.gameDir.resolve("usercache.json").toFile());
        this.playerList = new PlayerList(this, this.gameDir, this.worldDir, 20);
    }

    /**
     * Creates one ServerLevel per dimension key; the overworld is Level.f_46428_. A dimension described by
     * data/<namespace>/dimension/<path>.json takes its height from its "type" and its chunks from its "generator",
     * decoded by the codec registered for the generator's type; a generator type with no codec here (the game's
     * minecraft:flat) leaves the level's chunks empty, as are the overworld's. Each level goes on from the times the
     * world's level data kept.
     */
    public void createLevels(Collection<ResourceKey<Level>> dimensions) {
        CompoundTag levelData = readLevelData();
        for (ResourceKey<Level> key : dimensions) {
            if (levels.containsKey(key)) continue;
            JsonObject stem = dimensionFile(key);
            String type = stem == null ? "minecraft:overworld" : stem.get("type").getAsString();
            // Only minecraft:overworld is known, so a dimension of type minecraft:the_nether,
            // minecraft:the_end or minecraft:overworld_caves throws below, though the game has all
            // of those types.
            int[] dimensionType = DIMENSION_TYPES.get(type);
            if (dimensionType == null) throw new IllegalStateException("Unknown dimension type " + type + " of " + key.m_135782_());
            levels.put(key, new ServerLevel(this, key, stem == null ? null : generator(stem.getAsJsonObject("generator")),
                    dimensionType[0], dimensionType[1], levelData));
        }
    }

    /** The world's level data file, level.dat: the game time and day time the levels go on from. */
    private File levelDataFile() {
        return m_129843_(LevelResource.f_78182_).resolve("level.dat").toFile();
    }

    private CompoundTag readLevelData() {
        File file = levelDataFile();
        if (!file.exists()) return new CompoundTag();
        try {
            return NbtIo.m_128937_(file).m_128469_("Data");
        } catch (IOException e) {
            LOGGER.error("Failed to load level data", e);
            return new CompoundTag();
        }
    }

    /** Writes the overworld's game time and day time to level.dat, which every level shares. */
    private void saveLevelData() {
        ServerLevel overworld = m_129783_();
        CompoundTag data = new CompoundTag();
        data.m_128356_("Time", overworld.m_46467_());
        data.m_128356_("DayTime", overworld.m_46468_());
        CompoundTag root = new CompoundTag();
        root.m_128365_("Data", data);
        try {
            Files.createDirectories(worldDir);
            NbtIo.m_128944_(root, levelDataFile());
        } catch (IOException e) {
            LOGGER.error("Failed to save level data", e);
        }
    }

    /** The game's dimension types the data names: lowest y and height. */
    private static final Map<String, int[]> DIMENSION_TYPES = Map.of("minecraft:overworld", new int[] {-64, 384});

    @Nullable
    private static JsonObject dimensionFile(ResourceKey<Level> key) {
        ResourceLocation id = key.m_135782_();
        String path = "data/" + id.m_135827_() + "/dimension/" + id.m_135815_() + ".json";
        InputStream in = MinecraftServer.class.getClassLoader().getResourceAsStream(path);
        if (in == null) return null;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static ChunkGenerator generator(JsonObject json) {
        Registry<Codec<? extends ChunkGenerator>> codecs = (Registry<Codec<? extends ChunkGenerator>>)
                BuiltInRegistries.f_257047_.m_7745_(Registries.f_256783_.m_135782_());
        Codec<? extends ChunkGenerator> codec = codecs.m_7745_(new ResourceLocation(json.get("type").getAsString()));
        if (codec == null) return null;
        return codec.parse(JsonOps.INSTANCE, json).getOrThrow(false, LOGGER::error);
    }

    // ---- levels and parts ----

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return List.copyOf(levels.values());
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** getScoreboard */
    public ServerScoreboard m_129896_() {
        return scoreboard;
    }

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    /** getGameRules */
    public GameRules m_129900_() {
        return gameRules;
    }

    /** isSingleplayer: only a client's own server is */
    public boolean m_129792_() {
        return !dedicated;
    }

    /** getProfileCache */
    public GameProfileCache m_129927_() {
        return profileCache;
    }

    /** getServerDirectory */
    public File m_6237_() {
        return gameDir.toFile();
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    /** isDedicatedServer */
    public boolean m_6982_() {
        return dedicated;
    }

    /** getPlayerCount */
    public int m_7416_() {
        return playerList.m_11309_();
    }

    /** getMaxPlayers */
    public int m_7418_() {
        return playerList.m_11310_();
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** getAverageTickTime, in milliseconds */
    public float m_129903_() {
        long sum = 0;
        int n = Math.min(tickCount, f_129748_.length);
        for (int i = 0; i < n; i++) sum += f_129748_[i];
        return n == 0 ? 0f : (float) sum / n / 1_000_000f;
    }

    /** getProfilePermissions: 4 for ops (console-level), else 0 */
    public int m_129944_(com.mojang.authlib.GameProfile profile) {
        var entry = playerList.m_11307_().m_11388_(profile);
        return entry == null ? 0 : entry.m_11363_();
    }

    // ---- the console ----

    /** createCommandSourceStack: the console, permission level 4 */
    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        // The console source sits at the origin here, while the game places it at the overworld's
        // spawn.
        return new CommandSourceStack(this, Vec3.f_82478_, overworld, 4, "Server", this, null);
    }

    /** sendSystemMessage: the console prints what it is sent as it is */
    @Override
    public void m_213846_(Component message) {
        // The message goes to standard output, not through the logger as in the game.
        System.out.println(message.getString());
    }

    /** kickUnlistedPlayers */
    public void m_129849_(CommandSourceStack source) {
        if (!playerList.m_11311_()) return;
        for (ServerPlayer p : List.copyOf(playerList.m_11314_())) {
            if (!playerList.m_11294_(p.m_36316_()) && p.f_8906_ != null) {
                p.f_8906_.m_9942_(Component.m_264568_("multiplayer.disconnect.not_whitelisted", "You are not white-listed on this server!"));
            }
        }
    }

    // ---- tasks ----

    /** Runs now on the server thread (outside a queued task), else queues it for the server thread. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread && !runningTask) task.run();
        else tasks.add(task);
    }

    /** tell: queues the task; queued tasks run after each tick, in order. */
    public void m_6937_(Runnable task) {
        tasks.add(task);
    }

    private void runTasks() {
        int n = tasks.size();
        for (int i = 0; i < n; i++) {
            Runnable r = tasks.poll();
            if (r == null) break;
            runningTask = true;
            try {
                r.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task", e);
            } finally {
                runningTask = false;
            }
        }
    }

    // ---- ticking ----

    /** Marks the calling thread as the server thread and this as the running server. */
    public void startOn(Thread thread) {
        serverThread = thread;
        ServerLifecycleHooks.setCurrentServer(this);
        nextTickTime = System.nanoTime();
    }

    /** isRunning */
    public boolean m_130010_() {
        return running;
    }

    /** tickServer: ServerTickEvent around the levels' and players' ticks, then the queued tasks. */
    public void m_5705_(BooleanSupplier haveTime) {
        long start = System.nanoTime();
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        m_5703_(haveTime);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
        f_129748_[tickCount % f_129748_.length] = System.nanoTime() - start;
        // Nothing autosaves here, unlike the game, which saves everything every 6000 ticks.
        runTasks();
    }

    /** tickChildren: each level, with its level tick events (players tick with their level). */
    public void m_5703_(BooleanSupplier haveTime) {
        for (ServerLevel level : List.copyOf(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, haveTime));
            level.m_8793_(haveTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, haveTime));
        }
    }

    /** Runs one tick when it is due and returns how many nanoseconds remain until the next. */
    public long tickIfDue() {
        long now = System.nanoTime();
        if (now < nextTickTime) return nextTickTime - now;
        if (now - nextTickTime > 2_000_000_000L) {
            LOGGER.warn("Can't keep up! Running {}ms behind, skipping {} tick(s)", (now - nextTickTime) / 1_000_000,
                    (now - nextTickTime) / TICK_NANOS);
            nextTickTime = now;
        }
        nextTickTime += TICK_NANOS;
        m_5705_(() -> System.nanoTime() < nextTickTime);
        return Math.max(0, nextTickTime - System.nanoTime());
    }

    /** Runs the tasks queued from other threads (between ticks). */
    public void runQueuedTasks() {
        runTasks();
    }

    // ---- saving and stopping ----

    /** saveEverything: every online player's data, then the levels */
    public boolean m_195514_(boolean suppressLog, boolean flush, boolean forced) {
        playerList.m_11302_();
        if (!suppressLog) LOGGER.info("Saving worlds");
        for (ServerLevel level : levels.values()) level.m_8643_(null, flush, false);
        saveLevelData();
        // Here forced is ignored and the result is always true, whereas the game returns whether
        // saving the chunks succeeded.
        return true;
    }

    /** halt: asks the server to stop after the current tick */
    public void m_7570_(boolean waitForShutdown) {
        // Here waitForShutdown is ignored, so this never waits, unlike the game, which joins the
        // server thread when it is true.
        running = false;
    }

    /** stopServer: logs everyone out and saves; the lifecycle events are the start's. */
    public void m_7041_() {
        if (stopped) return;
        stopped = true;
        LOGGER.info("Stopping server");
        playerList.m_11302_();
        playerList.m_11313_();
        m_195514_(false, true, false);
    }
}
