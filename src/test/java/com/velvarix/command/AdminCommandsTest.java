/*
 * Drives /fc admin through TestServer.run. It takes a console line, or a line prefixed with a
 * player's name and ">" to run it as that player, and returns the text sent back, with "[name]"
 * marking messages to a player. Each test checks both the reply (translation keys, or English and
 * Russian literals) and the state the command changed: inventory, ranks, capabilities, cosmetics,
 * spawn points, backup files. Kit.leaveAll() runs after each test.
 */
package com.velvarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.corpse.CorpseEntity;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.economy.Premium;
import com.velvarix.entity.tide.TideWardenEntity;
import com.velvarix.fish.FishStack;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.item.RodTier;
import com.velvarix.premium.FishPass;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.MobSpawns;
import com.velvarix.server.ServerOps;
import com.velvarix.server.SurvivalRules;
import com.velvarix.ship.ShipUpgrade;
import com.velvarix.skills.Skills;
import com.velvarix.social.Rank;
import com.velvarix.social.Ranks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /fc admin: what an operator or the console hands out, sets and places. */
class AdminCommandsTest {

    @AfterEach
    void leave() {
        Kit.leaveAll();
    }

    /**
     * Counts matching stacks, not items, in one inventory list, so a stack of several fish still
     * counts as 1.
     */
    private static long count(ServerPlayer p, java.util.function.Predicate<ItemStack> which) {
        return p.m_150109_().f_35974_.stream().filter(which).count();
    }

    @Test
    void consoleOpLetsThePlayerRunAdminAndDeopTakesItBack() {
        TestServer.player("t1adop");
        // The same player line is refused after deop, so the operator status set from the console
        // is the only thing deciding access.
        assertTrue(TestServer.run("op t1adop").contains("Made t1adop a server operator"));
        String status = TestServer.run("t1adop> /fc admin status");
        assertTrue(status.contains("[t1adop] TPS"), status);
        assertTrue(TestServer.run("deop t1adop").contains("Made t1adop no longer a server operator"));
        String refused = TestServer.run("t1adop> /fc admin status");
        assertFalse(refused.contains("TPS"), refused);
        // A refused admin command gives the player the command hint card, the same card
        // CommandHintsTest checks, instead of running.
        assertTrue(refused.contains("[t1adop] | hint.velvarix.how"), refused);
    }

    @Test
    void rankIsGrantedAndToldToThePlayer() {
        ServerPlayer p = TestServer.player("t1adrank");
        String out = TestServer.run("fc admin rank t1adrank media");
        // The reply carries both the console's confirmation and the player's message, with the
        // rank given as its translation key.
        assertTrue(out.contains("t1adrank -> media"), out);
        assertTrue(out.contains("[t1adrank] message.velvarix.rank_set[rank.velvarix.media]"), out);
        assertEquals(Rank.MEDIA, Ranks.of(p));
        // Resets the rank so the player is not left as media for anything that reads it later.
        TestServer.run("fc admin rank t1adrank player");
        assertEquals(Rank.PLAYER, Ranks.of(p));
    }

    @Test
    void pearlsAndTheMoneyReports() {
        ServerPlayer p = TestServer.player("t1adpearl");
        String out = TestServer.run("fc admin pearls t1adpearl 40");
        assertTrue(out.contains("[t1adpearl] message.velvarix.pearls_granted[40]"), out);
        assertEquals(40L, Kit.pearls(p, 40));
        TestServer.run("fc admin coins t1adpearl 70");
        // Only checks that the per-player report names the player and that the economy report has
        // its TOTAL COST line, not any sums.
        assertTrue(TestServer.run("fc admin money t1adpearl").contains("t1adpearl"));
        assertTrue(TestServer.run("fc admin economy").contains("TOTAL COST"));
    }

