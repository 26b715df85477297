/*
 * Checks that at login a saved pet is compared with the pets the player owns. relogWearing writes
 * the look straight into AppearanceStore, whatever the ownership, then logs the player out and
 * back in. An unowned pet is taken off both the live Wardrobe look and the stored copy, while an
 * owned pet stays on.
 */
package com.velvarix.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.server.db.AppearanceStore;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AppearanceSyncTest {

    @AfterEach
    void leave() {
        Spots.leave();
    }

    /** Stores a worn pet for the player as a saved look would hold it, then logs it in again. */
    static ServerPlayer relogWearing(String name, PetType pet, boolean owned) {
        ServerPlayer p = Spots.player(name);
        // Ownership is granted before the look is saved, so it is already on record at the next
        // login.
        if (owned) FCCapabilities.get(p).grantPet(pet);
        UUID id = p.m_20148_();
        Appearance look = Wardrobe.appearance(id);
        look.setPet(pet);
        AppearanceStore.saveAppearance(id, look);
        Spots.leave();
        ServerPlayer back = Spots.player(name);
        // Four ticks let the login handling run before the caller reads the look.
        TestServer.tick(4);
        return back;
    }

    @Test
    void loginTakesOffAPetThePlayerDoesNotOwnAndKeepsAnOwnedOne() {
        // The indexes only pick two different pets, so PetType needs at least four values.
        PetType stray = PetType.values()[2];
        ServerPlayer p = relogWearing("look1", stray, false);
        assertNull(Wardrobe.appearance(p.m_20148_()).pet());
        assertNull(AppearanceStore.loadAppearance(p.m_20148_()).pet());

        PetType owned = PetType.values()[3];
        ServerPlayer q = relogWearing("look2", owned, true);
        assertEquals(owned, Wardrobe.appearance(q.m_20148_()).pet());
    }
}
