/*
 * Finds Islander entities in boxes around a location's anchor or a camp, then removes them, unpens
 * them, or reports whether free ones remain. Both clear and freePennedNear take down iron bars
 * around penned Islanders, and clear sweeps a wider box. pen and release both just run clear.
 * talkTo sends the Islander's role and harbour to the player's client so it can open a screen.
 */
package com.velvarix.saga;

import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.feed.FeedKind;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Isles;
import com.velvarix.location.ZoneStyle;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2COpenIslander;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * The Islanders around a fishing location: clearing them away, freeing penned
 * ones, and opening an Islander's screen when a player talks to them.
 */
public final class Islanders {

    private Islanders() {}

    /**
     * The camp position is not used here; penning comes down to clearing the location.
     */
    public static void pen(ServerLevel level, FishingLocation restored, BlockPos camp) {
        clear(level, restored);
    }

    /** Removes every non-scripted Islander around the location and returns how many went. */
    public static int clear(ServerLevel level, FishingLocation isle) {
        int cleared = 0;
        // The box grows 300 blocks horizontally and 96 vertically from the one-block anchor, so it
        // spans 601 by 193 by 601 blocks.
        for (IslanderEntity e : level.m_45976_(IslanderEntity.class,
            new AABB(isle.anchor()).m_82377_(300.0, 96.0, 300.0))) {
            if (e.scripted()) continue; // scripted Islanders are left alone
            if (e.penned()) {
                // Take down the iron bars of the pen around it.
                for (BlockPos b : BlockPos.m_121940_(e.m_20183_().m_7918_(-3, -2, -3),
                    e.m_20183_().m_7918_(3, 5, 3))) {
                    // The sweep covers 7 by 8 by 7 positions, from 2 below to 5 above the
                    // Islander, and replaces only iron bars. Flag 3 updates neighbours and sends
                    // the change to clients.
                    if (level.m_8055_(b).m_60713_(Blocks.f_50183_)) {
                        level.m_7731_(b, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
            // The Islander is discarded after its bars are gone, so penned Islanders are included
            // in the returned count.
            e.m_146870_();
            cleared++;
        }
        return cleared;
    }

    /**
     * Frees the penned Islanders near the camp, takes down the bars around them
     * and tells the players in the zone.
     */
    public static void freePennedNear(ServerLevel level, FishingLocation isle, BlockPos camp) {
        // Only penned Islanders within 12 blocks of the camp in every direction are picked. With
        // none found, no sound plays and no message is sent.
        List<IslanderEntity> freed = level.m_6443_(IslanderEntity.class,
            new AABB(camp).m_82400_(12.0), IslanderEntity::penned);
        if (freed.isEmpty()) return;
        for (IslanderEntity e : freed) {
            e.setPenned(false);
            // This sweep is tighter than the one in clear: 5 by 5 by 5 positions, from 1 below to
            // 3 above.
            for (BlockPos b : BlockPos.m_121940_(e.m_20183_().m_7918_(-2, -1, -2),
                e.m_20183_().m_7918_(2, 3, 2))) {
                if (level.m_8055_(b).m_60713_(Blocks.f_50183_)) {
                    level.m_7731_(b, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
        level.m_5594_(null, camp, SoundEvents.f_144243_, SoundSource.NEUTRAL, 1.2f, 0.8f);
        Component name = Component.m_237115_(isle.nameKey());
        // Each player that Occupation reports in the zone gets both a harbour feed entry and a
        // green chat line.
        for (ServerPlayer player : Occupation.inZone(level, isle)) {
            FeedKind.HARBOUR.send(player,
                Component.m_237110_("feed.velvarix.keeper_freed", new Object[]{name}));
            player.m_213846_(Component
                .m_237115_("message.velvarix.keeper_freed").m_130940_(ChatFormatting.GREEN));
        }
    }

    public static void release(ServerLevel level, FishingLocation isle) {
        clear(level, isle);
    }

    /**
     * True when any unpenned Islander is within 300 blocks of the anchor on all three axes. Penned
     * Islanders don't count, and the vertical reach here is wider than the 96 used in clear.
     */
    public static boolean populated(ServerLevel level, FishingLocation isle) {
        return !level.m_6443_(IslanderEntity.class, new AABB(isle.anchor()).m_82400_(300.0),
            islander -> !islander.penned()).isEmpty();
    }

    public static void talkTo(ServerPlayer player, IslanderEntity islander) {
        ResourceLocation home = islander.harbour();
        // An Islander with no harbour opens nothing and plays no sound.
        if (home == null) return;
        FCNetwork.toPlayer(player,
            new S2COpenIslander(islander.role(), home));
        player.m_9236_().m_5594_(null, islander.m_20183_(),
            SoundEvents.f_11713_, SoundSource.NEUTRAL, 0.7f, 1f);
    }

    /**
     * The centre depends on the zone style looked up from the location's id.
     */
    static BlockPos islandCentre(FishingLocation isle) {
        return Isles.centre(isle, ZoneStyle.of(isle.id()));
    }
}
