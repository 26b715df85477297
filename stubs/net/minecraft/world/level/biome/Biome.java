// Stand-in for the host: net.minecraft.world.level.biome.Biome, a biome's climate colours (one temperate biome here).
package net.minecraft.world.level.biome;

public class Biome {
    private final int grassColor;
    private final int foliageColor;
    private final int waterColor;

    public Biome(int grassColor, int foliageColor, int waterColor) {
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.waterColor = waterColor;
    }

    /**
     * Ignores x and z, unlike Minecraft, whose swamp grass colour varies with position.
     */
    public int m_47464_(double x, double z) { return grassColor; }

    public int m_47542_() { return foliageColor; }

}
