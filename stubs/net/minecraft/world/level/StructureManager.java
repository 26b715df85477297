// Stand-in for the host: net.minecraft.world.level.StructureManager.
package net.minecraft.world.level;

public class StructureManager {
}
