// Stand-in for the host: net.minecraft.server.level.WorldGenRegion.
package net.minecraft.server.level;

public class WorldGenRegion {
}
