package com.velvarix.social;

import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Shards;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CSocial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A shoal in one fishing location.
 *
 * Catches there build it up; once it turns it runs for a while, then the location goes quiet for a cooldown
 * before it can build up again.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Shoal {

    /** Progress a location needs before a shoal starts there. */
    private static final int NEEDED  = 40;
    /** How long a shoal runs once it turns, in ticks. */
    private static final int DURATION = 20 * 90;
    /** Quiet stretch afterwards, in ticks. */
    private static final int COOLDOWN = 20 * 60 * 8;

    public static final float BITE_FACTOR  = 0.55F;
    public static final float LUCK_BONUS   = 0.11F;
    public static final float VALUE_BONUS  = 0.15F;

    private static final class State {
        int progress;
        int running;
        int cooldown;
    }

    private static final Map<ResourceLocation, State> STATE = new HashMap<>();

    private Shoal() {}

    private static State state(ResourceLocation id) {
        return STATE.computeIfAbsent(id, k -> new State());
    }

    public static boolean running(FishingLocation location) {
        if (location == null) return false;
        State state = STATE.get(location.id());
        return state != null && state.running > 0;
    }

    /** 0..1 toward a shoal, so people can see one coming. */
    public static float progress(FishingLocation location) {
        if (location == null) return 0;
        State state = STATE.get(location.id());
        return state == null ? 0 : Math.min(1, state.progress / (float) NEEDED);
    }

    /** Ticks of shoal left. Zero when nothing is running. */
    public static int remaining(FishingLocation location) {
        if (location == null) return 0;
        State state = STATE.get(location.id());
        return state == null ? 0 : state.running;
    }

    /**
     * Called for every landed line.
     */
    public static void onCatch(ServerPlayer player, FishingLocation location) {
        if (location == null) return;
        State state = state(location.id());
        // A running or cooling shoal ignores catches entirely, so progress cannot bank up toward
        // the next one during either stretch.
        if (state.running > 0 || state.cooldown > 0) return;

        // A crew gathers faster, which is the point of fishing one.
        state.progress += 1 + Crew.size(player);
        if (state.progress < NEEDED) return;

        // Progress restarts at zero when the shoal turns, so the meter reads empty for the whole
        // run and cooldown.
        state.progress = 0;
        state.running = DURATION;
        announce(player.f_8924_, location, "message.velvarix.shoal_started", ChatFormatting.AQUA);

        // Play a sound for everyone in the location.
        for (ServerPlayer p : inZone(player.f_8924_, location)) {
            p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_11806_, SoundSource.AMBIENT, 0.8F, 1F);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Each tick fires in two phases; only END is taken so the counters move once per tick, not
        // twice.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        // The counters only shift on the second, everything they drive lasts far longer.
        if (event.getServer().m_129921_() % 20 != 0) return;

        for (Map.Entry<ResourceLocation, State> entry : STATE.entrySet()) {
            State state = entry.getValue();
            if (state.running > 0) {
                state.running -= 20;
                // Running can overshoot below zero by up to 19; clamping it keeps remaining() from
                // going negative.
                if (state.running <= 0) {
                    state.running = 0;
                    state.cooldown = COOLDOWN;
                    // The end message needs the location's name, so a location no longer in the
                    // data ends silently.
                    VelvaRixData.location(entry.getKey()).ifPresent(loc ->
                            announce(event.getServer(), loc, "message.velvarix.shoal_ended", ChatFormatting.GRAY));
                }
            } else if (state.cooldown > 0) {
                state.cooldown -= 20;
            }
        }
        // Status goes out every second, in step with the counters, rather than every tick.
        broadcast(event.getServer());
    }

    /**
     * Sends each player in a fishing world their crew and shoal status; players with nothing to show get no
     * packet.
     */
    private static void broadcast(net.minecraft.server.MinecraftServer server) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (!com.velvarix.location.LocationManager.allowsFishing(p.m_9236_())) continue;
            FishingLocation here = com.velvarix.location.LocationManager.locationAt(p.m_9236_(), p.m_20183_());
            java.util.List<String> names = Crew.names(p);
            int crew = names.size();
            float progress = progress(here);
            // Converted to seconds to match the once-a-second counter steps.
            int running = remaining(here) / 20;
            // Nothing worth showing: no packet at all.
            if (crew <= 0 && running <= 0 && progress <= 0.02F) continue;
            FCNetwork.toPlayer(p, new S2CSocial(crew, names,
                    Crew.valueBonus(crew), 1F - Crew.biteFactor(crew), progress, running));
        }
    }

    public static void reset() {
        STATE.clear();
    }

    private static void announce(MinecraftServer server, FishingLocation location, String key, ChatFormatting colour) {
        Component line = Component.m_237110_(key, Component.m_237115_(location.nameKey()).m_130940_(ChatFormatting.WHITE))
                .m_130940_(colour);
        // Shard copies announce only to players standing in that copy; other locations announce to
        // the whole server.
        List<ServerPlayer> who = Shards.isCopy(location.id()) ? inZone(server, location)
                : server.m_6846_().m_11314_();
        for (ServerPlayer p : who) p.m_213846_(line);
    }

    private static List<ServerPlayer> inZone(MinecraftServer server, FishingLocation location) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            FishingLocation here = com.velvarix.location.LocationManager.locationAt(p.m_9236_(), p.m_20183_());
            // Compared by id, so two lookups of the same location still match.
            if (here != null && here.id().equals(location.id())) out.add(p);
        }
        return out;
    }
}
