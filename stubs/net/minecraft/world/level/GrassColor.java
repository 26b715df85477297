// Stand-in for the host: net.minecraft.world.level.GrassColor.
package net.minecraft.world.level;

public class GrassColor {
}
