/*
 * Points the report webhook file at a plain http URL on a loopback HttpServer, files a report with
 * the /report command and checks that the command answers while the receiver gets no request. The
 * handler only counts hits; the finally block blanks the file and stops the server.
 */
package com.velvarix.social;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The report webhook takes only an https:// URL. (A report actually delivered would need a TLS
 * receiver with a generated certificate trusted JVM-wide, so only the refusal is tested.)
 */
class ReportWebhookTest {

    @AfterEach
    void logOut() {
        for (ServerPlayer p : List.copyOf(TestServer.server().m_6846_().m_11314_())) {
            if (p.m_36316_().getName().startsWith("t4")) p.f_8906_.m_9942_(Component.m_237113_("test over"));
        }
    }

    @Test
    void aPlainHttpWebhookIsNotUsed() throws Exception {
        TestServer.player("t4report1");
        TestServer.player("t4report2");
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, read back when the URL is written.
        HttpServer hook = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hook.createContext("/", ex -> {
            hits.incrementAndGet();
            // Status 204 with a length of -1 sends no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        hook.start();
        Path file = FMLPaths.CONFIGDIR.get().resolve("velvarix").resolve("reports-webhook.txt");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook");
            String out = TestServer.run("t4report1> /report t4report2 griefing at the pier");
            // The reply is a translation key under the reporter's name, and must not mention
            // discord.
            assertTrue(out.contains("[t4report1] mod.velvarix.report_"), out);
            assertFalse(out.contains("discord"), out);
            // Half a second for any delivery running off the command thread to arrive before the
            // count is read.
            Thread.sleep(500);
            assertTrue(hits.get() == 0, "a report went to a plain http webhook");
        } finally {
            Files.writeString(file, "");
            hook.stop(0);
        }
    }
}