    @Test
    void fishRodAndNextCatchAreHandedOut() {
        ServerPlayer p = TestServer.player("t1adfish");
        assertTrue(TestServer.run("fc admin fish t1adfish velvarix:cod 3.5").contains("Выдана cod 3.5 кг игроку t1adfish"));
        // Exactly one stack must be cod and weigh within 0.01 of 3.5; 3.495 would pass, while 3.48
        // (off by 0.02) would not.
        assertEquals(1, count(p, s -> FishStack.isFish(s) && new ResourceLocation("velvarix", "cod").equals(FishStack.speciesId(s))
                && Math.abs(FishStack.weight(s) - 3.5f) < 0.01f));
        assertTrue(TestServer.run("fc admin fish t1adfish velvarix:nosuch").contains("Нет такого вида: velvarix:nosuch"));

        // The rod item is looked up by RodTier, and the count below compares items by identity.
        var iron = FCItems.RODS.get(RodTier.IRON).get();
        assertTrue(TestServer.run("fc admin rod t1adfish iron").contains("Gave a rod to t1adfish"));
        assertEquals(1, count(p, s -> s.m_41720_() == iron));
        assertTrue(TestServer.run("fc admin rod t1adfish golden").contains("Unknown rod tier: golden"));

        // The weight 2 comes back formatted as 2.0; a fourth argument names a mutation, and an
        // unknown mutation or species is reported instead of set.
        assertTrue(TestServer.run("fc admin nextcatch t1adfish velvarix:cod 2").contains("Следующая поклёвка t1adfish: cod 2.0 кг"));
        assertTrue(TestServer.run("fc admin nextcatch t1adfish velvarix:cod 2 nosuch").contains("Нет такой мутации: nosuch"));
        assertTrue(TestServer.run("fc admin nextcatch t1adfish velvarix:nosuch").contains("Нет такого вида"));
    }

    @Test
    void progressIsSetByHand() {
        ServerPlayer p = TestServer.player("t1adprog");
        PlayerProgress progress = FCCapabilities.get(p);
        TestServer.run("fc admin unlock t1adprog velvarix:kelp_reef");
        assertTrue(progress.unlocked().contains(new ResourceLocation("velvarix", "kelp_reef")));
        assertTrue(TestServer.run("fc admin unlock t1adprog velvarix:nowhere").contains("Unknown location: velvarix:nowhere"));

        TestServer.run("fc admin hull t1adprog 3");
        assertEquals(3, progress.ship().tier(ShipUpgrade.HULL));
        TestServer.run("fc admin island t1adprog aquarium 2");
        assertEquals(2, progress.islandLevel(IslandUpgrade.AQUARIUM));
        assertTrue(TestServer.run("fc admin island t1adprog moat 2").contains("Unknown island upgrade: moat"));

        TestServer.run("fc admin course skip t1adprog");
        assertTrue(progress.guideNote("velvarix-course.txt").contains("reached=99"));
        // Read before the grant so only the difference of 25 is checked, whatever xp the player
        // already had.
        long xp = Skills.of(p).xp;
        TestServer.run("fc admin skillxp t1adprog 25");
        assertEquals(xp + 25, Skills.of(p).xp);
        assertTrue(TestServer.run("fc admin pass xp t1adprog 5").contains("Battle pass xp given to t1adprog"));

        // The player must start without an island so that newisland is shown to create one.
        assertFalse(progress.hasIsland());
        assertTrue(TestServer.run("fc admin newisland t1adprog").contains("Новый остров: "));
        assertTrue(FCCapabilities.get(p).hasIsland());
    }

    @Test
    void aPlayersBackupHoldsTheOnlinePlayersData() throws Exception {
        ServerPlayer p = TestServer.player("t1adbackup");
        assertTrue(TestServer.run("fc admin backup players").contains("Бэкап «игроки и их острова»"));
        // Backups run in the background: polls ServerOps.busy() up to 1000 times, ticking and
        // sleeping 10 ms each, so about 10 s of sleep at most, then checks whatever lastBackup()
        // names.
        for (int i = 0; i < 1000 && ServerOps.busy(); i++) {
            TestServer.tick(1);
            Thread.sleep(10);
        }
        Path zip = Path.of("backups", ServerOps.lastBackup());
        try (ZipFile backup = new ZipFile(zip.toFile())) {
            // The player's data must be in the zip as world/playerdata/<uuid>.dat.
            assertNotNull(backup.getEntry("world/playerdata/" + p.m_20148_() + ".dat"));
        } finally {
            // The zip is deleted even when the entry is missing, so no backup files are left
            // behind.
            Files.deleteIfExists(zip);
        }
    }

    @Test
    void fishPassIsGrantedShownAndRevoked() {
        ServerPlayer p = TestServer.player("t1adpass");
        assertTrue(TestServer.run("fc admin fishpass status t1adpass").contains("command.velvarix.fishpass_none"));
        // The grant both makes the pass active and sets the FISHPASS rank; status changes from the
        // none key to an until key.
        String grant = TestServer.run("fc admin fishpass grant t1adpass 3");
        assertTrue(grant.contains("[t1adpass] message.velvarix.fishpass_bought["), grant);
        assertTrue(FishPass.active(p.m_20148_()));
        assertEquals(Rank.FISHPASS, Ranks.of(p));
        assertTrue(TestServer.run("fc admin fishpass status t1adpass").contains("command.velvarix.fishpass_until["));
        TestServer.run("fc admin fishpass revoke t1adpass");
        assertFalse(FishPass.active(p.m_20148_()));
    }

