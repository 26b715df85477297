/*
 * Drives /fc company as players type it and checks both the reply lines, each tagged with its
 * recipient's name in brackets, and the Company state behind them. The tests cover founding,
 * joining by invite or request, officer and captain roles, leaving and disbanding, and the shared
 * purse. Kit.op and Kit.leaveAll bracket each test, and every player name starts with t1 so
 * leaveAll logs it out.
 */
package com.velvarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /fc company: founding, membership, roles and the common purse. */
class CompanyCommandTest {

    @AfterEach
    void leave() {
        Kit.leaveAll();
    }

    /**
     * The player's company, or null when the player belongs to none, which the assertNull checks
     * rely on.
     */
    private static Company of(ServerPlayer p) {
        return Companies.get(p.f_8924_).of(p);
    }

    @Test
    void foundingCostsCoinsAndNeedsAFreeValidName() {
        ServerPlayer p = TestServer.player("t1cofound1");
        TestServer.player("t1cofound2");
        // Without a name the usage comes back; with a name but too few coins the no_money error
        // comes back and no company is made.
        assertTrue(TestServer.run("t1cofound1> /fc company create").contains("[t1cofound1] mod.velvarix.usage.company_create"));
        assertTrue(TestServer.run("t1cofound1> /fc company create Gulls").contains("[t1cofound1] - company.velvarix.error.no_money"));
        assertNull(of(p));

        // The bad name G! is tried only once the player can afford founding, so its refusal comes
        // from the name alone; the 30500 grant leaves exactly 500 after Gulls is founded.
        TestServer.run("fc admin coins t1cofound1 30500");
        assertTrue(TestServer.run("t1cofound1> /fc company create G!").contains("company.velvarix.error.name_bad"));
        String out = TestServer.run("t1cofound1> /fc company create Gulls");
        assertTrue(out.contains("[t1cofound1] + company.velvarix.created"), out);
        assertEquals("Gulls", of(p).name());
        assertEquals(500L, FCCapabilities.get(p).coins());

        assertTrue(TestServer.run("t1cofound1> /fc company create Terns").contains("company.velvarix.error.already_in"));
        TestServer.run("fc admin coins t1cofound2 30000");
        assertTrue(TestServer.run("t1cofound2> /fc company create Gulls").contains("company.velvarix.error.name_taken"));
        String list = TestServer.run("t1cofound2> /fc company list");
        // The row carries the name and two counts, both 1 for a company holding only its founder.
        assertTrue(list.contains("company.velvarix.list_row[Gulls, 1, 1]"), list);
    }

    @Test
    void membersComeByInviteOrRequestAndTheCaptainManagesThem() {
        ServerPlayer cap = Kit.op("t1comem1");
        ServerPlayer a = TestServer.player("t1comem2");
        ServerPlayer b = TestServer.player("t1comem3");
        TestServer.run("t1comem1> /fc company create Herons");
        Company co = of(cap);
        assertNotNull(co);

        // invite: refused once, then joined
        String invite = TestServer.run("t1comem1> /fc company invite t1comem2");
        assertTrue(invite.contains("[t1comem2] company.velvarix.invited[Herons, t1comem1]"), invite);
        assertTrue(TestServer.run("t1comem2> /fc company refuse Herons").contains("[t1comem2] + company.velvarix.refused"));
        // A refusal uses up the invitation, so a second refuse finds none and the captain must
        // invite again before the join.
        assertTrue(TestServer.run("t1comem2> /fc company refuse Herons").contains("company.velvarix.error.not_invited"));
        TestServer.run("t1comem1> /fc company invite t1comem2");
        assertTrue(TestServer.run("t1comem2> /fc company join Herons").contains("[t1comem2] + company.velvarix.join_ok"));
        assertEquals(co, of(a));

        // request: declined once, then accepted
        String req = TestServer.run("t1comem3> /fc company request Herons");
        // One request yields two lines: a notice to the captain and a confirmation to the
        // requester.
        assertTrue(req.contains("[t1comem1] company.velvarix.request_arrived[t1comem3]")
                && req.contains("[t1comem3] + company.velvarix.request_sent"), req);
        assertTrue(TestServer.run("t1comem1> /fc company decline t1comem3").contains("[t1comem3] company.velvarix.request_declined[Herons]"));
        // Declining removed the request, so accept finds nothing; after the player calls join
        // without an invitation, the captain's accept succeeds.
        assertTrue(TestServer.run("t1comem1> /fc company accept t1comem3").contains("company.velvarix.error.no_such"));
        TestServer.run("t1comem3> /fc company join Herons");
        assertTrue(TestServer.run("t1comem1> /fc company accept t1comem3").contains("[t1comem3] company.velvarix.request_accepted[Herons]"));
        assertEquals(co, of(b));
        String roster = TestServer.run("t1comem1> /fc company roster");
        // The title counts 3 members after both joins, and members are listed with a · prefix.
        assertTrue(roster.contains("company.velvarix.roster_title[Herons, 3, ") && roster.contains("· t1comem3"), roster);

        // roles: only the captain names officers; a plain member may not kick
        assertTrue(TestServer.run("t1comem2> /fc company kick t1comem3").contains("company.velvarix.error.no_rights"));
        assertTrue(TestServer.run("t1comem2> /fc company officer t1comem3").contains("company.velvarix.error.not_captain"));
        assertTrue(TestServer.run("t1comem1> /fc company officer t1comem2").contains("[t1comem1] + company.velvarix.officer_ok"));
        assertTrue(co.manages(a.m_20148_()));
        assertTrue(TestServer.run("t1comem1> /fc company unofficer t1comem2").contains("[t1comem1] + company.velvarix.unofficer_ok"));
        assertTrue(!co.manages(a.m_20148_()));
        String kick = TestServer.run("t1comem1> /fc company kick t1comem3");
        assertTrue(kick.contains("[t1comem3] company.velvarix.you_were_kicked[Herons]"), kick);
        assertNull(of(b));

        // captaincy passes on; the last one out disbands the company
        assertTrue(TestServer.run("t1comem1> /fc company captain t1comem2").contains("[t1comem1] + company.velvarix.captain_ok"));
        assertEquals(a.m_20148_(), co.captain());
        // The former captain may leave once captaincy has passed; the remaining member is told,
        // with the company name in front.
        assertTrue(TestServer.run("t1comem1> /fc company leave").contains("[t1comem2] [Herons] company.velvarix.left[t1comem1]"));
        TestServer.run("t1comem2> /fc company leave");
        // After the last member leaves, the company can no longer be found by name and its former
        // member counts as in none.
        assertNull(Companies.get(cap.f_8924_).byName("Herons"));
        assertTrue(TestServer.run("t1comem2> /fc company roster").contains("company.velvarix.error.not_in"));
    }

