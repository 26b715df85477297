package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.VelvaRixConfig;
import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;

import de.jcm.discordgamesdk.Core;
import de.jcm.discordgamesdk.CreateParams;
import de.jcm.discordgamesdk.LogLevel;
import de.jcm.discordgamesdk.Result;
import de.jcm.discordgamesdk.activity.Activity;
import de.jcm.discordgamesdk.activity.ActivityButton;
import de.jcm.discordgamesdk.activity.ActivityButtonsMode;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Rich Presence: writes a card to the logged-in Discord client.
 *
 * <p>The client tick only builds the card. A separate carrier thread owns the
 * connection to Discord: it opens it, pumps callbacks, sends the card and
 * reconnects when it drops. If anything fails, the presence simply does not
 * appear.
 */
@OnlyIn(Dist.CLIENT)
public final class DiscordRPC {

    private DiscordRPC() {}

    /** Discord application used when the config does not name a valid one. */
    private static final String DEFAULT_APP_ID = "YOUR_DISCORD_APPLICATION_ID";

    /** Art asset keys of the Discord application. */
    private static final String LARGE_IMAGE = "velvarix_logo";
    private static final String SMALL_IMAGE = "velvarix_mark";

    /** Refresh cadence of VelvaRix's own state (player / world / card text). */
    private static final long CARD_INTERVAL_MS = 5_000;
    /** How often the carrier pumps runCallbacks. */
    private static final long PUMP_MS = 120;
    /** Floor between two {@code updateActivity} writes, unless a refusal asks for an immediate resend. */
    private static final long MIN_SEND_GAP_MS = 4_500;
    /** Delay before reopening after a failed open or a dropped connection. */
    private static final long RETRY_FAST_MS = 15_000;
    /** Delay between opens once the fast tries are used up, or while no id is set. */
    private static final long RETRY_SLOW_MS = 300_000;
    private static final int RETRY_FAST_TRIES = 8;

    /** Fallback ladder when Discord refuses the card; index 0 is the richest. */
    private static final String[] DEGRADE_NAMES = {"everything", "without the buttons", "text only"};
    private static final int DEGRADE_MAX = DEGRADE_NAMES.length - 1;

    /** What Discord displays. A record, so "sent" means one comparison. */
    private record Card(String details, String state, String smallText) {}

    /** The card the game wants the player to see now; written by the client tick, read by the carrier. */
    private static final AtomicReference<Card> CURRENT = new AtomicReference<>();
    /** The card last handed to Discord; null forces a resend. */
    private static volatile Card sent;

    /** The open SDK connection, or null. */
    private static volatile Core core;
    private static volatile Thread courier;

    /** 0 everything, 1 no buttons, 2 text only. Raised by one on each refusal. */
    private static volatile int degrade;

    /**
     * Set by the answer callback on the SDK's callback thread and cleared by the carrier loop,
     * which then lowers the card one step and resends at once (at text only, after the send gap).
     */
    private static volatile boolean refused;

    /** RPC / SDK error string kept for {@link #diagnose()}; never feeds control flow. */
    private static volatile String lastError;

    /** When the card claims to have started. fixed once, read by the card we send. */
    private static long startedAt;

    /** Next time anything should be rebuilt, rather than every tick. */
    private static long nextCard;
    /** Next time Discord is allowed to be knocked on. */
    private static long nextOpen;

    /**
     * Wall-clock of the last {@code updateActivity} call from the carrier
     * thread; consulted only in {@link #carry}'s writer block to enforce
     * {@link #MIN_SEND_GAP_MS}. {@code 0} means "no write yet this pipe".
     */
    private static long lastSent;
    private static int missedOpens;
    private static boolean complained;
    private static boolean warnedAboutId;
    private static String lastLogged;
    private static boolean hookInstalled;

    /**
     * The Rich Presence card, recomputed every {@value #CARD_INTERVAL_MS} ms
     * on the client tick. A failure is logged once and otherwise ignored.
     */
    public static void tick() {
        try {
            beat();
        } catch (Throwable failed) {
            // Only the first failure is logged; later ones are swallowed, while the card keeps
            // being retried on every tick.
            if (complained) return;
            complained = true;
            VelvaRix.LOGGER.warn("[VelvaRix] Discord presence stopped: {}", failed.toString(), failed);
        }
    }

