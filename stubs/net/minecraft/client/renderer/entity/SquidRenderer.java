// Stand-in for the host: net.minecraft.client.renderer.entity.SquidRenderer.
package net.minecraft.client.renderer.entity;

public class SquidRenderer<T> {
}
