// Stand-in for the host: net.minecraft.client.renderer.block.model.ItemOverrides.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
}
