package com.velvarix.client;

import com.velvarix.client.screen.CompanyScreen;
import com.velvarix.net.s2c.S2CCompany;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client half of the company panel. Remembers the last snapshot the server
 * sent so the screen can show it.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientCompany {
    private static S2CCompany state;

    private ClientCompany() {
    }

    public static S2CCompany get() {
        return state;
    }

    public static void accept(S2CCompany packet) {
        // Each packet replaces the snapshot; null until the first one or after reset.
        state = packet;
    }

    public static void reset() {
        state = null;
    }

    /** Opens the company screen. */
    public static void open() {
        Minecraft.m_91087_().m_91152_(new CompanyScreen());
    }

    /** Sends {@code command} to the server as a chat command. */
    public static void run(String command) {
        Minecraft mc = Minecraft.m_91087_();
        // Does nothing without a player or a live connection.
        if (mc.f_91074_ == null || mc.f_91074_.f_108617_ == null) return;
        mc.f_91074_.f_108617_.m_246623_(command);
    }
}
