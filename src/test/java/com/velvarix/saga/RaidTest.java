/*
 * Checks that a night raid reaches the player's home level once their chapter is set, and that
 * ending every raider leaves salvage in the player's inventory. setDayTime writes the level clock
 * by reflection, and the test saves the clock first and registers an undo hook that restores it.
 */
package com.velvarix.saga;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.entity.tide.TideRegistry;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.registry.FCItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RaidTest {

    @AfterEach
    void leave() {
        Spots.leave();
    }

    /** Sets the level's clock as /time set does (the stand-in has no such command). */
    static void setDayTime(Level level, long time) {
        try {
            // Writes the private dayTime field directly, so the new time takes effect without any
            // command.
            var field = Level.class.getDeclaredField("dayTime");
            field.setAccessible(true);
            field.setLong(level, time);
        } catch (ReflectiveOperationException e) {
            // Wrapping the checked reflection failure lets test bodies call this without declaring
            // an exception.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void aNightRaidLandsOnTheIslandAndBeatingItPays() {
        ServerPlayer p = Spots.player("raid1");
        ServerLevel islands = Spots.home(p);
        FCCapabilities.get(p).setChapter(Chapter.SOMETHING_IN_THE_SURF);
        long clock = islands.m_46468_();
        // The restore hook is registered before the clock changes, so a failed assertion still
        // leaves the original time behind.
        Spots.undo(() -> setDayTime(islands, clock));
        setDayTime(islands, 13_300);

        List<TidespawnEntity> raiders = List.of();
        // A new player waits 3600 ticks; then one check in six, every 200 ticks, starts a raid.
        for (int t = 0; t < 12_000 && raiders.isEmpty(); t += 200) {
            TestServer.tick(200);
            // Filtering by level keeps raiders that the registry holds for other levels out of the
            // count.
            raiders = TideRegistry.of(Raid.SOURCE).stream().filter(m -> m.m_9236_() == islands).toList();
        }
        assertFalse(raiders.isEmpty(), "no raid landed");

        raiders.forEach(TidespawnEntity::m_146870_);
        // The extra 200 ticks give the raid time to pay out before the inventory is read.
        TestServer.tick(200);
        int salvage = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            if (p.m_150109_().m_8020_(i).m_150930_(FCItems.SALVAGE.get())) salvage += p.m_150109_().m_8020_(i).m_41613_();
        }
        // Salvage is summed over every slot, and the reward must be at least 4 plus 2 per raider:
        // 3 raiders need 10 or more.
        assertTrue(salvage >= 4 + 2 * raiders.size(), "salvage " + salvage);
    }
}
