package com.velvarix.social;

import com.velvarix.island.BuildLots;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Role side rules that are not just a grant: builders get creative
 * while on their own lot, testers and builders may fly on fishing
 * locations and at spawn. Both are re-checked every second so nobody
 * is left in the wrong mode.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Roles {

    /** how often the mode sweep runs, ticks */
    private static final int SWEEP = 20;

    /** Players this sweep gave flight to, so it can be taken back later. */
    private static final java.util.Set<java.util.UUID> FLYING =
        new java.util.HashSet<java.util.UUID>();

    private Roles() {}

    public static boolean is(ServerPlayer player, Rank rank) {
        return Ranks.of(player) == rank;
    }

    /** Builder rank; admins count too. */
    public static boolean builder(ServerPlayer player) {
        return is(player, Rank.BUILDER) || player.m_20310_(2);
    }

    /** Tester rank; admins count too. */
    public static boolean tester(ServerPlayer player) {
        return is(player, Rank.TESTER) || player.m_20310_(2);
    }

    /** Only testers and builders get the fly perk. */
    public static boolean mayFly(ServerPlayer player) {
        Rank rank = Ranks.of(player);
        return rank == Rank.TESTER || rank == Rank.BUILDER;
    }

    /** True when a builder is on their own lot. */
    public static boolean inOwnLot(ServerPlayer player) {
        return builder(player) && BuildLots.lotOf(player) != null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        // Runs once every SWEEP ticks, after the tick's work is done.
        if (event.getServer().m_129921_() % SWEEP != 0) return;

        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // Ops skip the mode sweep entirely; the only thing done for them is moving them out of
            // adventure mode.
            if (player.m_20310_(2)) {
                if (player.f_8941_.m_9290_() == GameType.ADVENTURE) {
                    player.m_143403_(GameType.SURVIVAL); // ops are never left in adventure
                }
                continue;
            }
            // spectators watching a cutscene or a spleef duel keep their mode
            if (player.m_5833_()
                    && (com.velvarix.cinema.Cinematics.watching(player)
                    || com.velvarix.duel.Spleef.watching(player))) continue;

            // Creative on the own lot and survival everywhere else. A mode set by hand for a
            // non-op is overwritten on the next sweep.
            GameType wanted = inOwnLot(player) ? GameType.CREATIVE : GameType.SURVIVAL;
            if (player.f_8941_.m_9290_() != wanted) {
                player.m_143403_(wanted);
            }

            // testers and builders fly in survival on fishing locations and at spawn
            boolean fly = mayFly(player) && wanted == GameType.SURVIVAL
                && (com.velvarix.location.LocationManager.allowsFishing(player.m_9236_())
                    || com.velvarix.location.SpawnZone.isSpawn(player.m_9236_()));
            if (fly) {
                // FLYING is only filled when this sweep turns mayfly on, so flight the player
                // already had is never recorded here or taken back later.
                if (!player.m_150110_().f_35936_) {
                    player.m_150110_().f_35936_ = true;
                    player.m_6885_();
                    FLYING.add(player.m_20148_());
                }
                continue;
            }
            // flight we granted, or leftover MEDIA flight, is cleared in survival
            if (FLYING.remove(player.m_20148_()) || leftoverFlight(player)) {
                // Flight is only taken away in survival; in creative the mode itself allows it.
                if (wanted == GameType.SURVIVAL) {
                    player.m_150110_().f_35936_ = false;
                    player.m_150110_().f_35935_ = false;
                    player.m_6885_();
                }
            }
        }
    }

    /** MEDIA flight that was not granted by the hub. */
    private static boolean leftoverFlight(ServerPlayer player) {
        return Ranks.of(player) == com.velvarix.social.Rank.MEDIA
            && player.m_150110_().f_35936_
            && !player.getPersistentData().m_128471_("VelvaRixHubFlight");
    }

    /** Drops the player from the flight tracking. */
    public static void forget(UUID uuid) {
        FLYING.remove(uuid);
    }
}
