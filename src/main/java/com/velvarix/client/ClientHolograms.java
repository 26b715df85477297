package com.velvarix.client;

import com.velvarix.client.screen.HologramScreen;
import com.velvarix.location.Hologram;
import com.velvarix.net.s2c.S2CHolograms;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The holograms as the server last listed them; each packet replaces the whole list. */
@OnlyIn(Dist.CLIENT)
public final class ClientHolograms {

    /**
     * Always an immutable list; never null.
     */
    private static List<Hologram> boards = List.of();

    private ClientHolograms() {}

    /**
     * Returns the packet's list as held, without copying it.
     */
    public static List<Hologram> all() { return boards; }

    /**
     * Returns the first board with this id, or null when there is none.
     */
    public static Hologram byId(int id) {
        for (Hologram h : boards) if (h.id() == id) return h;
        return null;
    }

    public static void accept(S2CHolograms packet) {
        // The packet's list is kept as it is, unlike ClientHunt, which copies its list.
        boards = packet.boards;
        // The packet may also ask for the hologram panel to open.
        if (packet.openPanel) Minecraft.m_91087_().m_91152_(new HologramScreen());
    }

    /** Forget all boards. */
    public static void reset() { boards = List.of(); }
}
