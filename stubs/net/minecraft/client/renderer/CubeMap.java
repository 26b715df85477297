// Stand-in for the host: net.minecraft.client.renderer.CubeMap, the six panorama faces under a base id (drawn by no one).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class CubeMap {
    private final ResourceLocation base;

    public CubeMap(ResourceLocation base) {
        this.base = base;
    }

    @Override
    public String toString() {
        return "CubeMap[" + base + "]";
    }
}
