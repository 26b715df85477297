// Stand-in for the host: the dedicated server's main, doing the loader's and the server's part of the start.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Main");
    private static final String MOD_PACKAGE = "com/velvarix/";
    private static final Pattern PLAYER_LINE = Pattern.compile("^([A-Za-z0-9_]{1,16})> ?(.*)$");
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static Minecraft client;

    /**
     * The arguments are ignored, and the side and world folder come from the velvarix.dist and
     * velvarix.world properties instead. The game's server Main parses command-line options and
     * does not start until eula.txt records agreement.
     */
    public static void main(String[] args) throws Exception {
        FMLEnvironment.dist = "client".equalsIgnoreCase(System.getProperty("velvarix.dist")) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        LOGGER.info("Starting as {}", FMLEnvironment.dist);
        MinecraftServer server = start(Paths.get(System.getProperty("velvarix.world", "world")));
        Thread input = new Thread(() -> readInput(server), "Server console handler");
        input.setDaemon(true);
        input.start();
        while (server.m_130010_()) {
            int before = server.m_129921_();
            long wait = server.tickIfDue();
            if (client != null && server.m_129921_() != before) client.m_91398_();
            server.runQueuedTasks();
            if (wait > 0) LockSupport.parkNanos(Math.min(wait, 2_000_000L));
        }
        stop(server);
        System.exit(0);
    }

    /** Constructs the mod, fires loading, creates the server and fires its start events; the caller ticks it. */
    public static MinecraftServer start(Path worldDir) {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        if (FMLEnvironment.dist == Dist.CLIENT) {
            client = Minecraft.startClient(FMLPaths.GAMEDIR.get().toFile(), System.getProperty("velvarix.player", "Dev"));
            LOGGER.info("Created the client for {}", client.m_91094_().m_92548_().getName());
        }
        new ForgeMod(modBus);
        List<Path> roots = classpathRoots();
        List<String> classNames = new ArrayList<>();
        Set<String> subscribers = new LinkedHashSet<>();
        scan(roots, MOD_PACKAGE, (name, bytes) -> {
            if (!name.endsWith(".class")) return;
            String cls = name.substring(0, name.length() - 6).replace('/', '.');
            classNames.add(cls);
            if (contains(bytes.get(), "Lnet/minecraftforge/fml/common/Mod;") || contains(bytes.get(), SUBSCRIBER)) {
                subscribers.add(cls);
            }
        });
        ClassLoader loader = Main.class.getClassLoader();
        List<String> modIds = new ArrayList<>();
        for (String cls : classNames) {
            if (!subscribers.contains(cls)) continue;
            Class<?> c = load(cls, loader);
            Mod mod = c == null ? null : c.getAnnotation(Mod.class);
            if (mod == null) continue;
            ModList.get().addMod(mod.value(), c);
            ModLoadingContext.get().setActiveModId(mod.value());
            try {
                c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct mod " + mod.value(), e.getCause() != null ? e.getCause() : e);
            }
            modIds.add(mod.value());
            LOGGER.info("Constructed mod {} ({})", mod.value(), c.getName());
        }
        if (modIds.isEmpty()) LOGGER.warn("No @Mod class found under {}", MOD_PACKAGE);
        int subscribed = 0;
        for (String cls : classNames) {
            if (!subscribers.contains(cls)) continue;
            Class<?> c = load(cls, loader);
            Mod.EventBusSubscriber sub = c == null ? null : c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || (!sub.modid().isEmpty() && !modIds.contains(sub.modid()))) continue;
            if (!List.of(sub.value()).contains(FMLEnvironment.dist)) continue;
            try {
                sub.bus().bus().get().register(c);
                subscribed++;
            } catch (RuntimeException | LinkageError e) {
                LOGGER.error("Failed to subscribe {} to the {} bus", c.getName(), sub.bus(), e);
            }
        }
        LOGGER.info("Registered {} @Mod.EventBusSubscriber classes for {}", subscribed, FMLEnvironment.dist);

        GameData.postRegisterEvents(modBus);
        LOGGER.info("Registries filled");
        modBus.post(new EntityAttributeCreationEvent(new HashMap<>()));
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) continue;
            config.load(FMLPaths.CONFIGDIR.get());
            LOGGER.info("Loaded config {}", config.getFileName());
        }
        modBus.post(new RegisterCapabilitiesEvent());
        setup(modBus, new FMLCommonSetupEvent());
        if (client != null) client.registerClient(modBus);
        setup(modBus, client != null ? new FMLClientSetupEvent() : new FMLDedicatedServerSetupEvent());
        LOGGER.info("Mod setup done: {}", String.join(", ", modIds));

        MinecraftServer server = new MinecraftServer(FMLPaths.GAMEDIR.get(), worldDir, FMLEnvironment.dist == Dist.DEDICATED_SERVER);
        server.startOn(Thread.currentThread());
        Set<ResourceKey<Level>> dims = new LinkedHashSet<>();
        dims.add(Level.f_46428_);
        scan(roots, "data/", (name, bytes) -> {
            String[] p = name.split("/", 4);
            if (p.length == 4 && p[2].equals("dimension") && p[3].endsWith(".json")) {
                dims.add(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(p[1], p[3].substring(0, p[3].length() - 5))));
            }
        });
        server.createLevels(dims);
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        LOGGER.info("Created levels: {}", dims.stream().map(k -> k.m_135782_().toString()).toList());
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) config.load(worldDir.resolve("serverconfig"));
        }

        // The event gets null in place of the server resources the game passes when it reloads
        // data.
        AddReloadListenerEvent reload = new AddReloadListenerEvent(null);
        MinecraftForge.EVENT_BUS.post(reload);
        DataLoading.run(reload.getListeners());
        LOGGER.info("Loaded data with {} reload listeners", reload.getListeners().size());

        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        Commands commands = server.m_129892_();
        // DEDICATED is passed even when a client runs here, whereas the game gives its client's
        // own server INTEGRATED.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_(), Commands.CommandSelection.DEDICATED, new CommandBuildContext()));
        LOGGER.info("Registered {} commands", commands.m_82094_().getRoot().getChildren().size());
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        LOGGER.info("Server started");
        if (client != null) client.joinServer(server);
        return server;
    }

    /** Runs the reload listeners over the classpath's data/ folder, one after another on this thread. */
    private static final class DataLoading {
        static void run(List<PreparableReloadListener> listeners) {
            ResourceManager manager = new ClasspathResourceManager("data");
            Executor direct = Runnable::run;
            PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> m_6769_(T value) {
                    return CompletableFuture.completedFuture(value);
                }
            };
            // Each listener prepares and applies before the next one starts, all on this thread.
            // The game prepares every listener in parallel on worker threads and applies only
            // after all have passed the barrier.
            for (PreparableReloadListener listener : listeners) {
                listener.m_5540_(barrier, manager, InactiveProfiler.f_18554_, InactiveProfiler.f_18554_, direct, direct).join();
            }
        }
    }

    private static void setup(IEventBus modBus, ParallelDispatchEvent event) {
        modBus.post(event);
        event.runEnqueuedWork();
        LOGGER.info("Fired {}", event.getClass().getSimpleName());
    }

    /** Stops the server: ServerStoppingEvent, logout and saving, ServerStoppedEvent. */
    public static void stop(MinecraftServer server) {
        if (client != null && client.f_91074_ != null) client.m_91399_();
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.m_7041_();
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        LOGGER.info("Server stopped");
    }

    /** Runs one input line on the server thread: `name> text` as that player (logged in if needed), else a console command. */
    public static void handleLine(MinecraftServer server, String line) {
        String text = line.strip();
        if (text.isEmpty()) return;
        Matcher m = PLAYER_LINE.matcher(text);
        if (m.matches()) {
            ServerPlayer player = server.m_6846_().m_11255_(m.group(1));
            if (player == null) player = server.m_6846_().placeNewPlayer(new GameProfile(UUIDUtil.m_235879_(m.group(1)), m.group(1)));
            if (!m.group(2).isEmpty()) player.f_8906_.handleChat(m.group(2));
            return;
        }
        if (text.equals("stop") || text.equals("/stop")) {
            server.m_7570_(false);
            return;
        }
        server.m_129892_().performPrefixedCommand(server.m_129893_(), text);
    }

    private static void readInput(MinecraftServer server) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && server.m_130010_()) {
                String l = line;
                server.execute(() -> {
                    try {
                        handleLine(server, l);
                    } catch (RuntimeException | LinkageError e) {
                        LOGGER.error("Error running '{}'", l, e);
                    }
                });
            }
        } catch (IOException e) {
            LOGGER.error("Exception handling console input", e);
        }
    }

    // ---- the classpath ----

    private interface Bytes {
        byte[] get();
    }

    private static List<Path> classpathRoots() {
        List<Path> roots = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Paths.get(entry).toAbsolutePath());
        }
        URL own = Main.class.getProtectionDomain().getCodeSource() == null ? null : Main.class.getProtectionDomain().getCodeSource().getLocation();
        try {
            if (own != null && !roots.contains(Paths.get(own.toURI()))) roots.add(Paths.get(own.toURI()));
        } catch (URISyntaxException ignored) {
            // not a file
        }
        return roots;
    }

    /** Calls the visitor with each classpath entry under the prefix (relative name, lazy bytes). */
    private static void scan(List<Path> roots, String prefix, BiConsumer<String, Bytes> visitor) {
        for (Path root : roots) {
            if (Files.isDirectory(root)) {
                Path dir = root.resolve(prefix);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(Files::isRegularFile).forEach(f -> visitor.accept(root.relativize(f).toString().replace(File.separatorChar, '/'),
                            () -> read(f)));
                } catch (IOException e) {
                    LOGGER.warn("Could not scan {}", dir, e);
                }
            } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry e : java.util.Collections.list(jar.entries())) {
                        if (e.isDirectory() || !e.getName().startsWith(prefix)) continue;
                        visitor.accept(e.getName(), () -> {
                            try (InputStream in = jar.getInputStream(e)) {
                                return in.readAllBytes();
                            } catch (IOException ex) {
                                return new byte[0];
                            }
                        });
                    }
                } catch (IOException e) {
                    LOGGER.warn("Could not scan {}", root, e);
                }
            }
        }
    }

    private static byte[] read(Path f) {
        try {
            return Files.readAllBytes(f);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static boolean contains(byte[] data, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        outer:
        for (int i = 0; i + t.length <= data.length; i++) {
            for (int j = 0; j < t.length; j++) {
                if (data[i + j] != t[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            LOGGER.error("Could not load {}", name, e);
            return null;
        }
    }
}
