// Stand-in for the host: net.minecraft.world.level.chunk.storage.RegionFile.
package net.minecraft.world.level.chunk.storage;

public class RegionFile {
}
