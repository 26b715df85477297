/*
 * Checks what the test client sees when the server seal holds no key: the join succeeds, and the
 * next tick drops the session and shows the refusal screen. Both tests share the one client of the
 * test JVM through ClientKit, which joins again whenever an earlier refusal left it without a
 * player. Screen packets sent before that tick are still handled after the refusal, so their
 * screens open over it.
 */
package com.velvarix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.velvarix.TestServer;
import com.velvarix.client.screen.GearRepairScreen;
import com.velvarix.client.screen.TravelScreen;
import com.velvarix.client.screen.VelvaRixTitleScreen;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2COpenGearRepair;
import com.velvarix.net.s2c.S2COpenTravel;
import com.velvarix.security.Seal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * The server seal is in force and no key exists: the client's challenge is answered with an empty
 * signature, and the first client tick after joining drops the session. Jobs that wait for a tick
 * meet the refusal first.
 */
class ClientSealTest {

    @Test
    void theSealRefusesTheSessionOfAServerWithoutKey() {
        // Joins only when the client has no player, so this test holds whether it runs first or
        // after the other test's refusal.
        ServerPlayer sp = ClientKit.joined();
        Minecraft mc = ClientKit.mc();
        assertFalse(Seal.serverReady(), "no seal key exists");
        // Before the refusal: in the world, connected, the server holds the player.
        assertNotNull(mc.f_91073_);
        assertTrue(mc.m_91403_().m_104910_().m_129536_());

        // This tick handles the seal's answer; until it runs, the session stays live.
        TestServer.tick(1);

        ClientKit.assertRefused(sp);
        ClientKit.assertRefusalScreen(mc.f_91080_);
        // Leaving the refusal screen goes back to the mod's own title screen.
        assertInstanceOf(VelvaRixTitleScreen.class, ((DisconnectedScreen) mc.f_91080_).parent());
        assertNull(mc.f_91073_, "the level was left");
    }

    @Test
    void screenPacketsSentDuringTheSessionAreHandledAfterTheRefusal() {
        ServerPlayer sp = ClientKit.joined();
        FCNetwork.toPlayer(sp, new S2COpenTravel());
        FCNetwork.toPlayer(sp, new S2COpenGearRepair(0));
        // The assertion below counts one repair screen, so this packet opens nothing.
        FCNetwork.toPlayer(sp, new S2COpenGearRepair(99));
        assertNull(ClientKit.mc().f_91080_, "client-bound packets wait for the client's tick");

        // The listener is on only for this tick, so it records the refusal and the packet screens
        // in the order they open.
        List<Screen> built = ClientKit.screensBuilt(() -> TestServer.tick(1));

        ClientKit.assertRefused(sp);
        assertEquals(3, built.size(), "the refusal, then the travel screen and the repair window; 99 is no master");
        ClientKit.assertRefusalScreen(built.get(0));
        TravelScreen travel = assertInstanceOf(TravelScreen.class, built.get(1));
        ClientKit.widget(travel, "gui.velvarix.sail");
        ClientKit.widget(travel, "captain.velvarix.open");
        assertInstanceOf(GearRepairScreen.class, built.get(2));
        // The last screen built stays open, above the refusal.
        assertInstanceOf(GearRepairScreen.class, ClientKit.mc().f_91080_);
    }
}
