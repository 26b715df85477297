package com.velvarix.server;

import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.CosmeticSlot;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.location.SpawnZone;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Players wearing wings may fly at spawn. The grant is tracked in the player's persistent
 * data and taken back once the wings come off or the player leaves spawn.
 */
public final class SpawnFlight {

    /**
     * Boolean flag in the player's persistent data; it records that this class granted flight, so
     * revoking never touches flight from other causes.
     */
    private static final String KEY = "VelvaRixHubFlight";

    private SpawnFlight() {
    }

    public static void tick(ServerPlayer player) {
        boolean granted = player.getPersistentData().m_128471_(KEY);
        boolean should = allowed(player);
        // Nothing changed since the last tick, so no message is sent; flight is only asserted
        // again if something else cleared it meanwhile.
        if (should == granted) {
            // Keep the grant asserted while it should hold.
            if (should && !player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = true;
                player.m_6885_();
            }
            return;
        }
        if (should) {
            player.m_150110_().f_35936_ = true;
            player.m_6885_();
            player.getPersistentData().m_128379_(KEY, true);
            player.m_5661_(
                    Component.m_237115_("spawn.velvarix.flight_on").m_130940_(ChatFormatting.AQUA), true);
        } else {
            // The flag is cleared before the game mode check, so a creative or spectator player
            // loses the grant without losing their own flight.
            player.getPersistentData().m_128379_(KEY, false);
            // Keep real creative/spectator flight untouched.
            if (player.m_7500_() || player.m_5833_()) {
                return;
            }
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
            player.m_5661_(
                    Component.m_237115_("spawn.velvarix.flight_off").m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /** Remove the grant, if the player has one. */
    public static void clear(ServerPlayer player) {
        // Without the flag this class never granted flight, so flight from any other source is
        // left untouched.
        if (!player.getPersistentData().m_128471_(KEY)) {
            return;
        }
        player.getPersistentData().m_128379_(KEY, false);
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        player.m_6885_();
    }

    private static boolean allowed(ServerPlayer player) {
        // Wings alone are not enough; outside spawn the answer is always false.
        if (!SpawnZone.isSpawn(player.m_9236_())) {
            return false;
        }
        Appearance cosmetics = Wardrobe.appearance(player.m_20148_());
        if (cosmetics == null) {
            return false;
        }
        String wings = cosmetics.worn(CosmeticSlot.WINGS);
        // A null or empty slot value both count as no wings.
        return wings != null && !wings.isEmpty();
    }
}
