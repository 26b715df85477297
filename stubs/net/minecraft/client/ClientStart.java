// Stand-in helper (no host counterpart): the client's part of the start: registration events, joining the
// in-process server, keeping the client's view in step with it each tick, and leaving.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientStart {
    private static final Logger LOGGER = LoggerFactory.getLogger("Client");
    private static final List<PreparableReloadListener> RELOAD_LISTENERS = new ArrayList<>();
    private static final Set<ResourceLocation> ADDITIONAL_MODELS = new LinkedHashSet<>();
    private static final Map<UUID, RemotePlayer> REMOTE = new HashMap<>();
    private static MinecraftServer server;
    private static ServerPlayer serverPlayer;

    public static MinecraftServer server() { return server; }
    public static ServerPlayer serverPlayer() { return serverPlayer; }

    /** The vanilla offline UUID of a player name. */
    public static UUID offlineId(String name) { return UUIDUtil.m_235879_(name); }

    public static ResourceManager clientResources() { return new ClasspathResourceManager("assets"); }

    public static boolean isLocalAddress(String host) {
        return host.equals("localhost") || host.equals("127.0.0.1") || host.equals("::1") || host.equals("0.0.0.0");
    }

    // --- registration (mod bus) ---

    private static void post(IEventBus bus, Event event) {
        try {
            bus.post(event);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("{} failed", event.getClass().getName(), e);
        }
    }

    static void register(Minecraft mc, IEventBus modBus) {
        post(modBus, new RegisterKeyMappingsEvent(mc.f_91066_));
        mc.f_91066_.load();
        post(modBus, new RegisterClientReloadListenersEvent(RELOAD_LISTENERS));
        post(modBus, new EntityRenderersEvent.RegisterLayerDefinitions());
        post(modBus, new EntityRenderersEvent.RegisterRenderers());
        post(modBus, new RegisterColorHandlersEvent.Block(mc.m_91298_()));
        post(modBus, new RegisterColorHandlersEvent.Item(mc.getItemColors(), mc.m_91298_()));
        post(modBus, new RegisterParticleProvidersEvent(mc.f_91061_));
        try {
            GuiOverlayManager.init(modBus);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("RegisterGuiOverlaysEvent failed", e);
        }
        post(modBus, new ModelEvent.RegisterAdditional(ADDITIONAL_MODELS));
        reloadResources(mc);
        LOGGER.info("Client registration done: {} key mappings, {} overlays, {} reload listeners",
                mc.f_91066_.f_92059_.length, GuiOverlayManager.getOverlays().size(), RELOAD_LISTENERS.size());
    }

    /** Runs the client reload listeners over the client resources, one after another on this thread. */
    static void reloadResources(Minecraft mc) {
        ResourceManager manager = mc.m_91098_();
        Executor direct = Runnable::run;
        // The barrier hands the value back at once, so each listener applies right after its own
        // preparation; the game's reload waits until every listener has prepared before any
        // applies.
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> m_6769_(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };
        for (PreparableReloadListener listener : RELOAD_LISTENERS) {
            try {
                listener.m_5540_(barrier, manager, InactiveProfiler.f_18554_, InactiveProfiler.f_18554_, direct, direct).join();
            } catch (RuntimeException | LinkageError e) {
                LOGGER.error("Client reload listener {} failed", listener.getClass().getName(), e);
            }
        }
    }

    // --- joining and leaving ---

    /** Logs the client's user in on the server if needed and joins the local player to it. */
    static void join(Minecraft mc, MinecraftServer srv, ServerPlayer player) {
        if (player == null) {
            GameProfile profile = mc.m_91094_().m_92548_();
            player = srv.m_6846_().m_11259_(profile.getId());
            if (player == null) player = srv.m_6846_().placeNewPlayer(profile);
        }
        server = srv;
        serverPlayer = player;
        GameProfile profile = player.m_36316_();
        Connection connection = new Connection();
        ClientPacketListener listener = new ClientPacketListener(mc, connection, srv, profile,
                new ServerData("In-process server", "localhost", false));
        connection.m_129505_(listener);
        ClientLevel level = new ClientLevel(listener, player.m_284548_().m_46472_(), player.m_284548_());
        LocalPlayer local = new LocalPlayer(mc, level, listener, profile);
        local.m_20234_(player.m_19879_());
        copyState(player, local, true);
        level.addPlayer(local.m_19879_(), local);
        MultiPlayerGameMode gameMode = new MultiPlayerGameMode(mc, listener);
        REMOTE.clear();
        mc.f_91061_.m_107342_(level);
        mc.setJoined(listener, level, local, gameMode);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands, new CommandBuildContext()));
        listener.setClientCommands(commands);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, local, connection));
        LOGGER.info("{} joined the in-process server", profile.getName());
    }

    /** Leaves the world: LoggingOut, the level unloads, and the server sees the player disconnect. */
    static void leave(Minecraft mc) {
        ClientPacketListener listener = mc.m_91403_();
        LocalPlayer player = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        if (player != null)
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.f_91072_, player, listener == null ? null : listener.m_104910_()));
        if (level != null) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        mc.setJoined(null, null, null, null);
        REMOTE.clear();
        Component reason = Component.m_237115_("disconnect.quitting");
        if (listener != null) {
            if (listener.m_104910_().m_129536_()) listener.m_104910_().m_129507_(reason);
            else if (listener.m_104910_().m_129539_() != null) reason = listener.m_104910_().m_129539_();
        }
        if (serverPlayer != null && server != null && server.m_6846_().m_11259_(serverPlayer.m_20148_()) == serverPlayer)
            serverPlayer.f_8906_.m_9942_(reason);
        serverPlayer = null;
    }

    /** Connects again; only the in-process server can be reached. */
    public static boolean reconnect(Minecraft mc, ServerAddress address, ServerData data) {
        if (server == null || !isLocalAddress(address.m_171863_()) || !server.m_130010_()) return false;
        join(mc, server, null);
        return true;
    }

    // --- each tick ---

    static void tickWorld(Minecraft mc) {
        ClientPacketListener listener = mc.m_91403_();
        ServerPlayer current = serverPlayer == null ? null : server.m_6846_().m_11259_(serverPlayer.m_20148_());
        if (!listener.m_104910_().m_129536_() || current == null) {
            Component reason = listener.m_104910_().m_129539_() != null ? listener.m_104910_().m_129539_()
                    : Component.m_237115_("disconnect.lost");
            leave(mc);
            mc.m_91152_(new DisconnectedScreen(new TitleScreen(), Component.m_237115_("disconnect.lost"), reason));
            return;
        }
        boolean respawned = current != serverPlayer;
        serverPlayer = current;
        ServerLevel serverLevel = serverPlayer.m_284548_();
        // A respawn inside the same level still builds a new client level and fires Unload and
        // Load; the game keeps the client level then and only replaces the player.
        if (respawned || mc.f_91073_.serverLevel() != serverLevel) changeLevel(mc, serverLevel);
        listener.m_104894_();
        mc.f_91074_.updateInput();
        tickLocalPlayer(mc.f_91074_);
        // The server's state overwrites what the player's own tick just moved, so the server
        // decides where this player is; in the game the client moves its own player and reports
        // the result to the server.
        copyState(serverPlayer, mc.f_91074_, false);
        syncRemotePlayers(mc);
        mc.f_91073_.m_104726_();
    }

    private static boolean tickFailed;

    /** The client player's own tick (its PlayerTickEvent and client-side state); the server's state is copied over it after. */
    private static void tickLocalPlayer(LocalPlayer player) {
        try {
            player.f_19797_++;
            player.m_8119_();
        } catch (RuntimeException | LinkageError e) {
            // Only the first failure is logged and later ones pass silently, where the game stops
            // with a crash report when an entity's tick throws.
            if (!tickFailed) LOGGER.error("The client player's tick failed", e);
            tickFailed = true;
        }
    }

    private static void changeLevel(Minecraft mc, ServerLevel serverLevel) {
        LocalPlayer player = mc.f_91074_;
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(mc.f_91073_));
        ClientLevel level = new ClientLevel(mc.m_91403_(), serverLevel.m_46472_(), serverLevel);
        LocalPlayer fresh = new LocalPlayer(mc, level, mc.m_91403_(), player.m_36316_());
        fresh.m_20234_(serverPlayer.m_19879_());
        copyState(serverPlayer, fresh, true);
        level.addPlayer(fresh.m_19879_(), fresh);
        REMOTE.clear();
        mc.f_91061_.m_107342_(level);
        mc.setJoined(mc.m_91403_(), level, fresh, mc.f_91072_);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(mc.f_91072_, player, fresh, mc.m_91403_().m_104910_()));
    }

    /** The client's copy follows its server player: position, rotation, health, food, air, experience and items. */
    private static void copyState(ServerPlayer from, Player to, boolean teleport) {
        to.f_19854_ = teleport ? from.m_20185_() : to.m_20185_();
        to.f_19855_ = teleport ? from.m_20186_() : to.m_20186_();
        to.f_19856_ = teleport ? from.m_20189_() : to.m_20189_();
        to.f_19859_ = to.m_146908_();
        to.f_19860_ = to.m_146909_();
        to.f_20884_ = to.f_20883_;
        to.f_20886_ = to.f_20885_;
        // Positions jump straight to the server's each tick, where the game's client eases other
        // players toward new positions over a few ticks.
        to.m_6034_(from.m_20185_(), from.m_20186_(), from.m_20189_());
        to.m_146922_(from.m_146908_());
        to.m_146926_(from.m_146909_());
        to.f_20883_ = from.f_20883_;
        to.f_20885_ = from.f_20885_;
        to.m_20256_(from.m_20184_());
        to.m_6853_(from.m_20096_());
        to.f_19797_ = from.f_19797_;
        to.m_21153_(from.m_21223_());
        to.m_20301_(from.m_20146_());
        to.m_36324_().m_38705_(from.m_36324_().m_38702_());
        to.f_36078_ = from.f_36078_;
        to.f_36080_ = from.f_36080_;
        Inventory source = from.m_150109_(), target = to.m_150109_();
        for (int i = 0; i < source.m_6643_(); i++) target.m_6836_(i, source.m_8020_(i).m_41777_());
        if (to instanceof LocalPlayer) source.f_35977_ = target.f_35977_;
        else target.f_35977_ = source.f_35977_;
    }

    private static void syncRemotePlayers(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        Set<UUID> present = new LinkedHashSet<>();
        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            // Every other player in the same level is added however far away; the game's server
            // sends a client only the players within tracking range.
            if (other == serverPlayer || other.m_284548_() != level.serverLevel()) continue;
            UUID id = other.m_20148_();
            present.add(id);
            RemotePlayer remote = REMOTE.get(id);
            boolean fresh = remote == null;
            if (fresh) {
                remote = new RemotePlayer(level, other.m_36316_());
                remote.m_20234_(other.m_19879_());
                REMOTE.put(id, remote);
                level.addPlayer(remote.m_19879_(), remote);
            }
            copyState(other, remote, fresh);
        }
        REMOTE.entrySet().removeIf(e -> {
            if (present.contains(e.getKey())) return false;
            level.m_171642_(e.getValue().m_19879_(), Entity.RemovalReason.DISCARDED);
            return true;
        });
    }

    /** The server's entity for an entity the client sees (same id). */
    public static Entity serverEntity(Entity clientEntity) {
        if (clientEntity == null || serverPlayer == null) return null;
        if (clientEntity instanceof AbstractClientPlayer p) return server.m_6846_().m_11259_(p.m_20148_());
        return serverPlayer.m_284548_().m_6815_(clientEntity.m_19879_());
    }

    // --- input ---

    /** The game's own key handling while no screen is open: perspective, hotbar, inventory, chat, attack and use. */
    static void handleKeybinds(Minecraft mc) {
        Options options = mc.f_91066_;
        while (options.f_92103_.m_90859_()) options.m_92157_(options.m_92176_().m_90614_());
        for (int i = 0; i < 9; i++) {
            if (options.f_92056_[i].m_90859_()) mc.f_91074_.m_150109_().f_35977_ = i;
        }
        while (options.f_92092_.m_90859_()) mc.m_91152_(new InventoryScreen(mc.f_91074_));
        while (options.f_92098_.m_90859_()) mc.m_91152_(new ChatScreen(""));
        if (mc.f_91080_ == null && options.f_92100_.m_90859_()) mc.m_91152_(new ChatScreen("/"));
        while (options.f_92096_.m_90859_()) {
            InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(0, options.f_92096_, InteractionHand.MAIN_HAND);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                if (event.shouldSwingHand()) mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
                continue;
            }
            // Attacks only the entity in this field, if there is one, and always swings; the game
            // also starts breaking a targeted block, waits out a miss delay and swings only when
            // the event allows.
            if (mc.f_91076_ != null) mc.f_91072_.m_105223_(mc.f_91074_, mc.f_91076_);
            mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }
        while (options.f_92095_.m_90859_()) {
            for (InteractionHand hand : InteractionHand.values()) {
                InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(1, options.f_92095_, hand);
                if (MinecraftForge.EVENT_BUS.post(event)) {
                    if (event.shouldSwingHand()) mc.f_91074_.m_6674_(hand);
                    break;
                }
                // Only the held item is used, and its swing follows the event's flag; the game
                // first tries the targeted entity and block and swings when the result asks for
                // it.
                if (mc.f_91072_.m_233721_(mc.f_91074_, hand).m_19077_()) {
                    if (event.shouldSwingHand()) mc.f_91074_.m_6674_(hand);
                    break;
                }
            }
        }
    }

    // --- chat and commands ---

    /** The line reaches the server as this player's chat or /command. */
    public static void sendToServer(ClientPacketListener listener, String line) {
        if (serverPlayer == null) return;
        ServerPlayer sender = serverPlayer;
        server.execute(() -> sender.f_8906_.handleChat(line));
    }

    /** Runs a command registered by RegisterClientCommandsEvent on the client; false when the client's commands do not parse it whole. */
    public static boolean runClientCommand(ClientPacketListener listener, String command) {
        CommandDispatcher<CommandSourceStack> dispatcher = listener.clientCommands();
        Minecraft mc = Minecraft.m_91087_();
        CommandSource chat = message -> mc.f_91065_.m_93076_().m_93785_(message);
        CommandSourceStack source = new CommandSourceStack(chat, mc.f_91074_.m_20182_(), null, 0,
                mc.f_91074_.m_36316_().getName(), null, mc.f_91074_);
        ParseResults<CommandSourceStack> parse = dispatcher.parse(command, source);
        if (parse.getReader().canRead() || !parse.getExceptions().isEmpty()
                || parse.getContext().getLastChild().getCommand() == null) return false;
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            chat.m_213846_(Component.m_237113_(e.getMessage()).m_130940_(ChatFormatting.RED));
        }
        return true;
    }

    // --- from the server ---

    /** A system message the server sent this client's player: shown in its chat or action bar (see ClientPacketListener). */
    public static void systemMessage(ServerPlayer player, Component message, boolean actionBar) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.m_91403_() == null || !mc.f_91074_.m_20148_().equals(player.m_20148_())) return;
        mc.m_91403_().receiveSystemMessage(message, actionBar);
    }

    /** A cooldown the server started on this client's player's item: the client's player cools it too (the game's cooldown packet). */
    public static void itemCooldown(ServerPlayer player, Item item, int ticks) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(player.m_20148_())) return;
        mc.f_91074_.m_36335_().m_41524_(item, ticks);
    }

    // --- menus ---

    /** The server closed this client's player's menu: the menu screen goes too. */
    public static void closeMenu(ServerPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(player.m_20148_())) return;
        mc.f_91074_.f_36096_ = mc.f_91074_.f_36095_;
        if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) mc.m_91152_(null);
    }

    /** Opens the screen registered for a menu the server opened for this client's player. */
    public static boolean openMenu(ServerPlayer player, AbstractContainerMenu menu, Component title) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(player.m_20148_())) return false;
        return MenuScreens.open(menu, mc, title);
    }
}
