package com.velvarix.server.site;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.battlepass.Pass;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.Looks;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Crates;
import com.velvarix.economy.Premium;
import com.velvarix.net.c2s.C2SFishPass;
import com.velvarix.premium.FishPass;
import com.velvarix.registry.FCItems;
import com.velvarix.server.TestEconomy;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Playtime;
import com.velvarix.ship.ShipUpgrade;
import com.velvarix.social.Ranks;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Two-way link between the game server and the web site.
 *
 * <p>Two directions, one secret:
 * <ul>
 *   <li><b>site &rarr; world:</b> poll {@code /api/v1/deliveries} every {@code sitePollSeconds} and
 *       apply orders, pearl adjustments, cosmetic grants, held loot, passes, looks and site commands.
 *   <li><b>world &rarr; site:</b> every poll we also push who is online (balances, progress, rank,
 *       passes, look) and report unreported trades.
 * </ul>
 *
 * <p>All HTTP runs on ONE daemon thread, so a slow or dead site never touches a tick.
 * Every request carries {@code X-FC-Timestamp} + {@code X-FC-Signature} =
 * HMAC-SHA256("{METHOD}:{path}:{ts}:{body}").
 *
 * <p>Off until both {@code site.url} and {@code site.secret} are set in the config.
 */
public final class SiteBridge {

    /**
     * One value caps the connect time and each request, including PNG fetches.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /** The only thread that does HTTP: single, named, daemon. Null = bridge off. */
    private static ScheduledExecutorService worker;
    private static HttpClient http;
    private static MinecraftServer server;

    /** Set once a failed poll has been logged; cleared when the site answers again. */
    private static boolean quiet;
    /**
     * Epoch millis of the last answered poll and the last accepted player sync; zero until the first.
     * volatile because the bridge thread writes them and other threads read them.
     */
    private static volatile long polledAt;
    private static volatile long syncedAt;

    private SiteBridge() {}

    /** Configured in the toml? (The only gate — no flag to forget to turn on.) */
    public static boolean configured() {
        return !FCConfig.COMMON.siteUrl.get().isBlank() && !FCConfig.COMMON.siteSecret.get().isBlank();
    }

