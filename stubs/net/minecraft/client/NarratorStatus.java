// Stand-in for the host: the narrator setting.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public enum NarratorStatus {
    OFF(0, "options.narrator.off"), ALL(1, "options.narrator.all"), CHAT(2, "options.narrator.chat"), SYSTEM(3, "options.narrator.system");

    private final int id;
    private final Component name;

    NarratorStatus(int id, String key) {
        this.id = id;
        this.name = Component.m_237115_(key);
    }

    public Component m_91621_() { return name; }
}
