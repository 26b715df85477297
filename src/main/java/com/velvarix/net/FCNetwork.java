/*
 * Sets up one Forge SimpleChannel for the mod, gives each message class a numeric id plus its
 * encode, decode and handle callbacks, and offers helpers that send a message to one player, to a
 * player and everyone tracking them, to every player, or to the server. The channel is built once,
 * when the class is first initialized, and is guarded by a fixed protocol string that both ends
 * must match exactly. register goes through the message classes in a fixed order and takes each id
 * from a shared static counter, so an id depends only on its place in that order. The send helpers
 * all use the same CHANNEL and rely on register having run first, because a class with no
 * registration has no id to be sent under.
 */
package com.velvarix.net;

import com.velvarix.VelvaRix;
import com.velvarix.net.c2s.C2SAct;
import com.velvarix.net.c2s.C2SAdmin;
import com.velvarix.net.c2s.C2SAppearance;
import com.velvarix.net.c2s.C2SArmoryBuy;
import com.velvarix.net.c2s.C2SAuction;
import com.velvarix.net.c2s.C2SBuyCosmetic;
import com.velvarix.net.c2s.C2SBuyOffer;
import com.velvarix.net.c2s.C2SBuyPet;
import com.velvarix.net.c2s.C2SCastLock;
import com.velvarix.net.c2s.C2SCatchChoice;
import com.velvarix.net.c2s.C2SCinema;
import com.velvarix.net.c2s.C2SClaimContract;
import com.velvarix.net.c2s.C2SClanFlag;
import com.velvarix.net.c2s.C2SClanStyle;
import com.velvarix.net.c2s.C2SCourseDone;
import com.velvarix.net.c2s.C2SCrateOpen;
import com.velvarix.net.c2s.C2SCreativeSlot;
import com.velvarix.net.c2s.C2SCurio;
import com.velvarix.net.c2s.C2SDecorScale;
import com.velvarix.net.c2s.C2SDiveCatch;
import com.velvarix.net.c2s.C2SExpeditionCraft;
import com.velvarix.net.c2s.C2SFishPass;
import com.velvarix.net.c2s.C2SFishingAim;
import com.velvarix.net.c2s.C2SFishingHit;
import com.velvarix.net.c2s.C2SFishingInput;
import com.velvarix.net.c2s.C2SFitTackle;
import com.velvarix.net.c2s.C2SGearRepair;
import com.velvarix.net.c2s.C2SGuardHwid;
import com.velvarix.net.c2s.C2SGuardReport;
import com.velvarix.net.c2s.C2SGuardScreenshot;
import com.velvarix.net.c2s.C2SGuideNote;
import com.velvarix.net.c2s.C2SGuideReward;
import com.velvarix.net.c2s.C2SHarbourWork;
import com.velvarix.net.c2s.C2SHeartChoice;
import com.velvarix.net.c2s.C2SHelm;
import com.velvarix.net.c2s.C2SHologramEdit;
import com.velvarix.net.c2s.C2SIslandGuest;
import com.velvarix.net.c2s.C2SIslanderBuy;
import com.velvarix.net.c2s.C2SLoadout;
import com.velvarix.net.c2s.C2SMapRequest;
import com.velvarix.net.c2s.C2SMenuButton;
import com.velvarix.net.c2s.C2SNpc;
import com.velvarix.net.c2s.C2SOpenCargo;
import com.velvarix.net.c2s.C2SOpenPouch;
import com.velvarix.net.c2s.C2SParry;
import com.velvarix.net.c2s.C2SPass;
import com.velvarix.net.c2s.C2SRepair;
import com.velvarix.net.c2s.C2SRespawnAt;
import com.velvarix.net.c2s.C2SSealChallenge;
import com.velvarix.net.c2s.C2SSellCatch;
import com.velvarix.net.c2s.C2SSkills;
import com.velvarix.net.c2s.C2SStripTackle;
import com.velvarix.net.c2s.C2STablet;
import com.velvarix.net.c2s.C2STrade;
import com.velvarix.net.c2s.C2STravel;
import com.velvarix.net.s2c.S2CAct;
import com.velvarix.net.s2c.S2CAdminData;
import com.velvarix.net.s2c.S2CAfk;
import com.velvarix.net.s2c.S2CAnnounce;
import com.velvarix.net.s2c.S2CAppearance;
import com.velvarix.net.s2c.S2CAuction;
import com.velvarix.net.s2c.S2CBackpacks;
import com.velvarix.net.s2c.S2CBoostBar;
import com.velvarix.net.s2c.S2CBounds;
import com.velvarix.net.s2c.S2CCaseSpin;
import com.velvarix.net.s2c.S2CCatchChoice;
import com.velvarix.net.s2c.S2CCatchResult;
import com.velvarix.net.s2c.S2CCinema;
import com.velvarix.net.s2c.S2CClanFlags;
import com.velvarix.net.s2c.S2CCompany;
import com.velvarix.net.s2c.S2CCorpseMark;
import com.velvarix.net.s2c.S2CCratePreview;
import com.velvarix.net.s2c.S2CCurio;
import com.velvarix.net.s2c.S2CDeathReport;
import com.velvarix.net.s2c.S2CDecor;
import com.velvarix.net.s2c.S2CDeparting;
import com.velvarix.net.s2c.S2CDiscovery;
import com.velvarix.net.s2c.S2CFeed;
import com.velvarix.net.s2c.S2CFishPass;
import com.velvarix.net.s2c.S2CFishingState;
import com.velvarix.net.s2c.S2CGuardScreenshot;
import com.velvarix.net.s2c.S2CHeart;
import com.velvarix.net.s2c.S2CHoldHaul;
import com.velvarix.net.s2c.S2CHolograms;
import com.velvarix.net.s2c.S2CHuntSpots;
import com.velvarix.net.s2c.S2CLoadouts;
import com.velvarix.net.s2c.S2CMapPart;
import com.velvarix.net.s2c.S2CMapPatch;
import com.velvarix.net.s2c.S2CNpc;
import com.velvarix.net.s2c.S2COffer;
import com.velvarix.net.s2c.S2COpenCompany;
import com.velvarix.net.s2c.S2COpenGearRepair;
import com.velvarix.net.s2c.S2COpenIslander;
import com.velvarix.net.s2c.S2COpenRepairs;
import com.velvarix.net.s2c.S2COpenSheep;
import com.velvarix.net.s2c.S2COpenTravel;
import com.velvarix.net.s2c.S2CParry;
import com.velvarix.net.s2c.S2CPass;
import com.velvarix.net.s2c.S2CPvpState;
import com.velvarix.net.s2c.S2CRanks;
import com.velvarix.net.s2c.S2CReadRecord;
import com.velvarix.net.s2c.S2CResetCourse;
import com.velvarix.net.s2c.S2CRodUpgrade;
import com.velvarix.net.s2c.S2CSeaDrop;
import com.velvarix.net.s2c.S2CSeaFog;
import com.velvarix.net.s2c.S2CSeaState;
import com.velvarix.net.s2c.S2CSeaTasks;
import com.velvarix.net.s2c.S2CSeal;
import com.velvarix.net.s2c.S2CSiege;
import com.velvarix.net.s2c.S2CSkills;
import com.velvarix.net.s2c.S2CSkin;
import com.velvarix.net.s2c.S2CSocial;
import com.velvarix.net.s2c.S2CSpawnBoards;
import com.velvarix.net.s2c.S2CStory;
import com.velvarix.net.s2c.S2CStoryQuests;
import com.velvarix.net.s2c.S2CStreams;
import com.velvarix.net.s2c.S2CSuccess;
import com.velvarix.net.s2c.S2CSyncContent;
import com.velvarix.net.s2c.S2CSyncProgress;
import com.velvarix.net.s2c.S2CTabletData;
import com.velvarix.net.s2c.S2CTextOverrides;
import com.velvarix.net.s2c.S2CTournament;
import com.velvarix.net.s2c.S2CTrade;
import com.velvarix.net.s2c.S2CVoyage;
import com.velvarix.net.s2c.S2CVoyageCall;
import com.velvarix.net.s2c.S2CVoyageMuster;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Builds the mod's network channel and registers its packets. */
public final class FCNetwork {
    /**
     * The constructor is private and empty, so the class only holds its static channel, counter
     * and helpers, and no code creates an instance of it.
     */
    private FCNetwork() {
    }

