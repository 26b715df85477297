/*
 * Checks the per-player progress capability: it is attached at login with the starter location
 * unlocked, it survives a logout and login, it is carried to a player after death and respawn, and
 * the stored contract board still matches after a zone unlock. Each test uses its own player name
 * so stored progress from one test cannot leak into another.
 */
package com.velvarix.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.cosmetic.PetType;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.progression.Contract;
import com.velvarix.progression.ContractTracker;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProgressCapabilityTest {

    @AfterEach
    void leave() {
        Spots.leave();
    }

    @Test
    void loginAttachesProgressWithTheStarterLocation() {
        ServerPlayer p = Spots.player("cap1");
        assertTrue(FCCapabilities.of(p).isPresent());
        FishingLocation starter = VelvaRixData.starterLocation().orElseThrow();
        assertTrue(FCCapabilities.get(p).hasUnlocked(starter.id()));
    }

    @Test
    void progressSurvivesLogoutAndLogin() {
        ServerPlayer p = Spots.player("cap2");
        PlayerProgress progress = FCCapabilities.get(p);
        // addCoins takes a difference, so adding the target minus the current balance sets the
        // balance to exactly 12,345. For example, a stored 100 gets +12,245.
        progress.addCoins(12_345 - progress.coins());
        PetType pet = PetType.values()[1];
        progress.grantPet(pet);
        FCCapabilities.get(p).cargo().setStackInSlot(0, new ItemStack(Items.f_42398_, 3));
        // Leaving here ends this session, so the next Spots.player call builds a new player
        // object, as assertNotSame checks.
        Spots.leave();

        ServerPlayer again = Spots.player("cap2");
        assertNotSame(p, again);
        PlayerProgress loaded = FCCapabilities.get(again);
        assertEquals(12_345, loaded.coins());
        assertTrue(loaded.hasPet(pet));
        assertEquals(3, loaded.cargo().getStackInSlot(0).m_41613_());
    }

    @Test
    void progressIsCarriedOverToTheRespawnedPlayer() {
        ServerPlayer p = Spots.player("cap3");
        PlayerProgress progress = FCCapabilities.get(p);
        progress.addCoins(777 - progress.coins());
        // The player is killed with its own damage source, then the server's player list builds
        // the respawned player.
        p.m_6667_(p.m_269291_().m_269341_());
        ServerPlayer fresh = TestServer.server().m_6846_().m_11236_(p, false);
        assertNotSame(p, fresh);
        assertEquals(777, FCCapabilities.get(fresh).coins());
    }

    @Test
    void unlockingAZoneRollsTheBoardTheStoredProgressBelongsTo() {
        ServerPlayer p = Spots.player("cap4");
        PlayerProgress progress = FCCapabilities.get(p);
        Contract first = ContractTracker.board(p, progress).get(0);
        // Contract 0 is filled to its goal before the unlock, so the stored progress belongs to
        // the board that was shown.
        progress.addContractProgress(0, first.goal(), false);
        assertTrue(progress.unlock(new ResourceLocation("velvarix", "kelp_reef")));
        // What the journal and the welcome card draw from the stored day and pool.
        List<Contract> shown = Contract.forDay(progress.contractDay(), progress.contractPool(), p.m_20148_(), progress);
        // Rebuilding from the stored day and pool must give the same list the tracker returns now.
        assertEquals(ContractTracker.board(p, progress), shown);
    }
}
