/*
 * Checks the staff tools by typing commands as ranked players, plain players and the console, then
 * reading who received which line and the Moderation and FishGuard state behind it. Ranks come
 * from Kit.ranked or Kit.op, and a command above a player's rank answers with a hint card as if it
 * did not exist. The tests cover mutes and their effect on chat and whispers, per-rank term caps,
 * automatic mutes after warnings, kicks, bans and refused logins, reports, staff chat, the staff
 * list and hardware bans.
 */
package com.velvarix.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.guard.FishGuard;
import com.velvarix.social.Moderation;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /report, /staff, /mute, /unmute, /warn, /history, /reports, /sc, /modhelp, /kick, /ban, /unban, /fishguard. */
class ModerationCommandsTest {

    @AfterEach
    void leave() {
        Kit.leaveAll();
    }

    @Test
    void muteSilencesChatAndWhispersUntilUnmuted() {
        Kit.ranked("t1modmute1", "helper");
        ServerPlayer loud = TestServer.player("t1modmute2");
        TestServer.player("t1modmute3");

        // The mute reaches the muted player with its reason, and a mute card reaches the other
        // online player; Moderation.muted is non-null while it lasts.
        String mute = TestServer.run("t1modmute1> /mute t1modmute2 30m spam");
        assertTrue(mute.contains("[t1modmute2] mod.velvarix.you_muted[") && mute.contains("spam"), mute);
        assertTrue(mute.contains("[t1modmute3] | mod.velvarix.card.mute  t1modmute2"), mute);
        assertNotNull(Moderation.muted(loud.m_20148_()));

        String chat = TestServer.run("t1modmute2> hello everyone");
        assertTrue(chat.contains("[t1modmute2] mod.velvarix.still_muted["), chat);
        // The muted player's own line comes back as a still-muted notice and reaches nobody else.
        assertFalse(chat.contains("[t1modmute3]"), chat);
        String whisper = TestServer.run("t1modmute2> /msg t1modmute3 psst");
        assertFalse(whisper.contains("[t1modmute3]"), whisper);
        // A whisper to a plain player is dropped, but one to the helper still arrives, so a muted
        // player can still reach staff.
        String toStaff = TestServer.run("t1modmute2> /msg t1modmute1 sorry");
        assertTrue(toStaff.contains("[t1modmute1] chat.velvarix.whisper_from[t1modmute2]: sorry"), toStaff);

        String unmute = TestServer.run("t1modmute1> /unmute t1modmute2");
        assertTrue(unmute.contains("[t1modmute2] mod.velvarix.you_unmuted") && unmute.contains("[t1modmute1] mod.velvarix.done"), unmute);
        assertNull(Moderation.muted(loud.m_20148_()));
        assertTrue(TestServer.run("t1modmute2> hello again").contains("[t1modmute3] "));
        assertTrue(TestServer.run("t1modmute1> /unmute t1modmute2").contains("[t1modmute1] mod.velvarix.not_muted[t1modmute2]"));
    }

    @Test
    void eachStaffLevelHasItsCommandsAndTermCaps() {
        TestServer.player("t1modcap0");
        Kit.ranked("t1modcap1", "helper");
        Kit.ranked("t1modcap2", "moderator");
        TestServer.player("t1modcap9");

        // a player has none of them: the hint card stands in for the unknown command
        assertTrue(TestServer.run("t1modcap0> /mute t1modcap9 10m").contains("[t1modcap0] | hint.velvarix.unknown"));
        assertNull(Moderation.muted(TestServer.player("t1modcap9").m_20148_()));

        // a helper mutes up to an hour and cannot kick
        assertTrue(TestServer.run("t1modcap1> /mute t1modcap9 2h").contains("[t1modcap1] mod.velvarix.too_long["));
        assertTrue(TestServer.run("t1modcap1> /mute t1modcap9 perm").contains("[t1modcap1] mod.velvarix.too_long["));
        String noKick = TestServer.run("t1modcap1> /kick t1modcap9");
        assertTrue(noKick.contains("[t1modcap1] | hint.velvarix.how  /kick t1modcap9") && Kit.online("t1modcap9"), noKick);
        String help1 = TestServer.run("t1modcap1> /modhelp");
        // /modhelp lists only what the caller's rank may use: the helper sees mute but not ban,
        // the moderator sees ban but not the perm entry.
        assertTrue(help1.contains("mod.velvarix.help.mute") && !help1.contains("mod.velvarix.help.ban"), help1);

        // a moderator bans up to a week
        assertTrue(TestServer.run("t1modcap2> /ban t1modcap9 8d").contains("[t1modcap2] mod.velvarix.too_long["));
        String help2 = TestServer.run("t1modcap2> /modhelp");
        assertTrue(help2.contains("mod.velvarix.help.ban") && !help2.contains("mod.velvarix.help.perm"), help2);

        // bad terms get the usage; nobody punishes their equal, their better or themselves
        String bad = TestServer.run("t1modcap2> /mute t1modcap9 soon");
        // An unreadable term gets both the bad_time error naming the text and the usage line.
        assertTrue(bad.contains("[t1modcap2] mod.velvarix.bad_time[soon]") && bad.contains("mod.velvarix.usage.mute"), bad);
        assertTrue(TestServer.run("t1modcap1> /mute t1modcap2 10m").contains("[t1modcap1] mod.velvarix.not_above[t1modcap2]"));
        assertTrue(TestServer.run("t1modcap2> /warn t1modcap2 me").contains("[t1modcap2] mod.velvarix.not_above[t1modcap2]"));
        // An unknown name and a missing term are told apart: the first names the player back, the
        // second gets only the usage.
        assertTrue(TestServer.run("t1modcap2> /mute nobody_here 10m").contains("[t1modcap2] mod.velvarix.no_player[nobody_here]"));
        assertTrue(TestServer.run("t1modcap2> /mute t1modcap9").contains("[t1modcap2] mod.velvarix.usage.mute"));
    }

