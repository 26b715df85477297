package com.velvarix.social;

import com.velvarix.VelvaRix;
import com.velvarix.feed.FeedKind;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CStreams;
import com.velvarix.server.db.Stats;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Who is live on Twitch right now.
 *
 * With client_id + client_secret in streams.json the Helix API is polled
 * (client-credentials OAuth); without them decapi.me is used instead. The channel
 * map (nick→login) is set by an admin via /stream add or by a player via /live channel.
 *
 * All network calls run on the poller thread; results are applied on the server
 * thread through server.execute(). The server never waits for Twitch.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Streams {

    public record Live(String nick, String channel, String title, String game, int viewers, long since, boolean manual) {}

    private static final class Config {
        String clientId = "";
        String clientSecret = "";
        int pollSeconds = 120;
        /** nick → twitch login. One tracked streamer = one line here. */
        Map<String, String> channels = new LinkedHashMap<>();
        /** nick → original case (keys stay lowercase). */
        Map<String, String> names = new LinkedHashMap<>();
    }

    /** How to display a streamer: original case if known, otherwise as keyed. */
    private static String display(String key) {
        // names may be null if it was cleared after load, so the raw key is used then.
        return config.names == null ? key : config.names.getOrDefault(key, key);
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    private static Config config = new Config();
    /** nick (lower) → who is on the air. Written on the server thread, also read by the poller. */
    private static volatile Map<String, Live> live = Map.of();
    /** /live claims waiting for the poller to confirm them. nick → claim. */
    private static final Map<String, Live> MANUAL = new LinkedHashMap<>();
    private static ScheduledExecutorService poller;

    private static String token;
    private static long tokenUntil;

    private Streams() {}

    // --- config --------------------------------------------------------------

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("velvarix").resolve("streams.json");
    }

    private static synchronized void load() {
        try {
            Path f = file();
            if (Files.exists(f)) {
                // A null parse result, from an empty file, keeps the current config. Missing maps
                // are replaced so later code can rely on them being non-null.
                Config c = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), Config.class);
                if (c != null) {
                    if (c.channels == null) c.channels = new LinkedHashMap<>();
                    if (c.names == null) c.names = new LinkedHashMap<>();
                    config = c;
                }
            } else {
                // The default file is written on first start, so admins have keys to fill in.
                save(); // writes the default file on first start
            }
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] streams.json unreadable: {}", e.toString());
        }
    }

    private static synchronized void save() {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(config), StandardCharsets.UTF_8);
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] streams.json not saved: {}", e.toString());
        }
    }

    /** Read by everything that shows who is on the air. Never null. */
    public static List<Live> live() {
        // A fresh list on each call, so callers may modify it.
        return new ArrayList<>(live.values());
    }

    // --- poll ----------------------------------------------------------------

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        load();
        MinecraftServer server = event.getServer();
        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "VelvaRix streams");
            // A daemon thread, so a stuck HTTP call cannot keep the JVM alive after shutdown.
            t.setDaemon(true);
            return t;
        });
        // First poll after 15 s, then every pollSeconds (at least 60).
        int every = Math.max(60, config.pollSeconds);
        poller.scheduleWithFixedDelay(() -> poll(server), 15, every, TimeUnit.SECONDS);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // shutdownNow interrupts a running poll. A poll already handed to server.execute may still
        // be applied.
        if (poller != null) poller.shutdownNow();
        poller = null;
    }

    /** Runs on the poller thread; the result is applied on the server thread. */
    private static void poll(MinecraftServer server) {
        Map<String, String> channels;
        // The channel map is copied under the class lock, because commands edit config.channels on
        // the server thread while this runs on the poller.
        synchronized (Streams.class) {
            channels = new LinkedHashMap<>(config.channels);
        }
        Map<String, Live> found = new LinkedHashMap<>();
        // With no channels, found stays empty and apply still runs, which clears everyone from
        // live.
        if (!channels.isEmpty()) {
            try {
                if (!config.clientId.isBlank() && !config.clientSecret.isBlank()) helix(channels, found);
                else decapi(channels, found);
            } catch (Exception e) {
                VelvaRix.LOGGER.warn("[VelvaRix] streams: Twitch did not answer ({})", e.toString());
                // The early return skips apply entirely, so live, MANUAL expiry and announcements
                // all stay as they were until a poll succeeds.
                return; // keep the previous state — one failed poll does not end the streams
            }
        }
        // apply touches MANUAL, ANNOUNCED and players, which only the server thread may touch, so
        // it is handed over here.
        server.execute(() -> apply(server, found));
    }

    private static String get(String url, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET();
        // Headers are passed as name, value pairs. A trailing odd element is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any 4xx or 5xx status aborts the poll. The client_secret is masked in the message
        // because the URL may end up in the log.
        if (r.statusCode() >= 400) throw new IllegalStateException("HTTP " + r.statusCode()
                + " for " + url.replaceAll("client_secret=[^&]*", "client_secret=***"));
        return r.body();
    }

    // --- helix ---------------------------------------------------------------

    private static void helix(Map<String, String> channels, Map<String, Live> found) throws Exception {
        // A fresh token is fetched only when none is held or the cached one has passed tokenUntil.
        // Clearing token, as /stream keys does, forces a new fetch on the next Helix poll.
        if (token == null || System.currentTimeMillis() > tokenUntil) {
            HttpRequest req = HttpRequest.newBuilder(URI.create(
                    "https://id.twitch.tv/oauth2/token?client_id=" + enc(config.clientId)
                            + "&client_secret=" + enc(config.clientSecret) + "&grant_type=client_credentials"))
                    .timeout(Duration.ofSeconds(10)).POST(HttpRequest.BodyPublishers.noBody()).build();
            JsonObject json = JsonParser.parseString(HTTP.send(req, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
            token = json.get("access_token").getAsString();
            // The token is treated as expired five minutes before Twitch says so, but never sooner
            // than 60 s after it is issued. For example, expires_in 5000 gives 4700 s, and
            // expires_in 200 gives 60 s.
            tokenUntil = System.currentTimeMillis() + Math.max(60, json.get("expires_in").getAsLong() - 300) * 1000L;
        }
        // All channels go into one request as repeated user_login parameters. first=100 caps the
        // reply at 100 live streams.
        StringBuilder q = new StringBuilder("https://api.twitch.tv/helix/streams?first=100");
        Map<String, String> byLogin = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : channels.entrySet()) {
            // This maps the lowercase login back to the config key, because Helix reports
            // user_login in its own case. If two nicks share one login, the later nick wins.
            byLogin.put(e.getValue().toLowerCase(Locale.ROOT), e.getKey());
            q.append("&user_login=").append(enc(e.getValue()));
        }
        JsonObject json = JsonParser.parseString(get(q.toString(),
                "Client-Id", config.clientId, "Authorization", "Bearer " + token)).getAsJsonObject();
        for (JsonElement el : json.getAsJsonArray("data")) {
            JsonObject s = el.getAsJsonObject();
            String login = s.get("user_login").getAsString().toLowerCase(Locale.ROOT);
            String nick = byLogin.get(login);
            // Helix may return streams that do not match any configured login after lowercasing.
            // Those are skipped.
            if (nick == null) continue; // not our streamer
            // started_at is an ISO-8601 instant, so the start time comes straight from Twitch and
            // stays stable between polls.
            long since = Instant.parse(s.get("started_at").getAsString()).toEpochMilli();
            found.put(nick, new Live(display(nick), login, s.get("title").getAsString(),
                    s.get("game_name").getAsString(), s.get("viewer_count").getAsInt(), since, false));
        }
    }

    // --- decapi.me (without Twitch keys) -------------------------------------

    private static void decapi(Map<String, String> channels, Map<String, Live> found) throws Exception {
        for (Map.Entry<String, String> e : channels.entrySet()) {
            String login = e.getValue();
            String uptime = get("https://decapi.me/twitch/uptime/" + enc(login)).trim();
            // decapi answers 200 with a text message when a channel is offline or unknown, so
            // those words are matched instead of relying on the status code.
            if (uptime.isEmpty() || uptime.toLowerCase(Locale.ROOT).contains("offline")
                    || uptime.toLowerCase(Locale.ROOT).contains("not found")) continue;
            long upMs = parseUptime(uptime);
            // Text with no recognisable day, hour, minute or second part parses to 0 and is
            // treated as not live.
            if (upMs <= 0) continue;
            String title = get("https://decapi.me/twitch/title/" + enc(login)).trim();
            String game = get("https://decapi.me/twitch/game/" + enc(login)).trim();
            int viewers = 0;
            // A non-numeric viewer reply leaves the count at 0 rather than failing the whole poll.
            // An HTTP error still throws.
            try { viewers = Integer.parseInt(get("https://decapi.me/twitch/viewercount/" + enc(login)).trim()); }
            catch (NumberFormatException ignored) {}
            long since = System.currentTimeMillis() - upMs;
            // The start time should not drift from poll to poll — reuse the previous one.
            Live before = live.get(e.getKey());
            // A manual claim's since is the time of the /live command, not the stream start, so it
            // is not reused.
            if (before != null && !before.manual()) since = before.since();
            found.put(e.getKey(), new Live(display(e.getKey()), login.toLowerCase(Locale.ROOT),
                    title, game, viewers, since, false));
        }
    }

    /** "1 hour 3 minutes 5 seconds" → ms. Any component may be absent. */
    private static long parseUptime(String text) {
        long ms = 0;
        // Each number followed by a unit is summed. Plural forms still match because "hours"
        // starts with "hour". For example, "1 hour 3 minutes 5 seconds" gives 3,600,000 + 180,000
        // + 5,000 = 3,785,000 ms.
        Matcher m = Pattern.compile("(\\d+)\\s*(day|hour|minute|second)").matcher(text);
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            ms += switch (m.group(2)) {
                case "day" -> n * 86_400_000L;
                case "hour" -> n * 3_600_000L;
                case "minute" -> n * 60_000L;
                default -> n * 1000L;
            };
        }
        return ms;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // --- server thread: diff, self-heal, announce, push ----------------------

    /** How long a manual /live claim waits for the poller to confirm it. */
    private static final long CONFIRM_MS = 5 * 60_000L;
    /** A stream younger than this is announced as just started. */
    private static final long FRESH_MS = 10 * 60_000L;
    /**
     * Minimum gap between two announcements of the same streamer, so a stream
     * that flickers between polls is not announced over and over.
     */
    private static final long REANNOUNCE_MS = 45 * 60_000L;

    private static void apply(MinecraftServer server, Map<String, Live> fromTwitch) {
        Map<String, Live> next = new LinkedHashMap<>(fromTwitch);
        long now = System.currentTimeMillis();

        // Drop manual claims that Twitch confirmed or that timed out.
        var it = MANUAL.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // A claim that Twitch now reports is superseded by the polled entry already in next.
            if (fromTwitch.containsKey(e.getKey())) { it.remove(); continue; } // the poller is the truth
            // Claims use their creation time as since, so this expires them CONFIRM_MS (5 minutes)
            // after /live.
            if (now - e.getValue().since() > CONFIRM_MS) {           // expired
                it.remove();
                // The player is told only if still online. The lookup goes by the name stored in
                // the claim.
                ServerPlayer p = server.m_6846_().m_11255_(e.getValue().nick());
                if (p != null) p.m_213846_(Component.m_237110_("streams.velvarix.not_seen",
                        "twitch.tv/" + e.getValue().channel()).m_130940_(ChatFormatting.GOLD));
            }
        }

        // The old map is kept so that new keys can be announced and changes detected. live is
        // replaced by an immutable copy, never mutated, so the poller and readers always see a
        // whole map.
        Map<String, Live> before = live;
        live = Map.copyOf(next);

        for (var e : next.entrySet()) {
            // Only keys absent from the previous poll are announced. announce then applies
            // REANNOUNCE_MS on top of this.
            if (!before.containsKey(e.getKey())) announce(server, e.getValue());
        }
        // Any change in the set of streamers, or in a viewer count or title, pushes the HUD to
        // everyone. Game changes alone do not.
        boolean dirty = !before.keySet().equals(next.keySet()) || changed(before, next);
        if (dirty) sendAll(server, false);
    }

    private static boolean changed(Map<String, Live> a, Map<String, Live> b) {
        for (var e : b.entrySet()) {
            Live o = a.get(e.getKey());
            if (o == null || o.viewers() != e.getValue().viewers() || !o.title().equals(e.getValue().title())) return true;
        }
        return false;
    }

    // --- announce ------------------------------------------------------------

    public static String url(Live l) {
        return "https://www.twitch.tv/" + l.channel();
    }

    private static MutableComponent watch(Live l) {
        return Component.m_237115_("streams.velvarix.watch").m_130938_(s -> s.m_178520_(0xB98CFF)
                .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url(l)))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(url(l)))));
    }

    /** nick → when they were last announced (ms). Touched only on the server thread. */
    private static final Map<String, Long> ANNOUNCED = new HashMap<>();

    /** Human-readable time on air, in minutes or hours and minutes. */
    private static String onAirFor(Live l) {
        // The value is clamped to at least 1 minute, so a just-started stream never shows 0. For
        // example, 125 minutes prints as 2 and 5.
        long minutes = Math.max(1, (System.currentTimeMillis() - l.since()) / 60_000L);
        if (minutes < 60) return minutes + " \u043c\u0438\u043d";
        return (minutes / 60) + " \u0447 " + (minutes % 60) + " \u043c\u0438\u043d";
    }

    /** One chat line for the announcement and the join greeting. */
    private static MutableComponent line(Live l) {
        // FRESH_MS is measured from since, which for decapi is the reused or estimated start, not
        // the time of the poll.
        boolean fresh = System.currentTimeMillis() - l.since() < FRESH_MS;
        Component nick = Component.m_237113_(l.nick()).m_130938_(s -> s.m_178520_(0xFFC857));
        // An empty title falls back to the word Twitch, so the chat line never has a blank slot.
        Component title = Component.m_237113_(l.title().isBlank() ? "Twitch" : l.title())
                .m_130940_(ChatFormatting.WHITE);
        // A fresh stream reads "went live", an older one shows how long it has been on air.
        Component text = fresh
                ? Component.m_237110_("streams.velvarix.went_live", nick, title)
                : Component.m_237110_("streams.velvarix.on_air", nick, onAirFor(l), title);
        return Component.m_237113_("\u25CF ").m_130938_(s -> s.m_178520_(0xFF4D5E))
                .m_7220_(text.m_6881_().m_130938_(s -> s.m_178520_(0xD9D2F2)))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(watch(l))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237115_("streams.velvarix.all").m_130938_(s -> s.m_178520_(0x8FB6D8)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/streams"))));
    }

    private static void announce(MinecraftServer server, Live l) {
        String key = l.nick().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        // A stream flickering between polls is not announced again within REANNOUNCE_MS.
        Long last = ANNOUNCED.get(key);
        // This suppresses a second announcement within 45 minutes of the last one, even if the
        // stream dropped out of live in between. ANNOUNCED is never pruned.
        if (last != null && now - last < REANNOUNCE_MS) return;
        ANNOUNCED.put(key, now);
        // This is the same 10-minute rule as in line, so the feed wording matches the chat
        // wording.
        boolean fresh = now - l.since() < FRESH_MS;
        MutableComponent line = line(l);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(line);
            FeedKind.SOCIAL.send(p, fresh
                    ? Component.m_237110_("streams.velvarix.feed", l.nick())
                    : Component.m_237110_("streams.velvarix.feed_on", l.nick()));
        }
        VelvaRix.LOGGER.info("[VelvaRix] streams: {} is live ({})", l.nick(), l.channel());
    }

    // --- HUD -----------------------------------------------------------------

    private static S2CStreams packet(boolean open) {
        return new S2CStreams(live(), open);
    }

    private static void sendAll(MinecraftServer server, boolean open) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) FCNetwork.toPlayer(p, packet(open));
        retab(server); // update the on-air mark in the tab list right away
    }

    // --- tab list ------------------------------------------------------------

    /** Lowercase nicks that were on air at the last tab refresh, so only changes get refreshed. */
    private static Set<String> tabbed = Set.of();

    /**
     * Refreshes the tab-list name only of players whose on-air state changed,
     * leaving everyone else's untouched.
     */
    private static void retab(MinecraftServer server) {
        // retab compares against the nicks from its own previous run, not from apply, so a call
        // with no change to live costs nothing beyond the set comparison.
        Set<String> now = Set.copyOf(live.keySet());
        Set<String> was = tabbed;
        tabbed = now;
        if (now.equals(was)) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            String key = p.m_36316_().getName().toLowerCase(Locale.ROOT);
            // Only players whose membership flipped get refreshed. The key is the lowercase
            // profile name, matching the keys in live.
            if (now.contains(key) != was.contains(key)) p.refreshTabListName();
        }
    }

    /** Whether the named player is on the air now. Null-safe. */
    public static boolean isLive(String name) {
        return name != null && live.containsKey(name.toLowerCase(Locale.ROOT));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        FCNetwork.toPlayer(p, packet(false));
        // Greet the joining player with everyone on the air, except their own stream.
        String self = p.m_36316_().getName().toLowerCase(Locale.ROOT);
        for (Live l : live.values()) {
            // Lowercase comparison, because Live.nick holds the display case while self is
            // lowercase.
            if (l.nick().toLowerCase(Locale.ROOT).equals(self)) continue;
            p.m_213846_(line(l));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        String key = event.getEntity().m_36316_().getName().toLowerCase(Locale.ROOT);
        // Logging out withdraws an unconfirmed claim. live is rebuilt and pushed only when such a
        // claim existed.
        if (MANUAL.remove(key) != null && event.getEntity() instanceof ServerPlayer p) {
            Map<String, Live> next = new LinkedHashMap<>(live);
            next.remove(key);
            live = Map.copyOf(next);
            sendAll(p.f_8924_, false);
        }
    }

    // --- commands ------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static boolean admin(CommandSourceStack s) {
        return Moderation.level(s) >= 3;
    }

    /** Media rank or moderators: own /live without the newcomer and cooldown limits. */
    private static boolean media(CommandSourceStack s) {
        ServerPlayer p = s.m_230896_();
        // A source with no player, such as the console, counts as media.
        return p == null || media(p);
    }

    private static boolean media(ServerPlayer p) {
        return Ranks.of(p) == Rank.MEDIA || Moderation.level(p) >= 1;
    }

    /** Cooldown: nick → when they last used /live themselves. */
    private static final java.util.Map<String, Long> SELF_SAID = new java.util.HashMap<>();
    /** Cooldown: nick → when their own /live channel last polled right away. */
    private static final Map<String, Long> SELF_BOUND = new HashMap<>();
    /** Cooldown of own /live, ms. */
    private static final long SELF_COOLDOWN_MS = 3 * 60 * 60_000L;
    /** Play time in minutes required before own /live can be used. */
    private static final long SELF_MIN_PLAY_MINUTES = 60;

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // /streams — list of who is on the air. Open to everyone.
        d.register(Commands.m_82127_("streams").executes(ctx -> {
            FCNetwork.toPlayer(ctx.getSource().m_81375_(), packet(true));
            return 1;
        }));

        // /live channel <twitch> — bind your own channel.
        // /live [title] — announce going on the air on the bound channel; /live off — withdraw it.
        d.register(Commands.m_82127_("live")
                .executes(ctx -> live(ctx, ""))
                .then(Commands.m_82127_("off").executes(Streams::liveOff))
                .then(Commands.m_82127_("channel").then(
                        Commands.m_82129_("twitch", StringArgumentType.word()).executes(Streams::bindSelf)))
                .then(Commands.m_82129_("title", StringArgumentType.greedyString())
                        .executes(ctx -> live(ctx, StringArgumentType.getString(ctx, "title")))));

        // /stream add|remove|list|poll|keys — admin only.
        d.register(Commands.m_82127_("stream").requires(Streams::admin)
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("nick", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                        c.getSource().m_5982_(), b))
                                .then(Commands.m_82129_("twitch", StringArgumentType.word())
                                        .executes(Streams::add))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("nick", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                        config.channels.keySet(), b))
                                .executes(Streams::remove)))
                .then(Commands.m_82127_("list").executes(Streams::list))
                .then(Commands.m_82127_("poll").executes(ctx -> {
                    MinecraftServer server = ctx.getSource().m_81377_();
                    if (poller != null) poller.execute(() -> poll(server));
                    ctx.getSource().m_288197_(() -> Component.m_237115_("streams.velvarix.polling"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("keys")
                        .then(Commands.m_82129_("clientId", StringArgumentType.word())
                                .then(Commands.m_82129_("clientSecret", StringArgumentType.word())
                                        .executes(ctx -> {
                                            synchronized (Streams.class) {
                                                config.clientId = StringArgumentType.getString(ctx, "clientId");
                                                config.clientSecret = StringArgumentType.getString(ctx, "clientSecret");
                                                // Clearing token forces a new OAuth request with the
                                                // new keys on the next Helix poll.
                                                token = null;
                                                save();
                                            }
                                            ctx.getSource().m_288197_(() -> Component.m_237115_("streams.velvarix.keys_set"), false);
                                            return 1;
                                        })))));
    }

    /**
     * Twitch logins are 3 to 25 letters, digits or underscores. Both add and bindSelf validate
     * against this before saving.
     */
    private static final Pattern LOGIN = Pattern.compile("[A-Za-z0-9_]{3,25}");

    /** Accepts both a bare login and a "twitch.tv/login" link. */
    private static String channelArg(String raw) {
        String s = raw.trim();
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        return s;
    }

    private static int add(CommandContext<CommandSourceStack> ctx) {
        String nick = StringArgumentType.getString(ctx, "nick");
        String login = channelArg(StringArgumentType.getString(ctx, "twitch"));
        if (!LOGIN.matcher(login).matches()) {
            ctx.getSource().m_81352_(Component.m_237110_("streams.velvarix.bad_channel", login));
            return 0;
        }
        synchronized (Streams.class) {
            // Keys and logins are stored lowercase. names keeps the typed case for display.
            config.channels.put(nick.toLowerCase(Locale.ROOT), login.toLowerCase(Locale.ROOT));
            if (config.names == null) config.names = new LinkedHashMap<>();
            config.names.put(nick.toLowerCase(Locale.ROOT), nick);
            save();
        }
        ctx.getSource().m_288197_(() -> Component.m_237110_("streams.velvarix.added",
                nick, "twitch.tv/" + login), true);
        MinecraftServer server = ctx.getSource().m_81377_();
        // This triggers an immediate poll instead of waiting up to pollSeconds. It is a no-op
        // before server start or after stop.
        if (poller != null) poller.execute(() -> poll(server));
        return 1;
    }

    private static int remove(CommandContext<CommandSourceStack> ctx) {
        String nick = StringArgumentType.getString(ctx, "nick").toLowerCase(Locale.ROOT);
        boolean had;
        synchronized (Streams.class) {
            // The display name in names is left behind. Only the channels entry decides whether a
            // nick is tracked.
            had = config.channels.remove(nick) != null;
            save();
        }
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                had ? "streams.velvarix.removed" : "streams.velvarix.not_listed", nick), true);
        return had ? 1 : 0;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        StringBuilder b = new StringBuilder();
        config.channels.forEach((nick, login) -> b.append(b.isEmpty() ? "" : ", ")
                .append(nick).append(" \u2192 ").append(login)
                .append(live.containsKey(nick) ? " \u25CF" : ""));
        // This reports only whether clientId is set. poll also requires clientSecret before it
        // uses Helix.
        String keys = config.clientId.isBlank() ? "decapi.me" : "Twitch Helix";
        ctx.getSource().m_288197_(() -> Component.m_237110_("streams.velvarix.list",
                b.isEmpty() ? "-" : b.toString(), keys), false);
        return 1;
    }

    // --- own live ------------------------------------------------------------

    /** /live [title]: asks the poller to confirm the player's own stream on the bound channel. */
    private static int live(CommandContext<CommandSourceStack> ctx, String title) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        String key = p.m_36316_().getName().toLowerCase(Locale.ROOT);
        // The channel is not typed here — it was bound once with /live channel <twitch>.
        String login = config.channels.get(key);
        if (login == null) {
            p.m_213846_(Component.m_237115_("streams.velvarix.no_channel")
                    .m_130940_(ChatFormatting.GOLD));
            return 0;
        }
        // Players without media rank are limited, unless they are already on the air.
        if (!media(p) && !live.containsKey(key)) {
            // Newcomers cannot use /live before enough play time.
            if (tooNew(p)) return 0;
            Long said = SELF_SAID.get(key);
            if (said != null && System.currentTimeMillis() - said < SELF_COOLDOWN_MS) {
                // The wait is rounded up to whole minutes. For example, 90,001 ms left gives 1 + 1
                // = 2.
                long left = (SELF_COOLDOWN_MS - (System.currentTimeMillis() - said)) / 60_000 + 1;
                p.m_213846_(Component.m_237110_("streams.velvarix.self_wait", left)
                        .m_130940_(ChatFormatting.GOLD));
                return 0;
            }
            // The cooldown starts when the checks pass, even if the player turns out to be already
            // live or Twitch never confirms the claim.
            SELF_SAID.put(key, System.currentTimeMillis());
        }
        // This check comes after the cooldown bookkeeping, so media players and already-live
        // players reach it too.
        if (live.containsKey(key)) {
            p.m_213846_(Component.m_237115_("streams.velvarix.already_live")
                    .m_130938_(s -> s.m_178520_(0xB98CFF)));
            return 1;
        }
        // The claim is only checked, not announced: it is dropped again unless Twitch
        // confirms it within CONFIRM_MS (see apply).
        Live l = new Live(p.m_36316_().getName(), login, title.isBlank() ? "" : title, "", 0,
                System.currentTimeMillis(), true);
        // A newer claim by the same player replaces the older one and restarts the five-minute
        // window.
        MANUAL.put(key, l);
        MinecraftServer server = p.f_8924_;
        if (poller != null) poller.execute(() -> poll(server)); // check right away
        p.m_213846_(Component.m_237110_("streams.velvarix.checking", "twitch.tv/" + login)
                .m_130938_(s -> s.m_178520_(0xB98CFF)));
        return 1;
    }

    /** True, after telling the player how long is left, while they have played too little. */
    private static boolean tooNew(ServerPlayer p) {
        long played = Stats.read(p.m_20148_(), Stats.Key.PLAY_MINUTES);
        if (played >= SELF_MIN_PLAY_MINUTES) return false;
        p.m_213846_(Component.m_237110_("streams.velvarix.self_new",
                (long) (SELF_MIN_PLAY_MINUTES - played)).m_130940_(ChatFormatting.GOLD));
        return true;
    }

    /** /live channel <twitch> — binds the player's own channel. */
    private static int bindSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        String login = channelArg(StringArgumentType.getString(ctx, "twitch"));
        if (!LOGIN.matcher(login).matches()) {
            p.m_213846_(Component.m_237110_("streams.velvarix.bad_channel", login).m_130940_(ChatFormatting.RED));
            return 0;
        }
        String key = p.m_36316_().getName().toLowerCase(Locale.ROOT);
        // Players without media rank get the same play-time limit as own /live, cannot take a
        // channel already bound to someone else, and get a poll right away once per cooldown.
        boolean pollNow = true;
        if (!media(p)) {
            if (tooNew(p)) return 0;
            Long bound = SELF_BOUND.get(key);
            pollNow = bound == null || System.currentTimeMillis() - bound >= SELF_COOLDOWN_MS;
            synchronized (Streams.class) {
                for (Map.Entry<String, String> e : config.channels.entrySet()) {
                    if (e.getValue().equalsIgnoreCase(login) && !e.getKey().equals(key)) {
                        p.m_213846_(Component.m_237110_("streams.velvarix.bad_channel", login).m_130940_(ChatFormatting.RED));
                        return 0;
                    }
                }
            }
            if (pollNow) SELF_BOUND.put(key, System.currentTimeMillis());
        }
        String nick = p.m_36316_().getName();
        synchronized (Streams.class) {
            config.channels.put(nick.toLowerCase(Locale.ROOT), login.toLowerCase(Locale.ROOT));
            if (config.names == null) config.names = new LinkedHashMap<>();
            config.names.put(nick.toLowerCase(Locale.ROOT), nick);
            save();
        }
        VelvaRix.LOGGER.info("[VelvaRix] streams: {} bound their own channel twitch.tv/{}", nick, login);
        p.m_213846_(Component.m_237110_("streams.velvarix.self_bound", "twitch.tv/" + login)
                .m_130938_(s -> s.m_178520_(0xB98CFF)));
        MinecraftServer server = p.f_8924_; // poll right away instead of waiting for the next round
        if (poller != null && pollNow) poller.execute(() -> poll(server));
        return 1;
    }

    private static int liveOff(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        String key = p.m_36316_().getName().toLowerCase(Locale.ROOT);
        MANUAL.remove(key);
        // Only a manual entry is removed here; a stream Twitch reports stays listed.
        Live now = live.get(key);
        // Only manual entries are removed. A stream Twitch reports reappears on the next poll
        // anyway.
        if (now != null && now.manual()) {
            Map<String, Live> next = new LinkedHashMap<>(live);
            next.remove(key);
            live = Map.copyOf(next);
            sendAll(p.f_8924_, false);
        }
        p.m_213846_(Component.m_237115_("streams.velvarix.live_off").m_130940_(ChatFormatting.GRAY));
        return 1;
    }
}
