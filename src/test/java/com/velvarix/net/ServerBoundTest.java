/*
 * Sends server-bound messages through the channel's own deliver path with ChannelTap.fromClient
 * and checks their effect on the game. The effects checked include coins, inventory, open menus,
 * capabilities and the client-bound replies that ChannelTap.watch captures. Effects that show only
 * as player messages are checked through printed, which captures System.out and matches
 * translation keys in the form "[name] key[args]". Each test uses its own player name starting
 * with net, so ChannelTap.leave can log them out after each test. TestServer.tick advances the
 * server where an effect comes on a later tick.
 */
package com.velvarix.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import com.velvarix.TestServer;
import com.velvarix.block.DecorBlock;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.combat.DeathTracker;
import com.velvarix.combat.Parry;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.CosmeticDef;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.ShipEntity;
import com.velvarix.economy.Store;
import com.velvarix.fish.FishRoller;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.Rarity;
import com.velvarix.fishing.FishingManager;
import com.velvarix.inventory.PouchMenu;
import com.velvarix.item.RodTier;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.menu.CargoMenu;
import com.velvarix.location.Holograms;
import com.velvarix.net.c2s.C2SAdmin;
import com.velvarix.net.c2s.C2SAppearance;
import com.velvarix.net.c2s.C2SBuyCosmetic;
import com.velvarix.net.c2s.C2SBuyOffer;
import com.velvarix.net.c2s.C2SClaimContract;
import com.velvarix.net.c2s.C2SCourseDone;
import com.velvarix.net.c2s.C2SDecorScale;
import com.velvarix.net.c2s.C2SExpeditionCraft;
import com.velvarix.net.c2s.C2SFishingHit;
import com.velvarix.net.c2s.C2SFishingInput;
import com.velvarix.net.c2s.C2SGuardReport;
import com.velvarix.net.c2s.C2SHarbourWork;
import com.velvarix.net.c2s.C2SHologramEdit;
import com.velvarix.net.c2s.C2SMapRequest;
import com.velvarix.net.c2s.C2SOpenCargo;
import com.velvarix.net.c2s.C2SOpenPouch;
import com.velvarix.net.c2s.C2SParry;
import com.velvarix.net.c2s.C2SRespawnAt;
import com.velvarix.net.c2s.C2SSealChallenge;
import com.velvarix.net.c2s.C2STablet;
import com.velvarix.net.c2s.C2STravel;
import com.velvarix.net.s2c.S2CAdminData;
import com.velvarix.net.s2c.S2CAppearance;
import com.velvarix.net.s2c.S2CFishingState;
import com.velvarix.net.s2c.S2CMapPart;
import com.velvarix.net.s2c.S2CParry;
import com.velvarix.net.s2c.S2CSeal;
import com.velvarix.net.s2c.S2CStory;
import com.velvarix.net.s2c.S2CSuccess;
import com.velvarix.net.s2c.S2CTabletData;
import com.velvarix.progression.Contract;
import com.velvarix.progression.ContractTracker;
import com.velvarix.registry.FCEntities;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.HarbourWork;
import com.velvarix.saga.Occupation;
import com.velvarix.saga.Threat;
import com.velvarix.sea.OpenSea;
import com.velvarix.security.Seal;
import com.velvarix.ship.IslandOrder;
import com.velvarix.ship.ShipManager;
import com.velvarix.ship.ShipUpgrade;
import com.velvarix.tackle.RodStats;
import com.velvarix.world.Seabed;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each server-bound packet, sent from a logged-in player through the channel, reaches its server method. */
class ServerBoundTest {

