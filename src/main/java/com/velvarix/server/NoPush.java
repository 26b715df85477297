/*
 * Puts each logging-in player who has no team on the scoreboard team fc_nopush, whose collision
 * rule is kept at NEVER.
 */
package com.velvarix.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Players stop shoving each other: a player without a team joins one whose
 * collision rule is never.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class NoPush {

    private static final String TEAM = "fc_nopush";

    private NoPush() {
    }

    /**
     * Looks up the team or creates it, then reapplies the collision rule and two flags on every
     * call, writing each only when it differs.
     */
    private static PlayerTeam team(MinecraftServer server) {
        Scoreboard board = server.m_129896_();
        PlayerTeam team = board.m_83489_(TEAM);
        if (team == null) team = board.m_83492_(TEAM);
        if (team.m_7156_() != Team.CollisionRule.NEVER) team.m_83344_(Team.CollisionRule.NEVER);
        if (team.m_6259_()) team.m_83362_(false);
        if (!team.m_6260_()) team.m_83355_(true);
        return team;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerTeam team = team(player.f_8924_);
        Scoreboard board = player.f_8924_.m_129896_();
        // Only a player with no team joins. A player already on another team keeps that team and
        // its collision rule.
        if (board.m_83500_(player.m_6302_()) == null) board.m_6546_(player.m_6302_(), team);
    }
}