    /**
     * The render-thread half: builds the card and starts the carrier (once).
     * The connection itself is only touched on the carrier thread.
     */
    private static void beat() {
        if (!enabled()) {
            CURRENT.set(null); // lets the carrier close the connection
            return;
        }
        long now = System.currentTimeMillis();
        if (now < nextCard) return;
        nextCard = now + CARD_INTERVAL_MS;

        // Fixed once per session, so rebuilds and reconnects keep the same elapsed time on the
        // card.
        if (startedAt == 0L) startedAt = now;

        Card card = new Card(details(), state(), smallText());
        // one atomic write; publishes the record to the carrier thread
        CURRENT.set(card);
        startCourier();
        String line = card.details() + " / " + card.state();
        // Logs only when the text changes, not on every five-second rebuild.
        if (!line.equals(lastLogged)) {
            lastLogged = line;
            VelvaRix.LOGGER.info("[VelvaRix] Discord card: {}", line);
        }
    }

    /**
     * Whether presence is wanted. Defaults on until the spec is up, and a
     * missing or unreadable config must not be able to kill the feature.
     */
    private static boolean enabled() {
        if (!VelvaRixConfig.SPEC.isLoaded()) return true;
        try {
            return VelvaRixConfig.CONFIG.discordPresence.get();
        } catch (Throwable notReady) {
            return true;
        }
    }

    /**
     * Leaving a world makes the zone/progress text stale. Clearing
     * {@code sent} and pulling {@code nextCard} back makes the next tick
     * rebuild the card and send it again.
     */
    public static void onLeftWorld() { refreshNow(); }

    /**
     * Mirror of {@link #onLeftWorld()}: joining a world invalidates the cached
     * card and forces a fresh one on the next beat.
     */
    public static void onJoinedWorld() { refreshNow(); }

    private static void refreshNow() {
        sent = null;
        nextCard = 0;
    }

    /**
     * Starts the carrier thread if none is running, and installs the shutdown
     * hook the first time.
     */
    private static synchronized void startCourier() {
        // The carrier clears courier when it exits, so a later tick starts a new one.
        if (courier != null) return;
        // clear the card when the JVM exits
        if (!hookInstalled) {
            // Installed at most once per JVM even if the carrier is started again.
            hookInstalled = true;
            Runtime.getRuntime().addShutdownHook(new Thread(DiscordRPC::shutdown, "VelvaRix Discord presence shutdown"));
        }
        Thread thread = new Thread(DiscordRPC::deliver, "VelvaRix Discord presence");
        // A daemon thread does not keep the JVM alive on exit.
        thread.setDaemon(true);
        courier = thread;
        thread.start();
    }

    private static void deliver() {
        try {
            carry();
        } catch (Throwable died) {
            VelvaRix.LOGGER.warn("[VelvaRix] Discord presence thread stopped: {}", died.toString(), died);
        } finally {
            // Lets startCourier start a fresh carrier after this one dies.
            courier = null;
        }
    }

    /** Carrier loop: keeps the connection open, pumps callbacks and sends the wanted card. */
    private static void carry() {
        while (true) {
            Card want = CURRENT.get();
            // Null means presence was disabled or the game is shutting down; the connection
            // closes, but the thread keeps polling so turning presence back on reopens it.
            if (want == null) { // presence just turned off. let the card go
                closeCore("presence turned off");
                if (!pause(480)) return;
                continue;
            }

            if (core == null && !openCore()) {
                if (!pause(480)) return;
                continue;
            }

            Core open = core;
            // core is volatile and shutdown() may close it from another thread between the check
            // above and this read.
            if (open == null) continue; // closed meanwhile by another thread
            try {
                open.runCallbacks();              // deliver what Discord has said
            } catch (Throwable dropped) {
                closeCore("connection lost: " + dropped);
                if (!pause(480)) return;
                continue;
            }

            boolean now = false;
            // Each refusal drops one level, down to text only, and stays there until a new
            // connection or reconnect() resets it. Only a drop is resent at once; a refusal at
            // text only waits out the send gap.
            if (refused) { // refusal flagged by answered()
                refused = false;
                sent = null; // and we have to send card again
                if (degrade < DEGRADE_MAX) {
                    now = true;
                    degrade++;
                    VelvaRix.LOGGER.info("[VelvaRix] Discord refused the card; trying {}", DEGRADE_NAMES[degrade]);
                }
            }
            // A card is sent only when it differs from the last one handed over, and then only
            // after the send gap has passed, unless a refusal asks for it now or nothing has been
            // sent on this connection yet. Five-second card rebuilds that produce the same text
            // cost no writes.
            if (!want.equals(sent) && (now || lastSent == 0
                    || System.currentTimeMillis() - lastSent >= MIN_SEND_GAP_MS)) push(open, want);

            if (!pause(PUMP_MS)) return;
        }
    }

