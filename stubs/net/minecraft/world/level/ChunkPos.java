// Stand-in for the host: net.minecraft.world.level.ChunkPos.
package net.minecraft.world.level;

public class ChunkPos {
}
