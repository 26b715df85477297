package com.velvarix.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.entity.tide.TidespawnEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CombatTest {

    @AfterEach
    void leave() {
        Spots.leave();
    }

    /** Raises a shield (a right-click held for the 5 ticks a shield needs) facing the attacker. */
    static void raiseShield(ServerPlayer p, Entity facing) {
        Spots.hold(p, new ItemStack(Items.f_42740_));
        Spots.useItem(p);
        TestServer.tick(5);
        // atan2(dz, dx) is an angle measured from +X; subtracting 90 turns it into yaw, where 0
        // faces +Z. An attacker straight at +Z gives 90 - 90 = 0.
        p.m_146922_((float) Math.toDegrees(Math.atan2(facing.m_20189_() - p.m_20189_(), facing.m_20185_() - p.m_20185_())) - 90f);
    }

    @Test
    void aShieldBlocksATidespawnButNotAPlayerInADuel() {
        ServerPlayer p = Spots.player("shield1");
        // Off the arrival spot, so ArrivalShield's cover lifts on the next tick.
        p.m_6021_(p.m_20185_() + 1, p.m_20186_(), p.m_20189_());
        TidespawnEntity mob = Spots.tidespawn(p, 2);
        raiseShield(p, mob);
        float health = p.m_21223_();
        p.m_6469_(p.m_269291_().m_269333_(mob), 4f);
        // Health is unchanged, so the whole tide hit was blocked.
        assertEquals(health, p.m_21223_());

        ServerPlayer a = Spots.player("shield2"), b = Spots.player("shield3");
        TestServer.run("shield2> /duel shield3 own");
        TestServer.run("shield3> /duel accept shield2");
        // The duel must be under way before the hit, so its start is ticked through first.
        TestServer.tick(101);
        raiseShield(b, a);
        health = b.m_21223_();
        b.m_6469_(b.m_269291_().m_269075_(a), 4f);
        assertTrue(b.m_21223_() < health, "the duel hit was blocked");
        TestServer.run("shield3> /duel leave");
    }

    @Test
    void armourKeepsOnlyItsShareOfAHitsWear() {
        ServerPlayer p = Spots.player("wear1");
        // The same step off the arrival spot as in the shield test, so the cover lifts before the
        // hit.
        p.m_6021_(p.m_20185_() + 1, p.m_20186_(), p.m_20189_());
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        ItemStack[] armour = {new ItemStack(Items.f_42407_), new ItemStack(Items.f_42408_),
                new ItemStack(Items.f_42462_), new ItemStack(Items.f_42463_)};
        for (int i = 0; i < 4; i++) p.m_8061_(slots[i], armour[i]);
        TestServer.tick(1);
        // Threat 1 against leather (tier 1) leaves the tide hit as it is; below 90% health no close
        // call trims it, and the absorption keeps the player alive.
        TidespawnEntity mob = Spots.tidespawn(p, 2);
        mob.setThreat(1);
        // 17 of a 20-health player is 85%, below the 90% at which a close call would trim the hit.
        p.m_21153_(17f);
        p.m_7911_(20f);
        // 20 damage wears each piece 20 / 4 = 5 points, of which 5 * 0.4 = 2 are kept.
        p.m_6469_(p.m_269291_().m_269333_(mob), 20f);
        // The cast truncates: 5 * 0.4 = 2.0 gives 2, and a KEEP that left a fraction would round
        // down.
        for (ItemStack piece : armour) assertEquals((int) (5 * ArmorWear.KEEP), piece.m_41773_());
    }
}