    /** Writer block: hands the card to Discord as an {@link Activity}. */
    private static void push(Core open, Card want) {
        try {
            open.activityManager().updateActivity(activity(want, degrade), DiscordRPC::answered);
            sent = want;
            // Stamped right after the call; the answer comes later, through the callbacks that
            // runCallbacks delivers.
            lastSent = System.currentTimeMillis();
        } catch (Throwable failed) { // the connection died; drop it and let the loop reconnect
            closeCore("write failed: " + failed);
        }
    }

    /**
     * Callback for {@code updateActivity}. A refusal is flagged for the
     * carrier loop, which lowers the card one step and sends it again.
     */
    private static void answered(Result result) {
        if (result == Result.OK) {
            return;
        }
        refused = true;
        lastError = String.valueOf(result);
        VelvaRix.LOGGER.warn("[VelvaRix] Discord refused the presence card: {}", result);
        // The asset hint is printed only while still at the richest level.
        if (degrade < 1) {
            VelvaRix.LOGGER.warn(
                    "[VelvaRix] most often this is an art asset that is not uploaded: Rich Presence -> Art Assets must hold {} and {}",
                    LARGE_IMAGE, SMALL_IMAGE);
        }
    }

    /** Knocks on Discord, on the carrier thread. A failure usually means Discord isn't running. */
    private static boolean openCore() {
        long now = System.currentTimeMillis();
        if (now < nextOpen) return false;

        String id = appId();
        // Blank or "0" comes back from appId() only when set on purpose; the feature then rechecks
        // every five minutes.
        if (id.isBlank() || "0".equals(id)) {
            nextOpen = now + RETRY_SLOW_MS;
            return false;
        }

        CreateParams params = new CreateParams();
        try {
            // A non-numeric id throws here and is counted as a failed open.
            params.setClientID(Long.parseLong(id));
            params.setFlags(CreateParams.getDefaultFlags());
            Core made = new Core(params);
            // forward SDK errors to the log, except the 4006 ones
            made.setLogHook(LogLevel.ERROR, (level, message) -> {
                // SDK errors containing "4006" are not logged.
                if (message != null && message.contains("4006")) return;
                VelvaRix.LOGGER.warn("[VelvaRix] Discord: {}", message);
            });
            core = made;
            missedOpens = 0;
            lastError = null;
            // A new connection starts clean: nothing counts as sent, the send gap is reset, and
            // the card goes back to the richest level.
            sent = null;
            lastSent = 0;
            degrade = 0;
            VelvaRix.LOGGER.info("[VelvaRix] Discord presence connected as application {}", id);
            return true;
        } catch (Throwable notThere) {
            // params is closed only on failure; on success it is handed to the Core.
            params.close();
            missedOpens++;
            // The first seven failed opens retry after fifteen seconds; from the eighth on, every
            // five minutes. A successful open resets the count.
            nextOpen = now + (missedOpens < RETRY_FAST_TRIES ? RETRY_FAST_MS : RETRY_SLOW_MS);
            lastError = notThere.toString();
            // Logged only on the first miss, so a closed Discord does not fill the log.
            if (missedOpens == 1) {
                VelvaRix.LOGGER.info("[VelvaRix] Discord is not answering ({}); will keep trying", notThere);
            }
            return false;
        }
    }

    private static void closeCore(String why) {
        Core open = core;
        if (open == null) return;
        // Cleared before close() runs, so the carrier never picks up a core that is being closed;
        // sent is cleared so the card is sent again after reconnecting.
        core = null;
        sent = null;
        // wait a while before reconnecting
        nextOpen = System.currentTimeMillis() + RETRY_FAST_MS;
        try {
            open.close();
        } catch (Throwable ignored) {
        }
        VelvaRix.LOGGER.info("[VelvaRix] Discord presence dropped ({}); will reconnect", why);
    }

