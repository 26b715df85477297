// Stand-in for the host: net.minecraft.world.level.StructureManager, structure bookkeeping during generation (none here).
package net.minecraft.world.level;

public class StructureManager {
}
