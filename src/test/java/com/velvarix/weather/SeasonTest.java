/*
 * Moves the clock to tick DAYS_PER_SEASON × 24000, saves all levels, opens a second server on the
 * same world folder and expects its ocean level to be in SUMMER, the season of the saved day. The
 * old time is put back in finally.
 */
package com.velvarix.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.velvarix.TestServer;
import com.velvarix.location.LocationManager;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class SeasonTest {

    @Test
    void aWorldSavedOnASummerDayStartsAgainInSummer() {
        MinecraftServer server = TestServer.server();
        long before = server.m_129783_().m_46468_();
        TestServer.run("time set " + Season.DAYS_PER_SEASON * 24000);
        try {
            // What the stop saves, then the start's levels on the same world folder.
            server.m_195514_(true, true, false);
            MinecraftServer again = new MinecraftServer(TestServer.dir(), TestServer.dir().resolve("world"), true);
            again.createLevels(List.of(LocationManager.OCEAN));
            assertEquals(Season.SUMMER, Season.of(again.m_129880_(LocationManager.OCEAN)));
        } finally {
            TestServer.run("time set " + before);
        }
    }
}
