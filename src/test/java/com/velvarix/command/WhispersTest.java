/*
 * Sends whispers among three players and checks who receives what in the captured output: the
 * sender sees whisper_to, the receiver sees whisper_from, and a third player sees nothing. /r and
 * /reply go to the most recent whisper partner, and once that partner logs out there is nobody to
 * answer.
 */
package com.velvarix.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /msg with its aliases, and /r (/reply) answering whoever whispered last. */
class WhispersTest {

    @AfterEach
    void leave() {
        Kit.leaveAll();
    }

    @Test
    void msgAndEachAliasWhisperToOnePlayerOnly() {
        TestServer.player("t1wa");
        TestServer.player("t1wb");
        TestServer.player("t1wc");
        // Nine command names are tried in turn with the same text, so every alias has to lead to
        // the same whisper.
        for (String alias : new String[] {"msg", "w", "tell", "m", "pm", "dm", "whisper", "message", "t"}) {
            String out = TestServer.run("t1wa> /" + alias + " t1wb meet at the pier");
            assertTrue(out.contains("[t1wa] chat.velvarix.whisper_to[t1wb]: meet at the pier"), alias + ": " + out);
            assertTrue(out.contains("[t1wb] chat.velvarix.whisper_from[t1wa]: meet at the pier"), alias + ": " + out);
            assertFalse(out.contains("[t1wc]"), alias + ": " + out);
        }
    }

    @Test
    void replyAnswersTheLastPartner() {
        TestServer.player("t1wf");
        TestServer.player("t1wg");
        TestServer.player("t1wh");
        // Before any whisper there is no partner, so /r is refused.
        assertTrue(TestServer.run("t1wf> /r anyone?").contains("[t1wf] chat.velvarix.nobody_to_reply"));

        TestServer.run("t1wf> /msg t1wg hi");
        // t1wg answers without naming anyone, and the reply reaches t1wf, who whispered to it.
        String back = TestServer.run("t1wg> /r hi yourself");
        assertTrue(back.contains("[t1wf] chat.velvarix.whisper_from[t1wg]: hi yourself"), back);
        // a newer whisper from someone else takes over the reply target
        TestServer.run("t1wh> /w t1wf psst");
        String answer = TestServer.run("t1wf> /reply who is this");
        assertTrue(answer.contains("[t1wh] chat.velvarix.whisper_from[t1wf]: who is this"), answer);
        assertFalse(answer.contains("[t1wg]"), answer);

        // the partner logging out leaves nobody to answer
        TestServer.server().m_6846_().m_11255_("t1wh").f_8906_.m_9942_(net.minecraft.network.chat.Component.m_237113_("bye"));
        assertTrue(TestServer.run("t1wf> /r still there?").contains("[t1wf] chat.velvarix.nobody_to_reply"));
    }

    @Test
    void badWhispersAreRefused() {
        TestServer.player("t1wi");
        String usage = TestServer.run("t1wi> /msg");
        assertTrue(usage.contains("[t1wi] mod.velvarix.usage.msg"), usage);
        // Whispering to oneself is refused.
        assertTrue(TestServer.run("t1wi> /msg t1wi hello me").contains("[t1wi] chat.velvarix.whisper_self"));
        String nobody = TestServer.run("t1wi> /msg t1nobody hello");
        // An unknown name gets a reply to the sender only and sends no whisper; the wording of
        // that reply is not pinned.
        assertTrue(nobody.startsWith("[t1wi] ") && !nobody.contains("whisper_to"), nobody);
    }
}
