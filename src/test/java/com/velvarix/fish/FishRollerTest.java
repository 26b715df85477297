/*
 * Tests FishRoller against the species and locations that the loaders put into VelvaRixData once
 * the server has started. A seeded run of rolls at home_shoals must stay inside that location's
 * table and within each species' weight, quality and value bounds. A species tied to one location
 * must bite only there, and lift must raise a rare tier's share of the weights. The
 * exclusive-species test swaps the global species map through replaceSpecies and restores the
 * saved map in finally, so other tests see the loaded data again.
 */
package com.velvarix.fish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.tackle.BaitType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;

/** A catch is rolled from the species the loaders put in VelvaRixData. */
class FishRollerTest {

    /**
     * Every number is zero and there is no bait, so the rolls depend only on the table weights.
     */
    private static final FishRoller.Modifiers PLAIN = new FishRoller.Modifiers(0f, 0f, 0, BaitType.NONE);

    private static ResourceLocation id(String path) {
        return new ResourceLocation("velvarix", path);
    }

    @Test
    void rollsACatchFromTheLoadedLocationTable() {
        // This is called only so that the server starts and the loaders fill VelvaRixData.
        TestServer.server();
        FishingLocation home = VelvaRixData.location(id("home_shoals")).orElseThrow();
        Set<ResourceLocation> table = new HashSet<>();
        home.fish().forEach(e -> table.add(e.species()));
        // The fixed seed makes all 400 rolls repeatable from run to run.
        RandomSource random = RandomSource.m_216335_(42L);
        Set<ResourceLocation> seen = new HashSet<>();
        for (int i = 0; i < 400; i++) {
            FishRoller.Roll roll = FishRoller.roll(home, new PlayerProgress(), PLAIN, c -> true, random);
            FishSpecies s = roll.species();
            assertTrue(table.contains(s.id()), s.id().toString());
            // The weight may reach 1.25 times the species' maximum, with 0.01 of slack for float
            // rounding: a maxWeight of 2 allows up to 2.51.
            assertTrue(roll.weight() >= s.minWeight() - 0.01f && roll.weight() <= s.maxWeight() * 1.25f + 0.01f,
                    s.id() + " weighs " + roll.weight());
            assertTrue(roll.quality() >= 1 && roll.quality() <= 100, "quality " + roll.quality());
            assertTrue(roll.value() > 0, "value " + roll.value());
            seen.add(s.id());
        }
        // Across 400 rolls at least three distinct species must come up, so the roll draws from
        // the whole table and not from a single entry.
        assertTrue(seen.size() >= 3, "species drawn: " + seen);
        // nothing passes the category filter: no catch
        assertNull(FishRoller.roll(home, new PlayerProgress(), PLAIN, c -> false, random));
    }

    @Test
    void anExclusiveSpeciesBitesOnlyInItsOwnLocation() {
        TestServer.server();
        Map<ResourceLocation, FishSpecies> saved = new HashMap<>();
        VelvaRixData.allSpecies().forEach(s -> saved.put(s.id(), s));
        // The only non-empty Optional names kelp_reef, and that is what binds the relic to that
        // location.
        FishSpecies relic = new FishSpecies(id("t4_relic"), "fish.velvarix.t4_relic", Rarity.RARE, 1f, 2f, 50,
                0.4f, -1, Category.FISH, Optional.empty(), Optional.empty(), Optional.of(id("kelp_reef")),
                Optional.empty());
        Map<ResourceLocation, FishSpecies> with = new HashMap<>(saved);
        with.put(relic.id(), relic);
        try {
            VelvaRixData.replaceSpecies(with);
            List<FishingLocation.Entry> only = List.of(new FishingLocation.Entry(relic.id(), 10));
            // This location's id is kelp_reef, and its table holds only the relic, at weight 10.
            FishingLocation own = new FishingLocation(id("kelp_reef"), "n", "", 1, 0, BlockPos.f_121853_, 0,
                    0f, 0f, only, false);
            // The second location differs only in its id, so a null roll there shows that the
            // relic's location check refuses it.
            FishingLocation other = own.withId(id("home_shoals"));
            RandomSource random = RandomSource.m_216335_(7L);
            FishRoller.Roll roll = FishRoller.roll(own, new PlayerProgress(), PLAIN, c -> true, random);
            assertNotNull(roll);
            assertEquals(relic.id(), roll.species().id());
            assertNull(FishRoller.roll(other, new PlayerProgress(), PLAIN, c -> true, random));
        } finally {
            // Restoring the saved copy removes the relic again, so other tests see the loaded
            // species only.
            VelvaRixData.replaceSpecies(saved);
        }
    }

    @Test
    void liftRaisesARareTierToItsFloorShare() {
        FishSpecies common = species("c", Rarity.COMMON);
        FishSpecies epic = species("e", Rarity.EPIC);
        double[] w = {100, 1};
        FishRoller.lift(List.of(common, epic), w);
        // Whatever else lift changes, the epic's share of the total must end at 0.04, within 1e-9.
        // If the common weight stays at 100, that means an epic weight of about 4.1667.
        assertEquals(0.04, w[1] / (w[0] + w[1]), 1e-9);
        // a tier already above its floor, or filling the whole pool, is left alone
        double[] high = {50, 50};
        FishRoller.lift(List.of(common, epic), high);
        assertEquals(50, high[1]);
        double[] all = {3, 4};
        FishRoller.lift(List.of(epic, epic), all);
        // Both entries are epic, so the tier fills the whole pool and the first weight stays at 3.
        assertEquals(3, all[0]);
    }

    private static FishSpecies species(String path, Rarity rarity) {
        // A bare species with weights from 1 to 2 and every Optional empty, so it has no location
        // or other tie.
        return new FishSpecies(id(path), path, rarity, 1f, 2f, 10, 0.3f, -1, Category.FISH,
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }
}
