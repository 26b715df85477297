/*
 * Checks what a player sees in place of an unknown or incomplete command: a hint card whose reply
 * starts with "[name] | " and uses the key hint.velvarix.unknown or hint.velvarix.how. An alias
 * leads to the usage of the command it stands for, and a staff command is hinted only to a player
 * with a staff rank. The console keeps the game's own error.
 */
package com.velvarix.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The hint card a player gets instead of an unknown or incomplete command. */
class CommandHintsTest {

    @AfterEach
    void leave() {
        Kit.leaveAll();
    }

    @Test
    void anUnknownCommandGetsTheGeneralTip() {
        TestServer.player("t1hint1");
        // The card repeats the whole line the player typed, arguments included, after the key.
        String out = TestServer.run("t1hint1> /t1nosuch thing");
        assertTrue(out.contains("[t1hint1] | hint.velvarix.unknown  /t1nosuch thing"), out);
        assertTrue(out.contains("hint.velvarix.unknown_tip"), out);
        // the console keeps the game's own error
        assertTrue(TestServer.run("t1nosuch").contains("Unknown or incomplete command"));
    }

    @Test
    void aliasesLeadToTheCommandTheyStandFor() {
        TestServer.player("t1hint2");
        String w = TestServer.run("t1hint2> /w");
        // /w and /reply resolve to the usage of /msg and /r, and /velvarix to the /fc command
        // list.
        assertTrue(w.contains("[t1hint2] | hint.velvarix.how  /w") && w.contains("/msg <ник> <текст>"), w);
        String reply = TestServer.run("t1hint2> /reply");
        assertTrue(reply.contains("/r <текст> · hint.velvarix.cmd.reply"), reply);
        String fc = TestServer.run("t1hint2> /velvarix");
        assertTrue(fc.contains("/fc home · admin.velvarix.cmd.2"), fc);
    }

    @Test
    void staffCommandsAreHintedToStaffOnly() {
        TestServer.player("t1hint3");
        // Kit.ranked gives the second player the helper rank, so the same /staffchat line gets the
        // general unknown card for a plain player and the /sc usage for staff.
        Kit.ranked("t1hint4", "helper");
        String player = TestServer.run("t1hint3> /staffchat");
        assertTrue(player.contains("[t1hint3] | hint.velvarix.unknown"), player);
        assertFalse(player.contains("/sc <текст>"), player);
        String staff = TestServer.run("t1hint4> /staffchat");
        assertTrue(staff.contains("[t1hint4] | hint.velvarix.how") && staff.contains("/sc <текст> · hint.velvarix.cmd.sc"), staff);
    }
}
