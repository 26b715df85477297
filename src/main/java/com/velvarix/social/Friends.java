/*
 * Keeps a server-wide friends graph, pending friend requests and last known player names in one
 * saved-data object, and drives friend actions from chat commands and from client window messages
 * received through Acts. Every mutating action (add, accept, deny, remove) edits the shared maps,
 * flags the data for saving and then calls sync to push the affected players' window contents to
 * them. Join and call work only between online friends; join goes through Departure, which runs
 * the actual teleport later in a callback. Login, logout and dimension-change events resync
 * friends' windows, because the location text that where builds depends on the player's level and
 * position.
 */
package com.velvarix.social;

import com.velvarix.VelvaRix;
import com.velvarix.cinema.Cinematics;
import com.velvarix.duel.Duels;
import com.velvarix.feed.FeedKind;
import com.velvarix.island.IslandManager;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.location.SpawnZone;
import com.velvarix.sea.OpenSea;
import com.velvarix.server.Acts;
import com.velvarix.server.Departure;
import com.velvarix.server.SafeLanding;
import com.velvarix.server.SurvivalRules;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Friends — a small social graph kept on the server, and a window into
 * everyone's world: when a friend comes online (or changes place) you see
 * it in the Friends window, and one click brings you to them.
 *
 * <p>Requests need acceptance. Everything persists in a world saveddata, and
 * updates reach a player's screen live over {@link Acts}.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Friends extends SavedData {

    /**
     * Key under which the saved data is stored in the level's data storage; get and the load/save
     * pair all go through this one entry.
     */
    private static final String NAME = "velvarix_friends";

    /** The most friends one player may have. */
    public static final int MAX = 60;

    /** Friend requests expire after three days. */
    private static final long REQUEST_MS = 3L * 24 * 60 * 60 * 1000;

    /** Who each player counts as a friend (mutual). */
    private final Map<UUID, Set<UUID>> friends = new HashMap<>();

    /** Pending requests: to-player → (from-player → when it was asked). */
    private final Map<UUID, Map<UUID, Long>> requests = new HashMap<>();

    /** Last known name for each player id, for offline friends. */
    private final Map<UUID, String> names = new HashMap<>();

    // Actions sent from the client's Friends window.
    static {
        // Client windows request a full refresh with this action; the tag carries nothing that is
        // read.
        Acts.on("friends_req", (player, tag) -> sync(player));
        Acts.on("friend", (player, tag) -> {
            // Both fields are read as strings from the client's tag; an unknown "do" value falls
            // through to the empty default branch and does nothing.
            String what = tag.m_128461_("do");
            String name = tag.m_128461_("name");
            // Player names are at most 16 characters.
            if (name.isBlank() || name.length() > 16) return;
            switch (what) {
                case "add" -> add(player, name);
                case "accept" -> accept(player, name);
                case "deny" -> deny(player, name);
                case "remove" -> remove(player, name);
                case "join" -> join(player, name);
                case "call" -> call(player, name);
                default -> { }
            }
        });
    }

    // ---------------------------------------------------------------- Access

    public static Friends get(MinecraftServer server) {
        // All callers share one instance, fetched from this level's storage: it is read with load
        // when stored data exists and created empty with the constructor otherwise.
        ServerLevel level = server.m_129783_();
        return level.m_8895_().m_164861_(
                Friends::load, Friends::new, NAME);
    }

    /** True when the two are already friends. */
    public static boolean are(MinecraftServer server, UUID a, UUID b) {
        // Self-friendship and any null argument are answered false before the data is fetched, so
        // callers can pass unchecked ids.
        if (server == null || a == null || b == null || a.equals(b)) return false;
        return get(server).friends.getOrDefault(a, Set.of()).contains(b);
    }

    /** The ids a player counts as friends. */
    public static Set<UUID> of(MinecraftServer server, UUID player) {
        // The returned set is a read-only view of the live set, so it reflects later adds and
        // removes; for a player with no entry it is an empty immutable set.
        return Collections.unmodifiableSet(
                get(server).friends.getOrDefault(player, Set.of()));
    }

    /** A player's name — live if online, remembered otherwise. */
    private String nameOf(MinecraftServer server, UUID id) {
        // Lookup order is online player, then the remembered names map, then the server's profile
        // cache, falling back to "?" when all three miss.
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) return online.m_36316_().getName();
        String known = names.get(id);
        if (known != null) return known;
        GameProfileCache cache = server.m_129927_();
        return cache == null ? "?" : cache.m_11002_(id).map(GameProfile::getName).orElse("?");
    }

    /** Find a profile by name, live first and cache second. */
    private static GameProfile profile(MinecraftServer server, String name) {
        // Resolves a typed name to a profile so that offline players can still be asked or
        // removed; null means no online player and no cache hit.
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) return online.m_36316_();
        GameProfileCache cache = server.m_129927_();
        return cache == null ? null : cache.m_10996_(name).orElse(null);
    }

    // ----------------------------------------------------------------- Chat

    private static void say(ServerPlayer player, String key, Object... args) {
        player.m_213846_(
                Component.m_237110_(key, args).m_130940_(ChatFormatting.AQUA));
    }

    private static void fail(ServerPlayer player, String key, Object... args) {
        player.m_5661_(
                Component.m_237110_(key, args).m_130940_(ChatFormatting.GOLD), true);
        player.m_213846_(
                Component.m_237110_(key, args).m_130940_(ChatFormatting.GOLD));
    }

    /**
     * colour is a 0xRRGGBB value; clicking the text runs command as the player, and hovering shows
     * the translation under key plus ".hint".
     */
    private static MutableComponent button(String key, String command, int colour) {
        return Component.m_237115_(key).m_130938_(s -> s
                .m_178520_(colour)
                .m_131142_(new ClickEvent(
                        ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(
                        HoverEvent.Action.f_130831_,
                        Component.m_237115_(key + ".hint"))));
    }

    // ------------------------------------------------------------ Requests

    /** Ask another player to be friends. */
    public static void add(ServerPlayer me, String name) {
        MinecraftServer server = me.f_8924_;
        // The target is found by name, and they may be offline as long as the profile cache knows
        // them.
        GameProfile them = profile(server, name);
        if (them == null || them.getId() == null) {
            fail(me, "friends.velvarix.no_such", name);
            return;
        }
        if (them.getId().equals(me.m_20148_())) {
            fail(me, "friends.velvarix.self");
            return;
        }
        Friends data = get(server);
        // Both names are recorded before the checks below, so later list and sync output can still
        // name either player while they are offline.
        data.names.put(them.getId(), them.getName());
        data.names.put(me.m_20148_(), me.m_36316_().getName());

        if (are(server, me.m_20148_(), them.getId())) {
            fail(me, "friends.velvarix.already", them.getName());
            return;
        }
        // They already asked you — that is as good as accepting.
        if (data.requests.getOrDefault(me.m_20148_(), Map.of()).containsKey(them.getId())) {
            accept(me, them.getName());
            return;
        }
        // Only this player's own friend count is checked; the target's count is left to accept,
        // which checks the accepting player.
        if (data.friends.getOrDefault(me.m_20148_(), Set.of()).size() >= MAX) {
            fail(me, "friends.velvarix.full", MAX);
            return;
        }

        // A request is stored under the target's id, keyed by the asker's id, with the wall-clock
        // time in milliseconds when it was asked.
        Map<UUID, Long> theirs = data.requests.computeIfAbsent(them.getId(), k -> new LinkedHashMap<>());
        // An existing entry counts here whatever its age; expired entries leave the map only when
        // the data is written and loaded again.
        if (theirs.containsKey(me.m_20148_())) {
            fail(me, "friends.velvarix.already_asked", them.getName());
            return;
        }
        theirs.put(me.m_20148_(), System.currentTimeMillis());
        data.m_77762_();

        say(me, "friends.velvarix.asked", them.getName());
        // The chat prompt with buttons goes out only when the target is online; otherwise onLogin
        // shows it later while the request is still fresh.
        ServerPlayer other = server.m_6846_().m_11259_(them.getId());
        if (other != null) tellRequest(other, me.m_36316_().getName());
        VelvaRix.LOGGER.info("[VelvaRix] friends: {} asked {}",
                me.m_36316_().getName(), them.getName());
        sync(me);
        if (other != null) sync(other);
    }

    /** Show a player who has asked to be friends, with buttons to answer. */
    private static void tellRequest(ServerPlayer to, String from) {
        // The buttons run "/friend accept <name>" and "/friend deny <name>", which reach accept
        // and deny through the sub commands registered in onCommands.
        to.m_213846_(
                Component.m_237110_("friends.velvarix.ask", from)
                        .m_130940_(ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_("  "))
                        .m_7220_(button("friends.velvarix.btn_accept",
                                "/friend accept " + from, 0x6FE07A))
                        .m_7220_(Component.m_237113_(" "))
                        .m_7220_(button("friends.velvarix.btn_deny",
                                "/friend deny " + from, 0xE06F6F)));
        to.m_6330_(SoundEvents.f_12211_.m_203334_(), SoundSource.MASTER, 0.6F, 1.4F);
    }

    /** Accept a request that is pending for you. */
    public static void accept(ServerPlayer me, String name) {
        MinecraftServer server = me.f_8924_;
        GameProfile them = profile(server, name);
        Friends data = get(server);
        // When no map exists, the fallback is a throwaway map, so the check below simply fails;
        // when one exists, the remove edits the stored map.
        Map<UUID, Long> mine = data.requests.getOrDefault(me.m_20148_(), new LinkedHashMap<>());
        if (them == null || !mine.containsKey(them.getId())) {
            fail(me, "friends.velvarix.no_request", name);
            return;
        }
        // The request is removed before the capacity check, so a full friend list also uses up the
        // pending request.
        mine.remove(them.getId());

        if (data.friends.getOrDefault(me.m_20148_(), Set.of()).size() >= MAX) {
            fail(me, "friends.velvarix.full", MAX);
            return;
        }

        // Friendship is stored in both directions, and are, of and sync all rely on each side
        // holding the other's id.
        data.friends.computeIfAbsent(me.m_20148_(), k -> new LinkedHashSet<>()).add(them.getId());
        data.friends.computeIfAbsent(them.getId(), k -> new LinkedHashSet<>()).add(me.m_20148_());
        // Any request that crossed us in the mail is settled too.
        Map<UUID, Long> back = data.requests.get(them.getId());
        // Example: A asks B and B asks A before either answers; when B accepts, A's entry is
        // removed from B's map and B's entry from A's map, so no request stays pending.
        if (back != null) back.remove(me.m_20148_());

        data.names.put(them.getId(), them.getName());
        data.names.put(me.m_20148_(), me.m_36316_().getName());
        data.m_77762_();

        say(me, "friends.velvarix.now", them.getName());
        me.m_6330_(SoundEvents.f_12275_, SoundSource.MASTER, 0.5F, 1.6F);
        ServerPlayer other = server.m_6846_().m_11259_(them.getId());
        if (other != null) {
            say(other, "friends.velvarix.now", me.m_36316_().getName());
            other.m_6330_(SoundEvents.f_12275_, SoundSource.MASTER, 0.5F, 1.6F);
            sync(other);
        }
        VelvaRix.LOGGER.info("[VelvaRix] friends: {} + {}",
                me.m_36316_().getName(), them.getName());
        // Together.onFriends receives both player objects, so it is called only when the other
        // side is online.
        if (other != null) Together.onFriends(me, other);
        sync(me);
    }

    /** Turn a pending request down — or withdraw one of your own. */
    public static void deny(ServerPlayer me, String name) {
        MinecraftServer server = me.f_8924_;
        GameProfile them = profile(server, name);
        Friends data = get(server);

        // The incoming request from them is tried first (a denial); only when none exists is this
        // player's own outgoing request to them withdrawn. If A both received from and sent to B,
        // deny removes only the incoming one.
        Map<UUID, Long> mine = data.requests.get(me.m_20148_());
        if (them != null && mine != null && mine.remove(them.getId()) != null) {
            data.m_77762_();
            say(me, "friends.velvarix.denied", them.getName());
            sync(me);
            return;
        }
        Map<UUID, Long> theirs = them == null ? null : data.requests.get(them.getId());
        if (theirs != null && theirs.remove(me.m_20148_()) != null) {
            data.m_77762_();
            say(me, "friends.velvarix.withdrawn", them.getName());
            sync(me);
            return;
        }
        fail(me, "friends.velvarix.no_request", name);
    }

    /** Remove a friend on both sides; they get no message. */
    public static void remove(ServerPlayer me, String name) {
        MinecraftServer server = me.f_8924_;
        GameProfile them = profile(server, name);
        Friends data = get(server);
        if (them == null || !are(server, me.m_20148_(), them.getId())) {
            fail(me, "friends.velvarix.not_friend", name, name);
            return;
        }
        // The fallback empty sets make a missing entry a harmless no-op, although are already
        // confirmed the link on this player's side.
        data.friends.getOrDefault(me.m_20148_(), new LinkedHashSet<>()).remove(them.getId());
        data.friends.getOrDefault(them.getId(), new LinkedHashSet<>()).remove(me.m_20148_());
        data.m_77762_();
        say(me, "friends.velvarix.removed", them.getName());
        sync(me);
        ServerPlayer other = server.m_6846_().m_11259_(them.getId());
        // The other player gets no chat line, but an open window is resynced so the friend
        // disappears from it.
        if (other != null) sync(other);
    }

    // ----------------------------------------------------------------- Join

    /** Go to a friend — their island or the isle they are fishing. */
    public static void join(ServerPlayer me, String name) {
        MinecraftServer server = me.f_8924_;
        // Unlike add, join needs the host to be online, because the destination is read from the
        // host's current level and position.
        ServerPlayer host = server.m_6846_().m_11255_(name);
        if (host == null) {
            fail(me, "friends.velvarix.offline", name);
            return;
        }
        if (!are(server, me.m_20148_(), host.m_20148_())) {
            fail(me, "friends.velvarix.not_friend", name, name);
            return;
        }
        // Stay put when leaving isn't allowed right now.
        if (SurvivalRules.refuseEscape(me)) return;

        // The hop goes through a named departure rather than happening at once.
        if (host.m_9236_().m_46472_().equals(LocationManager.ISLANDS)) {
            // On the islands level the visit is delegated to IslandManager; the callback tells the
            // host only when that teleport reports success.
            Departure.request(me, "gui.velvarix.guest_island", () -> {
                if (!IslandManager.teleportToVisit(me, host)) {
                    fail(me, "friends.velvarix.no_island", host.m_36316_().getName());
                    return;
                }
                say(host, "friends.velvarix.arrived", me.m_36316_().getName());
            });
            return;
        }

        // Outside the islands level, joining is allowed only in the ocean level at a known fishing
        // location and while the host is not in a cinematic; any other place fails and the message
        // includes where(host).
        FishingLocation where = host.m_9236_().m_46472_().equals(LocationManager.OCEAN)
                ? LocationManager.locationAt(host.m_9236_(), host.m_20183_()) : null;
        if (where == null || Cinematics.watching(host)) {
            fail(me, "friends.velvarix.cannot_join", host.m_36316_().getName(), where(host));
            return;
        }
        // The level is captured now so the delayed callback can detect that the host has since
        // died or left it.
        ServerLevel ocean = (ServerLevel) host.m_9236_();
        Departure.request(me, where.nameKey(), () -> {
            if (!host.m_6084_() || host.m_9236_() != ocean) {
                fail(me, "friends.velvarix.moved", host.m_36316_().getName());
                return;
            }
            if (me.m_20159_()) me.m_8127_();
            // The guest lands 1.5 blocks offset on both horizontal axes from the host at the
            // host's height, facing the host's yaw with level pitch, so the two do not spawn
            // inside each other.
            SafeLanding.teleport(me, ocean,
                    host.m_20185_() + 1.5, host.m_20186_(), host.m_20189_() + 1.5, host.m_146908_(), 0.0F);
            // A story isle copy that isn't yours gets its own message.
            boolean theirStory = Shards.isCopy(where.id())
                    && !Shards.isMine(me, where);
            say(me, theirStory ? "friends.velvarix.joined_story" : "friends.velvarix.joined",
                    host.m_36316_().getName(), Component.m_237115_(where.nameKey()));
            say(host, "friends.velvarix.arrived", me.m_36316_().getName());
        });
    }

    /** Send a friend a summons they can answer with "join". */
    public static void call(ServerPlayer me, String name) {
        MinecraftServer server = me.f_8924_;
        ServerPlayer friend = server.m_6846_().m_11255_(name);
        if (friend == null) {
            fail(me, "friends.velvarix.offline", name);
            return;
        }
        if (!are(server, me.m_20148_(), friend.m_20148_())) {
            fail(me, "friends.velvarix.not_friend", name, name);
            return;
        }
        // The summons carries the caller's location from where and a button that runs "/friend
        // join <caller>", which lands the friend in join with the caller as host.
        friend.m_213846_(
                Component.m_237110_("friends.velvarix.called",
                        me.m_36316_().getName(), where(me))
                        .m_130940_(ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_("  "))
                        .m_7220_(button("friends.velvarix.btn_join",
                                "/friend join " + me.m_36316_().getName(), 0x6FE07A)));
        friend.m_6330_(SoundEvents.f_12210_.m_203334_(),
                SoundSource.MASTER, 0.7F, 1.2F);
        say(me, "friends.velvarix.call_sent", friend.m_36316_().getName());
    }

    // ---------------------------------------------------------------- Where

    /** Where a player is, in words a friend can act on. */
    public static Component where(ServerPlayer p) {
        // Checks run in a fixed order and the first match wins: cinematic, harbour, islands,
        // ocean, open sea, arena, then elsewhere. A player on someone else's island reads as
        // "island of" with the owner's name, or "?" when no owner is found there.
        if (Cinematics.watching(p)) {
            return Component.m_237115_("friends.velvarix.at.prologue");
        }
        ResourceKey<Level> dim = p.m_9236_().m_46472_();
        if (dim.equals(SpawnZone.SPAWN)) {
            return Component.m_237115_("friends.velvarix.at.harbour");
        }
        if (dim.equals(LocationManager.ISLANDS)) {
            // The owner is resolved from the islands level itself; a missing level leaves the
            // owner null and shows "?".
            ServerLevel islands = LocationManager.islandLevel(p.f_8924_);
            UUID owner = islands == null ? null
                    : IslandManager.get(islands).ownerAt(p.m_20183_());
            if (owner != null && owner.equals(p.m_20148_())) {
                return Component.m_237115_("friends.velvarix.at.home");
            }
            return Component.m_237110_("friends.velvarix.at.island_of",
                    owner == null ? "?" : get(p.f_8924_).nameOf(p.f_8924_, owner));
        }
        if (dim.equals(LocationManager.OCEAN)) {
            FishingLocation here = LocationManager.locationAt(p.m_9236_(), p.m_20183_());
            return here == null
                    ? Component.m_237115_("friends.velvarix.at.ocean")
                    : Component.m_237110_("friends.velvarix.at.isle",
                    Component.m_237115_(here.nameKey()));
        }
        if (OpenSea.isSea(p.m_9236_())) {
            return Component.m_237115_("friends.velvarix.at.sea");
        }
        if (dim.equals(Duels.ARENA)) {
            return Component.m_237115_("friends.velvarix.at.arena");
        }
        return Component.m_237115_("friends.velvarix.at.elsewhere");
    }

    // ----------------------------------------------------------------- Sync

    /** Push the whole friends picture to one player's open window. */
    public static void sync(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        Friends data = get(server);
        long now = System.currentTimeMillis();

        CompoundTag out = new CompoundTag();

        // Your friends, and where they are right now.
        ListTag list = new ListTag();
        // Each friend entry holds the id "u", the name "n" and the online flag "on"; only online
        // friends get "w", their where text serialized to JSON text.
        for (UUID id : data.friends.getOrDefault(player.m_20148_(), Set.of())) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("u", id);
            ServerPlayer online = server.m_6846_().m_11259_(id);
            t.m_128359_("n", data.nameOf(server, id));
            t.m_128379_("on", online != null);
            if (online != null) {
                t.m_128359_("w", Component.Serializer.m_130703_(where(online)));
            }
            list.add(t);
        }
        out.m_128365_("f", list);

        // What was asked of you…
        ListTag in = new ListTag();
        Map<UUID, Long> asked = data.requests.getOrDefault(player.m_20148_(), Map.of());
        for (Map.Entry<UUID, Long> e : asked.entrySet()) {
            // Expired requests are skipped rather than deleted. With REQUEST_MS equal to
            // 259,200,000 ms, a request made 72 hours and one millisecond ago is already hidden.
            if (now - e.getValue() > REQUEST_MS) continue;
            CompoundTag t = new CompoundTag();
            t.m_128362_("u", e.getKey());
            t.m_128359_("n", data.nameOf(server, e.getKey()));
            in.add(t);
        }
        out.m_128365_("in", in);

        // …and what you have asked others.
        ListTag sent = new ListTag();
        // Outgoing requests are not indexed by sender, so every target's map is scanned for this
        // player's id, which costs one lookup per player with pending requests.
        for (Map.Entry<UUID, Map<UUID, Long>> e : data.requests.entrySet()) {
            Long at = e.getValue().get(player.m_20148_());
            if (at == null || now - at > REQUEST_MS) continue;
            CompoundTag t = new CompoundTag();
            t.m_128362_("u", e.getKey());
            t.m_128359_("n", data.nameOf(server, e.getKey()));
            sent.add(t);
        }
        out.m_128365_("out", sent);

        Acts.send(player, "friends", out);
    }

    /** Push to everyone online who has this player as a friend. */
    private static void syncFriendsOf(ServerPlayer player) {
        // Because friendships are stored both ways, this player's own friend set is the same as
        // the set of players who count them as a friend.
        for (UUID id : of(player.f_8924_, player.m_20148_())) {
            ServerPlayer f = player.f_8924_.m_6846_().m_11259_(id);
            if (f != null) sync(f);
        }
    }

    // --------------------------------------------------------------- Events

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Friends data = get(player.f_8924_);
        // The name map is refreshed on every login, so renamed players show their current name to
        // offline-side lookups.
        data.names.put(player.m_20148_(), player.m_36316_().getName());
        data.m_77762_();
        sync(player);
        // "X came online" appears in the Feed for everyone who counts them a friend.
        for (UUID id : of(player.f_8924_, player.m_20148_())) {
            ServerPlayer f = player.f_8924_.m_6846_().m_11259_(id);
            if (f == null) continue;
            // Each online friend gets a feed line and a resync so their window flips this player
            // to online with a location.
            FeedKind.SOCIAL.send(f,
                    Component.m_237110_("friends.velvarix.came_online",
                            player.m_36316_().getName()));
            sync(f);
        }
        // Unanswered requests wait here too, as long as they are fresh.
        long now = System.currentTimeMillis();
        // Only requests within the three-day window are announced; older ones stay stored but
        // silent.
        for (Map.Entry<UUID, Long> e : data.requests.getOrDefault(player.m_20148_(), Map.of()).entrySet()) {
            if (now - e.getValue() <= REQUEST_MS) {
                tellRequest(player, data.nameOf(player.f_8924_, e.getKey()));
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Everyone watching sees his place change.
        MinecraftServer server = player.f_8924_;
        if (server == null) return;
        // The friends' resync is queued on the server to run after this event handler returns, not
        // during it.
        server.execute(() -> {
            for (UUID id : of(server, player.m_20148_())) {
                ServerPlayer f = server.m_6846_().m_11259_(id);
                if (f != null) sync(f);
            }
        });
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A new dimension changes what where reports, so every online friend's window is
        // refreshed.
        if (event.getEntity() instanceof ServerPlayer player) syncFriendsOf(player);
    }

    // ----------------------------------------------------------- Commands

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {

        // Tab-complete to the names of players online.
        var names = (SuggestionProvider<CommandSourceStack>)
                (c, b) -> SharedSuggestionProvider.m_82970_(
                        c.getSource().m_5982_(), b);

        // The Friends window — every action is a button in there too.
        Command<CommandSourceStack> openWindow = ctx -> {
            ServerPlayer p = ctx.getSource().m_81375_();
            // The full picture first — /friend may have done nothing else this visit.
            sync(p);
            Acts.send(p, "friends_open", new CompoundTag());
            return 1;
        };

        // The Friends window opens when "/friend" is typed with no argument, and the same actions
        // are available as subcommands.
        event.getDispatcher().register(Commands.m_82127_("friend")
                .executes(openWindow)
                .then(sub("add", names, Friends::add))
                .then(sub("accept", names, Friends::accept))
                .then(sub("deny", names, Friends::deny))
                .then(sub("remove", names, Friends::remove))
                .then(sub("join", names, Friends::join))
                .then(sub("call", names, Friends::call))
                .then(Commands.m_82127_("list")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            list(p);
                            return 1;
                        })));
        // The friendly name for it.
        event.getDispatcher().register(Commands.m_82127_("friends")
                .executes(openWindow)
                .redirect(event.getDispatcher().getRoot().getChild("friend")));

        // "open this window" — asks the client to open a window by name.
        event.getDispatcher().register(Commands.m_82127_("fcopen")
                .then(Commands.m_82129_("window", StringArgumentType.word())
                        .executes(ctx -> {
                            CompoundTag tag = new CompoundTag();
                            tag.m_128359_("s", StringArgumentType.getString(ctx, "window"));
                            Acts.send(ctx.getSource().m_81375_(), "open", tag);
                            return 1;
                        })));

        // "everything that player has" — the player menu for a name.
        event.getDispatcher().register(Commands.m_82127_("plmenu")
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests(names)
                        .executes(ctx -> {
                            CompoundTag tag = new CompoundTag();
                            tag.m_128359_("name", StringArgumentType.getString(ctx, "player"));
                            Acts.send(ctx.getSource().m_81375_(), "player_menu", tag);
                            return 1;
                        })));
    }

    /**
     * Lets the action methods be passed as method references to sub, all sharing the (player,
     * name) shape.
     */
    private interface Act {
        void run(ServerPlayer player, String name);
    }

    /** "/friend <word> <player>" with tab-completion. */
    private static LiteralArgumentBuilder<CommandSourceStack> sub(
            String word, SuggestionProvider<CommandSourceStack> names, Act act) {
        // The argument is a single word, which matches player names; the command always returns 1,
        // and failures are reported to the player by the action itself.
        return Commands.m_82127_(word)
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests(names)
                        .executes(ctx -> {
                            act.run(ctx.getSource().m_81375_(),
                                    StringArgumentType.getString(ctx, "player"));
                            return 1;
                        }));
    }

    /** Friends and where they are, as lines under the chat. */
    private static void list(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        Friends data = get(server);
        Set<UUID> mine = data.friends.getOrDefault(p.m_20148_(), Set.of());
        if (mine.isEmpty()) {
            say(p, "friends.velvarix.list_empty");
            return;
        }
        say(p, "friends.velvarix.list_head", mine.size());
        for (UUID id : mine) {
            ServerPlayer online = server.m_6846_().m_11259_(id);
            String name = data.nameOf(server, id);
            // Online friends are green and followed by their location and a join button; offline
            // friends are grey with the name only.
            MutableComponent line = Component.m_237113_(" • " + name + " ")
                    .m_130940_(online != null ? ChatFormatting.GREEN : ChatFormatting.GRAY);
            if (online != null) {
                line.m_7220_(where(online).m_6881_().m_130940_(ChatFormatting.DARK_AQUA))
                        .m_7220_(Component.m_237113_("  "))
                        .m_7220_(button("friends.velvarix.btn_join", "/friend join " + name, 0x6FE07A));
            }
            p.m_213846_(line);
        }
    }

    // -------------------------------------------------- SavedData persistence

    public static Friends load(CompoundTag tag) {
        Friends data = new Friends();

        // An entry whose key or any listed id is not a UUID is dropped whole by the catch below;
        // tag type 8 asks for the list of string tags.
        CompoundTag f = tag.m_128469_("Friends");
        for (String key : f.m_128431_()) {
            try {
                UUID id = UUID.fromString(key);
                Set<UUID> set = new LinkedHashSet<>();
                ListTag list = f.m_128437_(key, 8);
                for (int i = 0; i < list.size(); i++) {
                    set.add(UUID.fromString(list.m_128778_(i)));
                }
                data.friends.put(id, set);
            } catch (IllegalArgumentException ignored) {}
        }

        // Requests are stored as nested compounds: target id, then sender id mapped to the request
        // time as a long.
        CompoundTag r = tag.m_128469_("Requests");
        for (String key : r.m_128431_()) {
            try {
                UUID to = UUID.fromString(key);
                Map<UUID, Long> from = new LinkedHashMap<>();
                CompoundTag inner = r.m_128469_(key);
                for (String k : inner.m_128431_()) {
                    from.put(UUID.fromString(k), inner.m_128454_(k));
                }
                data.requests.put(to, from);
            } catch (IllegalArgumentException ignored) {}
        }

        // A malformed key skips just that one name.
        CompoundTag n = tag.m_128469_("Names");
        for (String key : n.m_128431_()) {
            try {
                data.names.put(UUID.fromString(key), n.m_128461_(key));
            } catch (IllegalArgumentException ignored) {}
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag f = new CompoundTag();
        friends.forEach((id, set) -> {
            ListTag list = new ListTag();
            for (UUID other : set) {
                list.add(StringTag.m_129297_(other.toString()));
            }
            f.m_128365_(id.toString(), list);
        });
        tag.m_128365_("Friends", f);

        CompoundTag r = new CompoundTag();
        long now = System.currentTimeMillis();
        // Expired requests are left out of the written tag, and targets left with no fresh
        // requests are omitted, so stale entries vanish on the next load.
        requests.forEach((to, from) -> {
            CompoundTag inner = new CompoundTag();
            from.forEach((who, at) -> {
                if (now - at <= REQUEST_MS) inner.m_128356_(who.toString(), at);
            });
            if (!inner.m_128456_()) r.m_128365_(to.toString(), inner);
        });
        tag.m_128365_("Requests", r);

        CompoundTag n = new CompoundTag();
        names.forEach((id, name) -> n.m_128359_(id.toString(), name));
        tag.m_128365_("Names", n);
        return tag;
    }

    /** Friends currently on this server, as server players. */
    public static List<ServerPlayer> onlineFriends(ServerPlayer player) {
        // Friends not found in the online player list are skipped; the list order follows the
        // stored friend set.
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : of(player.f_8924_, player.m_20148_())) {
            ServerPlayer p = player.f_8924_.m_6846_().m_11259_(id);
            if (p != null) out.add(p);
        }
        return out;
    }
}
