// Stand-in for the host: net.minecraft.client.renderer.entity.layers.ItemInHandLayer.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer<T> {
}