    /** Sleeps the carrier. an interrupt is the game saying quit. */
    private static boolean pause(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException stopping) {
            // Restores the interrupt flag so the carrier loop sees the stop request and returns.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Builds the activity for a card; level 1 drops the buttons, level 2 also the images. */
    private static Activity activity(Card card, int level) {
        Activity activity = new Activity();
        activity.setDetails(card.details());
        activity.setState(card.state());
        activity.timestamps().setStart(Instant.ofEpochMilli(startedAt));

        if (level < 2) {
            activity.assets().setLargeImage(LARGE_IMAGE);
            var me = Minecraft.m_91087_();
            // An empty nick picks the generic large-image hover text.
            String nick = me.m_91094_() == null ? "" : me.m_91094_().m_92546_();
            activity.assets().setLargeText(nick.isEmpty() ? "VelvaRix - anglers.example" : nick + " - VelvaRix");
            activity.assets().setSmallImage(SMALL_IMAGE);
            // chapter title, shown on hover over the small image
            activity.assets().setSmallText(card.smallText());
        }

        if (level < 1) {
            activity.setActivityButtonsMode(ActivityButtonsMode.BUTTONS);
            activity.addButton(new ActivityButton("Играть", "https://anglers.example"));
            activity.addButton(new ActivityButton("Discord", "https://discord.gg/example"));
        }

        return activity;
    }

    /** Rough width budget of one card line, in {@link #weight} units. */
    private static final float LINE_BUDGET = 25f;

    /** Seconds between switching the second line between place and record. */
    private static final long ROTATE_MS = 15_000;

    /** What each part of the text costs in those units. */
    static float weight(String text) {
        float total = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Narrow glyphs cost 0.4, digits and lowercase 0.85, wide letters 1.3, everything else
            // 1.0. For example "Ловит: " costs 5 × 1.0 + 0.4 + 0.4 = 5.8 of the 25 budget.
            if (c == ' ' || c == '.' || c == ',' || c == ':' || c == '·'
                    || c == 'i' || c == 'l' || c == '!' || c == '|' || c == '\''
                    || c == 'I' || c == 'j') {
                total += 0.4f;
            } else if (Character.isDigit(c) || (c >= 'a' && c <= 'z')) {
                total += 0.85f;
            } else if ("шщжмюыШЩЖМЮЫWMwm".indexOf(c) >= 0) {
                total += 1.3f;
            } else {
                total += 1.0f;
            }
        }
        return total;
    }

    /** Whether a card line survives without turning into two. */
    static boolean fits(String text) {
        return weight(text) <= LINE_BUDGET;
    }

    /**
     * The first of these that fits; if none does, the lightest one. Null
     * options are skipped, and no options at all give an empty line.
     */
    private static String firstFitting(String... options) {
        String shortest = null;
        for (String option : options) {
            if (option == null) continue;
            if (fits(option)) return option;
            // Ties keep the earlier option.
            if (shortest == null || weight(option) < weight(shortest)) shortest = option;
        }
        // nothing fits: the lightest option
        return shortest == null ? "" : shortest;
    }

    /** First line: who is fishing, and how deep in the book. */
    private static String details() {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            // Without a player it shows the menu text, with the user name when there is one.
            return mc.m_91094_() == null ? "В главном меню" : mc.m_91094_().m_92546_() + " · в главном меню";
        }

