package com.velvarix.sea;

import com.velvarix.VelvaRix;
import com.velvarix.feed.FeedKind;
import com.velvarix.server.db.Stats;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The end of a fight between players on a PvP level: who sank whom, counted and told. */
public final class SeaCombat {

    private SeaCombat() {}

    /**
     * A player was sunk by another. Both are counted, the level hears of it, and the victim learns
     * where their things went.
     *
     * @param bodyDrops whether the victim's things were left in a body where they fell
     */
    public static void sunk(ServerPlayer victim, ServerPlayer killer, boolean bodyDrops) {
        if (victim == null) {
            return;
        }
        Stats.increment(victim, Stats.Key.SEA_SUNK);
        if (killer != null && killer != victim) {
            Stats.increment(killer, Stats.Key.SEA_KILLS);
        }
        Component who = victim.m_5446_().m_6881_().m_130940_(ChatFormatting.AQUA);
        Component by = killer == null ? Component.m_237113_("?")
                : killer.m_5446_().m_6881_().m_130940_(ChatFormatting.RED);
        for (ServerPlayer p : victim.m_284548_().m_6907_()) {
            if (p != victim && p != killer) {
                FeedKind.ALERT.send(p, Component.m_237110_("pvp.velvarix.sunk", who, by));
            }
        }
        victim.m_213846_(Component.m_237110_(bodyDrops ? "pvp.velvarix.sunk_you_body" : "pvp.velvarix.sunk_you", by)
                .m_130940_(ChatFormatting.RED));
        if (killer != null && killer != victim) {
            killer.m_213846_(Component.m_237110_("pvp.velvarix.sunk_them", who).m_130940_(ChatFormatting.GOLD));
        }
        VelvaRix.LOGGER.info("[VelvaRix] pvp: {} sunk by {} (body: {})", victim.m_36316_().getName(),
                killer == null ? "-" : killer.m_36316_().getName(), bodyDrops);
    }
}
