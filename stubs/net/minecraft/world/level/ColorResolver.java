// Stand-in for the host: net.minecraft.world.level.ColorResolver.
package net.minecraft.world.level;

public class ColorResolver {
}
