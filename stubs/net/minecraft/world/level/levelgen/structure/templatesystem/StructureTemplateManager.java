// Stand-in for the host: net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (no templates here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
