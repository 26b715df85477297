package com.velvarix.client;

import com.velvarix.entity.DeckPart;
import com.velvarix.entity.ShipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Carries the local player along with a moving ship. When the player stands on one of the deck
 * parts without riding anything, they are moved and turned with the ship's movement this frame.
 */
@OnlyIn(Dist.CLIENT)
public final class ShipDeckClient {
    private ShipDeckClient() {}

    /**
     * dx and dz are the ship's movement this frame and turned its yaw change in degrees; the
     * ship's position must already be updated.
     */
    public static void carry(ShipEntity ship, DeckPart[] deck, double dx, double dz, float turned) {
        Player me = Minecraft.m_91087_().f_91074_;
        // Only a player on the ground who is not riding anything is carried.
        if (me == null || me.m_20202_() != null || !me.m_20096_()) return;
        AABB feet = me.m_20191_();
        boolean standing = false;
        for (DeckPart part : deck) {
            AABB top = part.m_20191_();
            // Feet must sit within 0.12 of the part's top and overlap it strictly on x and z;
            // merely touching an edge does not count.
            if (Math.abs(feet.f_82289_ - top.f_82292_) < 0.12
                    && feet.f_82291_ > top.f_82288_ && feet.f_82288_ < top.f_82291_
                    && feet.f_82293_ > top.f_82290_ && feet.f_82290_ < top.f_82293_) {
                standing = true;
                break;
            }
        }
        if (!standing) return;
        // Position relative to where the ship stood before this frame's move.
        double rx = me.m_20185_() - (ship.m_20185_() - dx);
        double rz = me.m_20189_() - (ship.m_20189_() - dz);
        // Degrees to radians; the offset is rotated by the ship's turn and added to its new
        // position, with height left as it is.
        float a = turned * 0.017453292F;
        double nx = rx * Mth.m_14089_(a) - rz * Mth.m_14031_(a);
        double nz = rx * Mth.m_14031_(a) + rz * Mth.m_14089_(a);
        me.m_6034_(ship.m_20185_() + nx, me.m_20186_(), ship.m_20189_() + nz);
        // Turns the view with the ship so the player keeps facing the same way on deck.
        me.m_146922_(me.m_146908_() + turned);
    }
}
