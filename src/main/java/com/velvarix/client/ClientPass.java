package com.velvarix.client;

import com.velvarix.battlepass.Pass;
import com.velvarix.client.screen.PassScreen;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SPass;
import com.velvarix.net.s2c.S2CPass;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The client's copy of the season pass, replaced whenever {@link S2CPass} lands, and
 * the requests the client sends about it.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientPass {

    /**
     * This field is replaced whole on each packet and never changed in place; readers must allow
     * null.
     */
    private static S2CPass state;

    private ClientPass() {
    }

    /** The pass as the server last described it, or {@code null} before the first packet. */
    public static S2CPass get() {
        return state;
    }

    public static void accept(S2CPass packet) {
        state = packet;
    }

    public static void clear() {
        state = null;
    }

    // --- sending ----------------------------------------------------------

    /** Ask the server for a fresh copy, then open the pass screen. */
    public static void open() {
        // The screen opens at once on whatever copy is held, and the refresh updates it when its
        // reply arrives.
        FCNetwork.toServer(new C2SPass(C2SPass.Action.REFRESH, 0, false));
        Minecraft.m_91087_().m_91152_(new PassScreen());
    }

    public static void claim(int level, boolean premium) {
        FCNetwork.toServer(new C2SPass(C2SPass.Action.CLAIM, level, premium));
    }

    public static void claimAll() {
        FCNetwork.toServer(new C2SPass(C2SPass.Action.CLAIM_ALL, 0, false));
    }

    public static void buy() {
        FCNetwork.toServer(new C2SPass(C2SPass.Action.BUY, 0, false));
    }

    /** Rewards reached but not collected. */
    public static int waiting() {
        if (state == null) {
            return 0;
        }
        int reached = Pass.level(state.xp);
        int n = 0;
        // Levels start at 1 and include the reached level. Each level counts up to two: the free
        // track, and the premium track only when premium is owned.
        for (int level = 1; level <= reached; level++) {
            if (!state.claimed(level, false)) {
                n++;
            }
            if (state.premium && !state.claimed(level, true)) {
                n++;
            }
        }
        return n;
    }
}
