// Stand-in for the host: net.minecraft.client.renderer.CubeMap.
package net.minecraft.client.renderer;

public class CubeMap {
}
