// Stand-in for the host: net.minecraft.world.level.chunk.ChunkGeneratorStructureState, structure placement state (none here).
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
