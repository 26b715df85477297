/*
 * Sends anti-cheat event notifications to a Discord webhook as embed messages. load reads the
 * webhook URL from a config file; each public method then builds fields with field, wraps them in
 * embed JSON via embed or sendRaw, and post submits it asynchronously through one shared, lazily
 * created HttpClient. When no URL is set, every sending method returns without doing anything.
 * screenshot skips post and uploads a multipart body that carries both an embed and a JPEG file.
 */
package com.velvarix.guard;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DiscordAlert {

    private static final Logger LOG = LoggerFactory.getLogger("FishGuard");
    /**
     * An empty string means alerts are disabled; isConfigured also treats null as disabled.
     */
    static String webhookUrl = "";
    /**
     * volatile, so the double-checked lazy initialisation in client publishes a fully built client
     * to other threads.
     */
    private static volatile HttpClient httpClient;

    private static final int RED = 0xED4245;
    private static final int ORANGE = 0xE67E22;
    private static final int YELLOW = 0xFEE75C;
    private static final int BLUE = 0x3498DB;
    private static final int PURPLE = 0x9B59B6;
    private static final int GREEN = 0x57F287;

    /**
     * Maps violation codes to display names; typeName falls back to the raw code for any code not
     * listed here.
     */
    private static final Map<String, String> TYPE_NAMES = Map.ofEntries(
        Map.entry("SPEED", "Ускорение"), Map.entry("FLY", "Полёт"),
        Map.entry("REACH", "Дальний удар"), Map.entry("AUTOCLICKER", "Автокликер"),
        Map.entry("KILLAURA", "Атака по углу"), Map.entry("KILLAURA_MULTI", "Множественные цели"),
        Map.entry("XRAY_RATIO", "X-Ray (руды)"), Map.entry("XRAY_PATTERN", "X-Ray (паттерн)"),
        Map.entry("NOFALL", "Без урона от падения"), Map.entry("SCAFFOLD", "Скаффолд"),
        Map.entry("BLOCKED_DLL", "Заблокирована DLL"), Map.entry("CHEAT_CLASS", "Класс чита"),
        Map.entry("DEBUGGER", "Отладчик"), Map.entry("BAD_PROCESS", "Запрещённый процесс"),
        Map.entry("MANUAL_MAP", "DLL в памяти"), Map.entry("HOOK_TAMPERED", "Хуки сняты"),
        Map.entry("DLL_TAMPERED", "DLL изменена"),
        Map.entry("SPEEDHACK", "Speedhack"), Map.entry("NATIVE_BIND", "Native-инжект"),
        Map.entry("REDEFINE", "Переопределение класса"), Map.entry("BAD_METHOD", "Запрещённый метод"),
        Map.entry("NULL_CLASS", "Безымянный класс"), Map.entry("DCL_INJECT", "Classless-инжект"),
        Map.entry("OGL_HOOK", "OpenGL-хук"), Map.entry("LWJGL_HOOK", "LWJGL-хук"),
        Map.entry("GPA_HOOK", "GetProcAddress-хук"), Map.entry("STARTUP_MODULE", "Подозрительная DLL"),
        Map.entry("SANDBOX", "Песочница"), Map.entry("DOMAIN_BYPASS", "Domain bypass")
    );

    private DiscordAlert() {}

    // ── Init ──

    static void load(Path serverDir) {
        // Resolves to config/FishGuard/webhook.txt under the server directory; the parent folders
        // are created first so the write below cannot fail on a missing directory.
        Path cfg = serverDir.resolve("config").resolve("FishGuard").resolve("webhook.txt");
        try {
            Files.createDirectories(cfg.getParent());
            // An existing file is trimmed, so trailing newlines do not end up in the URL; a
            // missing file is replaced by an empty one, which leaves alerts disabled until a URL
            // is written to it and load runs again.
            if (Files.exists(cfg)) {
                webhookUrl = Files.readString(cfg).trim();
                if (!webhookUrl.isEmpty()) LOG.info("[FishGuard] Discord webhook loaded");
            } else {
                Files.writeString(cfg, "");
                LOG.info("[FishGuard] Created empty webhook.txt");
            }
        } catch (Exception e) {
            // On any I/O error webhookUrl keeps whatever value it had before.
            LOG.error("[FishGuard] Failed to load webhook", e);
        }
    }

    public static boolean isConfigured() { return webhookUrl != null && !webhookUrl.isEmpty(); }

    /**
     * For example typeName("FLY") returns the mapped name, while typeName("XYZ") returns "XYZ"
     * unchanged.
     */
    static String typeName(String code) { return TYPE_NAMES.getOrDefault(code, code); }

    // ── Public API ──

    public static void warn(String playerName, UUID uuid, String type, int typePoints, int totalPoints) {
        // The field strings are concatenated with no separators between them; post inserts the
        // commas later. The total is shown as "n/60".
        embed(ORANGE, "\u26A0\uFE0F Подозрительная активность", playerName, uuid,
            field("Тип", typeName(type), true) +
            field("Очки типа", String.valueOf(typePoints), true) +
            field("Всего", totalPoints + "/60", true));
    }

    public static void kick(String playerName, UUID uuid, String type, int totalPoints) {
        embed(RED, "\u274C Кик", playerName, uuid,
            field("Причина", typeName(type), true) +
            field("Очки", String.valueOf(totalPoints), true));
    }

    public static void hwidBan(String playerName, UUID uuid) {
        // An empty fields string leaves the player field as the only field.
        embed(RED, "\uD83D\uDEAB HWID заблокирован", playerName, uuid, "");
    }

    public static void hwidBanByAdmin(String playerName, String admin) {
        sendRaw(RED, "\uD83D\uDD28 HWID-бан",
            field("Игрок", playerName, true) +
            field("Админ", admin, true));
    }

    public static void hwidUnbanByAdmin(String playerName, String admin) {
        sendRaw(GREEN, "\u2705 HWID-разбан",
            field("Игрок", playerName, true) +
            field("Админ", admin, true));
    }

    public static void nativeViolation(String playerName, UUID uuid, String code, String detail) {
        // The detail field is added only when detail is non-empty, and it spans the full embed
        // width because inline is false.
        embed(PURPLE, "\uD83D\uDEE1\uFE0F Нативная защита", playerName, uuid,
            field("Код", typeName(code), true) +
            (detail.isEmpty() ? "" : field("Подробность", detail, false)));
    }

    public static void info(String playerName, UUID uuid, String text) {
        // The empty name is replaced by a zero-width space in field, so the text appears without a
        // visible label.
        embed(BLUE, "\u2139\uFE0F Инфо", playerName, uuid, field("", text, false));
    }

    public static void screenshot(String playerName, byte[] jpeg) {
        if (!isConfigured()) return;
        try {
            // The boundary is made per call from nanoTime and must match both the Content-Type
            // header and every separator written below.
            String boundary = "----FishGuard" + System.nanoTime();
            String json = "{\"embeds\":[{" +
                "\"title\":\"\uD83D\uDCF7 Скриншот: " + esc(playerName) + "\"," +
                "\"image\":{\"url\":\"attachment://screenshot.jpg\"}," +
                "\"color\":" + BLUE + "," +
                "\"timestamp\":\"" + Instant.now() + "\"," +
                "\"footer\":{\"text\":\"VelvaRix \u2022 FishGuard\"}" +
            "}]}";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Part headers are plain ASCII and are written with the default charset, while the
            // JSON is explicitly UTF-8 because the title holds Cyrillic text and player names.
            body.write(("--" + boundary + "\r\n").getBytes());
            body.write("Content-Disposition: form-data; name=\"payload_json\"\r\nContent-Type: application/json\r\n\r\n".getBytes());
            body.write(json.getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes());
            body.write(("--" + boundary + "\r\n").getBytes());
            body.write("Content-Disposition: form-data; name=\"file\"; filename=\"screenshot.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
            body.write(jpeg);
            // The closing boundary, marked by a trailing "--", ends the multipart body.
            body.write(("\r\n--" + boundary + "--\r\n").getBytes());
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(webhookUrl))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .timeout(Duration.ofSeconds(15)).build();
            // The response is discarded and the future is not awaited, so the catch below only
            // covers building the body and the request.
            client().sendAsync(req, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            LOG.error("[FishGuard] Screenshot upload failed", e);
        }
    }

    // ── Internal ──

    private static void embed(int color, String title, String playerName, UUID uuid, String fieldsJson) {
        if (!isConfigured()) return;
        // A player avatar thumbnail from crafatar is added only when a uuid is given; otherwise
        // the key is left out entirely.
        String head = uuid != null ? "\"thumbnail\":{\"url\":\"https://crafatar.com/avatars/" + uuid + "?overlay&size=64\"}," : "";
        String json = "{\"embeds\":[{" +
            "\"title\":\"" + esc(title) + "\"," +
            "\"color\":" + color + "," + head +
            "\"fields\":[" + field("Игрок", playerName, true) + fieldsJson + "]," +
            "\"timestamp\":\"" + Instant.now() + "\"," +
            "\"footer\":{\"text\":\"VelvaRix \u2022 FishGuard\"}" +
        "}]}";
        post(json);
    }

    /**
     * Unlike embed, no player field or thumbnail is added, so callers supply every field
     * themselves.
     */
    private static void sendRaw(int color, String title, String fieldsJson) {
        if (!isConfigured()) return;
        String json = "{\"embeds\":[{" +
            "\"title\":\"" + esc(title) + "\"," +
            "\"color\":" + color + "," +
            "\"fields\":[" + fieldsJson + "]," +
            "\"timestamp\":\"" + Instant.now() + "\"," +
            "\"footer\":{\"text\":\"VelvaRix \u2022 FishGuard\"}" +
        "}]}";
        post(json);
    }

    private static String field(String name, String value, boolean inline) {
        // A null or empty value yields "", which drops the whole field instead of sending an empty
        // value.
        if (value == null || value.isEmpty()) return "";
        return "{\"name\":\"" + esc(name.isEmpty() ? "\u200B" : name) + "\",\"value\":\"" + esc(value) + "\",\"inline\":" + inline + "}";
    }

    private static void post(String json) {
        try {
            // Commas between adjacent field objects are inserted here, just before sending,
            // because field and the callers join fields with no separators.
            json = fixFieldCommas(json);
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(webhookUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .timeout(Duration.ofSeconds(10)).build();
            client().sendAsync(req, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            LOG.error("[FishGuard] Discord webhook failed", e);
        }
    }

    private static String fixFieldCommas(String json) {
        // For example, field("A","1",true) followed by field("B","2",true) gives {...}{...}, which
        // becomes {...},{...}.
        return json.replace("}{", "},{").replace("][", "],[");
    }

    private static HttpClient client() {
        // Double-checked locking: the unsynchronised first check avoids taking the lock once the
        // client exists, and the second check stops two threads from each building one.
        if (httpClient == null) {
            synchronized (DiscordAlert.class) {
                if (httpClient == null)
                    httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            }
        }
        return httpClient;
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are escaped first; doing it later would double the backslashes already added
        // in front of quotes.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
