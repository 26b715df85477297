// Stand-in for the host: net.minecraft.world.level.WorldGenLevel, a level as world generation sees it.
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelAccessor {
}