    /**
     * Protocol string compared by both ends of a connection. Both accepted-version checks below
     * are VERSION::equals, so only a peer reporting exactly "26" passes, and a peer reporting any
     * other string fails the handshake. Message ids and wire layouts must agree on both sides. If
     * either is changed without changing this string, builds that do not match can still pass the
     * check.
     */
    private static final String VERSION = "26";

    /**
     * Built during class initialization, so the first use of FCNetwork creates the channel under
     * the id that VelvaRix.id builds from "main". clientAcceptedVersions tests the version the
     * server offers, serverAcceptedVersions tests the version the client offers, and
     * networkProtocolVersion is what this side offers. All three use the same constant, so a
     * connection passes only when both ends carry the same string.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(VelvaRix.id("main"))
            .clientAcceptedVersions(VERSION::equals)
            .serverAcceptedVersions(VERSION::equals)
            .networkProtocolVersion(() -> VERSION)
            .simpleChannel();

    /**
     * Next id to hand out. It starts at 0, and each registration in register reads it and then
     * increments it. The first message registered gets 0, the second gets 1, and the last of the
     * 127 registrations gets 126. The counter is never reset, so a second call to register would
     * continue from 127 instead of reusing the earlier ids.
     */
    private static int index;

    /**
     * Registers every message class on CHANNEL, each with index++ as its id, the direction it may
     * travel, an encoder, a decoder and a handler. Client and server must both run this, in the
     * same order, before any message is sent or received, because a packet carries only the number
     * and the receiver chooses the decoder by it. Inserting, removing or moving a registration
     * shifts the id of every one after it. For example, moving S2CAct (id 126) above C2SAct (id
     * 125) swaps those two ids, and an older peer would read each packet with the other class's
     * decoder.
     */
    public static void register() {
        // First registration, id 0. encode writes the message into the buffer, and the constructor
        // reference acts as the decoder by building a new instance from a buffer, so both must
        // handle the fields in the same order. consumerMainThread queues handle onto the main
        // thread of the receiving side and marks the packet as handled, so handlers can touch game
        // state without their own locking. add() completes the registration.
        CHANNEL.messageBuilder(S2CSyncProgress.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CSyncProgress::encode).decoder(S2CSyncProgress::new)
                .consumerMainThread(S2CSyncProgress::handle).add();
        // Id 1, also sent to clients. Because the id comes from the counter, this class keeps id 1
        // only while it stays second in the list.
        CHANNEL.messageBuilder(S2CSyncContent.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CSyncContent::encode).decoder(S2CSyncContent::new)
                .consumerMainThread(S2CSyncContent::handle).add();
        // Id 2. PLAY_TO_CLIENT limits this message to the server-to-client direction during play.
        // A copy that arrives at the server is rejected instead of being passed to handle.
        CHANNEL.messageBuilder(S2CFishingState.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CFishingState::encode).decoder(S2CFishingState::new)
                .consumerMainThread(S2CFishingState::handle).add();
        // Id 3, sent to clients. Its decoder runs on the network thread, and only handle is moved
        // onto the main thread.
        CHANNEL.messageBuilder(S2COpenTravel.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2COpenTravel::encode).decoder(S2COpenTravel::new)
                .consumerMainThread(S2COpenTravel::handle).add();
        // Id 4, the last of the first five client-bound registrations. The order then switches to
        // server-bound messages.
        CHANNEL.messageBuilder(S2CCatchResult.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CCatchResult::encode).decoder(S2CCatchResult::new)
                .consumerMainThread(S2CCatchResult::handle).add();
        // Id 5, the first server-bound registration. Handlers for PLAY_TO_SERVER messages run on
        // the server thread, and the sending player can be read from the network context. The
        // three fishing input classes take ids 5, 6 and 7 in the order listed.
        CHANNEL.messageBuilder(C2SFishingInput.class, index++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SFishingInput::encode).decoder(C2SFishingInput::new)
                .consumerMainThread(C2SFishingInput::handle).add();
        // Id 6. It sits between the other two fishing inputs, so moving any of the three changes
        // all three of their ids.
        CHANNEL.messageBuilder(C2SFishingHit.class, index++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SFishingHit::encode).decoder(C2SFishingHit::new)
                .consumerMainThread(C2SFishingHit::handle).add();
        // Id 7, the third of the three fishing inputs.
        CHANNEL.messageBuilder(C2SFishingAim.class, index++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SFishingAim::encode).decoder(C2SFishingAim::new)
                .consumerMainThread(C2SFishingAim::handle).add();
        CHANNEL.messageBuilder(C2SSkills.class, index++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SSkills::encode).decoder(C2SSkills::new)
                .consumerMainThread(C2SSkills::handle).add();
        // C2SSkills (id 8) and S2CSkills (id 9) are separate classes with their own codecs, even
        // though they share a stem. Each direction needs its own registration and its own id.
        CHANNEL.messageBuilder(S2CSkills.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CSkills::encode).decoder(S2CSkills::new)
                .consumerMainThread(S2CSkills::handle).add();
        // From here on, each registration is written on one line with the same four-step chain.
        // Ids go up by one per registration, from 10 here to 126 at the end of the list.
        CHANNEL.messageBuilder(C2SParry.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SParry::encode).decoder(C2SParry::new).consumerMainThread(C2SParry::handle).add();
        CHANNEL.messageBuilder(S2CParry.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CParry::encode).decoder(S2CParry::new).consumerMainThread(S2CParry::handle).add();
        CHANNEL.messageBuilder(C2SMenuButton.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SMenuButton::encode).decoder(C2SMenuButton::new).consumerMainThread(C2SMenuButton::handle).add();
        CHANNEL.messageBuilder(C2SCastLock.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SCastLock::encode).decoder(C2SCastLock::new).consumerMainThread(C2SCastLock::handle).add();
        CHANNEL.messageBuilder(C2STravel.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2STravel::encode).decoder(C2STravel::new).consumerMainThread(C2STravel::handle).add();
        // S2CAppearance takes id 15, and C2SAppearance on the next line takes 16. The two
        // directions of this pair are registered next to each other but remain independent
        // entries.
        CHANNEL.messageBuilder(S2CAppearance.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CAppearance::encode).decoder(S2CAppearance::new).consumerMainThread(S2CAppearance::handle).add();
        CHANNEL.messageBuilder(C2SAppearance.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SAppearance::encode).decoder(C2SAppearance::new).consumerMainThread(C2SAppearance::handle).add();
        CHANNEL.messageBuilder(C2SBuyCosmetic.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SBuyCosmetic::encode).decoder(C2SBuyCosmetic::new).consumerMainThread(C2SBuyCosmetic::handle).add();
        CHANNEL.messageBuilder(S2CSocial.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CSocial::encode).decoder(S2CSocial::new).consumerMainThread(S2CSocial::handle).add();
        CHANNEL.messageBuilder(C2SClanStyle.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SClanStyle::encode).decoder(C2SClanStyle::new).consumerMainThread(C2SClanStyle::handle).add();
        CHANNEL.messageBuilder(C2SBuyPet.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SBuyPet::encode).decoder(C2SBuyPet::new).consumerMainThread(C2SBuyPet::handle).add();
        CHANNEL.messageBuilder(C2SClaimContract.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SClaimContract::encode).decoder(C2SClaimContract::new).consumerMainThread(C2SClaimContract::handle).add();
        CHANNEL.messageBuilder(S2CTabletData.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CTabletData::encode).decoder(S2CTabletData::new).consumerMainThread(S2CTabletData::handle).add();
        // C2STablet takes id 23, directly after S2CTabletData at 22.
        CHANNEL.messageBuilder(C2STablet.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2STablet::encode).decoder(C2STablet::new).consumerMainThread(C2STablet::handle).add();
        CHANNEL.messageBuilder(C2SIslandGuest.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SIslandGuest::encode).decoder(C2SIslandGuest::new).consumerMainThread(C2SIslandGuest::handle).add();
        CHANNEL.messageBuilder(S2CVoyage.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CVoyage::encode).decoder(S2CVoyage::new).consumerMainThread(S2CVoyage::handle).add();
        CHANNEL.messageBuilder(C2SBuyOffer.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SBuyOffer::encode).decoder(C2SBuyOffer::new).consumerMainThread(C2SBuyOffer::handle).add();
        CHANNEL.messageBuilder(C2SFitTackle.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SFitTackle::encode).decoder(C2SFitTackle::new).consumerMainThread(C2SFitTackle::handle).add();
        CHANNEL.messageBuilder(S2CFeed.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CFeed::encode).decoder(S2CFeed::new).consumerMainThread(S2CFeed::handle).add();
        CHANNEL.messageBuilder(S2COpenIslander.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2COpenIslander::encode).decoder(S2COpenIslander::new).consumerMainThread(S2COpenIslander::handle).add();
        CHANNEL.messageBuilder(C2SRepair.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SRepair::encode).decoder(C2SRepair::new).consumerMainThread(C2SRepair::handle).add();
        CHANNEL.messageBuilder(C2SHarbourWork.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SHarbourWork::encode).decoder(C2SHarbourWork::new).consumerMainThread(C2SHarbourWork::handle).add();
        CHANNEL.messageBuilder(S2CFishPass.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CFishPass::encode).decoder(S2CFishPass::new).consumerMainThread(S2CFishPass::handle).add();
        // S2CFishPass (32) and C2SFishPass (33) are registered next to each other for the two
        // directions, each with its own codec.
        CHANNEL.messageBuilder(C2SFishPass.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SFishPass::encode).decoder(C2SFishPass::new).consumerMainThread(C2SFishPass::handle).add();
        CHANNEL.messageBuilder(C2SIslanderBuy.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SIslanderBuy::encode).decoder(C2SIslanderBuy::new).consumerMainThread(C2SIslanderBuy::handle).add();
        CHANNEL.messageBuilder(S2CCratePreview.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CCratePreview::encode).decoder(S2CCratePreview::new).consumerMainThread(S2CCratePreview::handle).add();
        // C2SCrateOpen takes id 36, right after the client-bound S2CCratePreview at 35.
        CHANNEL.messageBuilder(C2SCrateOpen.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SCrateOpen::encode).decoder(C2SCrateOpen::new).consumerMainThread(C2SCrateOpen::handle).add();
        CHANNEL.messageBuilder(S2CTextOverrides.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CTextOverrides::encode).decoder(S2CTextOverrides::new).consumerMainThread(S2CTextOverrides::handle).add();
        CHANNEL.messageBuilder(S2CHolograms.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CHolograms::encode).decoder(S2CHolograms::new).consumerMainThread(S2CHolograms::handle).add();
        CHANNEL.messageBuilder(C2SHologramEdit.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SHologramEdit::encode).decoder(C2SHologramEdit::new).consumerMainThread(C2SHologramEdit::handle).add();
        CHANNEL.messageBuilder(S2CHuntSpots.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CHuntSpots::encode).decoder(S2CHuntSpots::new).consumerMainThread(S2CHuntSpots::handle).add();
        CHANNEL.messageBuilder(S2CSiege.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CSiege::encode).decoder(S2CSiege::new).consumerMainThread(S2CSiege::handle).add();
        CHANNEL.messageBuilder(S2CCompany.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CCompany::encode).decoder(S2CCompany::new).consumerMainThread(S2CCompany::handle).add();
        CHANNEL.messageBuilder(S2CDeathReport.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CDeathReport::encode).decoder(S2CDeathReport::new).consumerMainThread(S2CDeathReport::handle).add();
        // C2SRespawnAt takes id 44, directly after the client-bound S2CDeathReport at 43.
        CHANNEL.messageBuilder(C2SRespawnAt.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SRespawnAt::encode).decoder(C2SRespawnAt::new).consumerMainThread(C2SRespawnAt::handle).add();
        CHANNEL.messageBuilder(S2CRodUpgrade.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CRodUpgrade::encode).decoder(S2CRodUpgrade::new).consumerMainThread(S2CRodUpgrade::handle).add();
        // C2SAdmin takes id 46 and is handled on the server like every PLAY_TO_SERVER entry. This
        // registration adds no check on who may send it, so any such check sits inside its handle.
        // S2CAdminData follows at 47 for the client side.
        CHANNEL.messageBuilder(C2SAdmin.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SAdmin::encode).decoder(C2SAdmin::new).consumerMainThread(C2SAdmin::handle).add();
        CHANNEL.messageBuilder(S2CAdminData.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CAdminData::encode).decoder(S2CAdminData::new).consumerMainThread(S2CAdminData::handle).add();
        CHANNEL.messageBuilder(S2CVoyageMuster.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CVoyageMuster::encode).decoder(S2CVoyageMuster::new).consumerMainThread(S2CVoyageMuster::handle).add();
        CHANNEL.messageBuilder(S2CVoyageCall.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CVoyageCall::encode).decoder(S2CVoyageCall::new).consumerMainThread(S2CVoyageCall::handle).add();
        CHANNEL.messageBuilder(S2CDecor.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CDecor::encode).decoder(S2CDecor::new).consumerMainThread(S2CDecor::handle).add();
        CHANNEL.messageBuilder(S2CClanFlags.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CClanFlags::encode).decoder(S2CClanFlags::new).consumerMainThread(S2CClanFlags::handle).add();
        CHANNEL.messageBuilder(C2SClanFlag.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SClanFlag::encode).decoder(C2SClanFlag::new).consumerMainThread(C2SClanFlag::handle).add();
        CHANNEL.messageBuilder(S2CAfk.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CAfk::encode).decoder(S2CAfk::new).consumerMainThread(S2CAfk::handle).add();
        CHANNEL.messageBuilder(S2CRanks.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CRanks::encode).decoder(S2CRanks::new).consumerMainThread(S2CRanks::handle).add();
        CHANNEL.messageBuilder(S2CResetCourse.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CResetCourse::encode).decoder(S2CResetCourse::new).consumerMainThread(S2CResetCourse::handle).add();
        CHANNEL.messageBuilder(C2SCourseDone.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SCourseDone::encode).decoder(C2SCourseDone::new).consumerMainThread(C2SCourseDone::handle).add();
        CHANNEL.messageBuilder(C2SStripTackle.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SStripTackle::encode).decoder(C2SStripTackle::new).consumerMainThread(C2SStripTackle::handle).add();
        CHANNEL.messageBuilder(C2SSealChallenge.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SSealChallenge::encode).decoder(C2SSealChallenge::new).consumerMainThread(C2SSealChallenge::handle).add();
        CHANNEL.messageBuilder(S2CSeal.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CSeal::encode).decoder(S2CSeal::new).consumerMainThread(S2CSeal::handle).add();
        CHANNEL.messageBuilder(C2SGuideNote.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SGuideNote::encode).decoder(C2SGuideNote::new).consumerMainThread(C2SGuideNote::handle).add();
        CHANNEL.messageBuilder(C2SMapRequest.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SMapRequest::encode).decoder(C2SMapRequest::new).consumerMainThread(C2SMapRequest::handle).add();
        // S2CMapPart (62) and S2CMapPatch (63) are registered one after the other, directly after
        // the server-bound C2SMapRequest at 61, and both go to clients.
        CHANNEL.messageBuilder(S2CMapPart.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CMapPart::encode).decoder(S2CMapPart::new).consumerMainThread(S2CMapPart::handle).add();
        CHANNEL.messageBuilder(S2CMapPatch.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CMapPatch::encode).decoder(S2CMapPatch::new).consumerMainThread(S2CMapPatch::handle).add();
        CHANNEL.messageBuilder(S2CSpawnBoards.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CSpawnBoards::encode).decoder(S2CSpawnBoards::new).consumerMainThread(S2CSpawnBoards::handle).add();
        CHANNEL.messageBuilder(C2SHelm.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SHelm::encode).decoder(C2SHelm::new).consumerMainThread(C2SHelm::handle).add();
        CHANNEL.messageBuilder(S2CSeaState.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CSeaState::encode).decoder(S2CSeaState::new).consumerMainThread(S2CSeaState::handle).add();
        CHANNEL.messageBuilder(S2CSeaDrop.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CSeaDrop::encode).decoder(S2CSeaDrop::new).consumerMainThread(S2CSeaDrop::handle).add();
        CHANNEL.messageBuilder(S2CPvpState.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CPvpState::encode).decoder(S2CPvpState::new).consumerMainThread(S2CPvpState::handle).add();
        CHANNEL.messageBuilder(C2SArmoryBuy.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SArmoryBuy::encode).decoder(C2SArmoryBuy::new).consumerMainThread(C2SArmoryBuy::handle).add();
        CHANNEL.messageBuilder(S2COpenSheep.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2COpenSheep::encode).decoder(S2COpenSheep::new).consumerMainThread(S2COpenSheep::handle).add();
        CHANNEL.messageBuilder(S2CHoldHaul.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CHoldHaul::encode).decoder(S2CHoldHaul::new).consumerMainThread(S2CHoldHaul::handle).add();
        CHANNEL.messageBuilder(S2CBoostBar.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CBoostBar::encode).decoder(S2CBoostBar::new).consumerMainThread(S2CBoostBar::handle).add();
        CHANNEL.messageBuilder(S2CSkin.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CSkin::encode).decoder(S2CSkin::new).consumerMainThread(S2CSkin::handle).add();
        CHANNEL.messageBuilder(C2SSellCatch.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SSellCatch::encode).decoder(C2SSellCatch::new).consumerMainThread(C2SSellCatch::handle).add();
        // C2STrade (75) and S2CTrade (76) form another pair for the two directions. Each decodes
        // with its own constructor.
        CHANNEL.messageBuilder(C2STrade.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2STrade::encode).decoder(C2STrade::new).consumerMainThread(C2STrade::handle).add();
        CHANNEL.messageBuilder(S2CTrade.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CTrade::encode).decoder(S2CTrade::new).consumerMainThread(S2CTrade::handle).add();
        CHANNEL.messageBuilder(C2SGuideReward.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SGuideReward::encode).decoder(C2SGuideReward::new).consumerMainThread(C2SGuideReward::handle).add();
        CHANNEL.messageBuilder(S2CBounds.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CBounds::encode).decoder(S2CBounds::new).consumerMainThread(S2CBounds::handle).add();
        CHANNEL.messageBuilder(S2CDiscovery.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CDiscovery::encode).decoder(S2CDiscovery::new).consumerMainThread(S2CDiscovery::handle).add();
        // S2CStory.Ask is a type nested inside S2CStory. It takes id 80 and is registered as
        // PLAY_TO_SERVER, because the direction argument here, not the name of the enclosing
        // class, decides which side accepts it. S2CStory itself follows at 81 as a client-bound
        // message.
        CHANNEL.messageBuilder(S2CStory.Ask.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(S2CStory.Ask::encode).decoder(S2CStory.Ask::new).consumerMainThread(S2CStory.Ask::handle).add();
        CHANNEL.messageBuilder(S2CStory.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CStory::encode).decoder(S2CStory::new).consumerMainThread(S2CStory::handle).add();
        CHANNEL.messageBuilder(S2CSuccess.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CSuccess::encode).decoder(S2CSuccess::new).consumerMainThread(S2CSuccess::handle).add();
        CHANNEL.messageBuilder(S2CBackpacks.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CBackpacks::encode).decoder(S2CBackpacks::new).consumerMainThread(S2CBackpacks::handle).add();
        CHANNEL.messageBuilder(C2SExpeditionCraft.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SExpeditionCraft::encode).decoder(C2SExpeditionCraft::new).consumerMainThread(C2SExpeditionCraft::handle).add();
        CHANNEL.messageBuilder(S2COpenCompany.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2COpenCompany::encode).decoder(S2COpenCompany::new).consumerMainThread(S2COpenCompany::handle).add();
        CHANNEL.messageBuilder(S2CLoadouts.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CLoadouts::encode).decoder(S2CLoadouts::new).consumerMainThread(S2CLoadouts::handle).add();
        // C2SLoadout takes id 87, after the client-bound S2CLoadouts at 86. It is followed by two
        // server-bound open messages at 88 and 89.
        CHANNEL.messageBuilder(C2SLoadout.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SLoadout::encode).decoder(C2SLoadout::new).consumerMainThread(C2SLoadout::handle).add();
        CHANNEL.messageBuilder(C2SOpenCargo.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SOpenCargo::encode).decoder(C2SOpenCargo::new).consumerMainThread(C2SOpenCargo::handle).add();
        CHANNEL.messageBuilder(C2SOpenPouch.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SOpenPouch::encode).decoder(C2SOpenPouch::new).consumerMainThread(C2SOpenPouch::handle).add();
        CHANNEL.messageBuilder(S2CDeparting.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CDeparting::encode).decoder(S2CDeparting::new).consumerMainThread(S2CDeparting::handle).add();
        // C2SGuardHwid (91) and C2SGuardReport (92) are server-bound. Their handlers run on the
        // server thread with the sending player available from the context.
        CHANNEL.messageBuilder(C2SGuardHwid.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SGuardHwid::encode).decoder(C2SGuardHwid::new).consumerMainThread(C2SGuardHwid::handle).add();
        CHANNEL.messageBuilder(C2SGuardReport.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SGuardReport::encode).decoder(C2SGuardReport::new).consumerMainThread(C2SGuardReport::handle).add();
        // S2CGuardScreenshot (93) goes to clients and C2SGuardScreenshot (94) comes back to the
        // server. They are two classes with two ids.
        CHANNEL.messageBuilder(S2CGuardScreenshot.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CGuardScreenshot::encode).decoder(S2CGuardScreenshot::new).consumerMainThread(S2CGuardScreenshot::handle).add();
        CHANNEL.messageBuilder(C2SGuardScreenshot.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SGuardScreenshot::encode).decoder(C2SGuardScreenshot::new).consumerMainThread(C2SGuardScreenshot::handle).add();
        CHANNEL.messageBuilder(C2SDiveCatch.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SDiveCatch::encode).decoder(C2SDiveCatch::new).consumerMainThread(C2SDiveCatch::handle).add();
        CHANNEL.messageBuilder(S2CSeaFog.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CSeaFog::encode).decoder(S2CSeaFog::new).consumerMainThread(S2CSeaFog::handle).add();
        CHANNEL.messageBuilder(S2CCurio.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CCurio::encode).decoder(S2CCurio::new).consumerMainThread(S2CCurio::handle).add();
        CHANNEL.messageBuilder(S2CCaseSpin.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CCaseSpin::encode).decoder(S2CCaseSpin::new).consumerMainThread(S2CCaseSpin::handle).add();
        CHANNEL.messageBuilder(C2SCurio.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SCurio::encode).decoder(C2SCurio::new).consumerMainThread(C2SCurio::handle).add();
        CHANNEL.messageBuilder(S2CAuction.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CAuction::encode).decoder(S2CAuction::new).consumerMainThread(S2CAuction::handle).add();
        CHANNEL.messageBuilder(C2SAuction.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SAuction::encode).decoder(C2SAuction::new).consumerMainThread(C2SAuction::handle).add();
        CHANNEL.messageBuilder(S2CNpc.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CNpc::encode).decoder(S2CNpc::new).consumerMainThread(S2CNpc::handle).add();
        CHANNEL.messageBuilder(C2SNpc.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SNpc::encode).decoder(C2SNpc::new).consumerMainThread(C2SNpc::handle).add();
        CHANNEL.messageBuilder(S2CStoryQuests.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CStoryQuests::encode).decoder(S2CStoryQuests::new).consumerMainThread(S2CStoryQuests::handle).add();
        CHANNEL.messageBuilder(S2CCorpseMark.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CCorpseMark::encode).decoder(S2CCorpseMark::new).consumerMainThread(S2CCorpseMark::handle).add();
        CHANNEL.messageBuilder(S2CSeaTasks.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CSeaTasks::encode).decoder(S2CSeaTasks::new).consumerMainThread(S2CSeaTasks::handle).add();
        CHANNEL.messageBuilder(S2CTournament.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CTournament::encode).decoder(S2CTournament::new).consumerMainThread(S2CTournament::handle).add();
        CHANNEL.messageBuilder(S2CCatchChoice.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CCatchChoice::encode).decoder(S2CCatchChoice::new).consumerMainThread(S2CCatchChoice::handle).add();
        // C2SCatchChoice takes id 109, after the client-bound S2CCatchChoice at 108.
        CHANNEL.messageBuilder(C2SCatchChoice.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SCatchChoice::encode).decoder(C2SCatchChoice::new).consumerMainThread(C2SCatchChoice::handle).add();
        CHANNEL.messageBuilder(C2SCreativeSlot.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SCreativeSlot::encode).decoder(C2SCreativeSlot::new).consumerMainThread(C2SCreativeSlot::handle).add();
        CHANNEL.messageBuilder(S2CReadRecord.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CReadRecord::encode).decoder(S2CReadRecord::new).consumerMainThread(S2CReadRecord::handle).add();
        CHANNEL.messageBuilder(S2CHeart.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CHeart::encode).decoder(S2CHeart::new).consumerMainThread(S2CHeart::handle).add();
        CHANNEL.messageBuilder(C2SHeartChoice.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SHeartChoice::encode).decoder(C2SHeartChoice::new).consumerMainThread(C2SHeartChoice::handle).add();
        CHANNEL.messageBuilder(S2CCinema.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CCinema::encode).decoder(S2CCinema::new).consumerMainThread(S2CCinema::handle).add();
        CHANNEL.messageBuilder(C2SCinema.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SCinema::encode).decoder(C2SCinema::new).consumerMainThread(C2SCinema::handle).add();
        CHANNEL.messageBuilder(S2COffer.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2COffer::encode).decoder(S2COffer::new).consumerMainThread(S2COffer::handle).add();
        CHANNEL.messageBuilder(S2CPass.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CPass::encode).decoder(S2CPass::new).consumerMainThread(S2CPass::handle).add();
        // C2SPass takes id 118, after the client-bound S2CPass at 117.
        CHANNEL.messageBuilder(C2SPass.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SPass::encode).decoder(C2SPass::new).consumerMainThread(C2SPass::handle).add();
        CHANNEL.messageBuilder(S2COpenRepairs.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2COpenRepairs::encode).decoder(S2COpenRepairs::new).consumerMainThread(S2COpenRepairs::handle).add();
        CHANNEL.messageBuilder(S2CAnnounce.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CAnnounce::encode).decoder(S2CAnnounce::new).consumerMainThread(S2CAnnounce::handle).add();
        CHANNEL.messageBuilder(S2CStreams.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CStreams::encode).decoder(S2CStreams::new).consumerMainThread(S2CStreams::handle).add();
        CHANNEL.messageBuilder(S2COpenGearRepair.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2COpenGearRepair::encode).decoder(S2COpenGearRepair::new).consumerMainThread(S2COpenGearRepair::handle).add();
        CHANNEL.messageBuilder(C2SGearRepair.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SGearRepair::encode).decoder(C2SGearRepair::new).consumerMainThread(C2SGearRepair::handle).add();
        CHANNEL.messageBuilder(C2SDecorScale.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SDecorScale::encode).decoder(C2SDecorScale::new).consumerMainThread(C2SDecorScale::handle).add();
        // C2SAct (125) and S2CAct (126) end the list. A message added after them would get id 127
        // and leave every existing id unchanged. Adding at the end is the only kind of addition
        // that does not shift other ids.
        CHANNEL.messageBuilder(C2SAct.class, index++, NetworkDirection.PLAY_TO_SERVER).encoder(C2SAct::encode).decoder(C2SAct::new).consumerMainThread(C2SAct::handle).add();
        CHANNEL.messageBuilder(S2CAct.class, index++, NetworkDirection.PLAY_TO_CLIENT).encoder(S2CAct::encode).decoder(S2CAct::new).consumerMainThread(S2CAct::handle).add();
    }

    // ---- convenience senders -------------------------------------------------

    public static void toTracking(ServerPlayer player, Object message) {
        // Sends one message to every player tracking this player's entity and to the player as
        // well. Forge calls the supplier when sending to find that entity. A player whom nobody
        // else tracks still receives the message, because the target includes the player
        // themselves.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), message);
    }

    /**
     * Sends a separate copy to each player by calling toPlayer once per player. If the server
     * returns no players, nothing is sent.
     */
    public static void toAll(MinecraftServer server, Object message) {
        // The call chain on the server yields the ServerPlayers this loop visits, and each one
        // gets its own send through PacketDistributor.PLAYER.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            toPlayer(p, message);
        }
    }

    /**
     * Targets exactly one player's connection. The message needs a PLAY_TO_CLIENT registration, or
     * the client will not pass it to a handler.
     */
    public static void toPlayer(ServerPlayer player, Object message) {
        // The supplier captures the player passed in, so the packet goes to that player's
        // connection and no one else's.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Sends from the client over its own connection to the server, so it only works on the client
     * side. The message should be one registered as PLAY_TO_SERVER, so that its handle runs on the
     * server thread.
     */
    public static void toServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
