// Stand-in for the host: key input (press, release, typed characters) routed to the screen or the key mappings.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private final Set<Integer> held = new HashSet<>();
    /**
     * Kept in memory here, unlike Minecraft's system clipboard.
     */
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Whether the key (a GLFW key code) is held. */
    public boolean isHeld(int key) { return held.contains(key); }

    public String m_90876_() { return clipboard; }
    public void m_90911_(String text) { clipboard = text == null ? "" : text; }
}
