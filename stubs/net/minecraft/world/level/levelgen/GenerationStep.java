// Stand-in for the host: net.minecraft.world.level.levelgen.GenerationStep, the generation stages.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Carving {
        AIR
    }
}
