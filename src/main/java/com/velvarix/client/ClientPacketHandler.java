package com.velvarix.client;

import com.velvarix.client.screen.CratePreviewScreen;
import com.velvarix.client.screen.FishPassScreen;
import com.velvarix.client.screen.HarbourScreen;
import com.velvarix.client.screen.IntroScreen;
import com.velvarix.client.screen.JournalScreen;
import com.velvarix.client.screen.ProjectScreen;
import com.velvarix.client.screen.QuartermasterScreen;
import com.velvarix.client.screen.SheepScreen;
import com.velvarix.client.screen.TabletScreen;
import com.velvarix.client.screen.TraderScreen;
import com.velvarix.client.screen.TravelScreen;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.fish.FishSpecies;
import com.velvarix.location.FishingLocation;
import com.velvarix.net.s2c.S2CAppearance;
import com.velvarix.net.s2c.S2CCatchResult;
import com.velvarix.net.s2c.S2CCratePreview;
import com.velvarix.net.s2c.S2CFishingState;
import com.velvarix.net.s2c.S2CHoldHaul;
import com.velvarix.net.s2c.S2CLoadouts;
import com.velvarix.net.s2c.S2COpenIslander;
import com.velvarix.net.s2c.S2CSkin;
import com.velvarix.net.s2c.S2CSyncContent;
import com.velvarix.net.s2c.S2CSyncProgress;
import com.velvarix.net.s2c.S2CTabletData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side handling of server-to-client packets. Writes incoming snapshots into the
 * client-local caches (progress, synced content) and opens the screens the server asks for.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientPacketHandler {

    /** A skin or cape packet: capes go to the cape store, skins to the skin store. */
    public static void skinOrCape(S2CSkin packet) {
        if (packet.cape) ClientCapes.accept(packet);
        else ClientSkins.accept(packet);
    }

    private ClientPacketHandler() {}

    public static void handleProgress(S2CSyncProgress packet) {
        ClientProgress.get().fromNetwork(packet.payload());
        GuideStore.onSynced();
    }

    public static void handleContent(S2CSyncContent packet) {

        // The whole map is built first and then swapped in, so lookups never see a partly filled
        // set; duplicate ids keep the last entry.
        Map<ResourceLocation, FishSpecies> species = new HashMap<>();
        packet.species().forEach(s -> species.put(s.id(), s));
        VelvaRixData.replaceSpecies(species);

        Map<ResourceLocation, FishingLocation> locations = new HashMap<>();
        packet.locations().forEach(l -> locations.put(l.id(), l));
        VelvaRixData.replaceLocations(locations);

        ClientProgress.setHungerOn(packet.hunger());
    }

    public static void handleFishingState(S2CFishingState packet) {
        FishingHudState.accept(packet);
    }

    public static void handleCatch(S2CCatchResult packet) {
        CatchPopup.show(packet);
    }

    public static void openRepairs() {
        Minecraft.m_91087_().m_91152_(new ProjectScreen());
    }

    /** Open the destination picker. */
    public static void openTravelScreen() {
        Minecraft.m_91087_().m_91152_(new TravelScreen());
    }

    /** Hand a hold haul to the reveal screen. */
    public static void revealHaul(S2CHoldHaul packet) {
        FishPassScreen.reveal(packet);
    }

    /** Open the crate preview for the packet's data. */
    public static void openCratePreview(S2CCratePreview packet) {
        Minecraft.m_91087_().m_91152_(new CratePreviewScreen(packet));
    }

    /** Loadouts, slots, worn realm, crate prizes and stash arriving from the server. */
    public static void loadouts(S2CLoadouts packet) {
        // Items come before slots and worn realm, in the same call, so GUIs reading between calls
        // on this thread see no mix.
        ClientLoadouts.set(packet.story, packet.sea);
        ClientLoadouts.slots(packet.storySlots, packet.seaSlots);
        ClientLoadouts.worn(packet.seaWorn);
        ClientLoadouts.crate(packet.crate);
        ClientLoadouts.stash(packet.stashStory, packet.stashSea, packet.stashCommon, packet.stashHere);
    }

    public static void openCompanyScreen() {
        ClientCompany.open();
    }

    public static void openSheepScreen() {
        Minecraft.m_91087_().m_91152_(new SheepScreen());
    }

    /** An appearance arriving — stored for its player. {@code self} marks the player's own
     *  update: that one also sets what the account owns and decides whether the opening is due. */
    public static void handleAppearance(S2CAppearance packet) {
        // The appearance is stored before prefixes refresh, so the refresh can read the new one.
        ClientAppearances.put(packet.player, packet.appearance);
        ClientPrefixes.refresh(packet.player);
        if (packet.self) {
            ClientAppearances.setOwned(packet.owned);
            // An appearance not yet created means a new player: the opening is due.
            if (!packet.appearance.created()) { openingPending = true; openingSince = System.currentTimeMillis(); }
            else openingPending = false;
            // Only the player's own update ends the join wait; updates for other players leave it
            // on.
            joining = false;
        }
    }

    /** The player joined a world — wait for their own appearance before showing the game. */
    public static void onJoinedWorld() { joining = true; joiningSince = System.currentTimeMillis(); }

    /**
     * openingShown stays true after the opening has started, so a second created:false update
     * cannot start it twice until resetOpening.
     */
    private static boolean openingPending;
    private static boolean openingShown;
    private static boolean joining;
    private static long joiningSince;
    private static long openingSince;

    /** True while the join wait or a pending opening should hold; both give up after their
     *  timeouts. */
    public static boolean openingAwaited() {
        // The join wait takes priority and holds regardless of the opening flags until it times
        // out.
        if (joining && !OpeningCurtain.joinExpired(joiningSince)) return true;
        return openingPending && !openingShown && !OpeningCurtain.expired(openingSince);
    }

    /** Once the player and level exist and no screen is open, start the opening. */
    public static void tickOpening() {
        if (!openingPending || openingShown) return;
        Minecraft mc = Minecraft.m_91087_();
        // The opening waits for a player, a level and no open screen, and retries on later ticks
        // until then.
        if (mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
            openingShown = true;
            openingPending = false;
            Tutorial.reset();
            MinigameTutorial.reset();
            IntroScreen.markCreated();
        }
    }

    /**
     * The join flags are left untouched here.
     */
    public static void resetOpening() { openingPending = false; openingShown = false; }

    /** The tablet's state arriving. */
    public static void handleTabletData(S2CTabletData packet) {
        TabletScreen.accept(packet);
    }

    /** Open the tablet screen. */
    public static void openTablet() {
        Minecraft.m_91087_().m_91152_(new TabletScreen());
    }

    /** Open the harbour screen. */
    public static void openHarbour() { Minecraft.m_91087_().m_91152_(new HarbourScreen()); }

    /** Open the journal. */
    public static void openJournal() { Minecraft.m_91087_().m_91152_(new JournalScreen()); }

    /**
     * An islander was opened: a keeper opens nothing here, a quartermaster opens their own
     * screen, and every other role opens the trader screen.
     */
    public static void openIslander(S2COpenIslander packet) {
        Minecraft mc = Minecraft.m_91087_();
        // A keeper is answered by nothing here, so no screen opens.
        if (packet.role == IslanderEntity.Role.KEEPER) return;
        if (packet.role == IslanderEntity.Role.QUARTERMASTER) mc.m_91152_(new QuartermasterScreen(packet.harbour));
        else mc.m_91152_(new TraderScreen(packet.role, packet.harbour));
    }
}
