/*
 * Sets each level's weather against its forecast before a WeatherManager reset, so any change
 * after the tick shows the manager acted. The first test expects the forecast to be applied within
 * one tick and command weather then to hold for 25 ticks; the second turns the weather-cycle rule
 * off and expects the command weather to stay.
 */
package com.velvarix.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.location.LocationManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;

import org.junit.jupiter.api.Test;

class WeatherManagerTest {

    static void putWeather(ServerLevel level, boolean rain) {
        if (rain) level.m_8606_(0, 6000, true, false);
        else level.m_8606_(6000, 0, false, false);
    }

    static boolean raining(ServerLevel level) {
        return level.m_6106_().m_6534_();
    }

    @Test
    void levelsTakeTheirForecastAndKeepCommandWeatherUntilItTurns() {
        ServerLevel level = Spots.level(LocationManager.ISLANDS);
        boolean wet = WeatherType.forecast(level).wet();
        putWeather(level, !wet);
        WeatherManager.reset();
        TestServer.tick(1);
        assertEquals(wet, raining(level));

        putWeather(level, !wet);
        TestServer.tick(25);
        assertEquals(!wet, raining(level), "weather set by a command holds while the forecast stands");
    }

    @Test
    void aLevelWithoutTheWeatherCycleIsLeftAlone() {
        ServerLevel level = Spots.level(LocationManager.OCEAN);
        var cycle = level.m_46469_().m_46170_(GameRules.f_46150_);
        boolean wet = WeatherType.forecast(level).wet();
        cycle.m_46246_(false, TestServer.server());
        try {
            putWeather(level, !wet);
            WeatherManager.reset();
            TestServer.tick(1);
            assertEquals(!wet, raining(level));
        } finally {
            // Turned back on even when the assertion fails, so later tests run with the cycle.
            cycle.m_46246_(true, TestServer.server());
        }
    }
}
