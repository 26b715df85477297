// Stand-in for the host: net.minecraft.world.level.LightLayer.
package net.minecraft.world.level;

public class LightLayer {
}
