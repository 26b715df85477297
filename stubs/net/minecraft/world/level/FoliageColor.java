// Stand-in for the host: net.minecraft.world.level.FoliageColor.
package net.minecraft.world.level;

public class FoliageColor {
}
