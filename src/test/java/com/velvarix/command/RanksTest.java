/*
 * Checks where a player's rank comes from through Ranks.of, where it shows in chat and whispers,
 * and the separate moderation level from Moderation.level. To relog, a test drops the player's
 * connection and calls TestServer.player again with the same name; the new player object then has
 * to get its rank back from what was stored.
 */
package com.velvarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.social.Moderation;
import com.velvarix.social.Rank;
import com.velvarix.social.Ranks;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Ranks: where a player's rank comes from, that it lasts, and where it shows. */
class RanksTest {

    @AfterEach
    void leave() {
        Kit.leaveAll();
    }

    @Test
    void aGrantedRankShowsInChatAndSurvivesARelog() {
        ServerPlayer p = Kit.ranked("t1rank1", "moderator");
        TestServer.player("t1rank9");
        String chat = TestServer.run("t1rank1> hello harbour");
        // Chat is read from another player's side; the short rank key comes before the sender's
        // name.
        assertTrue(chat.contains("[t1rank9] ") && chat.contains("rank.velvarix.moderator.short t1rank1: hello harbour"), chat);

        p.f_8906_.m_9942_(Component.m_237113_("relog"));
        ServerPlayer again = TestServer.player("t1rank1");
        // The new player object after the relog has both the rank and the matching moderation
        // level.
        assertEquals(Rank.MODERATOR, Ranks.of(again));
        assertEquals(Moderation.MODERATOR, Moderation.level(again));
    }

    @Test
    void opsCountAsOwnersUnlessARankIsGrantedAndTheirLevelStays() {
        ServerPlayer p = Kit.op("t1rank2");
        // An op who has not been granted a rank resolves to OWNER.
        assertEquals(Rank.OWNER, Ranks.of(p));
        Kit.ranked("t1rank2", "media");
        assertEquals(Rank.MEDIA, Ranks.of(p));
        // A granted rank takes OWNER's place as the rank, but the moderation level is still OWNER.
        assertEquals(Moderation.OWNER, Moderation.level(p));
        TestServer.server().m_6846_().m_11307_().m_11393_(p.m_36316_());
        // After this change to the server's player list the level reads 0, so the media rank alone
        // brings no moderation level.
        assertEquals(0, Moderation.level(p));
    }

    @Test
    void aFishPassHolderShowsThePassBadgeNotARank() {
        ServerPlayer p = TestServer.player("t1rank3");
        TestServer.run("fc admin fishpass grant t1rank3 2");
        assertEquals(Rank.FISHPASS, Ranks.of(p));
        // The pass counts as the player's rank, but Ranks.shown gives PLAYER, and the pass appears
        // only as a bracketed badge before the name in whispers.
        assertEquals(Rank.PLAYER, Ranks.shown(p));
        TestServer.player("t1rank4");
        String msg = TestServer.run("t1rank4> /msg t1rank3 nice pass");
        assertTrue(msg.contains("[t1rank4] chat.velvarix.whisper_to[[rank.velvarix.fishpass] t1rank3]"), msg);
        TestServer.run("fc admin fishpass revoke t1rank3");
        // Revoking the pass puts the rank back to PLAYER.
        assertEquals(Rank.PLAYER, Ranks.of(p));
    }
}
