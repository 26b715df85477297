/*
 * Keeps the client's copy of the fish pass state from the latest S2CFishPass packet and sends fish
 * pass actions to the server. The state is null until the first packet and again after clear(),
 * which known() reports.
 */
package com.velvarix.client;

import com.velvarix.client.screen.FishPassScreen;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SFishPass;
import com.velvarix.net.s2c.S2CFishPass;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** what the most recent packet said. */
@OnlyIn(Dist.CLIENT)
public final class ClientFishPass {

    private ClientFishPass() {}

    /**
     * Replaced as a whole by each accepted packet; null means no packet since start or since the
     * last clear.
     */
    private static S2CFishPass state;

    public static S2CFishPass get() { return state; }

    public static boolean known() { return state != null; }

    public static void accept(S2CFishPass s) { state = s; }

    public static void clear() { state = null; }

    /** asks the server for fresh state */
    public static void request() {
        FCNetwork.toServer(new C2SFishPass(C2SFishPass.Action.REFRESH));
    }

    public static void send(C2SFishPass.Action a)    { FCNetwork.toServer(new C2SFishPass(a)); }
    public static void send(C2SFishPass.Action a, int id) { FCNetwork.toServer(new C2SFishPass(a, id)); }
    public static void buy()                         { FCNetwork.toServer(new C2SFishPass(C2SFishPass.Action.BUY)); }
    public static void hold()                        { FCNetwork.toServer(new C2SFishPass(C2SFishPass.Action.HOLD)); }
    public static void kit()                         { FCNetwork.toServer(new C2SFishPass(C2SFishPass.Action.KIT)); }

    /**
     * The refresh request goes out before the screen opens, so until the reply arrives the screen
     * sees the previous state, or null.
     */
    public static void open() {
        request();
        Minecraft.m_91087_().m_91152_(new FishPassScreen());
    }
}
