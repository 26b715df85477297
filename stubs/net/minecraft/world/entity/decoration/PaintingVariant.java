// Stand-in for the host: a painting's motive (its size in pixels).
package net.minecraft.world.entity.decoration;

/**
 * No size here, unlike Minecraft's.
 */
public class PaintingVariant {
}
