// Stand-in for the host: net.minecraft.server.level.WorldGenRegion, the chunks around one being generated.
package net.minecraft.server.level;

import net.minecraft.world.level.WorldGenLevel;

public abstract class WorldGenRegion implements WorldGenLevel {
}