    @Test
    void looksArePutOnThePlayer() {
        ServerPlayer p = TestServer.player("t1adlook");
        // A grant also puts the item on, in the slot its catalogue entry names; granting it again
        // only reports it as already owned.
        assertTrue(TestServer.run("fc admin cosmetic t1adlook beanie").contains("Выдано: beanie · t1adlook"));
        assertTrue(Wardrobe.owns(p.m_20148_(), "beanie"));
        assertEquals("beanie", Wardrobe.appearance(p.m_20148_()).worn(Catalogue.get("beanie").slot()));
        assertTrue(TestServer.run("fc admin cosmetic t1adlook beanie").contains("Уже было: beanie"));
        assertTrue(TestServer.run("fc admin cosmetic t1adlook crown_of_nothing").contains("Нет такой вещи"));

        // A pet grant sets both the worn pet in the appearance and ownership in the player's
        // capability.
        TestServer.run("fc admin pet t1adlook gull");
        assertEquals(com.velvarix.cosmetic.PetType.byId("gull"), Wardrobe.appearance(p.m_20148_()).pet());
        assertTrue(FCCapabilities.get(p).hasPet(com.velvarix.cosmetic.PetType.byId("gull")));
        // "none" clears the worn pet to null, while an id that exists but is not offered, such as
        // dragonfly, is refused as unavailable.
        assertTrue(TestServer.run("fc admin pet t1adlook none").contains("[t1adlook] message.velvarix.pet_bought[message.velvarix.pet_none]"));
        assertEquals(null, Wardrobe.appearance(p.m_20148_()).pet());
        assertTrue(TestServer.run("fc admin pet t1adlook dragonfly").contains("message.velvarix.pet_unavailable"));

        // The eight-digit value 1FF2C75C is expected to come back as 0xF2C75C, its last six hex
        // digits, so the top byte is not kept in the colour.
        TestServer.run("fc admin prefix t1adlook \"Cap\" 1FF2C75C");
        assertEquals("Cap", Wardrobe.appearance(p.m_20148_()).prefix());
        assertEquals(0xF2C75C, Wardrobe.appearance(p.m_20148_()).prefixColor());
        // A prefix of "-" clears it to an empty string rather than setting it to a dash.
        TestServer.run("fc admin prefix t1adlook \"-\" ff0000");
        assertEquals("", Wardrobe.appearance(p.m_20148_()).prefix());
    }

    @Test
    void harbourToolsWorkWhereTheOperatorStands() {
        ServerPlayer op = Kit.op("t1adharb");
        op.m_6021_(-20.5, 65, -4.5);
        // Adds a spawn point with 2 creatures, radius 5 and tier 3 at the operator's position, set
        // a line earlier; the same three numbers identify it in list and removal.
        String add = TestServer.run("t1adharb> /fc admin mobs add 2 5 3");
        assertTrue(add.contains("2 тварей, радиус 5, тир 3"), add);
        MobSpawns spawns = MobSpawns.get(op.m_284548_());
        assertTrue(spawns.points().stream().anyMatch(pt -> pt.count() == 2 && pt.radius() == 5 && pt.tier() == 3));
        assertTrue(TestServer.run("t1adharb> /fc admin mobs list").contains("тварей 2, радиус 5, тир 3"));
        assertTrue(TestServer.run("t1adharb> /fc admin mobs remove").contains("убрана вместе с тварями"));
        assertFalse(spawns.points().stream().anyMatch(pt -> pt.count() == 2 && pt.radius() == 5 && pt.tier() == 3));
        // With the point gone, a second remove finds nothing within 8 blocks and says so.
        assertTrue(TestServer.run("t1adharb> /fc admin mobs remove").contains("В 8 блоках нет точки спавна."));
        assertTrue(TestServer.run("t1adharb> /fc admin mobs clear").contains("Убрано точек спавна:"));

        assertTrue(TestServer.run("t1adharb> /fc admin place sheep").contains("Овечка переставлена сюда."));
        assertTrue(TestServer.run("t1adharb> /fc admin place sheep reset").contains("Овечка вернулась на место по умолчанию."));
        assertTrue(TestServer.run("t1adharb> /fc admin hunt where").contains("  1: "));
        assertTrue(TestServer.run("t1adharb> /fc admin npcs list").contains("Квестовых жителей: "));
        assertTrue(TestServer.run("t1adharb> /fc admin npcs story nobody").contains("Нет такого жителя"));

        String find = TestServer.run("t1adharb> /fc admin find minecraft:chest");
        // The next assertion reads a block at the operator's position afterwards, so find is
        // expected to have moved the operator to the chest it found.
        assertTrue(find.contains("Ближайший блок: "), find);
        assertEquals("minecraft:chest", net.minecraft.core.registries.BuiltInRegistries.f_256975_
                .m_7981_(op.m_9236_().m_8055_(op.m_20183_().m_7495_()).m_60734_()).toString());

        // these need the harbour: elsewhere they refuse
        TestServer.run("fc admin newisland t1adharb");
        // The spawn point's creatures may have struck the operator before it was removed.
        SurvivalRules.forget(op);
        // After /fc home and 70 ticks the operator is expected to be off the harbour, so each of
        // the next three commands must refuse.
        TestServer.run("t1adharb> /fc home");
        Kit.ticks(70);
        assertTrue(TestServer.run("t1adharb> /fc admin place crates").contains("Это работает только в гавани"));
        assertTrue(TestServer.run("t1adharb> /fc admin place enchant").contains("Это работает только в гавани"));
        assertTrue(TestServer.run("t1adharb> /fc admin trial").contains("Встань на сюжетный остров"));
    }

