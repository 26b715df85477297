package com.velvarix.t1scratch;

import com.velvarix.TestServer;
import org.junit.jupiter.api.Test;

class ScratchTest {
    static void r(String line) {
        if (line.startsWith("tick ")) { StringBuilder o = new StringBuilder(); for (int i = 0; i < Integer.parseInt(line.substring(5)); i++) o.append(TestServer.run("")); dump(line, o.toString()); return; }
        if (line.startsWith("where ")) {
            var p = TestServer.player(line.substring(6));
            System.err.println("### where " + p.m_36316_().getName() + " " + p.m_9236_().m_46472_().m_135782_() + " " + p.m_20182_() + " coins=" + com.velvarix.capability.FCCapabilities.get(p).coins());
            return;
        }
        if (line.startsWith("op ")) { var p = TestServer.player(line.substring(3)); TestServer.server().m_6846_().m_5749_(p.m_36316_()); return; }
        dump(line, TestServer.run(line));
    }
    static void dump(String line, String out) {
        StringBuilder sb = new StringBuilder();
        for (String l : out.split("\n")) if (!l.contains(" INFO ") && !l.contains(" WARN ") && !l.startsWith("\tat ") && !l.startsWith("      at ")) sb.append("    ").append(l).append('\n');
        System.err.println("### " + line + "\n" + sb);
    }
    @Test
    void explore() {
        TestServer.player("alice"); TestServer.player("bob"); TestServer.player("carl");
        for (String l : System.getProperty("t1.lines", "").split(";;")) if (!l.isBlank()) r(l.trim());
    }
}
