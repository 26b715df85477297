// Stand-in for the host: net.minecraft.client.renderer.blockentity.ChestRenderer.
package net.minecraft.client.renderer.blockentity;

public class ChestRenderer<T> {
}
