package com.velvarix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.velvarix.TestServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * The client of the test JVM (velvarix.dist=client). Its session lasts until the next tick: the
 * server holds no seal key, so the first tick after joining handles the seal's answer and drops
 * the session. What a test does before that tick runs in the live session.
 */
final class ClientKit {

    private ClientKit() {
    }

    static Minecraft mc() {
        // The server is reached before the client is read.
        TestServer.server();
        return Minecraft.m_91087_();
    }

    /** The client's ServerPlayer; the client joins again (as its reconnect does) when refused before. */
    static ServerPlayer joined() {
        Minecraft mc = mc();
        // No client player means the session was dropped, for example refused after a tick;
        // otherwise the live session is reused.
        if (mc.f_91074_ == null) {
            mc.joinServer(TestServer.server());
            // Joining keeps a screen left open (the refusal); the game shows the world.
            mc.m_91152_(null);
        }
        // Found by the client player's UUID among the server's players.
        ServerPlayer sp = TestServer.server().m_6846_().m_11259_(mc.f_91074_.m_20148_());
        assertNotNull(sp, "the joined client has its player on the server");
        return sp;
    }

    /** Joined, and past the join wait (5 s without the player's own appearance), so screens may open. */
    static ServerPlayer inWorld() {
        ServerPlayer sp = joined();
        // The limit is 8 s against the 5 s wait, leaving 3 s of slack; the lock is polled every 50
        // ms.
        long until = System.currentTimeMillis() + 8_000L;
        while (ClientEvents.passageLocked()) {
            if (System.currentTimeMillis() > until) fail("the opening hold never ended");
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the unchecked exception is thrown.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        // Closes any screen, so the test starts with the world shown.
        mc().m_91152_(null);
        return sp;
    }

    /** Logs a player in on the server without ticking (so the client's session stays). */
    static ServerPlayer login(String name) {
        // The console line "name>" with no tick. The result is null if no player of that name got
        // on.
        Main.handleLine(TestServer.server(), name + ">");
        return TestServer.server().m_6846_().m_11255_(name);
    }

    /** The screen's widget showing this translation key. */
    static AbstractWidget widget(Screen screen, String key) {
        // Labels are compared as translated text, and the first matching widget wins.
        String text = Component.m_237115_(key).getString();
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget w && w.m_6035_().getString().equals(text)) return w;
        }
        throw new AssertionError("no widget '" + key + "' on " + screen.getClass().getSimpleName());
    }

    /** A left click in the middle of the widget, as the mouse gives it to the open screen. */
    static void click(AbstractWidget w) {
        Screen screen = mc().f_91080_;
        assertNotNull(screen, "a screen is open");
        // The widget's centre: a widget at x = 10, 100 wide, is clicked at x = 60.
        double x = w.m_252754_() + w.m_5711_() / 2.0, y = w.m_252907_() + w.m_93694_() / 2.0;
        // A press and then a release of button 0 at the same point, as a full click.
        screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
    }

    /** What was printed while the action ran (the `[name] text` lines are what players were sent). */
    static String printed(Runnable action) {
        PrintStream before = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                before.write(b);
                seen.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                before.write(b, off, len);
                seen.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(before);
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    /** The screens whose init ran while the action did, in order. */
    static List<Screen> screensBuilt(Runnable action) {
        List<Screen> built = new ArrayList<>();
        java.util.function.Consumer<ScreenEvent.Init.Post> listener = e -> built.add(e.getScreen());
        // Removed in finally, so an action that throws leaves no listener on the bus.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ScreenEvent.Init.Post.class, listener);
        try {
            action.run();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
        return built;
    }

    /** The session was refused by the seal: the client left the world and shows the refusal. */
    static void assertRefused(ServerPlayer sp) {
        Minecraft mc = mc();
        assertNull(mc.f_91074_, "the refused client has no player");
        assertNull(mc.m_91403_(), "nor a connection");
        assertNull(TestServer.server().m_6846_().m_11259_(sp.m_20148_()), "the server dropped the player");
    }

    /** The refusal screen the seal shows. */
    static void assertRefusalScreen(Screen screen) {
        DisconnectedScreen refusal = assertInstanceOf(DisconnectedScreen.class, screen);
        assertEquals(Component.m_237115_("gui.velvarix.seal_refused").getString(), refusal.reason().getString());
    }
}