    /**
     * Start the worker. A no-op when the bridge is unconfigured.
     *
     * <p>Tears down any previous worker first, so calling it again (e.g. a new integrated server in
     * the same JVM) never leaves two bridges polling side by side.
     */
    public static void start(MinecraftServer srv) {
        // An unconfigured bridge leaves any running worker alone, because stop() is never reached
        // here.
        if (!configured()) return;
        // Stops any earlier worker first, so two pollers never share the statics.
        stop();
        server = srv;
        http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "VelvaRix-Site");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);   // below normal: never compete with the server tick
            return t;
        });
        int every = FCConfig.COMMON.sitePollSeconds.get();
        // The first poll comes 10 seconds after start; with a fixed delay, a slow round pushes the
        // next one back instead of stacking rounds.
        worker.scheduleWithFixedDelay(SiteBridge::poll, 10L, every, TimeUnit.SECONDS);
        VelvaRix.LOGGER.info("[VelvaRix] site bridge on: {} every {}s", FCConfig.COMMON.siteUrl.get(), every);
    }

    public static void stop() {
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        http = null;
        server = null;
        quiet = false;
        // The site's term switches die with this server: the next one starts from the toml defaults
        // until its own site answers.
        FishPass.forgetSiteSettings();
    }

    /** Pushes the player list now instead of waiting for the next poll. */
    public static void pushSoon() {
        // Queued behind any poll already running, on the same single thread.
        if (worker != null) worker.execute(SiteBridge::pushPlayers);
    }

    /** Runs a poll on the bridge thread right away. */
    public static void pollNow() { if (worker != null) worker.execute(SiteBridge::poll); }

    // ---------- site -> world: the works ----------

    private static void poll() {
        if (server == null || http == null) return;
        try {
            String body = get("/api/v1/deliveries");
            // get() throws rather than return null on a non-200, so that case ends in the catch
            // block and is logged.
            if (body == null) return;
            // Set as soon as the site answers, before the ok flag is checked, so status() shows a
            // reply even when the site answers not-ok.
            polledAt = System.currentTimeMillis();
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // A missing or false ok skips this whole round, including the player push and the
            // trade report.
            if (!json.has("ok") || !json.get("ok").getAsBoolean()) return;

            // Deliveries are applied on the server thread, and a ref is acknowledged only after
            // it has been applied there.
            terms(json);
            List<String> done = new ArrayList<>();
            List<Integer> takenLoot = new ArrayList<>();
            List<Integer> takenPasses = new ArrayList<>();
            List<Integer> takenGrants = new ArrayList<>();
            List<Integer> takenPearls = new ArrayList<>();
            List<Integer> takenLooks = new ArrayList<>();
            List<Integer> takenCommands = new ArrayList<>();
            // PNGs are fetched here on the bridge thread, before handing over, so the server
            // thread never waits on a download.
            Map<Integer, byte[]> skins = fetchSkins(json);
            // Captured before the lambda, so a concurrent stop() cannot null it under us.
            MinecraftServer srv = server;
            // Everything that touches players, Premium or Wardrobe runs inside this task; the
            // lists are filled there and only read by acknowledge afterwards.
            srv.execute(() -> {
                // Donor state belongs to no delivery ref, so it is taken first and every time,
                // even when nothing else needs acknowledging.
                Donors.take(json.get("donors"));
                passClock(json);
                apply(json, done, takenLoot, takenPasses, takenGrants, takenPearls);
                applyLooks(json, skins, takenLooks);
                // Site-issued commands are applied here too.
                SiteCommands.apply(srv, array(json, "commands"), takenCommands);
                // With nothing claimed or skipped as unknown, no acknowledgement is sent.
                if (done.isEmpty() && takenLoot.isEmpty() && takenPasses.isEmpty() && takenGrants.isEmpty()
                        && takenPearls.isEmpty() && takenLooks.isEmpty() && takenCommands.isEmpty()) return;
                // acknowledge posts from the bridge thread; a lost acknowledgement only causes a
                // replay, which claimRef turns into SEEN.
                acknowledge(done, takenLoot, takenPasses, takenGrants, takenPearls, takenLooks, takenCommands);
            });
            // then our side: who is online, and the trades the site has not heard of yet
            pushPlayers();
            reportTrades();
            // quiet is cleared only after a full round, so the next outage is logged once again.
            quiet = false;
        } catch (Exception e) {
            note("/deliveries: " + e);
            if (!quiet) {
                VelvaRix.LOGGER.warn("[VelvaRix] site bridge could not reach {}: {}",
                    FCConfig.COMMON.siteUrl.get(), e.getMessage());
                // Later failures are logged only through note(), which repeats a message at most
                // every ten minutes.
                quiet = true;
            }
        }
    }

    /**
     * Adopt the FishPass expiry instants the site reports. An online player is resynced only when
     * {@link FishPass#adopt} says the instant changed.
     */
    private static void passClock(JsonObject json) {
        for (JsonElement e : array(json, "pass_clock")) {
            if (!e.isJsonObject()) continue;
            JsonObject row = e.getAsJsonObject();
            // resolve() returns null for an account being restored, so its clock row is also
            // skipped.
            UUID uuid = resolve(row);
            long until = number(row, "until");
            if (uuid == null || until <= 0) continue;
            if (FishPass.adopt(uuid, until)) {
                ServerPlayer player = server.m_6846_().m_11259_(uuid);
                if (player != null) C2SFishPass.send(player);
            }
        }
    }

    private static void terms(JsonObject json) {
        JsonElement settings = json.get("settings");
        if (settings == null || !settings.isJsonObject()) return;
        JsonObject terms = settings.getAsJsonObject();
        JsonElement enabled = terms.get("fishpass_enabled");
        // A missing or null switch means ENABLED: a site that answers without the key must not
        // switch the shop off.
        FishPass.takeSiteSettings(
            enabled == null || enabled.isJsonNull() || enabled.getAsBoolean(),
            number(terms, "fishpass_price"), (int) number(terms, "fishpass_days"),
            (int) number(terms, "fishpass_loot_hours"));
        // The slot pass has no switch of its own — only a price and a length.
        FishPass.takeLiteSettings(number(terms, "slotpass_price"), (int) number(terms, "slotpass_days"));
    }

    private static void apply(JsonObject json, List<String> done, List<Integer> takenLoot,
                              List<Integer> takenPasses, List<Integer> takenGrants,
                              List<Integer> takenPearls) {
        // Manual pearl adjustments: positive grants, negative takes.
        for (JsonElement e : array(json, "pearls")) {
            JsonObject row = e.getAsJsonObject();
            int id = (int) number(row, "id");
            UUID uuid = resolve(row);
            long amount = number(row, "pearls");
            // A zero amount, missing id or unknown player is skipped unacknowledged and comes back
            // every poll.
            if (id <= 0 || uuid == null || amount == 0) continue;
            // One adjustment per site ref; a failed claim is not acknowledged, so it replays on the next poll.
            Claim claimed = claimRef("pearls:" + id, "pearls", uuid);
            if (claimed == Claim.FAILED) continue;
            if (claimed == Claim.FRESH) {
                String reason = string(row, "reason");
                String kind = reason == null ? "site" : "site_" + reason;
                if (amount > 0) {
                    Premium.grant(uuid, amount, kind, Integer.toString(id));
                    tell(uuid, Component.m_237110_(
                        "message.velvarix.pearls_granted", amount).m_130940_(ChatFormatting.LIGHT_PURPLE));
                } else {
                    // The negative amount is flipped before take, so take always receives a
                    // positive count.
                    Premium.take(uuid, -amount, kind, Integer.toString(id));
                    tell(uuid, Component.m_237110_(
                        "message.velvarix.pearls_taken", -amount).m_130940_(ChatFormatting.GRAY));
                }
                VelvaRix.LOGGER.info("[VelvaRix] site pearls #{}: {} {} ({})", id, uuid, amount, kind);
            }
            takenPearls.add(id);
        }
        // Cosmetic grants, keyed by catalogue id.
        for (JsonElement e : array(json, "grants")) {
            JsonObject row = e.getAsJsonObject();
            int id = (int) number(row, "id");
            UUID uuid = resolve(row);
            String key = string(row, "cosmetic");
            if (id <= 0 || uuid == null || key == null) continue;
            // An unknown cosmetic is checked before claiming, so no ref is recorded for it and the
            // row stays queued on the site.
            if (Catalogue.get(key) == null) {            // unknown / retired key → skip (never crash)
                VelvaRix.LOGGER.warn("[VelvaRix] site offered unknown cosmetic '{}'", key);
                continue;
            }
            Claim claimed = claimRef("grant:" + id, "grant", uuid);
            if (claimed == Claim.FAILED) continue;
            if (claimed == Claim.FRESH) {
                Wardrobe.grant(uuid, key);
                tell(uuid, Component.m_237110_("message.velvarix.cosmetic_granted",
                    Component.m_237115_("cosmetic.velvarix." + key)).m_130940_(ChatFormatting.AQUA));
            }
            takenGrants.add(id);
        }
        for (JsonElement e : array(json, "orders")) {
            JsonObject order = e.getAsJsonObject();
            String id = string(order, "public_id");
            UUID uuid = resolve(order);
            if (id == null || uuid == null) continue;
            // pearls_total when the site sends it, otherwise the plain amount
            long pearls = number(order, "pearls_total");
            // Zero or a negative pearls_total falls back to amount; if both are missing the order
            // still claims and grants 0.
            if (pearls <= 0) pearls = number(order, "amount");
            Claim paid = claimRef("order:" + id, "order", uuid);
            if (paid == Claim.FAILED) continue;
            if (paid == Claim.FRESH) {
                Premium.grant(uuid, pearls, "site", id);
                VelvaRix.LOGGER.info("[VelvaRix] site order {}: {} pearls to {}", id, pearls, uuid);
                tell(uuid, Component.m_237110_("message.velvarix.pearls_granted", pearls)
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
                long voucherTill = number(order, "voucher_until");
                // The voucher is consumed only when the order is fresh, never on a replay.
                if (voucherTill > 0) Crates.voucherUsed(server, uuid, voucherTill);
            }
            // Already granted is not failed delivery: never double-pay, but DO confirm the site side.
            done.add(id);
        }
        for (JsonElement e : array(json, "loot")) {
            JsonObject row = e.getAsJsonObject();
            int id = (int) number(row, "id");
            UUID uuid = resolve(row);
            if (id <= 0 || uuid == null) continue;
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            String rewardId = string(row, "reward_code");
            long pearlBackstop = number(row, "pearls");
            // A pearls-only hold does not need the holder online; anything that can give an item
            // replays until the holder is here to receive it.
            if (player == null && (rewardId == null
                || !"pearls_handful".equals(rewardId))) continue;
            Claim claimed = claimRef("loot:" + id, "loot", uuid);
            if (claimed == Claim.FAILED) continue;
            if (claimed == Claim.FRESH) {
                // The pearl backstop is granted whatever the reward code, and is granted online or
                // offline.
                if (pearlBackstop > 0) Premium.grant(uuid, pearlBackstop, "site_hold", rewardId);
                if (player != null) giveLoot(player, rewardId);
                long at = number(row, "at");
                // Without a site timestamp the hold is recorded as happening now.
                FishPass.recordSiteHold(uuid, at > 0 ? at : System.currentTimeMillis(),
                    rewardId == null ? null : FishPass.Reward.byId(rewardId), pearlBackstop);
                tell(uuid, Component.m_237115_("message.velvarix.site_hold_delivered")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
            takenLoot.add(id);
        }
        // Site-activated passes; kind "lite" is the slot pass, anything else the FishPass.
        for (JsonElement e : array(json, "passes")) {
            JsonObject row = e.getAsJsonObject();
            int id = (int) number(row, "id");
            UUID uuid = resolve(row);
            int days = (int) number(row, "days");
            if (id <= 0 || uuid == null || days <= 0) continue;
            // A missing or null kind means the FishPass; only the exact string "lite" is the slot
            // pass.
            boolean lite = row.has("kind") && !row.get("kind").isJsonNull()
                && "lite".equals(row.get("kind").getAsString());
            Claim passClaim = claimRef("pass:" + id, "pass", uuid);
            if (passClaim == Claim.FAILED) continue;
            // A replayed pass is logged and granted only on FRESH, but still acknowledged below.
            if (passClaim == Claim.FRESH) VelvaRix.LOGGER.info(
                "[VelvaRix] site {} pass #{}: {} days for {} (until {})",
                lite ? "slot" : "FishPass", id, days, uuid, number(row, "until"));
            if (lite && passClaim == Claim.FRESH) {
                FishPass.grantSlot(uuid, days, "site", number(row, "until"));
                tell(uuid, Component.m_237110_("message.velvarix.slotpass_bought", Units.count(days, "day"))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            } else if (!lite && passClaim == Claim.FRESH) {
                FishPass.grant(uuid, days, "site", number(row, "until"));
                tell(uuid, Component.m_237110_("message.velvarix.fishpass_bought", Units.count(days, "day"))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
                // Tell an online client about its new pass right away.
                ServerPlayer clocked = server.m_6846_().m_11259_(uuid);
                if (clocked != null) C2SFishPass.send(clocked);
            }
            takenPasses.add(id);
        }
    }

    /**
     * Download the PNGs for skin and cape looks, off the server thread.
     *
     * <p>A look whose PNG did not arrive is not applied this round; it stays unacknowledged and
     * replays on the next poll.
     */
    private static Map<Integer, byte[]> fetchSkins(JsonObject json) {
        Map<Integer, byte[]> fetched = new HashMap<>();
        for (JsonElement e : array(json, "looks")) {
            JsonObject row = e.getAsJsonObject();
            String kind = string(row, "kind");
            boolean capeSet = "cape".equals(kind);
            if (!("skin".equals(kind) || capeSet)) continue;
            int id = (int) number(row, "id");
            String url = string(row, capeSet ? "cape_url" : "skin_url");
            if (id <= 0 || url == null || url.isBlank()) continue;
            try {
                // A URL without a scheme is taken relative to the site base.
                HttpRequest fetch = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base() + url))
                    .timeout(TIMEOUT).GET().build();
                HttpResponse<byte[]> got = http.send(fetch, HttpResponse.BodyHandlers.ofByteArray());
                // Only a 200 with 1 byte to 512 KiB (524288 bytes) is kept; anything else is left
                // out and its look replays.
                if (got.statusCode() == 200 && got.body().length > 0 && got.body().length <= 512 * 1024) {
                    fetched.put(id, got.body());
                } else {
                    VelvaRix.LOGGER.warn("[VelvaRix] skin {} not fetched: HTTP {} ({} bytes)", id,
                        got.statusCode(), got.body().length);
                }
            } catch (Exception e2) {
                VelvaRix.LOGGER.warn("[VelvaRix] skin {} not fetched: {}", id, e2.getMessage());
            }
        }
        return fetched;
    }

    /** Up to six gradient stops, as hex strings (with or without '#') or plain numbers. */
    private static int[] stops(JsonObject row, String field) {
        if (!row.has(field) || !row.get(field).isJsonArray()) return new int[0];
        JsonArray out = row.getAsJsonArray(field);
        // At most six stops are read, and any extra entries are ignored.
        int[] result = new int[Math.min(6, out.size())];
        for (int i = 0; i < result.length; i++) {
            try {
                JsonElement value = out.get(i);
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    String hex = value.getAsString().trim();
                    if (hex.startsWith("#")) hex = hex.substring(1);
                    // Parsed as long so "FFFFFFFF" does not overflow, then masked to 24-bit RGB:
                    // "#1A2B3C" gives 0x1A2B3C.
                    result[i] = (int) Long.parseLong(hex, 16) & 0xFFFFFF;
                } else {
                    result[i] = value.getAsInt() & 0xFFFFFF;
                }
            } catch (RuntimeException ignored) {
                return new int[0];    // one bad stop drops the whole gradient
            }
        }
        return result;
    }

    private static void applyLooks(JsonObject json, Map<Integer, byte[]> skins, List<Integer> takenLooks) {
        for (JsonElement e : array(json, "looks")) {
            JsonObject row = e.getAsJsonObject();
            int id = (int) number(row, "id");
            UUID uuid = resolve(row);
            String kind = string(row, "kind");
            if (id <= 0 || uuid == null || kind == null) continue;
            if ("prefix".equals(kind)) {
                // Rows with a prefix_family carry the family/styles/gradient form; older rows the font/effect form.
                Claim look = claimRef("look:" + id, "prefix", uuid);
                if (look == Claim.FAILED) continue;
                if (look == Claim.FRESH) {
                    // The presence of prefix_family, not its value, chooses the form; a family of
                    // 0 still takes the new form.
                    if (row.has("prefix_family")) {
                        Looks.setSitePrefix(server, uuid, string(row, "prefix"),
                            (int) number(row, "prefix_color"), (int) number(row, "prefix_family"),
                            (int) number(row, "prefix_styles"), stops(row, "prefix_gradient_colors"),
                            number(row, "nick_gradient") != 0);
                    } else {
                        Looks.setPrefix(server, uuid, string(row, "prefix"),
                            (int) number(row, "prefix_color"), (int) number(row, "prefix_font"),
                            (int) number(row, "prefix_color2"), (int) number(row, "prefix_effect"));
                    }
                    tell(uuid, Component.m_237115_("message.velvarix.prefix_updated")
                        .m_130940_(ChatFormatting.AQUA));
                }
                takenLooks.add(id);
            } else if ("cape".equals(kind)) {
                // An empty hash or url is a CLEAR; a set whose PNG did not arrive replays.
                String hash = string(row, "cape_hash");
                String url = string(row, "cape_url");
                boolean clear = hash == null || hash.isBlank() || url == null || url.isBlank();
                byte[] png = clear ? null : skins.get(id);
                // A cape set whose PNG was not fetched leaves the ref unclaimed, so the next poll
                // downloads it again.
                if (!clear && png == null) continue;
                Claim look = claimRef("look:" + id, "cape", uuid);
                if (look == Claim.FAILED) continue;
                if (look == Claim.FRESH) {
                    // A clear always passes an empty hash and a null PNG.
                    Looks.setCape(server, uuid, clear ? "" : hash, png);
                    tell(uuid, Component.m_237115_("message.velvarix.cape_updated")
                        .m_130940_(ChatFormatting.AQUA));
                }
                takenLooks.add(id);
            } else if ("skin".equals(kind)) {
                // An empty hash or url is a CLEAR and needs no PNG; a set whose PNG did not arrive
                // is left unacknowledged and replays.
                String hash = string(row, "skin_hash");
                String url = string(row, "skin_url");
                boolean clear = hash == null || hash.isBlank() || url == null || url.isBlank();
                byte[] png = clear ? null : skins.get(id);
                // Same rule as the cape: a skin set without a fetched PNG is not claimed and
                // replays.
                if (!clear && png == null) continue;
                Claim look = claimRef("look:" + id, "skin", uuid);
                if (look == Claim.FAILED) continue;
                if (look == Claim.FRESH) {
                    Looks.setSkin(server, uuid, clear ? "" : hash, number(row, "skin_hd") != 0, png);
                    tell(uuid, Component.m_237115_("message.velvarix.skin_updated")
                        .m_130940_(ChatFormatting.AQUA));
                }
                takenLooks.add(id);
            } else {
                // An unknown kind is acknowledged without being applied, so it never replays forever.
                takenLooks.add(id);
            }
        }
    }

    private static void giveLoot(ServerPlayer player, String reward) {
        // An unknown or missing reward code gives 6 salvage; a known code without a case below
        // gives nothing.
        FishPass.Reward code = reward == null ? null : FishPass.Reward.byId(reward);
        if (code == null) {
            give(player, new ItemStack(FCItems.SALVAGE.get(), 6));
            return;
        }
        switch (code) {
            case ABYSS_CACHE -> {
                give(player, new ItemStack(FCItems.SALVAGE.get(), 6));
                give(player, new ItemStack(FCItems.GROUNDBAIT_RICH.get(), 2));
            }
            case VOID_BAIT -> give(player, new ItemStack(FCItems.GROUNDBAIT_RICH.get(), 8));
            case HULL_SHARD -> give(player, new ItemStack(FCItems.SALVAGE.get(), 12));
            case ABYSS_TOKEN -> give(player, new ItemStack(FCItems.ABYSSAL_ESSENCE.get(), 8));
            case TRENCH_CHART -> give(player, new ItemStack(FCItems.SUNKEN_TREASURE.get()));
            case LEVIATHAN_SCALE -> {
                give(player, new ItemStack(FCItems.BOOSTS.get(BoostType.TREASURE).get()));
                give(player, new ItemStack(FCItems.ABYSSAL_ESSENCE.get(), 16));
            }
            case BONE_FLOUNDER, MOON_EEL -> give(player, new ItemStack(FCItems.SALVAGE.get(), 10));
            default -> { }
        }
    }

    /** Into the inventory, or dropped at the player's feet when it is full. */
    private static void give(ServerPlayer player, ItemStack stack) {
        ItemHandlerHelper.giveItemToPlayer(player, stack);
    }

    /** Must run on the server thread or it can not touch a player. */
    private static void tell(UUID uuid, Component message) {
        ServerPlayer player = server.m_6846_().m_11259_(uuid);
        // An offline player gets no message and no capability sync.
        if (player == null) return;
        player.m_213846_(message);
        FCCapabilities.sync(player);   // push the updated state to the client
    }

    /** FRESH: recorded just now; SEEN: already applied before; FAILED: the database did not answer. */
    enum Claim { FRESH, SEEN, FAILED }

    /** True only the first time a ref is recorded, so a replayed delivery is never applied twice. */
    static boolean claim(String ref, String kind, UUID uuid) {
        // Collapses SEEN and FAILED into false, so a caller that must tell a database outage from
        // a replay has to use claimRef.
        return claimRef(ref, kind, uuid) == Claim.FRESH;
    }

    static Claim claimRef(String ref, String kind, UUID uuid) {
        // A closed database counts as FAILED, not SEEN, so the ref stays unacknowledged and
        // replays rather than being dropped.
        if (!Database.isOpen()) return Claim.FAILED;
        // Check-then-insert on one connection; a null result means the database did not answer,
        // and that is kept apart from "already applied".
        Boolean fresh = Database.get().readForLogin(connection -> {
            try (var check = connection.prepareStatement(
                "SELECT 1 FROM fc_site_delivery WHERE ref = ?")) {
                check.setString(1, ref);
                try (var rows = check.executeQuery()) { if (rows.next()) return Boolean.FALSE; }
            }
            try (var insert = connection.prepareStatement(
                "INSERT INTO fc_site_delivery (ref, kind, uuid, applied_at) VALUES (?, ?, ?, ?)")) {
                insert.setString(1, ref);
                insert.setString(2, kind);
                insert.setString(3, uuid.toString());
                insert.setLong(4, System.currentTimeMillis());
                insert.executeUpdate();
            }
            return Boolean.TRUE;
        });
        if (fresh == null) {
            VelvaRix.LOGGER.warn("[VelvaRix] site delivery {} for {} not applied: the database did not answer; it stays queued", ref, uuid);
            return Claim.FAILED;
        }
        // SEEN still leads callers to acknowledge, so a ref applied before its acknowledgement was
        // lost is confirmed without being paid again.
        return fresh.booleanValue() ? Claim.FRESH : Claim.SEEN;
    }

    // ---------- link resolution: site uuid OR username -> uuid ----------

    /**
     * Prefer the row's {@code uuid}; fall back to resolving its {@code username}.
     */
    private static UUID resolve(JsonObject row) {
        UUID uuid = null;
        String raw = string(row, "uuid");
        if (raw != null && !raw.isBlank()) {
            // A malformed uuid falls back to the username rather than dropping the row.
            try { uuid = UUID.fromString(raw.trim()); } catch (IllegalArgumentException ignored) { }
        }
        if (uuid == null) uuid = resolve(string(row, "username"));
        // While an account's pearls are being restored, none of its rows are applied or acknowledged.
        return uuid == null || Premium.restoring(uuid) ? null : uuid;
    }

    /** Online first, then the vanilla profile cache. Null = unknown here (not an error). */
    private static UUID resolve(String username) {
        if (username == null || username.isBlank() || server == null) return null;
        ServerPlayer online = server.m_6846_().m_11255_(username);
        if (online != null) return online.m_20148_();
        // Without a profile cache, an offline player who is known only by name cannot be resolved.
        return server.m_129927_() == null ? null
            : server.m_129927_().m_10996_(username).map(GameProfile::getId).orElse(null);
    }

    /** Acknowledges every ref applied this round in one call, on the bridge thread. */
    private static void acknowledge(List<String> orders, List<Integer> loot, List<Integer> passes,
                                    List<Integer> grants, List<Integer> pearls, List<Integer> looks,
                                    List<Integer> commands) {
        // After stop() the acknowledgement is dropped, and the refs replay on the next start,
        // where claimRef answers SEEN.
        if (worker == null) return;
        JsonObject body = new JsonObject();
        JsonArray orderRefs = new JsonArray();
        orders.forEach(orderRefs::add);
        JsonArray lootRefs = new JsonArray();
        loot.forEach(lootRefs::add);
        JsonArray passRefs = new JsonArray();
        passes.forEach(passRefs::add);
        JsonArray grantRefs = new JsonArray();
        grants.forEach(grantRefs::add);
        body.add("orders", orderRefs);
        body.add("loot", lootRefs);
        body.add("passes", passRefs);
        body.add("grants", grantRefs);
        JsonArray pearlRefs = new JsonArray();
        pearls.forEach(pearlRefs::add);
        body.add("pearls", pearlRefs);
        JsonArray lookRefs = new JsonArray();
        looks.forEach(lookRefs::add);
        body.add("looks", lookRefs);
        JsonArray commandRefs = new JsonArray();
        commands.forEach(commandRefs::add);
        body.add("commands", commandRefs);
        worker.execute(() -> {
            try { post("/api/v1/deliveries/ack", json(body)); }
            catch (Exception e) { note("/deliveries/ack: " + e.getMessage()); }
        });
    }

    /** What the site is told about a player's look. */
    private static JsonObject lookOf(ServerPlayer player) {
        Appearance look = Wardrobe.appearance(player.m_20148_());
        JsonObject entry = new JsonObject();
        entry.addProperty("prefix", look.prefix() == null ? "" : look.prefix());
        // Colours go out as six uppercase hex digits, so -1 becomes "FFFFFF".
        entry.addProperty("prefix_color", String.format(Locale.ROOT, "%06X", look.prefixColor() & 0xFFFFFF));
        entry.addProperty("prefix_family", look.prefixFamily());
        entry.addProperty("prefix_styles", look.prefixStyles());
        JsonArray stops = new JsonArray();
        for (int stop : look.prefixStops()) stops.add(String.format(Locale.ROOT, "%06X", stop & 0xFFFFFF));
        entry.add("prefix_stops", stops);
        entry.addProperty("nick_gradient", look.nickGradient());
        entry.addProperty("skin_hash", look.skinHash());
        entry.addProperty("cape_hash", look.capeHash());
        return entry;
    }

    // ---------- world -> site: the screen ----------

    private static void pushPlayers() {
        MinecraftServer srv = server;
        if (srv == null) return;
        srv.execute(() -> {
            JsonObject body = new JsonObject();
            JsonArray players = new JsonArray();
            for (var player : srv.m_6846_().m_11314_()) {
                PlayerProgress p = FCCapabilities.get(player);
                // Pearls are left out while a restore is pending and for test-economy players.
                JsonObject snapshot = new JsonObject();
                snapshot.addProperty("uuid", player.m_20148_().toString());
                snapshot.addProperty("username", player.m_36316_().getName());
                snapshot.addProperty("coins", p.coins());
                // Pearls are left out for restoring and test-economy players rather than sent as
                // 0, so the site's settled total is not overwritten.
                if (!Premium.restoring(player.m_20148_()) && !TestEconomy.tester(player.m_20148_())) {
                    snapshot.addProperty("pearls", Premium.balance(player.m_20148_()));
                }
                snapshot.addProperty("coins_earned", p.coinsEarned());
                snapshot.addProperty("catches", p.totalCatches());
                snapshot.addProperty("species", p.uniqueSpecies());
                snapshot.addProperty("goals", p.goalsDone());
                snapshot.addProperty("repairs", p.repairsDone());
                snapshot.addProperty("hull", p.ship().tier(ShipUpgrade.HULL));
                snapshot.addProperty("heaviest", p.heaviestEver());
                snapshot.addProperty("chapter", p.chapter().name().toLowerCase(Locale.ROOT));
                snapshot.addProperty("rank", Ranks.of(player).id());
                snapshot.addProperty("fishpass_until", FishPass.until(player.m_20148_()));
                snapshot.addProperty("slotpass_until", FishPass.slotUntil(player.m_20148_()));
                snapshot.addProperty("bp_season", Pass.season(System.currentTimeMillis()));
                snapshot.addProperty("bp_premium", Pass.premiumNow(srv, player.m_20148_()));
                snapshot.addProperty("hold_at", FishPass.lastHold(player.m_20148_()));
                snapshot.addProperty("play_minutes", Playtime.minutes(player.m_20148_()));
                // The top-up expiry is sent only while a bonus remains; otherwise zero.
                snapshot.addProperty("topup_bonus", p.topupBonus());
                // An expired bonus still sends 0 as its end time.
                snapshot.addProperty("topup_until", p.topupBonus() > 0 ? p.topupUntil() : 0L);
                snapshot.add("look", lookOf(player));
                players.add(snapshot);
            }
            JsonObject season = new JsonObject();
            long now = System.currentTimeMillis();
            season.addProperty("season", Pass.season(now));
            season.addProperty("ends_at", now + Pass.seasonLeft(now));
            season.addProperty("price", FCConfig.COMMON.battlepassPrice.get());
            season.addProperty("levels", 200);
            season.addProperty("days", FCConfig.COMMON.battlepassSeasonDays.get());
            body.add("battlepass", season);
            body.addProperty("online", players.size());
            body.addProperty("max", srv.m_7418_());
            body.add("players", players);
            // the whitelist too, so the site can show it
            JsonObject whitelist = new JsonObject();
            whitelist.addProperty("on", srv.m_6846_().m_11311_());
            JsonArray names = new JsonArray();
            for (String name : srv.m_6846_().m_11306_()) names.add(name);
            whitelist.add("names", names);
            body.add("whitelist", whitelist);
            // The worker is read once into a local, so a stop() between the check and execute
            // cannot leave it null.
            ScheduledExecutorService off = worker;
            if (off == null) return;
            off.execute(() -> {
                try {
                    int status = postStatus("/api/v1/players/sync", json(body));
                    // Only a 200 moves syncedAt; 401 and 413 add a hint to the logged note.
                    if (status == 200) syncedAt = System.currentTimeMillis();
                    else note("/players/sync HTTP " + status + (status == 401
                        ? " (подпись: site.secret должен совпадать с GAME_API_SECRET сайта)"
                        : status == 413 ? " (тело больше лимита сайта)" : ""));
                } catch (Exception e) {
                    note("/players/sync: " + e.getMessage());
                }
            });
        });
    }

    // ---------- look a player up ON THE SITE (account + balance, read-only) ----------

    /** A player's account as the site reports it; {@code pearlsSettled} is the site's own pearl total. */
    public record SitePlayer(String username, UUID uuid, long pearlsSettled, boolean banned) { }

    /**
     * Resolve {@code username} on the site through {@code GET /api/v1/player/{username}}, on the
     * bridge thread.
     *
     * <p>Answers {@code Optional.empty()} for "no such account on the site" — a real answer, not a
     * failure. Fails when the bridge is off or the site answers anything but 200 or 404.
     *
     * <p>The username is validated BEFORE it reaches the signed path: a name carrying {@code /} or
     * {@code ?} would change the request the signature describes.
     */
    public static CompletableFuture<Optional<SitePlayer>> lookup(String username) {
        ScheduledExecutorService off = worker;
        if (off == null || http == null) {
            return CompletableFuture.failedFuture(
                new IllegalStateException("мост к сайту выключен (site_url / site_secret в конфиге)"));
        }
        // An invalid name answers "no such account" without any request, because a '/' or '?' in
        // it would change the signed path.
        if (!validName(username)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<String> resp = request("GET", "/api/v1/player/" + username, "");
                if (resp.statusCode() == 404) return Optional.<SitePlayer>empty();
                if (resp.statusCode() != 200) {
                    throw new IllegalStateException("сайт ответил HTTP " + resp.statusCode());
                }
                JsonObject p = JsonParser.parseString(resp.body()).getAsJsonObject().getAsJsonObject("player");
                String uuid = string(p, "uuid");
                // An account without a uuid is reported as absent, since UUID.fromString below
                // would throw on null.
                if (uuid == null) return Optional.<SitePlayer>empty();   // an account without a uuid is not usable here
                JsonElement banned = p.get("banned");
                return Optional.of(new SitePlayer(string(p, "username"), UUID.fromString(uuid),
                    number(p, "pearls_settled"), banned != null && !banned.isJsonNull() && banned.getAsBoolean()));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // A transport failure is wrapped so the future fails, and callers never read it as
                // an empty answer.
                throw new CompletionException(e);   // transport failure is NOT "no such account"
            }
        }, off);
    }

    /** A Minecraft username: 3-16 chars of {@code A-Z a-z 0-9 _}. */
    public static boolean validName(String username) {
        return username != null && username.matches("[A-Za-z0-9_]{3,16}");
    }

    /**
     * Ask the site to forget {@code username} — {@code POST /api/v1/players/wipe}, on the bridge thread.
     *
     * <p>Never completes exceptionally: anything but a 200, or a transport failure, is {@code false}.
     */
    public static CompletableFuture<Boolean> wipeOnSite(String username) {
        ScheduledExecutorService off = worker;
        if (off == null || http == null) {
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.supplyAsync(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("username", username);
            try {
                HttpResponse<String> resp = request("POST", "/api/v1/players/wipe", json(body));
                return resp.statusCode() == 200;
            } catch (Exception e) {
                VelvaRix.LOGGER.warn("[VelvaRix] site wipe of {} failed: {}", username, e.getMessage());
                return false;   // the record may still be live there
            }
        }, off);
    }

    // ---------- restoring pearls from the site ----------

    /**
     * Give {@code player} back the difference between what the site settled for them and their
     * balance here, when this server's pearl history for them holds only site entries.
     *
     * <p>While the lookup runs the account is marked as restoring, and the mark is always cleared
     * afterwards. Nothing is granted when the site is unreachable, has no such account, returns a
     * different uuid, or the player left or bought something meanwhile.
     */
    public static void restorePearls(ServerPlayer player) {
        if (worker == null || !Premium.onlySiteHistory(player.m_20148_())) return;
        UUID uuid = player.m_20148_();
        String username = player.m_36316_().getName();
        MinecraftServer srv = server;
        // While this mark is set, resolve() rejects the account's delivery rows and pushPlayers
        // leaves out its pearls, so nothing races the restore.
        Premium.restoring(uuid, true);
        // Both the answer and a failure come back to the server thread, which is the only place
        // Premium and players are touched.
        lookup(username).whenComplete((found, failure) -> srv.execute(() -> {
            try {
                if (failure != null || found == null || found.isEmpty()) return;   // site down / no such account
                // The lookup is by name; only credit the session whose UUID the site returned.
                if (!found.get().uuid().equals(uuid)) return;
                ServerPlayer now = srv.m_6846_().m_11259_(uuid);
                // The history check runs again on the server thread, because a purchase during the
                // lookup would make the settled total stale.
                if (now == null || !Premium.onlySiteHistory(uuid)) return;   // bought meanwhile / left
                // For example, 500 settled on the site and 120 held here restores 380; zero or a
                // surplus restores nothing.
                long deficit = found.get().pearlsSettled() - Premium.balance(uuid);
                if (deficit <= 0) return;            // nothing is missing
                Premium.grant(uuid, deficit, "site_restore", null);
                VelvaRix.LOGGER.info("[VelvaRix] {}: {} pearl(s) restored from the site after a world wipe",
                    username, deficit);
                tell(uuid, Component.m_237110_("message.velvarix.pearls_restored", deficit)
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            } finally {
                // The restoring mark is cleared on every path, including the early returns, or the
                // account's deliveries and pearl sync would stay held forever.
                Premium.restoring(uuid, false);
            }
        }));
    }

    // ---------- transport ----------

    private static HttpResponse<String> request(String method, String path, String body) throws Exception {
        long ts = System.currentTimeMillis();
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base() + path))
            .timeout(TIMEOUT)
            .header("X-FC-Timestamp", Long.toString(ts))
            .header("X-FC-Signature", sign(method, path, ts, body))
            .header("Accept", "application/json");
        if ("POST".equals(method)) {
            builder.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        } else {
            builder.GET();
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String get(String path) throws Exception {
        long ts = System.currentTimeMillis();
        HttpRequest req = HttpRequest.newBuilder(URI.create(base() + path))
            .timeout(TIMEOUT)
            .header("X-FC-Timestamp", Long.toString(ts))
            .header("X-FC-Signature", sign("GET", path, ts, ""))
            .header("Accept", "application/json")
            .GET().build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) throw new IllegalStateException("HTTP " + resp.statusCode() + " from " + path);
        return resp.body();
    }

    /** POST where a non-200 answer is only noted. */
    private static void post(String path, String body) throws Exception {
        int status = postStatus(path, body);
        if (status != 200) note(path + " HTTP " + status);
    }

    /**
     * Говорить о ПРИЧИНЕ очередной неудачи строкой, а не каждый поллинг:
     * одна и та же ошибка пишется в лог не чаще раза в десять минут.
     */
    private static volatile String lastProblem = "";
    private static volatile long problemAt;

    private static void note(String problem) {
        // A new message always logs; a repeat logs only after more than 600,000 ms (ten minutes)
        // without it, and each repeat restarts that window.
        boolean fresh = !problem.equals(lastProblem) || System.currentTimeMillis() - problemAt > 600_000L;
        lastProblem = problem;
        problemAt = System.currentTimeMillis();
        if (fresh) VelvaRix.LOGGER.warn("[VelvaRix] site bridge: {}", problem);
    }

    /** Что мост может сказать о себе. */
    public static List<String> status() {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        out.add("Сайт: " + (configured() ? base() : "мост выключен (site.url / site.secret пустые)"));
        out.add("Опрос доставок: " + (polledAt == 0 ? "ещё не было" : (now - polledAt) / 1000 + " с назад"));
        out.add("Отправка игроков на сайт: " + (syncedAt == 0 ? "ещё не прошла" : (now - syncedAt) / 1000 + " с назад"));
        out.add("Последняя ошибка: " + (lastProblem.isEmpty() ? "нет"
            : lastProblem + " (" + (now - problemAt) / 1000 + " с назад)"));
        return out;
    }

    /**
     * The canonical wire form that is both signed and sent. Members keep their order; numbers that
     * are not integer types are rewritten to their value: whole values below 9E15 become integers,
     * other finite values their plain decimal form, and non-finite values 0.
     */
    static JsonElement canonical(JsonElement value) {
        if (value == null || value.isJsonNull()) return value;
        if (value.isJsonObject()) {
            JsonObject sorted = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                sorted.add(entry.getKey(), canonical(entry.getValue()));
            }
            return sorted;
        }
        if (value.isJsonArray()) {
            JsonArray sorted = new JsonArray();
            for (JsonElement item : value.getAsJsonArray()) sorted.add(canonical(item));
            return sorted;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (!primitive.isNumber()) return primitive;
        Number number = primitive.getAsNumber();
        if (number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte) {
            return primitive;   // already an integer
        }
        double decimal = number.doubleValue();
        // NaN and infinities have no JSON spelling, so they are sent as 0 rather than breaking the
        // signed body.
        if (!Double.isFinite(decimal)) return new JsonPrimitive(0L);
        // Whole doubles below 9E15 are sent as integers, so 3.0 and 3 sign and send the same text;
        // the bound keeps the long cast exact within the range a double holds integers precisely.
        if (decimal == Math.rint(decimal) && Math.abs(decimal) < 9E15) {
            return new JsonPrimitive((long) decimal);
        }
        String spelling = number instanceof Float
            ? Float.toString(number.floatValue()) : Double.toString(decimal);
        // BigDecimal goes through toPlainString so the wire never carries exponent form; a float
        // is spelled from its float value, so 0.1f becomes 0.1 and not 0.10000000149011612.
        return new JsonPrimitive(new BigDecimal(new BigDecimal(spelling).toPlainString()));
    }

    static String json(JsonElement body) {
        // The signed string and the sent body must be the same bytes; HTML escaping is off so
        // characters like '<' or '=' are not rewritten into escape sequences.
        return new GsonBuilder().disableHtmlEscaping().create().toJson(canonical(body));
    }

    /** POST and hand back the status code, for callers that must not clear a queue on failure. */
    private static int postStatus(String path, String body) throws Exception {
        long ts = System.currentTimeMillis();
        HttpRequest req = HttpRequest.newBuilder(URI.create(base() + path))
            .timeout(TIMEOUT)
            .header("X-FC-Timestamp", Long.toString(ts))
            .header("X-FC-Signature", sign("POST", path, ts, body))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
            .build();
        // The body is discarded; callers only need the status code.
        return http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /**
     * Report up to 25 trades not yet marked {@code reported_at}. Only a 200 marks them, so a failed
     * round is retried on the next poll.
     */
    private static void reportTrades() throws Exception {
        if (!Database.isOpen()) return;
        JsonArray out = Database.get().read(c -> {
            JsonArray rows = new JsonArray();
            try (var ps = c.prepareStatement("SELECT ref, a_uuid, a_name, b_uuid, b_name, a_coins, a_pearls, a_items, b_coins, b_pearls, b_items, at FROM fc_trade WHERE reported_at IS NULL ORDER BY at LIMIT 25");
                 var rs = ps.executeQuery()) {
                while (rs.next()) {
                    JsonObject row = new JsonObject();
                    row.addProperty("ref", rs.getString(1));
                    row.addProperty("a_uuid", rs.getString(2));
                    row.addProperty("a_name", rs.getString(3));
                    row.addProperty("b_uuid", rs.getString(4));
                    row.addProperty("b_name", rs.getString(5));
                    row.addProperty("a_coins", rs.getLong(6));
                    row.addProperty("a_pearls", rs.getLong(7));
                    row.add("a_items", JsonParser.parseString(rs.getString(8)));
                    row.addProperty("b_coins", rs.getLong(9));
                    row.addProperty("b_pearls", rs.getLong(10));
                    row.add("b_items", JsonParser.parseString(rs.getString(11)));
                    row.addProperty("at", rs.getLong(12));
                    rows.add(row);
                }
            }
            return rows;
        }).get(10, TimeUnit.SECONDS);
        if (out == null || out.isEmpty()) return;
        JsonObject body = new JsonObject();
        body.add("trades", out);
        int status = postStatus("/api/v1/trades", json(body));
        // Unmarked trades are sent again next round, so the site must accept a ref it has already
        // seen.
        if (status != 200) { note("/trades HTTP " + status); return; }
        List<String> refs = new ArrayList<>();
        for (JsonElement e : out) refs.add(e.getAsJsonObject().get("ref").getAsString());
        long now = System.currentTimeMillis();
        // Only the refs just sent are marked, so trades added during the POST wait for the next
        // round.
        Database.get().write(c -> {
            try (var ps = c.prepareStatement("UPDATE fc_trade SET reported_at = ? WHERE ref = ?")) {
                for (String ref : refs) { ps.setLong(1, now); ps.setString(2, ref); ps.addBatch(); }
                ps.executeBatch();
            }
            return null;
        });
    }

    private static String base() {
        String url = FCConfig.COMMON.siteUrl.get().trim();
        // Only one trailing slash is removed, so the signed path and the base join with a single
        // '/'.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** HMAC-SHA256 hex over {@code {METHOD}:{path}:{ts}:{body}}. */
    private static String sign(String method, String path, long ts, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is read from the config on every call, so a changed secret applies to the next
        // request.
        mac.init(new SecretKeySpec(FCConfig.COMMON.siteSecret.get().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The path is signed as given, without the base URL, so the site checks the same path
        // whatever host name is configured.
        String message = method + ":" + path + ":" + ts + ":" + body;
        return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    // ---------- tolerant field readers: the site can omit anything ----------

    private static JsonArray array(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // A missing or non-array field reads as empty, so an absent section is a no-op.
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // A non-primitive value makes getAsString throw, and the poll round fails.
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    private static long number(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) return 0;
        // A value that is not a number reads as 0, the same as a missing one, and callers treat 0
        // as absent.
        try { return element.getAsLong(); } catch (RuntimeException ignored) { return 0; }
    }
}
