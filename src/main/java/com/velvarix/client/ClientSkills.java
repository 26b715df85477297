package com.velvarix.client;

import com.velvarix.client.screen.SkillsScreen;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SSkills;
import com.velvarix.net.s2c.S2CSkills;
import com.velvarix.skills.SkillState;
import com.velvarix.skills.Skills;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client state for the skills: the last snapshot the server sent. */
@OnlyIn(Dist.CLIENT)
public final class ClientSkills {
    private ClientSkills() {}

    private static SkillState state = new SkillState();
    /** The last non-empty set of choices the server offered. */
    private static List<String> rolled = List.of();
    /** Client time the last offer arrived. */
    private static long rolledAt;

    public static SkillState get() { return state; }
    public static List<String> rolled() { return rolled; }
    public static long rolledAt() { return rolledAt; }

    public static void receive(S2CSkills packet) {
        state = packet.state;
        if (!packet.rolled.isEmpty()) {
            // An empty offer leaves the previous choices and their time in place.
            rolled = packet.rolled;
            rolledAt = Util.m_137550_();
        }
    }

    public static void send(Skills.Action action, String id) {
        FCNetwork.toServer(new C2SSkills(action, id));
    }

    /** Ask the server for a fresh snapshot, then open the skills screen over the current one. */
    public static void open() {
        Minecraft mc = Minecraft.m_91087_();
        send(Skills.Action.OPEN, "");
        // The current screen is passed along, presumably to return to it. The screen opens before
        // the server's reply arrives.
        mc.m_91152_(new SkillsScreen(mc.f_91080_));
    }

    /** Forget the snapshot and the offered choices. */
    public static void clear() {
        // rolledAt is not reset here.
        state = new SkillState();
        rolled = List.of();
    }
}
