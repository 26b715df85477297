// Stand-in for the host: net.minecraft.world.level.NoiseColumn.
package net.minecraft.world.level;

public class NoiseColumn {
}