    @Test
    void thePurseTakesDepositsAndOnlyTheCaptainPaysOut() {
        ServerPlayer cap = Kit.op("t1copurse1");
        ServerPlayer mate = TestServer.player("t1copurse2");
        TestServer.run("t1copurse1> /fc company create Puffins");
        TestServer.run("t1copurse1> /fc company invite t1copurse2");
        TestServer.run("t1copurse2> /fc company join Puffins");
        Company co = of(cap);
        // The mate gets 300 coins: deposit 400 fails, deposit 200 leaves 100 in the wallet and 200
        // in the coffers.
        TestServer.run("fc admin coins t1copurse2 300");

        assertTrue(TestServer.run("t1copurse2> /fc company deposit 400").contains("company.velvarix.error.broke"));
        String dep = TestServer.run("t1copurse2> /fc company deposit 200");
        assertTrue(dep.contains("[t1copurse2] + company.velvarix.deposit_ok"), dep);
        assertEquals(100L, FCCapabilities.get(mate).coins());
        assertEquals(200L, co.coffers());

        assertTrue(TestServer.run("t1copurse2> /fc company withdraw 10").contains("company.velvarix.error.withdraw_rights"));
        // With 200 in the coffers, withdrawing 500 fails and 50 succeeds, leaving 150; paying 30
        // to the mate then leaves 120 and raises the mate's 100 to 130.
        assertTrue(TestServer.run("t1copurse1> /fc company withdraw 500").contains("company.velvarix.error.coffers"));
        assertTrue(TestServer.run("t1copurse1> /fc company withdraw 50").contains("[t1copurse1] + company.velvarix.withdraw_ok"));
        assertEquals(50L, FCCapabilities.get(cap).coins());
        assertTrue(TestServer.run("t1copurse1> /fc company pay t1copurse2 30").contains("[t1copurse1] + company.velvarix.pay_ok"));
        assertEquals(130L, FCCapabilities.get(mate).coins());
        assertEquals(120L, co.coffers());

        assertTrue(TestServer.run("t1copurse1> /fc company tax 5").contains("[t1copurse1] + company.velvarix.tax_ok"));
        // The tax is still 5 after the member's refused attempt, so a refusal leaves the setting
        // unchanged.
        assertEquals(5, co.taxPercent());
        assertTrue(TestServer.run("t1copurse2> /fc company tax 3").contains("company.velvarix.error.not_captain"));
        assertEquals(5, co.taxPercent());
        assertTrue(TestServer.run("t1copurse1> /fc company buff nosuch").contains("company.velvarix.error.no_such"));
        // With 120 in the coffers, the luck buff and the ship upgrade are both refused for lack of
        // funds, while an unknown buff name gets no_such.
        assertTrue(TestServer.run("t1copurse1> /fc company buff luck").contains("company.velvarix.error.coffers"));
        assertTrue(TestServer.run("t1copurse1> /fc company ship upgrade").contains("[t1copurse1] clanship.velvarix.no_coffers"));
    }

    @Test
    void aPlayerOutsideACompanyIsToldSo() {
        TestServer.player("t1cono1");
        // Each subcommand here needs membership, and some carry arguments that are invalid too, so
        // the not_in answer shows that membership is checked first.
        for (String sub : new String[] {"roster", "leave", "deposit 5", "tax 1", "kick x", "accept x"}) {
            String out = TestServer.run("t1cono1> /fc company " + sub);
            assertTrue(out.contains("[t1cono1] - company.velvarix.error.not_in"), sub + ": " + out);
        }
        assertTrue(TestServer.run("t1cono1> /fc company voyage start").contains("[t1cono1] voyage.velvarix.no_clan"));
        assertTrue(TestServer.run("t1cono1> /fc company join Nowhere").contains("company.velvarix.error.no_such"));
    }
}
