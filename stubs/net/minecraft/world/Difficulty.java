// Stand-in for the host: the game difficulty.
package net.minecraft.world;

/**
 * No HARD constant, unlike the game.
 */
public enum Difficulty {
    PEACEFUL(0, "peaceful"),
    EASY(1, "easy"),
    NORMAL(2, "normal");

    private final int id;
    private final String key;

    Difficulty(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int m_19028_() { return id; }
}
