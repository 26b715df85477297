// Stand-in for the host: net.minecraft.client.renderer.entity.DolphinRenderer.
package net.minecraft.client.renderer.entity;

public class DolphinRenderer {
}
