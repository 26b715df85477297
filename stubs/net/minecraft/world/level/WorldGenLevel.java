// Stand-in for the host: net.minecraft.world.level.WorldGenLevel.
package net.minecraft.world.level;

public class WorldGenLevel {
}
