package com.velvarix.duel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.velvarix.TestServer;
import com.velvarix.capability.FCCapabilities;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A duel decided just before the server stops is settled once. */
class DuelStopTest {

    @AfterEach
    void logOut() {
        for (ServerPlayer p : List.copyOf(TestServer.server().m_6846_().m_11314_())) {
            if (p.m_36316_().getName().startsWith("t4stop")) p.f_8906_.m_9942_(Component.m_237113_("test over"));
        }
    }

    @Test
    void aDuelWonBySurrenderAndStoppedAtOncePaysOnceAndRatesOnce() {
        ServerPlayer a = TestServer.player("t4stopA");
        ServerPlayer b = TestServer.player("t4stopB");
        // Both get 1000 coins so either side can cover the 1000 stake.
        FCCapabilities.get(a).addCoins(1000);
        FCCapabilities.get(b).addCoins(1000);
        long coinsA = FCCapabilities.get(a).coins(), coinsB = FCCapabilities.get(b).coins();
        TestServer.run("t4stopA> /duel t4stopB own 1000");
        TestServer.run("t4stopB> /duel accept t4stopA");
        // b leaves the duel, which settles it with a as the winner.
        TestServer.run("t4stopB> /duel leave");
        // The start's stop posts ServerStoppingEvent to every handler; only the duels' own is run
        // here, since the other handlers would stop parts of the server the other tests share.
        Duels.onStopping(new ServerStoppingEvent(TestServer.server()));
        // Exactly one payout: settling twice would move 2000 coins instead of 1000.
        assertEquals(coinsA + 1000, FCCapabilities.get(a).coins());
        assertEquals(coinsB - 1000, FCCapabilities.get(b).coins());
        // One settlement moves each rating by 16 from the start value; a second would double that.
        assertEquals(Duels.START_RATING + 16, Duels.rating(a));
        assertEquals(Duels.START_RATING - 16, Duels.rating(b));
        assertNotSame(TestServer.server().m_129880_(Duels.ARENA), a.m_9236_(), "the winner was not sent home");
    }
}
