package com.velvarix.block;

import com.velvarix.TestServer;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.island.IslandManager;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ScratchT3Test {
    @Test
    void explore() {
        String out = TestServer.run("scr1>");
        System.err.println("LOGIN OUT:\n" + out);
        ServerPlayer p = TestServer.player("scr1");
        System.err.println("LEVEL " + p.m_9236_().m_46472_().m_135782_() + " pos " + p.m_20182_() + " island " + FCCapabilities.get(p).hasIsland());
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) if (!p.m_150109_().m_8020_(i).m_41619_()) System.err.println("slot " + i + " " + p.m_150109_().m_8020_(i));
        IslandManager.teleportHome(p);
        System.err.println("LEVEL " + p.m_9236_().m_46472_().m_135782_() + " pos " + p.m_20182_() + " island " + FCCapabilities.get(p).hasIsland());
        for (var l : TestServer.server().m_129785_()) System.err.println("level " + l.m_46472_().m_135782_());
    }
}
