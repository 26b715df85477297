// Stand-in for the host: net.minecraft.world.level.GrassColor, the default grass tint.
package net.minecraft.world.level;

public class GrassColor {
    /**
     * Fixed here; the game reads this from its grass colour map.
     */
    public static int m_276205_() { return 0x91BD59; }
}
