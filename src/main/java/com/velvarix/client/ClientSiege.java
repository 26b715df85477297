package com.velvarix.client;

import com.velvarix.net.s2c.S2CSiege;

import net.minecraft.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client mirror of the siege state the server reports. */
@OnlyIn(Dist.CLIENT)
public final class ClientSiege {
    private ClientSiege() {}

    private static S2CSiege state = S2CSiege.clear();
    /** Client time when the stage last changed; 0 after a reset. */
    private static long changedAt;

    public static S2CSiege get() { return state; }
    public static long changedAt() { return changedAt; }

    public static void accept(S2CSiege packet) {
        // The timestamp moves only when the stage changes, not on every update of the same stage.
        if (packet.stage != state.stage) changedAt = Util.m_137550_();
        state = packet;
    }

    public static void reset() { state = S2CSiege.clear(); changedAt = 0L; }
}