    @Test
    void threeWarningsInADayMuteAutomatically() {
        Kit.ranked("t1modwarn1", "moderator");
        ServerPlayer p = TestServer.player("t1modwarn2");
        // The first warning tells the player the reason and who warned, and a card shows the count
        // against the limit of 3.
        String first = TestServer.run("t1modwarn1> /warn t1modwarn2 language");
        assertTrue(first.contains("[t1modwarn2] mod.velvarix.you_warned[language, t1modwarn1]"), first);
        assertTrue(first.contains("mod.velvarix.card.warn_count[1, 3]"), first);
        TestServer.run("t1modwarn1> /warn t1modwarn2 language");
        // Two warnings do not mute; the third does, so the history then holds 4 entries, three
        // warnings and the automatic mute marked active.
        assertNull(Moderation.muted(p.m_20148_()));
        String third = TestServer.run("t1modwarn1> /warn t1modwarn2 language");
        assertTrue(third.contains("[t1modwarn2] mod.velvarix.you_muted["), third);
        assertNotNull(Moderation.muted(p.m_20148_()));

        String history = TestServer.run("t1modwarn1> /history t1modwarn2");
        assertTrue(history.contains("[t1modwarn1] mod.velvarix.history_head[t1modwarn2, 4]"), history);
        assertTrue(history.contains("mod.velvarix.kind.warn · language (t1modwarn1)"), history);
        assertTrue(history.contains("mod.velvarix.kind.mute") && history.contains("mod.velvarix.active["), history);
        assertTrue(TestServer.run("t1modwarn1> /history t1modwarn1").contains("mod.velvarix.history_clean"));
    }

    @Test
    void kickDisconnectsAnOnlinePlayer() {
        Kit.ranked("t1modkick1", "moderator");
        TestServer.player("t1modkick2");
        // The kick shows a card to the kicker and takes the target offline; kicking again finds no
        // one online.
        String out = TestServer.run("t1modkick1> /kick t1modkick2 rude");
        assertTrue(out.contains("[t1modkick1] | mod.velvarix.card.kick  t1modkick2"), out);
        assertFalse(Kit.online("t1modkick2"));
        assertTrue(TestServer.run("t1modkick1> /kick t1modkick2").contains("[t1modkick1] mod.velvarix.not_online[t1modkick2]"));
    }

    @Test
    void banRefusesLoginUntilUnbanned() {
        Kit.ranked("t1modban1", "admin");
        TestServer.player("t1modban2");
        String ban = TestServer.run("t1modban1> /ban t1modban2 1d griefing");
        assertTrue(ban.contains("[t1modban1] | mod.velvarix.card.ban  t1modban2"), ban);
        assertFalse(Kit.online("t1modban2"));
        // The ban is looked up by the profile id found through the server by name, since the
        // player is offline by then.
        assertNotNull(Moderation.banned(TestServer.server().m_129927_().m_10996_("t1modban2").orElseThrow().getId()));

        // logging in again is refused, and what the banned player types reaches nobody
        TestServer.player("t1modban3");
        // The banned player's typed line stands for a login attempt: the player stays offline and
        // the text reaches no one else.
        String back = TestServer.run("t1modban2> let me in");
        assertFalse(Kit.online("t1modban2"));
        assertFalse(back.contains("[t1modban3] chat.velvarix"), back);

        String unban = TestServer.run("t1modban1> /unban t1modban2");
        assertTrue(unban.contains("[t1modban1] mod.velvarix.done"), unban);
        // After unban the same kind of line brings the player back online, and a second unban
        // reports not_banned.
        TestServer.run("t1modban2> hi");
        assertTrue(Kit.online("t1modban2"));
        assertTrue(TestServer.run("t1modban1> /unban t1modban2").contains("[t1modban1] mod.velvarix.not_banned[t1modban2]"));

        // an admin's bans have no cap, and the console outranks everyone
        TestServer.run("t1modban1> /ban t1modban2 perm");
        assertFalse(Kit.online("t1modban2"));
        TestServer.run("unban t1modban2");
        TestServer.run("ban t1modban1 1h");
        assertFalse(Kit.online("t1modban1"));
        TestServer.run("unban t1modban1");
    }