    /** What was printed (players' messages as {@code [name] text}) while the action ran. */
    static String printed(Runnable action) {
        // The previous stream is kept both to restore it afterwards and to pass every captured
        // write through to it.
        PrintStream before = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each byte-array write goes to the capture buffer and also to the previous stream, so the
        // output still shows in the test log.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                before.write(b, off, len);
            }
        });
        try {
            action.run();
        } finally {
            // Flushing before restoring pushes any buffered text into the capture. Restoring in
            // finally puts System.out back even when the action throws.
            System.out.flush();
            System.setOut(before);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static void send(ServerPlayer p, Object msg) {
        ChannelTap.fromClient(p, msg);
    }

    static int count(ServerPlayer p, Item item) {
        int n = 0;
        // Sums stack sizes over every inventory slot, so an item spread over several stacks is
        // counted in full.
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (s.m_41720_() == item) n += s.m_41613_();
        }
        return n;
    }

    @Test
    void fishingInputReelsAndLettingGoEndsTheFight() {
        ServerPlayer p = TestServer.player("netfish1");
        FishingLocation home = VelvaRixData.location(new ResourceLocation("velvarix", "home_shoals")).orElseThrow();
        // past the tutorial fish, a mythic catch is fought the classic way: holding the input reels
        FishSpecies mythic = VelvaRixData.allSpecies().stream().filter(s -> s.rarity() == Rarity.MYTHIC)
                .min(Comparator.comparingDouble(FishSpecies::minWeight)).orElseThrow();
        // Three recorded catches of the lightest mythic species set the player's progress before
        // the fight starts.
        for (int i = 0; i < 3; i++) FCCapabilities.get(p).recordCatch(mythic.id(), 1f, 0);
        RodTier best = RodTier.values()[RodTier.values().length - 1];
        // The fight is started directly with a fixed roll: the mythic species at its minimum
        // weight. startFromStand must report success and leave a session.
        assertTrue(FishingManager.startFromStand(p, RodStats.of(ItemStack.f_41583_, best),
                p.m_20182_().m_82520_(3, 0, 0), home, new FishRoller.Roll(mythic, mythic.minWeight(), 50, 100)));
        assertNotNull(FishingManager.sessionOf(p));

        // Each watch clears its buffers first, so idle holds only the packets of one idle tick and
        // held only those of the tick after the input was sent.
        List<S2CFishingState> idle = ChannelTap.watch(() -> TestServer.tick(1)).of(S2CFishingState.class);
        List<S2CFishingState> held = ChannelTap.watch(() -> {
            send(p, new C2SFishingInput(true));
            TestServer.tick(1);
        }).of(S2CFishingState.class);
        assertFalse(idle.isEmpty() || held.isEmpty());
        // Compares the last state of each window: progress after the tick with the input held must
        // exceed progress after the idle tick.
        assertTrue(held.get(held.size() - 1).progress > idle.get(idle.size() - 1).progress,
                idle.get(idle.size() - 1).progress + " -> " + held.get(held.size() - 1).progress);

        String out = printed(() -> {
            // A C2SFishingHit of -1 must end the fight: the player is told let_go and the session
            // is gone.
            send(p, new C2SFishingHit(-1));
            TestServer.tick(1);
        });
        assertTrue(out.contains("[netfish1] message.velvarix.let_go"), out);
        assertNull(FishingManager.sessionOf(p));
    }

    @Test
    void sailingToAStoryIsleMeetsItsHullAndTheRoute() {
        ServerPlayer p = TestServer.player("nettravel1");
        FishingLocation coral = VelvaRixData.location(new ResourceLocation("velvarix", "coral_shelf")).orElseThrow();
        // One hull tier below what coral_shelf requires, so the first request is refused with the
        // required tier in the message arguments.
        FCCapabilities.get(p).ship().setTier(ShipUpgrade.HULL, coral.requiredHull() - 1);
        String weak = printed(() -> send(p, new C2STravel(coral.id())));
        assertTrue(weak.contains("[nettravel1] message.velvarix.hull_too_weak[" + coral.requiredHull() + "]"), weak);
        // with the hull it needs, the isle before it on the route must be done first
        FCCapabilities.get(p).ship().setTier(ShipUpgrade.HULL, coral.requiredHull());
        String locked = printed(() -> send(p, new C2STravel(coral.id())));
        // The lock message must carry the name key of the isle that IslandOrder.previous returns
        // for coral_shelf.
        assertTrue(locked.contains("[nettravel1] order.velvarix.locked[" + IslandOrder.previous(coral).nameKey() + "]"), locked);
    }

    @Test
    void storePurchasesAreRefusedWithoutFunds() {
        ServerPlayer p = TestServer.player("netbuy1");
        PlayerProgress progress = FCCapabilities.get(p);
        // Sets coins to zero by adding their negative, so any coin price is unaffordable.
        progress.addCoins(-progress.coins());
        Store.Offer offer = Store.all().stream().filter(o -> o.kind() != Store.Kind.EMOTES).findFirst().orElseThrow();
        // The cosmetic is purchasable, costs coins and is not premium, so a refusal can only come
        // from lacking coins.
        CosmeticDef cosmetic = Catalogue.all().stream()
                .filter(d -> d.purchasable() && d.coinPrice() > 0 && d.source() != CosmeticDef.Source.PREMIUM).findFirst().orElseThrow();
        String[] out = new String[1];
        // printed runs inside watch, so the same two sends are observed both for player messages
        // and for client-bound packets; the one-element array carries the string out of the
        // lambda.
        ChannelTap.Seen seen = ChannelTap.watch(() -> out[0] = printed(() -> {
            send(p, new C2SBuyOffer(offer.id()));
            send(p, new C2SBuyCosmetic(cosmetic.id(), false));
        }));
        // The offer may be refused either for lacking pearls or because the store is offline, and
        // either message is accepted.
        assertTrue(out[0].contains("[netbuy1] message.velvarix.store_no_pearls") || out[0].contains("[netbuy1] message.velvarix.store_offline"), out[0]);
        assertTrue(out[0].contains("[netbuy1] message.velvarix.need_coins"), out[0]);
        // Nothing may change: no success packet, the cosmetic not owned, and coins still at zero.
        assertTrue(seen.of(S2CSuccess.class).isEmpty());
        assertFalse(Wardrobe.owns(p.m_20148_(), cosmetic.id()));
        assertEquals(0, progress.coins());
    }

    @Test
    void aFinishedContractPaysOnce() {
        ServerPlayer p = TestServer.player("netcontract1");
        PlayerProgress progress = FCCapabilities.get(p);
        // Contract index 0 on the player's board is used for every claim below.
        Contract c = ContractTracker.board(p, progress).get(0);
        long before = progress.coins();
        send(p, new C2SClaimContract(0));
        // Claiming before the goal is reached must leave coins unchanged.
        assertEquals(before, progress.coins(), "unfinished");
        // Adds the full goal as progress, so contract 0 counts as finished.
        progress.addContractProgress(0, c.goal(), false);
        String out = printed(() -> send(p, new C2SClaimContract(0)));
        assertEquals(before + c.reward(), progress.coins());
        assertTrue(progress.contractClaimed(0));
        assertTrue(out.contains("[netcontract1] message.velvarix.contract_paid"), out);
        // A second claim after payment must not pay again.
        send(p, new C2SClaimContract(0));
        assertEquals(before + c.reward(), progress.coins(), "paid twice");
    }

    @Test
    void parryRaisesAndLowersTheGuard() {
        ServerPlayer p = TestServer.player("netparry1");
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
        // Raising the guard must send at least one S2CParry; lowering it is checked only on the
        // server side.
        List<S2CParry> sent = ChannelTap.watch(() -> send(p, new C2SParry(true))).of(S2CParry.class);
        assertTrue(Parry.active(p));
        assertFalse(sent.isEmpty());
        send(p, new C2SParry(false));
        assertFalse(Parry.active(p));
    }

    @Test
    void respawnChoiceReleasesAHeldPlayer() {
        ServerPlayer p = TestServer.player("netrespawn1");
        // hold must mark the player as held and make p.m_20147_() true. Choosing a respawn must
        // clear both.
        DeathTracker.hold(p);
        assertTrue(DeathTracker.isHeld(p) && p.m_20147_());
        send(p, new C2SRespawnAt(false));
        assertFalse(DeathTracker.isHeld(p));
        assertFalse(p.m_20147_(), "still invulnerable");
    }

    @Test
    void requestsAreAnsweredToTheSender() {
        ServerPlayer p = TestServer.player("netmap1");
        List<S2CMapPart> parts = ChannelTap.watch(() -> send(p, new C2SMapRequest())).of(S2CMapPart.class);
        assertFalse(parts.isEmpty());
        // The first part's total must equal the number of parts received, so the whole map arrives
        // within the one send.
        assertEquals(parts.get(0).total, parts.size());
        assertTrue(parts.get(0).bytes.length > 0);
        // S2CStory.Ask is a server-bound request nested in the client-bound class, and exactly one
        // S2CStory answer is expected.
        assertEquals(1, ChannelTap.watch(() -> send(p, new S2CStory.Ask())).of(S2CStory.class).size(), "story answers");
        // with the database open the tablet answers from its query, a few ticks later
        List<S2CTabletData> tablet = ChannelTap.watch(() -> {
            send(p, new C2STablet(C2STablet.Board.RICHEST));
            long until = System.currentTimeMillis() + 10_000;
            while (!ChannelTap.seenYet(S2CTabletData.class) && System.currentTimeMillis() < until) TestServer.tick(1);
        }).of(S2CTabletData.class);
        assertEquals(1, tablet.size(), "tablet answers");
    }

    @Test
    void storyTellsTheIsleFreedOnThePlayersOwnCopy() {
        ServerPlayer p = TestServer.player("netstory1");
        ResourceLocation pier = new ResourceLocation("velvarix", "sunken_pier");
        // Shards.mine gives the player's copy of sunken_pier. Camps and the warden are set on the
        // copy's id, while the story lookup below matches the base id.
        FishingLocation copy = Shards.mine(p, VelvaRixData.location(pier).orElseThrow());
        ServerLevel ocean = LocationManager.oceanLevel(TestServer.server());
        // The 0.5 offsets centre the position on the anchor's column, one block above the anchor.
        p.m_8999_(ocean, copy.anchor().m_123341_() + 0.5, copy.anchor().m_123342_() + 1, copy.anchor().m_123343_() + 0.5, 0f, 0f);
        // Calls onCampBroken once per camp of the copy, with null as the last argument; the story
        // must then report camps equal to campsTotal.
        for (int i = 0; i < Threat.camps(copy); i++) Occupation.onCampBroken(ocean, copy.id(), null);
        S2CStory.Isle camps = ChannelTap.watch(() -> send(p, new S2CStory.Ask())).of(S2CStory.class).get(0)
                .isles.stream().filter(i -> i.id().equals(pier)).findFirst().orElseThrow();
        assertEquals(camps.campsTotal(), camps.camps(), "camps cleared");

        var warden = FCEntities.TIDE_WARDEN.get().m_20615_(ocean);
        warden.m_6034_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
        warden.setHome(copy.id(), null);
        ocean.m_7967_(warden);
        // The warden is homed on the copy's id and added to the ocean level. This call passes a
        // damage source built from the player and Float.MAX_VALUE; isle.warden() must be true
        // afterwards.
        warden.m_6469_(p.m_269291_().m_269075_(p), Float.MAX_VALUE);
        HarbourWork work = HarbourWork.MOORING;
        // Gives exactly the coins and the salvage that MOORING costs at the copy's required hull
        // tier, so the work can be paid; one work is then expected.
        FCCapabilities.get(p).addCoins(work.coins(copy.requiredHull()));
        p.m_150109_().m_36054_(new ItemStack(FCItems.SALVAGE.get(), work.salvage(copy.requiredHull())));
        send(p, new C2SHarbourWork(work));
        S2CStory.Isle isle = ChannelTap.watch(() -> send(p, new S2CStory.Ask())).of(S2CStory.class).get(0)
                .isles.stream().filter(i -> i.id().equals(pier)).findFirst().orElseThrow();
        assertTrue(isle.freed() && isle.warden(), String.valueOf(isle));
        assertEquals(1, isle.works(), String.valueOf(isle));
    }

    @Test
    void cargoAndPouchOpenOnlyWithAShipAndALargeBackpack() {
        ServerPlayer p = TestServer.player("netcargo1");
        // A new player must be refused both menus, with a message for each, and neither CargoMenu
        // nor PouchMenu may be open.
        String out = printed(() -> {
            send(p, new C2SOpenCargo());
            send(p, new C2SOpenPouch());
        });
        assertTrue(out.contains("[netcargo1] message.velvarix.cargo_no_ship"), out);
        assertTrue(out.contains("[netcargo1] message.velvarix.backpack.no_pouch"), out);
        assertFalse(p.f_36096_ instanceof CargoMenu || p.f_36096_ instanceof PouchMenu);

        // Hull tier 1 must be enough for the cargo request to open CargoMenu.
        FCCapabilities.get(p).ship().setTier(ShipUpgrade.HULL, 1);
        send(p, new C2SOpenCargo());
        assertTrue(p.f_36096_ instanceof CargoMenu, String.valueOf(p.f_36096_));
        p.m_6915_();
        // Puts a large backpack in slot 0 of the backpack container, after which the pouch request
        // must open PouchMenu.
        com.velvarix.inventory.Backpacks.container(p).m_6836_(0, new ItemStack(FCItems.BACKPACK_LARGE.get()));
        send(p, new C2SOpenPouch());
        assertTrue(p.f_36096_ instanceof PouchMenu, String.valueOf(p.f_36096_));
        p.m_6915_();
    }

    @Test
    void appearanceIsAppliedAndSentBack() {
        ServerPlayer p = TestServer.player("netlook1");
        Appearance wanted = new Appearance();
        // Skin tone and hair colour get different values, so the assertions can tell them apart.
        wanted.setSkinTone(0x123456);
        wanted.setHairColor(0x654321);
        List<S2CAppearance> sent = ChannelTap.watch(() -> send(p, new C2SAppearance(wanted))).of(S2CAppearance.class);
        Appearance now = Wardrobe.appearance(p.m_20148_());
        assertEquals(0x123456, now.skinTone());
        assertEquals(0x654321, now.hairColor());
        // The packet must also set created(), not only the colours.
        assertTrue(now.created());
        // At least one reply must carry the sender's UUID and the new skin tone; other
        // S2CAppearance packets in the list are ignored.
        assertTrue(sent.stream().anyMatch(s -> s.player.equals(p.m_20148_()) && s.appearance.skinTone() == 0x123456), String.valueOf(sent));
    }

    @Test
    void decorScaleChoosesTheNextSize() {
        ServerPlayer p = TestServer.player("netdecor1");
        // Index 3 selects SCALES[3]. Index 99 is past the end and must give the last scale rather
        // than throw.
        send(p, new C2SDecorScale(3));
        assertEquals(DecorBlock.SCALES[3], DecorBlock.scaleFor(p));
        send(p, new C2SDecorScale(99));
        assertEquals(DecorBlock.SCALES[DecorBlock.SCALES.length - 1], DecorBlock.scaleFor(p));
    }

    @Test
    void expeditionCraftTakesThePartsAndGivesTheResult() {
        ServerPlayer p = TestServer.player("netcraft1");
        // Without driftwood the recipe is refused with craft.missing, and the count of the result
        // item stays 0.
        String out = printed(() -> send(p, new C2SExpeditionCraft("sticks")));
        assertTrue(out.contains("[netcraft1] expedition.velvarix.craft.missing"), out);
        assertEquals(0, count(p, Items.f_42398_));
        // With two driftwood the recipe takes one and gives three of the result item: 2 - 1 leaves
        // 1, and 0 + 3 makes 3.
        p.m_150109_().m_36054_(new ItemStack(FCItems.DRIFTWOOD.get(), 2));
        send(p, new C2SExpeditionCraft("sticks"));
        assertEquals(1, count(p, FCItems.DRIFTWOOD.get()));
        assertEquals(3, count(p, Items.f_42398_));
    }

    @Test
    void courseDonePaysOnceWhenEligible() {
        ServerPlayer p = TestServer.player("netcourse1");
        PlayerProgress progress = FCCapabilities.get(p);
        // Raises a negative island index to 0 and records one catch before the request, which must
        // then pay the reward.
        progress.setIslandIndex(Math.max(0, progress.islandIndex()));
        progress.recordCatch(new ResourceLocation("velvarix", "x"), 1f, 0);
        progress.addCoins(5);
        // The 5 coins added above give a baseline, so the reward is checked as an increase of
        // exactly CourseReward.COINS.
        long before = progress.coins();
        String out = printed(() -> send(p, new C2SCourseDone()));
        assertTrue(out.contains("[netcourse1] message.velvarix.course_reward"), out);
        assertTrue(progress.courseRewarded());
        assertEquals(before + com.velvarix.progression.CourseReward.COINS, progress.coins());
        // A second request adds nothing: coins stay at before + COINS.
        send(p, new C2SCourseDone());
        assertEquals(before + com.velvarix.progression.CourseReward.COINS, progress.coins());
    }

    @Test
    void guardReportClosesTheSession() throws Exception {
        ServerPlayer cheat = TestServer.player("netguard1");
        // A guard report must disconnect its sender and write its code to
        // config/FishGuard/violations.txt under the server directory.
        send(cheat, new C2SGuardReport("T2_PROBE", "seen"));
        // A null result from the player list lookup by UUID means the player is no longer online.
        assertNull(TestServer.server().m_6846_().m_11259_(cheat.m_20148_()), "still online");
        Path violations = TestServer.dir().resolve("config/FishGuard/violations.txt");
        assertTrue(Files.exists(violations) && Files.readString(violations).contains("T2_PROBE"), violations.toString());
    }

    @Test
    void sealChallengeWithoutAServerKeyLeavesTheSealInForce() {
        ServerPlayer p = TestServer.player("netseal1");
        // Precondition: the test server has no seal key, so the reply cannot carry a signature.
        assertFalse(Seal.serverReady());
        byte[] nonce = Seal.nonce();
        List<S2CSeal> answers = ChannelTap.watch(() -> send(p, new C2SSealChallenge(nonce))).of(S2CSeal.class);
        assertEquals(1, answers.size());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The reply is encoded into a fresh buffer and read back with buf.m_130101_(128). The
        // result must be empty and must not verify for this nonce and player.
        answers.get(0).encode(buf);
        byte[] signature = buf.m_130101_(128);
        assertArrayEquals(new byte[0], signature);
        assertFalse(Seal.verify(nonce, p.m_20148_(), signature));
    }

    @Test
    void staffPacketsAreRefusedToAPlainPlayer() {
        ServerPlayer p = TestServer.player("netstaff1");
        PlayerProgress progress = FCCapabilities.get(p);
        long before = progress.coins();
        int boards = Holograms.get(TestServer.server()).all().size();
        ChannelTap.Seen[] seen = new ChannelTap.Seen[1];
        // printed wraps watch, so denial messages and any S2CAdminData from the same sends are
        // captured together.
        String out = printed(() -> seen[0] = ChannelTap.watch(() -> {
            // Asks for 500 coins for the sender's own name. The request is refused, so coins and
            // the hologram board count stay as they were.
            send(p, new C2SAdmin(C2SAdmin.Action.COINS, "netstaff1", "", 500));
            send(p, C2SHologramEdit.add());
        }));
        assertTrue(out.contains("[netstaff1] admin.velvarix.denied"), out);
        assertTrue(out.contains("[netstaff1] hologram.velvarix.denied"), out);
        assertEquals(before, progress.coins());
        assertEquals(boards, Holograms.get(TestServer.server()).all().size());
        assertTrue(seen[0].of(S2CAdminData.class).isEmpty());

        // The second request is sent between m_5749_ and m_5750_ on the player list. It must
        // succeed: coins rise by 500 and exactly one S2CAdminData is sent.
        TestServer.server().m_6846_().m_5749_(p.m_36316_());
        List<S2CAdminData> answer = ChannelTap.watch(() -> send(p, new C2SAdmin(C2SAdmin.Action.COINS, "netstaff1", "", 500)))
                .of(S2CAdminData.class);
        TestServer.server().m_6846_().m_5750_(p.m_36316_());
        assertEquals(before + 500, progress.coins());
        assertEquals(1, answer.size());
    }

    @Test
    void travelPutsOutToSeaOnTheWaterAndTheTripHomeLandsOnTheIsland() {
        ServerPlayer p = TestServer.player("netsea1");
        // Creates an island for netsea1, gives hull tier 1, runs the home command as that player,
        // and waits 70 ticks. A ship must then be found within 60 blocks.
        TestServer.run("fc admin newisland netsea1");
        FCCapabilities.get(p).ship().setTier(ShipUpgrade.HULL, 1);
        TestServer.run("netsea1> /fc home");
        TestServer.tick(70);
        ShipEntity moored = ShipManager.nearest(p.m_284548_(), p.m_20182_(), 60.0);
        // Uses the ship's X, its Z minus 3 and the player's own Y.
        p.m_6021_(moored.m_20185_(), p.m_20186_(), moored.m_20189_() - 3.0);
        send(p, new C2STravel(OpenSea.ID));
        TestServer.tick(120);

        // the gate's column: the seabed at its floor (with any boulder on it), water above up to sea level
        BlockPos gate = BlockPos.m_274446_(OpenSea.gate(FCCapabilities.get(p).islandIndex()));
        ServerLevel sea = p.m_284548_();
        int floor = Seabed.floorY(gate.m_123341_(), gate.m_123343_());
        int top = floor + Seabed.boulder(gate.m_123341_(), gate.m_123343_());
        // With floor 40 and a boulder of 2, for example, y 40 to 42 must pass m_280555_, and y 43
        // up to SEA_TOP must hold fluid in FluidTags.f_13131_.
        for (int y = floor; y <= top; y++) assertTrue(sea.m_8055_(gate.m_175288_(y)).m_280555_(), "y " + y);
        for (int y = top + 1; y <= Seabed.SEA_TOP; y++) assertTrue(sea.m_6425_(gate.m_175288_(y)).m_205070_(FluidTags.f_13131_), "y " + y);

        // assertInstanceOf fails unless p.m_20202_() is a ShipEntity, and returns it cast for the
        // checks below.
        ShipEntity ship = assertInstanceOf(ShipEntity.class, p.m_20202_());
        double waterline = LocationManager.waterline(Seabed.SEA_TOP);
        // The ship must sit at the waterline for SEA_TOP within 1e-6, both on arrival and after
        // moving.
        assertEquals(waterline, ship.m_20186_(), 1e-6);
        // f_20902_ is held at 1 for 100 ticks and then reset; the ship must end more than 10
        // blocks from the gate.
        p.f_20902_ = 1.0F;
        TestServer.tick(100);
        p.f_20902_ = 0.0F;
        assertTrue(ship.m_20182_().m_82554_(Vec3.m_82539_(gate)) > 10.0, "sailed");
        assertEquals(waterline, ship.m_20186_(), 1e-6, "afloat");

        // The trip home must print no cancel_moved message and must end in the ISLANDS level.
        String home = printed(() -> {
            send(p, new C2STravel(LocationManager.HOME));
            TestServer.tick(100);
        });
        assertFalse(home.contains("cancel_moved"), home);
        assertEquals(LocationManager.ISLANDS, p.m_9236_().m_46472_());
    }

    @AfterEach
    void leave() {
        ChannelTap.leave();
    }
}
