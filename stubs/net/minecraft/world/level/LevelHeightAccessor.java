// Stand-in for the host: net.minecraft.world.level.LevelHeightAccessor.
package net.minecraft.world.level;

public class LevelHeightAccessor {
}
