package com.velvarix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Starts the mod once per test run inside the host's stand-in, as net.minecraft.server.Main does,
 * and runs input lines the way its console does: {@code name> text} as that player, any other line
 * as a console command. What the players and the console were sent is returned as printed.
 */
public final class TestServer {

    /**
     * Keeps a copy of every byte printed to System.out once the server has first started. run()
     * resets and reads it while holding its lock.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static MinecraftServer server;
    private static Path dir;

    private TestServer() {
    }

    /**
     * Only one server exists per JVM, started on the first call. Being synchronized, two callers
     * cannot both start one.
     */
    public static synchronized MinecraftServer server() {
        if (server == null) {
            try {
                dir = Files.createTempDirectory("velvarix-test");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The game folder and the side are set before Main.start, so both are in place when
            // the mod loads.
            System.setProperty("velvarix.gamedir", dir.toString());
            // Only velvarix.dist=client, in any case, selects the client. Anything else, including
            // no property, runs as a dedicated server.
            FMLEnvironment.dist = "client".equalsIgnoreCase(System.getProperty("velvarix.dist")) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
            PrintStream console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    console.write(b);
                    OUT.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    console.write(b, off, len);
                    OUT.write(b, off, len);
                }
            }, true, StandardCharsets.UTF_8));
            server = Main.start(dir.resolve("world"));
        }
        return server;
    }

    /** The game folder of this run (config/, world/ and the mod's own files live under it). */
    public static Path dir() {
        server();
        return dir;
    }

    /** Runs one line as the start's console does, then one tick, and returns what was printed meanwhile. */
    public static String run(String line) {
        MinecraftServer s = server();
        synchronized (OUT) {
            OUT.reset();
        }
        // The tick after the line lets what it caused be sent and printed before the buffer is
        // read.
        Main.handleLine(s, line);
        tick(1);
        synchronized (OUT) {
            return OUT.toString(StandardCharsets.UTF_8);
        }
    }

    /** Ticks the server, and the client after it when the run is the physical client's. */
    public static void tick(int ticks) {
        MinecraftServer s = server();
        for (int i = 0; i < ticks; i++) {
            s.m_5705_(() -> false);
            // On the client side, the client ticks once after each server tick, so the two stay in
            // step.
            if (FMLEnvironment.dist == Dist.CLIENT) Minecraft.m_91087_().m_91398_();
        }
    }

    /** The player of that name, logged in first if needed. */
    public static ServerPlayer player(String name) {
        ServerPlayer player = server().m_6846_().m_11255_(name);
        if (player == null) {
            // A name with empty text logs that player in. The second lookup still gives null if no
            // login happened.
            run(name + ">");
            player = server().m_6846_().m_11255_(name);
        }
        return player;
    }
}
