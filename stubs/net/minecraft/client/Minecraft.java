// Stand-in for the host: the client; no window or GL, it holds the screen, options, player, level and managers and ticks them.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.GpuWarnlistManager;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.debug.DebugRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public class Minecraft implements Executor {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
    private static Minecraft instance;

    public final File f_91069_;
    public final Options f_91066_;
    private final PackRepository packRepository = new PackRepository();
    public final Font f_91062_;
    public final Gui f_91065_;
    public final MouseHandler f_91067_;
    public final KeyboardHandler f_91068_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final LevelRenderer f_91060_ = new LevelRenderer();
    public final DebugRenderer f_91064_ = new DebugRenderer();
    public MultiPlayerGameMode f_91072_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Entity f_91076_;
    public HitResult f_91077_;
    public Screen f_91080_;
    public boolean f_91079_;
    public boolean f_167842_;
    public boolean f_90978_;
    public boolean f_90979_;
    public boolean f_90980_ = true;

    private final Window window = new Window(854, 480);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    public final ParticleEngine f_91061_ = new ParticleEngine(null, textureManager);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final GpuWarnlistManager gpuWarnlistManager = new GpuWarnlistManager();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager;
    private final LanguageManager languageManager;
    private final ToastComponent toasts;
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private Timer timer = new Timer(20.0F, 0L);
    private final User user;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ResourceManager resourceManager;
    private RenderTarget mainRenderTarget;
    private Overlay overlay;
    private Entity cameraEntity;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private boolean pause;
    private boolean windowActive = true;
    private boolean running = true;
    private final java.util.ArrayDeque<Long> tickTimes = new java.util.ArrayDeque<>();
    private InputType lastInputType = InputType.NONE;

    public Minecraft(File gameDirectory, String userName, java.util.UUID userId) {
        instance = this;
        com.mojang.blaze3d.systems.RenderSystem.initRenderThread();
        this.f_91069_ = gameDirectory;
        this.user = new User(userName, userId.toString());
        FontSet defaultFont = new FontSet(new ResourceLocation("minecraft", "default"));
        this.f_91062_ = new Font(id -> defaultFont, false);
        this.f_91066_ = new Options(this, gameDirectory);
        this.languageManager = new LanguageManager(f_91066_.f_92075_);
        this.f_91067_ = new MouseHandler(this);
        this.f_91068_ = new KeyboardHandler(this);
        this.f_91065_ = new net.minecraftforge.client.gui.overlay.ForgeGui(this);
        this.musicManager = new MusicManager(this);
        this.toasts = new ToastComponent(this);
        window.m_85378_(window.m_85385_(f_91066_.m_231928_().m_231551_(), false));
    }

    public static Minecraft m_91087_() { return instance; }

    // --- the start (see /work/tools/requests/H1.md) ---

    /** Creates the client for a Dist.CLIENT start, its user being the offline player of that name; call before the mod is constructed. */
    public static Minecraft startClient(File gameDirectory, String userName) {
        return new Minecraft(gameDirectory, userName, ClientStart.offlineId(userName));
    }

    /** Posts the client registration events and FMLClientSetupEvent on the mod bus; call after common setup. */
    public void registerClient(IEventBus modBus) {
        ClientStart.register(this, modBus);
    }

    /** Logs the client's user in on the in-process server (unless online already) and joins the local player to it. */
    public void joinServer(MinecraftServer server) {
        ClientStart.join(this, server, null);
    }

    /** Sets what joining made; used by ClientStart. */
    public void setJoined(ClientPacketListener connection, ClientLevel level, LocalPlayer player, MultiPlayerGameMode gameMode) {
        this.connection = connection;
        this.f_91073_ = level;
        this.f_91074_ = player;
        this.f_91072_ = gameMode;
        this.cameraEntity = player;
        this.currentServer = connection == null ? null : connection.m_105146_();
        if (player != null && f_91080_ != null && !(f_91080_ instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen)) return;
        if (player != null) m_91152_(null);
    }

    // --- the loop ---

    @Override public void execute(Runnable task) { m_6937_(task); }

    /**
     * execute above always queues here, even when called on the client thread, and the task waits
     * for the next runTasks; the game's execute runs a task at once when it is already on its own
     * thread.
     */
    public void m_6937_(Runnable task) {
        synchronized (tasks) { tasks.add(task); }
    }

    /** Runs the queued tasks, including those the tasks queue. */
    public void runTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) { task = tasks.poll(); }
            if (task == null) return;
            task.run();
        }
    }

    /** One client tick (the game ticks the client 20 times a second). */
    public void m_91398_() {
        runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        f_91065_.m_193832_(pause);
        if (overlay == null && f_91080_ != null) f_91080_.m_86600_();
        if (overlay == null && f_91080_ == null && f_91074_ != null) ClientStart.handleKeybinds(this);
        if (f_91073_ != null && connection != null) ClientStart.tickWorld(this);
        if (f_91073_ != null && cameraEntity != null) {
            Camera camera = f_91063_.m_109153_();
            // The camera is set up once per tick with a partial tick of 1 here; the game sets it
            // up each frame with that frame's partial tick.
            camera.m_90575_(f_91073_, cameraEntity, !f_91066_.m_92176_().m_90612_(), f_91066_.m_92176_().m_90613_(), 1.0F);
            entityRenderDispatcher.m_114408_(f_91073_, camera, f_91076_);
        }
        // Nothing here ever sets pause, so the Gui, particles and sounds always tick as unpaused;
        // the game pauses when a pausing screen is open in single player.
        if (!pause && f_91073_ != null) f_91061_.m_107388_();
        soundManager.m_120389_(pause);
        toasts.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        synchronized (tickTimes) { tickTimes.addLast(System.currentTimeMillis()); }
    }

    public void m_91395_() { running = false; }

    // --- screens ---

    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        else if (screen == null && f_91074_ != null && f_91074_.m_21224_()) screen = new DeathScreen(null, false);
        Screen old = f_91080_;
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        if (old != null && screen != old) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            f_91067_.m_91602_();
            KeyMapping.m_90847_();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        } else {
            // Closing the screen here only grabs the mouse; the game also resumes paused sounds at
            // this point.
            f_91067_.m_91601_();
        }
    }

    public void m_91150_(Overlay overlay) { this.overlay = overlay; }
    public Overlay m_91265_() { return overlay; }

    // --- the connection ---

    public ClientPacketListener m_91403_() { return connection; }
    public boolean m_91090_() { return false; }
    public boolean m_91091_() { return false; }
    public User m_91094_() { return user; }

    /** Leaves the world: posts LoggingOut and drops the player, level and connection. */
    public void m_91399_() { ClientStart.leave(this); }

    public void m_91320_(Screen screen) {
        m_91399_();
        m_91152_(screen);
    }

    // --- state ---

    public boolean m_91104_() { return pause; }
    /**
     * windowActive is never changed here, so this is always true; the game tracks window focus.
     */
    public boolean m_91302_() { return windowActive; }
    public float m_91296_() { return timer.f_92518_; }
    /**
     * When paused this returns 0 here, whereas the game returns the partial tick it saved when it
     * paused.
     */
    public float getPartialTick() { return pause ? 0.0F : timer.f_92518_; }
    public InputType m_264529_() { return lastInputType; }
    public float m_91297_() { return timer.f_92519_; }
    /** Client ticks in the last second (nothing else is drawn, so ticks are the frames). */
    public int m_260875_() {
        long now = System.currentTimeMillis();
        synchronized (tickTimes) {
            while (!tickTimes.isEmpty() && now - tickTimes.peekFirst() > 1000L) tickTimes.pollFirst();
            return tickTimes.size();
        }
    }
    public boolean m_91390_() { return false; }

    public Entity m_91288_() { return cameraEntity; }
    /**
     * Only the field changes here; the game also updates the entity-specific post effect for the
     * new camera entity.
     */
    public void m_91118_(Entity entity) { cameraEntity = entity; }

    public void m_5741_() {
        window.m_85378_(window.m_85385_(f_91066_.m_231928_().m_231551_(), m_91390_()));
        if (f_91080_ != null) f_91080_.m_6574_(this, window.m_85445_(), window.m_85446_());
    }

    public PackRepository m_91099_() { return packRepository; }

    /**
     * Only the language is reapplied here, on the next runTasks, and no resources are reloaded;
     * the game reloads all resource packs and completes the future when that finishes.
     */
    public CompletableFuture<Void> m_91391_() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        m_6937_(() -> {
            languageManager.m_264110_(f_91066_.f_92075_);
            done.complete(null);
        });
        return done;
    }

    public Component m_167899_(File directory, int width, int height) {
        return Component.m_237110_("screenshot.failure", new Object[]{"nothing is drawn without a window"});
    }

    // --- managers ---

    public Window m_91268_() { return window; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public TextureManager m_91097_() { return textureManager; }
    public ResourceManager m_91098_() {
        if (resourceManager == null) resourceManager = ClientStart.clientResources();
        return resourceManager;
    }
    public LanguageManager m_91102_() { return languageManager; }
    public GpuWarnlistManager m_91105_() { return gpuWarnlistManager; }
    public SoundManager m_91106_() { return soundManager; }
    public MusicManager m_91397_() { return musicManager; }
    public ToastComponent m_91300_() { return toasts; }
    public MobEffectTextureManager m_91306_() { return mobEffectTextures; }
    public BlockColors m_91298_() { return blockColors; }
    public ItemColors getItemColors() { return itemColors; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }

    public RenderTarget m_91385_() {
        if (mainRenderTarget == null) mainRenderTarget = new TextureTarget(window.m_85441_(), window.m_85442_(), true, f_91002_);
        return mainRenderTarget;
    }

    public ModelManager m_91304_() { return modelManager; }
    public EntityModelSet m_167973_() { return entityModels; }

    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return modelManager.m_119428_(atlas)::m_118316_;
    }
}
