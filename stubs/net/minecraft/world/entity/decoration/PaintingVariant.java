// Stand-in for the host: a painting's motive (its size in pixels).
package net.minecraft.world.entity.decoration;

public class PaintingVariant {
    private final int width;
    private final int height;

    public PaintingVariant(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int m_218908_() { return width; }

    public int m_218909_() { return height; }
}
