// Stand-in for the host: net.minecraft.world.level.FoliageColor, the fixed leaf tints.
package net.minecraft.world.level;

public class FoliageColor {
    public static int m_46106_() { return 0x619961; }

    public static int m_46112_() { return 0x80A755; }

    public static int m_46113_() { return 0x48B518; }
}
