/*
 * Checks two client stores that server-to-client packets fill. ClientSkills holds the latest skill
 * snapshot and the last non-empty offer of rolled skills. The guide notes arrive in the progress
 * sync and drive Onboarding and WindowHints. The second test runs both ways: a server change
 * reaches the client only when sync() is called, and a click on the tablet card writes a note on
 * the server that must outlive a logout. The notes are set to null at the end so the shared player
 * starts clean.
 */
package com.velvarix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.velvarix.TestServer;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.net.s2c.S2CSkills;
import com.velvarix.net.s2c.S2CSyncProgress;
import com.velvarix.skills.SkillState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** Client stores the S2C packets fill, and the guide's notes in the synced progress. */
class ClientStoresTest {

    @Test
    void skillSnapshotsReplaceTheStateAndAnEmptyRollKeepsTheLastOffer() {
        SkillState first = new SkillState();
        first.xp = 500;
        ClientSkills.receive(new S2CSkills(first, List.of("angler", "sailor")));
        // assertSame: the received snapshot object itself becomes the state, with no copy.
        assertSame(first, ClientSkills.get());
        assertEquals(List.of("angler", "sailor"), ClientSkills.rolled());
        // Kept so the next packet can show that an empty roll leaves the offer's time untouched as
        // well as its list.
        long offeredAt = ClientSkills.rolledAt();

        SkillState second = new SkillState();
        second.xp = 900;
        ClientSkills.receive(new S2CSkills(second, List.of()));
        assertSame(second, ClientSkills.get());
        assertEquals(List.of("angler", "sailor"), ClientSkills.rolled(), "an empty roll keeps the offer");
        assertEquals(offeredAt, ClientSkills.rolledAt());

        ClientSkills.clear();
        // After clear, get() still returns a state, with xp 0, rather than null.
        assertEquals(0L, ClientSkills.get().xp);
        assertTrue(ClientSkills.rolled().isEmpty());
    }

    @Test
    void guideNotesComeWithTheSyncAndWhatAGuideWritesReachesTheServer() {
        ServerPlayer sp = ClientKit.inWorld();
        Minecraft mc = ClientKit.mc();
        // A started course note makes Onboarding.active() true, but only after sync(), since the
        // client sees notes only through the progress packet.
        FCCapabilities.get(sp).setGuideNote(ONBOARDING, "started\nat=cast\n");   // a course under way
        sync(sp);
        assertTrue(Onboarding.active());
        // Run as a console line naming the player; the skip also writes "reached=99" into the
        // velvarix-course.txt note, which is why the cleanup below clears that note too.
        Main.handleLine(TestServer.server(), "fc admin course skip " + sp.m_36316_().getName());
        sync(sp);
        assertFalse(Onboarding.active(), "the skip ends the course once synced");

        // The tablet's first-visit card shows on its frame; a click dismisses it.
        ClientPacketHandler.openTablet();
        Screen tablet = mc.f_91080_;
        // Posting the screen's render-post event is what lets WindowHints mark the tablet's card
        // as pending; the test draws no real frame.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(tablet, new GuiGraphics(mc, mc.m_91269_().m_110104_()), 0, 0, 0f));
        assertTrue(WindowHints.cardPending(tablet));
        mc.f_91067_.m_91530_(0L, 0, 1, 0);
        mc.f_91067_.m_91530_(0L, 0, 0, 0);
        // The note holds the id of the window whose hint was seen, here "tablet", and it is read
        // straight from the server-side capability.
        assertEquals("tablet", FCCapabilities.get(sp).guideNote(HINTS), "the hint seen reached the server");
        mc.m_91152_(null);

        TestServer.tick(1);   // the seal's refusal: the player leaves and the server saves them
        ClientKit.assertRefused(sp);
        // The returned player is a new ServerPlayer object; the note is read from it to prove it
        // came back from the save.
        ServerPlayer again = ClientKit.joined();
        assertEquals("tablet", FCCapabilities.get(again).guideNote(HINTS), "kept over the logout");
        sync(again);
        // Checked against the old tablet screen object: once the synced note names "tablet", its
        // card no longer counts as pending.
        assertFalse(WindowHints.cardPending(tablet), "the hint seen comes back with the sync");
        for (String note : List.of(ONBOARDING, "velvarix-course.txt", HINTS)) FCCapabilities.get(again).setGuideNote(note, null);
    }

    /**
     * The keys under which the guide notes are stored in the player's progress.
     */
    private static final String ONBOARDING = "velvarix-onboarding.txt", HINTS = "velvarix-window-hints.txt";

    /** The server's progress sync as the client takes it. */
    private static void sync(ServerPlayer sp) {
        // Builds the packet from the server's live capability and hands it straight to the client
        // handler, with no network in between.
        ClientPacketHandler.handleProgress(new S2CSyncProgress(FCCapabilities.get(sp)));
    }
}
