package com.velvarix.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Why was that refused? Every refusal shown to a player is recorded here, the
 * last one per player, so {@code /fc why} can say it again after the action-bar
 * line has faded.
 *
 * <p>{@link #tell} shows one of our own explanations ({@code explain.velvarix.<id>})
 * in red and records it; {@link #record} only records a refusal the caller has
 * already shown in its own words.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Explain {

    /** Translation key prefix of the explanations; the client counts these as problems. */
    private static final String KEY = "explain.velvarix.";

    /** A refusal and the wall-clock millis it was given at. */
    private record Reason(Component text, long at) {}

    /** The last refusal per player. */
    private static final Map<UUID, Reason> LAST = new ConcurrentHashMap<>();

    /** Per player, the millis each explanation id was last told at, for {@link #tellEvery}. */
    private static final Map<UUID, Map<String, Long>> TOLD = new ConcurrentHashMap<>();

    private Explain() {}

    /** Remembers a refusal the caller has already shown; only the server side keeps records. */
    public static void record(Player player, Component why) {
        if (!(player instanceof ServerPlayer) || why == null) return;
        LAST.put(player.m_20148_(), new Reason(why, System.currentTimeMillis()));
    }

    /** Shows the explanation {@code id} in red on the action bar and records it. */
    public static void tell(Player player, String id, Object... args) {
        if (player == null) return;
        player.m_5661_(Component.m_237110_(KEY + id, args).m_130940_(ChatFormatting.RED), true);
        // Only a server player has a record; a client-side call just shows the line.
        record(player, Component.m_237110_(KEY + id, args));
        TOLD.computeIfAbsent(player.m_20148_(), k -> new ConcurrentHashMap<>())
                .put(id, System.currentTimeMillis());
    }

    /** Like {@link #tell}, but at most once per {@code everyMs} milliseconds for the same id. */
    public static void tellEvery(ServerPlayer player, String id, long everyMs) {
        if (player == null) return;
        Long last = TOLD.getOrDefault(player.m_20148_(), Map.of()).get(id);
        if (last != null && System.currentTimeMillis() - last < everyMs) return;
        tell(player, id);
    }

    /** {@code /fc why}: repeats the player's last refusal and how long ago it was. */
    public static int why(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_(KEY + "why_players"));
            return 0;
        }
        Reason last = LAST.get(player.m_20148_());
        if (last == null) {
            source.m_288197_(() -> Component.m_237115_(KEY + "why_none")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 0;
        }
        // Whole seconds, rounded down: a refusal 2.7 s ago reads as 2.
        long seconds = Math.max(0L, (System.currentTimeMillis() - last.at()) / 1000L);
        source.m_288197_(() -> Component.m_237110_(KEY + "why", last.text(), seconds)
                .m_130940_(ChatFormatting.YELLOW), false);
        return 1;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        LAST.remove(id);
        TOLD.remove(id);
    }
}
