// Stand-in for the host: net.minecraft.client.renderer.BiomeColors.
package net.minecraft.client.renderer;

public class BiomeColors {
}
