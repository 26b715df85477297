/*
 * Keeps the latest death report from the server in static fields. accept copies a report in, marks
 * it present and may open the death screen; clear resets everything to its empty state; the
 * getters return the stored values unchanged.
 */
package com.velvarix.client;

import com.velvarix.client.screen.FCDeathScreen;
import com.velvarix.net.s2c.S2CDeathReport;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The last death report the server sent - read by the death screen. */
@OnlyIn(Dist.CLIENT)
public final class ClientDeathReport {

    /**
     * Before any report and after clear, cause and killer hold empty components rather than null.
     */
    private static Component cause = Component.m_237119_();
    private static Component killer = Component.m_237119_();
    private static float damage;
    private static boolean island;
    private static boolean present;

    private ClientDeathReport() {
    }

    public static void accept(S2CDeathReport report) {
        cause = report.cause;
        killer = report.killer;
        damage = report.damage;
        island = report.island;
        // Set on every accept and unset only by clear, so a later report overwrites rather than
        // stacks.
        present = true;
        // The server decides whether the mod's death screen is shown
        if (report.open) {
            // The fields are already assigned, so the new screen can read this report from here.
            Minecraft.m_91087_().m_91152_(new FCDeathScreen());
        }
    }

    public static void clear() {
        cause = Component.m_237119_();
        killer = Component.m_237119_();
        damage = 0;
        island = false;
        present = false;
    }

    public static boolean present() {
        return present;
    }

    public static Component cause() {
        return cause;
    }

    public static Component killer() {
        return killer;
    }

    public static float damage() {
        return damage;
    }

    public static boolean island() {
        return island;
    }
}
