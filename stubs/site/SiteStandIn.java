// Stand-in for the website: the game API SiteBridge talks to, on loopback, holding only what a test puts in it.
package site;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves /api/v1/deliveries (+ /ack), /api/v1/players/sync, /api/v1/trades, /api/v1/player/{name},
 * /api/v1/players/wipe and files put with {@link #file}. Every /api/ request must carry
 * X-FC-Timestamp and X-FC-Signature = hex HMAC-SHA256(secret, "METHOD:path:ts:body"), else 401.
 * The delivery queue starts empty: it holds a row only after {@link #queue} puts one there.
 */
public final class SiteStandIn implements AutoCloseable {
    private static final String[] SECTIONS = {"orders", "loot", "passes", "grants", "pearls", "looks", "commands"};

    private final String secret;
    private final HttpServer server;
    private final Map<String, JsonArray> queue = new LinkedHashMap<>();
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<JsonObject> acks = new ArrayList<>();
    private final Map<String, JsonObject> trades = new LinkedHashMap<>();
    private JsonObject settings;
    private JsonArray donors;
    private JsonObject lastSync;

    public SiteStandIn(String secret) throws IOException {
        this.secret = secret;
        for (String s : SECTIONS) queue.put(s, new JsonArray());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in the bridge's site.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- what a test puts in ----

    /** Queues a delivery row under a section (orders, loot, passes, grants, pearls, looks, commands) until acknowledged. */
    public synchronized void queue(String section, JsonObject row) {
        queue.get(section).add(row);
    }

    // ---- what a test reads back ----

    /** "METHOD path status" of every request, in order. */
    public synchronized List<String> requests() { return List.copyOf(requests); }

    public synchronized List<JsonObject> acks() { return List.copyOf(acks); }

    public synchronized JsonObject lastSync() { return lastSync; }

    public synchronized JsonArray pending(String section) { return queue.get(section).deepCopy(); }

    @Override
    public void close() {
        server.stop(0);
    }

    // ---- the server ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int status;
        byte[] answer;
        synchronized (this) {
            if (!path.startsWith("/api/")) {
                byte[] f = "GET".equals(method) ? files.get(path) : null;
                status = f == null ? 404 : 200;
                answer = f == null ? new byte[0] : f;
            } else if (!signed(method, path, body, ex)) {
                status = 401;
                answer = error("bad signature");
            } else {
                JsonObject out = route(method, path, body);
                status = out == null ? 404 : 200;
                answer = (out == null ? error("not found") : out.toString().getBytes(StandardCharsets.UTF_8));
            }
            requests.add(method + " " + path + " " + status);
        }
        ex.getResponseHeaders().set("Content-Type", path.startsWith("/api/") ? "application/json" : "application/octet-stream");
        ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    private JsonObject route(String method, String path, String body) {
        JsonObject ok = new JsonObject();
        ok.addProperty("ok", true);
        if ("GET".equals(method) && path.equals("/api/v1/deliveries")) {
            for (String s : SECTIONS) ok.add(s, queue.get(s).deepCopy());
            if (settings != null) ok.add("settings", settings.deepCopy());
            if (donors != null) ok.add("donors", donors.deepCopy());
            return ok;
        }
        if ("POST".equals(method) && path.equals("/api/v1/deliveries/ack")) {
            JsonObject ack = JsonParser.parseString(body).getAsJsonObject();
            acks.add(ack);
            for (String s : SECTIONS) {
                if (!ack.has(s)) continue;
                String key = s.equals("orders") ? "public_id" : "id";
                List<String> refs = new ArrayList<>();
                for (JsonElement r : ack.getAsJsonArray(s)) refs.add(r.getAsString());
                JsonArray kept = new JsonArray();
                for (JsonElement row : queue.get(s)) {
                    JsonElement id = row.getAsJsonObject().get(key);
                    if (id == null || !refs.contains(id.getAsString())) kept.add(row);
                }
                queue.put(s, kept);
            }
            return ok;
        }
        if ("POST".equals(method) && path.equals("/api/v1/players/sync")) {
            lastSync = JsonParser.parseString(body).getAsJsonObject();
            return ok;
        }
        if ("POST".equals(method) && path.equals("/api/v1/trades")) {
            for (JsonElement t : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("trades")) {
                trades.put(t.getAsJsonObject().get("ref").getAsString(), t.getAsJsonObject());
            }
            return ok;
        }
        if ("GET".equals(method) && path.startsWith("/api/v1/player/")) {
            JsonObject p = accounts.get(path.substring("/api/v1/player/".length()).toLowerCase(java.util.Locale.ROOT));
            if (p == null) return null;
            ok.add("player", p.deepCopy());
            return ok;
        }
        if ("POST".equals(method) && path.equals("/api/v1/players/wipe")) {
            String name = JsonParser.parseString(body).getAsJsonObject().get("username").getAsString();
            return accounts.remove(name.toLowerCase(java.util.Locale.ROOT)) == null ? null : ok;
        }
        return null;
    }

    private boolean signed(String method, String path, String body, HttpExchange ex) {
        String ts = ex.getRequestHeaders().getFirst("X-FC-Timestamp");
        String sig = ex.getRequestHeaders().getFirst("X-FC-Signature");
        if (ts == null || sig == null) return false;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] want = mac.doFinal((method + ":" + path + ":" + ts + ":" + body).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(want, HexFormat.of().parseHex(sig));
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] error(String why) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", why);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }
}
