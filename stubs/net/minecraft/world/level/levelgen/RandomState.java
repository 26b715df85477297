// Stand-in for the host: net.minecraft.world.level.levelgen.RandomState, the noise state of a generating level.
package net.minecraft.world.level.levelgen;

public class RandomState {
}
