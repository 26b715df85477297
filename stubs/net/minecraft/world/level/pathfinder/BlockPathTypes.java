// Stand-in for the host: net.minecraft.world.level.pathfinder.BlockPathTypes.
package net.minecraft.world.level.pathfinder;

public class BlockPathTypes {
}
