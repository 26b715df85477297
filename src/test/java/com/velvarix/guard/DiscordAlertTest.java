/*
 * Starts an HTTP server on a free loopback port and writes its address into
 * config/FishGuard/webhook.txt under the test server's directory. DiscordAlert then loads it, so
 * that alerts raised by ViolationTracker arrive as request bodies. A blocking queue carries each
 * body from the server's handler thread to the test thread. The finally block clears the player's
 * violations, empties both the file and webhookUrl, and stops the server, so later tests send no
 * alerts.
 */
package com.velvarix.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** FishGuard's warnings reach the Discord webhook named in config/FishGuard/webhook.txt. */
class DiscordAlertTest {

    @AfterEach
    void logOut() {
        for (ServerPlayer p : List.copyOf(TestServer.server().m_6846_().m_11314_())) {
            if (p.m_36316_().getName().startsWith("t4")) p.f_8906_.m_9942_(Component.m_237113_("test over"));
        }
    }

    @Test
    void aWarningReachesTheWebhookAsAnEmbed() throws Exception {
        ServerPlayer p = TestServer.player("t4guard1");
        LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back when the file is written.
        HttpServer hook = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hook.createContext("/", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A 204 with a length of -1 sends no body, and closing the exchange frees the sender
            // at once.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        hook.start();
        Path file = TestServer.dir().resolve("config").resolve("FishGuard").resolve("webhook.txt");
        try {
            Files.createDirectories(file.getParent());
            // The path is /hook, which the context registered on "/" still catches.
            Files.writeString(file, "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook\n");
            DiscordAlert.load(TestServer.dir());
            assertTrue(DiscordAlert.isConfigured());

            // below the warning line nothing is sent; crossing it sends one embed
            ViolationTracker.add(p, "SPEED", ViolationTracker.WARN_AT - 5);
            // The two adds bring the total to exactly WARN_AT, so the field checked below reads
            // WARN_AT followed by "/60".
            ViolationTracker.add(p, "SPEED", 5);
            // Waits up to ten seconds, since the alert may be sent on another thread.
            String body = bodies.poll(10, TimeUnit.SECONDS);
            assertTrue(body != null, "nothing reached the webhook");
            // The body must be a JSON object whose first entry in "embeds" carries a "fields"
            // array of name and value pairs.
            JsonObject embed = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject();
            Map<String, String> fields = new HashMap<>();
            for (JsonElement f : embed.getAsJsonArray("fields")) {
                fields.put(f.getAsJsonObject().get("name").getAsString(), f.getAsJsonObject().get("value").getAsString());
            }
            assertEquals("t4guard1", fields.get("Игрок"), fields.toString());
            assertEquals(DiscordAlert.typeName("SPEED"), fields.get("Тип"));
            assertEquals(ViolationTracker.WARN_AT + "/60", fields.get("Всего"));
            // The 300 ms pause gives a second alert, if one were sent, time to reach the queue
            // before it is checked for emptiness.
            Thread.sleep(300);
            assertTrue(bodies.isEmpty(), "more than one alert: " + bodies);
        } finally {
            ViolationTracker.clear(p.m_20148_());
            Files.writeString(file, "");
            DiscordAlert.webhookUrl = "";
            hook.stop(0);
        }
    }
}