    @Test
    void fightMarksCannonsAndTheSeaAreSetOnTheOperator() {
        ServerPlayer op = Kit.op("t1adsea");
        // Each setting is checked on the operator's own state: the combat flag in SurvivalRules
        // and the cannon count in the ship progress.
        TestServer.run("t1adsea> /fc admin pvp tag");
        assertTrue(SurvivalRules.inCombat(op));
        TestServer.run("t1adsea> /fc admin pvp clear");
        assertFalse(SurvivalRules.inCombat(op));
        TestServer.run("t1adsea> /fc admin guns 3");
        assertEquals(3, FCCapabilities.get(op).ship().cannons());

        // An unknown island name gets back the list of islands instead of a teleport.
        assertTrue(TestServer.run("t1adsea> /fc admin sea tp atlantis").contains("Острова: ["));
        TestServer.run("t1adsea> /fc admin sea tp gallows");
        assertEquals(com.velvarix.sea.OpenSea.level(op.f_8924_), op.m_9236_());
        assertTrue(TestServer.run("t1adsea> /fc admin sea drop atlantis").contains("Нет такого острова: atlantis"));
        String sample = TestServer.run("t1adsea> /fc admin corpse sample");
        assertTrue(sample.contains("Пробное тело на "), sample);
        assertTrue(TestServer.run("t1adsea> /fc admin tide warden").contains("Прилив: warden у "));

        // what it set down at sea goes again: the warden, and the body cleared as an operator does (sneaking in creative)
        ServerLevel sea = op.m_284548_();
        // Cleanup only: wardens within 16 blocks of the operator are removed, and nothing is
        // asserted about them.
        sea.m_45976_(TideWardenEntity.class, op.m_20191_().m_82400_(16)).forEach(TideWardenEntity::m_146870_);
        op.m_143403_(GameType.CREATIVE);
        op.m_20260_(true);
        // Each body within 16 blocks is hit for 1 with damage from the operator; nothing checks
        // the result.
        sea.m_45976_(CorpseEntity.class, op.m_20191_().m_82400_(16)).forEach(c -> c.m_6469_(op.m_269291_().m_269075_(op), 1f));
    }

    @Test
    void serverReportsAndListsAnswerTheConsole() {
        assertTrue(TestServer.run("fc admin lag").contains("TPS"));
        assertTrue(TestServer.run("fc admin status").contains("База: открыта"));
        assertTrue(TestServer.run("fc admin isles info home_shoals 0").contains("velvarix:home_shoals: якорь "));
        assertTrue(TestServer.run("fc admin isles info atlantis 0").contains("Нет такой зоны"));
        assertTrue(TestServer.run("fc admin text reload").contains("Тексты перечитаны"));
        // The name is added and then removed, so the whitelist ends as it started.
        TestServer.run("fc admin whitelist add t1zed");
        assertTrue(TestServer.run("fc admin whitelist list").contains("t1zed"));
        TestServer.run("fc admin whitelist remove t1zed");
        assertFalse(TestServer.run("fc admin whitelist list").contains("t1zed"));
        // what needs a player standing somewhere is refused to the console
        assertTrue(TestServer.run("fc admin mobs list").contains("A player is required to run this command here"));
    }
}