        PlayerProgress progress = ClientProgress.get();
        int total = VelvaRixData.allSpecies().size();
        String name = mc.f_91074_.m_36316_().getName();
        String fish = Units.count(progress.totalCatches(), "рыба", "рыбы", "рыб");
        String kinds = progress.uniqueSpecies() + " из " + total + " "
                + Units.plural(total, "вида", "видов", "видов");
        // Options go from richest to shortest; the bare name is the last fallback, used when
        // nothing fits.
        return firstFitting(
                name + " · " + fish + " · " + kinds,
                name + " · " + fish + " · " + progress.uniqueSpecies() + "/" + total,
                name + " · " + fish,
                name);
    }

    /**
     * Second line: alternates between where the player is and their record
     * catch; only where, while there is no record.
     */
    private static String state() {
        String where = where();
        String best = record();
        if (best == null) return where;
        // switch every ROTATE_MS, based on the wall clock
        boolean showRecord = (System.currentTimeMillis() / ROTATE_MS) % 2 == 1;
        return showRecord ? best : where;
    }

    /**
     * The standing record's card line, or {@code null} when there is none yet.
     * A species the data does not know is shown by weight only.
     */
    private static String record() {
        PlayerProgress progress = ClientProgress.get();
        // A zero or negative weight counts as no record.
        if (progress.heaviestSpecies() == null || progress.heaviestEver() <= 0f) return null;
        String name = VelvaRixData.species(progress.heaviestSpecies())
                .map(s -> Component.m_237115_(s.nameKey()).getString())
                .orElse(null);
        // Always one decimal with a comma: 3.25 shows as "3,3 кг" under Locale.ROOT rounding.
        String kg = String.format(Locale.ROOT, "%.1f", progress.heaviestEver()).replace('.', ',') + " кг";
        if (name == null) return "Рекорд: " + kg;
        return firstFitting("Рекорд: " + name + ", " + kg, name + ", " + kg, "Рекорд: " + kg);
    }

    /** Where the hands are, right now. */
    private static String where() {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return "anglers.example";
        if (mc.f_91073_.m_46472_().equals(SpawnZone.SPAWN)) return "В гавани";
        if (mc.f_91073_.m_46472_().equals(LocationManager.ISLANDS)) return "На своём острове";
        ResourceLocation id = ClientProgress.hereZone();
        if (id == null) return "В открытом море";
        return VelvaRixData.location(id)
                .map(l -> {
                    String zone = Component.m_237115_(l.nameKey()).getString();
                    return firstFitting("Ловит: " + zone, zone);
                })
                .orElse("В открытом море");
    }

    /** Small line: which chapter, which is rarely asked and only rarely changes. */
    private static String smallText() {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return "VelvaRix";
        return Component.m_237115_(ClientProgress.get().chapter().titleKey()).getString();
    }

    /**
     * Whose pipe to open. The configured id when it looks like one, otherwise
     * the default. "0" or a blank value turns the feature off.
     */
    private static String appId() {
        if (!VelvaRixConfig.SPEC.isLoaded()) return DEFAULT_APP_ID;
        String configured;
        try {
            configured = VelvaRixConfig.CONFIG.discordAppId.get();
        } catch (Throwable notReady) {
            return DEFAULT_APP_ID;
        }
        if (configured == null) return DEFAULT_APP_ID;
        String trimmed = configured.trim();
        // Blank or "0" is passed through unchanged so the caller treats it as off; anything else
        // malformed falls back to the default.
        if ("0".equals(trimmed) || trimmed.isEmpty()) return trimmed;
        // a real application id is 64 bits, so it is 17 to 20 digits
        if (trimmed.matches("\\d{17,20}")) return trimmed;
        if (!warnedAboutId) {
            warnedAboutId = true;
            VelvaRix.LOGGER.warn("[VelvaRix] discordAppId is not an application id ({}); using {} instead",
                    configured, DEFAULT_APP_ID);
        }
        return DEFAULT_APP_ID;
    }

    /** Plain-language state for {@code /velvarix discord}. */
    public static String status() {
        if (!enabled()) return "off (discordPresence = false)";
        String id = appId();
        // Same off rule as openCore uses.
        if (id.isBlank() || "0".equals(id)) return "off (no application id)";
        if (core == null) return "not connected - Discord does not appear to be running";
        if (sent == null) return "connected, first card not handed over yet";
        // The min guards the array index even if degrade were ever raised past the top.
        return "showing (" + DEGRADE_NAMES[Math.min(degrade, DEGRADE_MAX)] + ")";
    }

    /** Everything a player or maintainer could want to know, one fact per line. */
    public static List<String> diagnose() {
        Card card = CURRENT.get();
        return List.of(
                "transport: discord-game-sdk4j over Discord IPC (pure Java, no native library)",
                "application id: " + appId(),
                "state: " + status(),
                "connection: " + (core == null ? "closed" : "open"),
                "last card: " + (card == null ? "none built yet" : card.details() + " / " + card.state()),
                "last error: " + Objects.toString(lastError, "none")
        );
    }

    /**
     * Drops the connection and clears the retry state, so the carrier opens a
     * new one right away and starts again from the richest card.
     */
    public static void reconnect() {
        closeCore("asked to reconnect");
        // Must come after closeCore, which sets nextOpen fifteen seconds ahead.
        nextOpen = 0;
        missedOpens = 0;
        degrade = 0;
        lastError = null;
        refreshNow();
    }

    /**
     * Drop the cached card and run the beat logic inline now instead of
     * waiting up to {@link #CARD_INTERVAL_MS}. Still passes through
     * {@link #MIN_SEND_GAP_MS}, so calling this repeatedly can't flood.
     */
    public static String forceSend() {
        refreshNow();
        tick();
        return status();
    }

    /**
     * Close the pipe and end the thread. Called from the shutdown hook
     * installed in {@link #startCourier}. Safe to call twice.
     */
    public static void shutdown() {
        // Cleared first so the carrier does not reopen between the close and the interrupt.
        CURRENT.set(null);
        closeCore("game closing");
        Thread thread = courier;
        // Wakes the carrier from its sleep; pause() then returns false and the loop ends.
        if (thread != null) thread.interrupt();
    }

    /** The id used when the config names none. */
    public static String defaultAppId() {
        return DEFAULT_APP_ID;
    }
}