    @Test
    void reportsReachStaffAndAreListedForThem() {
        Kit.ranked("t1modrep1", "helper");
        TestServer.player("t1modrep2");
        TestServer.player("t1modrep3");
        String out = TestServer.run("t1modrep2> /report t1modrep3 cheating with a boat");
        // The report reaches online staff with reporter, target and reason, a confirmation reaches
        // the reporter, and the reported player sees nothing.
        assertTrue(out.contains("[t1modrep1] mod.velvarix.report_in[t1modrep2, t1modrep3, cheating with a boat]"), out);
        assertTrue(out.contains("[t1modrep2] mod.velvarix.report_sent"), out);
        assertFalse(out.contains("[t1modrep3] mod.velvarix.report_in"), out);

        // Reporting oneself and reporting without a reason are each refused with their own
        // message.
        assertTrue(TestServer.run("t1modrep2> /report t1modrep2 me").contains("[t1modrep2] mod.velvarix.report_self"));
        assertTrue(TestServer.run("t1modrep2> /report t1modrep3").contains("[t1modrep2] mod.velvarix.usage.report"));
        String list = TestServer.run("t1modrep1> /reports");
        // The helper sees the stored report as reporter · target: reason, while a plain player
        // gets the unknown hint.
        assertTrue(list.contains("[t1modrep1] mod.velvarix.reports_head[") && list.contains("t1modrep2 · t1modrep3: cheating with a boat"), list);
        assertTrue(TestServer.run("t1modrep2> /reports").contains("[t1modrep2] | hint.velvarix.unknown"));
    }

    @Test
    void staffChatAndTheStaffListStayAmongStaff() {
        Kit.ranked("t1modsc1", "moderator");
        Kit.ranked("t1modsc2", "helper");
        TestServer.player("t1modsc3");
        String sc = TestServer.run("t1modsc1> /sc meeting at the dock");
        // Staff chat lines carry a staff tag and the sender's rank; /staffchat is another name for
        // /sc, and the console appears under its own label.
        assertTrue(sc.contains("[t1modsc2] mod.velvarix.staff_tag rank.velvarix.moderator t1modsc1: meeting at the dock"), sc);
        assertFalse(sc.contains("[t1modsc3]"), sc);
        String alias = TestServer.run("t1modsc2> /staffchat ok");
        assertTrue(alias.contains("[t1modsc1] mod.velvarix.staff_tag rank.velvarix.helper t1modsc2: ok"), alias);
        String console = TestServer.run("sc from the console");
        assertTrue(console.contains("[t1modsc1] mod.velvarix.staff_tag Консоль: from the console") && !console.contains("[t1modsc3]"), console);
        assertTrue(TestServer.run("t1modsc3> /sc hi").contains("[t1modsc3] | hint.velvarix.unknown"));

        String staff = TestServer.run("t1modsc3> /staff");
        assertTrue(staff.contains("[t1modsc3] mod.velvarix.staff_head["), staff);
        // /staff is open to a plain player and lists staff by rank, moderator before helper,
        // leaving out plain players.
        assertTrue(staff.indexOf("rank.velvarix.moderator t1modsc1") < staff.indexOf("rank.velvarix.helper t1modsc2"), staff);
        assertFalse(staff.contains(" t1modsc3"), staff);
    }

    @Test
    void fishGuardBansTheHardwareOfAKnownPlayer() {
        Kit.op("t1modfg1");
        ServerPlayer p = TestServer.player("t1modfg2");
        // Without a recorded hardware id there is nothing to ban; FishGuard.onHwid then records
        // one for the player.
        assertTrue(TestServer.run("t1modfg1> /fishguard hwidban t1modfg2").contains("[t1modfg1] guard.velvarix.no_hwid[t1modfg2]"));
        FishGuard.onHwid(p, "hw-t1modfg2");
        String ban = TestServer.run("t1modfg1> /fishguard hwidban t1modfg2");
        assertTrue(ban.contains("[t1modfg1] guard.velvarix.hwid_banned_by[t1modfg2]"), ban);
        assertFalse(Kit.online("t1modfg2"));

        // Logging the name in again with the banned id takes the player straight offline; after
        // hwidunban the same id is let through.
        FishGuard.onHwid(TestServer.player("t1modfg2"), "hw-t1modfg2");
        assertFalse(Kit.online("t1modfg2"), "the same hardware is refused under the name again");
        assertTrue(TestServer.run("t1modfg1> /fishguard hwidunban t1modfg2").contains("[t1modfg1] guard.velvarix.hwid_unbanned_by[t1modfg2]"));
        FishGuard.onHwid(TestServer.player("t1modfg2"), "hw-t1modfg2");
        assertTrue(Kit.online("t1modfg2"));
        // A second unban, a screenshot of an absent player and use by a plain player each get
        // their own refusal.
        assertTrue(TestServer.run("t1modfg1> /fishguard hwidunban t1modfg2").contains("guard.velvarix.not_banned[t1modfg2]"));
        assertTrue(TestServer.run("t1modfg1> /fishguard screenshot nobody_here").contains("guard.velvarix.not_online[nobody_here]"));
        assertTrue(TestServer.run("t1modfg2> /fishguard hwidban t1modfg1").contains("[t1modfg2] | hint.velvarix.unknown"));
    }
}
