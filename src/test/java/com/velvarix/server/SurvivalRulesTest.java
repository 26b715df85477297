/*
 * Checks the server's survival rules: no player damage outside a duel, hits from tide mobs that
 * stop short of killing, scaled healing, tide deaths that leave the player alive in place, and a
 * spawn filter for the fishing levels. unshielded moves a player off his arrival spot first, so
 * the tests that need damage are not blocked by the arrival cover.
 */
package com.velvarix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.location.LocationManager;
import com.velvarix.registry.FCEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SurvivalRulesTest {

    @AfterEach
    void leave() {
        Spots.leave();
    }

    /** Steps the player off its arrival spot, which lifts ArrivalShield's cover from the next tick. */
    static ServerPlayer unshielded(String name) {
        ServerPlayer p = Spots.player(name);
        // One block along x is enough to leave the arrival spot, and the tick lets the cover lift
        // before the player is returned.
        p.m_6021_(p.m_20185_() + 1, p.m_20186_(), p.m_20189_());
        TestServer.tick(1);
        return p;
    }

    @Test
    void playersCannotHurtPlayersOutsideADuel() {
        ServerPlayer a = unshielded("pvp1");
        ServerPlayer b = unshielded("pvp2");
        float health = b.m_21223_();
        // The hurt call must report no damage, and the attacker, not the victim, receives the
        // explanation.
        String out = Spots.printed(() -> assertFalse(b.m_6469_(b.m_269291_().m_269075_(a), 6f)));
        assertEquals(health, b.m_21223_());
        assertTrue(out.contains("[pvp1] explain.velvarix.no_pvp"), out);
        assertFalse(SurvivalRules.inPvp(b));
    }

    @Test
    void tideHitsNeverKillAtFullHealthAndPutThePlayerInCombat() {
        ServerPlayer p = unshielded("tide1");
        TidespawnEntity mob = Spots.tidespawn(p, 2);
        p.m_21153_(p.m_21233_());
        // A 500-point hit at full health must leave exactly 2 health, not a death.
        String out = Spots.printed(() -> p.m_6469_(p.m_269291_().m_269333_(mob), 500f));
        assertTrue(p.m_6084_());
        assertEquals(2f, p.m_21223_(), 0.01f);
        assertTrue(out.contains("[tide1] combat.velvarix.close_call"), out);
        assertTrue(SurvivalRules.inCombat(p));

        p.m_5634_(4f);
        // While the player is in combat, a heal of 4 leaves health at 2.
        assertEquals(2f, p.m_21223_(), 0.01f);
    }

    @Test
    void healingOutOfCombatIsScaledDown() {
        ServerPlayer p = Spots.player("heal1");
        // The player's level must allow fishing for the scaled-healing rule to be the one tested.
        assertTrue(LocationManager.allowsFishing(p.m_9236_()));
        p.m_21153_(10f);
        p.m_5634_(4f);
        float scale = com.velvarix.FCConfig.COMMON.regenScale.get().floatValue();
        // Out of combat, a heal of 4 from 10 health gives 10 + 4 × scale; a scale of 0.5 would
        // give 12.
        assertEquals(10f + 4f * scale, p.m_21223_(), 0.01f);
    }

    @Test
    void aTideDeathWashesThePlayerAshoreAlive() {
        ServerPlayer p = Spots.player("ashore1");
        TidespawnEntity mob = Spots.tidespawn(p, 2);
        Vec3 where = p.m_20182_();
        p.m_21153_(1f);
        // At 1 health, a death from a tide mob must restore full health, apply the effect and keep
        // the player where he stood.
        p.m_6667_(p.m_269291_().m_269333_(mob));
        assertTrue(p.m_6084_());
        assertEquals(p.m_21233_(), p.m_21223_(), 0.01f);
        assertTrue(p.m_21023_(MobEffects.f_19597_));
        assertEquals(where, p.m_20182_());
        assertFalse(SurvivalRules.inCombat(p));
    }

    @Test
    void onlyOurMobsSpawnNaturallyInTheFishingLevels() {
        ServerLevel islands = Spots.level(LocationManager.ISLANDS);
        var zombie = EntityType.f_20520_.m_20615_(islands);
        // A natural zombie spawn in the islands level is cancelled, while a spawn-egg zombie, a
        // natural tidespawn and a natural zombie in the overworld all go through.
        var natural = new MobSpawnEvent.FinalizeSpawn(zombie, islands, 0, 70, 0, MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(natural);
        assertTrue(natural.isSpawnCancelled());

        var egg = new MobSpawnEvent.FinalizeSpawn(zombie, islands, 0, 70, 0, MobSpawnType.SPAWN_EGG);
        MinecraftForge.EVENT_BUS.post(egg);
        assertFalse(egg.isSpawnCancelled());

        var ours = new MobSpawnEvent.FinalizeSpawn(FCEntities.TIDESPAWN.get().m_20615_(islands), islands, 0, 70, 0, MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(ours);
        assertFalse(ours.isSpawnCancelled());

        var overworld = new MobSpawnEvent.FinalizeSpawn(EntityType.f_20520_.m_20615_(Spots.overworld()),
                Spots.overworld(), 0, 70, 0, MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(overworld);
        assertFalse(overworld.isSpawnCancelled());
        // A tick after the events runs the server once with the spawn checks behind it.
        TestServer.tick(1);
    }
}
