package com.velvarix.weather;

import com.velvarix.VelvaRix;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Keeps each level's weather. Once a second every level is checked against its forecast
 * ({@link WeatherType#forecast}); when the forecast turns, the level's rain and thunder are set to
 * match for the rest of the spell, and everyone there sees it come in. Weather set by a command
 * holds until the forecast next turns. A level with {@code doWeatherCycle} off is left alone.
 *
 * <p>Registered on the Forge bus by the mod class.</p>
 */
public final class WeatherManager {

    /** Ticks between checks. */
    private static final int PERIOD = 20;
    /** The rain and thunder timers run past the spell by this much, so the forecast turns first. */
    private static final int OVERRUN = 1200;

    /** The weather last put on each level. */
    private static final Map<ResourceKey<Level>, WeatherType> KEPT = new HashMap<>();

    private static int countdown = 0;

    private WeatherManager() {
    }

    /** Forgets every level's weather, so the next world starts fresh. */
    public static void reset() {
        KEPT.clear();
        countdown = 0;
    }

    /** The weather where the player is. */
    public static WeatherType forPlayer(Player player) {
        return player == null ? WeatherType.CLEAR : WeatherType.of(player.m_9236_());
    }

    /** After a voyage: the weather of the level arrived in is settled and shown at once. */
    public static void onTravelled(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        keep(level);
        send(player, level);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (--countdown > 0) {
            return;
        }
        countdown = PERIOD;
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            keep(level);
        }
    }

    /** Puts the forecast on the level if it turned since it was last put there. */
    private static void keep(ServerLevel level) {
        if (!level.m_46469_().m_46207_(GameRules.f_46150_)) {
            return;
        }
        WeatherType want = WeatherType.forecast(level);
        WeatherType was = KEPT.put(level.m_46472_(), want);
        if (want == was) {
            return;
        }
        int left = (int) WeatherType.ticksLeftInSpell(level) + OVERRUN;
        if (want.wet()) {
            level.m_8606_(0, left, true, want.lightning());
        } else {
            level.m_8606_(left, 0, false, false);
        }
        VelvaRix.LOGGER.info("[VelvaRix] weather in {}: {} -> {}",
                level.m_46472_().m_135782_(), was == null ? "-" : was.id(), want.id());
    }

    /** Sends the level's rain and thunder to the player, as the game does on arrival. */
    private static void send(ServerPlayer player, ServerLevel level) {
        if (player.f_8906_ == null) {
            return;
        }
        player.f_8906_.m_9829_(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.f_132160_, level.m_46722_(1.0f)));
        player.f_8906_.m_9829_(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.f_132161_, level.m_46661_(1.0f)));
    }
}
