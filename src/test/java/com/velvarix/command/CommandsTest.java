/*
 * Exercises the top-level /fc commands as a player or the console types them: the daily reward,
 * the hint for an unknown subcommand and the coin grant. Balances are read from FCCapabilities
 * before and after, so only each command's own change is measured.
 */
package com.velvarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.capability.FCCapabilities;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CommandsTest {

    /**
     * Logs out whichever of this class's three players is still online; none of these names starts
     * with t1, so Kit.leaveAll would not reach them.
     */
    @AfterEach
    void leave() {
        for (String name : List.of("daily1", "lost1", "rich1")) {
            ServerPlayer p = TestServer.server().m_6846_().m_11255_(name);
            if (p != null) p.f_8906_.m_9942_(Component.m_237113_("test over"));
        }
    }

    @Test
    void dailyRewardPaysOncePerDay() {
        ServerPlayer p = TestServer.player("daily1");
        long before = FCCapabilities.get(p).coins();
        String first = TestServer.run("daily1> /fc daily");
        assertTrue(first.contains("[daily1] daily.velvarix.claimed"), first);
        // The reward is measured rather than fixed, so only its being positive is checked.
        long paid = FCCapabilities.get(p).coins() - before;
        assertTrue(paid > 0, "coins paid: " + paid);

        String again = TestServer.run("daily1> /fc daily");
        assertTrue(again.startsWith("[daily1] ") && !again.contains("daily.velvarix.claimed"), again);
        assertEquals(before + paid, FCCapabilities.get(p).coins());
    }

    @Test
    void unknownSubcommandShowsTheHintsToThePlayer() {
        TestServer.player("lost1");
        String out = TestServer.run("lost1> /fc nosuch");
        assertTrue(out.contains("[lost1] ") && out.contains("/fc daily"), out);
    }

    @Test
    void consoleGivesCoinsWithItsPermissionAndAPlayerMayNot() {
        ServerPlayer p = TestServer.player("rich1");
        long before = FCCapabilities.get(p).coins();
        String out = TestServer.run("fc admin coins rich1 50");
        assertTrue(out.contains("50"), out);
        assertEquals(before + 50, FCCapabilities.get(p).coins());

        // The same grant typed by the player must change nothing: the balance stays at before plus
        // the console's 50.
        TestServer.run("rich1> /fc admin coins rich1 50");
        assertEquals(before + 50, FCCapabilities.get(p).coins());
    }
}
