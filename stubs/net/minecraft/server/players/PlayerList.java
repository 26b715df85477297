// Stand-in for the host: the online players, placing them in levels, saving them, and the op and white lists.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerList");

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final UserWhiteList whitelist;
    private final ServerOpList ops;
    private final Path playerDataDir;
    private final Path statsDir;
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final int maxPlayers;
    private boolean doWhiteList;
    /**
     * This is fixed at 10 with no setter, unlike Minecraft, where the server sets the view
     * distance and can change it later.
     */
    private final int viewDistance = 10;

    public PlayerList(MinecraftServer server, Path gameDir, Path worldDir, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
        this.whitelist = new UserWhiteList(gameDir.resolve("whitelist.json").toFile());
        this.ops = new ServerOpList(gameDir.resolve("ops.json").toFile());
        this.playerDataDir = worldDir.resolve("playerdata");
        this.statsDir = worldDir.resolve("stats");
        try {
            whitelist.m_11399_();
            ops.m_11399_();
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not read the op or white list", e);
        }
    }

    /** getServer */
    public MinecraftServer m_7873_() {
        return server;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayer */
    public ServerPlayer m_11259_(UUID id) {
        return playersByUUID.get(id);
    }

    /** getPlayerByName */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) {
            if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** getPlayerCount */
    public int m_11309_() {
        return players.size();
    }

    /** getMaxPlayers */
    public int m_11310_() {
        return maxPlayers;
    }

    /** getViewDistance */
    public int m_11312_() {
        return viewDistance;
    }

    /** getWhiteList */
    public UserWhiteList m_11305_() {
        return whitelist;
    }

    /** getWhiteListNames */
    public String[] m_11306_() {
        return whitelist.m_5875_();
    }

    /** getOps */
    public ServerOpList m_11307_() {
        return ops;
    }

    /** isOp */
    public boolean m_11303_(GameProfile profile) {
        return ops.m_11388_(profile) != null;
    }

    /** op */
    public void m_5749_(GameProfile profile) {
        // The level here is always 4, and an online player is not sent the change, while Minecraft
        // uses the server's op permission level and updates the player.
        ops.m_11381_(new ServerOpListEntry(profile, 4, ops.m_11396_(profile)));
    }

    /** deop */
    public void m_5750_(GameProfile profile) {
        ops.m_11393_(profile);
    }

    /** isUsingWhitelist */
    public boolean m_11311_() {
        return doWhiteList;
    }

    /** setUsingWhiteList */
    public void m_6628_(boolean whitelistEnabled) {
        doWhiteList = whitelistEnabled;
    }

    /** isWhiteListed: true when the whitelist is off, or the profile is listed or an op */
    public boolean m_11294_(GameProfile profile) {
        return !doWhiteList || ops.m_11396_(profile) || whitelist.m_11396_(profile);
    }

    /** broadcastSystemMessage: the console and every player see it (overlay: in the action bar). */
    public void m_240416_(Component message, boolean overlay) {
        server.m_213846_(message);
        for (ServerPlayer p : List.copyOf(players)) {
            if (overlay) p.m_5661_(message, true);
            else p.m_213846_(message);
        }
    }

    /** A chat line from a player, after ServerChatEvent: logged on the console and shown to every player. */
    public void broadcastChatMessage(Component message) {
        m_240416_(message, false);
    }

    /** Logs a player in: loads its saved data, places it in its level, then fires the datapack sync and login events. */
    public ServerPlayer placeNewPlayer(GameProfile profile) {
        // Minecraft's placeNewPlayer takes the connection and an already built player and sends
        // the login and world packets, while this one builds the player and sends no packets.
        if (server.m_129927_() != null) server.m_129927_().m_10991_(profile);
        CompoundTag saved = load(profile.getId());
        ServerLevel level = null;
        if (saved != null && saved.m_128441_("Dimension")) {
            ResourceLocation dim = ResourceLocation.m_135820_(saved.m_128461_("Dimension"));
            if (dim != null) level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        }
        if (level == null) level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (saved != null) player.m_20258_(saved);
        player.f_8906_ = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        level.m_8834_(player);
        LOGGER.info("{} joined the game in {} at ({}, {}, {})", profile.getName(), level.m_46472_().m_135782_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_());
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        m_240416_(Component.m_264642_("multiplayer.player.joined", "%s joined the game", player.m_5446_())
                .m_130940_(ChatFormatting.YELLOW), false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** remove: the logout event, saving, and taking the player out of its level and the list. */
    public void m_11286_(ServerPlayer player) {
        if (!players.contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        m_11277_(player);
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.m_20148_());
        stats.remove(player.m_20148_());
        LOGGER.info("{} left the game", player.m_36316_().getName());
        // Minecraft broadcasts this left message from the disconnect handler before it calls
        // remove, not from remove itself.
        m_240416_(Component.m_264642_("multiplayer.player.left", "%s left the game", player.m_5446_())
                .m_130940_(ChatFormatting.YELLOW), false);
    }

    /** respawn: a new ServerPlayer takes the old one's place (at its respawn point, else the world spawn), with Clone and PlayerRespawnEvent. */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        players.remove(player);
        playersByUUID.remove(player.m_20148_());
        player.m_284548_().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        player.onRemovedFromWorld();
        // The stored respawn point is used without checking for a bed or anchor there, a check
        // Minecraft makes before it places the player.
        BlockPos respawn = player.m_8961_();
        ServerLevel level = respawn == null ? null : server.m_129880_(player.m_8963_());
        if (level == null) {
            level = server.m_129783_();
            respawn = null;
        }
        ServerPlayer fresh = new ServerPlayer(server, level, player.m_36316_());
        fresh.f_8906_ = player.f_8906_;
        if (fresh.f_8906_ != null) fresh.f_8906_.f_9743_ = fresh;
        fresh.m_9015_(player, keepEverything);
        fresh.m_20234_(player.m_19879_());
        if (respawn != null) fresh.m_7678_(respawn.m_123341_() + 0.5, respawn.m_123342_() + 0.1, respawn.m_123343_() + 0.5, player.m_8962_(), 0f);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepEverything));
        level.addDuringTeleport(fresh);
        fresh.onAddedToWorld();
        players.add(fresh);
        playersByUUID.put(fresh.m_20148_(), fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }

    /** saveAll */
    public void m_11302_() {
        for (ServerPlayer p : List.copyOf(players)) m_11277_(p);
    }

    /** removeAll: logs every player out (on stop). */
    public void m_11313_() {
        for (ServerPlayer p : List.copyOf(players)) {
            if (p.f_8906_ != null) p.f_8906_.m_9942_(Component.m_264568_("multiplayer.disconnect.server_shutdown", "Server closed"));
            else m_11286_(p);
        }
    }

    private CompoundTag load(UUID id) {
        // The playerdata file is always read here, while Minecraft first uses the player data in
        // level.dat for a single-player host.
        File file = playerDataDir.resolve(id + ".dat").toFile();
        if (!file.exists()) return null;
        try {
            return NbtIo.m_128937_(file);
        } catch (IOException e) {
            LOGGER.warn("Failed to load player data for {}", id, e);
            return null;
        }
    }

    /** save */
    protected void m_11277_(ServerPlayer player) {
        try {
            Files.createDirectories(playerDataDir);
            CompoundTag tag = player.m_20240_(new CompoundTag());
            tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
            File tmp = playerDataDir.resolve(player.m_20148_() + ".dat_new").toFile();
            NbtIo.m_128944_(tag, tmp);
            File target = playerDataDir.resolve(player.m_20148_() + ".dat").toFile();
            // No .dat_old backup is kept and advancements are not saved, unlike Minecraft's player
            // data storage.
            Files.move(tmp.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            ServerStatsCounter counter = stats.get(player.m_20148_());
            if (counter != null) {
                Files.createDirectories(statsDir);
                counter.m_12818_();
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to save player data for {}", player.m_36316_().getName(), e);
        }
    }

    /** getPlayerStats: one counter per player, kept in <world>/stats/<uuid>.json */
    public ServerStatsCounter m_11239_(Player player) {
        return stats.computeIfAbsent(player.m_20148_(), id ->
                new ServerStatsCounter(server, statsDir.resolve(id + ".json").toFile()));
    }
}
