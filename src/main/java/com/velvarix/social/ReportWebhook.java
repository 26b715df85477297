/*
 * Posts a player's complaint as a JSON embed to a webhook URL kept in a one-line config file. The
 * file is re-read on every call through url(), which also creates an empty file on first use. send
 * builds the JSON text by hand, escaping each string with esc and wrapping each pair in field. It
 * then posts the text through one lazily built HttpClient and logs any failure instead of
 * throwing.
 */
package com.velvarix.social;

import com.velvarix.VelvaRix;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Filed complaints as a Discord embed. Off by default: put a webhook
 * URL in config/velvarix/reports-webhook.txt (one line, must start
 * with https://) and it goes live on the next report.
 *
 * Sends asynchronously with a short timeout and swallows every
 * failure: a dead webhook must never block or break a report.
 */
public final class ReportWebhook {

    private static final String FILE = "reports-webhook.txt";

    /**
     * Built on the first send that gets past the URL check, then reused by later sends.
     */
    private static HttpClient client;

    private ReportWebhook() {}

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("velvarix").resolve(FILE);
    }

    private static String url() {
        try {
            Path path = file();
            // A missing file is created empty along with its folder, so it yields an empty URL and
            // sending stays off.
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, ""); // empty stub, off until filled
                return "";
            }
            String url = Files.readString(path).trim();
            return url.startsWith("https://") ? url : "";
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not read {}", FILE, e);
            return "";
        }
    }

    /** Whether a webhook is configured; also creates the stub on first run. */
    public static boolean configured() {
        return !url().isEmpty();
    }

    /**
     * Makes text safe inside a JSON string literal: backslash and quote get a backslash, newline
     * becomes \n, and carriage returns and other control characters below 0x20 are dropped. For
     * example, a"b plus a newline becomes a\"b\n.
     */
    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\n' -> out.append("\\n");
                case '\r' -> {}
                default -> { if (c >= 0x20) out.append(c); }
            }
        }
        return out.toString();
    }

    private static String field(String name, String value, boolean inline) {
        // An empty value is sent as "-". value must be non-null, since isEmpty is called before
        // esc.
        return "{\"name\":\"" + esc(name) + "\",\"value\":\"" + esc(value.isEmpty() ? "-" : value)
            + "\",\"inline\":" + inline + "}";
    }

    /** Fires the report as an embed; silent no-op while unconfigured. */
    public static void send(ServerPlayer from, String targetName, String reason) {
        // Read afresh on every report, so editing the file takes effect without a restart.
        String url = url();
        if (url.isEmpty()) return;

        BlockPos at = from.m_20183_();
        String where = from.m_9236_().m_46472_().m_135782_().m_135815_()
            + " \u00b7 " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_();

        String json = "{\"username\":\"VelvaRix \u00b7 жалобы\",\"embeds\":[{"
            + "\"title\":\"Жалоба на " + esc(targetName) + "\","
            + "\"color\":15845980,"
            + "\"fields\":["
            + field("Кто жалуется", from.m_36316_().getName(), true) + ","
            + field("На кого", targetName, true) + ","
            + field("Онлайн", Integer.toString(from.f_8924_.m_7416_()), true) + ","
            + field("Причина", reason, false) + ","
            + field("Где был жалующийся", where, false)
            + "],\"timestamp\":\"" + Instant.now() + "\","
            + "\"footer\":{\"text\":\"/history " + esc(targetName) + ": история игрока в игре\"}"
            + "}]}";

        try {
            if (client == null) {
                client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            }
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
            // Returns at once without waiting for the reply. exceptionally logs network or timeout
            // errors and completes with null.
            client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .exceptionally(e -> {
                    VelvaRix.LOGGER.warn("[VelvaRix] report webhook failed: {}", e.toString());
                    return null;
                });
        } catch (Exception e) {
            // Catches synchronous errors, such as URI.create rejecting a malformed URL.
            VelvaRix.LOGGER.warn("[VelvaRix] report webhook failed: {}", e.toString());
        }
    }
}
