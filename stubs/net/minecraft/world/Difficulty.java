// Stand-in for the host: the game difficulty.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public enum Difficulty {
    PEACEFUL(0, "peaceful"),
    EASY(1, "easy"),
    NORMAL(2, "normal"),
    HARD(3, "hard");

    private final int id;
    private final String key;

    Difficulty(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int m_19028_() { return id; }

    public Component m_19033_() { return Component.m_237115_("options.difficulty." + key); }

    public String m_19036_() { return key; }

    public static Difficulty m_19029_(int id) { return values()[Math.floorMod(id, values().length)]; }

    public static Difficulty m_19031_(String key) {
        for (Difficulty d : values()) if (d.key.equals(key)) return d;
        return null;
    }
}
