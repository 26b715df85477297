// Stand-in for the host: net.minecraft.world.level.lighting.LevelLightEngine.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
